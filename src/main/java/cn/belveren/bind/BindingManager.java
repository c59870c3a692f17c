/*
 * Keeps openid-to-player-name bindings in a concurrent map mirrored to config/qqbot-bindings.json.
 * load must run first: it clears the map and reads the file, and a read or parse error sets
 * readFailed, which turns every later save into a no-op. bind and an unbind that removes something
 * rewrite the whole file after the change. Lookups by player name scan all entries and ignore
 * case.
 */
package cn.belveren.bind;

import cn.belveren.QQBot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * QQ openid与游戏内玩家名之间的JSON持久化绑定。
 *
 * <p>存储格式：<code>{ "openid": "gamePlayerName", ... }</code>，持久化到
 * config 目录下的 <code>qqbot-bindings.json</code>。
 *
 * <p>绑定数据保存在 ConcurrentHashMap 中，写盘操作 <code>save</code> 为 <code>synchronized</code>。
 */
public class BindingManager {

    /**
     * The TypeToken keeps the Map<String, String> generic type so Gson builds a string map.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    /**
     * Keys are openids and values are player names. One openid holds one name, but bind does not
     * stop two openids from holding the same name; a name lookup then returns whichever entry the
     * iteration meets first.
     */
    private final Map<String, String> bindings = new ConcurrentHashMap<>();
    /** 绑定文件存在但读取失败时为 true：此时不写盘，以免覆盖文件中原有的绑定 */
    private volatile boolean readFailed;

    public BindingManager() {
        // 存放在服务器工作目录下的 config/ 目录中
        this.file = FMLPaths.CONFIGDIR.get().resolve("qqbot-bindings.json");
    }

    /** 服务器启动时从磁盘加载 */
    public void load() {
        // Clearing first stops a reload from keeping stale entries. A missing file leaves the map
        // empty with readFailed false, so the first save creates the file.
        bindings.clear();
        readFailed = false;
        if (!Files.exists(file)) return;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, String> loaded = GSON.fromJson(r, MAP_TYPE);
            // Gson gives null for an empty file, which leaves the map empty.
            if (loaded != null) {
                bindings.putAll(loaded);
            }
            QQBot.LOGGER.info("已加载 {} 条绑定记录", bindings.size());
        } catch (IOException | JsonParseException e) {
            readFailed = true;
            QQBot.LOGGER.error("读取绑定文件失败, 本次运行不会写入该文件: {}", file, e);
        }
    }

    /** 修改后同步把数据写回磁盘 */
    public synchronized void save() {
        if (readFailed) return;
        try {
            Files.createDirectories(file.getParent());
            // Opening the writer truncates the file, so each save replaces the entire contents
            // with the current map.
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(bindings, w);
            }
        } catch (IOException e) {
            QQBot.LOGGER.error("保存绑定文件失败: {}", file, e);
        }
    }

    /** 绑定 openid 到 gameId（覆盖已存在的绑定）。 */
    public void bind(String openid, String gameId) {
        bindings.put(openid, gameId);
        save();
    }

    /** 解绑 openid。返回 true 表示确实存在该绑定并已移除。 */
    public boolean unbind(String openid) {
        String removed = bindings.remove(openid);
        // A missing openid causes no disk write and returns false.
        if (removed != null) {
            save();
        }
        return removed != null;
    }

    /** 获取给定 openid 绑定到的游戏名（没有返回 null） */
    public String getGameId(String openid) {
        return bindings.get(openid);
    }

    /** 查找持有给定游戏名的 openid（忽略大小写，没有返回 null） */
    public String findOpenidByGameId(String gameId) {
        // Linear scan over every binding; e.g. "steve" matches a stored "Steve".
        for (Map.Entry<String, String> e : bindings.entrySet()) {
            if (e.getValue().equalsIgnoreCase(gameId)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * 解绑给定 gameId 对应的 openid。
     * @return true 表示确实存在该绑定并已移除。
     */
    public boolean unbindByGameId(String gameId) {
        // The name lookup ignores case, while the removal uses the exact openid key it found.
        String openid = findOpenidByGameId(gameId);
        if (openid == null) {
            return false;
        }
        return unbind(openid);
    }
}
