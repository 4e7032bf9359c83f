import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PracticeTest {
    @Test
    void aPracticeRaceRunsToItsTimeOnEachTrack() throws Exception {
        Game.toMainMenu();
        String[] tracks = {"Dusty Valley", "Mud Creek", "Green Hills"};
        for (int t = 0; t < 3; t++) {
            Game.choose("Practice", 24);
            assertArrayEquals(tracks, Game.items());
            Game.choose(tracks[t], 21);
            Game.key(Game.FIRE);
            Game.waitScreen(35, 15000);
            assertEquals(t, Game.scene().getLevelIndexValue());
            Game.key(Game.FIRE);
            Game.waitScreen(11, 5000);
            Game.holdInRace(Game.RIGHT);
            Game.waitScreen(25, 90000);
            Game.release(Game.RIGHT);
            assertEquals("Your time", Game.title());
            assertEquals("You", Game.rows()[0][0]);
            assertTrue(Game.rows()[0][1].matches("00:[1-5]\\d\\.\\d"), Game.rows()[0][1]);
            Game.left();
            Game.waitScreen(33, 5000);
            Game.choose("No", 5);
        }
    }
}
