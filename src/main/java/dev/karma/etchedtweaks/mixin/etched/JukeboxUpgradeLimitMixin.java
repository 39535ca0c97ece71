/*
 * Lets JukeboxUpgradeCompat override the per-storage limits that sophisticatedcore upgrade items
 * report, both for the item itself and for its group. Each hook asks for a limit for this item and
 * storage name, and returns it at once when one comes back, which skips the original method. A
 * null answer leaves the original calculation in place.
 */
package dev.karma.etchedtweaks.mixin.etched;

import dev.karma.etchedtweaks.compat.etched.JukeboxUpgradeCompat;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeItemBase", remap = false)
public abstract class JukeboxUpgradeLimitMixin {

    @Inject(
            method = "getUpgradesPerStorage",
            at = @At("HEAD"),
            cancellable = true
    )
    private void etchedtweaks$itemLimit(String storage, CallbackInfoReturnable<Integer> cir) {
        // The double cast lets the mixin treat itself as the target Item. The last argument is
        // false here for the single-item limit and true in the group hook.
        var limit = JukeboxUpgradeCompat.nativeLimit((Item) (Object) this, storage, false);
        if (limit != null) {
            cir.setReturnValue(limit);
        }
    }

    @Inject(
            method = "getUpgradesInGroupPerStorage",
            at = @At("HEAD"),
            cancellable = true
    )
    private void etchedtweaks$groupLimit(String storage, CallbackInfoReturnable<Integer> cir) {
        var limit = JukeboxUpgradeCompat.nativeLimit((Item) (Object) this, storage, true);
        if (limit != null) {
            cir.setReturnValue(limit);
        }
    }
}
