// Stand-in for Minecraft's ServerPlayer. Packets for a player whose client is not this JVM's are kept in received.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ServerPlayer extends Entity {
    public final List<Object> received = new CopyOnWriteArrayList<>();

    public ServerPlayer(ServerLevel level, Vec3 position) { super(level, position); }
    public ServerLevel m_284548_() { return (ServerLevel) level; }
}
