// Stand-in for Minecraft's ItemStack: an item, a count, and the music an Etched disc carries in its tag.
package net.minecraft.world.item;

import gg.moonflower.etched.api.record.TrackData;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0);
    private final Item item;
    public final int count;
    public TrackData[] music;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }
    public Item m_41720_() { return item; }
    public boolean m_41619_() { return item == null || count <= 0; }
    /**
     * Copies an empty stack too; Minecraft returns the shared empty stack.
     */
    public ItemStack m_41777_() { var copy = new ItemStack(item, count); copy.music = music == null ? null : music.clone(); return copy; }
}
