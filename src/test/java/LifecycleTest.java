/*
 * Checks the MIDlet lifecycle in three ordered tests that share one emulator run and its memory
 * record store. Test 1 changes options, finishes a championship race, adds a score, exits, wipes
 * the in-memory SaveData and restarts to show that all of it comes back from the store. Test 2
 * calls pauseApp mid-race and leaves through the Exit command. Test 3 restarts and checks that
 * destroyApp stops the thread that runs GameController.run.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {
    @Test
    @Order(1)
    void settingsProgressResultsAndScoresSurviveARestart() throws Exception {
        Game.toMainMenu();
        Game.choose("Options", 9);
        Game.okCommand();                                   // Hard
        Game.key(Game.DOWN);
        Game.okCommand();                                   // Music off
        Game.backCommand();
        Game.waitScreen(5, 5000);
        Game.choose("Championship", 21);
        Game.key(Game.DOWN);                           // bike 2
        Game.key(Game.FIRE);
        ChampionshipTest.race(Game.RIGHT);
        Game.waitScreen(22, 5000);
        // These are the race 1 points, kept so they can be compared with what the restart loads.
        int points = SaveData.points[0];
        assertTrue(points > 5000);
        Game.okCommand();
        Game.choose("No", 5);
        SaveData.addHighScore("ACE", 777, 1);          // as the name entry stores one
        Game.choose("Exit", -1);                       // the Exit entry saves and ends the MIDlet

        SaveData.difficulty = 0;                            // a new VM would start with nothing in memory
        SaveData.musicEnabled = true;
        SaveData.playCount = 0;
        SaveData.points[0] = 0;
        SaveData.highScores[0] = 0;
        // These values are set opposite to the saved ones, so the assertions after the restart can
        // only pass if the values are loaded from the store.
        SaveData.championshipOver = 1;
        // This starts the MIDlet again on the same memory record store, as a second launch on the
        // phone would.
        Game.restart();
        Game.key(Game.KEY5);
        Game.waitScreen(5, 5000);
        assertEquals(1, SaveData.difficulty);
        assertFalse(SaveData.musicEnabled);
        assertEquals(1, SaveData.playCount);
        assertEquals(points, SaveData.points[0]);
        Game.choose("High scores", 10);
        assertArrayEquals(new String[] {"ACE", "777"}, Game.rows()[0]);
        Game.backCommand();
        Game.waitScreen(5, 5000);
        Game.choose("Championship", 26);
        assertArrayEquals(new String[] {"Continue", "New game"}, Game.items(), "a championship is under way");
        Game.choose("Continue", 34);
        Game.waitScreen(35, 15000);
        assertEquals(1, Game.scene().getLevelIndexValue(), "race 2 is next");
        assertEquals(2, SaveData.bike, "on bike 2");
    }

    @Test
    @Order(2)
    void pauseAppOpensThePauseMenuAndTheExitCommandEndsTheGame() throws Exception {
        Game.key(Game.FIRE);
        Game.waitScreen(11, 5000);
        Game.waitFor(() -> Game.scene().state == 2, 10000);
        // The race is in its riding phase (scene state 2) when the pause arrives, and the game
        // must open the pause screen, state 12.
        MIDletBridge.getMIDletAccess().pauseApp();
        Game.waitScreen(12, 5000);
        Game.choose("Main menu", 37);
        Game.choose("Yes", 5);
        Game.backCommand();                                  // Exit
        // sMIDlet's static logic field becomes null once the MIDlet has ended.
        Game.waitFor(() -> Game.get(sMIDlet.class, null, "logic") == null, 5000);
    }

    @Test
    @Order(3)
    void destroyAppEndsTheGameLoop() throws Exception {
        // The previous test ended the MIDlet, so a fresh start is needed before there is a loop
        // thread to find.
        Game.restart();
        Thread loop = null;
        // The game loop is found as the thread whose stack contains GameController.run.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) if (e.getClassName().equals("GameController") && e.getMethodName().equals("run")) loop = t;
        }
        assertNotNull(loop);
        // As the phone calls it (the emulator's own destroy also stops its display thread at once).
        ((sMIDlet) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        // The test waits up to 5 s for the loop to end on its own after destroyApp.
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
