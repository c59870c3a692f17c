/*
 * Turns prefixed chat text from QQ groups or private chats into a command word and argument, runs
 * the matching command on the server thread, and sends the reply back through the channel it came
 * from. Each command builds its text from Lang templates, filled with the configured server name
 * or prefix. Commands that need the bindings store, the verification manager or the server report
 * "not ready" while QQBot returns null for them. A null or empty reply sends nothing.
 */
package cn.belveren.bot;

import cn.belveren.QQBot;
import cn.belveren.bind.VerificationManager;
import cn.belveren.config.ModConfig;
import cn.belveren.i18n.Lang;
import cn.belveren.model.IncomingMessage;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** 指令处理器: 群指令与私聊指令逻辑统一, 仅回复方式不同(群在群回复, 私聊走私聊). */
public class CommandHandler {

    /** 处理群消息. */
    public void handleGroup(IncomingMessage.Data data) {
        dispatch(data, true);
    }

    /** 处理私聊消息. */
    public void handleC2c(IncomingMessage.Data data) {
        dispatch(data, false);
    }

    private void dispatch(IncomingMessage.Data data, boolean isGroup) {
        // A null message is treated as empty text, so it is dropped like any non-command.
        String raw = data.message == null ? "" : data.message.trim();
        String prefix = ModConfig.COMMAND_PREFIX.get();
        // If the configured prefix is empty, startsWith always succeeds, so every non-empty
        // message is parsed as a command.
        if (raw.isEmpty() || !raw.startsWith(prefix)) {
            return;
        }
        String body = raw.substring(prefix.length()).trim();
        int sp = body.indexOf(' ');
        // Only the command word is lowercased and the argument keeps its case: with prefix "/",
        // the text "/Ping  Steve " gives body "Ping  Steve", sp 4, cmd "ping" and arg "Steve".
        String cmd = (sp == -1 ? body : body.substring(0, sp)).toLowerCase();
        String arg = sp == -1 ? "" : body.substring(sp + 1).trim();

        // 涉及游戏内数据/状态的指令在服务器线程执行
        QQBot.runOnServer(() -> {
            String reply;
            switch (cmd) {
                case "list": reply = cmdList(); break;
                case "tps": reply = cmdTps(); break;
                case "ping": reply = cmdPing(data, arg); break;
                case "bind": reply = cmdBind(data, arg, isGroup); break;
                case "unbind": reply = cmdUnbind(data); break;
                case "me": reply = cmdMe(data); break;
                case "help": reply = cmdHelp(); break;
                // A bare prefix such as "/" gives an empty cmd and lands here with the
                // unknown-command hint.
                default: reply = Lang.t("qqbot.unknown", ModConfig.COMMAND_PREFIX.get()); break;
            }
            reply(isGroup, data, reply);
        });
    }

    private void reply(boolean isGroup, IncomingMessage.Data data, String content) {
        // Returning null or "" from a command suppresses the reply; cmdBind relies on this in
        // private chats.
        if (content == null || content.isEmpty()) return;
        if (isGroup) {
            QQBot.sendGroup(data.groupOpenid, content);
        } else {
            QQBot.sendC2c(data.openid, content);
        }
    }

    // ---------- 指令实现 ----------

    private String cmdList() {
        MinecraftServer server = QQBot.getServer();
        if (server == null) return Lang.t("qqbot.server_not_ready");
        // The names are joined with ", " under a header that carries the server name and two
        // counts taken from the server.
        List<String> names = server.m_6846_().m_11314_().stream()
                .map(p -> p.m_36316_().getName())
                .collect(Collectors.toList());
        String header = Lang.t("qqbot.list.header",
                ModConfig.SERVER_NAME.get(), server.m_7416_(), server.m_7418_());
        if (names.isEmpty()) {
            return header + "\n" + Lang.t("qqbot.list.no_players");
        }
        return header + "\n" + Lang.t("qqbot.list.players", String.join(", ", names));
    }

    private String cmdTps() {
        // Both values are printed with two decimals under Locale.ROOT, so the decimal separator is
        // always '.', for example 19.97 and 12.40.
        double mspt = QQBot.getMspt();
        double tps = QQBot.getTps();
        return Lang.t("qqbot.tps", ModConfig.SERVER_NAME.get(),
                String.format(Locale.ROOT, "%.2f", tps), String.format(Locale.ROOT, "%.2f", mspt));
    }

    private String cmdPing(IncomingMessage.Data data, String arg) {
        if (QQBot.getBindings() == null) return Lang.t("qqbot.server_not_ready");
        MinecraftServer server = QQBot.getServer();
        if (server == null) return Lang.t("qqbot.server_not_ready");

        String target = arg;
        // With no argument the sender's own bound game id is used, found by openid.
        if (target.isEmpty()) {
            target = QQBot.getBindings().getGameId(data.openid);
            if (target == null) {
                return Lang.t("qqbot.ping.not_bound", ModConfig.COMMAND_PREFIX.get());
            }
        }
        ServerPlayer player = server.m_6846_().m_11255_(target);
        // A name that matches no online player gives the offline message rather than an error.
        if (player == null) {
            return Lang.t("qqbot.ping.offline", target);
        }
        return Lang.t("qqbot.ping.result", ModConfig.SERVER_NAME.get(),
                player.m_36316_().getName(), player.f_8943_);
    }

    private String cmdBind(IncomingMessage.Data data, String arg, boolean isGroup) {
        if (QQBot.getBindings() == null || QQBot.getVerificationManager() == null) {
            return Lang.t("qqbot.server_not_ready");
        }
        if (arg.isEmpty()) {
            return Lang.t("qqbot.bind.usage", ModConfig.COMMAND_PREFIX.get());
        }
        // The name must be 1 to 16 letters, digits or underscores: "Steve_01" passes, while
        // "Steve-01" or a 17-character name is rejected before any code is created.
        if (!arg.matches("[A-Za-z0-9_]{1,16}")) {
            return Lang.t("qqbot.bind.invalid");
        }
        // 验证码无论在群还是私聊都通过私聊发送
        VerificationManager.PendingBind pending =
                QQBot.getVerificationManager().create(data.openid, arg);
        // The code always goes to the sender by private message, even when the command came from a
        // group.
        QQBot.sendC2c(data.openid,
                Lang.t("qqbot.bind.code_dm", ModConfig.SERVER_NAME.get(), arg, pending.code));
        if (isGroup) {
            return Lang.t("qqbot.bind.code_sent_group");
        }
        return null; // 私聊场景已在 DM 中提示, 这里不再重复回复
    }

    private String cmdUnbind(IncomingMessage.Data data) {
        if (QQBot.getBindings() == null) return Lang.t("qqbot.server_not_ready");
        // The old id is read before unbinding so the success message can name it.
        String old = QQBot.getBindings().getGameId(data.openid);
        if (old == null) {
            return Lang.t("qqbot.unbind.not_bound");
        }
        QQBot.getBindings().unbind(data.openid);
        return Lang.t("qqbot.unbind.success", old);
    }

    private String cmdMe(IncomingMessage.Data data) {
        if (QQBot.getBindings() == null) return Lang.t("qqbot.server_not_ready");
        String name = QQBot.getBindings().getGameId(data.openid);
        if (name == null) {
            return Lang.t("qqbot.me.not_bound", ModConfig.COMMAND_PREFIX.get());
        }
        MinecraftServer server = QQBot.getServer();
        // A null server counts as offline here instead of returning "not ready".
        boolean online = server != null && server.m_6846_().m_11255_(name) != null;
        String status = online ? Lang.t("qqbot.me.online") : Lang.t("qqbot.me.offline");
        return Lang.t("qqbot.me.info", ModConfig.SERVER_NAME.get(), name, status);
    }

    private String cmdHelp() {
        return Lang.t("qqbot.help", ModConfig.COMMAND_PREFIX.get());
    }
}
