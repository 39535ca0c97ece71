/*
 * Server half of disc playback. start() registers one session per storage UUID with a fresh token
 * and routes the storage sound handler's stop callback to end it. On each server tick, update()
 * follows the entity if there is one and sends the disc to players newly within range. It sends a
 * stop to players who left, and it finishes the session once every current listener has reported
 * completion for this token. When the server stops, every session is finished and the map is
 * cleared.
 */
package dev.karma.etchedtweaks.compat.etched;

import dev.karma.etchedtweaks.mixin.etched.StorageSoundAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.p3pp3rf1y.sophisticatedcore.upgrades.jukebox.ServerStorageSoundHandler;

public final class EtchedJukeboxSessions
{
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();

	private static final class Session
	{
		final ServerLevel level;
		final UUID storage;
		/**
		 * The token is new for each session, so completions and stops from an earlier play on the
		 * same storage are rejected.
		 */
		final UUID token = UUID.randomUUID();
		final ItemStack disc;
		final int entityId;
		final Set<UUID> listeners = new HashSet<>();
		final Set<UUID> finished = new HashSet<>();
		Vec3 position;

		Session(ServerLevel level, UUID storage, ItemStack disc, Vec3 position, int entityId)
		{
			this.level = level;
			this.storage = storage;
			this.disc = disc.m_41777_();
			this.position = position;
			this.entityId = entityId;
		}
	}

	public static void start(ServerLevel level, Vec3 position, UUID storage, ItemStack disc, int entityId, Runnable callback)
	{
		// Any disc already playing for this storage is ended before the new session takes its map
		// entry.
		ServerStorageSoundHandler.stopPlayingDisc(level, position, storage);
		Session session = new Session(level, storage, disc, position, entityId);
		SESSIONS.put(storage, session);

		ServerStorageSoundHandler.putSoundInfo(level, storage, () ->
		{
			// The stop callback from the storage handler first tells listeners to stop, then runs
			// the caller's callback.
			stop(level, storage);
			callback.run();
		}, position, Long.MAX_VALUE);

		update(session);
	}

	public static void stop(ServerLevel level, UUID storage)
	{
		Session session = SESSIONS.get(storage);
		// The level check stops a call made for one level from ending a session that another level
		// registered under the same storage UUID.
		if(session == null || session.level != level)
		{
			return;
		}

		SESSIONS.remove(storage);
		for(UUID id : session.listeners)
		{
			ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
			if(player != null)
			{
				send(player, session, ItemStack.f_41583_);
			}
		}
	}

	private static void send(ServerPlayer player, Session session, ItemStack stack)
	{
		EtchedJukeboxNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
			new EtchedJukeboxNetwork.Playback(session.storage, session.token, stack, session.position, session.entityId));
	}

	public static void complete(ServerPlayer player, UUID storage, UUID token)
	{
		Session session = SESSIONS.get(storage);
		// A report counts only from a current listener in the session's level with the matching
		// token; stale or stray reports are ignored.
		if(player != null && session != null && session.token.equals(token) && player.m_284548_() == session.level && session.listeners.contains(player.m_20148_()))
		{
			session.finished.add(player.m_20148_());
			finishIfReady(session);
		}
	}

	private static void finishIfReady(Session session)
	{
		// With no listeners, nobody can finish, so a disc with no players nearby keeps its session
		// open instead of ending at once.
		if(!session.listeners.isEmpty() && session.finished.containsAll(session.listeners))
		{
			StorageSoundAccessor.etchedtweaks$finish(session.level, session.storage, true);
		}
	}

	private static void update(Session session)
	{
		if(session.entityId >= 0)
		{
			Entity entity = session.level.m_6815_(session.entityId);
			// If the followed entity is missing, the storage handler is asked to stop the disc,
			// and nothing is sent this tick.
			if(entity == null || !entity.m_6084_())
			{
				ServerStorageSoundHandler.stopPlayingDisc(session.level, session.position, session.storage);
				return;
			}

			session.position = entity.m_20182_();
		}

		Set<UUID> nearby = new HashSet<>();
		for(ServerPlayer player : session.level.m_6907_())
		{
			// Players beyond the 16384.0D threshold are skipped this tick; listeners among them
			// get a stop in the loop below.
			if(player.m_20238_(session.position) > 16384.0D)
			{
				continue;
			}

			UUID id = player.m_20148_();
			nearby.add(id);
			// Only newcomers receive the disc. Their finished flag is cleared so that a report
			// from an earlier stay cannot count.
			if(session.listeners.add(id))
			{
				session.finished.remove(id);
				send(player, session, session.disc);
			}
		}

		// The loop walks a copy because listeners is changed inside it.
		for(UUID id : new HashSet<>(session.listeners))
		{
			if(!nearby.contains(id))
			{
				ServerPlayer player = session.level.m_7654_().m_6846_().m_11259_(id);
				if(player != null)
				{
					send(player, session, ItemStack.f_41583_);
				}
				session.listeners.remove(id);
				session.finished.remove(id);
			}
		}

		finishIfReady(session);
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event)
	{
		if(event.phase != TickEvent.Phase.END)
		{
			return;
		}

		for(Session session : new ArrayList<>(SESSIONS.values()))
		{
			update(session);
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event)
	{
		for(Session session : new ArrayList<>(SESSIONS.values()))
		{
			StorageSoundAccessor.etchedtweaks$finish(session.level, session.storage, false);
		}
		SESSIONS.clear();
	}
}
