/*
 * Builds an Etched AudioSource for a SoundCloud location by doing all network work up front on the
 * executor from Util.m_183991_: Etched's SoundCloudSource resolves the URLs, the
 * SoundCloudDuration call gives the expected length, and SoundCloudAudio.download writes one file.
 * The returned source opens that file when asked, and closing the stream deletes it.
 */
package dev.karma.etchedtweaks.compat.etched;

import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import gg.moonflower.etched.common.sound.download.SoundCloudSource;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;

/** SoundCloud audio for playback, downloaded whole before it is played. */
public final class SoundCloudClientAudio {
    private SoundCloudClientAudio() {}

    public static CompletableFuture<AudioSource> load(String location, DownloadProgressListener progressListener, Proxy proxy) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A new source is mixed like Etched's own, so it resolves and times out the same way.
                var source = new SoundCloudSource();
                var urls = source.resolveUrl(location, progressListener, proxy);
                // The cast needs the mixin that puts SoundCloudDuration on SoundCloudSource;
                // without it this throws ClassCastException, not IOException.
                var file = SoundCloudAudio.download(urls, proxy, ((SoundCloudDuration) source).etchedtweaks$duration(location, proxy));
                return (AudioSource) () -> open(file);
            } catch (IOException e) { throw new CompletionException(e); }
        }, Util.m_183991_());
    }

    /** The file is deleted once its stream is closed. */
    private static CompletableFuture<InputStream> open(Path file) {
        try {
            return CompletableFuture.completedFuture(new FilterInputStream(Files.newInputStream(file)) {
                @Override public void close() throws IOException { try { super.close(); } finally { Files.deleteIfExists(file); } }
            });
        } catch (IOException e) { return CompletableFuture.failedFuture(e); }
    }
}
