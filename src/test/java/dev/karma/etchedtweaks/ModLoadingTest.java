/*
 * Loads the mod against three sets of other mods to show which parts switch on. With
 * sophisticatedbackpacksetchedintegration present, loading is refused with an
 * IllegalStateException that arrives as the cause of an InvocationTargetException. With only Core,
 * just the SoundCloud fixes start: a notice goes to stderr, no network channel exists and neither
 * event class is on the Forge bus. With Backpacks and Core, the etchedtweaks:etched_jukebox
 * channel exists, Etched discs get EtchedDiscHandler and both classes are registered.
 */
package dev.karma.etchedtweaks;

import static org.junit.jupiter.api.Assertions.*;

import dev.karma.etchedtweaks.compat.etched.EtchedDiscHandler;
import dev.karma.etchedtweaks.compat.etched.EtchedJukeboxClient;
import dev.karma.etchedtweaks.compat.etched.EtchedJukeboxNetwork;
import dev.karma.etchedtweaks.compat.etched.EtchedJukeboxSessions;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.Start;
import net.p3pp3rf1y.sophisticatedcore.upgrades.jukebox.DiscHandlerRegistry;

import org.junit.jupiter.api.Test;

class ModLoadingTest {
    @Test void loadsOnlyWhatTheLoadedModsAllow() throws Exception {
        var refused = assertThrows(InvocationTargetException.class, () -> Start.load("sophisticatedbackpacksetchedintegration", "sophisticatedbackpacks", "sophisticatedcore"));
        assertInstanceOf(IllegalStateException.class, refused.getCause());

        var log = new ByteArrayOutputStream();
        var err = System.err;
        System.setErr(new PrintStream(log, true));
        // stderr is restored in finally so a failing load cannot swallow later output.
        try { Start.load("sophisticatedcore"); } finally { System.setErr(err); }
        assertTrue(log.toString().contains("Etched Tweaks: SoundCloud fixes active; optional Backpacks integration disabled."));
        assertNull(EtchedJukeboxNetwork.CHANNEL);
        assertFalse(MinecraftForge.EVENT_BUS.isRegistered(EtchedJukeboxSessions.class) || MinecraftForge.EVENT_BUS.isRegistered(EtchedJukeboxClient.class));

        Start.load("sophisticatedbackpacks", "sophisticatedcore");
        assertEquals(new ResourceLocation("etchedtweaks", "etched_jukebox"), EtchedJukeboxNetwork.CHANNEL.name);
        assertInstanceOf(EtchedDiscHandler.class, DiscHandlerRegistry.getHandler(new ItemStack(Start.ETCHED_DISC)).orElseThrow());
        assertTrue(MinecraftForge.EVENT_BUS.isRegistered(EtchedJukeboxSessions.class) && MinecraftForge.EVENT_BUS.isRegistered(EtchedJukeboxClient.class));
    }
}
