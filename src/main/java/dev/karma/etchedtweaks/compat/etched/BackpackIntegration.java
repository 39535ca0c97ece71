/*
 * Server-side hookup, run once from common setup. The network channel is created first because the
 * disc handler and the sessions send through it; then the disc handler and the session event
 * listeners are registered.
 */
package dev.karma.etchedtweaks.compat.etched;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.p3pp3rf1y.sophisticatedcore.upgrades.jukebox.DiscHandlerRegistry;

public final class BackpackIntegration
{
	private BackpackIntegration()
	{
	}

	public static void register()
	{
		EtchedJukeboxNetwork.register();
		DiscHandlerRegistry.registerHandler(new EtchedDiscHandler());

		MinecraftForge.EVENT_BUS.register(EtchedJukeboxSessions.class);
		LogUtils.getLogger().info("Etched Tweaks: registered optional Backpacks disc handler and playback sessions.");
	}
}
