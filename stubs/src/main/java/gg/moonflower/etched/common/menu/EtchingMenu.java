// Stand-in for Etched's etching table menu: a URL typed in is looked up (cached per URL) and the result slot
// gets the blank disc etched with the URL's tracks.
package gg.moonflower.etched.common.menu;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import gg.moonflower.etched.api.record.TrackData;
import gg.moonflower.etched.api.sound.download.SoundSourceManager;

import java.net.Proxy;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.world.item.ItemStack;

public class EtchingMenu {
    private static final Cache<String, CompletableFuture<TrackData[]>> DATA_CACHE = CacheBuilder.newBuilder().expireAfterAccess(15, TimeUnit.MINUTES).build();
    private final ItemStack disc;
    private String url;
    public CompletableFuture<ItemStack> result;

    public EtchingMenu(ItemStack disc) { this.disc = disc; }

    public void setUrl(String url) { this.url = url; setupResultSlot(); }

    private void setupResultSlot() {
        result = DATA_CACHE.asMap().computeIfAbsent(url, key -> SoundSourceManager.resolveTracks(key, null, Proxy.NO_PROXY)).thenApply(tracks -> {
            var etched = disc.m_41777_();
            // An album's first entry names the album; its tracks follow.
            etched.music = tracks.length > 1 ? Arrays.copyOfRange(tracks, 1, tracks.length) : tracks;
            return etched;
        });
    }
}
