// Stand-in for Minecraft's Sound definition.
package net.minecraft.client.resources.sounds;

public final class Sound {}
