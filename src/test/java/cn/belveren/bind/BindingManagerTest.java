/*
 * Checks that BindingManager writes bindings to qqbot-bindings.json in the FML config directory
 * and reads them back; both tests use the same file.
 */
package cn.belveren.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class BindingManagerTest {

    @Test
    void rebindReplacesAndSurvivesReloadAndLookupIgnoresCase() {
        BindingManager bm = new BindingManager();
        // Rebinding U1 replaces Steve; a fresh manager that loads the file sees Alex, so bind must
        // have written it.
        bm.bind("U1", "Steve");
        bm.bind("U1", "Alex");
        BindingManager loaded = new BindingManager();
        loaded.load();
        assertEquals("Alex", loaded.getGameId("U1"));
        // Lookup by player name ignores case, and the replaced name Steve no longer maps to any
        // openid.
        assertEquals("U1", loaded.findOpenidByGameId("ALEX"));
        assertNull(loaded.findOpenidByGameId("Steve"));
    }

    @Test
    void fileThatCannotBeReadIsNeverOverwritten() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("qqbot-bindings.json");
        Files.createDirectories(file.getParent());
        // Truncated JSON that load can't parse; the later bind must leave the file exactly as it
        // was written.
        Files.writeString(file, "{\"U1\": \"Steve\",");
        BindingManager bm = new BindingManager();
        bm.load();
        bm.bind("U2", "Alex");
        assertEquals("{\"U1\": \"Steve\",", Files.readString(file));
    }
}
