/*
 * Plugs Etched music discs into the storage jukebox's disc handler registry and hands both
 * playDisc variants to the session manager. Length and random disc come back empty and disc size
 * is zero. The end of playback is signalled through the session manager instead.
 */
package dev.karma.etchedtweaks.compat.etched;

import gg.moonflower.etched.common.item.EtchedMusicDiscItem;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.p3pp3rf1y.sophisticatedcore.api.IDiscHandler;

public final class EtchedDiscHandler implements IDiscHandler<EtchedMusicDiscItem>
{
	@Override
	public boolean supports(ItemStack stack)
	{
		return stack.m_41720_() instanceof EtchedMusicDiscItem;
	}

	@Override
	public Optional<EtchedMusicDiscItem> getSongInfo(ItemStack discStack, Level level)
	{
		return supports(discStack) ? Optional.of((EtchedMusicDiscItem) discStack.m_41720_()) : Optional.empty();
	}

	@Override
	public Optional<Integer> getMusicLengthInTicks(ItemStack discStack, Level level)
	{
		return Optional.empty();
	}

	@Override
	public Optional<ItemStack> getRandomDisc(RandomSource random)
	{
		return Optional.empty();
	}

	@Override
	public int getMusicDiscSize()
	{
		return 0;
	}

	@Override
	public void playDisc(ServerLevel level, BlockPos pos, UUID storageUuid, ItemStack discStack, Runnable onFinishedCallback)
	{
		// Block storage: the block position becomes a Vec3, and -1 is passed as the entity id.
		// Sessions and the client treat that value as not following an entity, since both test
		// entityId >= 0.
		EtchedJukeboxSessions.start(level, Vec3.m_82512_(pos), storageUuid, discStack, -1, onFinishedCallback);
	}

	@Override
	public void playDisc(ServerLevel level, Vec3 pos, UUID storageUuid, ItemStack discStack, int followEntityId, Runnable onFinishedCallback)
	{
		EtchedJukeboxSessions.start(level, pos, storageUuid, discStack, followEntityId, onFinishedCallback);
	}
}
