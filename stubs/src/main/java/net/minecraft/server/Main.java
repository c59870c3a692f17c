// Stand-in for the dedicated server's start: loads the @Mod class named on the command line and drives it as a server does.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public final class Main {
    public final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Constructs the mod, registers its commands, starts the server and its thread. */
    public Main(String modClass) throws ReflectiveOperationException {
        // Forge's loader constructs mods; here the named class is created through its public
        // no-argument constructor.
        Class.forName(modClass).getConstructor().newInstance();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // Posted on the calling thread before the server thread starts, whereas a real server
        // posts it from its own thread once running.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.start();
    }

    /** Runs one console line on the server thread and waits for it. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        onServerThread(() -> {
            if (words[0].equals("join") && words.length > 1) {
                ServerPlayer player = new ServerPlayer(new GameProfile(words[1]),
                        words.length > 2 ? Integer.parseInt(words[2]) : 0);
                server.m_6846_().m_11314_().add(player);
                System.out.println(words[1] + " joined the game");
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            } else if (words[0].equals("leave") && words.length > 1) {
                server.m_6846_().m_11314_().remove(server.m_6846_().m_11255_(words[1]));
                System.out.println(words[1] + " left the game");
            } else if (words.length > 1 && words[1].startsWith("/")) {
                String command = line.trim().split("\\s+", 2)[1].substring(1);
                try {
                    dispatcher.execute(command, new CommandSourceStack(server.m_6846_().m_11255_(words[0])));
                } catch (Exception e) {
                    System.out.println("[-> " + words[0] + "] " + e.getMessage());
                }
            } else {
                System.out.println("join <name> [latency] | leave <name> | <name> /<command> | stop");
            }
        });
    }

    /** Posts ServerStoppingEvent and ends the server thread. */
    public void stop() throws InterruptedException {
        onServerThread(() -> MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent()));
        server.halt();
        MinecraftForge.EVENT_BUS.shutdown();
    }

    private void onServerThread(Runnable task) {
        CompletableFuture.runAsync(task, server::execute).join();
    }

    /**
     * Unlike the game's Main, which parses launch options, args[0] here names the mod class to
     * load.
     */
    public static void main(String[] args) throws Exception {
        Main main = new Main(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) {
                main.console(line);
            }
        }
        main.stop();
        System.exit(0);
    }
}
