/*
 * Runs one practice race on each of the three tracks, holding RIGHT until the time screen appears.
 * On the mud track, it checks that the bike's speed on a mud tile stays well below its top speed
 * on plain ground. After each race it checks the time shown and goes back to the main menu for the
 * next track.
 */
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
            // The track's list position matches the scene's level index.
            assertEquals(t, Game.scene().getLevelIndexValue());
            Game.key(Game.FIRE);
            Game.waitScreen(11, 5000);
            Game.holdInRace(Game.RIGHT);
            Rider player = ((Rider[]) Game.get(RaceScene.class, Game.scene(), "cars"))[0];
            int mud = Integer.MAX_VALUE, plain = 0;
            while (Game.controller.state == 11) {     // Mud Creek: mud on tiles 12, 13, 26 and 27
                // 6144 distance units make one tile. For example, a distance of 81920 gives tile
                // 13.
                int tile = player.distance / 6144 % 40, v = player.lastVelocity;
                // This keeps the lowest speed on mud tile 13 and the highest speed on the plain
                // tiles 20 to 24.
                if (tile == 13) mud = Math.min(mud, v);
                if (tile >= 20 && tile <= 24) plain = Math.max(plain, v);
                Thread.sleep(20);
            }
            Game.waitScreen(25, 5000);
            Game.release(Game.RIGHT);
            if (t == 1) assertTrue(mud < plain - 500, "mud slows the bike: " + mud + " against " + plain);
            assertEquals("Your time", Game.title());
            assertEquals("You", Game.rows()[0][0]);
            // The time must lie between 10.0 and 59.9 seconds, shown as 00:ss.d.
            assertTrue(Game.rows()[0][1].matches("00:[1-5]\\d\\.\\d"), Game.rows()[0][1]);
            Game.okCommand();
            Game.waitScreen(33, 5000);
            Game.choose("No", 5);
        }
    }
}
