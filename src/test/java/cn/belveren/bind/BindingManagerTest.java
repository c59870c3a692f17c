package cn.belveren.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class BindingManagerTest {

    @Test
    void rebindReplacesAndSurvivesReloadAndLookupIgnoresCase() {
        BindingManager bm = new BindingManager();
        bm.bind("U1", "Steve");
        bm.bind("U1", "Alex");
        BindingManager loaded = new BindingManager();
        loaded.load();
        assertEquals("Alex", loaded.getGameId("U1"));
        assertEquals("U1", loaded.findOpenidByGameId("ALEX"));
        assertNull(loaded.findOpenidByGameId("Steve"));
    }
}
