// Stand-in for Minecraft's ServerLevel: a level of the server with its players.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * A class here, where Forge's IEventBus is an interface.
 */
public final class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) { super(false); this.server = server; server.levels.add(this); }
    public MinecraftServer m_7654_() { return server; }
    /**
     * Filters all entities; Minecraft keeps a separate player list.
     */
    public List<ServerPlayer> m_6907_() { return entities.values().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList(); }
}
