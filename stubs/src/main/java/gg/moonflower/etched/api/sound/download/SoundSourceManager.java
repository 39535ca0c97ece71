// Stand-in for Etched's download manager: the registered sources, and tracks and audio resolved through the
// source that accepts a URL.
package gg.moonflower.etched.api.sound.download;

import gg.moonflower.etched.api.record.TrackData;
import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import gg.moonflower.etched.common.sound.download.SoundCloudSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;

public final class SoundSourceManager {
    private static final List<SoundDownloadSource> SOURCES = List.of(new SoundCloudSource());

    private interface Task<T> { T run() throws IOException; }

    private static <T> CompletableFuture<T> async(Task<T> task) {
        return CompletableFuture.supplyAsync(() -> { try { return task.run(); } catch (IOException e) { throw new UncheckedIOException(e); } }, Util.m_183991_());
    }

    private static SoundDownloadSource source(String url) throws IOException {
        return SOURCES.stream().filter(source -> source.isValidUrl(url)).findFirst().orElseThrow(() -> new IOException("No source for " + url));
    }

    public static CompletableFuture<TrackData[]> resolveTracks(String url, DownloadProgressListener listener, Proxy proxy) {
        return async(() -> source(url).resolveTracks(url, listener, proxy).toArray(TrackData[]::new));
    }

    public static CompletableFuture<AudioSource> getAudioSource(String url, DownloadProgressListener listener, Proxy proxy, AudioSource.AudioFileType type) {
        return async(() -> {
            var location = source(url).resolveUrl(url, listener, proxy).get(0);
            return () -> async(() -> location.openConnection(proxy).getInputStream());
        });
    }
}
