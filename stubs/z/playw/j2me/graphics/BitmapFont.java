/*
 * Small working replacement for the maker's library class z.playw.j2me.graphics.BitmapFont
 * (the original can't be had), written from the game's callers.
 *
 * Byte layout read (BitMap.bin; big-endian, java.io.DataInputStream):
 *   u8 lineHeight (14), u8 lineSpacing (5)
 *   u8 P (palettes >= 4), u8 C (colours per palette), P*C x int RGB   (colour index 0 transparent)
 *   u16 G (glyphs)
 *   G x { u16 char, u8 advance, u8 w, w*lineHeight x u8 colour index (row-major, lineHeight rows) }
 *
 * Unknown chars draw as the glyph for '?' if present, else advance 7 and nothing drawn; '\n' has
 * no width. Anchor/align ints are MIDP Graphics bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8,
 * TOP 16, BOTTOM 32); a missing horizontal bit means LEFT, a missing vertical bit means TOP.
 * palette.tint (0 = none, else 0xAARRGGBB) fades the text by its alpha at draw time.
 */
package z.playw.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    /** The drawing style; setPalette changes the colours and keeps tint. */
    public static class Palette {
        public int tint;
    }

    private static int lineHeight = 14;
    private static int lineSpacing = 5;

    public Palette palette = new Palette();

    private int current;
    private int rows;
    private int[][] colours = new int[0][];
    private Hashtable index = new Hashtable();  // Character -> Integer glyph number
    private int[] advances = new int[0];
    private int[] widths = new int[0];
    private byte[][] bitmaps = new byte[0][];
    private Image[][] images = new Image[0][];

    private BitmapFont() {
    }

    public static BitmapFont fromBytes(byte[] data) {
        BitmapFont font = new BitmapFont();
        if (data == null) {
            return font;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int lh = in.readUnsignedByte();
            int ls = in.readUnsignedByte();
            int p = in.readUnsignedByte();
            int c = in.readUnsignedByte();
            int[][] cols = new int[p][c];
            for (int i = 0; i < p; i++) {
                for (int k = 0; k < c; k++) {
                    cols[i][k] = 0xFF000000 | in.readInt();
                }
            }
            int g = in.readUnsignedShort();
            Hashtable idx = new Hashtable();
            int[] adv = new int[g];
            int[] wid = new int[g];
            byte[][] bits = new byte[g][];
            for (int i = 0; i < g; i++) {
                idx.put(new Character(in.readChar()), new Integer(i));
                adv[i] = in.readUnsignedByte();
                wid[i] = in.readUnsignedByte();
                bits[i] = new byte[wid[i] * lh];
                in.readFully(bits[i]);
            }
            lineHeight = lh;
            lineSpacing = ls;
            font.rows = lh;
            font.colours = cols;
            font.index = idx;
            font.advances = adv;
            font.widths = wid;
            font.bitmaps = bits;
            font.images = new Image[p][];
        } catch (Exception e) {
            // Bad data: a font with no glyphs.
        }
        return font;
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    public static int getLineSpacing() {
        return lineSpacing;
    }

    public void setPalette(int p) {
        current = p;
    }

    public int stringWidth(char[] text) {
        return width(text, 0, text.length);
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        char[] text = s.toCharArray();
        int w = width(text, 0, text.length);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        drawRun(g, text, 0, text.length, x, y);
    }

    public void drawBlock(Graphics g, String s, int x, int y, int w, int h, int align) {
        drawBlock(g, s.toCharArray(), x, y, w, h, align);
    }

    /** Wraps text to w and aligns the lines in the box (vertically centred only with VCENTER). */
    public void drawBlock(Graphics g, char[] text, int x, int y, int w, int h, int align) {
        short[][] lines = wrapLines(text, w);
        if ((align & Graphics.VCENTER) != 0) {
            y += (h - (lines.length * (lineHeight + lineSpacing) - lineSpacing)) / 2;
        }
        drawWrapped(g, text, lines, x, y + lineHeight, w, align, 0, lines.length);
    }

    /**
     * Draws lines first..first+count-1 of a wrapLines result, one every lineHeight+lineSpacing px,
     * aligned in w. y is the bottom of the first line.
     */
    public void drawWrapped(Graphics g, char[] text, short[][] lines, int x, int y, int w, int align,
            int first, int count) {
        int end = Math.min(first + count, lines.length);
        for (int i = Math.max(first, 0); i < end; i++) {
            int s = lines[i][0];
            int e = lines[i][1];
            int lx = x;
            if ((align & Graphics.HCENTER) != 0) {
                lx += (w - width(text, s, e)) / 2;
            } else if ((align & Graphics.RIGHT) != 0) {
                lx += w - width(text, s, e);
            }
            drawRun(g, text, s, e, lx, y - lineHeight + (i - first) * (lineHeight + lineSpacing));
        }
    }

    /**
     * Breaks text into lines no wider than maxW: at '\n', at the last space that fits, or inside
     * a word (CJK text has no spaces). Each line is {start, end} char offsets.
     */
    public short[][] wrapLines(char[] text, int maxW) {
        Vector out = new Vector();
        int n = text.length;
        int start = 0;
        int w = 0;
        int space = -1;
        int i = 0;
        while (i < n) {
            char c = text[i];
            if (c == '\n') {
                out.addElement(new short[] {(short) start, (short) i});
                start = ++i;
                w = 0;
                space = -1;
                continue;
            }
            int cw = advance(c);
            if (w + cw > maxW && i > start) {
                if (c == ' ') {
                    out.addElement(new short[] {(short) start, (short) i});
                    start = ++i;
                } else if (space > start) {
                    out.addElement(new short[] {(short) start, (short) space});
                    start = i = space + 1;
                } else {
                    out.addElement(new short[] {(short) start, (short) i});
                    start = i;
                }
                w = 0;
                space = -1;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            w += cw;
            i++;
        }
        if (start < n) {
            out.addElement(new short[] {(short) start, (short) n});
        }
        short[][] lines = new short[out.size()][];
        out.copyInto(lines);
        return lines;
    }

    private int glyph(char c) {
        Integer i = (Integer) index.get(new Character(c));
        if (i == null && c != '?') {
            i = (Integer) index.get(new Character('?'));
        }
        return i == null ? -1 : i.intValue();
    }

    private int advance(char c) {
        if (c == '\n') {
            return 0;
        }
        int i = glyph(c);
        return i < 0 ? 7 : advances[i];
    }

    private int width(char[] text, int s, int e) {
        int w = 0;
        for (int i = s; i < e; i++) {
            w += advance(text[i]);
        }
        return w;
    }

    private void drawRun(Graphics g, char[] text, int s, int e, int x, int y) {
        for (int i = s; i < e; i++) {
            char c = text[i];
            int k = c == '\n' ? -1 : glyph(c);
            if (k >= 0) {
                drawGlyph(g, k, x, y);
            }
            x += advance(c);
        }
    }

    private void drawGlyph(Graphics g, int k, int x, int y) {
        int w = widths[k];
        if (w == 0 || colours.length == 0) {
            return;
        }
        int p = current >= 0 && current < colours.length ? current : 0;
        int alpha = palette.tint == 0 ? 255 : palette.tint >>> 24;
        if (alpha == 255 && images[p] != null && images[p][k] != null) {
            g.drawImage(images[p][k], x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (alpha == 0) {
            return;
        }
        int[] pal = colours[p];
        byte[] bits = bitmaps[k];
        int[] argb = new int[bits.length];
        for (int i = 0; i < bits.length; i++) {
            int c = bits[i] & 0xFF;
            if (c != 0 && c < pal.length) {
                argb[i] = alpha << 24 | (pal[c] & 0xFFFFFF);
            }
        }
        // Faded glyphs are drawn from a fresh image: MicroEmulator's drawRGB ignores clip,
        // translation and blending.
        Image img = Image.createRGBImage(argb, w, rows, true);
        if (alpha == 255) {
            if (images[p] == null) {
                images[p] = new Image[widths.length];
            }
            images[p][k] = img;
        }
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
