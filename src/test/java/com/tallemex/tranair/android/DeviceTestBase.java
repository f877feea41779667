package com.tallemex.tranair.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.sun.net.httpserver.HttpServer;
import com.tallemex.hal.drivers.BluetoothDriver;
import com.tallemex.tranair.TranAirSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Runs the app with bluetooth on and devices at shadow sockets. Robolectric creates the real
 * ConnectorService on bind (keyed by Intent.filterEquals, as Android does), and each address gets
 * a socket of its own; a {@link Box} plays the device at the other end of a socket.
 */
@Config(shadows = DeviceTestBase.PerAddressDevice.class)
public abstract class DeviceTestBase extends AppTestBase {

    static final String METER_ADDR = "00:11:22:33:44:55";
    static final String PRINTER_ADDR = "00:11:22:33:44:66";
    static final String TRACK2 = ";4111111111111111=2512101123456789?";

    private final List<Box> boxes = new ArrayList<Box>();
    private HttpServer gateway;
    private final LinkedBlockingQueue<String> gatewayPosts = new LinkedBlockingQueue<String>();

    /** Robolectric's device shadow with one socket per address (its own shares one socket). */
    @Implements(BluetoothDevice.class)
    public static class PerAddressDevice extends ShadowBluetoothDevice {
        static final Map<String, BluetoothSocket> sockets = new HashMap<String, BluetoothSocket>();
        @RealObject BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(java.util.UUID uuid) {
            synchronized (sockets) {
                BluetoothSocket socket = sockets.get(device.getAddress());
                if (socket == null) {
                    socket = Shadow.newInstanceOf(BluetoothSocket.class);
                    sockets.put(device.getAddress(), socket);
                }
                return socket;
            }
        }

        /** The next connect to the address gets a fresh socket (the old one was closed). */
        static void renew(String address) {
            synchronized (sockets) {
                sockets.remove(address);
            }
        }

        @Resetter
        public static void reset() {
            synchronized (sockets) {
                sockets.clear();
            }
            ShadowBluetoothDevice.reset();
        }
    }

    @Before
    public void setUpBluetooth() {
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDownDevices() {
        for (Box box : boxes) {
            box.stop();
        }
        if (gateway != null) {
            gateway.stop(0);
        }
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Stores the device settings as the Bluetooth screen saves them. */
    protected static void configure(String meter, String printer, String swipe) {
        TranAirSettings.setMeterConfig(meter);
        TranAirSettings.setPrinterConfig(printer);
        TranAirSettings.setSwipeConfig(swipe);
    }

    /** The device at the address: the other end of the socket the app connects to. */
    protected Box box(String address, boolean fenrino) {
        Box box = new Box(socketAt(address), fenrino);
        boxes.add(box);
        return box;
    }

    protected static BluetoothSocket socketAt(String address) {
        try {
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(BluetoothDriver.SPP_UUID);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs on, and the dispatcher offers a job that the driver accepts. */
    protected JobAcceptActivity logOnWithAcceptedJob() {
        logOnToClear();
        return accepted(null, "PICKUP\nJane Doe\n100 Main St\nTucson AZ^DROPOFF\n200 Oak Ave\nTucson AZ^0");
    }

    /** The meter box at the address, answering a trip data request with a fare of 12.50. */
    protected Box meterBox(String address) {
        Box meter = box(address, false);
        meter.answer('D', common('K', "00001250" + "00000100" + "0050" + "00001300" + "00000042"));
        return meter;
    }

    /**
     * With a job accepted, the meter goes hired (the job loads) and then vacant: the app asks for
     * the trip data and its fare opens the payment screen.
     */
    protected PaymentActivity meterTripToPayment(Box meter) {
        meter.feed(common('A', "1"));
        awaitSent("LOAD");
        meter.feed(common('A', "0"));
        meter.awaitFrame('D');
        return go(PaymentActivity.class);
    }

    /** A card gateway on 127.0.0.1 in place of RedFin's; it keeps each post and refuses it. */
    protected void startGateway() throws IOException {
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            gatewayPosts.add(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        gateway.start();
        TranAirSettings.setEndpoint("secure.redfinnet.com", "http://127.0.0.1:" + gateway.getAddress().getPort());
    }

    /** Waits for the card gateway to be asked for a payment; returns the decoded form. */
    protected String awaitGatewayPost() {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            idle();
            String post = gatewayPosts.poll();
            if (post != null) {
                return post;
            }
            sleep(20);
        }
        fail("the card gateway was not called");
        return null;
    }

    /** The credit button and the tip screen's Enter: PaymentActivity then asks for a swipe. */
    protected void payByCard() {
        click(R.id.credit);
        go(TipsActivity.class);
        click(R.id.tip_enter);
        settle();
    }

    protected void awaitSwipePrompt() {
        waitUntil("the swipe prompt", () -> dialog() != null
                && visibleText(dialog().getWindow().getDecorView()).contains("Ready for card swipe"));
    }

    /** A CommonFrame as a meter sends it. */
    static byte[] common(char type, String data) {
        byte[] d = data.getBytes();
        byte[] f = new byte[d.length + 5];
        f[0] = 2;
        f[1] = (byte) type;
        f[2] = (byte) d.length;
        System.arraycopy(d, 0, f, 3, d.length);
        for (int i = 0; i < f.length - 2; i++) {
            f[f.length - 2] ^= f[i];
        }
        f[f.length - 1] = 3;
        return f;
    }

    /** The meter's card frame: PAN NUL-padded to 19 bytes, then YYMM and the rest of track 2. */
    static byte[] cardFrame(String pan, String afterPan) {
        StringBuilder data = new StringBuilder(pan);
        while (data.length() < 19) {
            data.append('\0');
        }
        data.append(afterPan);
        while (data.length() < 52) {
            data.append('\0');
        }
        return common('C', data.toString());
    }

    /**
     * A device at the far end of a shadow socket: ACKs every frame the app sends, answers READY
     * to print frames, sends the answer set for a request type, and keeps what the app wrote.
     */
    protected final class Box implements Runnable {
        final BluetoothSocket socket;
        final boolean fenrino;
        final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
        final Map<Character, byte[]> answers = new HashMap<Character, byte[]>();
        volatile boolean readyAfterPrint = true;
        private volatile boolean stopped;
        private final OutputStream feeder;
        private final Thread thread;

        Box(BluetoothSocket socket, boolean fenrino) {
            this.socket = socket;
            this.fenrino = fenrino;
            this.feeder = shadowOf(socket).getInputStreamFeeder();
            thread = new Thread(this, "device box");
            thread.setDaemon(true);
            thread.start();
        }

        /** Sends bytes to the app. */
        synchronized void feed(byte[] bytes) {
            try {
                feeder.write(bytes);
                feeder.flush();
            } catch (IOException e) {
                if (!stopped) {
                    throw new AssertionError(e);
                }
            }
        }

        /** Drops the connection from the device's side. */
        void hangUp() {
            stopped = true;
            try {
                feeder.close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        void answer(char requestType, byte[] frame) {
            answers.put(requestType, frame);
        }

        @Override
        public void run() {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            byte sof = fenrino ? (byte) 0xC0 : 2;
            byte eof = fenrino ? (byte) 0xC1 : 3;
            try {
                for (int b; (b = sink.read()) != -1; ) {
                    if (frame.size() == 0 && (byte) b != sof) {
                        continue;
                    }
                    frame.write(b);
                    if ((byte) b == eof) {
                        onFrame(frame.toByteArray());
                        frame.reset();
                    }
                }
            } catch (IOException e) {
                // the app's side is gone
            }
        }

        private void onFrame(byte[] f) {
            char type = (char) f[1];
            boolean ack = fenrino ? f[1] == 0x06 || f[1] == 0x15 : type == 'Z' || type == 'Y';
            if (ack) {
                return;
            }
            received.add(f);
            feed(fenrino ? new byte[] {(byte) 0xC0, 0x06, (byte) 0xC1} : common('Z', ""));
            boolean print = fenrino ? type == 'D' : type == 'E' || type == 'd';
            if (print && readyAfterPrint) {
                feed(fenrino ? new byte[] {(byte) 0xC0, 0x03, (byte) 0xC1} : common('L', "1"));
            }
            byte[] answer = answers.get(type);
            if (answer != null) {
                feed(answer);
            }
        }

        /** Waits for the app to send a frame of the type; returns the first not yet taken. */
        byte[] awaitFrame(char type) {
            long end = System.currentTimeMillis() + TIMEOUT;
            while (System.currentTimeMillis() < end) {
                idle();
                for (byte[] f : received) {
                    if (f[1] == (byte) type) {
                        received.remove(f);
                        return f;
                    }
                }
                sleep(20);
            }
            fail("the app sent no '" + type + "' frame; it sent " + types());
            return null;
        }

        /** The printable text of the print frames the app has sent so far. */
        String printed() {
            StringBuilder out = new StringBuilder();
            for (byte[] f : received) {
                char type = (char) f[1];
                if (fenrino ? type == 'D' : type == 'E' || type == 'd') {
                    int from = fenrino ? 7 : type == 'd' ? 4 : 3;
                    int to = f.length - (fenrino ? 3 : 2);
                    out.append(new String(Arrays.copyOfRange(f, from, Math.max(from, to))));
                }
            }
            return out.toString();
        }

        String types() {
            StringBuilder out = new StringBuilder();
            for (byte[] f : received) {
                out.append((char) f[1]);
            }
            return out.toString();
        }

        void stop() {
            stopped = true;
            try {
                feeder.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    static void assertHas(String what, String text, String part) {
        assertNotNull(what, text);
        if (!text.contains(part)) {
            fail(what + " lacks \"" + part + "\": " + text);
        }
    }
}
