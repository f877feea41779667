package com.tallemex.hal.protocols;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallemex.hal.bluetooth.client.Client;
import com.tallemex.hal.bluetooth.service.ConnectorService;
import com.tallemex.hal.drivers.BluetoothDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Framing, checksums, escaping, ACK / NACK and resends of each protocol class. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    static final byte[] ACK = {2, 'Z', 0, 0x58, 3};
    static final byte[] NACK = {2, 'Y', 0, 0x5B, 3};
    static final byte[] READY = {2, 'L', 1, '1', 0x7E, 3};
    static final byte[] F_ACK = {(byte) 0xC0, 6, (byte) 0xC1};
    static final byte[] F_NACK = {(byte) 0xC0, 0x15, (byte) 0xC1};
    static final byte[] F_READY = {(byte) 0xC0, 3, (byte) 0xC1};

    final List<byte[]> sent = new ArrayList<byte[]>();
    final List<AbstractFrame> heard = new ArrayList<AbstractFrame>();
    final Client device = new Client("00:11:22:33:44:55", BluetoothDriver.SPP_UUID,
            RuntimeEnvironment.getApplication(), ConnectorService.class) {
        @Override
        public void send(byte[] data) {
            sent.add(data);
        }
    };

    private <T extends AbstractFrame, P extends FrameProtocol<T>> P attach(P protocol) {
        protocol.attach(device);
        protocol.addFrameListener(frame -> heard.add(frame));
        return protocol;
    }

    private byte[] last() {
        return sent.get(sent.size() - 1);
    }

    @Test
    public void commonFramesCarryTheXorOfAllBytesBeforeTheBccAndBadOnesAreNacked() {
        assertArrayEquals(ACK, new CommonFrame(CommonFrame.ACK).getBytes());
        assertArrayEquals(new byte[] {2, 'G', 1, '1', 0x75, 3}, new CommonFrame((byte) 'G', "1".getBytes()).getBytes());
        CommonProtocol protocol = attach(new CommonProtocol());

        // a hired frame split over two reads: rebuilt, ACKed and heard
        protocol.onInput(device, new byte[] {9, 2, 'A', 1});
        protocol.onInput(device, new byte[] {'1', 0x73, 3});
        assertArrayEquals(ACK, last());
        assertEquals(1, heard.size());
        // the same frame with a wrong BCC is NACKed and not heard
        protocol.onInput(device, new byte[] {2, 'A', 1, '1', 0x74, 3});
        assertArrayEquals(NACK, last());
        assertEquals(1, heard.size());
    }

    @Test
    public void aCommonFrameIsResentOnNackAndDroppedAfterFiveSends() {
        CommonProtocol protocol = attach(new CommonProtocol());
        byte[] enable = new CommonFrame((byte) 'G', "1".getBytes()).getBytes();
        byte[] trip = new CommonFrame((byte) 'D').getBytes();
        protocol.send(new CommonFrame(enable), null, null);
        protocol.send(new CommonFrame(trip), null, (byte) 'K');
        assertEquals(1, sent.size());
        for (int i = 0; i < 4; i++) {
            protocol.onInput(device, NACK);
            assertArrayEquals(enable, last());
        }
        protocol.onInput(device, NACK);
        assertArrayEquals("five sends, then the next message", trip, last());
        // an ACK does not complete a request that waits for its reply; the reply does
        protocol.onInput(device, ACK);
        assertEquals(6, sent.size());
        protocol.onInput(device, new byte[] {2, 'K', 0, 0x49, 3});
        assertTrue(protocol.messageQueue.isEmpty());
    }

    @Test
    public void printFramesCompleteOnReadyOrOnAckByProtocol() {
        List<CommonFrame> receipt = Arrays.asList(new CommonFrame((byte) 'E', "A\n".getBytes()),
                new CommonFrame((byte) 'E', "B\n".getBytes()));

        CommonProtocol common = attach(new CommonProtocol());
        common.send(receipt, null);
        common.onInput(device, ACK);
        assertEquals("an ACK does not end a print frame", 1, sent.size());
        common.onInput(device, new byte[] {2, 'L', 1, '0', 0x7F, 3});
        assertTrue(common.busy);
        common.onInput(device, READY);
        assertArrayEquals(receipt.get(1).getBytes(), last());
        assertFalse(common.busy);

        sent.clear();
        CommonProtocol_NoBusy noBusy = attach(new CommonProtocol_NoBusy());
        noBusy.send(receipt, null);
        noBusy.onInput(device, ACK);
        assertArrayEquals(receipt.get(1).getBytes(), last());
        noBusy.onInput(device, READY);
        assertArrayEquals("ready is only data here: ACKed", ACK, last());

        sent.clear();
        CommonProtocol_TimedPrint timed = attach(new CommonProtocol_TimedPrint());
        timed.send(receipt, null);
        long start = System.currentTimeMillis();
        timed.onInput(device, ACK);
        assertArrayEquals(receipt.get(1).getBytes(), last());
        assertTrue("the next print frame waits two seconds", System.currentTimeMillis() - start >= 2000);
    }

    @Test
    public void fenriNoFramesCarryPairedXorsEscapeTheirMarkersAndMayBeEmpty() {
        assertArrayEquals(new byte[] {(byte) 0xC0, 'D', '3', '0', '0', '0', '3', 1 ^ 3, 2, 1, 2, 3, (byte) 0xC1},
                reorder(new FenriNoFrame((byte) 'D', new byte[] {1, 2, 3}, 13).getBytes()));
        // 'A', 0xC0, 0x7D: checksums 'A' ^ 0x7D = 0x3C and 0xC0; every 0xC0 / 0x7D inside is escaped
        assertArrayEquals(new byte[] {(byte) 0xC0, 'D', '0', '0', '0', '0', '3', 'A', 0x7D, (byte) 0xE0, 0x7D, 0x5D,
                0x3C, 0x7D, (byte) 0xE0, (byte) 0xC1},
                new FenriNoFrame((byte) 'D', new byte[] {'A', (byte) 0xC0, 0x7D}, 0).getBytes());
        assertArrayEquals("the bridge mode frame", new byte[] {(byte) 0xC0, 'D', '0', '0', '0', '0', '0', 0, 0, (byte) 0xC1},
                new FenriNoFrame((byte) 'D', new byte[0], 0).getBytes());
    }

    /** Moves the checksum pair of a 3-byte frame before the data, to read it next to its inputs. */
    private static byte[] reorder(byte[] f) {
        return new byte[] {f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[10], f[11], f[7], f[8], f[9], f[12]};
    }

    @Test
    public void blueBambooPrintsCompleteOnReadyAndNacksResend() {
        for (P25Protocol protocol : new P25Protocol[] {attach(new P25Protocol()), attach(new H50Protocol())}) {
            sent.clear();
            FenriNoFrame first = new FenriNoFrame((byte) 'D', "A\n".getBytes(), 0);
            FenriNoFrame second = new FenriNoFrame((byte) 'D', "B\n".getBytes(), 1);
            protocol.send(Arrays.asList(first, second), null);
            protocol.onInput(device, F_NACK);
            assertArrayEquals(first.getBytes(), last());
            protocol.onInput(device, F_ACK);
            assertEquals(2, sent.size());
            protocol.onInput(device, F_READY);
            assertArrayEquals(second.getBytes(), last());
            protocol.onInput(device, F_READY);

            // a swipe request completes on the card frame, which is heard
            heard.clear();
            protocol.send(new FenriNoFrame((byte) 'H', "99".getBytes(), 0), null, 'H');
            protocol.onInput(device, new FenriNoFrame((byte) 'H', "20003;1?".getBytes(), 0).getBytes());
            assertEquals(1, heard.size());
            assertTrue(protocol.messageQueue.isEmpty());
            protocol.detach();
        }
    }
}
