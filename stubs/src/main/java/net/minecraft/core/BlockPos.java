// Stand-in for Minecraft's BlockPos.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public record BlockPos(int x, int y, int z) {
    public static BlockPos m_274446_(Vec3 pos) { return new BlockPos((int) Math.floor(pos.f_82479_), (int) Math.floor(pos.f_82480_), (int) Math.floor(pos.f_82481_)); }
}
