/*
 * Checks CanSignal.evaluate on hand-built signals, setting each signal's condition fields and
 * payload directly rather than loading them from a database.
 */
package com.dralelix.xee.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The conditions that decide whether a decoded CAN signal counts. */
public class CanSignalTest {

    /**
     * All signals share message 0x400 and differ only in where their bits start and how many there
     * are.
     */
    private static CanSignal signal(int startBit, int length) {
        return new CanSignal(0x400, 8, 1, "S", false, false, false, false, length, startBit, 1, 0, 1, 0, 0, 1);
    }

    @Test
    public void multiplexedSignalCountsOnlyForItsSelector() {
        CanSignal indicator = signal(8, 1);
        indicator.hasCondition = true;
        indicator.selectorBit = 0; // ==
        indicator.selectorLength = 1;
        indicator.multiplexor = signal(0, 4);

        // The multiplexor gets the same array as the signal, as two fields of one frame. Byte 0 is
        // 2, not the selector value 1, so the condition fails, yet the signal's own bit is still
        // decoded to 1.
        indicator.payload = indicator.multiplexor.payload = new byte[] {2, 1, 0, 0, 0, 0, 0, 0};
        assertFalse(indicator.evaluate());
        assertEquals(1.0, indicator.value, 0);

        indicator.payload = indicator.multiplexor.payload = new byte[] {1, 1, 0, 0, 0, 0, 0, 0};
        assertTrue(indicator.evaluate());
    }

    @Test
    public void conditionWithoutMultiplexorTestsTheSignalItself() {
        CanSignal level = signal(0, 8);
        level.hasCondition = true;
        level.selectorBit = 2; // >
        level.selectorLength = 100;

        // The value 100 is not above 100, so only the second frame, with 101, passes.
        level.payload = new byte[] {100, 0, 0, 0, 0, 0, 0, 0};
        assertFalse(level.evaluate());
        level.payload = new byte[] {101, 0, 0, 0, 0, 0, 0, 0};
        assertTrue(level.evaluate());

        // Without a payload the condition is false rather than an exception.
        level.payload = null;
        assertFalse("no frame yet", level.evaluate());
    }
}
