// Stand-in for Minecraft's client: its level, options, sound manager, pause flag and main-thread task queue.
// In single player the client's player is the integrated server's local player.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    public ServerPlayer player;
    public boolean paused;
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft m_91087_() { return INSTANCE; }
    public SoundManager m_91106_() { return soundManager; }
    public boolean m_91104_() { return paused; }
    /**
     * Always queues the task for the next tick, even when called on the main thread, where
     * Minecraft's own execute runs it at once unless it is already running a queued task.
     */
    public void execute(Runnable task) { tasks.add(task); }

    public void setLevel(ClientLevel level) {
        if (f_91073_ != null) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(f_91073_));
        f_91073_ = level;
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null;) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (!paused) soundManager.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
