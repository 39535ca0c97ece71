// Stand-in for Minecraft's Util: its background executor.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

public final class Util {
    /**
     * Minecraft uses its own worker pool here.
     */
    public static Executor m_183991_() { return ForkJoinPool.commonPool(); }
}
