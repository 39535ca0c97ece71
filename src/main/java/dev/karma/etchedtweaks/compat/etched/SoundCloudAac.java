/*
 * Reads a whole fragmented MP4 file into memory, walks its box tree to find the single AAC track's
 * id, decoder configuration and default sample size, then decodes every sample of each moof, traf
 * and trun through the jaad Decoder into a temporary WAV file. boxes checks each box's bounds, and
 * config walks the MPEG-4 descriptors inside esds. Decoded PCM is capped at MAX_PCM, its duration
 * is checked by SoundCloudAudio.checkDuration, and the 44-byte header is written back once the
 * total is known. The temporary file is deleted on any failure and its path returned on success.
 */
package dev.karma.etchedtweaks.compat.etched;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SoundCloudAac {
    /**
     * 512 MiB of PCM, also the limit used by PreparedSoundCloudStream.
     */
    static final long MAX_PCM = 512L * 1024 * 1024;
    /**
     * start is the header offset, data the first byte after the header, end is exclusive.
     */
    private record Box(String type,int start,int data,int end) {}
    private SoundCloudAac() {}

    /**
     * Reads a big-endian int, the byte order of all MP4 fields.
     */
    private static int integer(byte[] b,int at) throws IOException {
        if (at<0 || at+4>b.length) throw new IOException("Truncated AAC container field");
        return ByteBuffer.wrap(b,at,4).getInt();
    }

    /**
     * Splits a range into sibling boxes; size 1 means a 64-bit size follows and size 0 means the
     * box runs to the range end, e.g. an 8-byte header with size 24 gives data at+8 and end at+24.
     */
    private static List<Box> boxes(byte[] b,int start,int end) throws IOException {
        var result = new ArrayList<Box>();
        for (var at = start; at < end;) {
            if (end-at < 8) throw new IOException("Truncated AAC box header");
            long size = Integer.toUnsignedLong(integer(b,at)); var header = 8;
            if (size == 1) {
                if (end-at < 16) throw new IOException("Truncated AAC extended box");
                size = ByteBuffer.wrap(b,at+8,8).getLong(); header = 16;
            } else if (size == 0) size = end-at;
            // Bounding size by the remaining range keeps it within int for the casts below.
            if (size < header || size > end-at) throw new IOException("Invalid AAC box length");
            result.add(new Box(new String(b,at+4,4,StandardCharsets.US_ASCII),at,
                at+header,at+(int)size));
            at += size;
        }
        return result;
    }

    /**
     * Only direct children are searched and the first match wins.
     */
    private static Box find(byte[] data,Box parent,String type) throws IOException {
        return boxes(data,parent.data,parent.end).stream().filter(box -> box.type.equals(type)).findFirst()
            .orElseThrow(() -> new IOException("AAC container missing " + type));
    }

    /** Returns the exact AudioSpecificConfig from esds, including direct DecoderConfig fallback. */
    private static byte[] config(byte[] b,int at,int end) throws IOException {
        outer: for (; at < end;) {
            // The length takes up to four bytes of 7 bits each, a set high bit meaning another
            // follows, e.g. 0x81 0x05 gives 133.
            int tag = b[at++] & 255, length = 0;
            for (int count = 1;; count++) {
                if (at >= end || count > 4) throw new IOException("Invalid AAC descriptor");
                var value = b[at++] & 255; length = length << 7 | value & 127;
                if ((value & 128) != 0) continue;
                if (length > end-at) throw new IOException("Truncated AAC descriptor");
                if (tag == 5) return Arrays.copyOfRange(b,at,at+length);
                if (tag == 3) { // ES_Descriptor: walk optional fields to its DecoderConfig child.
                    if (length < 3) throw new IOException("Invalid AAC ES descriptor");
                    // The flags byte follows the 2-byte ES_ID, and optional fields follow the
                    // flags.
                    var flags = b[at + 2] & 255; var child = at + 3;
                    if ((flags & 128) != 0) child += 2; // dependsOn_ES_ID
                    if ((flags & 64) != 0) { if (child >= at + length) throw new IOException("Invalid AAC URL descriptor"); child += 1 + (b[child] & 255); }
                    if ((flags & 32) != 0) child += 2; // OCR_ES_ID
                    return config(b, child, at + length);
                }
                // A DecoderConfigDescriptor has 13 fixed bytes before its child descriptors.
                if (tag == 4) return config(b,at+13,at+length);
                // Any other tag is skipped whole.
                at += length; continue outer;
            }
        }
        throw new IOException("AAC AudioSpecificConfig not found");
    }

    /** Decodes an unencrypted fragmented MP4 AAC stream to 16-bit PCM WAV. */
    public static Path decode(Path input, long expectedMillis) throws IOException {
        var bytes = Files.readAllBytes(input);
        var top = boxes(bytes,0,bytes.length);
        var moov = top.stream().filter(box -> box.type.equals("moov")).findFirst()
            .orElseThrow(() -> new IOException("AAC initialization segment is missing"));
        var track = find(bytes,moov,"trak");
        var tkhd = find(bytes,track,"tkhd");
        // A version 1 tkhd has 64-bit times, so track_ID sits at offset 20 instead of 12.
        int trackId = integer(bytes,tkhd.data + ((bytes[tkhd.data] & 255) == 1 ? 20 : 12));
        var stsd = find(bytes,find(bytes,find(bytes,find(bytes,track,"mdia"),"minf"),"stbl"),
            "stsd");
        // Skips the full-box version/flags and the entry count.
        var entries = boxes(bytes,stsd.data+8,stsd.end);
        if (entries.size() != 1 || !entries.get(0).type.equals("mp4a")) {
            throw new IOException("Only unencrypted AAC audio is supported");
        }
        var sample = entries.get(0);
        // An mp4a sample entry has 28 fixed bytes before its child boxes.
        var esds = boxes(bytes,sample.data+28,sample.end).stream().filter(box->box.type.equals("esds"))
            .findFirst().orElseThrow(() -> new IOException("AAC decoder configuration missing"));
        Decoder codec;
        // Skips the esds version/flags word.
        try { codec = new Decoder(config(bytes, esds.data+4, esds.end)); }
        catch (Exception exception) { throw new IOException("Unsupported AAC configuration", exception); }
        var trex = boxes(bytes,find(bytes,moov,"mvex").data,find(bytes,moov,"mvex").end);
        int defaultSize = 0;
        for (var box : trex) {
            // In trex, track_ID is at offset 4 and default_sample_size at 16; this is the fallback
            // when tfhd gives none.
            if (box.type.equals("trex") && integer(bytes,box.data+4) == trackId) defaultSize = integer(bytes,box.data+16);
        }
        Path output = Files.createTempFile("etchedtweaks-aac-",".wav");
        // The output format is taken from the first decoded frame.
        boolean complete = false; long pcm = 0; int rate = 0, channels = 0, bits = 0, frames = 0;
        // Little-endian samples match the WAV layout written below.
        var block = new SampleBuffer(); block.setBigEndian(false);
        try (var wav = new RandomAccessFile(output.toFile(),"rw")) {
            wav.write(new byte[44]);
            for (var moof : top) {
                if (!moof.type.equals("moof")) continue;
                for (var traf : boxes(bytes,moof.data,moof.end)) {
                    if (!traf.type.equals("traf")) continue;
                    var tfhd = find(bytes,traf,"tfhd");
                    // tfhd flags: 1 base data offset, 2 sample description index, 8 default
                    // duration, 16 default size; without flag 1 offsets are relative to the moof
                    // start.
                    int flags = integer(bytes,tfhd.data) & 0xffffff;
                    if (integer(bytes,tfhd.data+4) != trackId) throw new IOException("Unexpected additional AAC track");
                    int at = tfhd.data+8; long base = moof.start;
                    if ((flags & 1) != 0) { base = ByteBuffer.wrap(bytes,at,8).getLong(); at += 8; }
                    if ((flags & 2) != 0) at += 4; if ((flags & 8) != 0) at += 4;
                    int trackDefault = defaultSize;
                    if ((flags & 16) != 0) { trackDefault = integer(bytes,at); at += 4; }
                    long cursor = -1;
                    for (var run : boxes(bytes,traf.data,traf.end)) {
                        if (!run.type.equals("trun")) continue;
                        // trun flags: 1 data offset, 4 first-sample flags, then per sample 256
                        // duration, 512 size, 1024 flags, 2048 composition offset.
                        int runFlags = integer(bytes,run.data) & 0xffffff,count=integer(bytes,run.data+4), p = run.data+8;
                        if (count<0 || count>1_000_000) throw new IOException("Invalid AAC sample count");
                        if ((runFlags&1)!=0) { cursor = base + integer(bytes,p); p +=4; }
                        // Without a data offset, samples start at the first mdat after this moof,
                        // or continue from the previous run in the same traf.
                        if ((runFlags&4)!=0) p +=4; if (cursor<0) cursor = top.stream().filter(box -> box.type.equals("mdat") && box.start >= moof.end).findFirst().orElseThrow(() -> new IOException("AAC media data missing")).data;
                        for (var index = 0; index < count; index++) {
                            if ((runFlags&256)!=0) p+=4; int size = trackDefault;
                            if ((runFlags&512)!=0) { size = integer(bytes,p); p+=4; }
                            if ((runFlags&1024)!=0) p+=4; if ((runFlags&2048)!=0) p+=4;
                            if (p>run.end || size<=0 || cursor<0 || cursor+size>bytes.length) throw new IOException("Truncated AAC sample");
                            long sampleStart = cursor, sampleEnd = cursor + size;
                            // Every sample must lie entirely inside one mdat payload.
                            if (top.stream().noneMatch(box -> box.type.equals("mdat") && sampleStart >= box.data && sampleEnd <= box.end)) throw new IOException("AAC sample lies outside media data");
                            try { codec.decodeFrame(Arrays.copyOfRange(bytes,(int) sampleStart,(int) sampleEnd), block); }
                            catch (Exception exception) { throw new IOException("AAC frame failed validation", exception); }
                            if (frames==0) { rate=block.getSampleRate(); channels=block.getChannels(); bits=block.getBitsPerSample(); }
                            // Later frames must keep the first frame's rate and channel count.
                            if (rate<=0 || channels<1 || channels>2 || bits != 16 || rate != block.getSampleRate() || channels != block.getChannels()) throw new IOException("Unsupported changing AAC output format");
                            pcm += block.getData().length; if (pcm > MAX_PCM) throw new IOException("Decoded SoundCloud audio exceeds 512 MiB");
                            wav.write(block.getData()); cursor += size; frames++;
                        }
                    }
                }
            }
            if (frames == 0 || pcm == 0) throw new IOException("No AAC audio samples");
            // Duration in milliseconds is pcm*1000/(rate*channels*2), e.g. 176400 bytes at 44100
            // Hz stereo give 1000.
            SoundCloudAudio.checkDuration(pcm * 1000.0 / (rate*channels*2), expectedMillis);
            var header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int)pcm+36).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            header.putInt(16).putShort((short)1).putShort((short)channels).putInt(rate).putInt(rate*channels*2).putShort((short)(channels*2)).putShort((short)16);
            header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int)pcm);
            // complete is set only after the header is written, so the finally keeps the file.
            wav.seek(0); wav.write(header.array()); complete = true;
            return output;
        } finally { if (!complete) Files.deleteIfExists(output); }
    }
}
