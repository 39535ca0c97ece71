// Stand-in for Sophisticated Core's DiscHandlerRegistry: the jukebox upgrade finds a disc's handler here.
package net.p3pp3rf1y.sophisticatedcore.upgrades.jukebox;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.api.IDiscHandler;

public final class DiscHandlerRegistry {
    private static final List<IDiscHandler<?>> HANDLERS = new CopyOnWriteArrayList<>();

    public static void registerHandler(IDiscHandler<?> handler) { HANDLERS.add(handler); }
    public static Optional<IDiscHandler<?>> getHandler(ItemStack disc) { return HANDLERS.stream().filter(handler -> handler.supports(disc)).findFirst(); }
}
