// Stand-in for Etched's online record sound: its stream comes from the audio Etched downloads for its URL.
package gg.moonflower.etched.api.sound;

import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import gg.moonflower.etched.client.sound.SoundCache;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;

public abstract class AbstractOnlineSoundInstance implements SoundInstance {
    private final String url;
    private final boolean stereo;
    private final DownloadProgressListener progressListener;
    private final AudioSource.AudioFileType type;

    protected AbstractOnlineSoundInstance(String url, boolean stereo, DownloadProgressListener progressListener, AudioSource.AudioFileType type) {
        this.url = url; this.stereo = stereo; this.progressListener = progressListener; this.type = type;
    }

    /** The stand-in decodes no audio of its own: only what the mod prepares plays. */
    @Override public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
        return SoundCache.getAudioStream(url, progressListener, type).thenApply(source -> { throw new UnsupportedOperationException("No decoder for " + url); });
    }
}
