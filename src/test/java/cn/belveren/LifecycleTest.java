/*
 * Checks the mod's start and stop against a fresh config directory and a fresh Harness in each
 * test: the config and secret files it writes, the secret header it sends, the connection state it
 * reports, and what it does after the relay drops or the server stops. AfterEach closes whatever h
 * still refers to, so a test that stops its own server sets h to null first.
 */
package cn.belveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.belveren.config.ModConfig;
import cn.belveren.i18n.Lang;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 加载、启动、中转站连接与关闭: 每个测试启动自己的服务器. */
class LifecycleTest {
    /**
     * Sent as the X-Forwarding-Secret header value in secretIsSentAsHeader.
     */
    private static final String SECRET = "0123456789abcdef";
    private Harness h;

    @BeforeEach
    void clear() throws Exception {
        Harness.clearConfig();
    }

    @AfterEach
    void close() throws Exception {
        if (h != null) {
            h.close();
        }
    }

    @Test
    void loadWritesMissingKeysWithCommentsAndKeepsEditsInRange() throws Exception {
        // A delay of 0 is expected to be raised to 1 both in the file and in ModConfig, while
        // commandPrefix "!" is kept; the missing enabled key is expected to be written with its
        // comment.
        h = Harness.start(SECRET, "reconnectDelaySeconds = 0\ncommandPrefix = \"!\"\n");
        String toml = Files.readString(Harness.CONFIG.resolve("qqbot.toml"));
        assertTrue(toml.contains("#是否启用QQ机器人功能"), toml);
        assertTrue(toml.contains("enabled = true"), toml);
        assertTrue(toml.contains("reconnectDelaySeconds = 1"), toml);
        assertEquals(1, ModConfig.RECONNECT_DELAY.get());
        assertEquals("!", ModConfig.COMMAND_PREFIX.get());
    }

    @Test
    void startLoadsBindingsAndConnectsWithoutHeaderWhenSecretFileIsMissing() throws Exception {
        // Written before start, so that the assertion on Steve can only pass if the mod loads
        // bindings while starting.
        Files.writeString(Harness.CONFIG.resolve("qqbot-bindings.json"), "{\"U1\":\"Steve\"}");
        h = Harness.start(null, Harness.FAST);
        assertFalse(Harness.poll(h.handshakes).hasFieldValue("X-Forwarding-Secret"));
        // The mod is expected to create the missing secret file empty.
        assertEquals("", Files.readString(Harness.CONFIG.resolve("forwarding.secret")));
        assertEquals("Steve", QQBot.getBindings().getGameId("U1"));
        assertEquals("online", Lang.t("qqbot.me.online"));
    }

    @Test
    void secretIsSentAsHeader() throws Exception {
        h = Harness.start(SECRET, Harness.FAST);
        assertEquals(SECRET, Harness.poll(h.handshakes).getFieldValue("X-Forwarding-Secret"));
    }

    @Test
    void disabledBotDoesNotConnect() throws Exception {
        h = Harness.start(SECRET, Harness.FAST + "enabled = false\n");
        // No handshake within 2 s counts as no connection attempt.
        assertNull(h.handshakes.poll(2, TimeUnit.SECONDS));
    }

    @Test
    void linkReconnectsAfterRelayClosesAndDropsWhatIsSentWhileDown() throws Exception {
        h = Harness.start(SECRET, Harness.FAST);
        Harness.awaitConnected(true);
        // Stops only the relay; the server and the mod keep running and should notice the drop.
        h.stop();
        Harness.awaitConnected(false);
        // Handled while the link is down; the new relay's first recorded message must be the reply
        // to U2, so a reply to U1 queued and sent after reconnecting fails the test.
        QQBot.handleIncoming(Harness.HELP_FROM_U1);
        Thread.sleep(200);
        // Listens on the same port, so the mod's reconnect, delayed by 1 s, finds it.
        Harness relay = new Harness(h.port, SECRET);
        relay.start();
        try {
            Harness.poll(relay.handshakes);
            Harness.awaitConnected(true);
            relay.c2c("U2", "/help");
            assertEquals("U2", Harness.poll(relay.sent).get("user_openid").getAsString());
        } finally {
            relay.stop();
        }
    }

    @Test
    void stopClosesWithoutReconnectingAndSavesBindings() throws Exception {
        h = Harness.start(SECRET, Harness.FAST);
        Harness.awaitConnected(true);
        QQBot.getBindings().bind("U1", "Steve");
        // With the file deleted, the assertion below can only pass if stopping the server writes
        // the bindings again.
        Files.delete(Harness.CONFIG.resolve("qqbot-bindings.json"));
        Harness relay = h;
        // h is cleared so that AfterEach doesn't stop the server a second time; main.stop is
        // called alone so that the relay stays up to observe.
        h = null;
        relay.main.stop();
        try {
            assertTrue(Files.readString(Harness.CONFIG.resolve("qqbot-bindings.json")).contains("\"U1\": \"Steve\""));
            QQBot.handleIncoming(Harness.HELP_FROM_U1);
            // Handshakes are cleared so that the 2 s wait below sees only a reconnect made after
            // the stop.
            relay.handshakes.clear();
            assertNull(relay.handshakes.poll(2, TimeUnit.SECONDS));
            assertTrue(relay.sent.isEmpty());
        } finally {
            relay.stop();
        }
    }
}
