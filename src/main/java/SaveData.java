import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Global game state, kept as record 1 of the record store "cross".
 */
public class SaveData {
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean hasSave;
    public static String lastName;
    public static String defaultName;
    public static byte level;
    public static byte stage;
    public static int score;
    public static byte lives;
    public static int counter;
    public static int[] highScores;
    public static String[] highNames;
    public static int[] ranks;
    public static int[] kills;
    public static int[] deaths;
    public static int[] hits;
    public static byte difficulty;
    public static int bestIndex;
    public static int coins;

    static {
        SaveData.highNames = new String[10];
        SaveData.highScores = new int[10];
        SaveData.ranks = new int[3];
        SaveData.kills = new int[3];
        SaveData.deaths = new int[3];
        SaveData.hits = new int[3];
        SaveData.difficulty = 1;
        SaveData.bestIndex = -1;
        SaveData.coins = 0;
    }

    /**
     * Overwrites record 1, so the record must already exist, which loadGame ensures. Otherwise the
     * failure is swallowed and nothing is saved.
     */
    public static final void saveGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("cross", true);
            final byte[] data = serializeState();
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
     * Either value of n2 selects highScores. A score qualifies if it is positive and at least the
     * lowest entry, so a tie with last place counts.
     */
    public static final boolean isHighScore(final int n, final int n2) {
        int[] array;
        switch (n2) {
            case 1: {
                array = SaveData.highScores;
                break;
            }
            default: {
                array = SaveData.highScores;
                break;
            }
        }
        return n >= array[9] && n > 0;
    }

    /**
     * Keeps the table sorted from high to low by shifting lower entries down one slot until the
     * gap fits. For example, [50,40,30,0,...] plus 35 gives [50,40,35,30,0,...]. An equal score
     * goes above the existing one.
     */
    public static final void addHighScore(final String lastName, final int n, final int n2) {
        int[] array;
        String[] array2;
        switch (n2) {
            case 1: {
                array = SaveData.highScores;
                array2 = SaveData.highNames;
                break;
            }
            default: {
                array = SaveData.highScores;
                array2 = SaveData.highNames;
                break;
            }
        }
        // lastName is updated even when the score does not qualify.
        SaveData.lastName = lastName;
        if (!isHighScore(n, SaveData.stage)) {
            return;
        }
        boolean b = false;
        for (int i = array.length - 1; i > 0; --i) {
            if (n < array[i - 1] && n >= array[i]) {
                array[i] = n;
                array2[i] = lastName;
                b = true;
                break;
            }
            array[i] = array[i - 1];
            array2[i] = array2[i - 1];
        }
        // Every entry was shifted down, so the new score becomes the top entry.
        if (!b && n >= array[0]) {
            array[0] = n;
            array2[0] = lastName;
        }
    }

    public static final void loadGame() {
        RecordStore recordStore = null;
        DataInputStream dataInputStream = null;
        try {
            recordStore = RecordStore.openRecordStore("cross", true);
            // In a new store, addRecord gives the first record id 1, which later saves and loads
            // rely on.
            if (recordStore.getNumRecords() == 0) {
                SaveData.hasSave = true;
                SaveData.soundEnabled = true;
                SaveData.musicEnabled = true;
                // defaultName must be set before the first load. writeUTF fails on null, and then
                // no record is written.
                SaveData.lastName = SaveData.defaultName;
                for (int i = 0; i < 10; ++i) {
                    SaveData.highScores[i] = 0;
                    SaveData.highNames[i] = ".......";
                }
                for (int j = 0; j < 3; ++j) {
                    SaveData.ranks[j] = 0;
                    SaveData.kills[j] = 0;
                    SaveData.deaths[j] = 0;
                    SaveData.hits[j] = 0;
                }
                SaveData.level = 0;
                SaveData.stage = 0;
                SaveData.lives = 0;
                SaveData.score = 0;
                SaveData.counter = 0;
                SaveData.difficulty = 1;
                SaveData.bestIndex = -1;
                SaveData.coins = 0;
                final byte[] serializeState = serializeState();
                recordStore.addRecord(serializeState, 0, serializeState.length);
            } else {
                // Fields must be read in exactly the order serializeState writes them.
                dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                final byte byte1 = dataInputStream.readByte();
                // Flag bits: 1 is hasSave, 2 is soundEnabled, 4 is musicEnabled.
                SaveData.hasSave = ((byte1 & 0x1) == 0x1);
                SaveData.soundEnabled = ((byte1 & 0x2) == 0x2);
                SaveData.musicEnabled = ((byte1 & 0x4) == 0x4);
                SaveData.level = dataInputStream.readByte();
                SaveData.stage = dataInputStream.readByte();
                SaveData.lives = dataInputStream.readByte();
                SaveData.score = dataInputStream.readInt();
                SaveData.difficulty = dataInputStream.readByte();
                SaveData.bestIndex = dataInputStream.readInt();
                SaveData.coins = dataInputStream.readInt();
                SaveData.lastName = dataInputStream.readUTF();
                for (int k = 0; k < 10; ++k) {
                    SaveData.highNames[k] = dataInputStream.readUTF();
                    SaveData.highScores[k] = dataInputStream.readInt();
                }
                for (int l = 0; l < 3; ++l) {
                    SaveData.ranks[l] = dataInputStream.readInt();
                    SaveData.kills[l] = dataInputStream.readInt();
                    SaveData.deaths[l] = dataInputStream.readInt();
                    SaveData.hits[l] = dataInputStream.readInt();
                }
            }
        } catch (Exception ex) {
            return;
        } finally {
            try {
                // The stream is null on the new-store path, and the resulting exception is
                // ignored.
                dataInputStream.close();
            } catch (Exception ex4) {}
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex6) {}
        }
    }

    /**
     * Layout: numeric fields total 17 + 40 + 48 = 105 bytes. Each of the 11 strings adds 2 bytes
     * plus its UTF length. For example, "......." takes 9 bytes.
     */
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
            dataOutputStream.writeByte(b);
            dataOutputStream.writeByte(SaveData.level);
            dataOutputStream.writeByte(SaveData.stage);
            dataOutputStream.writeByte(SaveData.lives);
            dataOutputStream.writeInt(SaveData.score);
            dataOutputStream.writeByte(SaveData.difficulty);
            dataOutputStream.writeInt(SaveData.bestIndex);
            dataOutputStream.writeInt(SaveData.coins);
            dataOutputStream.writeUTF(SaveData.lastName);
            for (int i = 0; i < 10; ++i) {
                dataOutputStream.writeUTF(SaveData.highNames[i]);
                dataOutputStream.writeInt(SaveData.highScores[i]);
            }
            for (int j = 0; j < 3; ++j) {
                dataOutputStream.writeInt(SaveData.ranks[j]);
                dataOutputStream.writeInt(SaveData.kills[j]);
                dataOutputStream.writeInt(SaveData.deaths[j]);
                dataOutputStream.writeInt(SaveData.hits[j]);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Exception ex) {
            // Rethrown so callers skip writing the record.
            throw ex;
        } finally {
            try {
                dataOutputStream.close();
            } catch (Exception ex2) {}
        }
    }
}
