// Stand-in for Etched's EmptyAudioStream: silence of no length.
package gg.moonflower.etched.client.sound;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

public final class EmptyAudioStream implements AudioStream {
    public static final EmptyAudioStream INSTANCE = new EmptyAudioStream();

    @Override public AudioFormat m_6206_() { return new AudioFormat(44100, 16, 1, true, false); }
    @Override public ByteBuffer m_7118_(int amount) { return ByteBuffer.allocate(0); }
    @Override public void close() {}
}
