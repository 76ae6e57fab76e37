/*
 * Checks DQDriver through its public calls. Each test enables a source, either the CAN-trace
 * simulator or a Robolectric Bluetooth unit, and waits for the ready event. It then opens loopback
 * clients that send requests with both cipher layers and decode the replies, broadcast frames and
 * driver events. Listener callbacks feed one queue that nextEvent drains in arrival order. setUp
 * points the driver at a fresh port and tearDown disables every source type, because DQDriver is
 * one instance shared by all tests.
 */
package com.dralelix.xee.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** DQDriver's jobs from its public calls, with a client that speaks as the SDK does. */
@RunWith(RobolectricTestRunner.class)
public class DQDriverTest {

    /**
     * Driver events in arrival order: 0 for ready, otherwise the error code passed to
     * onDriverDown.
     */
    private final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    private Socket client;

    @Before
    public void setUp() throws IOException {
        // Binding port 0 lets the system pick a free port; the socket closes at the end of the
        // block so the driver can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            DQDriver.INSTANCE.setCommunicationPort(free.getLocalPort());
        }
        DQDriver.INSTANCE.setEventListener(new DQDriverEventListener() {
            public void onDriverReady() {
                events.add(0);
            }

            public void onDriverDown(int errorCode) {
                events.add(errorCode);
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        // client is null when a test never connected one.
        if (client != null) client.close();
        // Every type is disabled, whichever one the test enabled.
        for (DQSourceType type : DQSourceType.values()) DQDriver.INSTANCE.disableSource(type);
    }

    private int nextEvent() throws InterruptedException {
        // Waits up to ten seconds; -1 on timeout matches no expected event, so a missing event
        // fails the assertion instead of hanging the test.
        Integer event = events.poll(10, TimeUnit.SECONDS);
        return event == null ? -1 : event;
    }

    private void connectClient() throws Exception {
        assertEquals(0, nextEvent());
        // A null host name connects over loopback.
        client = new Socket((String) null, DriverConstants.port);
        // With this read timeout, a reply that never comes throws SocketTimeoutException instead
        // of blocking.
        client.setSoTimeout(10000);
    }

    private void request(byte... message) throws IOException {
        // Inner layer first, then the outer one; receive undoes them in the opposite order.
        client.getOutputStream().write(PacketCodec.encryptWithGKey(PacketCodec.encrypt(message)));
    }

    private byte[] receive() throws IOException {
        return receive(client);
    }

    /** The next message from the driver, both cipher layers undone; frames carry their copy too. */
    private static byte[] receive(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        // The first 8 bytes are one cipher block, enough to decrypt the type and length bytes.
        byte[] sealed = new byte[8];
        in.readFully(sealed);
        byte[] head = PacketCodec.decrypt(PacketCodec.decryptWithGKey(sealed));
        // Type 1 is a replayed frame whose length byte counts one copy, while the body holds two
        // copies and one more byte: a length of 13 gives 2 + 26 + 1 = 29. A reply {2, 2, 40, 0}
        // gives 2 + 2 = 4.
        int length = 2 + (head[1] & 0xFF) * (head[0] == 1 ? 2 : 1) + (head[0] == 1 ? 1 : 0);
        // Rounded up to whole 8-byte blocks: 29 becomes 32 and 4 becomes 8, so nothing more is
        // read after the first block.
        sealed = Arrays.copyOf(sealed, (length + 7) / 8 * 8);
        in.readFully(sealed, 8, sealed.length - 8);
        // The padding past the message length is dropped.
        return Arrays.copyOf(PacketCodec.decrypt(PacketCodec.decryptWithGKey(sealed)), length);
    }

    /** The next message that is not a replayed frame. */
    private byte[] reply() throws IOException {
        byte[] message;
        // Frames can arrive at any time while data is on, so they are skipped until a reply comes.
        do message = receive(); while (message[0] == 1);
        return message;
    }

    @Test
    public void simulatorAnswersRequestsOnThePort() throws Exception {
        assertTrue(DQDriver.INSTANCE.enableSource(DQSourceType.SIMULATOR_CAN_TRACE));
        connectClient();

        try (Socket other = new Socket((String) null, DriverConstants.port)) {
            other.setSoTimeout(10000);
            // Polls for up to five seconds until the driver counts both clients, so the reply is
            // not broadcast before the second one is registered.
            for (int i = 0; i < 500 && DQDriver.INSTANCE.sdkInstancesConnected < 2; i++) Thread.sleep(10);
            // Type 3 with no payload; the reply is type 4 with the serial as text of length
            // serial[1].
            request((byte) 3, (byte) 0);
            byte[] serial = reply();
            assertEquals(4, serial[0]);
            assertEquals("!Simulator_can", new String(serial, 2, serial[1]));
            // every client gets the answers
            assertArrayEquals(serial, receive(other));
        }

        request((byte) 22, (byte) 0);
        assertArrayEquals(new byte[] {23, 8, 0, 0, 0, 0, 0, 0, 0, 1}, reply());

        // Answered by a status reply: type 2, length 2, the request type, then status 0.
        request((byte) 40, (byte) 0);
        assertArrayEquals(new byte[] {2, 2, 40, 0}, reply());
    }

    @Test
    public void aClientThatResetsItsLinkSkipsNoOther() throws Exception {
        assertTrue(DQDriver.INSTANCE.enableSource(DQSourceType.SIMULATOR_CAN_TRACE));
        connectClient();
        try (Socket other = new Socket((String) null, DriverConstants.port)) {
            other.setSoTimeout(10000);
            for (int i = 0; i < 500 && DQDriver.INSTANCE.sdkInstancesConnected < 2; i++) Thread.sleep(10);
            // the first client asks, then resets its link before the answer is written
            request((byte) 40, (byte) 0);
            // A zero linger timeout makes close reset the connection instead of ending it in
            // order.
            client.setSoLinger(true, 0);
            client.close();
            // The other client still gets the answer to the closed client's request.
            assertArrayEquals(new byte[] {2, 2, 40, 0}, receive(other));
        }
    }

    @Test
    public void traceIsReplayedWhileDataIsOn() throws Exception {
        assertTrue(DQDriver.INSTANCE.enableSource(DQSourceType.SIMULATOR_CAN_TRACE));
        connectClient();
        replayOnceAndStop();
        // each data session replays again
        replayOnceAndStop();
    }

    private void replayOnceAndStop() throws Exception {
        // Type 8 with payload 1 turns data on, and payload 0 turns it off; both are acknowledged
        // by a status reply for request 8.
        request((byte) 8, (byte) 1, (byte) 1);
        assertArrayEquals(new byte[] {2, 2, 8, 0}, reply());
        Set<Long> ids = new HashSet<>();
        // Frames repeat, so IDs go into a set until five distinct ones are seen.
        while (ids.size() < 5) {
            byte[] frame = receive();
            assertEquals(1, frame[0]);
            // Each copy is 13 bytes (a 4-byte ID, the DLC and 8 data bytes): the first copy is
            // bytes 2 to 14 and the second is 16 to 28, with byte 15 between them.
            assertEquals(13, frame[1]);
            // ID, DLC and data, written twice
            assertArrayEquals(Arrays.copyOfRange(frame, 2, 15), Arrays.copyOfRange(frame, 16, 29));
            // The ID is big-endian; masking the top byte with 0xFFL makes the whole result a long,
            // so an ID with its top bit set stays positive.
            ids.add(((frame[2] & 0xFFL) << 24) | ((frame[3] & 0xFF) << 16) | ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF));
        }
        assertEquals(new HashSet<>(Arrays.asList(0x110L, 0x2A0L, 0x3E8L, 0x400L, 0x18DAF110L)), ids);

        request((byte) 8, (byte) 1, (byte) 0);
        assertArrayEquals(new byte[] {2, 2, 8, 0}, reply());
        // frames sent before the reply may still come, then none
        client.setSoTimeout(1000);
        // For up to ten seconds only late frames may come; one second of silence throws
        // SocketTimeoutException and passes, while frames still flowing at ten seconds fail.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) assertEquals(1, receive()[0]);
            assertTrue("frames go on after data off", false);
        } catch (SocketTimeoutException stopped) {
            // no frame comes any more
        }
    }

    @Test
    public void disablingTheSourceEndsInDriverDown() throws Exception {
        assertTrue(DQDriver.INSTANCE.enableSource(DQSourceType.SIMULATOR_CAN_TRACE));
        connectClient();
        // Waits until the driver has counted the client before disabling the source.
        for (int i = 0; i < 500 && DQDriver.INSTANCE.sdkInstancesConnected < 1; i++) Thread.sleep(10);

        DQDriver.INSTANCE.disableSource(DQSourceType.SIMULATOR_CAN_TRACE);
        // a frame that a source's thread had on its way goes nowhere
        DQDriver.INSTANCE.sendDataToSdk(new byte[8]);

        assertEquals(DriverConstants.errorNotConnected, nextEvent());
        assertEquals("Vehlink Unit not connected",
                DQDriver.INSTANCE.dqdriverErrorDescriptions.get(DriverConstants.errorNotConnected));
        // No second event follows, not even from the stray frame.
        assertEquals(null, events.poll(500, TimeUnit.MILLISECONDS));
        try {
            new Socket((String) null, DriverConstants.port).close();
            assertTrue("clients are still served", false);
        } catch (ConnectException closed) {
            // the port is closed with the source
        }
    }

    private BluetoothDevice unit() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    private ShadowBluetoothSocket unitSocket() throws IOException {
        // The checks below rely on the driver's socket for this device being the one whose shadow
        // is returned here.
        BluetoothSocket socket = unit().createRfcommSocketToServiceRecord(ProtocolUtils.uuid);
        return (ShadowBluetoothSocket) Shadow.extract(socket);
    }

    @Test
    public void bluetoothUnitExchangesFramesWithClients() throws Exception {
        ShadowBluetoothSocket unit = unitSocket();
        DQDriver.INSTANCE.setBtDevice(unit());
        assertTrue(DQDriver.INSTANCE.enableSource(DQSourceType.BLUETOOTH_2_1));
        connectClient();

        request((byte) 3, (byte) 0);
        // Bytes the driver writes to the unit come out of the shadow's output sink.
        DataInputStream fromClient = new DataInputStream(unit.getOutputStreamSink());
        // An 8-byte payload plus 6 bytes of framing.
        byte[] frame = new byte[14];
        fromClient.readFully(frame);
        assertTrue(ProtocolUtils.checksumcheck(frame));
        // The driver stripped the outer layer: decrypt alone restores the request, zero-padded to
        // 8 bytes.
        assertArrayEquals(new byte[] {3, 0, 0, 0, 0, 0, 0, 0},
                PacketCodec.decrypt(PacketCodec.extractPayload(frame)));

        OutputStream toClient = unit.getInputStreamFeeder();
        // The unit's message carries only the inner layer; the client receives it with both.
        toClient.write(PacketCodec.buildFrame(PacketCodec.encrypt(new byte[] {4, 2, 'X', 'E'})));
        toClient.flush();
        assertArrayEquals(new byte[] {4, 2, 'X', 'E'}, receive());

        // a unit that closes the link
        toClient.close();
        // End of stream ends the source, reported as errorNotConnected.
        assertEquals(DriverConstants.errorNotConnected, nextEvent());
    }

    @Test
    public void aClientIsServedAfterASwitchOfSources() throws Exception {
        DQDriver.INSTANCE.setBtDevice(unit());
        assertTrue(DQDriver.INSTANCE.enableSource(DQSourceType.BLUETOOTH_2_1));
        connectClient();
        for (int i = 0; i < 500 && DQDriver.INSTANCE.sdkInstancesConnected < 1; i++) Thread.sleep(10);

        // Enabling another source ends the Bluetooth one with errorNotConnected.
        assertTrue(DQDriver.INSTANCE.enableSource(DQSourceType.SIMULATOR_CAN_TRACE));
        assertEquals(DriverConstants.errorNotConnected, nextEvent());
        // connectClient then waits for the new source's ready event.
        client.close();
        // a client alone on the new source
        connectClient();
        request((byte) 3, (byte) 0);
        assertEquals(4, reply()[0]);
    }

    @Test
    public void bluetoothErrorsEndInDriverDown() throws Exception {
        DQDriver.INSTANCE.setBtDevice(null);
        // Without a device, enableSource fails and reports errorSelectDevice.
        assertFalse(DQDriver.INSTANCE.enableSource(DQSourceType.BLUETOOTH_2_1));
        assertEquals(DriverConstants.errorSelectDevice, nextEvent());

        // a unit that does not answer: the shadow socket fails to connect once it is closed
        unit().createRfcommSocketToServiceRecord(ProtocolUtils.uuid).close();
        DQDriver.INSTANCE.setBtDevice(unit());
        assertFalse(DQDriver.INSTANCE.enableSource(DQSourceType.BLUETOOTH_2_1));
        assertEquals(DriverConstants.errorNotResponding, nextEvent());
    }

    @Test
    public void bluetoothLinkFailureIsAnIoError() throws Exception {
        final ShadowBluetoothSocket unit = unitSocket();
        DQDriver.INSTANCE.setBtDevice(unit());
        assertTrue(DQDriver.INSTANCE.enableSource(DQSourceType.BLUETOOTH_2_1));
        assertEquals(0, nextEvent());

        // the thread that fed the link dies without closing it
        Thread feeder = new Thread(() -> {
            try {
                // The frame is written and the thread ends, leaving the stream without a living
                // writer.
                unit.getInputStreamFeeder().write(PacketCodec.buildFrame(new byte[8]));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        feeder.start();
        feeder.join();

        // The driver's read then fails with an IOException that is not EOF, so the source reports
        // errorIo.
        assertEquals(DriverConstants.errorIo, nextEvent());
        // Only one event is reported: drop clears the socket before the error is sent, so a second
        // failure finds nothing to drop.
        assertEquals(null, events.poll(500, TimeUnit.MILLISECONDS));
    }
}
