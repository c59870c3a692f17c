/*
 * Turns a JSON message pushed from the relay into this object through one shared Gson instance
 * whose underscore naming policy maps, for example, group_openid to groupOpenid and is_group_owner
 * to isGroupOwner.
 */
package cn.belveren.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * 解析中转站推送到 MC 的消息。JSON 字段使用下划线命名 (如 group_openid、msg_id)。
 */
public class IncomingMessage {
    public String type;
    public Data data;

    public static class Data {
        public String groupOpenid;
        public String openid;
        public String groupNickname;
        public String message;
        public String msgId;
        /**
         * Boxed, so a missing msg_seq stays null, while a missing timestamp or flag reads as 0 or
         * false.
         */
        public Long msgSeq;
        public long timestamp;
        public boolean isGroupOwner;
        public boolean isGroupAdmin;
        public boolean isBotAdmin;
    }

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static IncomingMessage parse(String json) {
        return GSON.fromJson(json, IncomingMessage.class);
    }
}
