// Stand-in for Etched's WaveDataReader: hands WAV parsing on to javax.sound.sampled.
package gg.moonflower.etched.api.util;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class WaveDataReader {
    public static AudioInputStream getAudioInputStream(InputStream input) throws UnsupportedAudioFileException, IOException { return AudioSystem.getAudioInputStream(input); }
}
