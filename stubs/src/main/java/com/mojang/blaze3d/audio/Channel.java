// Stand-in for Minecraft's sound Channel: plays a static buffer or a stream, one tick of PCM per tick.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

public final class Channel {
    public SoundBuffer buffer;
    public AudioStream stream;
    public boolean looping;
    public boolean destroyed;

    public void attachBufferStream(AudioStream stream) { this.stream = stream; }
    public void m_83656_(SoundBuffer buffer) { buffer.upload(); this.buffer = buffer; }
    public void m_83663_(boolean looping) { this.looping = looping; }

    private static int tickBytes(AudioFormat format) { return (int) (format.getSampleRate() * format.getFrameSize() / 20); }

    /** Plays one tick and tells whether anything is left to play. */
    public boolean tick() {
        if (buffer != null && buffer.alBuffer != null) {
            var pcm = buffer.alBuffer;
            // Ticking here only moves the copied PCM's position by a twentieth of a second;
            // Minecraft plays the buffer through an OpenAL source.
            pcm.position(Math.min(pcm.limit(), pcm.position() + tickBytes(buffer.format)));
            return pcm.hasRemaining();
        }
        try { return stream != null && stream.m_7118_(tickBytes(stream.m_6206_())).hasRemaining(); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void destroy() {
        destroyed = true;
        try { if (stream != null) stream.close(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
