package dev.karma.etchedtweaks.compat.etched;

import java.io.IOException;
import java.net.Proxy;

/** Implemented on Etched's SoundCloud source by its mixin: the track's length as the API gives it. */
public interface SoundCloudDuration {
    /** Milliseconds, or 0 when the API gives no duration. */
    long etchedtweaks$duration(String uri, Proxy proxy) throws IOException;
}
