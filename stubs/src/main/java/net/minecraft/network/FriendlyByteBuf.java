// Stand-in for Minecraft's FriendlyByteBuf: writes then reads UUIDs, doubles, ints, strings and item stacks.
package net.minecraft.network;

import gg.moonflower.etched.api.record.TrackData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class FriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private DataInputStream in;

    private interface Io<T> { T run() throws IOException; }

    private <T> T io(Io<T> action) { try { return action.run(); } catch (IOException e) { throw new UncheckedIOException(e); } }
    /**
     * Reads use a copy made at first read, so later writes go unread; Minecraft shares one buffer.
     */
    private DataInputStream in() { return in == null ? in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())) : in; }

    public FriendlyByteBuf writeInt(int value) { return io(() -> { out.writeInt(value); return this; }); }
    public int readInt() { return io(() -> in().readInt()); }
    public FriendlyByteBuf writeDouble(double value) { return io(() -> { out.writeDouble(value); return this; }); }
    public double readDouble() { return io(() -> in().readDouble()); }
    /**
     * Modified UTF-8 with a two-byte length; Minecraft writes a varint length and caps it.
     */
    public FriendlyByteBuf writeUtf(String value) { return io(() -> { out.writeUTF(value); return this; }); }
    public String readUtf() { return io(() -> in().readUTF()); }
    public FriendlyByteBuf m_130077_(UUID id) { return io(() -> { out.writeLong(id.getMostSignificantBits()); out.writeLong(id.getLeastSignificantBits()); return this; }); }
    public UUID m_130259_() { return io(() -> new UUID(in().readLong(), in().readLong())); }

    /** An empty stack is a count of 0; otherwise the item's registry id, its count and its music follow. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // Minecraft writes a presence flag, numeric item id, one-byte count and tag.
        writeInt(stack.m_41619_() ? 0 : stack.count);
        if (stack.m_41619_()) return this;
        writeUtf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString());
        writeInt(stack.music == null ? -1 : stack.music.length);
        if (stack.music != null) for (TrackData track : stack.music) writeUtf(track.url()).writeUtf(track.getDisplayName());
        return this;
    }

    public ItemStack m_130267_() {
        int count = readInt();
        if (count == 0) return ItemStack.f_41583_;
        var stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(readUtf())), count);
        int tracks = readInt();
        if (tracks >= 0) stack.music = new TrackData[tracks];
        for (int i = 0; i < tracks; i++) stack.music[i] = new TrackData(readUtf(), readUtf());
        return stack;
    }
}
