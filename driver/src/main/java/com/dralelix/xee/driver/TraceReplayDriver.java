/*
 * Simulates a vehicle data source: requests are decrypted and answered with canned replies, and
 * CAN frames from a bundled trace are replayed. connect loads the trace once, send dispatches on
 * the request type, and sendToSdk encrypts replies and forwards them only while connected. A start
 * request runs a TraceReplayTask on a worker thread that calls onFrame for each trace line.
 * onFrame forwards frames only while replaying is set, and stopping clears that flag and swaps in
 * a fresh task.
 */
package com.dralelix.xee.driver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

enum TraceReplayDriver implements DataSource, TraceReplayTask.FrameCallback {
    INSTANCE;

    private boolean connected = false;
    private boolean replaying = false;
    /**
     * Static, so the resource is parsed at most once per process.
     */
    private static boolean tracesLoaded = false;
    ArrayList<String> traceLines = new ArrayList<>();

    private TraceReplayTask replayTask = new TraceReplayTask();

    TraceReplayDriver(){
        replayTask.callback = this;
    }

    @Override
    public final boolean connect() {
        if (loadTrace()) {
            connected = true;
            listener.onSourceConnection();
            return true;
        } else {
            listener.onSourceError(DriverConstants.errorTraceNotLoaded);
            return false;
        }
    }

    @Override
    public final boolean disconnect() {
        if (!connected) return false;
        replaying = false;
        stopReplay();
        connected = false;
        listener.onSourceDisconnection();
        return true;
    }

    @Override
    public final void send(byte[] packet) {
        byte[] r; // response
        byte[] data = PacketCodec.decrypt(packet);
        // The first decrypted byte is the request type; each branch below answers with a packet
        // laid out as type, payload length, payload.
        switch (data[0]) {
            case 3:
                byte[] name = "!Simulator_can".getBytes();
                r = new byte[2 + name.length];
                r[0] = 4;
                r[1] = 14;
                for (int i = 2; i < 2 + name.length; i++) r[i] = name[i - 2];
                sendToSdk(r);
                break;
            case 8:
                // Byte 2 selects start (1) or stop (0); other values get no reply.
                if (data[2] == 1) {
                    sendToSdk(buildStatusPacket(data[0]));
                    replaying = true;
                    if (!replayTask.started) {
                        replayTask.execute();
                    }
                } else if (data[2] == 0) {
                    sendToSdk(buildStatusPacket(data[0]));
                    replaying = false;
                    stopReplay();
                }
                break;
            case 18:
                sendToSdk(buildStatusPacket(data[0]));
                break;
            case 22:
                sendToSdk(new byte[]{23, 8, 0, 0, 0, 0, 0, 0, 0, 1});
                break;
            case 24:
                break;
            default:
                sendToSdk(buildStatusPacket(data[0]));
        }
    }

    private void sendToSdk(byte[] packet) {
        if (connected) {
            DQDriver.INSTANCE.sendDataToSdk(PacketCodec.encrypt(packet));
        }
    }

    private static byte[] buildStatusPacket(byte type) {
        // Acknowledgement: type 2, payload length 2, then the request type echoed and a zero byte.
        return new byte[]{2, 2, type, 0};
    }

    private boolean loadTrace() {
        if (!tracesLoaded) {
            try {
                InputStream file = TraceReplayDriver.class.getResourceAsStream("trace.trc");
                InputStreamReader reader = new InputStreamReader(file);
                BufferedReader traceFile = new BufferedReader(reader);
                String line;
                if (tracesLoaded) return true;
                while ((line = traceFile.readLine()) != null) {
                    if (!line.startsWith(";")) {
                        traceLines.add(line);
                    }
                }
                tracesLoaded = true;
                traceFile.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else return true;
    }

    private void stopReplay() {
        // Replacing the task resets its started flag, so the next start request executes the new
        // one.
        replayTask.cancel(true);
        replayTask = new TraceReplayTask();
        replayTask.callback = this;
    }

    @Override
    public final void onFrame(long canID, byte[] data) {
        // Checked on the worker thread, so frames the cancelled task emits after a stop are
        // discarded.
        if (replaying) {
            // big-endian CAN ID
            byte[] canIDBytes = new byte[4];
            // Keeps the low 32 bits of the ID, most significant first; e.g. 0x18DAF110 gives bytes
            // 18 DA F1 10.
            canIDBytes[3] = (byte)((canID << 24) >> 24);
            canIDBytes[2] = (byte)((canID << 16) >> 24);
            canIDBytes[1] = (byte)((canID << 8) >> 24);
            canIDBytes[0] = (byte)(canID >> 24);
            int length = canIDBytes.length + 1 + data.length;
            // Packet type 1, then the length byte and frame, then the frame again with its own
            // length byte; for 8 data bytes length is 4+1+8=13 and the packet is 2+13+1+13=29
            // bytes.
            byte[] packet = new byte[2 + length + 1 + length];
            int k = 0;
            packet[k++] = 1;
            packet[k++] = (byte) length;
            for (int i = 0; i < canIDBytes.length; i++) packet[k++] = canIDBytes[i];
            packet[k++] = (byte) data.length;
            for (int i = 0; i < data.length; i++) packet[k++] = data[i];
            // the frame is written a second time
            packet[k++] = (byte) length;
            for (int i = 0; i < canIDBytes.length; i++) packet[k++] = canIDBytes[i];
            packet[k++] = (byte) data.length;
            for (int i = 0; i < data.length; i++) packet[k++] = data[i];
            sendToSdk(packet);
        }
    }
}
