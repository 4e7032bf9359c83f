/*
 * Draws text from a bitmap glyph sheet. The constructor reads per-glyph advance widths and the
 * character set from the loader, then precomputes each glyph's x offset in the sheet. setPage
 * fetches a sheet image and sets the line height. drawGlyph clips to one glyph cell and shifts the
 * sheet so that glyph lands in the cell. setPage must run before any drawing, since glyphImage is
 * null and height is zero until then. drawText and stringWidth both step one extra pixel per
 * character.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    
    private Image glyphImage;
    
    private final ResourceManager loader;
    
    /**
     * -1 matches no page index, so the first setPage call always loads an image.
     */
    private byte currentPage = -1;
    
    private final byte[] advances;
    
    private final short[] offsets;
    
    public int height;
    
    public final String charset;
    
    private int fixedCount;
    
    
    
    public BitmapFont(ResourceManager loader) {
        this.loader = loader;
        Object[] fontData = loader.loadFontData();
        advances = (byte[]) fontData[0];
        charset = ((String[]) fontData[1])[0];
        fontData = null;
        fixedCount = 0;
        // When advances is longer than the charset, its extra entries hold row break indices and,
        // last, the glyph height, which turns on the multi-row layout used in drawGlyph.
        if (advances.length > charset.length()) {
            fixedCount = charset.length();
        }
        int count = charset.length();
        offsets = new short[count];
        int x = 0;
        // Offsets are running sums of advances, so advances 5, 6, 4 give offsets 0, 5, 11.
        for (int k = 0; k < count; ++k) {
            offsets[k] = (short) x;
            x += advances[k];
        }
    }
    
    
    
    public final void setPage(byte pageIndex) {
        // The image is fetched only when the page changes, so repeated calls with the same index
        // cost nothing.
        if (currentPage != pageIndex) {
            currentPage = pageIndex;
            glyphImage = loader.getFontPage(pageIndex);
            if (fixedCount > 0) {
                height = advances[advances.length - 1];
            } else {
                height = glyphImage.getHeight();
            }
        }
    }
    
    
    
    public final void drawGlyph(int charIdx, int x, int y, Graphics g) {
        g.setClip(x, y, getAdvance(charIdx), height);
        if (fixedCount > 0) {
            // For charIdx in (advances[k], advances[k+1]] the glyph sits on row k - fixedCount +
            // 1, which starts at glyph advances[k] + 1. With advances[k] 9, advances[k+1] 19 and
            // charIdx 12, x gains offsets[10] and y moves up one height, so glyph 12 of that row
            // appears in the cell.
            for (int k = fixedCount; k < advances.length - 1; ++k) {
                if (charIdx > advances[k] && charIdx <= advances[k + 1]) {
                    x += offsets[advances[k] + 1];
                    y -= height * (k - fixedCount + 1);
                    break;
                }
            }
        }
        // Anchor 20 is top-left; subtracting the glyph's offset places that glyph at the clip
        // origin.
        g.drawImage(glyphImage, x - offsets[charIdx], y, 20);
    }
    
    
    
    public void drawText(String text, int x, int y, boolean clipToBounds, Graphics g) {
        // drawGlyph replaces the clip for every glyph, so the caller's clip is saved here and
        // restored after the loop.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int len = text.length();
        int cx = x;
        for (int i = 0; i < len; ++i) {
            char ch = text.charAt(i);
            int idx = charIndex(ch);
            short off = offsets[idx];
            int adv = getSpacedAdvance(idx);
            // With clipToBounds, a glyph is drawn only if its whole cell fits inside the saved
            // clip; skipped glyphs still advance cx.
            if (!clipToBounds || (clipToBounds && cx >= savedClipX && (cx + adv) - 1 <= savedClipX + savedClipW && y >= savedClipY && y + height <= savedClipY + savedClipH)) {
                drawGlyph(idx, cx, y, g);
            }
            cx += adv;
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
    
    
    
    private final int measureString(String text) {
        int w = 0;
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            char ch = text.charAt(i);
            int idx = charIndex(ch);
            // With advances 5 and 6, "ab" measures 6 + 7 = 13.
            w += getSpacedAdvance(idx);
        }
        return w;
    }
    
    
    
    public final int stringWidth(String text) {
        return measureString(text);
    }
    
    
    
    /**
     * Characters missing from the charset map to the space glyph; if the charset has no space
     * either, the result is -1.
     */
    public final int charIndex(char ch) {
        int idx = charset.indexOf(ch);
        if (idx == -1) {
            idx = charset.indexOf(' ');
        }
        return idx;
    }
    
    
    
    public final int getAdvance(int charIdx) {
        return advances[charIdx];
    }
    
    
    
    private final int getSpacedAdvance(int charIdx) {
        return advances[charIdx] + 1;
    }
}
