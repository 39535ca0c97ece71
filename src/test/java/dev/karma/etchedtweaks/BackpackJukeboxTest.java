/*
 * Drives Etched discs through the Sophisticated Backpacks jukebox path end to end against the
 * loopback SoundCloud API: a handler from DiscHandlerRegistry starts playback for a storage UUID,
 * nearby players receive Playback messages, the client plays the sound, and the completion
 * callback counts finishes in finished. The world, client and API server are statics built once;
 * after each test the server is stopped, a fresh ClientLevel is set and volume overrides are
 * cleared so no state leaks into the next test. Time advances through Start.tickUntil instead of
 * sleeping.
 */
package dev.karma.etchedtweaks;

import static dev.karma.etchedtweaks.SoundCloudTest.DATA;
import static dev.karma.etchedtweaks.SoundCloudTest.TONE;
import static dev.karma.etchedtweaks.SoundCloudTest.TONE_AAC;
import static org.junit.jupiter.api.Assertions.*;

import com.soundcloud.api.SoundCloudApiServer;

import dev.karma.etchedtweaks.compat.etched.EtchedJukeboxNetwork.Playback;
import dev.karma.etchedtweaks.compat.etched.EtchedJukeboxSessions;

import gg.moonflower.etched.api.record.TrackData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Start;
import net.p3pp3rf1y.sophisticatedcore.api.IDiscHandler;
import net.p3pp3rf1y.sophisticatedcore.upgrades.jukebox.DiscHandlerRegistry;
import net.p3pp3rf1y.sophisticatedcore.upgrades.jukebox.ServerStorageSoundHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackpackJukeboxTest {
    static final BlockPos POS = new BlockPos(3, 64, 0);
    static ServerLevel level;
    static Minecraft client = Minecraft.m_91087_();
    /**
     * Incremented by the callback each playDisc call registers, so it counts how many sessions
     * finished.
     */
    AtomicInteger finished = new AtomicInteger();

    @BeforeAll static void startWorld() throws Exception {
        // The property must be set before any lookup, since it is where Etched's SoundCloud
        // requests go.
        System.setProperty("etched.soundcloud.api", SoundCloudApiServer.start(DATA).address());
        Start.load("sophisticatedbackpacks", "sophisticatedcore");
        level = Start.singlePlayer().m_284548_();
    }

    @AfterEach void clear() {
        level.m_7654_().stop();
        client.setLevel(new ClientLevel());
        client.f_91066_.volumes.clear();
    }

    /**
     * Track i is titled "track i", the titles the first test finds in its Now playing log lines.
     */
    static ItemStack disc(String... urls) {
        var disc = new ItemStack(Start.ETCHED_DISC);
        disc.music = new TrackData[urls.length];
        for (int i = 0; i < urls.length; i++) disc.music[i] = new TrackData(urls[i], "track " + i);
        return disc;
    }

    static IDiscHandler<?> handler(ItemStack disc) { return DiscHandlerRegistry.getHandler(disc).orElseThrow(); }

    /**
     * A fresh storage UUID per call keeps each session apart from the others.
     */
    UUID play(ItemStack disc) {
        var storage = UUID.randomUUID();
        handler(disc).playDisc(level, POS, storage, disc, finished::incrementAndGet);
        return storage;
    }

    static Set<SoundInstance> sounds() { return client.m_91106_().playing(); }
    static boolean tickUntil(BooleanSupplier condition) throws InterruptedException { return Start.tickUntil(condition, 30_000, 0); }

    @Test void playsEveryTrackToThePlayerNearbyThenFinishesOnce() throws Exception {
        var log = new ByteArrayOutputStream();
        var err = System.err;
        // stderr is captured for the Now playing lines and restored in finally even when the wait
        // fails.
        System.setErr(new PrintStream(log, true));
        UUID storage;
        try {
            storage = play(disc(TONE, TONE_AAC));
            assertTrue(tickUntil(() -> finished.get() == 1));
        } finally { System.setErr(err); }
        // track 0 must appear and come before track 1, so the disc's tracks play in order.
        assertTrue(log.toString().indexOf("Now playing: track 0") >= 0 && log.toString().indexOf("Now playing: track 0") < log.toString().indexOf("Now playing: track 1"), log.toString());
        assertFalse(ServerStorageSoundHandler.isPlaying(level, storage));
        // Ticking on with a condition that never holds lets any late second completion show up
        // before the count is checked.
        Start.tickUntil(() -> false, 200, 0);
        assertEquals(1, finished.get());
    }

    @Test void stoppingTheStorageStopsTheSessionAndItsSound() throws Exception {
        var storage = play(disc(TONE));
        // Waits until a sound has a channel, meaning playback has really begun, before stopping
        // it.
        assertTrue(tickUntil(() -> sounds().stream().anyMatch(sound -> client.m_91106_().channel(sound) != null)));
        ServerStorageSoundHandler.stopPlayingDisc(level, Vec3.m_82512_(POS), storage);
        assertTrue(tickUntil(() -> sounds().isEmpty()));
        Start.tickUntil(() -> false, 500, 0);
        assertTrue(sounds().isEmpty());
        // An explicit stop ends the session without running the completion callback.
        assertEquals(0, finished.get());
    }

    @Test void listenersLeavingRangeGetAStopAndTheOthersComplete() throws Exception {
        // The player at x=100 gets the first Playback; moved to x=132 before the track ends, it
        // must get a second Playback, while the session still finishes once.
        var other = new ServerPlayer(level, new Vec3(100, 64, 0));
        play(disc(TONE));
        assertFalse(((Playback) other.received.get(0)).disc().m_41619_());
        other.position = new Vec3(132, 64, 0);
        assertTrue(tickUntil(() -> finished.get() == 1));
        assertTrue(((Playback) other.received.get(1)).disc().m_41619_());
    }

    @Test void staleOrForeignReportsAreIgnored() throws Exception {
        // With records muted the local client reports at once, so after the wait only the second
        // player's report is outstanding.
        client.f_91066_.volumes.put(SoundSource.RECORDS, 0F);
        var other = new ServerPlayer(level, new Vec3(5, 64, 0));
        var storage = UUID.randomUUID();
        handler(disc(TONE)).playDisc(level, POS, storage, disc(TONE), finished::incrementAndGet);
        handler(disc(TONE)).playDisc(level, POS, storage, disc(TONE), finished::incrementAndGet);
        // Playing twice on one storage replaces the first session: message 0 carries the replaced
        // session's token and message 2 the current one's.
        var stale = ((Playback) other.received.get(0)).token();
        var current = ((Playback) other.received.get(2)).token();
        Start.tickUntil(() -> false, 200, 0);
        EtchedJukeboxSessions.complete(other, storage, stale);
        // The same player in another ServerLevel of the same server counts for nothing even with
        // the current token; only back in level does its report finish the session.
        new ServerLevel(level.m_7654_()).add(other);
        EtchedJukeboxSessions.complete(other, storage, current);
        assertEquals(0, finished.get());
        level.add(other);
        EtchedJukeboxSessions.complete(other, storage, current);
        assertEquals(1, finished.get());
        other.position = new Vec3(1000, 0, 0);
    }

    @Test void mutedRecordsCompleteAtOnce() {
        client.f_91066_.volumes.put(SoundSource.RECORDS, 0F);
        play(disc(TONE));
        // Two server and client ticks are enough: at zero record volume nothing plays and the
        // session completes with no sound left.
        for (int i = 0; i < 2; i++) { level.m_7654_().tick(); client.tick(); }
        assertEquals(1, finished.get());
        assertTrue(sounds().isEmpty());
    }

    @Test void aFollowedEntityThatDiesEndsPlayback() throws Exception {
        var pig = new Entity(level, new Vec3(2, 64, 0));
        // This overload also takes the entity id to follow; killing the entity must stop the sound
        // without counting as a finish.
        handler(disc(TONE)).playDisc(level, pig.m_20182_(), UUID.randomUUID(), disc(TONE), pig.id, finished::incrementAndGet);
        assertTrue(tickUntil(() -> !sounds().isEmpty()));
        pig.alive = false;
        assertTrue(tickUntil(() -> sounds().isEmpty()));
        assertEquals(0, finished.get());
    }

    @Test void serverStopFinishesEverySession() {
        var first = play(disc(TONE));
        var second = play(disc(TONE_AAC));
        level.m_7654_().stop();
        // Stopping the server finishes each open session exactly once.
        assertEquals(2, finished.get());
        assertFalse(ServerStorageSoundHandler.isPlaying(level, first) || ServerStorageSoundHandler.isPlaying(level, second));
    }

    @Test void unloadingTheClientLevelStopsEveryPlayback() throws Exception {
        play(disc(TONE));
        play(disc(TONE_AAC));
        assertTrue(tickUntil(() -> sounds().size() == 2));
        // Replacing the client level must stop both sounds at once, without any ticking.
        client.setLevel(new ClientLevel());
        assertTrue(sounds().isEmpty());
    }
}
