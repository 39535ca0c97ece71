/*
 * Defines the channel that both sides use. Playback goes from server to client to start or stop a
 * storage's disc; Completed goes from client to server when a listener has run out of tracks. Both
 * ends must report protocol version "1". register() has to run before any send, since CHANNEL is
 * null until then.
 */
package dev.karma.etchedtweaks.compat.etched;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class EtchedJukeboxNetwork
{
	public static SimpleChannel CHANNEL;

	public static void register()
	{
		CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("etchedtweaks", "etched_jukebox"), () -> "1",
			"1"::equals, "1"::equals);

		CHANNEL.messageBuilder(Playback.class, 0, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(Playback::write)
			.decoder(Playback::new)
			.consumerMainThread((message, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EtchedJukeboxClient.receive(message)))
			.add();

		CHANNEL.messageBuilder(Completed.class, 1, NetworkDirection.PLAY_TO_SERVER)
			.encoder((message, buffer) ->
			{
				buffer.m_130077_(message.storage);
				buffer.m_130077_(message.token);
			})
			.decoder(buffer -> new Completed(buffer.m_130259_(), buffer.m_130259_()))
			.consumerMainThread((message, context) -> EtchedJukeboxSessions.complete(context.get().getSender(), message.storage, message.token))
			.add();
	}

	public record Playback(UUID storage, UUID token, ItemStack disc, Vec3 position, int entityId)
	{
		public Playback(FriendlyByteBuf buffer)
		{
			// Fields are read in exactly the order write() emits them, so a change to one method
			// needs the same change to the other.
			this(buffer.m_130259_(), buffer.m_130259_(), buffer.m_130267_(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readInt());
		}

		void write(FriendlyByteBuf buffer)
		{
			buffer.m_130077_(storage);
			buffer.m_130077_(token);
			buffer.m_130055_(disc);
			buffer.writeDouble(position.f_82479_);
			buffer.writeDouble(position.f_82480_);
			buffer.writeDouble(position.f_82481_);
			buffer.writeInt(entityId);
		}
	}

	public record Completed(UUID storage, UUID token)
	{
	}
}
