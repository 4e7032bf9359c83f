/*
 * Exercises the static save state against a record store set up by the MIDP test support. It
 * checks the defaults written on a first load, a save-and-reload round trip, and how the ten-place
 * high score table ranks, inserts and rejects scores.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SaveDataTest {
    @BeforeAll
    static void setUp() throws Exception {
        MidpTestSupport.init();
    }

    @Test
    void firstRunWritesDefaultsAndSavedStateReadsBack() throws Exception {
        // The default name is set before loading, so the first-run lastName can be checked against
        // it.
        SaveData.defaultName = "PLAYER1";
        SaveData.loadGame();
        // A first load is expected to leave exactly one record in the "cross" store.
        RecordStore store = RecordStore.openRecordStore("cross", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertTrue(SaveData.musicEnabled);
        assertTrue(SaveData.soundEnabled);
        assertEquals(".......", SaveData.highNames[9]);
        assertEquals("PLAYER1", SaveData.lastName);
        assertEquals(1, SaveData.championshipOver);

        SaveData.musicEnabled = false;
        SaveData.difficulty = 1;
        SaveData.playCount = 2;
        SaveData.bike = 3;
        SaveData.championshipOver = 0;
        SaveData.highNames[0] = "ACE";
        SaveData.highScores[0] = 9000;
        SaveData.raceTimes[1] = 41234;
        SaveData.saveGame();
        // Each field is overwritten with a different value after saving, so the asserts after the
        // reload can only pass if the values came back from the store. soundEnabled is never
        // changed, so it should stay true.
        SaveData.musicEnabled = true;
        SaveData.difficulty = 0;
        SaveData.playCount = 0;
        SaveData.bike = 0;
        SaveData.championshipOver = 1;
        SaveData.highNames[0] = "";
        SaveData.highScores[0] = 0;
        SaveData.raceTimes[1] = 0;

        SaveData.loadGame();
        assertFalse(SaveData.musicEnabled);
        assertTrue(SaveData.soundEnabled);
        assertEquals(1, SaveData.difficulty);
        assertEquals(2, SaveData.playCount);
        assertEquals(3, SaveData.bike);
        assertEquals(0, SaveData.championshipOver);
        assertEquals("ACE", SaveData.highNames[0]);
        assertEquals(9000, SaveData.highScores[0]);
        assertEquals(41234, SaveData.raceTimes[1]);
    }

    @Test
    void highScoresKeepTheirOrderAndATieWithLastPlaceQualifies() {
        // The table is filled with 100, 90, …, 10, so last place holds 10.
        for (int i = 0; i < 10; i++) {
            SaveData.highScores[i] = 100 - i * 10;
            SaveData.highNames[i] = "N" + i;
        }
        assertFalse(SaveData.isHighScore(9, 1), "below the last place");
        assertFalse(SaveData.isHighScore(0, 1), "a zero score never counts");
        assertTrue(SaveData.isHighScore(10, 1), "a tie with the last place");

        // 70 ties the old 70 at index 3 and goes above it. The rest shift down one place and 10
        // falls off the end.
        SaveData.addHighScore("TIE", 70, 1);
        assertArrayEquals(new int[] {100, 90, 80, 70, 70, 60, 50, 40, 30, 20}, SaveData.highScores);
        assertEquals("TIE", SaveData.highNames[3], "an equal score goes above the old one");
        assertEquals("N3", SaveData.highNames[4]);

        // 500 takes first place, every entry moves down, and 20 drops out, leaving 30 last.
        SaveData.addHighScore("TOP", 500, 1);
        assertEquals("TOP", SaveData.highNames[0]);
        assertEquals(100, SaveData.highScores[1]);
        assertEquals(30, SaveData.highScores[9]);

        // 5 is below the last 30, so the table stays the same, yet lastName still takes the new
        // name.
        SaveData.addHighScore("LOW", 5, 1);
        assertEquals(30, SaveData.highScores[9], "a score that does not qualify changes nothing");
        assertEquals("LOW", SaveData.lastName);
    }
}
