/*
 * Runs the SDK against units played by TestUnit on the driver's Bluetooth source, where each test
 * decides how the unit answers. standard gives the answers that let a session open, and tests add
 * to them or change them to check a silent unit, fault codes, the car database and time sync from
 * the local server, a clock that returns no number, an unknown car and the environment URLs.
 */
package com.dralelix.xee.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralelix.xee.driver.DQDriver;
import com.dralelix.xee.driver.DQSourceType;
import com.dralelix.xee.driver.TestUnit;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The SDK with a unit that is not the simulator, played on the driver's Bluetooth source. */
public class UnitTest extends SdkTestSupport {

    /** The unit's serial; the server stand-in has its car database. */
    static final String SERIAL = "XEE-UNIT-0001";

    /** How a unit answers: its serial, firmware 1.2.3, and an OK status to everything else. */
    static List<byte[]> standard(byte[] request, String serial) {
        // Request type 3 gets a type 4 reply with the serial's length and bytes; for SERIAL's 13
        // bytes that is 15 bytes, starting 4, 13.
        if (request[0] == 3) {
            byte[] name = serial.getBytes(StandardCharsets.UTF_8);
            byte[] reply = Arrays.copyOf(new byte[] {4, (byte) name.length}, 2 + name.length);
            System.arraycopy(name, 0, reply, 2, name.length);
            return Arrays.asList(reply);
        }
        if (request[0] == 22) return Arrays.asList(new byte[] {23, 8, 0, 1, 0, 2, 0, 0, 0, 3});
        // Every other request gets a type 2 reply of two bytes: the request's type and 0.
        return Arrays.asList(new byte[] {2, 2, request[0], 0});
    }

    private void connectTo(TestUnit.Answers answers) throws Exception {
        // The unit is set up before the driver's Bluetooth source is enabled.
        new TestUnit(answers);
        DQDriver.INSTANCE.setBtDevice(TestUnit.DEVICE);
        enableDriver(DQSourceType.BLUETOOTH_2_1);
        assertTrue(DQUnitManager.INSTANCE.connect());
    }

    @Test
    public void unitThatDoesNotAnswerTimesOut() throws Exception {
        connectTo(request -> Collections.<byte[]>emptyList());

        assertEquals("error:407:DraleLix unit not responding", recorder.await("error"));
    }

    /** The OBD entry that a settings message asks last, as mode and PID, or null. */
    private static byte[] lastObdRequest(byte[] settings) {
        // Three header bytes and settings[2] entries of five bytes come before the OBD count byte:
        // with settings[2] = 1 the count is at 8, and with one OBD entry its mode and PID are
        // bytes 9 and 10.
        int obd = 3 + 5 * settings[2];
        return settings[obd] == 0 ? null : Arrays.copyOfRange(settings, obd + 1 + 4 * (settings[obd] - 1), obd + 3);
    }

    @Test
    public void dtcCodesAndNumberComeFromTheUnitsAnswers() throws Exception {
        connectTo(request -> {
            List<byte[]> replies = new ArrayList<>(standard(request, SERIAL));
            byte[] obd = request[0] == 18 ? lastObdRequest(request) : null;
            // Mode 3 is answered with two code pairs, 0x0133 and 0xC123; the top two bits of a
            // pair's first byte pick the letter, 11 giving U, so they read P0133 and U0123. Mode 1
            // gets 0x82, whose low seven bits give the count of 2.
            if (obd != null && obd[0] == 3)
                replies.add(new byte[] {11, 8, 0x10, 3, 3, 4, 0x01, 0x33, (byte) 0xC1, 0x23});
            else if (obd != null && obd[0] == 1)
                replies.add(new byte[] {11, 5, 0x10, 1, 1, 1, (byte) 0x82});
            return replies;
        });
        recorder.await("openAck");

        assertTrue(DQUnitManager.INSTANCE.askDtcCodes());
        recorder.await("dtcCodes");
        assertEquals(Arrays.asList("P0133", "U0123"), recorder.dtcCodes);

        assertTrue(DQUnitManager.INSTANCE.askDtcNumber());
        assertEquals("dtcNumber:2", recorder.await("dtcNumber"));
    }

    @Test
    public void carDatabaseComesFromTheServerAndTimeIsSynced() throws Exception {
        TestUnit.Answers answers = request -> standard(request, SERIAL);
        // An hour off, so the check below shows that the sync replaced the offset rather than kept
        // it.
        SdkState.INSTANCE.timeOffset = 3_600_000L;
        connectTo(answers);
        recorder.await("openAck");
        // The local server's database for SERIAL defines signals 2 and 4.
        assertEquals(Arrays.asList(2L, 4L), new ArrayList<>(SdkState.INSTANCE.canConfig.signalsById.keySet()));

        // A second TestUnit pushes a message the unit did not ask for, and the speed signal read
        // from it is 100.
        TestUnit unit = new TestUnit(answers);
        unit.send(new byte[] {1, 13, 0, 0, 1, 0x10, 8, 0x10, 0x27, 0x40, 0x1F, 0, 0, 0, 0,
                13, 0, 0, 1, 0x10, 8, 0x10, 0x27, 0x40, 0x1F, 0, 0, 0, 0});
        DQData speed = recorder.awaitData(2);
        assertEquals(100.0, speed.getValue(), 1e-9);
        // the server's clock, to the second, in place of the hour that was off
        assertEquals(0, SdkState.INSTANCE.timeOffset, 2000);
        // With the offset near 0, the reading's time is within 5 seconds of now.
        assertEquals(Instant.now().toEpochMilli(), speed.getTimestamp(), 5000);
    }

    @Test
    public void clockThatIsNotANumberLeavesTheOffset() throws Exception {
        // A clock on a free loopback port answers with base64 of a word, not a number.
        HttpServer clock = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        clock.createContext("/", exchange -> {
            byte[] body = Base64.getEncoder().encode("noon".getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        clock.start();
        EnvironmentConfig.timeSyncUrl = "http://" + clock.getAddress().getHostString() + ":" + clock.getAddress().getPort() + "/";
        SdkState.INSTANCE.timeOffset = 1000;
        try {
            connectTo(request -> standard(request, SERIAL));
            recorder.await("openAck");
            assertEquals(1000, SdkState.INSTANCE.timeOffset);
        } finally {
            // Stopped even when an assertion fails, so the server does not keep running into later
            // tests.
            clock.stop(0);
        }
    }

    @Test
    public void unknownCarOrNoServerIsReported() throws Exception {
        connectTo(request -> standard(request, "XEE-UNKNOWN"));
        // The unknown serial has no database, yet the connection still completes.
        assertEquals("error:426:No Database available or car not recognized", recorder.await("error"));
        recorder.await("connected");

        // The port is free once the socket closes, so the URL points where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            EnvironmentConfig.cardDbUrl = "http://localhost:" + closed.getLocalPort() + "/cardb/";
        }
        // Even with the database unreachable, setDesiredSignals returns true, and the error comes
        // before the ack.
        assertTrue(DQUnitManager.INSTANCE.setDesiredSignals(2L));
        assertEquals("error:426:No Database available or car not recognized", recorder.await("error"));
        recorder.await("settingAck");
    }

    @Test
    public void environmentsSwitchTheServerUrls() {
        // Each environment swaps EnvironmentConfig's URLs; startSdk sets them again before the
        // next test.
        DQUtils.setEnvironment(DQUtils.DraleLixEnvs.stage);
        assertEquals(DQUtils.DraleLixEnvs.stage, DQUtils.getEnvironment());
        assertTrue(EnvironmentConfig.cardDbUrl.contains("cardbstaging"));

        DQUtils.setEnvironment(DQUtils.DraleLixEnvs.test);
        assertEquals(DQUtils.DraleLixEnvs.test, DQUtils.getEnvironment());
        assertTrue(EnvironmentConfig.timeSyncUrl.contains("beta"));

        DQUtils.setEnvironment(DQUtils.DraleLixEnvs.prod);
        assertEquals(DQUtils.DraleLixEnvs.prod, DQUtils.getEnvironment());
    }
}
