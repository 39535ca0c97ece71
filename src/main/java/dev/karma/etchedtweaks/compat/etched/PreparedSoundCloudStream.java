/*
 * Decodes a whole WAV or MP3 source into one native-memory buffer of signed 16-bit PCM in the
 * platform's byte order, keeping only the first channel when stereo is false, and serves it as an
 * AudioStream. prepareMp3 writes the decoded MP3 to a temporary little-endian WAV file and passes
 * it to prepare, so both routes share the same format checks and copy. Callers either read it
 * piecewise through m_7118_, which advances the shared buffer position, or hand it whole to a
 * channel with attachTo, which closes the stream. close and the cleaner both free the native
 * allocation, and clearing data makes later reads throw.
 */
package dev.karma.etchedtweaks.compat.etched;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.SoundBuffer;

import gg.moonflower.etched.api.util.Mp3InputStream;
import gg.moonflower.etched.api.util.WaveDataReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.Cleaner;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.system.MemoryUtil;

/** Fully decoded 16-bit PCM audio held in native memory, freed on close or by the cleaner. */
public final class PreparedSoundCloudStream implements AudioStream {
    private static final Cleaner CLEANER = Cleaner.create();
    private final AudioFormat format;
    private final boolean looping;
    /**
     * Its position is the read cursor that m_7118_ advances; close sets it to null.
     */
    private ByteBuffer data;
    private final Cleaner.Cleanable cleanup;

    private PreparedSoundCloudStream(AudioFormat format, ByteBuffer data, boolean looping) {
        this.format = format;
        this.data = data;
        this.looping = looping;
        // The address is captured before registering so the cleanup lambda never references this,
        // which would keep the object reachable and stop the cleaner from ever running.
        var address = MemoryUtil.memAddress(data);
        cleanup = CLEANER.register(this, () -> MemoryUtil.nmemFree(address));
    }

    public static PreparedSoundCloudStream prepare(InputStream source, boolean stereo, boolean looping)
            throws IOException {
        try (var input = WaveDataReader.getAudioInputStream(new BufferedInputStream(source))) {
            var original = input.getFormat();
            var sourceChannels = original.getChannels();
            // With stereo false only channel 0 of each frame is copied, so a 4-byte stereo frame
            // yields 2 output bytes.
            var channels = stereo ? sourceChannels : 1;
            var frames = input.getFrameLength();
            // Computed in long and checked against MAX_PCM before the int cast, e.g. 44100 frames
            // of stereo give 176400 bytes.
            var size = frames * channels * 2L;
            // frames <= 0 also rejects an unknown length, which AudioInputStream reports as -1.
            if (original.getSampleSizeInBits() != 16 || sourceChannels < 1 || sourceChannels > 2
                    || frames <= 0 || size > SoundCloudAac.MAX_PCM) {
                throw new IOException("Unsupported prepared SoundCloud PCM format");
            }
            // The native buffer belongs to this method until the stream is built; the finally
            // frees it on any failure.
            var output = MemoryUtil.memAlloc((int) size).order(ByteOrder.nativeOrder());
            var complete = false;
            try {
                var chunk = new byte[65536];
                var total = 0L;
                for (int read; (read = input.read(chunk)) != -1;) {
                    if (read == 0) throw new IOException("SoundCloud PCM made no read progress");
                    // The conversion loop steps a whole frame at a time, so a read ending
                    // mid-frame is rejected rather than carried over.
                    if (read % (sourceChannels * 2) != 0) {
                        throw new IOException("Unaligned SoundCloud PCM frame");
                    }
                    total += read;
                    // Checking the running total against the declared length keeps writes within
                    // the buffer sized from that length.
                    if (total > frames * sourceChannels * 2L) {
                        throw new IOException("SoundCloud PCM exceeds declared length");
                    }
                    // When no channel is dropped and the source byte order already matches native
                    // order, the bytes are copied unchanged.
                    if (channels == sourceChannels && original.isBigEndian()
                            == (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)) {
                        output.put(chunk, 0, read);
                        continue;
                    }
                    for (int at = 0; at < read; at += sourceChannels * 2) {
                        for (var channel = 0; channel < channels; channel++) {
                            var position = at + channel * 2;
                            // Rebuilds the sample from its two bytes in source order; putShort
                            // then writes it in the buffer's native order.
                            var sample = (short) (original.isBigEndian()
                                ? ((chunk[position] & 255) << 8) | (chunk[position + 1] & 255)
                                : ((chunk[position + 1] & 255) << 8) | (chunk[position] & 255));
                            output.putShort(sample);
                        }
                    }
                }
                // A shorter stream than declared would leave part of the buffer unwritten, so it
                // must match exactly.
                if (total != frames * sourceChannels * 2L) {
                    throw new IOException("Truncated prepared SoundCloud PCM");
                }
                // Sets the limit to the bytes written and rewinds to position 0 for reading.
                output.flip();
                var preparedFormat = new AudioFormat(original.getSampleRate(), 16, channels, true,
                    ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                var stream = new PreparedSoundCloudStream(preparedFormat, output, looping);
                // Set only after the constructor has registered the cleaner, from which point the
                // stream owns the memory.
                complete = true;
                return stream;
            } finally {
                if (!complete) MemoryUtil.memFree(output);
            }
        } catch (UnsupportedAudioFileException exception) {
            throw new IOException("Not a prepared SoundCloud WAV", exception);
        }
    }

    /** Converts one complete decoded MP3 to one in-memory PCM stream, capped at 512 MiB. */
    public static PreparedSoundCloudStream prepareMp3(
            InputStream source, boolean stereo, boolean looping) throws IOException {
        // The temporary WAV is removed in the outer finally, which runs only after prepare has
        // read it completely.
        var wave = Files.createTempFile("etchedtweaks-prepared-mp3-", ".wav");
        try {
            try (var mp3 = new Mp3InputStream(new BufferedInputStream(source));
                    var output = new RandomAccessFile(wave.toFile(), "rw")) {
                var format = mp3.getFormat();
                var channels = format.getChannels();
                var rate = (int) format.getSampleRate();
                if (format.getSampleSizeInBits() != 16 || channels < 1 || channels > 2 || rate <= 0) {
                    throw new IOException("Unsupported decoded SoundCloud MP3 format");
                }
                // Reserves 44 bytes for the header, which is written once the data length is
                // known.
                output.write(new byte[44]);
                var chunk = new byte[65536];
                var total = 0L;
                for (int read; (read = mp3.read(chunk)) != -1;) {
                    // An odd byte count would split a 16-bit sample.
                    if (read == 0 || (read & 1) != 0) {
                        throw new IOException("Invalid decoded MP3 sample block");
                    }
                    total += read;
                    if (total > SoundCloudAac.MAX_PCM) {
                        throw new IOException("Decoded SoundCloud MP3 exceeds 512 MiB");
                    }
                    // Swaps each byte pair so the file holds little-endian samples as WAV
                    // requires.
                    if (format.isBigEndian()) {
                        for (var index = 0; index < read; index += 2) {
                            var sample = chunk[index];
                            chunk[index] = chunk[index + 1];
                            chunk[index + 1] = sample;
                        }
                    }
                    output.write(chunk, 0, read);
                }
                // The total must be whole frames, e.g. 6 bytes of stereo (4-byte frames) is
                // rejected.
                if (total == 0 || total % (channels * 2) != 0) {
                    throw new IOException("Empty or unaligned decoded SoundCloud MP3");
                }
                // Chunk ids "RIFF", "WAVE", "fmt " and "data" as little-endian ints.
                var header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                // The RIFF size is the data length plus the 36 header bytes after the first 8,
                // e.g. 1000 data bytes give 1036.
                header.putInt(0x46464952).putInt((int) total + 36).putInt(0x45564157)
                        .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels);
                header.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2))
                        .putShort((short) 16).putInt(0x61746164).putInt((int) total);
                output.seek(0);
                output.write(header.array());
            }
            // prepare re-validates the header values and does the channel and byte-order
            // conversion.
            return prepare(Files.newInputStream(wave), stereo, looping);
        } finally {
            Files.deleteIfExists(wave);
        }
    }

    public boolean looping() {
        return looping;
    }

    /** Hands the native buffer to the channel and consumes this stream. */
    public SoundBuffer attachTo(Channel channel) throws IOException {
        // If either channel call throws, the SoundBuffer's m_83801_ is called before rethrowing;
        // the finally closes this stream whether or not the calls succeed.
        var soundBuffer = new SoundBuffer(completeData(), format);
        try {
            channel.m_83656_(soundBuffer);
            channel.m_83663_(looping);
            return soundBuffer;
        } catch (RuntimeException failure) {
            soundBuffer.m_83801_();
            throw failure;
        } finally {
            close();
        }
    }

    /** Returns a view of the remaining PCM data. */
    public ByteBuffer completeData() throws IOException {
        if (data == null) throw new IOException("Prepared SoundCloud stream is closed");
        // The duplicate shares memory but has its own position and limit; the order is reset
        // because a duplicate starts big-endian.
        return data.duplicate().order(ByteOrder.nativeOrder());
    }

    @Override public AudioFormat m_6206_() { return format; }

    /**
     * Returns up to amount bytes from the current position and advances data past them, e.g. 100
     * bytes left and amount 4096 gives a 100-byte slice, and an empty slice at the end.
     */
    @Override public ByteBuffer m_7118_(int amount) throws IOException {
        if (amount < 0) throw new IOException("Negative audio read");
        var source = completeData();
        var length = Math.min(amount, source.remaining());
        var slice = source.slice().order(ByteOrder.nativeOrder());
        slice.limit(length);
        data.position(data.position() + length);
        return slice;
    }

    /**
     * clean runs the free at most once, even if the cleaner would otherwise run it later.
     */
    @Override public void close() { data = null; cleanup.clean(); }
}
