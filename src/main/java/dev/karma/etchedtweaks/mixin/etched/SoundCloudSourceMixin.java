/*
 * Changes how Etched's SoundCloud download source validates, resolves and fetches URLs. Host
 * checks go through SoundCloudAudio.isSoundCloud, and resolution accepts only streamable tracks or
 * album playlists from the SoundCloud resolve API. Codec choice is handed to
 * SoundCloudAudio.resolve. The class adds a duration lookup over the same resolve path and
 * timeouts on connections opened by get. It also test-downloads resolved tracks before
 * resolveTracks returns, so an unplayable track fails there.
 */
package dev.karma.etchedtweaks.mixin.etched;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.karma.etchedtweaks.compat.etched.SoundCloudAudio;
import dev.karma.etchedtweaks.compat.etched.SoundCloudDuration;

import gg.moonflower.etched.api.record.TrackData;
import gg.moonflower.etched.api.sound.download.SoundDownloadSource;
import gg.moonflower.etched.api.util.DownloadProgressListener;
import gg.moonflower.etched.common.sound.download.SourceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "gg.moonflower.etched.common.sound.download.SoundCloudSource", remap = false)
public abstract class SoundCloudSourceMixin implements SoundCloudDuration {

    @Inject(method = "isValidUrl", at = @At("HEAD"), cancellable = true)
    private void etchedtweaks$validateHost(String location, CallbackInfoReturnable<Boolean> cir) {
        // The original check is always replaced, so validity depends only on
        // SoundCloudAudio.isSoundCloud.
        cir.setReturnValue(SoundCloudAudio.isSoundCloud(location));
    }

    /**
     * These stub bodies never run; calls are routed to the target's private methods with the same
     * signatures.
     */
    @Shadow
    private InputStream get(String url, DownloadProgressListener progressListener, Proxy proxy, int length, boolean jsonRequest)
            throws IOException {
        throw new AssertionError();
    }

    @Shadow
    private <T> T resolve(String uri, DownloadProgressListener progressListener, Proxy proxy, SourceRequest<T> request)
            throws IOException {
        throw new AssertionError();
    }

    @Inject(method = "resolve", at = @At("HEAD"), cancellable = true)
    private <T> void etchedtweaks$preserveUrl(String uri, DownloadProgressListener progressListener, Proxy proxy, SourceRequest<T> request,
            CallbackInfoReturnable<T> cir) throws IOException {

        // The whole URI is UTF-8 URL-encoded so its own query characters stay inside the url
        // parameter. Try-with-resources closes the reader and stream on every exit, including the
        // IOExceptions thrown below.
        try (InputStream is = get("https://api-v2.soundcloud.com/resolve?url=" + URLEncoder.encode(uri, StandardCharsets.UTF_8), progressListener, proxy, 0, true);
             InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

            String kind = json.get("kind").getAsString();
            if (!kind.equals("track") && !kind.equals("playlist")) {
                throw new IOException("URL is not a track or album");
            }

            // Accepted shapes are a track with streamable true or a playlist with is_album true; a
            // playlist with is_album false fails with the same message as an unknown kind.
            if (kind.equals("track") && !json.get("streamable").getAsBoolean()) {
                throw new IOException("URL is not streamable");
            }

            if (kind.equals("playlist") && !json.get("is_album").getAsBoolean()) {
                throw new IOException("URL is not a track or album");
            }

            // Setting the return value skips the original resolve, so request.process only sees
            // the JSON from this request.
            cir.setReturnValue(request.process(json));
        }
    }

    @Override
    public long etchedtweaks$duration(String uri, Proxy proxy) throws IOException {
        // Goes through resolve with a null progress listener, giving 0 when the JSON has no
        // duration key.
        return this.<Long>resolve(uri, null, proxy,
                json -> json.has("duration") ? json.get("duration").getAsLong() : 0L);
    }

    @Redirect(method = "get", at = @At(value = "INVOKE", target = "Ljava/net/URL;openConnection(Ljava/net/Proxy;)Ljava/net/URLConnection;"))
    private URLConnection etchedtweaks$timeouts(URL url, Proxy proxy) throws IOException {
        URLConnection connection = url.openConnection(proxy);
        // Fifteen seconds to connect and thirty seconds per read; an unset URLConnection timeout
        // would let a stalled connection block the download indefinitely.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        return connection;
    }

    @Inject(method = "lambda$resolveUrl$1", at = @At("HEAD"), cancellable = true)
    private void etchedtweaks$selectCodec(DownloadProgressListener progressListener, Proxy proxy, JsonObject json,
            CallbackInfoReturnable<List<URL>> cir) throws IOException {
        // The callback lets SoundCloudAudio.resolve make further requests through get, passing the
        // JSON flag and no progress listener.
        cir.setReturnValue(SoundCloudAudio.resolve(json, (url, jsonRequest) -> get(url, null, proxy, 0, jsonRequest)));
    }

    @Inject(method = "resolveTracks", at = @At("RETURN"))
    private void etchedtweaks$validateBeforeEtching(String uri, DownloadProgressListener progressListener, Proxy proxy,
            CallbackInfoReturnable<List<TrackData>> cir) throws IOException {
        List<TrackData> tracks = cir.getReturnValue();

        // Test-download every track; the leading entry is skipped when there are several
        for (int i = tracks.size() > 1 ? 1 : 0; i < tracks.size(); i++) {
            String trackUrl = tracks.get(i).url();
            long duration = this.etchedtweaks$duration(trackUrl, proxy);
            // The test download is deleted at once. An IOException from the duration lookup,
            // resolveUrl or download propagates out of resolveTracks and fails it.
            Files.deleteIfExists(SoundCloudAudio.download(((SoundDownloadSource) (Object) this)
                    .resolveUrl(trackUrl, progressListener, proxy), proxy, duration));
        }
    }
}
