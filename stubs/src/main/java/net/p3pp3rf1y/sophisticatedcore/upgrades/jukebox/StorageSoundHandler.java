// Stand-in for Sophisticated Core's client-side storage sounds: one playing sound per storage.
package net.p3pp3rf1y.sophisticatedcore.upgrades.jukebox;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public final class StorageSoundHandler {
    private static final Map<UUID, SoundInstance> SOUNDS = new ConcurrentHashMap<>();

    public static void playStorageSound(UUID storageUuid, SoundInstance sound) {
        stopStorageSound(storageUuid);
        SOUNDS.put(storageUuid, sound);
        Minecraft.m_91087_().m_91106_().play(sound);
    }

    public static void stopStorageSound(UUID storageUuid) {
        var sound = SOUNDS.remove(storageUuid);
        if (sound != null) Minecraft.m_91087_().m_91106_().m_120399_(sound);
    }
}
