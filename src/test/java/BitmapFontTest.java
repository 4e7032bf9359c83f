/*
 * Checks the bitmap font built from the decoded glyph strip: string widths, the caller's clip
 * after drawing, and how characters missing from the charset fall back to the space glyph. The
 * emulator's device is set up once before the resource steps run, because decoding the strip needs
 * images, and every test then shares one font on page 0.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BitmapFontTest {
    static ResourceManager resources = new ResourceManager();
    static BitmapFont font;

    @BeforeAll
    static void setUp() throws Exception {
        MidpTestSupport.init();
        for (int i = 0; i < 10; i++) resources.loadNextStep();   // step 9 decodes the glyph strip
        font = new BitmapFont(resources);
        font.setPage((byte) 0);
    }

    /**
     * Draws the text at (1,1) on a black 60x12 image and returns its ARGB pixels, so that two
     * strings can be compared by their drawn output.
     */
    static int[] draw(String text) {
        Image img = Image.createImage(60, 12);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 12);
        font.drawText(text, 1, 1, false, g);
        int[] px = new int[60 * 12];
        img.getRGB(px, 0, 60, 0, 0, 60, 12);
        return px;
    }

    @Test
    void widthsAddOnePixelAfterEachGlyph() {
        assertEquals(10, font.height);
        int a = font.getAdvance(font.charIndex('A'));
        int i = font.getAdvance(font.charIndex('i'));
        // Each glyph adds its advance plus one pixel of spacing, so "Ai" is
        // advance(A)+1+advance(i)+1, and an empty string adds nothing.
        assertEquals(a + 1 + i + 1, font.stringWidth("Ai"));
        assertEquals(0, font.stringWidth(""));
    }

    @Test
    void drawingGivesBackTheCallersClip() {
        Graphics g = Image.createImage(60, 12).getGraphics();
        // The clip is narrowed to 50 pixels before drawing, and it must still be 50 pixels wide
        // afterwards.
        g.setClip(0, 0, 50, 12);
        font.drawText("Ai", 1, 1, false, g);
        assertEquals(50, g.getClipWidth());
    }

    @Test
    void aCharacterOutsideTheCharsetIsDrawnAsTheSpace() {
        assertEquals(font.charset.indexOf(' '), font.charIndex('#'));
        assertEquals(font.stringWidth("A A"), font.stringWidth("A#A"));
        assertArrayEquals(draw("A A"), draw("A#A"));
        // This keeps the comparison above from passing trivially: a real glyph in place of the
        // space must change the pixels.
        assertFalse(java.util.Arrays.equals(draw("A A"), draw("AAA")));
    }
}
