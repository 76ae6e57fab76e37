package com.dralelix.xee.driver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Plays the vehicle unit on the host's shadow Bluetooth socket, for the SDK's tests: reads the
 * driver's frames and answers each request as the test says, in frames of its own.
 */
public final class TestUnit extends Thread {

    /** The messages that answer a request, each [type, length, payload...], unencrypted. */
    public interface Answers {
        List<byte[]> answer(byte[] request);
    }

    public static final BluetoothDevice DEVICE =
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

    private final ShadowBluetoothSocket socket;
    private final Answers answers;

    public TestUnit(Answers answers) throws IOException {
        this.socket = Shadow.extract(DEVICE.createRfcommSocketToServiceRecord(ProtocolUtils.uuid));
        this.answers = answers;
        setDaemon(true);
        start();
    }

    /** Sends a message of its own, as the unit does with CAN frames. */
    public synchronized void send(byte[] message) throws IOException {
        OutputStream out = socket.getInputStreamFeeder();
        out.write(PacketCodec.buildFrame(PacketCodec.encrypt(message)));
        out.flush();
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
            while (true) {
                byte[] frame = new byte[2];
                in.readFully(frame);
                byte[] whole = new byte[(frame[1] & 0xFF) + 3];
                System.arraycopy(frame, 0, whole, 0, 2);
                in.readFully(whole, 2, whole.length - 2);
                for (byte[] reply : answers.answer(PacketCodec.decrypt(PacketCodec.extractPayload(whole))))
                    send(reply);
            }
        } catch (IOException e) {
            // the link is gone
        }
    }
}
