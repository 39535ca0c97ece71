// Stand-in for Etched's PlayableRecord: reads the tracks a disc carries.
package gg.moonflower.etched.api.record;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public interface PlayableRecord {
    static Optional<TrackData[]> getStackMusic(ItemStack stack) {
        return stack.m_41720_() instanceof PlayableRecord && stack.music != null && stack.music.length > 0 ? Optional.of(stack.music.clone()) : Optional.empty();
    }
}
