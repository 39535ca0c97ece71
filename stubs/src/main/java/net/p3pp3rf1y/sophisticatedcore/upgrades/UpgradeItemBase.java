// Stand-in for Sophisticated Core's UpgradeItemBase: an upgrade item with its own limits.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.minecraft.world.item.Item;

public class UpgradeItemBase<T> extends Item implements IUpgradeItem<T> {
    private final int perStorage, inGroup;

    public UpgradeItemBase(int perStorage, int inGroup) { this.perStorage = perStorage; this.inGroup = inGroup; }
    /**
     * Ignores storageType; Sophisticated Core reads per-storage-type limits from config.
     */
    @Override public int getUpgradesPerStorage(String storageType) { return perStorage; }
    @Override public int getUpgradesInGroupPerStorage(String storageType) { return inGroup; }
}
