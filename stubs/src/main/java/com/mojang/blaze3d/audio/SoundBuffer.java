// Stand-in for Minecraft's SoundBuffer. The sound device's copy of the PCM is kept in memory: it is made when
// a channel takes the buffer, and discardAlBuffer frees it.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public final class SoundBuffer {
    public final AudioFormat format;
    private ByteBuffer data;
    public ByteBuffer alBuffer;

    public SoundBuffer(ByteBuffer data, AudioFormat format) { this.data = data; this.format = format; }

    void upload() {
        if (alBuffer == null && data != null) { alBuffer = ByteBuffer.allocate(data.remaining()).put(data.duplicate()).flip(); data = null; }
    }

    /**
     * Only drops the copy; Minecraft's version also deletes the OpenAL buffer.
     */
    public void m_83801_() { alBuffer = null; }
}
