/*
 * Parses each raw relay frame and routes group and private chat messages to one shared
 * CommandHandler. Frames that fail to parse are logged as warnings and dropped. Acks, errors and
 * unknown types are only logged at debug level.
 */
package cn.belveren.bot;

import cn.belveren.QQBot;
import cn.belveren.model.IncomingMessage;

/** 中转站消息入口: 解析入站消息, 群/私聊分发给 {@link CommandHandler}, 其余类型仅记录日志. */
public class MessageHandler {

    private final CommandHandler commandHandler = new CommandHandler();

    public void handle(String raw) {
        IncomingMessage msg;
        try {
            msg = IncomingMessage.parse(raw);
        } catch (Exception e) {
            QQBot.LOGGER.warn("解析中转站消息失败: {}", raw);
            return;
        }
        // Frames without a message or a data part are ignored before the type is inspected.
        if (msg == null || msg.data == null) return;

        switch (msg.type) {
            case "group_message" -> commandHandler.handleGroup(msg.data);
            case "c2c_message" -> commandHandler.handleC2c(msg.data);
            case "ack", "error" -> QQBot.LOGGER.debug("中转站响应: {}", raw);
            default -> QQBot.LOGGER.debug("忽略未知消息类型: {}", msg.type);
        }
    }
}
