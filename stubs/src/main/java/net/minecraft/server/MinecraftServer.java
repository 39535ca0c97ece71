// Stand-in for Minecraft's integrated server: levels, a task queue, ticks and stopping.
package net.minecraft.server;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

public final class MinecraftServer {
    public final List<ServerLevel> levels = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /**
     * A new list each call, searching the levels live; Minecraft keeps one list with its own UUID
     * lookup.
     */
    public PlayerList m_6846_() { return new PlayerList(); }
    public void execute(Runnable task) { tasks.add(task); }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null;) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    public void stop() { MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent()); }

    public final class PlayerList {
        public ServerPlayer m_11259_(UUID id) {
            return levels.stream().flatMap(level -> level.m_6907_().stream()).filter(player -> player.m_20148_().equals(id)).findFirst().orElse(null);
        }
    }
}
