/*
 * Holds pending bind codes in a concurrent map keyed by code, each valid for five minutes. create
 * purges expired entries and any earlier code for the same openid, then issues an eight-character
 * code. consume looks the code up in upper case and returns it only if it has not expired and was
 * issued for the redeeming player's name, removing it on success or on expiry.
 */
package cn.belveren.bind;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 绑定请求的验证码生命周期管理。
 *
 * <p>绑定流程：
 * <ol>
 *   <li>QQ 用户请求绑定某个 gameId</li>
 *   <li>机器人调用 {@link #create(String, String)}，得到验证码</li>
 *   <li>玩家在游戏内执行 <code>/bind accept &lt;code&gt;</code></li>
 *   <li>游戏内命令通过 {@link #consume(String, String)} 消费验证码并
 *       调用 {@link BindingManager#bind(String, String)}</li>
 * </ol>
 */
public class VerificationManager {

    /** 封装绑定信息（不可变） */
    public static class PendingBind {
        public final String openid;
        public final String gameId;
        public final String code;
        public final long expireAt;

        PendingBind(String openid, String gameId, String code, long expireAt) {
            this.openid = openid;
            this.gameId = gameId;
            this.code = code;
            this.expireAt = expireAt;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 32 characters, so each code draws from 32^8 = 2^40 combinations; I, O, 0 and 1 are not in
     * the set.
     */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long EXPIRE_MS = 5 * 60 * 1000L;

    /** key = 验证码 */
    private final Map<String, PendingBind> pending = new ConcurrentHashMap<>();

    /**
     * 为给定的 openid/gameId 创建新的验证码。
     * 移除同一 openid 的已有请求，避免多次请求并存。
     */
    public PendingBind create(String openid, String gameId) {
        // Expired codes are purged only here or when consume meets one, so an unused code stays in
        // the map until one of those happens.
        cleanup();
        removeByOpenid(openid);
        String code = generateCode();
        PendingBind pb = new PendingBind(openid, gameId, code, System.currentTimeMillis() + EXPIRE_MS);
        pending.put(code, pb);
        return pb;
    }

    /**
     * 尝试消费给定验证码。
     *
     * @param playerName 尝试在游戏内验证的玩家名
     * @param code       提交的验证码
     * @return 有效且匹配时返回对应的{@link PendingBind}，否则 null
     */
    public PendingBind consume(String playerName, String code) {
        if (code == null || code.isEmpty()) return null;
        // Codes are generated in upper case, so "abcd2345" typed in game matches "ABCD2345".
        String key = code.toUpperCase();
        PendingBind pb = pending.get(key);
        if (pb == null) return null;
        // At exactly expireAt the code is still accepted here, while cleanup already removes it,
        // since it uses <=.
        if (System.currentTimeMillis() > pb.expireAt) {
            pending.remove(key);
            return null;
        }
        // A name mismatch leaves the code in place, so the right player can still redeem it.
        if (!pb.gameId.equalsIgnoreCase(playerName)) {
            return null;
        }
        pending.remove(key);
        return pb;
    }

    private void removeByOpenid(String openid) {
        pending.entrySet().removeIf(e -> e.getValue().openid.equals(openid));
    }

    private void cleanup() {
        long now = System.currentTimeMillis();
        pending.entrySet().removeIf(e -> e.getValue().expireAt <= now);
    }

    private String generateCode() {
        // 从 CODE_CHARS 中随机取 8 个字符
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            // nextInt(32) picks each character uniformly from the set.
            sb.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        }
        return sb.toString();
    }
}
