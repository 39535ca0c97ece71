// Stand-in for Etched's StopListeningSound: a sound that runs a listener when it stops, until told to stop listening.
package gg.moonflower.etched.api.sound;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;

public final class StopListeningSound implements SoundInstance, SoundStopListener {
    private final SoundInstance source;
    private final Runnable listener;
    private volatile boolean listening = true;

    private StopListeningSound(SoundInstance source, Runnable listener) { this.source = source; this.listener = listener; }
    public static StopListeningSound create(SoundInstance source, Runnable listener) { return new StopListeningSound(source, listener); }
    public void stopListening() { listening = false; }
    @Override public void onStop() { if (listening) listener.run(); }
    @Override public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) { return source.getStream(library, sound, looping); }
}
