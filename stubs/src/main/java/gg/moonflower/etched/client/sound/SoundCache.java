// Stand-in for Etched's SoundCache: hands the request on to the download manager without a proxy.
package gg.moonflower.etched.client.sound;

import gg.moonflower.etched.api.sound.download.SoundSourceManager;
import gg.moonflower.etched.api.sound.source.AudioSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;

import java.net.Proxy;
import java.util.concurrent.CompletableFuture;

public final class SoundCache {
    public static CompletableFuture<AudioSource> getAudioStream(String url, DownloadProgressListener listener, AudioSource.AudioFileType type) {
        return SoundSourceManager.getAudioSource(url, listener, Proxy.NO_PROXY, type);
    }
}
