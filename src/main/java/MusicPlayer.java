/*
 * Loads a looping MIDI track from the bundled resource, then starts, stops or frees it on request,
 * while the lifecycle hooks do nothing. The player is built and prefetched once in the
 * constructor, and it is started only when it exists and SaveData.hasSave is set.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
    private Player player;

    public MusicPlayer(GameController host) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/title.mid");
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.prefetch();
            // A loop count of -1 makes the track repeat until it is stopped.
            this.player.setLoopCount(-1);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // The close is attempted even when building the player failed, and any error it
                // raises is ignored.
                in.close();
            } catch (Exception ex) { }
        }
    }

    public void play() {
        if (this.player != null && SaveData.hasSave) {
            try {
                this.player.start();
            } catch (Exception ex) { }
        }
    }

    public void stop() {
        try {
            this.player.stop();
        } catch (Exception ex) { }
    }

    public void onPause() { }

    public void onResume() { }

    public void onLoad() { }

    public void onReset() { }

    public void onEnd() { }

    public final void release() {
        if (this.player != null) {
            try {
                this.player.deallocate();
            } catch (Exception ex) { }
        }
    }
}
