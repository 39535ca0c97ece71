// Stand-in for Forge's NetworkRegistry: creates channels; a client and its server agree on the protocol here.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        // Tests only its own version once, not the remote side's on connect.
        if (!clientAccepts.test(version.get()) || !serverAccepts.test(version.get())) throw new IllegalStateException("Channel " + name + " refuses its own protocol version");
        return new SimpleChannel(name);
    }
}
