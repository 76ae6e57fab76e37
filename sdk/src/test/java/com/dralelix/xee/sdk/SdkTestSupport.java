/*
 * Sets up the SDK for each test under Robolectric, with the driver in the same JVM, and puts it
 * back afterwards. Before a test it points the server URLs at a local server for a car database
 * directory, picks one free port for both driver and SDK, and installs a driver listener that
 * releases a semaphore once the driver is ready. Tests then enable a source, call DQUnitManager
 * and wait on the Recorder, whose callbacks are queued as strings. After a test the listener is
 * removed, the link and all sources are shut down, and the shared SDK state and switches are put
 * back.
 */
package com.dralelix.xee.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralelix.xee.driver.DQDriver;
import com.dralelix.xee.driver.DQDriverEventListener;
import com.dralelix.xee.driver.DQSourceType;
import com.dralelix.xee.stubs.CarPlatformServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK as an app embeds it, with the driver in the same process: a listener that records the
 * callbacks, the server stand-in behind EnvironmentConfig's URLs, and a clean state after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {

    /**
     * The serial the simulator reports; tests compare against it as given.
     */
    static final String SIMULATOR_SERIAL = "2153696d756c61746f725f63616e";

    /**
     * Static, so the local server is started once and reused by the later tests.
     */
    private static CarPlatformServer server;

    Recorder recorder;
    /**
     * Released by onDriverReady; enableDriver takes one permit for each source it enables.
     */
    private final Semaphore driverReady = new Semaphore(0);

    /** A DQCar that also records every callback but onNewData, whose last map it keeps. */
    static class Recorder extends DQCar {
        /**
         * Filled on the callback threads and drained by the test thread, which the blocking queue
         * allows without locking.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Volatile because onNewData writes it on another thread; tests also set it to null to
         * wait for a fresh batch.
         */
        volatile HashMap<Long, DQData> data;
        volatile ArrayList<String> dtcCodes;

        /** Waits for the first callback that starts with the prefix, passing over the others. */
        String await(String prefix) throws InterruptedException {
            // The 30-second deadline is shared by all the polls, so skipped events do not extend
            // the wait.
            long end = System.currentTimeMillis() + 30000;
            String event;
            while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
                if (event.startsWith(prefix)) return event;
            fail("no " + prefix);
            return null;
        }

        /** Waits until a data callback has the signal. */
        DQData awaitData(long id) throws InterruptedException {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                // Reading the volatile field once keeps containsKey and get on the same map.
                HashMap<Long, DQData> last = data;
                if (last != null && last.containsKey(id)) return last.get(id);
                Thread.sleep(20);
            }
            fail("no data for signal " + id);
            return null;
        }

        @Override public void onNewData(HashMap<Long, DQData> lastUpdatedData) {
            // Calling DQCar first keeps its named fields and allSignals up to date for the tests
            // that read them.
            super.onNewData(lastUpdatedData);
            data = lastUpdatedData;
        }
        @Override public void onConnectionSuccessful() { events.add("connected"); }
        @Override public void onSerialNumberObtained(String serialNumber) { events.add("serial:" + serialNumber); }
        @Override public void onDisconnection() { events.add("disconnected"); }
        @Override public void onOpenDataSessionAck() { events.add("openAck"); }
        @Override public void onCloseDataSessionAck() { events.add("closeAck"); }
        @Override public void onSettingAck() { events.add("settingAck"); }
        @Override public void onOpenDataSessionNack() { events.add("openNack"); }
        @Override public void onCloseDataSessionNack() { events.add("closeNack"); }
        @Override public void onSettingNack() { events.add("settingNack"); }
        @Override public void onDtcCodesAvailable(ArrayList<String> codes) { dtcCodes = codes; events.add("dtcCodes"); }
        @Override public void onDtcNumberAvailable(int number) { events.add("dtcNumber:" + number); }
        @Override public void onFirmwareVersionObtained(String version) { events.add("version:" + version); }
        @Override public void onFirmwareUpdateStarted() { events.add("updateStarted"); }
        @Override public void onFirmwareUpdateCompleted() { events.add("updateCompleted"); }
        @Override public void onFirmwareUpdateNeeded(String version) { events.add("updateNeeded:" + version); }
        @Override public void onFirmwareUpdateNotNeeded() { events.add("updateNotNeeded"); }
        @Override public void onFirmwareUpdateIncrease(double percent) { events.add("progress:" + percent); }
        @Override public void onError(int errorCode, String errorText) { events.add("error:" + errorCode + ":" + errorText); }
    }

    @Before
    public void startSdk() throws Exception {
        if (server == null) server = new CarPlatformServer(new File("../stubs/cardb"));
        // Set before each test, since some tests point these URLs elsewhere.
        EnvironmentConfig.cardDbUrl = server.cardDbUrl();
        EnvironmentConfig.timeSyncUrl = server.timeSyncUrl();
        // Binding port 0 gets a free port, and closing the socket at the end of the block releases
        // it for the driver to listen on; both sides are given the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            DQDriver.INSTANCE.setCommunicationPort(free.getLocalPort());
            DQUtils.setDraleLixDriverPort(free.getLocalPort());
        }
        // Replaced for each test so that the ready signal reaches this instance's semaphore.
        DQDriver.INSTANCE.setEventListener(new DQDriverEventListener() {
            public void onDriverReady() {
                driverReady.release();
            }

            public void onDriverDown(int errorCode) {
            }
        });
        recorder = new Recorder();
    }

    /** Enables a driver source and waits until it serves the port. */
    void enableDriver(DQSourceType source) throws InterruptedException {
        assertTrue(DQDriver.INSTANCE.enableSource(source));
        // Fails if onDriverReady does not come within ten seconds.
        assertTrue(driverReady.tryAcquire(10, TimeUnit.SECONDS));
    }

    /** Connects to the simulator and waits for the data session. */
    void connectToSimulator() throws InterruptedException {
        enableDriver(DQSourceType.SIMULATOR_CAN_TRACE);
        assertTrue(DQUnitManager.INSTANCE.connect());
        recorder.await("connected");
        recorder.await("openAck");
    }

    /** Waits until the SDK is idle again, which it is once the state is reset after a session. */
    static void awaitIdle() throws InterruptedException {
        // Polls at most 500 times, 20 ms apart, about ten seconds.
        for (int i = 0; i < 500 && !SdkState.INSTANCE.canConfig.idle; i++) Thread.sleep(20);
        assertTrue("idle again", SdkState.INSTANCE.canConfig.idle);
    }

    @After
    public void stopSdk() throws IOException {
        // Removed first, so the callbacks the teardown causes are not recorded.
        DQUnitManager.INSTANCE.removeListener(recorder);
        SdkState.INSTANCE.disconnectRequested = true;
        ProtocolSender.INSTANCE.disconnect();
        // All sources are disabled, whichever one the test enabled.
        for (DQSourceType source : DQSourceType.values()) DQDriver.INSTANCE.disableSource(source);
        SdkState.resetData();
        ListenerRouter.switchToConnected();
        SdkState.INSTANCE.configLoaded = false;
        SdkState.INSTANCE.availableSignals.clear();
        SdkState.INSTANCE.appContext = null;
        // The switches some tests change are set back to the values the other tests assume.
        DQUtils.automaticallyReceiveDataAfterConnection = true;
        DQUtils.performCallbacksInTheUiThread = false;
        SdkState.INSTANCE.timeOffset = 0;
    }
}
