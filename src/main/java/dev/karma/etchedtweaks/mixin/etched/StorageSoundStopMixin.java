/*
 * Hooks the start of the storage sound handler's sendStopMessage so that
 * EtchedJukeboxSessions.stop runs for the same level and storage UUID whenever a stop message is
 * sent. The hook does not cancel, so the original stop message is still sent afterwards.
 */
package dev.karma.etchedtweaks.mixin.etched;

import dev.karma.etchedtweaks.compat.etched.EtchedJukeboxSessions;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedcore.upgrades.jukebox.ServerStorageSoundHandler", remap = false)
public abstract class StorageSoundStopMixin {

    @Inject(method = "sendStopMessage", at = @At("HEAD"))
    private static void etchedtweaks$stop(ServerLevel level, Vec3 position, UUID storageUuid, CallbackInfo ci) {
        EtchedJukeboxSessions.stop(level, storageUuid);
    }
}
