// Stand-in for Sophisticated Core's IDiscHandler: how the jukebox upgrade plays a kind of disc.
package net.p3pp3rf1y.sophisticatedcore.api;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface IDiscHandler<T> {
    boolean supports(ItemStack stack);
    Optional<T> getSongInfo(ItemStack discStack, Level level);
    Optional<Integer> getMusicLengthInTicks(ItemStack discStack, Level level);
    Optional<ItemStack> getRandomDisc(RandomSource random);
    int getMusicDiscSize();
    void playDisc(ServerLevel level, BlockPos pos, UUID storageUuid, ItemStack discStack, Runnable onFinishedCallback);
    void playDisc(ServerLevel level, Vec3 pos, UUID storageUuid, ItemStack discStack, int followEntityId, Runnable onFinishedCallback);
}
