/*
 * Translates a storage jukebox upgrade id into its backpack counterpart and reads that registered
 * item's limits. It returns null whenever there is no translation or the target is not an upgrade
 * item.
 */
package dev.karma.etchedtweaks.compat.etched;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeItem;

/**
 * Maps Storage jukebox upgrades to their Backpacks counterparts so backpack limits can be read from the native item.
 */
public final class JukeboxUpgradeCompat
{
	public static String counterpart(String storageType, String id)
	{
		// Only backpack storage types are translated. For example, ("backpack",
		// "sophisticatedstorage:jukebox_upgrade") gives "sophisticatedbackpacks:jukebox_upgrade",
		// while any other storage type or an unknown id gives null.
		if(!"backpack".equals(storageType) || id == null)
		{
			return null;
		}

		return switch(id)
		{
			case "sophisticatedstorage:jukebox_upgrade" -> "sophisticatedbackpacks:jukebox_upgrade";
			case "sophisticatedstorage:advanced_jukebox_upgrade" -> "sophisticatedbackpacks:advanced_jukebox_upgrade";
			default -> null;
		};
	}

	public static Integer nativeLimit(Item item, String storageType, boolean group)
	{
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
		String target = id == null ? null : counterpart(storageType, id.toString());
		if(target == null)
		{
			return null;
		}

		Item nativeItem = ForgeRegistries.ITEMS.getValue(new ResourceLocation(target));
		if(nativeItem instanceof IUpgradeItem<?> upgrade)
		{
			// group selects the per-group limit instead of the per-storage one.
			return group ? upgrade.getUpgradesInGroupPerStorage(storageType) : upgrade.getUpgradesPerStorage(storageType);
		}

		return null;
	}
}
