// Stand-in for Etched's Mp3InputStream: decodes MP3 to signed 16-bit little-endian PCM with JLayer.
package gg.moonflower.etched.api.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

public final class Mp3InputStream extends InputStream {
    private final Bitstream bitstream;
    private final Decoder decoder = new Decoder();
    private final AudioFormat format;
    private ByteBuffer pending;

    public Mp3InputStream(InputStream source) throws IOException {
        bitstream = new Bitstream(source);
        if (!decodeFrame()) throw new IOException("No MP3 frames");
        format = new AudioFormat(decoder.getOutputFrequency(), 16, decoder.getOutputChannels(), true, false);
    }

    private boolean decodeFrame() throws IOException {
        try {
            Header header = bitstream.readFrame();
            if (header == null) return false;
            var samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            bitstream.closeFrame();
            pending = ByteBuffer.allocate(samples.getBufferLength() * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < samples.getBufferLength(); i++) pending.putShort(samples.getBuffer()[i]);
            pending.flip();
            return true;
        } catch (JavaLayerException e) { throw new IOException("Invalid MP3 data", e); }
    }

    public AudioFormat getFormat() { return format; }

    @Override public int read() throws IOException { var one = new byte[1]; return read(one, 0, 1) < 0 ? -1 : one[0] & 255; }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        while (!pending.hasRemaining()) if (!decodeFrame()) return -1;
        int count = Math.min(length, pending.remaining());
        pending.get(buffer, offset, count);
        return count;
    }

    @Override public void close() throws IOException {
        try { bitstream.close(); } catch (JavaLayerException e) { throw new IOException(e); }
    }
}
