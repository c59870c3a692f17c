/*
 * Checks that TpsTracker leaves a very long gap between ticks out of MSPT and caps TPS at 20.
 */
package cn.belveren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class TpsTrackerTest {

    @Test
    void longGapIsNotCountedAndTpsIsClampedTo20() throws Exception {
        TpsTracker tracker = new TpsTracker();
        tracker.onTick();
        Field last = TpsTracker.class.getDeclaredField("lastTickNanos");
        last.setAccessible(true);
        // Moves the last tick 6 s back, so the next interval is 6 s and is expected to leave MSPT
        // at 0.0.
        last.setLong(tracker, System.nanoTime() - 6_000_000_000L);
        tracker.onTick();
        assertEquals(0.0, tracker.getMspt());
        // This interval is a tiny fraction of a tick, so MSPT becomes positive while TPS is held
        // at 20.
        tracker.onTick();
        assertTrue(tracker.getMspt() > 0);
        assertEquals(20.0, tracker.getTps());
    }
}
