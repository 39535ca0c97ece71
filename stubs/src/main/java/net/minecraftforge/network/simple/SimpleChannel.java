// Stand-in for Forge's SimpleChannel between this JVM's client and its integrated server. Each message is
// encoded with its discriminator into a FriendlyByteBuf and decoded again before the receiving side's main
// thread handles it.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class SimpleChannel {
    public final ResourceLocation name;
    private final Map<Class<?>, MessageBuilder<?>> byType = new HashMap<>();
    private final Map<Integer, MessageBuilder<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) { return new MessageBuilder<>(type, index, direction); }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        Minecraft client = Minecraft.m_91087_();
        // Forge sends over each player's connection; here only the local client's player has its
        // handler run, via client.execute, while another player just stores the decoded message.
        if (target.player() == client.player) client.execute(() -> receive(encode(message, NetworkDirection.PLAY_TO_CLIENT), null));
        else target.player().received.add(decode(encode(message, NetworkDirection.PLAY_TO_CLIENT), NetworkDirection.PLAY_TO_CLIENT));
    }

    public void sendToServer(Object message) {
        ServerPlayer sender = Minecraft.m_91087_().player;
        FriendlyByteBuf buffer = encode(message, NetworkDirection.PLAY_TO_SERVER);
        sender.m_284548_().m_7654_().execute(() -> receive(buffer, sender));
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message, NetworkDirection direction) {
        var builder = (MessageBuilder<M>) byType.get(message.getClass());
        if (builder == null || builder.direction != direction) throw new IllegalArgumentException("No " + direction + " message " + message.getClass() + " on " + name);
        var buffer = new FriendlyByteBuf().writeInt(builder.index);
        builder.encoder.accept(message, buffer);
        return buffer;
    }

    private Object decode(FriendlyByteBuf buffer, NetworkDirection direction) {
        var builder = byIndex.get(buffer.readInt());
        if (builder == null || builder.direction != direction) throw new IllegalStateException("Unknown message on " + name);
        return builder.decoder.apply(buffer);
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(FriendlyByteBuf buffer, ServerPlayer sender) {
        var direction = sender == null ? NetworkDirection.PLAY_TO_CLIENT : NetworkDirection.PLAY_TO_SERVER;
        M message = (M) decode(buffer, direction);
        var context = new NetworkEvent.Context(sender);
        ((MessageBuilder<M>) byType.get(message.getClass())).consumer.accept(message, () -> context);
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(Class<M> type, int index, NetworkDirection direction) { this.type = type; this.index = index; this.direction = direction; }
        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) { this.consumer = consumer; return this; }
        public void add() { byType.put(type, this); byIndex.put(index, this); }
    }
}
