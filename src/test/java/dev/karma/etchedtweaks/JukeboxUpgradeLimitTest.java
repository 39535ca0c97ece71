/*
 * Checks that sophisticatedstorage's two jukebox upgrades report the limits of the matching
 * sophisticatedbackpacks items when asked for a backpack, and their own for any other storage.
 * Every item gets distinct per-storage and in-group numbers so each value shows which item it came
 * from; the backpacks advanced jukebox is registered only so its 7 and 8 can be borrowed.
 */
package dev.karma.etchedtweaks;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeItemBase;

import org.junit.jupiter.api.Test;

class JukeboxUpgradeLimitTest {
    /**
     * The first number is what getUpgradesPerStorage should return, the second what
     * getUpgradesInGroupPerStorage should return.
     */
    private static UpgradeItemBase<?> item(String id, int perStorage, int inGroup) { return ForgeRegistries.ITEMS.register(new ResourceLocation(id), new UpgradeItemBase<>(perStorage, inGroup)); }

    @Test void storageJukeboxesTakeTheBackpackLimitsInBackpacks() {
        var jukebox = item("sophisticatedstorage:jukebox_upgrade", 1, 2);
        var advanced = item("sophisticatedstorage:advanced_jukebox_upgrade", 3, 4);
        var backpackJukebox = item("sophisticatedbackpacks:jukebox_upgrade", 5, 6);
        item("sophisticatedbackpacks:advanced_jukebox_upgrade", 7, 8);
        var other = item("sophisticatedstorage:stack_upgrade", 9, 10);

        assertArrayEquals(new int[] {5, 6, 7, 8}, new int[] {jukebox.getUpgradesPerStorage("backpack"), jukebox.getUpgradesInGroupPerStorage("backpack"),
            advanced.getUpgradesPerStorage("backpack"), advanced.getUpgradesInGroupPerStorage("backpack")});
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {jukebox.getUpgradesPerStorage("chest"), jukebox.getUpgradesInGroupPerStorage("chest"),
            advanced.getUpgradesPerStorage("chest"), advanced.getUpgradesInGroupPerStorage("chest")});
        // The backpacks' own jukebox and an unrelated storage upgrade keep their own limits in a
        // backpack.
        assertArrayEquals(new int[] {5, 6, 9, 10}, new int[] {backpackJukebox.getUpgradesPerStorage("backpack"), backpackJukebox.getUpgradesInGroupPerStorage("backpack"),
            other.getUpgradesPerStorage("backpack"), other.getUpgradesInGroupPerStorage("backpack")});
    }
}
