/*
 * Plays a whole championship through the emulator, as a user would, and then checks the
 * controller's ranking rules directly. The tests run in order and share one MIDlet and SaveData.
 * Test 1 plays three won races on Hard and leaves the "New record!" screen open. Test 2 enters the
 * name on that screen. Test 3 starts a new championship and finishes last, which ends it. Test 4
 * feeds chosen finish times into the private computeRanking through reflection and reads back the
 * position, bonus and total.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChampionshipTest {
    /** From the pre-race screen: start, race (holding RIGHT, or braking with LEFT at first) to the next screen. */
    static void race(int key) throws Exception {
        // State 35 is the pre-race screen and 11 is the race. FIRE starts the countdown, and
        // holdInRace waits for the riding phase before pressing the key.
        Game.waitScreen(35, 15000);
        Game.key(Game.FIRE);
        Game.waitScreen(11, 5000);
        Game.holdInRace(key);
        if (key == Game.LEFT) {                        // brake for a while, then ride on
            Thread.sleep(4000);
            Game.release(key);
        }
        // The wait lasts up to two minutes. It also goes on while the state is 0, so only a real
        // next screen ends it.
        Game.waitFor(() -> Game.controller.state != 11 && Game.controller.state != 0, 120000);
        // This releases a held RIGHT. For LEFT, the key was already let go after the braking.
        Game.release(key);
    }

    static void raceWon(int r) throws Exception {
        race(Game.RIGHT);
        Game.waitScreen(22, 5000);
        assertEquals("Race " + r + " of 3 done", Game.title());
        String[][] rows = Game.rows();
        assertEquals("You", rows[0][0], "holding RIGHT the player wins");
        assertEquals("Time bonus", rows[4][0]);
        assertTrue(Integer.parseInt(rows[4][1]) > 0);
        assertEquals("Total", rows[5][0]);
        // The total is 5000 for first place plus the time bonus. The rank() cases below give the
        // same sum, for example 5000 + 400 = 5400.
        assertEquals(5000 + Integer.parseInt(rows[4][1]), Integer.parseInt(rows[5][1]));
        // playCount counts finished championship races, so it equals the race number.
        assertEquals(r, SaveData.playCount);
        assertEquals(r == 3 ? 1 : 0, SaveData.championshipOver, "the third race ends the championship");
        Game.okCommand();
    }

    @Test
    @Order(1)
    void threeRacesOnHardEndInFinalResultsAndANewRecord() throws Exception {
        Game.toMainMenu();
        Game.choose("Options", 9);
        Game.okCommand();                                   // Difficulty: Easy -> Hard
        Game.backCommand();
        Game.waitScreen(5, 5000);
        Game.choose("Championship", 21);               // nothing under way: straight to the bike grid
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        // RIGHT on the bike grid moves to the second bike, which is stored as index 1.
        assertEquals(1, SaveData.championshipBike);
        raceWon(1);
        // State 30 asks whether to go on. No returns to the main menu and keeps the championship
        // under way.
        Game.waitScreen(30, 5000);
        Game.choose("No", 5);
        Game.choose("Championship", 26);               // under way: Continue or New game
        assertArrayEquals(new String[] {"Continue", "New game"}, Game.items());
        // New game asks for confirmation (state 27). No goes back to the Continue/New game list,
        // and race 1 is kept.
        Game.choose("New game", 27);
        Game.choose("No", 26);
        Game.choose("Continue", 34);
        Game.waitScreen(35, 15000);
        // Level index 1 means the second track is next.
        assertEquals(1, Game.scene().getLevelIndexValue());
        raceWon(2);
        Game.waitScreen(30, 5000);
        Game.choose("Yes", 35);
        assertEquals(2, Game.scene().getLevelIndexValue());
        raceWon(3);
        Game.waitScreen(29, 5000);
        assertEquals("Final results", Game.title());
        // The final total is the sum of the three race totals kept in SaveData.points.
        int total = SaveData.points[0] + SaveData.points[1] + SaveData.points[2];
        assertEquals("" + total, Game.rows()[1][1]);
        assertEquals("1", Game.rows()[4][1]);
        Game.okCommand();
        Game.waitScreen(32, 5000);
        assertEquals("New record!", Game.title());
    }

    @Test
    @Order(2)
    void theNameIsPickedLetterByLetterAndStoredWithTheScore() throws Exception {
        // This is recomputed because test 1's local total is gone. SaveData is static and keeps
        // the points.
        int total = SaveData.points[0] + SaveData.points[1] + SaveData.points[2];
        Game.choose("Yes", 14);
        Game.key(Game.DOWN);                           // P -> Q
        Game.key(Game.RIGHT);
        Game.key(Game.UP);                             // L -> K
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);                           // wraps to the last letter
        Game.key(Game.UP);                             // 1 -> 0
        Game.okCommand();
        Game.waitScreen(10, 5000);
        String[][] rows = Game.rows();
        assertEquals(10, rows.length);
        // Only this score is stored. The other nine rows show placeholders, so the table held
        // nothing before in this JVM.
        assertArrayEquals(new String[] {"QKAYER0", "" + total}, rows[0]);
        for (int i = 1; i < 10; i++) assertArrayEquals(new String[] {".......", "---"}, rows[i]);
        Game.backCommand();
        Game.waitScreen(5, 5000);
    }

    @Test
    @Order(3)
    void finishingLastEndsTheChampionship() throws Exception {
        Game.choose("Championship", 21);               // the last one ended: a new one starts
        Game.key(Game.FIRE);
        // Braking at the start leaves the player last.
        race(Game.LEFT);
        Game.waitScreen(28, 5000);
        assertEquals("Game over", Game.title());
        // Row 5 is the last of the four riders' rows on the game-over screen.
        assertEquals("You", Game.rows()[5][0]);
        assertEquals(1, SaveData.championshipOver);
        Game.okCommand();
        Game.waitScreen(31, 5000);
        Game.choose("No", 5);
        Game.choose("Championship", 21);
    }

    /** Runs the controller's ranking on these race times (ms) against a 0:40 limit. */
    static int[] rank(int... times) {
        // The four times are copied into finishTimes in rider order, with the player first.
        System.arraycopy(times, 0, (int[]) Game.field("finishTimes"), 0, 4);
        Game.scene().timeLimit = 40;
        Game.call(Game.controller, "computeRanking");
        // The last value is finishedLast, given as 1 or 0.
        return new int[] {(Integer) Game.field("playerPosition"), (Integer) Game.field("timeBonus"),
                (Integer) Game.field("totalScore"), (Boolean) Game.field("finishedLast") ? 1 : 0};
    }

    @Test
    @Order(4)
    void positionsComeFromTheTimesAndPointsFromPlaceAndTimeLeft() {
        SaveData.championshipOver = 0;
        // Worked example: the player's 20000 ms leaves 20 s of the 40 s limit, and at 20 points a
        // second that is a bonus of 400. First place adds 5000, for 5400. The next cases give 3000
        // for second place (10 s left, 200 bonus), 1000 for third and 0 for fourth.
        assertArrayEquals(new int[] {0, 400, 5400, 0}, rank(20000, 25000, 30000, 35000));
        assertArrayEquals(new int[] {1, 200, 3200, 0}, rank(30000, 25000, 35000, 40000));
        assertArrayEquals(new int[] {2, 100, 1100, 0}, rank(35000, 25000, 30000, 40000));
        assertArrayEquals(new int[] {0, 300, 5300, 0}, rank(25000, 25000, 30000, 35000), "a tie keeps the player ahead");
        assertArrayEquals(new int[] {0, 0, 5000, 0}, rank(45000, 46000, 47000, 48000), "no bonus past the limit");
        // Finishing in the first three leaves the championship running.
        assertEquals(0, SaveData.championshipOver);
        assertArrayEquals(new int[] {3, 100, 100, 1}, rank(35000, 25000, 30000, 20000), "last place");
        assertEquals(1, SaveData.championshipOver, "last place ends the championship");
        // Each rankings row holds {rider index, time}, sorted by time, so after the last-place
        // case rider 3 with 20000 ms comes first.
        assertArrayEquals(new int[] {3, 20000}, ((int[][]) Game.field("rankings"))[0]);

        Rider idle = ((Rider[]) Game.get(RaceScene.class, Game.scene(), "cars"))[1];
        idle.state = 0;
        idle.distance = 0;
        idle.beginFinish();                            // the player finishes, this rider never moved
        // Whatever finish time beginFinish gave the idle rider, that rider must rank behind the
        // three others.
        rank(20000, idle.finishTime, 30000, 35000);
        assertEquals(1, ((int[][]) Game.field("rankings"))[3][0], "a rider that never moved is last");
    }
}
