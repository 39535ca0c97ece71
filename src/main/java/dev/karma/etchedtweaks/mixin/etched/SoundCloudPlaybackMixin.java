/*
 * Replaces Etched's audio-source lookup for SoundCloud locations requested as files, returning the
 * future from SoundCloudClientAudio.load built with the same progress listener and proxy. Any
 * other location, or a type whose isFile is false, falls through to the original method unchanged.
 */
package dev.karma.etchedtweaks.mixin.etched;

import dev.karma.etchedtweaks.compat.etched.SoundCloudAudio;
import dev.karma.etchedtweaks.compat.etched.SoundCloudClientAudio;

import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;

import java.net.Proxy;
import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "gg.moonflower.etched.api.sound.download.SoundSourceManager", remap = false)
public abstract class SoundCloudPlaybackMixin {

    @Inject(method = "getAudioSource", at = @At("HEAD"), cancellable = true)
    private static void etchedtweaks$completeDownload(
            String location,
            DownloadProgressListener progressListener,
            Proxy proxy,
            AudioSource.AudioFileType type,
            CallbackInfoReturnable<CompletableFuture<AudioSource>> cir) {

        // The URL test runs first, so isFile is only asked of SoundCloud locations.
        if (!SoundCloudAudio.isSoundCloud(location) || !type.isFile()) {
            return;
        }

        cir.setReturnValue(SoundCloudClientAudio.load(location, progressListener, proxy));
    }
}
