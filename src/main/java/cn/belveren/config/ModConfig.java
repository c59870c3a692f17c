/*
 * Declares the mod's "qqbot" config section as a Forge config spec, built once in a static
 * initializer. Each setting is exposed as a static value handle, and callers read the current
 * value with get() at use time. SPEC must be registered with Forge for the values to load.
 */
package cn.belveren.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** 模组配置. */
public final class ModConfig {

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> WS_URL;
    public static final ForgeConfigSpec.IntValue RECONNECT_DELAY;
    public static final ForgeConfigSpec.ConfigValue<String> COMMAND_PREFIX;
    public static final ForgeConfigSpec.ConfigValue<String> LANGUAGE;
    public static final ForgeConfigSpec.ConfigValue<String> SERVER_NAME;
    public static final ForgeConfigSpec.ConfigValue<String> SECRET_FILE;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Every setting defined between push and pop is stored under the "qqbot" section.
        builder.push("qqbot");

        ENABLED = builder.comment("是否启用QQ机器人功能").define("enabled", true);
        WS_URL = builder.comment("QQ机器人中转站WebSocket地址")
                .define("wsUrl", "ws://127.0.0.1:18080");
        // Values outside 1 to 600 seconds are rejected by the range check; the default is 5.
        RECONNECT_DELAY = builder.comment("断线重连间隔(秒)")
                .defineInRange("reconnectDelaySeconds", 5, 1, 600);
        // CommandHandler matches this prefix literally at the start of the trimmed message text.
        COMMAND_PREFIX = builder.comment("QQ指令前缀")
                .define("commandPrefix", "/");
        // Any other value falls back to English if no matching language file is found.
        LANGUAGE = builder.comment("机器人消息语言: zh_cn 或 en_us")
                .define("language", "zh_cn");
        SERVER_NAME = builder.comment("服务器名称, 附加在机器人消息中(在线人数/TPS/延迟/上线提醒等)")
                .define("serverName", "我的服务器");
        SECRET_FILE = builder.comment("中转站密钥文件(forwarding.secret)路径, 相对路径相对于 config 目录")
                .define("secretFile", "forwarding.secret");

        // The section must be popped before build so that SPEC includes every setting above.
        builder.pop();
        SPEC = builder.build();
    }

    private ModConfig() {}
}
