/*
 * Reads bundled resource files for the rest of the program. loadResource parses a container file
 * into an Object[] of String[] and byte[] entries, and the named getters pick entries out of
 * particular containers. Image sheets go through decodeSheet to PngSheetLoader, either straight
 * from a .img resource or from a byte entry of a container. Only initResources keeps what it
 * loads, in resources and strings; every other getter re-reads its file on each call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
    
    private PngSheetLoader imageDecoder = new PngSheetLoader();
    
    public String[] strings;
    
    /**
     * Set by initResources; getResourceStrings needs it loaded first.
     */
    public Object[] resources;
    
    /**
     * Counts initResources calls and is reset to zero by unloadResources.
     */
    private int loadCount;
    
    
    
    public final Object[] loadLevel(int level) {
        // Levels 0 and 1 pick the first two files; any other value, negative ones too, loads the
        // third.
        switch (level) {
            case 0:
                return loadResource("l1.res");
            case 1:
                return loadResource("l2.res");
            default:
                return loadResource("l3.res");
        }
    }
    
    
    
    public final Image[] loadTitleImages() {
        Object[] resData = loadResource("mm.res");
        // Entry 1 of mm.res holds the title sheet, and entry 0 holds the button sheet.
        return decodeSheetBytes((byte[]) resData[1]);
    }
    
    
    
    public final Image[] loadBackgroundImages() {
        return loadImageSheet("bi");
    }
    
    
    
    public final Image[] loadButtonImages() {
        Object[] resData = loadResource("mm.res");
        return decodeSheetBytes((byte[]) resData[0]);
    }
    
    
    
    public final Image[] loadCursorImages() {
        return loadImageSheet("cm");
    }
    
    
    
    public final Image[] loadGameImages() {
        return loadImageSheet("gm");
    }
    
    
    
    public final Image[] loadThemeImages() {
        return loadImageSheet("th");
    }
    
    
    
    public final String[] getStringTable(int index) {
        Object[] resData = loadResource("t");
        // index must select a string entry; a byte entry fails the String[] cast.
        return (String[]) resData[index];
    }
    
    
    
    public final void unloadResources() {
        imageDecoder.releaseBuffer();
        loadCount = 0;
        System.gc();
    }
    
    
    
    public final Object[] loadFontData() {
        return loadResource("fd");
    }
    
    
    
    public final Image loadFontPage(byte pageIndex) {
        Object[] resData = loadResource("fd");
        // Entry 2 of the font container holds the sheet, and only its first image is returned.
        byte[] pngData = (byte[]) resData[2];
        Image[] pages = decodeSheet(new ByteArrayInputStream(pngData), null);
        return pages[0];
    }
    
    
    
    public final Image[] loadProgressImages() {
        return loadImageSheet("pr");
    }
    
    
    
    public final String[] getResourceStrings(int index) {
        return (String[]) resources[index];
    }
    
    
    
    public final Object[] loadHelpData() {
        return loadResource("hlp");
    }
    
    
    
    public final String[] loadHelpTexts() {
        Object[] resData = loadResource("hlp");
        return (String[]) resData[1];
    }
    
    
    
    public final String[] loadHelpTitles() {
        Object[] resData = loadResource("hlp");
        return (String[]) resData[0];
    }
    
    
    
    public final boolean initResources() {
        int dummy = 0;
        // Each field is loaded only while still null, so repeated calls reuse them; strings is
        // entry 0 of the res container.
        if (resources == null) {
            resources = loadResource("res");
        }
        if (strings == null) {
            strings = (String[]) resources[0];
        }
        boolean loaded = true;
        ++loadCount;
        return loaded;
    }
    
    
    
    public final Image loadPng(String pngName) {
        InputStream is = null;
        try {
            // The path is "/" + name + ".png", and any failure is rethrown as
            // IllegalArgumentException carrying the original message.
            Image img = Image.createImage("/" + pngName + ".png");
            return img;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
    }
    
    
    
    public final Image[] loadImageSheet(String name) {
        InputStream is = getClass().getResourceAsStream("/" + name + ".img");
        return decodeSheet(is, null);
    }
    
    
    
    private final Image[] decodeSheet(InputStream is, byte[] palette) {
        Image[] images = null;
        try {
            // loadImages prints its own read errors and may return null or an array with empty
            // slots instead of throwing.
            images = imageDecoder.loadImages(is, palette);
            imageDecoder.releaseBuffer();
            return images;
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
    
    
    
    public final Image[] decodeSheetBytes(byte[] sheetData) {
        ByteArrayInputStream bais = new ByteArrayInputStream(sheetData);
        return decodeSheet(bais, null);
    }
    
    
    
    /**
     * Container format: a count byte, then for each entry a 4-byte length and a type byte. Type 0
     * means that many modified-UTF strings; any other type means that many raw bytes. For example,
     * count 1, length 2, type 0 and two strings give one String[2]. Failures become
     * IllegalStateException.
     */
    public final Object[] loadResource(String resPath) {
        DataInputStream dis = null;
        Object[] result = null;
        try {
            InputStream is = getClass().getResourceAsStream("/" + resPath);
            dis = new DataInputStream(is);
            byte count = dis.readByte();
            result = new Object[count];
            for (int i = 0; i < count; ++i) {
                int len = dis.readInt();
                byte type = dis.readByte();
                switch (type) {
                    case 0: {
                        String[] arr = new String[len];
                        result[i] = arr;
                        for (int j = 0; j < len; ++j) {
                            arr[j] = dis.readUTF();
                        }
                        break;
                    }
                    default: {
                        byte[] arr = new byte[len];
                        result[i] = arr;
                        for (int j = 0; j < len; ++j) {
                            arr[j] = dis.readByte();
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        } finally {
            try { dis.close(); } catch (Exception e) {}
        }
        dis = null;
        return result;
    }
}
