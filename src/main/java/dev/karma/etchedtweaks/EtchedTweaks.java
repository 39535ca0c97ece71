/*
 * Mod entry point: it refuses to start if the older backpack integration mod it replaces is also
 * loaded. During common setup it registers the backpack disc integration only when both
 * Sophisticated Backpacks and Sophisticated Core are present, and otherwise only logs that the
 * integration is off.
 */
package dev.karma.etchedtweaks;

import com.mojang.logging.LogUtils;

import dev.karma.etchedtweaks.compat.etched.BackpackIntegration;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("etchedtweaks")
public final class EtchedTweaks
{
	public EtchedTweaks()
	{
		if(ModList.get().isLoaded("sophisticatedbackpacksetchedintegration"))
		{
			throw new IllegalStateException("Etched Tweaks replaces Sophisticated Backpacks Etched Integration. Remove its old JAR.");
		}

		FMLJavaModLoadingContext.get().getModEventBus().addListener(this::setup);
	}

	private void setup(FMLCommonSetupEvent event)
	{
		if(ModList.get().isLoaded("sophisticatedbackpacks") && ModList.get().isLoaded("sophisticatedcore"))
		{
			// enqueueWork runs registration on the main thread after the parallel setup phase.
			event.enqueueWork(BackpackIntegration::register);
		}
		else
		{
			LogUtils.getLogger().info("Etched Tweaks: SoundCloud fixes active; optional Backpacks integration disabled.");
		}
	}
}
