/*
 * Turns a SoundCloud track's API JSON into audio on disk. resolve ranks the track's transcodings,
 * fetches the chosen one's URL for a JSON whose url field is the stream, and returns that one URL
 * for a progressive MP3 or else reads it as an HLS playlist and returns the init segment and media
 * segments in order. download concatenates those URLs into one temporary file, looks at its first
 * eight bytes to choose AAC decoding or MP3, and measures the audio so checkDuration can refuse a
 * preview. isSoundCloud is a separate host check on location strings.
 */
package dev.karma.etchedtweaks.compat.etched;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.moonflower.etched.api.util.Mp3InputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class SoundCloudAudio {
    /** Opens a URL, asking for JSON when jsonRequest is set. */
    @FunctionalInterface public interface Fetcher { InputStream fetch(String url, boolean jsonRequest) throws IOException; }
    private static final Pattern MAP_URI = Pattern.compile("URI=\"([^\"]+)\"");
    private SoundCloudAudio() {}

    /** True only for http(s) URLs on soundcloud.com or one of its subdomains. */
    public static boolean isSoundCloud(String location) {
        if (location == null) return false;
        try {
            var uri = new URI(location);
            var scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            var host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https")) && (host.equals("soundcloud.com") || host.endsWith(".soundcloud.com"));
        } catch (URISyntaxException e) { return false; }
    }

    /** 0 progressive MP3, 1 HLS MP3, 2 HLS AAC in fragmented MP4; anything else, encrypted protocols included, is unusable. */
    private static int rank(JsonObject transcoding) {
        var format = transcoding.getAsJsonObject("format");
        String protocol = format.get("protocol").getAsString(), mime = format.get("mime_type").getAsString();
        if (mime.startsWith("audio/mpeg")) return protocol.equals("progressive") ? 0 : protocol.equals("hls") ? 1 : 3;
        // Example ranks: audio/mpeg over progressive is 0 and over hls is 1; audio/mp4;
        // codecs="mp4a.40.2" over hls is 2; ctr-encrypted-hls with either mime is 3.
        return protocol.equals("hls") && mime.startsWith("audio/mp4") && mime.contains("mp4a") ? 2 : 3;
    }

    /** Picks the best transcoding of a track and gives the URLs of its audio in playing order. */
    public static List<URL> resolve(JsonObject track, Fetcher fetcher) throws IOException {
        JsonObject chosen = null;
        // Starting at 3 means a rank-3 transcoding is never chosen, and only a strictly lower rank
        // replaces the choice, so ties keep the first one listed.
        var best = 3;
        for (var element : track.getAsJsonObject("media").getAsJsonArray("transcodings")) {
            var transcoding = element.getAsJsonObject();
            var rank = rank(transcoding);
            if (rank < best) { best = rank; chosen = transcoding; }
        }
        if (chosen == null) throw new IOException("No usable SoundCloud transcoding");
        String stream;
        try (var reader = new InputStreamReader(fetcher.fetch(chosen.get("url").getAsString(), true), StandardCharsets.UTF_8)) {
            stream = JsonParser.parseReader(reader).getAsJsonObject().get("url").getAsString();
        }
        // A progressive MP3 is a single file, so its stream URL is returned without reading any
        // playlist.
        if (best == 0) return List.of(new URL(stream));
        String playlist;
        try (var input = fetcher.fetch(stream, false)) { playlist = new String(input.readAllBytes(), StandardCharsets.UTF_8); }
        // The init segment (#EXT-X-MAP) comes before the segments it applies to; all are relative to the playlist.
        var urls = new ArrayList<URL>();
        var base = URI.create(stream);
        for (var line : playlist.split("\\R")) {
            line = line.strip();
            var map = MAP_URI.matcher(line);
            // A MAP line lacking a URI attribute falls to the next branch and is skipped there
            // because it starts with #, as are other tags and blank lines.
            if (line.startsWith("#EXT-X-MAP:") && map.find()) urls.add(base.resolve(map.group(1)).toURL());
            else if (!line.isEmpty() && !line.startsWith("#")) urls.add(base.resolve(line).toURL());
        }
        if (urls.isEmpty()) throw new IOException("Empty SoundCloud playlist");
        return urls;
    }

    /** Downloads the URLs in order into one file, decoding AAC to WAV. The caller owns and deletes the result. */
    public static Path download(List<URL> urls, Proxy proxy, long expectedMillis) throws IOException {
        // result stays null until a file is handed back, so the finally block deletes raw on every
        // exception; the AAC path deletes raw itself because the WAV is returned instead.
        var raw = Files.createTempFile("etchedtweaks-soundcloud-", ".audio");
        Path result = null;
        try {
            try (var output = Files.newOutputStream(raw)) {
                for (var url : urls) {
                    var connection = url.openConnection(proxy);
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(30_000);
                    // Segments are appended in list order; the 15 s connect and 30 s read timeouts
                    // make a stalled host fail rather than hang.
                    try (var input = connection.getInputStream()) { input.transferTo(output); }
                }
            }
            byte[] head;
            try (var input = Files.newInputStream(raw)) { head = input.readNBytes(8); }
            // Fragmented MP4 opens with an ftyp, styp, moov or moof box; anything else is taken as MP3.
            if (head.length == 8 && Set.of("ftyp", "styp", "moov", "moof").contains(new String(head, 4, 4, StandardCharsets.US_ASCII))) {
                var wav = SoundCloudAac.decode(raw, expectedMillis);
                Files.deleteIfExists(raw);
                return result = wav;
            }
            try (var mp3 = new Mp3InputStream(new BufferedInputStream(Files.newInputStream(raw)))) {
                var format = mp3.getFormat();
                long bytes = 0;
                var chunk = new byte[65536];
                for (int read; (read = mp3.read(chunk)) != -1;) bytes += read;
                // The whole file is decoded just to count PCM bytes, and 16-bit samples are
                // assumed: at 44100 Hz stereo that is 176400 bytes a second, so 529200 bytes gives
                // 3000 ms.
                checkDuration(bytes * 1000.0 / (format.getSampleRate() * format.getChannels() * 2), expectedMillis);
            }
            return result = raw;
        } finally { if (result == null) Files.deleteIfExists(raw); }
    }

    /** Audio more than 2 s shorter than the API's duration is a preview, not the track. */
    public static void checkDuration(double actualMillis, long expectedMillis) throws IOException {
        // A zero or negative expected duration skips the check; with 30000 ms expected, 29000 ms
        // passes and 27000 ms throws.
        if (expectedMillis > 0 && actualMillis < expectedMillis - 2000) {
            throw new IOException("SoundCloud gave " + Math.round(actualMillis) + " ms of a " + expectedMillis + " ms track: only a preview is available");
        }
    }
}
