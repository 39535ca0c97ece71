// Stand-in for Forge's start of a client with its integrated server: loads the mods on the class path as Forge
// does (mixins applied and checked, @Mod class constructed, event subscribers registered, setup events fired and
// their work run), then, when asked, etches SoundCloud URLs on an etching table and plays each disc in a backpack
// jukebox next to the single player, against the SoundCloud stand-in.
// Arguments: the ids of the other loaded mods, then optionally --soundcloud <data folder> and --etch <url>...
package net.minecraftforge.fml.loading;

import com.mojang.logging.LogUtils;
import com.soundcloud.api.SoundCloudApiServer;

import gg.moonflower.etched.common.item.EtchedMusicDiscItem;
import gg.moonflower.etched.common.menu.EtchingMenu;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedcore.upgrades.jukebox.DiscHandlerRegistry;

public final class Start {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final Item ETCHED_DISC = ForgeRegistries.ITEMS.register(new ResourceLocation("etched", "etched_music_disc"), new EtchedMusicDiscItem());

    public static void main(String[] args) throws Exception {
        List<String> mods = new ArrayList<>(), urls = new ArrayList<>();
        String data = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--soundcloud")) data = args[++i];
            else if (args[i].equals("--etch")) urls.add(args[++i]);
            else mods.add(args[i]);
        }
        load(mods.toArray(String[]::new));
        if (urls.isEmpty()) return;
        try (var api = SoundCloudApiServer.start(Path.of(data))) {
            System.setProperty("etched.soundcloud.api", api.address());
            var player = singlePlayer();
            for (String url : urls) play(player, url);
        }
    }

    private static void play(ServerPlayer player, String url) throws Exception {
        var menu = new EtchingMenu(new ItemStack(ETCHED_DISC));
        menu.setUrl(url);
        ItemStack disc;
        try { disc = menu.result.get(2, TimeUnit.MINUTES); }
        catch (Exception e) { LOGGER.error("Etching {} failed", url, e); return; }
        LOGGER.info("Etched {} with {} track(s)", url, disc.music.length);
        var handler = DiscHandlerRegistry.getHandler(disc);
        if (handler.isEmpty()) { LOGGER.warn("No jukebox upgrade plays Etched discs"); return; }
        var finished = new AtomicBoolean();
        handler.get().playDisc(player.m_284548_(), BlockPos.m_274446_(player.m_20182_()), UUID.randomUUID(), disc, () -> finished.set(true));
        tickUntil(finished::get, TimeUnit.MINUTES.toMillis(10), 50);
        LOGGER.info("The backpack jukebox finished {}", url);
    }

    /** Loads the mods as Forge would, with these other mods present. */
    public static void load(String... otherMods) throws IOException, ReflectiveOperationException, URISyntaxException {
        var mods = new HashSet<>(List.of(otherMods));
        mods.add("etchedtweaks");
        ModList.set(mods);
        FMLJavaModLoadingContext.reset();
        MixinAgent.audit();
        LOGGER.info("Loading mods {}; every mixin applied", mods);
        var subscribers = new ArrayList<Class<?>>();
        for (String name : annotatedClasses()) {
            var type = Class.forName(name);
            if (type.isAnnotationPresent(Mod.class)) { type.getConstructor().newInstance(); LOGGER.info("Constructed {}", type.getAnnotation(Mod.class).value()); }
            else subscribers.add(type);
        }
        for (var type : subscribers) {
            var subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (!List.of(subscriber.value()).contains(Dist.CLIENT)) continue;
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? FMLJavaModLoadingContext.get().getModEventBus() : MinecraftForge.EVENT_BUS).register(type);
        }
        // Setup runs on this thread, one event after the other, each event's queued work right
        // after it; Forge dispatches these events to mods in parallel and runs the queued work
        // later on the main thread.
        for (ParallelDispatchEvent event : List.of(new FMLCommonSetupEvent(), new FMLClientSetupEvent())) {
            FMLJavaModLoadingContext.get().getModEventBus().post(event);
            event.work.forEach(Runnable::run);
        }
        LOGGER.info("Setup done");
    }

    /** Classes of the mod files (the class path roots holding META-INF/mods.toml) marked @Mod or @Mod.EventBusSubscriber. */
    private static List<String> annotatedClasses() throws IOException, URISyntaxException {
        var found = new ArrayList<String>();
        for (URL toml : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml"))) {
            // Only mod roots that are folders are scanned; a mod packed in a jar is skipped,
            // though Forge loads jars too.
            if (!toml.getProtocol().equals("file")) continue;
            var root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                    var reader = new ClassReader(Files.readAllBytes(file));
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod;") || descriptor.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")) found.add(reader.getClassName().replace('/', '.'));
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
        }
        return found;
    }

    /** A single-player world: the integrated server's overworld with the local player, and the client in it. */
    public static ServerPlayer singlePlayer() {
        var level = new ServerLevel(new MinecraftServer());
        var player = new ServerPlayer(level, new Vec3(0.5, 64, 0.5));
        Minecraft.m_91087_().player = player;
        Minecraft.m_91087_().setLevel(new ClientLevel());
        return player;
    }

    /** Ticks the server and the client until the condition holds; false when the time runs out first. */
    public static boolean tickUntil(BooleanSupplier condition, long timeoutMillis, long tickMillis) throws InterruptedException {
        var server = Minecraft.m_91087_().player.m_284548_().m_7654_();
        // Server and client tick in turn on this one thread every tickMillis, where Minecraft runs
        // the integrated server on its own thread.
        for (long end = System.currentTimeMillis() + timeoutMillis; !condition.getAsBoolean(); Thread.sleep(tickMillis)) {
            if (System.currentTimeMillis() > end) return false;
            server.tick();
            Minecraft.m_91087_().tick();
        }
        return true;
    }
}
