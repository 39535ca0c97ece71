// Stand-in for Sophisticated Core's IUpgradeItem: how many of an upgrade a storage type takes.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

public interface IUpgradeItem<T> {
    int getUpgradesPerStorage(String storageType);
    int getUpgradesInGroupPerStorage(String storageType);
}
