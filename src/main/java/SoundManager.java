/*
 * Plays three short effects and one looping MIDI title track, gated by the SaveData sound and
 * music flags, which are read on each call. The constructor loads the effects from entries 0 to 2
 * of the sfx resource and prefetches the track. Any failure is printed and leaves the remaining
 * members unset, which the later null checks tolerate.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {

    private Sound[] sounds;

    private Player music;

    private int currentSfx;

    public SoundManager(ResourceManager resources) {
        InputStream in = null;
        try {
            Object[] sfxData = resources.loadResource("sfx");
            sounds = new Sound[3];
            for (int i = 0; i < sounds.length; i++) {
                sounds[i] = new Sound((byte[]) sfxData[i], 5);
            }
            in = getClass().getResourceAsStream("/title.mid");
            music = Manager.createPlayer(in, "audio/midi");
            music.prefetch();
            // A loop count of -1 repeats the track until stopMusic or release stops it.
            music.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public void playMusic() {
        if (music == null) {
            return;
        }
        if (!SaveData.musicEnabled) {
            return;
        }
        try {
            music.start();
        } catch (Exception e) {
        }
    }

    public void stopMusic() {
        if (music == null) {
            return;
        }
        try {
            music.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Indices 0 to 2 match the three effects built in the constructor; the first, default and
     * start sounds all share index 0.
     */
    public void playFirstSound() {
        playSound(0);
    }

    public void playDefaultSound() {
        playSound(0);
    }

    public void playStartSound() {
        playSound(0);
    }

    public void playSecondSound() {
        playSound(1);
    }

    public void playThirdSound() {
        playSound(2);
    }

    public final void release() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
            }
            music.deallocate();
        }
    }

    private void playSound(int index) {
        if (SaveData.soundEnabled) {
            try {
                // Checks the last requested effect and stops it when its state is 0, before the
                // new one starts.
                if (sounds[currentSfx] != null && sounds[currentSfx].getState() == 0) {
                    sounds[currentSfx].stop();
                }
                if (sounds[index] != null) {
                    sounds[index].play(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Updated even when sound is disabled, so the next call checks whichever effect was last
        // requested.
        currentSfx = index;
    }
}
