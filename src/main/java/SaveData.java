/*
 * Holds game settings, a ten-entry high-score table and three per-race result slots in static
 * fields, and persists them as one record in the "cross" record store. loadGame either builds that
 * record from defaults on first run or decodes it, and saveGame overwrites it. Both go through
 * serializeState, so its write order must match the reads in loadGame. isHighScore and
 * addHighScore keep the table ordered from highest at index 0 to lowest at index 9. Every storage
 * failure is swallowed, leaving the fields as they were.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SaveData {
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean hasSave;
    public static String lastName;
    public static String defaultName;
    public static byte difficulty;
    public static byte raceDifficulty;
    public static int score;
    public static byte bike;
    /**
     * elapsedMs is not part of the saved record, and loadGame only zeroes it on first run.
     */
    public static int elapsedMs;
    public static int[] highScores;
    public static String[] highNames;
    public static int[] positions;
    public static int[] raceTimes;
    public static int[] timeBonuses;
    public static int[] points;
    public static byte championshipOver;
    public static int championshipBike;
    public static int playCount;

    static {
        // These sizes match the loops in loadGame and serializeState: 10 score entries and 3 race
        // slots. The names stay null until loadGame fills them.
        SaveData.highNames = new String[10];
        SaveData.highScores = new int[10];
        SaveData.positions = new int[3];
        SaveData.raceTimes = new int[3];
        SaveData.timeBonuses = new int[3];
        SaveData.points = new int[3];
        SaveData.championshipOver = 1;
        SaveData.championshipBike = -1;
        SaveData.playCount = 0;
    }

    public static final void saveGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("cross", true);
            final byte[] data = serializeState();
            // Record ID 1 is the one loadGame creates with addRecord in an empty store. If no
            // record exists yet, setRecord throws and the method returns without saving.
            store.setRecord(1, data, 0, data.length);
        } catch (Exception ex) {
            return;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex3) {}
        }
    }

    /**
     * Either value of table selects highScores. A score qualifies if it is positive and at least the
     * lowest entry, so a tie with last place counts.
     */
    public static final boolean isHighScore(final int score, final int table) {
        int[] scores;
        switch (table) {
            case 1: {
                scores = SaveData.highScores;
                break;
            }
            default: {
                scores = SaveData.highScores;
                break;
            }
        }
        return score >= scores[9] && score > 0;
    }

    public static final void addHighScore(final String lastName, final int score, final int table) {
        int[] scores;
        String[] names;
        switch (table) {
            case 1: {
                scores = SaveData.highScores;
                names = SaveData.highNames;
                break;
            }
            default: {
                scores = SaveData.highScores;
                names = SaveData.highNames;
                break;
            }
        }
        // lastName is recorded even when the score does not qualify.
        SaveData.lastName = lastName;
        if (!isHighScore(score, SaveData.raceDifficulty)) {
            return;
        }
        boolean placed = false;
        // The loop walks up from the bottom, shifting each entry down one slot until it finds the
        // slot whose upper neighbour is strictly greater. Example: with 100,90,...,10 and score
        // 75, indices 9 to 4 take the values above them. At i=3, 75<80 and 75>=70, so index 3
        // becomes 75, giving 100,90,80,75,70,...,20, and the old 10 drops off.
        for (int i = scores.length - 1; i > 0; --i) {
            if (score < scores[i - 1] && score >= scores[i]) {
                scores[i] = score;
                names[i] = lastName;
                placed = true;
                break;
            }
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }
        // If no slot matched, every entry has shifted down and index 0 still holds the old top. A
        // score at or above it takes first place, so a tie ranks above the existing equal entry.
        if (!placed && score >= scores[0]) {
            scores[0] = score;
            names[0] = lastName;
        }
    }

    public static final void loadGame() {
        RecordStore recordStore = null;
        DataInputStream dataInputStream = null;
        try {
            recordStore = RecordStore.openRecordStore("cross", true);
            // An empty store means first run: every field gets its default and the defaults are
            // written as the first record, which becomes record 1.
            if (recordStore.getNumRecords() == 0) {
                SaveData.hasSave = true;
                SaveData.soundEnabled = true;
                SaveData.musicEnabled = true;
                SaveData.lastName = SaveData.defaultName;
                for (int i = 0; i < 10; ++i) {
                    SaveData.highScores[i] = 0;
                    SaveData.highNames[i] = ".......";
                }
                for (int j = 0; j < 3; ++j) {
                    SaveData.positions[j] = 0;
                    SaveData.raceTimes[j] = 0;
                    SaveData.timeBonuses[j] = 0;
                    SaveData.points[j] = 0;
                }
                SaveData.difficulty = 0;
                SaveData.raceDifficulty = 0;
                SaveData.bike = 0;
                SaveData.score = 0;
                SaveData.elapsedMs = 0;
                SaveData.championshipOver = 1;
                SaveData.championshipBike = -1;
                SaveData.playCount = 0;
                final byte[] data = serializeState();
                recordStore.addRecord(data, 0, data.length);
            } else {
                dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                final byte flags = dataInputStream.readByte();
                // The flag bits mirror serializeState: 0x1 is hasSave, 0x2 is sound and 0x4 is
                // music.
                SaveData.hasSave = ((flags & 0x1) == 0x1);
                SaveData.soundEnabled = ((flags & 0x2) == 0x2);
                SaveData.musicEnabled = ((flags & 0x4) == 0x4);
                SaveData.difficulty = dataInputStream.readByte();
                SaveData.raceDifficulty = dataInputStream.readByte();
                SaveData.bike = dataInputStream.readByte();
                SaveData.score = dataInputStream.readInt();
                SaveData.championshipOver = dataInputStream.readByte();
                SaveData.championshipBike = dataInputStream.readInt();
                SaveData.playCount = dataInputStream.readInt();
                SaveData.lastName = dataInputStream.readUTF();
                for (int k = 0; k < 10; ++k) {
                    SaveData.highNames[k] = dataInputStream.readUTF();
                    SaveData.highScores[k] = dataInputStream.readInt();
                }
                for (int l = 0; l < 3; ++l) {
                    SaveData.positions[l] = dataInputStream.readInt();
                    SaveData.raceTimes[l] = dataInputStream.readInt();
                    SaveData.timeBonuses[l] = dataInputStream.readInt();
                    SaveData.points[l] = dataInputStream.readInt();
                }
            }
        } catch (Exception ex) {
            // On a read error, the fields decoded before the failure keep their new values and the
            // rest keep their old ones.
            return;
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception ex4) {}
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex6) {}
        }
    }

    private static final byte[] serializeState() throws Exception {
        DataOutputStream dataOutputStream = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            byte b = 0;
            if (SaveData.hasSave) {
                b = (byte)(b | 0x1);
            }
            if (SaveData.soundEnabled) {
                b = (byte)(b | 0x2);
            }
            if (SaveData.musicEnabled) {
                b = (byte)(b | 0x4);
            }
            // Record layout: a flag byte; difficulty, raceDifficulty and bike as bytes; score as
            // an int; championshipOver as a byte; championshipBike and playCount as ints; lastName
            // as modified UTF-8; ten name and score pairs; then three groups of position, time,
            // bonus and points ints.
            dataOutputStream.writeByte(b);
            dataOutputStream.writeByte(SaveData.difficulty);
            dataOutputStream.writeByte(SaveData.raceDifficulty);
            dataOutputStream.writeByte(SaveData.bike);
            dataOutputStream.writeInt(SaveData.score);
            dataOutputStream.writeByte(SaveData.championshipOver);
            dataOutputStream.writeInt(SaveData.championshipBike);
            dataOutputStream.writeInt(SaveData.playCount);
            // writeUTF needs a non-null lastName and non-null highNames entries. A null throws,
            // and the caller's catch abandons the save.
            dataOutputStream.writeUTF(SaveData.lastName);
            for (int i = 0; i < 10; ++i) {
                dataOutputStream.writeUTF(SaveData.highNames[i]);
                dataOutputStream.writeInt(SaveData.highScores[i]);
            }
            for (int j = 0; j < 3; ++j) {
                dataOutputStream.writeInt(SaveData.positions[j]);
                dataOutputStream.writeInt(SaveData.raceTimes[j]);
                dataOutputStream.writeInt(SaveData.timeBonuses[j]);
                dataOutputStream.writeInt(SaveData.points[j]);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                dataOutputStream.close();
            } catch (Exception ex2) {}
        }
    }
}
