// Stand-in for Etched's SoundTracker: makes the record sound for a track, which logs its download's outcome.
package gg.moonflower.etched.api.sound;

import com.mojang.logging.LogUtils;

import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public final class SoundTracker {
    /**
     * The entity and attenuation distance are ignored, so the sound has no position, whereas
     * Etched's record sound follows that entity.
     */
    public static AbstractOnlineSoundInstance getEtchedRecord(String url, String title, Entity entity, int attenuationDistance, boolean stream) {
        return record(url, title, stream ? AudioSource.AudioFileType.STREAM : AudioSource.AudioFileType.FILE);
    }

    /**
     * Level and position are ignored here too, whereas Etched plays the record at that block.
     */
    public static AbstractOnlineSoundInstance getEtchedRecord(String url, String title, ClientLevel level, BlockPos pos, AudioSource.AudioFileType type) { return record(url, title, type); }

    private static AbstractOnlineSoundInstance record(String url, String title, AudioSource.AudioFileType type) {
        return new AbstractOnlineSoundInstance(url, false, new DownloadProgressListener() {
            @Override public void onSuccess() { LogUtils.getLogger().info("Now playing: {}", title); }
            @Override public void onFail() { LogUtils.getLogger().warn("Could not play {}", title); }
        }, type) {};
    }
}
