/*
 * Takes over stream creation for an Etched online sound instance whose URL is SoundCloud and whose
 * type is a file. It fetches the cached audio source and opens it. It then reads the first four
 * bytes to pick WAV or MP3 preparation in PreparedSoundCloudStream, and reports the outcome to the
 * instance's progress listener. A failure anywhere in that chain is logged and replaced by
 * Etched's empty audio stream, so the returned future completes normally.
 */
package dev.karma.etchedtweaks.mixin.etched;

import com.mojang.logging.LogUtils;

import dev.karma.etchedtweaks.compat.etched.PreparedSoundCloudStream;
import dev.karma.etchedtweaks.compat.etched.SoundCloudAudio;

import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import gg.moonflower.etched.client.sound.EmptyAudioStream;
import gg.moonflower.etched.client.sound.SoundCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "gg.moonflower.etched.api.sound.AbstractOnlineSoundInstance", remap = false)
public abstract class SoundCloudPreparedMixin {

    @Shadow
    @Final
    private String url;

    @Shadow
    @Final
    private boolean stereo;

    @Shadow
    @Final
    private DownloadProgressListener progressListener;

    @Shadow
    @Final
    private AudioSource.AudioFileType type;

    @Inject(
            method = "getStream(Lnet/minecraft/client/sounds/SoundBufferLibrary;Lnet/minecraft/client/resources/sounds/Sound;Z)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void etchedtweaks$prepare(
            SoundBufferLibrary soundLibrary,
            Sound sound,
            boolean looping,
            CallbackInfoReturnable<CompletableFuture<AudioStream>> cir) {

        if (!SoundCloudAudio.isSoundCloud(this.url) || !this.type.isFile()) {
            return;
        }

        // The chain fetches the source, opens its stream, then decodes on the executor returned by
        // Util.m_183991_ rather than on the thread that completed the download.
        cir.setReturnValue(SoundCache.getAudioStream(this.url, this.progressListener, this.type)
                .thenCompose(AudioSource::openStream)
                .thenApplyAsync(input -> {
                    try {
                        this.progressListener.progressStartLoading();
                        BufferedInputStream buffered = new BufferedInputStream(input);
                        // The mark limit of 8 covers the 4 bytes read, so reset returns to the
                        // start and the preparer receives the header along with the rest of the
                        // data.
                        buffered.mark(8);
                        byte[] prefix = buffered.readNBytes(4);
                        buffered.reset();

                        // A RIFF header means WAV data, anything else is treated as MP3
                        if (prefix.length == 4
                                && prefix[0] == 'R'
                                && prefix[1] == 'I'
                                && prefix[2] == 'F'
                                && prefix[3] == 'F') {
                            return PreparedSoundCloudStream.prepare(buffered, this.stereo, looping);
                        }

                        return PreparedSoundCloudStream.prepareMp3(buffered, this.stereo, looping);
                    } catch (Exception e) {
                        // The input is closed only on this failure path; on success the wrapped
                        // stream is passed to the preparer.
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                        // Rethrowing fails this stage, which the handler below turns into an empty
                        // stream.
                        throw new CompletionException(e);
                    }
                }, Util.m_183991_())
                .handleAsync((stream, error) -> {
                    // The handler runs for both outcomes, so error is also set when the cache
                    // fetch or openStream failed earlier.
                    if (error != null) {
                        this.progressListener.onFail();
                        LogUtils.getLogger().error("Failed to prepare SoundCloud playback", error);
                        return EmptyAudioStream.INSTANCE;
                    }

                    this.progressListener.onSuccess();
                    return stream;
                }, Util.m_183991_()));
    }
}
