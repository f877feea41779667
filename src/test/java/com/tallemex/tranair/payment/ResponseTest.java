package com.tallemex.tranair.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResponseTest {

    @Test
    public void eachFieldIsTheTextOfTheFirstTagWithExactlyItsName() {
        Response r = new Response("<Response><Result>110</Result><RespMSG>Duplicate</RespMSG><Message1>one</Message1>"
                + "<Message>msg</Message><AuthCode></AuthCode><PNRef>70001</PNRef><InvNum>Pat</InvNum>"
                + "<ExtData>InvNum=X</ExtData><PNRef>2</PNRef></Response>");
        assertEquals(110, r.getResult());
        assertEquals("Duplicate msg one", r.getRespMSG() + " " + r.getMessage() + " " + r.getMessage1());
        assertEquals("", r.getAuthCode());
        assertEquals("70001 Pat", r.getPNRef() + " " + r.getInvNum());
        assertNull(r.getCardType());
        assertNull(r.getMessage2());
    }

    @Test(expected = NumberFormatException.class)
    public void aReplyWithoutAnIntegerResultGivesNoResponse() {
        new Response("<html><body>Service Unavailable</body></html>");
    }
}
