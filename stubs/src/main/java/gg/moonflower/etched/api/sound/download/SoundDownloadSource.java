// Stand-in for Etched's SoundDownloadSource.
package gg.moonflower.etched.api.sound.download;

import gg.moonflower.etched.api.record.TrackData;
import gg.moonflower.etched.api.util.DownloadProgressListener;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

public interface SoundDownloadSource {
    List<URL> resolveUrl(String url, DownloadProgressListener progressListener, Proxy proxy) throws IOException;
    List<TrackData> resolveTracks(String url, DownloadProgressListener progressListener, Proxy proxy) throws IOException;
    boolean isValidUrl(String url);
}
