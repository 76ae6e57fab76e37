package com.dralelix.xee.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** How a signal's readings are combined, and the unit's limits that a signal's definition must fit. */
public class SignalBindingTest {

    private static ObdParameter fresh(int pid, int... payload) {
        ObdParameter obd = new ObdParameter(1, pid, "", "1", "0", "", "");
        obd.enabled = true;
        obd.timestamp = System.currentTimeMillis();
        obd.payload = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) obd.payload[i] = (byte) payload[i];
        return obd;
    }

    @Test
    public void obdParametersGiveTheValue() {
        // an oxygen sensor: A / 200 volts
        SignalBinding oxygen = new SignalBinding(null, new ArrayList<>(Arrays.asList(fresh(0x14, 180, 128))), "NONE");
        assertTrue(oxygen.updateValues());
        assertEquals(0.9, oxygen.value, 1e-9);

        // a sum is the total of this update alone
        SignalBinding sum = new SignalBinding(null, new ArrayList<>(Arrays.asList(fresh(0x0D, 30), fresh(0x0B, 12))), "SUM");
        assertTrue(sum.updateValues());
        assertTrue(sum.updateValues());
        assertEquals(42, sum.value, 1e-9);
    }

    private static PendingRecord record(long... messageIds) {
        ArrayList<CanSignal> signals = new ArrayList<>();
        for (long id : messageIds)
            signals.add(new CanSignal(id, 8, 1, "S" + id, false, false, false, false, 8, 0, 1, 0, 1, 0, 0, 1));
        PendingRecord record = new PendingRecord();
        record.signals = new SignalBinding(signals, null, "NONE");
        return record;
    }

    @Test
    public void aDefinitionThatDoesNotFitTakesNoSlot() {
        CanConfig config = new CanConfig();
        for (int i = 0; i < 13; i++) assertTrue(config.addDefinition(record(0x500 + i)));
        // two messages where one slot of CAN line 1 is left
        assertFalse(config.addDefinition(record(0x600, 0x601)));
        assertTrue(config.addDefinition(record(0x602)));
    }
}
