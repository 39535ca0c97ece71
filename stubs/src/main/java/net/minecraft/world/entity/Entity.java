// Stand-in for Minecraft's Entity: an id, a UUID, a level, a position and whether it is alive.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    public final int id = IDS.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    public Level level;
    public Vec3 position;
    public boolean alive = true;

    /**
     * Joins the level at once; Minecraft's constructor does not add the entity.
     */
    public Entity(Level level, Vec3 position) { this.position = position; level.add(this); }
    public UUID m_20148_() { return uuid; }
    public Vec3 m_20182_() { return position; }
    public boolean m_6084_() { return alive; }
    public double m_20238_(Vec3 other) { return position.distanceToSqr(other); }
}
