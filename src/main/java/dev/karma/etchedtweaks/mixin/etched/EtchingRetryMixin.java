/*
 * Before Etched's etching menu sets up its result slot, this removes the cached track-data lookup
 * for a SoundCloud URL if that lookup finished with an exception. Without that, the menu would
 * keep handing back the failed future. Other URLs, and lookups that are pending or succeeded, stay
 * cached.
 */
package dev.karma.etchedtweaks.mixin.etched;

import com.google.common.cache.Cache;

import dev.karma.etchedtweaks.compat.etched.SoundCloudAudio;

import gg.moonflower.etched.api.record.TrackData;

import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "gg.moonflower.etched.common.menu.EtchingMenu", remap = false)
public abstract class EtchingRetryMixin {

    /**
     * Static, so one cache is shared by every menu instance and keyed by URL.
     */
    @Shadow
    @Final
    private static Cache<String, CompletableFuture<TrackData[]>> DATA_CACHE;

    @Shadow
    private String url;

    @Inject(method = "setupResultSlot", at = @At("HEAD"))
    private void etchedtweaks$retryFailedSoundCloud(CallbackInfo ci) {
        if (!SoundCloudAudio.isSoundCloud(this.url)) {
            return;
        }

        // Drop a failed lookup so the next attempt fetches the track data again
        CompletableFuture<TrackData[]> future = DATA_CACHE.getIfPresent(this.url);
        if (future != null && future.isCompletedExceptionally()) {
            // The two-argument remove only drops the entry while it still maps to this failed
            // future, so a fresh lookup stored in the meantime is kept.
            DATA_CACHE.asMap().remove(this.url, future);
        }
    }
}
