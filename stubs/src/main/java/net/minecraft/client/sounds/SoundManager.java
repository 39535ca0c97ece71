// Stand-in for Minecraft's sound manager and engine. A sound is asked for its stream, which is attached to a
// channel; the sound is active until its channel has played everything, then the channel is destroyed and
// the sound's stop listener is told.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.logging.LogUtils;

import gg.moonflower.etched.api.sound.SoundStopListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;

public final class SoundManager {
    private final Map<SoundInstance, Playing> playing = new LinkedHashMap<>();

    private static final class Playing {
        final CompletableFuture<AudioStream> stream;
        Channel channel;

        Playing(CompletableFuture<AudioStream> stream) { this.stream = stream; }
    }

    /**
     * Every sound is kept and asked for its stream; Minecraft's engine first skips a sound whose
     * canPlaySound is false.
     */
    public void play(SoundInstance sound) { playing.put(sound, new Playing(sound.getStream(new SoundBufferLibrary(), new Sound(), false))); }
    public boolean m_120403_(SoundInstance sound) { return playing.containsKey(sound); }
    public Set<SoundInstance> playing() { return Set.copyOf(playing.keySet()); }
    public Channel channel(SoundInstance sound) { var entry = playing.get(sound); return entry == null ? null : entry.channel; }

    public void m_120399_(SoundInstance sound) { var entry = playing.remove(sound); if (entry != null) end(sound, entry); }

    public void tick() {
        for (var entry : new ArrayList<>(playing.entrySet())) {
            var state = entry.getValue();
            try {
                if (state.channel == null) {
                    if (!state.stream.isDone()) continue;
                    state.channel = new Channel();
                    state.channel.attachBufferStream(state.stream.join());
                } else if (!state.channel.tick()) m_120399_(entry.getKey());
            } catch (RuntimeException e) {
                LogUtils.getLogger().error("Sound failed to play", e);
                m_120399_(entry.getKey());
            }
        }
    }

    private static void end(SoundInstance sound, Playing state) {
        if (state.channel != null) state.channel.destroy();
        else state.stream.thenAccept(stream -> { try { stream.close(); } catch (Exception ignored) {} });
        if (sound instanceof SoundStopListener listener) listener.onStop();
    }
}
