// Stand-in for Sophisticated Core's server-side storage sounds: one sound info per level and storage, and the
// stop message to the clients.
package net.p3pp3rf1y.sophisticatedcore.upgrades.jukebox;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class ServerStorageSoundHandler {
    private record SoundInfo(Runnable onFinished, Vec3 position, long finishTime) {}

    private static final Map<ServerLevel, Map<UUID, SoundInfo>> SOUNDS = new ConcurrentHashMap<>();

    private static Map<UUID, SoundInfo> sounds(ServerLevel level) { return SOUNDS.computeIfAbsent(level, key -> new ConcurrentHashMap<>()); }

    public static void putSoundInfo(ServerLevel level, UUID storageUuid, Runnable onFinished, Vec3 position, long finishTime) {
        sounds(level).put(storageUuid, new SoundInfo(onFinished, position, finishTime));
    }

    public static boolean isPlaying(ServerLevel level, UUID storageUuid) { return sounds(level).containsKey(storageUuid); }

    private static void removeSoundInfo(ServerLevel level, UUID storageUuid, boolean sendStop) {
        var info = sounds(level).remove(storageUuid);
        if (info == null) return;
        if (sendStop) sendStopMessage(level, info.position(), storageUuid);
        info.onFinished().run();
    }

    public static void stopPlayingDisc(ServerLevel level, Vec3 position, UUID storageUuid) {
        sounds(level).remove(storageUuid);
        sendStopMessage(level, position, storageUuid);
    }

    /**
     * Ignores level and position and stops the sound directly on the local client, whereas
     * Sophisticated Core sends a stop packet to nearby players.
     */
    public static void sendStopMessage(ServerLevel level, Vec3 position, UUID storageUuid) {
        Minecraft.m_91087_().execute(() -> StorageSoundHandler.stopStorageSound(storageUuid));
    }
}
