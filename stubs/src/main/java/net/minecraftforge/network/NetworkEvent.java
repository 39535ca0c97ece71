// Stand-in for Forge's NetworkEvent: the context a message is handled in.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public final class NetworkEvent {
    /**
     * Holds only the sender.
     */
    public record Context(ServerPlayer getSender) {}
}
