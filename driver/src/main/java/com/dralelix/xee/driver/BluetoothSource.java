package com.dralelix.xee.driver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Single instance that talks to the vehicle unit over Bluetooth RFCOMM. Packets from the SDK go to
 * the unit framed by PacketCodec; the unit's frames are checked and their payloads go to the SDK.
 */
enum BluetoothSource implements DataSource {
    INSTANCE;

    private BluetoothDevice device = null;
    private BluetoothSocket socket = null;

    final void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public final boolean connect() {
        if (device == null) {
            listener.onSourceError(DriverConstants.errorSelectDevice);
            return false;
        }
        final BluetoothSocket s;
        try {
            s = device.createRfcommSocketToServiceRecord(ProtocolUtils.uuid);
            s.connect();
        } catch (IOException e) {
            listener.onSourceError(DriverConstants.errorNotResponding);
            return false;
        }
        socket = s;
        new Thread(new Runnable() {
            public void run() {
                receive(s);
            }
        }, "BluetoothSource").start();
        listener.onSourceConnection();
        return true;
    }

    @Override
    public final boolean disconnect() {
        if (!drop(socket)) return false;
        listener.onSourceDisconnection();
        return true;
    }

    /**
     * Closes the link if it is still the current one. It is cleared before the listener is told, so
     * the listener's own disconnect call returns false.
     */
    private boolean drop(BluetoothSocket s) {
        if (s == null || s != socket) return false;
        socket = null;
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public final void send(byte[] packet) {
        BluetoothSocket s = socket;
        if (s == null) return;
        try {
            s.getOutputStream().write(PacketCodec.buildFrame(packet));
        } catch (IOException e) {
            lost(s, DriverConstants.errorIo);
        }
    }

    /**
     * Reads the unit's frames until the link ends: SOP and the length byte, then as many bytes as
     * that length and the checksum.
     */
    private void receive(BluetoothSocket s) {
        try {
            DataInputStream input = new DataInputStream(s.getInputStream());
            while (s == socket) {
                byte[] head = new byte[2];
                input.readFully(head);
                byte[] frame = new byte[head.length + (head[1] & 0xFF) + 1];
                System.arraycopy(head, 0, frame, 0, head.length);
                input.readFully(frame, head.length, frame.length - head.length);
                // a frame that was on its way when the link was dropped goes nowhere
                if (s == socket && ProtocolUtils.sopCheck(frame) && ProtocolUtils.PayloadLengthCheck(frame)
                        && ProtocolUtils.checksumcheck(frame))
                    DQDriver.INSTANCE.sendDataToSdk(PacketCodec.extractPayload(frame));
            }
        } catch (EOFException e) {
            // the unit closed the link
            if (s == socket) disconnect();
        } catch (IOException e) {
            lost(s, DriverConstants.errorIo);
        }
    }

    private void lost(BluetoothSocket s, int error) {
        if (drop(s)) listener.onSourceError(error);
    }
}
