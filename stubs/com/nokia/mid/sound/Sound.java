package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI sound API, which no registry serves and the emulator lacks. It keeps
 * the play/stop state the game asks for and plays nothing.
 */
public class Sound {
    // 0 playing, 1 stopped, as the game reads getState
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
