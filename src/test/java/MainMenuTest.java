/*
 * Walks the main menu and its sub-screens through the emulator in four ordered tests that continue
 * from one another's screen. The tests cover the seven entries and the screen size, the cursor
 * wrapping and being kept on return, options that take effect at once and are written to the
 * record store, and the Help and About texts with scrolling. Each test starts where the last one
 * left the controller, in the main menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainMenuTest {
    @Test
    @Order(1)
    void startUpReachesTheMainMenuWithItsSevenEntries() throws Exception {
        GameController gc = Game.start();
        assertEquals(4, gc.state);
        Game.key(Game.KEY5);
        Game.waitScreen(5, 5000);
        assertEquals("Main menu", Game.title());
        assertArrayEquals(new String[] {"Practice", "Championship", "Options", "High scores", "Help", "About", "Exit"},
                Game.items());
        // The canvas has the device's full 176x220 screen.
        assertEquals(176, gc.canvas.getWidth());
        assertEquals(220, gc.canvas.getHeight());
    }

    @Test
    @Order(2)
    void upAndDownWrapAndTheCursorIsKeptOnReturn() throws Exception {
        assertEquals(0, Game.selected());
        Game.key(Game.UP);
        // UP on the first entry wraps to the last one, index 6.
        assertEquals(6, Game.selected());
        Game.key(Game.DOWN);
        assertEquals(0, Game.selected());
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        assertEquals("Options", Game.items()[Game.selected()]);
        Game.okCommand();
        Game.waitScreen(9, 5000);
        Game.backCommand();
        Game.waitScreen(5, 5000);
        // After returning from Options, the cursor is still on index 2.
        assertEquals(2, Game.selected());
    }

    @Test
    @Order(3)
    void optionsToggleAtOnceAndLeavingSavesThem() throws Exception {
        Player music = (Player) Game.get(SoundManager.class, Game.controller.sound, "music");
        assertEquals(Player.STARTED, music.getState());
        Game.choose("Options", 9);
        assertArrayEquals(new String[] {"Difficulty", "Music", "Sound FX"}, Game.items());
        // The OK command toggles the selected option at once, without leaving the screen.
        Game.okCommand();
        assertEquals(1, SaveData.difficulty, "Easy -> Hard");
        Game.key(Game.DOWN);
        Game.okCommand();
        assertFalse(SaveData.musicEnabled);
        assertNotEquals(Player.STARTED, music.getState(), "the music stops at once");
        Game.okCommand();
        assertEquals(Player.STARTED, music.getState(), "and starts again");
        // This toggles the music off again, which is the value that must be saved.
        Game.okCommand();
        Game.key(Game.DOWN);
        Game.okCommand();
        assertFalse(SaveData.soundEnabled);
        Game.backCommand();
        Game.waitScreen(5, 5000);
        // The in-memory values are reset so that only loadGame can bring back the saved ones.
        SaveData.difficulty = 0;
        SaveData.musicEnabled = true;
        SaveData.soundEnabled = true;
        SaveData.loadGame();                           // what the record store holds
        assertEquals(1, SaveData.difficulty);
        assertFalse(SaveData.musicEnabled);
        assertFalse(SaveData.soundEnabled);
    }

    /**
     * The key is held for 400 ms rather than tapped, and then scrollPosition is read back.
     */
    static int scrolled(int key) throws Exception {
        Game.display.keyPressed(key);
        Thread.sleep(400);
        Game.display.keyReleased(key);
        Thread.sleep(100);
        return (Integer) Game.field("scrollPosition");
    }

    @Test
    @Order(4)
    void helpAndAboutShowTheirTextScrollAndGoBack() throws Exception {
        Game.choose("Help", 7);
        assertEquals("Help", Game.title());
        String[] help = (String[]) Game.field("detailLines");
        assertEquals("RIGHT: speed up", help[0]);
        int down = scrolled(Game.DOWN);
        assertTrue(down > 0, "DOWN scrolls");
        assertTrue(scrolled(Game.UP) < down, "UP scrolls back");
        Game.backCommand();
        Game.waitScreen(5, 5000);
        Game.choose("About", 8);
        assertEquals("About", Game.title());
        assertEquals("Version 1.0", ((String[]) Game.field("detailLines"))[1]);
        Game.backCommand();
        Game.waitScreen(5, 5000);
        // On return, the cursor stays on About.
        assertEquals("About", Game.items()[Game.selected()]);
    }
}
