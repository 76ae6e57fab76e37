/*
 * Runs the public session calls of DQUnitManager and DQUtils against the driver's simulator:
 * connecting, the flow of car data, choosing signals, starting and stopping data, disconnecting,
 * and a configuration given in place of the car database. Most tests connect through
 * connectToSimulator, which waits for the connection and the opened data session, and then read
 * values from the recorder's last data map.
 */
package com.dralelix.xee.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The SDK's session jobs, from the public calls, against the driver's simulator. */
public class SimulatorSessionTest extends SdkTestSupport {

    @Test
    public void connectHandshakesAndOpensTheDataSession() throws Exception {
        connectToSimulator();

        // The handshake stores the simulator's serial, which DQUtils reads back.
        assertEquals(SIMULATOR_SERIAL, DQUtils.getDraleLixUnitSerial());
        assertFalse("a second connect while connected", DQUnitManager.INSTANCE.connect());
    }

    @Test
    public void carDataReachesListenersAndDQCar() throws Exception {
        connectToSimulator();

        // Each call waits for a batch that holds the signal id and compares the value the
        // simulator plays for it.
        assertEquals(100.0, recorder.awaitData(2).getValue(), 1e-9);
        assertEquals(2000.0, recorder.awaitData(4).getValue(), 1e-9);
        assertEquals(-50.0, recorder.awaitData(5).getValue(), 1e-9);
        assertEquals(123456.0, recorder.awaitData(1).getValue(), 1e-9);
        assertEquals(40.0, recorder.awaitData(3).getValue(), 1e-9);
        assertEquals(12.6, recorder.awaitData(14).getValue(), 1e-9);
        assertEquals(3.0, recorder.awaitData(54).getValue(), 1e-9);
        DQData indicator = recorder.awaitData(31);
        assertEquals(1.0, indicator.getValue(), 1e-9);
        assertTrue(indicator.isBlinking());

        // These read DQCar's own fields, kept up to date because the recorder passes every batch
        // on to it, and the manager's latest maps.
        assertEquals("km/h", recorder.VehiculeSpeed.getUm());
        assertEquals(100.0, recorder.allSignals.get("VehiculeSpeed").getValue(), 1e-9);
        assertEquals(100.0, DQUnitManager.INSTANCE.getLastAvailable().get(2L).getValue(), 1e-9);
        assertFalse(DQUnitManager.INSTANCE.getLastUpdated().isEmpty());
    }

    @Test
    public void desiredSignalsAreSentToTheUnit() throws Exception {
        connectToSimulator();

        assertTrue(DQUnitManager.INSTANCE.setDesiredSignals(recorder.EngineSpeed));
        recorder.await("settingAck");
        // Clearing the last map makes awaitData wait for a batch sent after the ack, and a size of
        // 1 shows that only the chosen signal comes.
        recorder.data = null;
        assertEquals(2000.0, recorder.awaitData(4).getValue(), 1e-9);
        assertEquals(1, recorder.data.size());

        assertTrue(DQUnitManager.INSTANCE.setDesiredSignals(1L, 3L));
        recorder.await("settingAck");
        recorder.data = null;
        assertEquals(123456.0, recorder.awaitData(1).getValue(), 1e-9);
        assertEquals(2, recorder.data.size());
    }

    @Test
    public void carDataStartsAndStopsOnRequest() throws Exception {
        // With automatic data off, connect stops at the handshake, and no data session opens until
        // it is asked for.
        DQUtils.automaticallyReceiveDataAfterConnection = false;
        enableDriver(com.dralelix.xee.driver.DQSourceType.SIMULATOR_CAN_TRACE);
        assertTrue(DQUnitManager.INSTANCE.connect());
        recorder.await("connected");

        assertTrue(DQUnitManager.INSTANCE.startReceivingCarData());
        recorder.await("openAck");
        recorder.awaitData(2);
        // A second start while receiving returns false, as does a stop once the data has stopped.
        assertFalse("already receiving", DQUnitManager.INSTANCE.startReceivingCarData());

        assertTrue(DQUnitManager.INSTANCE.stopReceivingCarData());
        recorder.await("closeAck");
        assertFalse(DQUnitManager.INSTANCE.stopReceivingCarData());
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        connectToSimulator();

        DQUnitManager.INSTANCE.disconnect();

        // the link is closed once the unit has closed the data session
        recorder.await("disconnected");
        recorder.await("closeAck");
        assertEquals(null, DQUtils.getDraleLixUnitSerial());
        // Connect is tried again only once the SDK is idle; with automatic data on, it reaches
        // openAck again.
        awaitIdle();
        assertTrue(DQUnitManager.INSTANCE.connect());
        recorder.await("openAck");
    }

    @Test
    public void dataCallbacksThatRunLateKeepTheirBatch() throws Exception {
        DQUtils.performCallbacksInTheUiThread = true;
        enableDriver(com.dralelix.xee.driver.DQSourceType.SIMULATOR_CAN_TRACE);
        assertTrue(DQUnitManager.INSTANCE.connect());
        // Waits up to ten seconds for the first batch, which the manager records even though its
        // callback waits for the UI thread.
        for (int i = 0; i < 500 && DQUnitManager.INSTANCE.getLastUpdated().isEmpty(); i++) Thread.sleep(20);

        // the UI thread runs the data callbacks only once the session is over and its data cleared
        DQUnitManager.INSTANCE.disconnect();
        awaitIdle();
        shadowOf(Looper.getMainLooper()).idle();
        // The batch delivered late still holds its values after the SDK cleared its state.
        assertFalse(recorder.data.isEmpty());
    }

    /**
     * A 16-bit signal in the given message with the given factor; the other arguments are as in
     * the tests' other signals.
     */
    private static DQSignal forced(long id, String name, long msgId, int startBit, double factor) {
        return new DQSignal(name, 1, id, "u", new CanSignal(msgId, 8, 1, name, false, false, false, false,
                16, startBit, 1, 0, factor, 0, 0, 1));
    }

    @Test
    public void forcedConfigurationTakesThePlaceOfTheDatabase() throws Exception {
        // Loaded before connecting, the list stands in for the car database: speed comes from
        // message 0x110 at factor 0.1, so the simulator's frame gives 1000.0 where the database
        // gives 100.0, and 2 is the only available signal.
        assertTrue(DQUtils.loadConfiguration(new ArrayList<>(Arrays.asList(forced(2, "VehiculeSpeed", 0x110, 0, 0.1)))));

        connectToSimulator();

        assertEquals(1000.0, recorder.awaitData(2).getValue(), 1e-9);
        assertEquals(Arrays.asList(2L), SdkState.INSTANCE.availableSignals);
        // Loading is refused during a session.
        assertFalse("not while connected", DQUtils.loadConfiguration(new ArrayList<DQSignal>()));
    }

    @Test
    public void signalSetsOverTheUnitsLimitsAreRejected() throws Exception {
        // CAN line 1 takes 14 messages: 15 signals on 15 IDs do not fit, 14 do
        ArrayList<DQSignal> signals = new ArrayList<>();
        // Fifteen signals, each in its own message from 0x500 to 0x50E.
        Long[] ids = new Long[15];
        for (int i = 0; i < 15; i++) {
            signals.add(forced(100 + i, "S" + i, 0x500 + i, 0, 1));
            ids[i] = 100L + i;
        }
        DQUtils.loadConfiguration(signals);
        connectToSimulator();

        // The 15-message set is refused outright; the first 14 fit and are acked.
        assertFalse(DQUnitManager.INSTANCE.setDesiredSignals(ids));
        assertTrue(DQUnitManager.INSTANCE.setDesiredSignals(Arrays.copyOf(ids, 14)));
        recorder.await("settingAck");
    }
}
