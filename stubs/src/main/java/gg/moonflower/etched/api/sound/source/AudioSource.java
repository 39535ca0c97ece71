// Stand-in for Etched's AudioSource.
package gg.moonflower.etched.api.sound.source;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

public interface AudioSource {
    CompletableFuture<InputStream> openStream();

    enum AudioFileType {
        FILE, STREAM, BOTH;

        public boolean isFile() { return this != STREAM; }
    }
}
