package com.dralelix.xee.sdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * The protocol with the unit: messages are [type, payload length, payload...], padded and
 * encrypted with the primary key before the socket layer adds its own. Incoming messages are
 * routed to ListenerRouter's handlers; the rest reads signals, databases and firmware files.
 * An instance is the first message of a firmware update, built from the image.
 */
final class FirmwareSource {

    /** Firmware files are named major.minor.patch, then a dot or the end. */
    private static final Pattern FIRMWARE_NAME = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(\\.|$)");

    private final byte[] buffer;

    FirmwareSource(FirmwareImage image) {
        // the image's header, its length and the number of blocks that follow
        buffer = ByteBuffer.allocate(10).put(image.headerBytes).putInt(image.length)
                .putShort(image.blockCount).array();
    }

    final byte[] toByteArray() {
        return buffer;
    }

    private static byte[] message(byte type, byte... payload) {
        byte[] message = new byte[2 + payload.length];
        message[0] = type;
        message[1] = (byte) payload.length;
        System.arraycopy(payload, 0, message, 2, payload.length);
        return AesCipher.encrypt(message);
    }

    static byte[] buildIdentityRequest() {
        return message(ProtocolUtils.serialNumReq);
    }

    static byte[] buildReadRequest() {
        return message(ProtocolUtils.fwVersionReq);
    }

    static byte[] buildConfigRequest() {
        return message(ProtocolUtils.resourcesReq);
    }

    static byte[] buildSessionRequest() {
        return message(ProtocolUtils.settingBdOpenClose, (byte) 1);
    }

    static byte[] buildSessionCloseRequest() {
        return message(ProtocolUtils.settingBdOpenClose, (byte) 0);
    }

    static byte[] buildFirmwareCheckRequest() {
        return message(ProtocolUtils.fwUpdCheck);
    }

    static byte[] buildResetRequest() {
        return message(ProtocolUtils.fwUpdRestartBoard);
    }

    static byte[] buildStatusRequest() {
        return message(ProtocolUtils.settingBdAuth);
    }

    static byte[] buildPayloadFrame(byte[] payload) {
        return message(ProtocolUtils.fwUpdSessionId, payload);
    }

    /** A block of the image: its number, from 1, then its bytes. */
    static byte[] buildDataBlock(int index, byte[] block) {
        return message(ProtocolUtils.fwUpdSendData,
                ByteBuffer.allocate(2 + block.length).putShort((short) index).put(block).array());
    }

    /** The key of an OBD parameter: one per mode and PID. */
    static String formatPidMode(byte pid, byte mode) {
        return mode + ":" + pid;
    }

    /**
     * The settings: the count of CAN messages, each as its line and ID, then the count of OBD
     * entries, each as mode, PID, marker and a reserved byte.
     */
    static byte[] buildConfigMessage(ArrayList<CanSignal> canSignals, ArrayList<ObdParameter> obdPids) {
        ByteBuffer payload = ByteBuffer.allocate(2 + 5 * canSignals.size()
                + ProtocolUtils.obdSettingPayloadLength * obdPids.size());
        payload.put((byte) canSignals.size());
        for (CanSignal can : canSignals)
            payload.put((byte) can.canLine).putInt((int) can.msgId);
        payload.put((byte) obdPids.size());
        for (ObdParameter obd : obdPids)
            payload.put(obd.mode).put(obd.pid).put(obd.marker).put(obd.reserved);
        return message(ProtocolUtils.settingBdData, payload.array());
    }

    /**
     * The size of the first message in bytes read from the socket, once they hold all of it;
     * otherwise 0. A CAN frame is followed by its copy.
     */
    static int messageSize(byte[] data, int count) {
        if (count < 8)
            return 0;
        byte[] head = AesCipher.decrypt(AesCipher.decryptSecondary(Arrays.copyOf(data, 8)));
        int length = head[1] & 0xFF;
        int size = head[0] == ProtocolUtils.dataReceiving ? 3 + 2 * length : 2 + length;
        size = (size + 7) / 8 * 8;
        return size <= count ? size : 0;
    }

    /** Reads one message from the unit and hands it to the handler of the current mode. */
    static void handleIncoming(byte[] data) {
        byte[] m = AesCipher.decrypt(data);
        if (m == null)
            return;
        // the app's threads change the signals too (setDesiredSignals)
        synchronized (DQUnitManager.INSTANCE) {
            CanConfig config = SdkState.INSTANCE.canConfig;
            ConnectedHandler handler = ListenerRouter.activeHandler;
            byte type = m[ProtocolUtils.mhPos];
            if (type == ProtocolUtils.dataReceiving) {
                readFrame(config, m);
                handler.handleDataReceived();
                return;
            }
            // every other message answers a request
            ProtocolSender.INSTANCE.stopTimer();
            if (type == ProtocolUtils.serialNumResp) {
                StringBuilder serial = new StringBuilder();
                for (int i = 2; i < 2 + (m[1] & 0xFF); i++)
                    serial.append(String.format("%02x", m[i]));
                config.serial = serial.toString();
                handler.handleSerialNumber();
            } else if (type == ProtocolUtils.fwVersionResp) {
                config.firmwareMajor = ((m[2] & 0xFF) << 8) | (m[3] & 0xFF);
                config.firmwareMinor = ((m[4] & 0xFF) << 8) | (m[5] & 0xFF);
                config.firmwarePatch = toInt(Arrays.copyOfRange(m, 6, 10));
                handler.handleFirmwareVersion();
            } else if (type == ProtocolUtils.ecuResp) {
                readObdResponse(config, m, handler);
            } else if (type == ProtocolUtils.relabAckMh) {
                readStatus(config, m[ProtocolUtils.replyPos], m[ProtocolUtils.valPos] == ProtocolUtils.statusOk, handler);
            }
        }
    }

    /** Gives the frame's data to every selected signal of its CAN ID. */
    private static void readFrame(CanConfig config, byte[] m) {
        long id = toInt(Arrays.copyOfRange(m, ProtocolUtils.dlcPos - 4, ProtocolUtils.dlcPos)) & 0xFFFFFFFFL;
        int start = ProtocolUtils.dlcPos + 1;
        byte[] data = Arrays.copyOfRange(m, start, start + m[ProtocolUtils.dlcPos]);
        long now = System.currentTimeMillis();
        for (PendingRecord record : config.definitions)
            for (CanSignal signal : record.signals.canSignals.values())
                if (signal.msgId == id) {
                    signal.payload = data;
                    signal.lastTimestamp = now;
                    signal.enabled = true;
                    if (signal.multiplexor != null)
                        signal.multiplexor.payload = data;
                }
    }

    /** A status reply: [type, length, request type, status]. */
    private static void readStatus(CanConfig config, byte request, boolean ok, ConnectedHandler handler) {
        IdleHandler update = ListenerRouter.updateHandler;
        if (request == ProtocolUtils.settingBdOpenClose) {
            // the reply does not say which: while no session is open, it answers an open
            if (!config.receivingData) {
                config.receivingData = ok;
                if (ok) handler.acknowledgeOpenSession();
                else handler.rejectOpenSession();
            } else {
                config.receivingData = !ok;
                if (ok) handler.acknowledgeCloseSession();
                else handler.rejectCloseSession();
            }
        } else if (request == ProtocolUtils.settingBdData) {
            if (ok) handler.handleConnectionEstablished();
            else handler.rejectSetting();
        } else if (request == ProtocolUtils.resourcesReq) {
            // the unit is configured: its signals can be chosen
            config.ready = ok;
            config.connected = ok;
            if (ok) handler.stopDataStream();
            else handler.reportNotSupported();
        } else if (request == ProtocolUtils.fwUpdSessionId) {
            if (ok) update.handleUpdateData();
            else update.reportUpdateTimeout();
        } else if (request == ProtocolUtils.fwUpdSendData) {
            if (!ok) {
                update.reportUpdateRejected();
                return;
            }
            FirmwareUpdater.INSTANCE.status++;
            update.reportUpdateProgress();
            // every block is in: the unit checks the image
            if (FirmwareUpdater.INSTANCE.status > FirmwareUpdater.INSTANCE.image.blockCount)
                ProtocolSender.INSTANCE.requestFirmwareCheck();
        } else if (request == ProtocolUtils.fwUpdCheck) {
            if (ok) {
                update.handleUpdateCompleted();
                handler.stopDataStream();
            } else handler.reportError(421);
        }
    }

    /** An ECU response: [type, length, ECU, mode, PID, data length, data...]. */
    private static void readObdResponse(CanConfig config, byte[] m, ConnectedHandler handler) {
        int start = ProtocolUtils.obdSbovPos;
        int end = start + (m[ProtocolUtils.obdLenPos] & 0xFF);
        if (m[ProtocolUtils.obdModePos] == 3) {
            // two bytes a code: its letter and first digit in the top four bits, then three digits
            ArrayList<String> codes = new ArrayList<String>();
            for (int i = start; i + 1 < end; i += 2) {
                int code = ((m[i] & 0xFF) << 8) | (m[i + 1] & 0xFF);
                if (code != 0)
                    codes.add("PCBU".charAt(code >> 14) + String.format("%04X", code & 0x3FFF));
            }
            config.responseBuffer.lines = codes;
            handler.reportDtcCodes();
        } else if (m[ProtocolUtils.obdModePos] == 1 && m[ProtocolUtils.obdPidPos] == 1) {
            // the top bit is the warning lamp, the rest counts the codes
            config.responseBuffer.count = m[start] & 0x7F;
            handler.reportDtcNumber();
        }
    }

    /**
     * The signal's raw bits times its factor plus its offset. Format 1 (Intel): the start bit is
     * the least significant and the bits go up; format 0 (Motorola): the start bit is the most
     * significant and the bits go down, from bit 0 of a byte to bit 7 of the next.
     */
    static double readValue(CanSignal signal) {
        long raw = 0;
        int bit = signal.startBit;
        for (int i = 0; i < signal.length; i++) {
            if (signal.format == 1) {
                raw |= (long) ((signal.payload[(bit + i) / 8] >> ((bit + i) % 8)) & 1) << i;
            } else {
                raw = (raw << 1) | ((signal.payload[bit / 8] >> (bit % 8)) & 1);
                bit = bit % 8 == 0 ? bit + 15 : bit - 1;
            }
        }
        if (signal.isSigned && signal.length < 64 && ((raw >> (signal.length - 1)) & 1) == 1)
            raw -= 1L << signal.length;
        return raw * signal.factor + signal.offset;
    }

    /** Operators 0 to 5: ==, !=, >, <, >=, <=. */
    static boolean matchesSelector(double value, int operator, int reference) {
        switch (operator) {
            case 0: return value == reference;
            case 1: return value != reference;
            case 2: return value > reference;
            case 3: return value < reference;
            case 4: return value >= reference;
            case 5: return value <= reference;
            default: return false;
        }
    }

    /** Whether the unit can take these signals together: the limits of CanConfig.addDefinition. */
    static boolean checkSignals(ArrayList<Long> signalIds) {
        CanConfig check = new CanConfig();
        for (Long id : signalIds) {
            PendingRecord record = SdkState.INSTANCE.canConfig.signalsById.get(id);
            if (record != null && !check.addDefinition(record))
                return false;
        }
        return true;
    }

    /** The signals of a forced configuration, all of the car. */
    static void loadSignals(ArrayList<DQSignal> signals) {
        for (DQSignal signal : signals) {
            ArrayList<CanSignal> canSignals = new ArrayList<CanSignal>();
            canSignals.add(signal.canSignal);
            PendingRecord record = new PendingRecord();
            record.id = signal.id;
            record.name = signal.name;
            record.categoryId = signal.category;
            record.categoryName = "CAR";
            record.unit = signal.um;
            record.signals = new SignalBinding(canSignals, null, "NONE");
            SdkState.INSTANCE.canConfig.signalsById.put(record.id, record);
            SdkState.INSTANCE.availableSignals.add(record.id);
        }
    }

    static String readStream(InputStream in) {
        if (in == null)
            return null;
        try {
            return IOUtils.toString(in, ProtocolUtils.stringFormat);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The bundled database is its XML, zero-padded to the cipher's blocks. */
    static String decodeDatabase(String content) {
        return content == null ? null : content.trim();
    }

    static byte[] encryptSerial(String serial) {
        return AesCipher.encrypt(serial.getBytes(Charset.forName(ProtocolUtils.stringFormat)));
    }

    /** Four bytes, most significant first. */
    static int toInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    static byte[] load(String fileName) {
        try {
            return Files.readAllBytes(new File(fileName).toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static boolean isNewer(int major, int minor, int unitMajor, int unitMinor) {
        return major > unitMajor || (major == unitMajor && minor > unitMinor);
    }

    /** The firmware file with the highest version in the app's files directory, or null. */
    static String latestFirmwarePath() {
        Context context = SdkState.INSTANCE.appContext;
        File[] files = context == null ? null : context.getFilesDir().listFiles();
        if (files == null)
            return null;
        File latest = null;
        long newest = -1;
        for (File file : files) {
            Matcher name = FIRMWARE_NAME.matcher(file.getName());
            if (!name.lookingAt())
                continue;
            long version = (Long.parseLong(name.group(1)) << 40) + (Long.parseLong(name.group(2)) << 20)
                    + Long.parseLong(name.group(3));
            if (version > newest) {
                newest = version;
                latest = file;
            }
        }
        return latest == null ? null : latest.getAbsolutePath();
    }
}
