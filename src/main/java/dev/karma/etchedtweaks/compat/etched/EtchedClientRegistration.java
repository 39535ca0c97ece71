/*
 * Client-only setup. When both backpack mods are loaded, it subscribes the playback client to the
 * Forge event bus so its tick and level-unload listeners run.
 */
package dev.karma.etchedtweaks.compat.etched;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "etchedtweaks", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EtchedClientRegistration
{
	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event)
	{
		if(ModList.get().isLoaded("sophisticatedbackpacks") && ModList.get().isLoaded("sophisticatedcore"))
		{
			event.enqueueWork(() -> MinecraftForge.EVENT_BUS.register(EtchedJukeboxClient.class));
		}
	}
}
