/*
 * Builds a small sheet in the loader's input format and checks that PngSheetLoader rebuilds it
 * into an image. The sheet holds a palette, an image count, a bit depth, a transparency entry, the
 * image size and deflated rows. The test checks the size, an opaque palette colour, the
 * transparent index 0, and a palette supplied by the caller in place of the sheet's own.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PngSheetLoaderTest {
    @BeforeAll
    static void setUp() throws Exception {
        MidpTestSupport.init();
    }

    /** A sheet of one 4x2 image at bit depth 1: left half index 0 (transparent), right half index 1. */
    static byte[] sheet(int[] palette) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        z.write(new byte[] {0, 0x30, 0, 0x30});      // two rows: filter 0, pixels 0011
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // The palette length is given in bytes, three per colour, followed by the R, G and B
        // bytes.
        d.writeShort(palette.length * 3);
        for (int c : palette) {
            // DataOutputStream.write keeps only the low 8 bits, so these shifts write R, G and B
            // in turn.
            d.write(c >> 16);
            d.write(c >> 8);
            d.write(c);
        }
        d.write(1);                                   // one image
        d.write(1);                                   // bit depth
        d.write(1);                                   // tRNS: index 0 transparent
        d.write(0);
        // Next come the width and height, then the length of the deflated data.
        d.writeShort(4);
        d.writeShort(2);
        d.writeShort(raw.size());
        d.write(raw.toByteArray());
        return out.toByteArray();
    }

    static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0];
    }

    @Test
    void theRebuiltPngDecodesWithItsOwnPaletteOrTheCallers() throws Exception {
        PngSheetLoader loader = new PngSheetLoader();
        Image own = loader.loadImages(new java.io.ByteArrayInputStream(sheet(new int[] {0, 0x00FF00})), null)[0];
        assertEquals(4, own.getWidth());
        assertEquals(2, own.getHeight());
        // Pixel (3,1) is in the right half, index 1, so it is opaque green.
        assertEquals(0xFF00FF00, pixel(own, 3, 1));
        assertEquals(0, pixel(own, 0, 0) >>> 24, "index 0 is transparent");

        // The caller's palette has six bytes: index 0 is black and index 1 is 0xDC1E1E, which
        // takes the place of the sheet's green.
        byte[] red = {0, 0, 0, (byte) 0xDC, 0x1E, 0x1E};
        Image keyed = loader.loadImages(new java.io.ByteArrayInputStream(sheet(new int[] {0, 0x00FF00})), red)[0];
        assertEquals(0xFFDC1E1E, pixel(keyed, 2, 0));
    }
}
