// Stand-in for Forge's ModList: the ids of the loaded mods.
package net.minecraftforge.fml;

import java.util.Set;

public final class ModList {
    private static ModList instance = new ModList(Set.of());
    private final Set<String> mods;

    private ModList(Set<String> mods) { this.mods = mods; }
    public static ModList get() { return instance; }
    /**
     * Not in Forge; replaces the whole list.
     */
    public static void set(Set<String> mods) { instance = new ModList(Set.copyOf(mods)); }
    public boolean isLoaded(String id) { return mods.contains(id); }
}
