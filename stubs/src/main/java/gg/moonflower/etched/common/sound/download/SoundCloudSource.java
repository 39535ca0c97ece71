// Stand-in for Etched's SoundCloud source. The system property etched.soundcloud.api points SoundCloud's API
// host at another server, such as the stand-in on this machine.
package gg.moonflower.etched.common.sound.download;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.moonflower.etched.api.record.TrackData;
import gg.moonflower.etched.api.sound.download.SoundDownloadSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SoundCloudSource implements SoundDownloadSource {
    private static final String API = "https://api-v2.soundcloud.com";

    private InputStream get(String url, DownloadProgressListener progressListener, Proxy proxy, int length, boolean jsonRequest) throws IOException {
        var api = System.getProperty("etched.soundcloud.api", API);
        var connection = new URL(url.startsWith(API) ? api + url.substring(API.length()) : url).openConnection(proxy);
        if (jsonRequest) connection.setRequestProperty("Accept", "application/json");
        return connection.getInputStream();
    }

    private <T> T resolve(String uri, DownloadProgressListener progressListener, Proxy proxy, SourceRequest<T> request) throws IOException {
        try (var reader = new InputStreamReader(get(API + "/resolve?url=" + uri, progressListener, proxy, 0, true), StandardCharsets.UTF_8)) {
            return request.process(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    private static TrackData track(JsonObject json) { return new TrackData(json.get("permalink_url").getAsString(), json.get("title").getAsString()); }

    /** A playlist gives itself first, then its tracks. */
    @Override public List<TrackData> resolveTracks(String url, DownloadProgressListener progressListener, Proxy proxy) throws IOException {
        return resolve(url, progressListener, proxy, json -> {
            var tracks = new ArrayList<TrackData>(List.of(track(json)));
            if (json.has("tracks")) for (JsonElement element : json.getAsJsonArray("tracks")) tracks.add(track(element.getAsJsonObject()));
            return tracks;
        });
    }

    @Override public List<URL> resolveUrl(String url, DownloadProgressListener progressListener, Proxy proxy) throws IOException {
        return resolve(url, progressListener, proxy, json -> {
            for (JsonElement element : json.getAsJsonObject("media").getAsJsonArray("transcodings")) {
                var transcoding = element.getAsJsonObject();
                if (!"progressive".equals(transcoding.getAsJsonObject("format").get("protocol").getAsString())) continue;
                try (var reader = new InputStreamReader(get(transcoding.get("url").getAsString(), progressListener, proxy, 0, true), StandardCharsets.UTF_8)) {
                    return List.of(new URL(JsonParser.parseReader(reader).getAsJsonObject().get("url").getAsString()));
                }
            }
            throw new IOException("No progressive stream");
        });
    }

    @Override public boolean isValidUrl(String url) { return url.contains("soundcloud.com"); }
}
