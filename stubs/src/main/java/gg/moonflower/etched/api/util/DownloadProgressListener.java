// Stand-in for Etched's DownloadProgressListener.
package gg.moonflower.etched.api.util;

public interface DownloadProgressListener {
    default void progressStartLoading() {}
    default void onSuccess() {}
    default void onFail() {}
}
