/*
 * Keeps the gaps between successive onTick calls in a 100-slot ring buffer and averages them into
 * milliseconds per tick, from which TPS is derived; reset clears it all so the next onTick only
 * stamps a start time.
 */
package cn.belveren.util;

import java.util.Arrays;

/**
 * 在游戏服务端 Tick 期间滚动统计 MSPT (毫秒/tick) 与 TPS。
 * <p>TPS 上限为 20。
 */
public class TpsTracker {

    private final long[] tickDurations = new long[100];
    private int index = 0;
    private int filled = 0;
    private long lastTickNanos = 0L;

    public void onTick() {
        long now = System.nanoTime();
        if (lastTickNanos != 0L) {
            long dur = now - lastTickNanos;
            if (dur > 5_000_000_000L) { // 长间隙不计入, 避免离谱平均
                lastTickNanos = now;
                return;
            }
            tickDurations[index] = dur;
            index = (index + 1) % tickDurations.length;
            if (filled < tickDurations.length) {
                filled++;
            }
        }
        lastTickNanos = now;
    }

    public void reset() {
        Arrays.fill(tickDurations, 0L);
        index = 0;
        filled = 0;
        lastTickNanos = 0L;
    }

    /** 平均每 tick 耗时, 单位毫秒。 */
    public double getMspt() {
        if (filled == 0) return 0.0;
        long sum = 0;
        // Slots fill from index 0, so the first filled entries are exactly the recorded ones; once
        // full, all 100 are averaged.
        for (int i = 0; i < filled; i++) sum += tickDurations[i];
        return (sum / (double) filled) / 1_000_000.0;
    }

    /** 按游戏 tick 频率估算出的 TPS, 由 mspt 推导并 clamp 至 20。 */
    public double getTps() {
        double mspt = getMspt();
        if (mspt <= 0.0) return 20.0;
        // For example, 50 ms per tick gives 20 and 80 ms gives 12.5; faster ticks are capped at
        // 20.
        return Math.min(1000.0 / mspt, 20.0);
    }
}
