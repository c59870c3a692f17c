/*
 * Holds two in-memory translation tables, English and the current language, and formats bot
 * messages from them with t. load fills both tables from JSON read first through the server's
 * resources and then from the classpath. It clears and refills them on each call, so it can be run
 * again to reload. Until load has run, t returns each key unchanged.
 */
package cn.belveren.i18n;

import cn.belveren.QQBot;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;

/** 机器人语言文件加载器; 从服务器资源或类路径的 {@code assets/qqbot/lang/<lang>.json} 读取. */
public final class Lang {

    private static final Gson GSON = new Gson();
    private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();

    /** 英文底表, 作为所有键的兜底. */
    private static final Map<String, String> FALLBACK = new HashMap<>();
    /** 当前语言表. */
    private static final Map<String, String> CURRENT = new HashMap<>();

    private Lang() {}

    /** 加载语言文件. */
    public static void load(MinecraftServer server, String lang) {
        // Clearing first means a reload drops keys that were removed from the files.
        FALLBACK.clear();
        CURRENT.clear();
        FALLBACK.putAll(loadFile(server, "en_us"));
        // CURRENT starts as a copy of English and the chosen language is overlaid on it, so keys
        // missing from that language still resolve to English.
        CURRENT.putAll(FALLBACK);
        // The comparison ignores case, so "EN_US" also skips the second load.
        if (!"en_us".equalsIgnoreCase(lang)) {
            Map<String, String> specific = loadFile(server, lang);
            // An empty map covers a missing file, a read error and an empty file alike; in each
            // case only English is used.
            if (specific.isEmpty()) {
                QQBot.LOGGER.warn("语言文件 {} 加载失败或为空, 已回退到 en_us", lang);
            } else {
                CURRENT.putAll(specific);
            }
        }
        QQBot.LOGGER.info("已加载语言: {} (共 {} 条翻译)", lang, CURRENT.size());
    }

    /**
     * 读取语言文件. 优先走服务器的资源管理器,
     * 失败则回退到类路径.
     */
    private static Map<String, String> loadFile(MinecraftServer server, String lang) {
        Map<String, String> map = new HashMap<>();
        // For "zh_cn" this is "lang/zh_cn.json", read as resource "qqbot:lang/zh_cn.json" or as
        // classpath "/assets/qqbot/lang/zh_cn.json".
        String path = "lang/" + lang + ".json";

        // 优先从资源管理器读取
        if (server != null) {
            try {
                Optional<Resource> opt = server.m_177941_()
                        .m_213713_(new ResourceLocation("qqbot", path));
                if (opt.isPresent()) {
                    try (InputStream is = opt.get().m_215507_()) {
                        put(map, is);
                        // When a server resource is found the classpath is skipped; if reading it
                        // throws, the code falls through to the classpath.
                        return map;
                    }
                }
            } catch (Exception e) {
                QQBot.LOGGER.error("从资源管理器读取语言文件失败: {}", path, e);
            }
        }

        // 回退: 类路径
        try (InputStream is = Lang.class.getResourceAsStream("/assets/qqbot/" + path)) {
            if (is == null) {
                QQBot.LOGGER.warn("未找到语言文件: {}", path);
                return map;
            }
            put(map, is);
        } catch (Exception e) {
            QQBot.LOGGER.error("从类路径读取语言文件失败: {}", path, e);
        }
        return map;
    }

    private static void put(Map<String, String> map, InputStream is) {
        // The parsed map is added only after the whole stream has been read, so a parse error adds
        // no keys at all.
        Map<String, String> loaded = GSON.fromJson(
                new InputStreamReader(is, StandardCharsets.UTF_8), MAP_TYPE);
        // Gson returns null for an empty stream, which leaves the map empty.
        if (loaded != null) {
            map.putAll(loaded);
        }
    }

    /** 取一条翻译并格式化, 优先当前语言, 回退英文, 都没有则返回 key 本身. */
    public static String t(String key, Object... args) {
        String fmt = CURRENT.get(key);
        if (fmt == null) {
            fmt = FALLBACK.get(key);
        }
        if (fmt == null) {
            // Returning the key itself makes a missing translation visible in chat instead of
            // failing.
            return key;
        }
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            // If the template and the arguments do not match, formatting throws and the raw
            // template is returned unfilled.
            return String.format(Locale.ROOT, fmt, args);
        } catch (Exception e) {
            return fmt;
        }
    }
}
