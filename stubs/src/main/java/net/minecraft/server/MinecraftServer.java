// Stand-in for Minecraft's server: a server thread that runs queued tasks and ticks 20 times a second.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private static final long TICK_NANOS = 50_000_000L;

    private final PlayerList playerList = new PlayerList();
    private final ResourceManager resourceManager = new ResourceManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = new Thread(this::run, "Server thread");
    private volatile boolean running = true;

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task on the server thread, before the next tick ends. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getPlayerCount */
    public int m_7416_() {
        return playerList.m_11314_().size();
    }

    /** getMaxPlayers */
    public int m_7418_() {
        return 20;
    }

    /** getResourceManager */
    public ResourceManager m_177941_() {
        return resourceManager;
    }

    void start() {
        thread.start();
    }

    void halt() throws InterruptedException {
        running = false;
        thread.join();
    }

    private void run() {
        long next = System.nanoTime();
        while (running) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            next += TICK_NANOS;
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }
}
