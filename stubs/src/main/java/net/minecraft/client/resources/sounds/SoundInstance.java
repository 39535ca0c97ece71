// Stand-in for Minecraft's SoundInstance, with Forge's getStream.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;

public interface SoundInstance {
    /**
     * Minecraft's interface also declares volume, position and more.
     */
    CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping);
}
