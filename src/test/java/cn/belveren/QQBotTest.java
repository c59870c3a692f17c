/*
 * Shares one server and relay across the class, with Steve joined at latency 42 before any test
 * runs. Tests push QQ messages through the relay with c2c or group, or run in-game commands
 * through console, then read the mod's replies from sent in order. BeforeEach empties sent and
 * unbinds U1 to U9, but pending bind codes and Steve's presence carry over, so most tests use an
 * openid of their own. Expected texts come from Lang.t or are literal en_us text with server name
 * Srv.
 */
package cn.belveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.belveren.i18n.Lang;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.enums.Opcode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** QQ 指令与游戏内指令: 一台服务器, 在线玩家 Steve (延迟 42). */
class QQBotTest {
    private static Harness h;

    @BeforeAll
    static void start() throws Exception {
        Harness.clearConfig();
        h = Harness.start("0123456789abcdef", Harness.FAST);
        Harness.awaitConnected(true);
        // Steve stays online for every test; 42 is the latency that /ping reports.
        h.console("join Steve 42");
    }

    @AfterAll
    static void stop() throws Exception {
        h.close();
    }

    @BeforeEach
    void reset() {
        h.sent.clear();
        // Covers every openid these tests bind, so no binding leaks into the next test.
        for (int i = 1; i <= 9; i++) {
            QQBot.getBindings().unbind("U" + i);
        }
    }

    private static String content(JsonObject m) {
        return m.get("content").getAsString();
    }

    /** Reads the next message, checks that it went to the given user, and returns its content. */
    private static String dm(String openid) throws InterruptedException {
        JsonObject m = h.next();
        assertEquals(openid, m.get("user_openid").getAsString());
        return content(m);
    }

    /**
     * Takes the 8 upper-case letters or digits after "accept ", as in "accept AB12CD34"; the test
     * fails if the DM has none.
     */
    private static String code(String dm) {
        Matcher m = Pattern.compile("accept ([A-Z0-9]{8})").matcher(dm);
        assertTrue(m.find(), dm);
        return m.group(1);
    }

    @Test
    void listNamesOnlinePlayersInTheGroup() throws Exception {
        h.group("G1", "U1", "/list");
        // Group replies carry group_openid instead of user_openid.
        JsonObject m = h.next();
        assertEquals("G1", m.get("group_openid").getAsString());
        assertEquals("[Srv] Online: 1/20\nPlayers: Steve", content(m));
    }

    @Test
    void tpsHasTwoDecimals() throws Exception {
        h.c2c("U1", "/tps");
        // Requires exactly two decimals in each figure, as in "TPS: 20.00, MSPT: 1.25 ms".
        assertTrue(dm("U1").matches("\\[Srv] TPS: \\d+\\.\\d\\d, MSPT: \\d+\\.\\d\\d ms"));
    }

    @Test
    void serverTicksFeedTheTracker() throws Exception {
        // Gives the server time to tick more than once, since the tracker needs at least two ticks
        // to measure an interval.
        Thread.sleep(300);
        assertTrue(QQBot.getMspt() > 0 && QQBot.getTps() > 0);
    }

    @Test
    void pingOfBoundOrNamedPlayer() throws Exception {
        h.c2c("U2", "/ping");
        // With no binding and no name given, the reply is not_bound, formatted with the prefix
        // "/".
        assertEquals(Lang.t("qqbot.ping.not_bound", "/"), dm("U2"));
        QQBot.getBindings().bind("U2", "Steve");
        h.c2c("U2", "/ping");
        assertEquals("[Srv] Steve's latency: 42 ms", dm("U2"));
        // A name that isn't online gets the offline text rather than a latency.
        h.c2c("U2", "/ping Ghost");
        assertEquals(Lang.t("qqbot.ping.offline", "Ghost"), dm("U2"));
    }

    @Test
    void bindInGroupSendsCodePrivatelyAndANoteToTheGroup() throws Exception {
        h.group("G1", "U3", "/bind Steve");
        // The code must arrive first as a DM to U3, and the group note must be the next message.
        code(dm("U3"));
        assertEquals(Lang.t("qqbot.bind.code_sent_group"), content(h.next()));
        h.c2c("U3", "/bind");
        assertEquals(Lang.t("qqbot.bind.usage", "/"), dm("U3"));
    }

    @Test
    void bindAcceptInGame() throws Exception {
        h.c2c("U4", "/bind Steve");
        String code = code(dm("U4"));
        // Runs as player Steve; the wrong code's reply shows up in the captured console output.
        assertTrue(h.console("Steve /bind accept WRONG123").contains(Lang.t("qqbot.bind.accept_invalid")));
        // The code was made for Steve, so Steve accepts it; the DM to U4 is expected only after
        // this.
        assertTrue(h.console("Steve /bind accept " + code).contains(Lang.t("qqbot.bind.accept_success", "Steve")));
        assertEquals("Steve", QQBot.getBindings().getGameId("U4"));
        assertEquals(Lang.t("qqbot.bind.success_dm", "Srv", "Steve"), dm("U4"));
    }

    @Test
    void unbindFromQq() throws Exception {
        QQBot.getBindings().bind("U5", "Steve");
        h.c2c("U5", "/unbind");
        assertEquals(Lang.t("qqbot.unbind.success", "Steve"), dm("U5"));
        h.c2c("U5", "/unbind");
        // A second unbind finds nothing and says so.
        assertEquals(Lang.t("qqbot.unbind.not_bound"), dm("U5"));
    }

    @Test
    void unbindInGame() throws Exception {
        QQBot.getBindings().bind("U6", "Steve");
        // BeforeEach unbound U1 to U9, so U6 is the only openid bound to Steve when he unbinds.
        assertTrue(h.console("Steve /unbind").contains(Lang.t("qqbot.unbind.game_success", "Steve")));
        assertNull(QQBot.getBindings().getGameId("U6"));
        assertEquals(Lang.t("qqbot.unbind.success_dm", "Srv", "Steve"), dm("U6"));
        assertTrue(h.console("Steve /unbind").contains(Lang.t("qqbot.unbind.game_not_bound")));
    }

    @Test
    void meShowsBindingAndStatus() throws Exception {
        h.c2c("U7", "/me");
        assertEquals(Lang.t("qqbot.me.not_bound", "/"), dm("U7"));
        QQBot.getBindings().bind("U7", "Steve");
        h.c2c("U7", "/me");
        assertEquals("[Srv] Bound player: Steve (online)", dm("U7"));
        // Binding again replaces Steve; Ghost never joined, so it shows as offline.
        QQBot.getBindings().bind("U7", "Ghost");
        h.c2c("U7", "/me");
        assertEquals("[Srv] Bound player: Ghost (offline)", dm("U7"));
    }

    @Test
    void helpUnknownAndNoPrefix() throws Exception {
        // "hello" has no prefix and must get no reply, because the next message read must be the
        // help reply to the upper-case /HELP.
        h.c2c("U1", "hello");
        h.c2c("U1", "/HELP");
        assertEquals(Lang.t("qqbot.help", "/"), dm("U1"));
        h.c2c("U1", "/foo");
        assertEquals(Lang.t("qqbot.unknown", "/"), dm("U1"));
    }

    @Test
    void joiningBoundPlayerRemindsTheirQq() throws Exception {
        QQBot.getBindings().bind("U8", "Alex");
        // Alex joins and then leaves; the reminder sent on joining must still reach U8.
        h.console("join Alex");
        h.console("leave Alex");
        assertEquals("[Srv] Your bound player Alex has joined the server.", dm("U8"));
    }

    @Test
    void relayRepliesAreNeverAnswered() throws Exception {
        // None of these four relay messages may get a reply, since the next message read must be
        // the reply to U9.
        h.broadcast("{\"type\":\"ack\"}");
        h.broadcast("{\"type\":\"error\",\"data\":{\"message\":\"/help\"}}");
        h.broadcast("{\"type\":\"other\",\"data\":{\"openid\":\"U1\",\"message\":\"/help\"}}");
        h.broadcast("not json");
        h.c2c("U9", "/help");
        dm("U9");
    }

    @Test
    void commandArgumentKeepsCaseAndInvalidNamesGetNoCode() throws Exception {
        // The hyphen makes the name invalid, so no code is created.
        h.c2c("U9", "/bind bad-name");
        assertEquals(Lang.t("qqbot.bind.invalid"), dm("U9"));
        // The command matches in upper case despite the extra spaces, while the name keeps its
        // case and is trimmed to StEvE.
        h.c2c("U9", "/BIND  StEvE ");
        String code = code(dm("U9"));
        // Consuming here also removes the code, so it can't leak into another test.
        assertNotNull(QQBot.getVerificationManager().consume("StEvE", code));
        // A private bind sends the code and nothing else.
        h.c2c("U9", "/help");
        // The next message must be the help reply, which shows that the private bind sent no
        // group-style note.
        assertEquals(Lang.t("qqbot.help", "/"), dm("U9"));
    }

    @Test
    void messagesSentBeforeTheLastSendIsDoneAreAllDelivered() throws Exception {
        // While this holds the relay's lock, it reads nothing after "first", so the long send
        // stays unfinished.
        synchronized (h) {
            QQBot.sendC2c("U1", "first");
            QQBot.sendC2c("U1", "x".repeat(20_000_000));
            QQBot.sendC2c("U1", "last");
        }
        assertEquals("first", dm("U1"));
        // The 20,000,000-character message is read but not checked.
        dm("U1");
        assertEquals("last", dm("U1"));
    }

    @Test
    void fragmentedMessagesAreJoined() throws Exception {
        byte[] json = Harness.HELP_FROM_U1.getBytes(StandardCharsets.UTF_8);
        // The mod's one connection to the relay, reached from the relay side.
        WebSocket conn = h.getConnections().iterator().next();
        // Splits the JSON after byte 20; the text is plain ASCII, so any split keeps characters
        // whole.
        conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(json, 0, 20), false);
        conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(json, 20, json.length - 20), true);
        assertEquals(Lang.t("qqbot.help", "/"), dm("U1"));
    }
}
