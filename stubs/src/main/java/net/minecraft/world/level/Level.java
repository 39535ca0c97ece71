// Stand-in for Minecraft's Level: its entities by id and which side it is on.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

public class Level {
    protected final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private final boolean clientSide;

    protected Level(boolean clientSide) { this.clientSide = clientSide; }
    public boolean m_5776_() { return clientSide; }
    public Entity m_6815_(int id) { return entities.get(id); }
    /**
     * Not in Minecraft; moves the entity from its former level.
     */
    public void add(Entity entity) { if (entity.level != null) entity.level.entities.remove(entity.id); entity.level = this; entities.put(entity.id, entity); }
}
