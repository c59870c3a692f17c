// Stand-in for Minecraft's Player: an entity with a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

public abstract class Player {
    private final GameProfile gameProfile;

    protected Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return gameProfile;
    }
}
