// Stand-in for Etched's SoundStopListener: told by the sound engine when a sound stops.
package gg.moonflower.etched.api.sound;

public interface SoundStopListener {
    void onStop();
}
