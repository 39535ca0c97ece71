/*
 * Client half of disc playback. A Playback packet for a storage replaces whatever that storage was
 * playing, and the disc's tracks then play in turn through the storage sound handler. A track
 * advances when its stop listener fires, or when the tick sees a sound that was once active stop
 * being active. After the last track, a Completed packet carrying the session token goes back to
 * the server. Unloading a client level stops every entry.
 */
package dev.karma.etchedtweaks.compat.etched;

import gg.moonflower.etched.api.record.PlayableRecord;
import gg.moonflower.etched.api.record.TrackData;
import gg.moonflower.etched.api.sound.AbstractOnlineSoundInstance;
import gg.moonflower.etched.api.sound.SoundTracker;
import gg.moonflower.etched.api.sound.StopListeningSound;
import gg.moonflower.etched.api.sound.source.AudioSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.p3pp3rf1y.sophisticatedcore.upgrades.jukebox.StorageSoundHandler;

public final class EtchedJukeboxClient
{
	/**
	 * Current playback per storage UUID. next() and the callbacks compare entries by identity, so
	 * leftover work from a replaced playback is ignored.
	 */
	private static final Map<UUID, Playback> PLAYING = new HashMap<>();

	private static final class Playback
	{
		final EtchedJukeboxNetwork.Playback packet;
		final TrackData[] tracks;
		StopListeningSound sound;
		int index;
		boolean seenActive;
		boolean waitingForEntity;

		Playback(EtchedJukeboxNetwork.Playback packet)
		{
			this.packet = packet;
			// A disc with no readable music gives zero tracks, so the first next() reports
			// completion at once.
			tracks = PlayableRecord.getStackMusic(packet.disc()).orElse(new TrackData[0]);
		}
	}

	public static void receive(EtchedJukeboxNetwork.Playback packet)
	{
		if(packet.disc().m_41619_())
		{
			Playback old = PLAYING.get(packet.storage());
			// A stop message only ends playback when its token matches, so a late stop from an
			// older session cannot cancel a newer one on the same storage.
			if(old != null && old.packet.token().equals(packet.token()))
			{
				stop(packet.storage());
			}
			return;
		}

		stop(packet.storage());
		if(Minecraft.m_91087_().f_91073_ == null)
		{
			return;
		}

		Playback playback = new Playback(packet);
		PLAYING.put(packet.storage(), playback);
		next(playback);
	}

	private static void next(Playback playback)
	{
		Minecraft mc = Minecraft.m_91087_();
		if(PLAYING.get(playback.packet.storage()) != playback || mc.f_91073_ == null)
		{
			return;
		}

		if(mc.f_91066_.m_92147_(SoundSource.RECORDS) == 0F || mc.f_91066_.m_92147_(SoundSource.MASTER) == 0F)
		{
			// With record or master volume at zero, every track is skipped and the server is told
			// at once that this client has finished.
			playback.index = playback.tracks.length;
		}

		if(playback.index >= playback.tracks.length)
		{
			playback.sound = null;
			EtchedJukeboxNetwork.CHANNEL.sendToServer(new EtchedJukeboxNetwork.Completed(playback.packet.storage(), playback.packet.token()));
			return;
		}

		TrackData track = playback.tracks[playback.index++];
		AbstractOnlineSoundInstance etchedRecord;
		if(playback.packet.entityId() >= 0)
		{
			Entity entity = mc.f_91073_.m_6815_(playback.packet.entityId());
			if(entity == null)
			{
				// The followed entity is not known yet, so the index step is undone and tick()
				// retries next() on each tick.
				playback.index--;
				playback.waitingForEntity = true;
				return;
			}

			etchedRecord = SoundTracker.getEtchedRecord(track.url(), track.getDisplayName(), entity, 16, false);
		}
		else
		{
			etchedRecord = SoundTracker.getEtchedRecord(track.url(), track.getDisplayName(), mc.f_91073_, BlockPos.m_274446_(playback.packet.position()), AudioSource.AudioFileType.FILE);
		}

		playback.seenActive = false;
		playback.waitingForEntity = false;
		// The callback acts only for its own track. For example, after track 0 starts, index is 1.
		// If tick() has already advanced index to 2, a late callback from track 0 does nothing,
		// which avoids skipping a track twice.
		int expectedIndex = playback.index;
		StopListeningSound wrapped = StopListeningSound.create(etchedRecord, () -> mc.execute(() ->
		{
			if(PLAYING.get(playback.packet.storage()) == playback && playback.index == expectedIndex && playback.sound != null)
			{
				playback.sound.stopListening();
				playback.sound = null;
				next(playback);
			}
		}));

		playback.sound = wrapped;
		StorageSoundHandler.playStorageSound(playback.packet.storage(), wrapped);
	}

	private static void stop(UUID storage)
	{
		Playback old = PLAYING.remove(storage);
		if(old == null)
		{
			return;
		}

		if(old.sound != null)
		{
			old.sound.stopListening();
			Minecraft.m_91087_().m_91106_().m_120399_(old.sound);
		}

		StorageSoundHandler.stopStorageSound(storage);
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event)
	{
		if(event.getLevel().m_5776_())
		{
			for(UUID storage : new HashSet<>(PLAYING.keySet()))
			{
				stop(storage);
			}
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event)
	{
		if(event.phase != TickEvent.Phase.END || Minecraft.m_91087_().m_91104_())
		{
			return;
		}

		for(Playback playback : new ArrayList<>(PLAYING.values()))
		{
			if(playback.waitingForEntity)
			{
				// Retry until the followed entity is known on the client.
				next(playback);
				continue;
			}

			if(playback.sound == null)
			{
				continue;
			}

			if(Minecraft.m_91087_().m_91106_().m_120403_(playback.sound))
			{
				playback.seenActive = true;
			}
			else if(playback.seenActive)
			{
				playback.sound.stopListening();
				playback.sound = null;
				next(playback);
			}
		}
	}
}
