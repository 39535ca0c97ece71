/*
 * Lets a sound channel take PreparedSoundCloudStream audio through the stream's own attachTo
 * method instead of the normal buffer-stream path. The channel keeps the SoundBuffer that call
 * returns. When the channel is destroyed, m_83801_ is called on that buffer and the field is
 * cleared.
 */
package dev.karma.etchedtweaks.mixin.etched;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.SoundBuffer;

import dev.karma.etchedtweaks.compat.etched.PreparedSoundCloudStream;

import java.io.IOException;

import net.minecraft.client.sounds.AudioStream;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Channel.class)
public abstract class SoundCloudChannelMixin {

    /**
     * Null unless attachTo succeeded for this channel, and reset to null by the destroy hook.
     */
    @Unique
    private SoundBuffer etchedtweaks$ownedBuffer;

    @Inject(method = "attachBufferStream", at = @At("HEAD"), cancellable = true)
    private void etchedtweaks$attachPrepared(AudioStream stream, CallbackInfo ci) {
        if (stream instanceof PreparedSoundCloudStream prepared) {
            try {
                this.etchedtweaks$ownedBuffer = prepared.attachTo((Channel) (Object) this);
                ci.cancel();
            } catch (IOException error) {
                // Here cancel was never reached, so the failure leaves attachBufferStream as an
                // unchecked exception.
                throw new IllegalStateException("Could not attach prepared SoundCloud audio", error);
            }
        }
    }

    @Inject(method = "destroy", at = @At("TAIL"))
    private void etchedtweaks$releasePrepared(CallbackInfo ci) {
        if (this.etchedtweaks$ownedBuffer != null) {
            this.etchedtweaks$ownedBuffer.m_83801_();
            // Clearing the field means a second destroy does not call m_83801_ on the same buffer
            // again.
            this.etchedtweaks$ownedBuffer = null;
        }
    }
}
