/*
 * Plays short effects and looping background music from four clips built from the sfx resource.
 * currentClip records the last clip started, and each play call stops it first, so one clip plays
 * at a time. The SaveData flags are checked on every play call.
 */
import com.samsung.util.AudioClip;

public class SoundPlayer {
    
    private AudioClip[] clips;
    
    private int currentClip = -1;
    
    
    
    public SoundPlayer(ResourceLoader loader) {
        try {
            Object[] resData = loader.loadResource("sfx");
            // Slots 0 to 2 are effects and slot 3 is background music, all from the resource.
            clips = new AudioClip[4];
            // Each of the four entries must be a byte array; an exception ends the loop and leaves
            // the remaining slots null.
            for (int i = 0; i <= clips.length - 1; ++i) {
                byte[] soundData = null;
                soundData = (byte[]) ((byte[]) resData[i]);
                clips[i] = new AudioClip(1, soundData, 0, soundData.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    
    public void playBackground() {
        if (clips[3] != null && SaveData.musicEnabled) {
            try {
                if (currentClip >= 0) {
                    clips[currentClip].stop();
                }
                // play takes the loop count, then the volume, as playClip passes them, so music
                // loops 20 times at volume 3.
                clips[3].play(20, 3);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Recorded even when music is off, so the next effect stops slot 3 first.
        currentClip = 3;
    }
    
    
    
    public void stopBackground() {
        if (clips[3] != null) {
            clips[3].stop();
        }
    }
    
    
    
    public void playEffectA() {
        playClip(0, 4, 1);
    }
    
    
    
    public void playEffectB() {
        playClip(0, 4, 1);
    }
    
    
    
    public void playEffectC() {
        playClip(0, 4, 1);
    }
    
    
    
    public void playEffectD() {
        playClip(1, 4, 1);
    }
    
    
    
    public void playEffectE() {
        playClip(2, 4, 1);
    }
    
    
    
    /**
     * Only the music slot is stopped; resetting currentClip means the next play call stops nothing
     * first.
     */
    public final void stopAll() {
        if (clips != null && clips[3] != null) {
            clips[3].stop();
        }
        currentClip = -1;
    }
    
    
    
    private void playClip(int index, int volume, int loopCount) {
        if (SaveData.sfxEnabled) {
            try {
                if (currentClip >= 0) {
                    clips[currentClip].stop();
                }
                clips[index].play(loopCount, volume);
            } catch (Exception ex) {}
        }
        // Recorded even when effects are disabled, so the next call still stops this slot.
        currentClip = index;
    }
}
