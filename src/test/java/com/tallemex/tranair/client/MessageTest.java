package com.tallemex.tranair.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MessageTest {

    private static String[] data(Message m) {
        String[] data = new String[m.getDataLength()];
        for (int i = 0; i < data.length; i++) {
            data[i] = m.getData(i);
        }
        return data;
    }

    @Test
    public void parsesAHexIdACommandAndTheNonEmptyFields() {
        Message m = new Message("1A|JOB||x");
        assertEquals(26, m.getId());
        assertEquals(Command.JOB, m.getCommand());
        assertArrayEquals(new String[] {"x"}, data(m));
        // a blank flag travels as one space
        assertArrayEquals(new String[] {" ", "10,Position 2"}, data(new Message("3|START| |10,Position 2")));
        assertEquals(0, new Message("ff|LOGOF").getDataLength());
        assertEquals("1A|MSG|hi there", new Message(26, Command.MSG, "hi there").toString());
    }

    @Test
    public void refusesAnUnknownCommandANonHexIdAndAMissingCommand() {
        for (String text : new String[] {"2|ACK|1", "G|MSG|x", "7", ""}) {
            try {
                new Message(text);
                fail(text);
            } catch (IllegalArgumentException expected) {
                // NumberFormatException is one too
            }
        }
    }

    @Test
    public void onlyAnExactOkInTheFirstFieldIsOk() {
        assertTrue(new Message("1|LOGON|Ok|Pat").isDataOk());
        assertFalse(new Message("1|LOGON|OK").isDataOk());
        assertFalse(new Message("1|LOGON|Fail|Ok").isDataOk());
        assertFalse(new Message("1|BUSY").isDataOk());
    }
}
