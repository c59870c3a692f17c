// Stand-in for Minecraft's ServerPlayer: a connected player; what it is sent goes to the console.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** latency, ms */
    public int f_8943_;

    public ServerPlayer(GameProfile gameProfile, int latency) {
        super(gameProfile);
        this.f_8943_ = latency;
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        System.out.println("[-> " + m_36316_().getName() + "] " + message.getString());
    }
}
