/*
 * Forge mod entry point that keeps the bot's server-side state in static fields. On server start
 * it loads the language, the binding store and fresh verification and message handlers, and opens
 * a WebSocket client with a secret read from disk when config enables it. On stopping it shuts the
 * client down, saves bindings and nulls every static, so later calls see null. The in-game
 * commands turn a verification code into a binding or remove the player's binding, and tell the QQ
 * user by direct message when the client is connected. Static helpers give other code the server,
 * bindings, TPS and client, and check for null before use.
 */
package cn.belveren;

import cn.belveren.bind.BindingManager;
import cn.belveren.bind.VerificationManager;
import cn.belveren.bot.MessageHandler;
import cn.belveren.i18n.Lang;
import cn.belveren.util.TpsTracker;
import cn.belveren.websocket.BotWebSocketClient;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * QQBot mod 主类。
 *
 * <p>职责：
 * <ul>
 *   <li>在服务器启动时建立WebSocket链接（当且仅当配置启用）</li>
 *   <li>在服务器关闭时断开联接</li>
 *   <li>注册命令（<code>/bind accept</code>，<code>/unbind</code>）</li>
 *   <li>处理玩家登录时上线提醒</li>
 *   <li>追踪服务器当前TPS</li>
 * </ul>
 */
@Mod(QQBot.MODID)
public class QQBot {

    public static final String MODID = "qqbot";
    public static final Logger LOGGER = LogManager.getLogger("QQBot");

    /**
     * These statics are null before the server starts and again after it stops. Several readers
     * copy one into a local before the null check, so a stop cannot null it between the check and
     * the use.
     */
    private static MinecraftServer server;
    private static BotWebSocketClient client;
    private static BindingManager bindings;
    private static VerificationManager verificationManager;
    private static MessageHandler messageHandler;

    /** TPS 追踪 */
    private static final TpsTracker TPS_TRACKER = new TpsTracker();

    public QQBot() {
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON,
                cn.belveren.config.ModConfig.SPEC,
                MODID + ".toml"
        );
        MinecraftForge.EVENT_BUS.register(this);
    }

    // ------------------------------------------------------------------
    // 生命周期钩子
    // ------------------------------------------------------------------

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        server = event.getServer();
        // Loaded before the managers are created, so every Lang.t call after this point resolves
        // in the configured language.
        Lang.load(server, cn.belveren.config.ModConfig.LANGUAGE.get());
        // A new store is built and loaded on each start, so a server restarted in the same JVM
        // rereads the file instead of keeping the old map.
        bindings = new BindingManager();
        bindings.load();
        verificationManager = new VerificationManager();
        messageHandler = new MessageHandler();
        // Reset so the TPS figure measures only this server run.
        TPS_TRACKER.reset();

        // When disabled, client stays null, so sendGroup, sendC2c, the DMs after /bind and
        // /unbind, and login reminders all do nothing.
        if (cn.belveren.config.ModConfig.ENABLED.get()) {
            String secret = loadSecret();
            client = new BotWebSocketClient(
                    cn.belveren.config.ModConfig.WS_URL.get(),
                    secret
            );
            client.start();
            LOGGER.info("QQBot 已启用, 连接地址: {}", cn.belveren.config.ModConfig.WS_URL.get());
        } else {
            LOGGER.info("QQBot 已在配置中禁用");
        }
    }

    /** 从配置 secret-file 读取16位密钥；文件不存在时生成空文件提醒填写 */
    private static String loadSecret() {
        // A relative name is resolved against the config directory, e.g. "secret.txt" becomes
        // <config>/secret.txt; an absolute path is used as given.
        String fileName = cn.belveren.config.ModConfig.SECRET_FILE.get();
        Path p = Paths.get(fileName);
        if (!p.isAbsolute()) {
            p = FMLPaths.CONFIGDIR.get().resolve(fileName);
        }
        // A missing file yields an empty string whether or not creating it succeeds, and the
        // client is still built with that value.
        if (!Files.exists(p)) {
            try {
                Files.createDirectories(p.getParent());
                Files.createFile(p);
                LOGGER.warn("未找到密钥文件，已生成空文件: {}，请填入 16 位密钥后重启", p.toAbsolutePath());
            } catch (Exception e) {
                LOGGER.error("生成密钥文件失败: {}", p, e);
            }
            return "";
        }
        try {
            // Trimmed so a trailing newline is not counted; a wrong length is only logged, and the
            // value is returned anyway.
            String s = Files.readString(p).trim();
            if (s.length() != 16) {
                LOGGER.warn("密钥长度不是 16 位，当前长度: {}", s.length());
            }
            return s;
        } catch (Exception e) {
            LOGGER.error("读取密钥文件失败: {}", p, e);
            return "";
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // The client is stopped before bindings are saved, and each field is nulled so the
        // handlers and getters treat the server as not ready.
        if (client != null) {
            client.stop();
            client = null;
        }
        if (bindings != null) {
            bindings.save();
            bindings = null;
        }
        verificationManager = null;
        messageHandler = null;
        server = null;
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers /bind accept <code>, where code is a single word, and /unbind with no
        // arguments. Each passes the ServerPlayer from m_81375_ on the source to a handler and
        // returns its 1 or 0 as the command result.
        event.getDispatcher().register(Commands.m_82127_("bind")
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("code", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    String code = StringArgumentType.getString(ctx, "code");
                                    return handleBindAccept(player, code);
                                }))));

        event.getDispatcher().register(Commands.m_82127_("unbind")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    return handleUnbind(player);
                }));
    }

    /**
     * Returns 1 after a binding is stored and 0 otherwise; bind overwrites any earlier name held
     * by the same openid.
     */
    private int handleBindAccept(ServerPlayer player, String code) {
        VerificationManager vm = verificationManager;
        BindingManager bm = bindings;
        // Null while the server has not started or has stopped.
        if (vm == null || bm == null) {
            player.m_213846_(Component.m_237113_(Lang.t("qqbot.bind.accept_invalid")));
            return 0;
        }
        // consume compares this name, ignoring case, with the gameId recorded when the code was
        // created, so only that player can redeem the code.
        VerificationManager.PendingBind pb = vm.consume(player.m_36316_().getName(), code);
        if (pb == null) {
            player.m_213846_(Component.m_237113_(Lang.t("qqbot.bind.accept_invalid")));
            return 0;
        }
        // bind writes the whole map to disk before the player gets the success message.
        bm.bind(pb.openid, pb.gameId);
        player.m_213846_(Component.m_237113_(Lang.t("qqbot.bind.accept_success", pb.gameId)));
        // Without a connection the binding is still kept; only the direct message is skipped.
        if (client != null && client.isConnected()) {
            client.sendC2c(pb.openid, Lang.t("qqbot.bind.success_dm", cn.belveren.config.ModConfig.SERVER_NAME.get(), pb.gameId));
        }
        LOGGER.info("玩家 {} 完成QQ绑定(openid={})", pb.gameId, pb.openid);
        return 1;
    }

    /**
     * Returns 1 if a binding was removed, else 0.
     */
    private int handleUnbind(ServerPlayer player) {
        BindingManager bm = bindings;
        if (bm == null) {
            player.m_213846_(Component.m_237113_(Lang.t("qqbot.server_not_ready")));
            return 0;
        }
        String name = player.m_36316_().getName();
        // The openid is looked up before the removal so the direct message can still be sent to it
        // afterwards; the lookup ignores case.
        String openid = bm.findOpenidByGameId(name);
        if (openid == null) {
            player.m_213846_(Component.m_237113_(Lang.t("qqbot.unbind.game_not_bound")));
            return 0;
        }
        bm.unbindByGameId(name);
        player.m_213846_(Component.m_237113_(Lang.t("qqbot.unbind.game_success", name)));
        if (client != null && client.isConnected()) {
            client.sendC2c(openid, Lang.t("qqbot.unbind.success_dm", cn.belveren.config.ModConfig.SERVER_NAME.get(), name));
        }
        LOGGER.info("玩家 {} 在游戏内解绑QQ(openid={})", name, openid);
        return 1;
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match both filters out non-server players and binds the typed variable.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BindingManager bm = bindings;
        BotWebSocketClient c = client;
        // No reminder while the bot is disabled or the server has not started.
        if (bm == null || c == null) return;
        String name = player.m_36316_().getName();
        String openid = bm.findOpenidByGameId(name);
        // Only a player whose name is bound gets a reminder, and only while the client is
        // connected.
        if (openid != null && c.isConnected()) {
            String msg = Lang.t("qqbot.online_reminder", cn.belveren.config.ModConfig.SERVER_NAME.get(), name);
            c.sendC2c(openid, msg);
            LOGGER.info("已向 {} 发送玩家 {} 的上线提醒", openid, name);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The event fires in both START and END phases; counting only START records each tick
        // once.
        if (event.phase == TickEvent.Phase.START) {
            TPS_TRACKER.onTick();
        }
    }

    // ------------------------------------------------------------------
    // 公共API
    // ------------------------------------------------------------------

    /** 返回当前服务器实例，服务器关闭后返回 null */
    public static MinecraftServer getServer() { return server; }
    /**
     * Null outside the period from server start to stop.
     */
    public static BindingManager getBindings() { return bindings; }
    public static VerificationManager getVerificationManager() { return verificationManager; }

    /** 获取当前 TPS */
    public static double getTps() { return TPS_TRACKER.getTps(); }

    /** 获取当前 MSPT */
    public static double getMspt() { return TPS_TRACKER.getMspt(); }

    /** 分派收到的事件 JSON */
    public static void handleIncoming(String json) {
        // Incoming events that arrive while messageHandler is null are dropped.
        MessageHandler h = messageHandler;
        if (h != null) {
            h.handle(json);
        }
    }

    /** 向群组发送消息 */
    public static void sendGroup(String groupOpenid, String content) {
        // Unlike the command handlers, no connectivity check is made here; the send is left to the
        // client.
        if (client != null) {
            client.sendGroup(groupOpenid, content);
        }
    }

    /** 向个人发送消息 */
    public static void sendC2c(String userOpenid, String content) {
        if (client != null) {
            client.sendC2c(userOpenid, content);
        }
    }

    /** 若在游戏内主线程则直接运行，否则投递回主线程 */
    public static void runOnServer(Runnable r) {
        // With no server the runnable is dropped without being run.
        MinecraftServer s = server;
        if (s == null) return;
        if (s.m_18695_()) {
            r.run();
        } else {
            // Queued on the server's executor to run later on its thread.
            s.execute(r);
        }
    }
}
