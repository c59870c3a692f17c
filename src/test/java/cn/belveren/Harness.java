/*
 * Stands in for the relay that the mod connects to, and also owns the stub dedicated server that
 * loads the mod. start writes qqbot.toml with wsUrl pointing at a free local port, starts the
 * relay, and then builds Main, which loads QQBot. Each JSON message the mod sends is parsed into
 * sent, and each opening handshake goes into handshakes; tests drain both with poll. Every test
 * shares the FML config directory and QQBot's static state, so clearConfig comes before start, and
 * close stops both the server and the relay.
 */
package cn.belveren;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import cn.belveren.websocket.BotWebSocketClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.Main;
import net.minecraftforge.fml.loading.FMLPaths;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import relay.RelayServer;

/** 测试用: 中转站替身记录 mod 发出的消息, 服务器替身加载 mod, 与 README 中的启动方式相同. */
class Harness extends RelayServer {
    /**
     * FML's config directory: the toml, secret and bindings files are written, deleted and read
     * back here.
     */
    static final Path CONFIG = FMLPaths.CONFIGDIR.get();
    /** reconnectDelaySeconds is kept at its lower bound so that reconnects take a second. */
    static final String FAST = "reconnectDelaySeconds = 1\n";
    /** U1 sends /help in private chat, as the relay pushes it. */
    static final String HELP_FROM_U1 = "{\"type\":\"c2c_message\",\"data\":{\"openid\":\"U1\",\"message\":\"/help\"}}";

    /**
     * Messages from the mod, in arrival order; tests clear it between cases so that leftover
     * replies can't be read.
     */
    final BlockingQueue<JsonObject> sent = new LinkedBlockingQueue<>();
    /**
     * One entry for each connection the mod opens; tests use it to see whether, and with which
     * headers, the mod connected.
     */
    final BlockingQueue<ClientHandshake> handshakes = new LinkedBlockingQueue<>();
    /**
     * Kept so that a second relay can listen on the same port after this one stops, as the
     * reconnect test does.
     */
    final int port;
    /**
     * Set only by start; a Harness built with the constructor alone has no server, so only stop
     * may be called on it.
     */
    Main main;

    Harness(int port, String secret) {
        super(port, secret);
        this.port = port;
    }

    /** 清空 config 目录. */
    static void clearConfig() throws Exception {
        Files.createDirectories(CONFIG);
        // Only direct entries are deleted, so each test starts with no qqbot.toml, secret or
        // bindings file left from an earlier one.
        for (File f : CONFIG.toFile().listFiles()) {
            f.delete();
        }
    }

    /** 写入 qqbot.toml 与密钥文件 (secret 为 null 时不写), 启动中转站与载有 mod 的服务器. */
    static Harness start(String secret, String toml) throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed before the relay binds that
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The caller's toml fragment is appended after the fixed keys, for example FAST adds
        // "reconnectDelaySeconds = 1"; expected replies such as "[Srv] Online" rely on serverName
        // Srv and language en_us.
        Files.writeString(CONFIG.resolve("qqbot.toml"), "[qqbot]\nwsUrl = \"ws://127.0.0.1:" + port
                + "\"\nlanguage = \"en_us\"\nserverName = \"Srv\"\n" + toml);
        // With a null secret no secret file is written; LifecycleTest expects the mod to create an
        // empty one and send no secret header.
        if (secret != null) {
            Files.writeString(CONFIG.resolve("forwarding.secret"), secret);
        }
        Harness h = new Harness(port, secret == null ? "" : secret);
        h.start();
        // Main's constructor loads QQBot by class name and posts its command-registration and
        // server-started events.
        h.main = new Main(QQBot.class.getName());
        return h;
    }

    /**
     * Waits up to 10 seconds and fails the test with "timed out", rather than returning null to
     * the caller.
     */
    static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        T t = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(t, "timed out");
        return t;
    }

    /** 等待 mod 一侧也认为已连接. */
    static void awaitConnected(boolean connected) throws Exception {
        Field f = QQBot.class.getDeclaredField("client");
        f.setAccessible(true);
        for (int i = 0; i < 200; i++) {
            BotWebSocketClient c = (BotWebSocketClient) f.get(null);
            if (c != null && c.isConnected() == connected) return;
            Thread.sleep(50);
        }
        throw new AssertionError("connected never became " + connected);
    }

    JsonObject next() throws InterruptedException {
        return poll(sent);
    }

    /** 执行一行服务器控制台输入, 返回玩家收到的内容. */
    String console(String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            main.console(line);
        } finally {
            // Restored in finally so that a failing command never leaves stdout redirected for
            // later tests.
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    void close() throws Exception {
        // Stops the server first, which posts ServerStoppingEvent to the mod, and then stops the
        // relay.
        main.stop();
        stop();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        handshakes.add(handshake);
    }

    /** Synchronized, so a test that holds this relay's lock keeps it from reading on. */
    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        sent.add(JsonParser.parseString(message).getAsJsonObject());
        super.onMessage(conn, message);
    }
}
