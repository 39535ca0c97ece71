/*
 * Exposes the target handler's static removeSoundInfo as etchedtweaks$finish, passing the level,
 * storage UUID and sendStop flag straight through.
 */
package dev.karma.etchedtweaks.mixin.etched;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedcore.upgrades.jukebox.ServerStorageSoundHandler", remap = false)
public interface StorageSoundAccessor {

    @Invoker("removeSoundInfo")
    static void etchedtweaks$finish(ServerLevel level, UUID storageUuid, boolean sendStop) {
        throw new AssertionError();
    }
}
