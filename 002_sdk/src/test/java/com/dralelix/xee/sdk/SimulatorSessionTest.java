package com.dralelix.xee.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The SDK's session jobs, from the public calls, against the driver's simulator. */
public class SimulatorSessionTest extends SdkTestSupport {

    @Test
    public void connectHandshakesAndOpensTheDataSession() throws Exception {
        connectToSimulator();

        assertEquals(SIMULATOR_SERIAL, DQUtils.getDraleLixUnitSerial());
        assertFalse("a second connect while connected", DQUnitManager.INSTANCE.connect());
    }

    @Test
    public void carDataReachesListenersAndDQCar() throws Exception {
        connectToSimulator();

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
    public void carDataStopsAndStartsAgain() throws Exception {
        connectToSimulator();

        assertTrue(DQUnitManager.INSTANCE.stopReceivingCarData());
        recorder.await("closeAck");
        assertFalse(DQUnitManager.INSTANCE.stopReceivingCarData());

        assertTrue(DQUnitManager.INSTANCE.startReceivingCarData());
        recorder.await("openAck");
        recorder.data = null;
        recorder.awaitData(2);
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        connectToSimulator();

        DQUnitManager.INSTANCE.disconnect();

        // the link is closed once the unit has closed the data session
        recorder.await("disconnected");
        recorder.await("closeAck");
        assertEquals(null, DQUtils.getDraleLixUnitSerial());
        assertTrue("idle again", DQUnitManager.INSTANCE.connect());
        recorder.await("openAck");
    }
}
