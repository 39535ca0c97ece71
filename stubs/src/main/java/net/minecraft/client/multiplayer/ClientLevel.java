// Stand-in for Minecraft's ClientLevel. In single player its entities are those the integrated server syncs from
// the level the player is in.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class ClientLevel extends Level {
    public ClientLevel() { super(true); }
    /**
     * Minecraft reads the client level's own entity storage.
     */
    @Override public Entity m_6815_(int id) { return Minecraft.m_91087_().player.level.m_6815_(id); }
}
