/*
 * Loads bundled game assets from the JAR. Files of length-prefixed entries become arrays of
 * strings or raw bytes, and .img files are decoded into image arrays through one shared
 * PngSheetLoader. A caller drives loadNextStep repeatedly during startup, and each call fills one
 * group of cached image, palette, string or font fields. The matching getters return those cached
 * fields, which stay null until their step has run. Text, help, level and font data are instead
 * re-read from the JAR on every call, and unload resets the step counter so a new loading pass
 * starts over.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceManager {

    /**
     * Shared by every decode; decodeImages releases its buffer after each use, and unload releases
     * it again.
     */
    private PngSheetLoader imageDecoder = new PngSheetLoader();

    public String[] stringTable;

    public Object[] resources;

    private Image[] menuImages;

    private Image[] cursorImages;

    private Image[] gameImages;

    private Image[] themeImages;

    private Image[] bike0Images;

    private Image[] bike2Images;

    private Image[] bike3Images;

    private Image[] bike1Images;

    private Image[] titleImages;

    private Object[] palettes;

    private Image[] fontPages;

    /**
     * Index of the next group loadNextStep will load; values 0 to 9 load assets, and anything
     * higher only reports completion.
     */
    private int loadStep;

    /**
     * Levels 0 and 1 map to l1.res and l2.res; any other value, such as 5 or -1, falls through to
     * l3.res.
     */
    public final Object[] loadLevel(int level) {
        switch (level) {
            case 0:
                return loadResource("l1.res");
            case 1:
                return loadResource("l2.res");
            default:
                return loadResource("l3.res");
        }
    }

    public final Image[] getTitleImages() {
        return titleImages;
    }

    public final Image[] getBike0Images() {
        return bike0Images;
    }

    public final Image[] getBike2Images() {
        return bike2Images;
    }

    public final Image[] getBike3Images() {
        return bike3Images;
    }

    public final Image[] getBike1Images() {
        return bike1Images;
    }

    public final Image[] getMenuImages() {
        return menuImages;
    }

    public final Image[] getCursorImages() {
        return cursorImages;
    }

    public final Image[] getGameImages() {
        return gameImages;
    }

    public final Image[] getThemeImages() {
        return themeImages;
    }

    /**
     * Reads the whole "t" file again on each call and returns entry index, which must be a type-0
     * string entry or the cast fails.
     */
    public final String[] getText(int index) {
        return (String[]) loadResource("t")[index];
    }

    /**
     * Only the decoder buffer and step counter are reset; the loaded arrays stay referenced until
     * the next loadNextStep pass replaces them.
     */
    public final void unload() {
        imageDecoder.releaseBuffer();
        loadStep = 0;
        System.gc();
    }

    public final Object[] loadFontData() {
        return loadResource("fd");
    }

    /**
     * fontPages holds a single page once step 9 has run, so only index 0 is valid; before that the
     * array is null.
     */
    public final Image getFontPage(byte index) {
        return fontPages[index];
    }

    public final Image[] loadProgressImages() {
        return loadImages("pr");
    }

    /**
     * Valid only after step 0 of loadNextStep has filled palettes.
     */
    public final byte[] getPalette(int index) {
        return (byte[]) palettes[index];
    }

    public final String[] getStrings(int index) {
        return (String[]) resources[index];
    }

    public final Object[] getHelpData() {
        return loadResource("hlp");
    }

    public final String[] getHelpText() {
        return (String[]) loadResource("hlp")[1];
    }

    public final String[] getAboutText() {
        return (String[]) loadResource("hlp")[0];
    }

    // Loads one resource group per call; returns true once every step is done.
    public final boolean loadNextStep() {
        boolean done = false;
        switch (loadStep) {
            // Step 0 must come first because it loads the palettes that steps 1, 2 and 4 pass to
            // loadImagesKeyed. The same bi file is decoded four times, once per palette, for the
            // four bike sets.
            case 0:
                palettes = loadResource("plts.res");
                bike2Images = loadImagesKeyed("bi", getPalette(1));
                break;
            case 1:
                bike1Images = loadImagesKeyed("bi", getPalette(3));
                break;
            case 2:
                bike3Images = loadImagesKeyed("bi", getPalette(2));
                break;
            case 3:
                themeImages = loadImages("th");
                break;
            case 4:
                bike0Images = loadImagesKeyed("bi", getPalette(0));
                break;
            case 5:
                gameImages = loadImages("gm");
                break;
            case 6: {
                // mm.res holds two raw-byte entries, each decoded as an image sheet: entry 0 for
                // the menu, entry 1 for the title.
                Object[] mm = loadResource("mm.res");
                menuImages = decodeImagesFromBytes((byte[]) mm[0]);
                titleImages = decodeImagesFromBytes((byte[]) mm[1]);
                break;
            }
            case 7:
                cursorImages = loadImages("cm");
                break;
            case 8:
                resources = loadResource("res");
                stringTable = (String[]) resources[0];
                break;
            case 9: {
                // Only the first image decoded from font-data entry 2 is kept. loadProgressImages
                // decodes "pr" without touching this array.
                fontPages = new Image[1];
                byte[] fd = (byte[]) loadResource("fd")[2];
                InputStream stream = new ByteArrayInputStream(fd);
                fontPages[0] = decodeImages(stream, null)[0];
                break;
            }
            // Reached on the eleventh call and every call after it, so callers keep getting true
            // until unload resets the counter.
            default:
                done = true;
                break;
        }
        // Incremented even after completion, so the counter keeps growing past 10 while still
        // landing in default.
        loadStep++;
        return done;
    }

    public final Image loadImage(String name) {
        try {
            // Images are looked up at the JAR root, e.g. name "bg" reads /bg.png; any failure is
            // rethrown as IllegalArgumentException carrying the cause text.
            return Image.createImage(("/" + name + ".png"));
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public final Image[] loadImages(String name) {
        return decodeImages(getClass().getResourceAsStream("/" + name + ".img"), null);
    }

    /**
     * Same as loadImages but hands a palette byte array to the decoder, so one .img file can be
     * decoded with each palette from plts.res.
     */
    public final Image[] loadImagesKeyed(String name, byte[] palette) {
        return decodeImages(getClass().getResourceAsStream("/" + name + ".img"), palette);
    }

    private final Image[] decodeImages(InputStream in, byte[] palette) {
        try {
            // Releasing right after the decode keeps the buffer from being held between loads. If
            // decoding throws, the release is skipped and the error is rewrapped as
            // IllegalStateException.
            Image[] result = imageDecoder.loadImages(in, palette);
            imageDecoder.releaseBuffer();
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public final Image[] decodeImagesFromBytes(byte[] data) {
        return decodeImages(new ByteArrayInputStream(data), null);
    }

    // Entry layout: count byte, then per entry an int size and a type byte (0 = UTF strings, else raw bytes).
    public final Object[] loadResource(String name) {
        DataInputStream in = null;
        Object[] result = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/" + name));
            // count is a signed byte, so at most 127 entries. A count of 0 gives an empty array,
            // and a negative one makes the allocation throw.
            byte count = in.readByte();
            result = new Object[count];
            for (int i = 0; i < count; i++) {
                int size = in.readInt();
                // Example: size 3 with type 0 reads three readUTF strings into a String[3], while
                // size 3 with type 7 reads three bytes into a byte[3].
                switch (in.readByte()) {
                    case 0: {
                        String[] arr = new String[size];
                        result[i] = arr;
                        for (int j = 0; j < size; j++) {
                            arr[j] = in.readUTF();
                        }
                        break;
                    }
                    default: {
                        byte[] arr = new byte[size];
                        result[i] = arr;
                        for (int j = 0; j < size; j++) {
                            arr[j] = in.readByte();
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any read failure, including a missing resource whose stream is null, discards the
            // partial result and is rethrown as IllegalStateException.
            throw new IllegalStateException(e.toString());
        } finally {
            try {
                // Close errors, including those from a stream that never opened, are ignored so
                // they do not replace the original exception or the result.
                in.close();
            } catch (Exception e) {
            }
        }
        return result;
    }
}
