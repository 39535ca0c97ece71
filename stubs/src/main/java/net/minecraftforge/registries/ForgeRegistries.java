// Stand-in for Forge's registries: items by id.
package net.minecraftforge.registries;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final Registry<Item> ITEMS = new Registry<>();

    public static final class Registry<V> {
        private final BiMap<ResourceLocation, V> entries = HashBiMap.create();

        public synchronized <T extends V> T register(ResourceLocation id, T value) { entries.put(id, value); return value; }
        public synchronized ResourceLocation getKey(V value) { return entries.inverse().get(value); }
        /**
         * Unknown ids give null here, unlike Forge's item registry, which returns air.
         */
        public synchronized V getValue(ResourceLocation id) { return entries.get(id); }
    }
}
