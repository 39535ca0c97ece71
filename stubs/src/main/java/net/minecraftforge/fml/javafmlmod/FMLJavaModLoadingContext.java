// Stand-in for Forge's FMLJavaModLoadingContext: the mod event bus of the mod being loaded.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public final class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current = new FMLJavaModLoadingContext();
    private final IEventBus modEventBus = new IEventBus();

    public static FMLJavaModLoadingContext get() { return current; }
    /**
     * Not in Forge; starts a fresh mod event bus.
     */
    public static void reset() { current = new FMLJavaModLoadingContext(); }
    public IEventBus getModEventBus() { return modEventBus; }
}
