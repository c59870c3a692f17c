/*
 * Keeps a WebSocket link to the relay: start dials with an optional secret header, any failed
 * dial, close or error schedules another dial after the configured delay, and stop ends that loop
 * and aborts the socket. Incoming text is rebuilt from fragments and handed to
 * QQBot.handleIncoming, while outgoing JSON commands are chained. The running flag decides whether
 * reconnects go on; connected plus a stored socket decides whether sends go out.
 */
package cn.belveren.websocket;

import cn.belveren.QQBot;
import cn.belveren.config.ModConfig;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BotWebSocketClient {
    private final String url;
    private final String secret;
    private final HttpClient httpClient = HttpClient.newHttpClient();
    /**
     * A single daemon thread runs the delayed reconnects and does not keep the JVM alive; stop
     * shuts it down, which cancels any pending retry.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "QQBot-Reconnect");
        t.setDaemon(true);
        return t;
    });

    private volatile WebSocket webSocket;
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * running means the owner wants a link and gates every reconnect; connected tracks whether the
     * stored socket is open.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    // The socket takes one send at a time, so each send starts when the one before it is done.
    private CompletableFuture<?> lastSend = CompletableFuture.completedFuture(null);

    public BotWebSocketClient(String url, String secret) {
        this.url = url;
        this.secret = secret;
    }

    public void start() {
        running.set(true);
        connect();
    }

    private void connect() {
        // A retry that fires after stop, or a call made before start, returns without dialing.
        if (!running.get()) return;
        QQBot.LOGGER.info("正在连接QQ机器人中转站: {}", url);
        try {
            WebSocket.Builder builder = httpClient.newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(10));
            if (secret != null && !secret.isEmpty()) {
                builder.header("X-Forwarding-Secret", secret);
            }
            builder.buildAsync(URI.create(url), new Listener())
                    .thenAccept(ws -> {
                        webSocket = ws;
                        connected.set(true);
                        // A stop that ran before the socket was stored could not abort it.
                        if (!running.get()) {
                            stop();
                            return;
                        }
                        QQBot.LOGGER.info("已连接QQ机器人中转站: {}", url);
                    })
                    .exceptionally(ex -> {
                        QQBot.LOGGER.error("连接QQ机器人中转站失败: {}", ex.getMessage());
                        scheduleReconnect();
                        return null;
                    });
        } catch (Exception e) {
            QQBot.LOGGER.error("发起连接异常", e);
            scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        // Once stopped, close and error callbacks land here and do nothing, which ends the retry
        // loop.
        if (!running.get()) return;
        connected.set(false);
        webSocket = null;
        // The delay is read on each retry, so a config change applies to the next attempt.
        int delay = ModConfig.RECONNECT_DELAY.get();
        QQBot.LOGGER.info("{} 秒后尝试重连...", delay);
        scheduler.schedule(this::connect, delay, TimeUnit.SECONDS);
    }

    public void stop() {
        running.set(false);
        connected.set(false);
        WebSocket ws = webSocket;
        webSocket = null;
        if (ws != null) {
            try {
                // abort closes input and output at once without a closing handshake; anything it
                // throws is ignored so shutdown still finishes.
                ws.abort();
            } catch (Exception ignored) {
            }
        }
        scheduler.shutdownNow();
        QQBot.LOGGER.info("QQ机器人连接已关闭");
    }

    public boolean isConnected() {
        return connected.get() && webSocket != null;
    }

    public void sendGroup(String groupOpenid, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "send_group_message");
        o.addProperty("group_openid", groupOpenid);
        o.addProperty("content", content);
        send(o.toString());
    }

    public void sendC2c(String userOpenid, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "send_c2c_message");
        o.addProperty("user_openid", userOpenid);
        o.addProperty("content", content);
        send(o.toString());
    }

    /**
     * synchronized keeps the lastSend chain consistent across threads; each send waits for the one
     * before, and the exceptionally step logs a failure and yields null so later sends still run.
     */
    public synchronized void send(String text) {
        WebSocket ws = webSocket;
        if (ws != null && connected.get()) {
            lastSend = lastSend.thenCompose(v -> ws.sendText(text, true)).exceptionally(ex -> {
                QQBot.LOGGER.error("发送消息到中转站失败: {}", ex.toString());
                return null;
            });
        } else {
            QQBot.LOGGER.warn("未连接到中转站, 消息未发送: {}", text);
        }
    }

    private class Listener implements WebSocket.Listener {
        /**
         * Collects the fragments of one text message until a fragment arrives with last set, then
         * is emptied for the next message.
         */
        private final StringBuilder buffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            // Without a request the socket delivers nothing; asking for one at a time means each
            // onText runs only after the previous one returned.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            buffer.append(data);
            if (last) {
                String message = buffer.toString();
                buffer.setLength(0);
                try {
                    QQBot.handleIncoming(message);
                } catch (Exception e) {
                    QQBot.LOGGER.error("处理中转站消息失败", e);
                }
            }
            // Requested after every fragment, partial ones included, so the rest of a split
            // message keeps arriving.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            QQBot.LOGGER.info("与中转站断开连接: code={} reason={}", statusCode, reason);
            scheduleReconnect();
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            QQBot.LOGGER.error("WebSocket错误: {}", error.toString());
            scheduleReconnect();
        }
    }
}
