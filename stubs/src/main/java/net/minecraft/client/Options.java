// Stand-in for Minecraft's Options: the volume of each sound source.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public final class Options {
    public final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public float m_92147_(SoundSource source) { return volumes.getOrDefault(source, 1F); }
}
