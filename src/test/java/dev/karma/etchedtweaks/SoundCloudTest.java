/*
 * Tests the SoundCloud support against SoundCloudApiServer, a loopback HTTP server over
 * src/test/resources/soundcloud, whose DATA, TONE and TONE_AAC other test classes reuse. Some
 * tests aim the etched.soundcloud.api property at a closed or stalled server on purpose, so every
 * test that needs the real data points it back itself and pointAtApi also runs after each test.
 * Covered are URL checks and track lookup, the etching menu's download and retry, playback through
 * the sound engine, transcoding choice and playlist reading in SoundCloudAudio.resolve, AAC
 * decoding errors, PreparedSoundCloudStream's channel choice and close, and the request timeout.
 */
package dev.karma.etchedtweaks;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.soundcloud.api.SoundCloudApiServer;

import dev.karma.etchedtweaks.compat.etched.PreparedSoundCloudStream;
import dev.karma.etchedtweaks.compat.etched.SoundCloudAac;
import dev.karma.etchedtweaks.compat.etched.SoundCloudAudio;

import gg.moonflower.etched.api.record.TrackData;
import gg.moonflower.etched.api.sound.AbstractOnlineSoundInstance;
import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import gg.moonflower.etched.client.sound.EmptyAudioStream;
import gg.moonflower.etched.common.menu.EtchingMenu;
import gg.moonflower.etched.common.sound.download.SoundCloudSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.Start;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SoundCloudTest {
    static final Path DATA = Path.of("src/test/resources/soundcloud");
    /**
     * TONE_AAC carries share query parameters, and resolveTracks must accept it and keep it
     * unchanged as the TrackData location.
     */
    static final String TONE = "https://soundcloud.com/etched/tone", TONE_AAC = "https://soundcloud.com/etched/tone-aac?si=share&utm_source=clipboard";
    static SoundCloudApiServer api;

    @BeforeAll static void startApi() throws IOException { api = SoundCloudApiServer.start(DATA); }
    @AfterEach void pointAtApi() { System.setProperty("etched.soundcloud.api", api.address()); }

    @Test void lookupsTakeWholeUrlsOfStreamableSoundCloudTracksAndAlbumsOnly() throws Exception {
        pointAtApi();
        var source = new SoundCloudSource();
        for (var url : List.of("https://soundcloud.com/a", "http://m.soundcloud.com/a")) assertTrue(source.isValidUrl(url), url);
        // Look-alike hosts, a host hidden behind userinfo, other schemes, null and unparsable text
        // must all be refused.
        for (var url : Arrays.asList(null, "https://evilsoundcloud.com/a", "https://soundcloud.com.evil.net/a", "https://soundcloud.com@evil.net/a", "ftp://soundcloud.com/a", "not a url")) assertFalse(source.isValidUrl(url), url);
        assertEquals(List.of(new TrackData(TONE_AAC, "Tone AAC")), source.resolveTracks(TONE_AAC, null, Proxy.NO_PROXY));
        // Each of these three entries in the API data must make the lookup fail with IOException.
        for (var url : List.of("https://soundcloud.com/etched/private", "https://soundcloud.com/etched/sets/mix", "https://soundcloud.com/etched")) {
            assertThrows(IOException.class, () -> source.resolveTracks(url, null, Proxy.NO_PROXY), url);
        }
    }

    @Test void etchingTestDownloadsEveryTrackAndRetriesFailedLookups() throws Exception {
        var menu = new EtchingMenu(new ItemStack(Start.ETCHED_DISC));
        pointAtApi();
        menu.setUrl("https://soundcloud.com/etched/sets/tones");
        // The set expands to both tone tracks in order; result is a future the test waits on for
        // up to 30 s.
        assertArrayEquals(new TrackData[] {new TrackData(TONE, "Tone"), new TrackData(TONE_AAC, "Tone AAC")}, menu.result.get(30, TimeUnit.SECONDS).music);
        menu.setUrl("https://soundcloud.com/etched/preview");
        // The preview's audio is shorter than its API duration, so checkDuration's message must
        // surface in the future's failure.
        assertTrue(assertThrows(ExecutionException.class, () -> menu.result.get(30, TimeUnit.SECONDS)).getMessage().contains("only a preview"));

        // Starting and at once closing a server gives an address with nothing listening, so the
        // next lookup fails; after pointing back, the same URL must succeed, so a failed lookup is
        // retried rather than kept.
        try (var gone = SoundCloudApiServer.start(DATA)) { System.setProperty("etched.soundcloud.api", gone.address()); }
        menu.setUrl(TONE);
        assertThrows(ExecutionException.class, () -> menu.result.get(30, TimeUnit.SECONDS));
        pointAtApi();
        menu.setUrl(TONE);
        assertArrayEquals(new TrackData[] {new TrackData(TONE, "Tone")}, menu.result.get(30, TimeUnit.SECONDS).music);
    }

    static AbstractOnlineSoundInstance record(String url, DownloadProgressListener listener) {
        return new AbstractOnlineSoundInstance(url, false, listener, AudioSource.AudioFileType.FILE) {};
    }

    @Test void recordsPlayTheWholeTrackFromOneStaticBufferFreedWithTheChannel() throws Exception {
        pointAtApi();
        Start.singlePlayer();
        var sounds = Minecraft.m_91087_().m_91106_();
        for (var url : List.of(TONE, TONE_AAC)) {
            var sound = record(url, new DownloadProgressListener() {});
            sounds.play(sound);
            assertTrue(Start.tickUntil(() -> sounds.channel(sound) != null, 30_000, 0));
            var channel = sounds.channel(sound);
            // A null stream means the audio was put into one static buffer, and the tone must come
            // out with a single channel.
            assertTrue(channel.stream == null && channel.buffer.format.getChannels() == 1, url);
            // 88200 bytes is one second of 16-bit samples at 44100 Hz on one channel, so the
            // buffer must hold the tone's 3 s to within 0.1 s.
            assertEquals(3.0, channel.buffer.alBuffer.remaining() / 88200.0, 0.1, url);
            assertTrue(Start.tickUntil(() -> !sounds.m_120403_(sound), 30_000, 0));
            // Once the sound ends its channel must be destroyed and the buffer's copy freed.
            assertTrue(channel.destroyed && channel.buffer.alBuffer == null, url);
        }
        var failed = new AtomicBoolean();
        // A missing track must call onFail and still get a channel, playing EmptyAudioStream.
        var missing = record("https://soundcloud.com/etched/missing", new DownloadProgressListener() { @Override public void onFail() { failed.set(true); } });
        sounds.play(missing);
        assertTrue(Start.tickUntil(() -> sounds.channel(missing) != null, 30_000, 0));
        assertSame(EmptyAudioStream.INSTANCE, sounds.channel(missing).stream);
        assertTrue(failed.get());
    }

    @Test void resolvePrefersProgressiveMp3ThenHlsAndSkipsEncryptedStreams() throws Exception {
        SoundCloudAudio.Fetcher fetcher = (url, json) -> new ByteArrayInputStream((json ? "{\"url\":\"http://cdn.test/" + url + "/list.m3u8\"}"
            : "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:1,\nseg0.m4s\n#EXT-X-ENDLIST\n").getBytes());
        var mp4 = "'audio/mp4; codecs=\"mp4a.40.2\"'";
        // These rank 3, 2, 0 and 1, so url 2, the progressive MP3, wins and its stream URL comes
        // back without reading the playlist.
        var all = "{media:{transcodings:[{url:0,format:{protocol:'ctr-encrypted-hls',mime_type:'audio/mpeg'}},{url:1,format:{protocol:hls,mime_type:" + mp4
            + "}},{url:2,format:{protocol:progressive,mime_type:'audio/mpeg'}},{url:3,format:{protocol:hls,mime_type:'audio/mpeg'}}]}}";
        assertEquals(List.of(new URL("http://cdn.test/2/list.m3u8")), SoundCloudAudio.resolve(JsonParser.parseString(all).getAsJsonObject(), fetcher));
        var aac = "{media:{transcodings:[{url:0,format:{protocol:'cbc-encrypted-hls',mime_type:'audio/mpeg'}},{url:1,format:{protocol:hls,mime_type:" + mp4 + "}}]}}";
        assertEquals(List.of(new URL("http://cdn.test/1/init.mp4"), new URL("http://cdn.test/1/seg0.m4s")), SoundCloudAudio.resolve(JsonParser.parseString(aac).getAsJsonObject(), fetcher));
        var encrypted = "{media:{transcodings:[{url:0,format:{protocol:'ctr-encrypted-hls',mime_type:" + mp4 + "}}]}}";
        // The only transcoding ranks 3, so resolve throws before fetching anything.
        assertThrows(IOException.class, () -> SoundCloudAudio.resolve(JsonParser.parseString(encrypted).getAsJsonObject(), fetcher));
    }

    @Test void aacDecodingRefusesTruncatedOrForeignInput() throws Exception {
        var aac = new ByteArrayOutputStream();
        for (var part : List.of("init.mp4", "seg0.m4s", "seg1.m4s", "seg2.m4s")) aac.write(Files.readAllBytes(DATA.resolve("stream/tone-aac/" + part)));
        // Dropping the last 100 bytes of the joined init and segments must fail decoding, as must
        // passing an MP3 file.
        var truncated = Files.write(Files.createTempFile("truncated", ".mp4"), Arrays.copyOf(aac.toByteArray(), aac.size() - 100));
        try {
            assertThrows(IOException.class, () -> SoundCloudAac.decode(truncated, 0));
            assertThrows(IOException.class, () -> SoundCloudAac.decode(DATA.resolve("stream/tone.mp3"), 0));
        } finally { Files.delete(truncated); }
    }

    @Test void preparedStreamsKeepTheFirstChannelWhenNotStereoAndRefuseReadsAfterClose() throws Exception {
        // Two stereo frames of little-endian 16-bit samples: left 1 and 3, right 2 and 4.
        var frames = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1).putShort((short) 2).putShort((short) 3).putShort((short) 4).array();
        var wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(frames), new AudioFormat(44100, 16, 2, true, false), 2), AudioFileFormat.Type.WAVE, wav);
        // With both flags false the result must be mono keeping the first channel: 4 bytes holding
        // samples 1 and 3.
        var stream = PreparedSoundCloudStream.prepare(new ByteArrayInputStream(wav.toByteArray()), false, false);
        var pcm = stream.m_7118_(100);
        assertEquals(List.of(1, 1, (short) 1, (short) 3), List.of(stream.m_6206_().getChannels(), pcm.remaining() / 4, pcm.getShort(), pcm.getShort()));
        stream.close();
        assertThrows(IOException.class, () -> stream.m_7118_(1));
    }

    @Test void aStalledConnectionTimesOut() throws Exception {
        // The socket is never accepted or answered, so the request hangs; the lookup must end with
        // SocketTimeoutException after at least 29 s, in line with a read timeout of about 30 s.
        try (var stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("etched.soundcloud.api", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + stalled.getLocalPort());
            long start = System.nanoTime();
            assertThrows(SocketTimeoutException.class, () -> new SoundCloudSource().resolveTracks(TONE, null, Proxy.NO_PROXY));
            assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(29));
        }
    }
}
