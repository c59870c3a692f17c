/*
 * Checks VerificationManager: create gives a PendingBind holding a code, and consume(player, code)
 * returns that same object once, or null when the player, the code or the time doesn't fit.
 */
package cn.belveren.bind;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VerificationManagerTest {

    @Test
    void codeIsForItsPlayerOnceAndInAnyCase() {
        VerificationManager vm = new VerificationManager();
        VerificationManager.PendingBind pb = vm.create("U1", "Steve");
        // The right code with the wrong player is refused, and the code stays usable for the next
        // line.
        assertNull(vm.consume("Alex", pb.code));
        // Both the player name and the code match regardless of case.
        assertSame(pb, vm.consume("steve", pb.code.toLowerCase()));
        // A code that has been consumed can't be used again.
        assertNull(vm.consume("Steve", pb.code));
    }

    @Test
    void newCodeForSameOpenidVoidsTheOld() {
        VerificationManager vm = new VerificationManager();
        VerificationManager.PendingBind old = vm.create("U1", "Steve");
        VerificationManager.PendingBind now = vm.create("U1", "Steve");
        // A second create for U1 makes the first code unusable.
        assertNull(vm.consume("Steve", old.code));
        assertSame(now, vm.consume("Steve", now.code));
    }

    @Test
    @SuppressWarnings("unchecked")
    void expiredCodeIsRefusedAndRemoved() throws Exception {
        VerificationManager vm = new VerificationManager();
        // The private map pending is keyed by code; it is read by reflection so that a pending
        // bind can be planted directly.
        Field f = VerificationManager.class.getDeclaredField("pending");
        f.setAccessible(true);
        Map<String, VerificationManager.PendingBind> pending = (Map<String, VerificationManager.PendingBind>) f.get(vm);
        // The last argument is a millisecond time 1 ms before now, so the entry counts as expired.
        pending.put("ABCDEFGH", new VerificationManager.PendingBind("U1", "Steve", "ABCDEFGH",
                System.currentTimeMillis() - 1));
        assertNull(vm.consume("Steve", "ABCDEFGH"));
        // Refusing the expired code also removes its entry.
        assertTrue(pending.isEmpty());
    }
}
