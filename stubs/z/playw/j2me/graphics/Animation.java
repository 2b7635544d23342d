/*
 * Small working replacement for the maker's library class z.playw.j2me.graphics.Animation
 * (the original can't be had), written from the game's callers.
 *
 * Byte layout read (.ajo and .zif, one layout; big-endian, java.io.DataInputStream):
 *   u16 sheetW, u16 sheetH
 *   u8  V (palettes >= 1), u8 C (colours per palette)
 *   V*C x int ARGB                       (colour index 0 is always drawn transparent)
 *   sheetW*sheetH x u8 colour index
 *   u16 F (frames)
 *   F x { s16 sx, sy, w, h, ox, oy, bx1, by1, bx2, by2 }   image region (sx,sy,w,h) drawn with its top-left at
 *                                                        (x+ox, y+oy); frames[f]={ox,oy,ox+w,oy+h};
 *                                                        frameBuffers[f]={bx1,by1,bx2,by2} relative to the draw point
 *   u16 A (animations)
 *   A x { u16 n; n x { u16 frame, u16 dur10ms } }
 *
 * One Animation is shared by many players, so it keeps no playback time: t is passed in (ms from
 * the animation's start). The palette (setPalette) is the only shared state. Transforms are the
 * MIDP Sprite.TRANS_* values (0 none, 1 MIRROR_ROT180 = vertical flip, 2 MIRROR, 3 ROT180).
 */
package z.playw.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
    public static int frameTick;

    /** Per global frame {x1,y1,x2,y2}: the bounds relative to the draw point (no transform). */
    public short[][] frames = new short[0][];
    /** Per global frame the attack box {x1,y1,x2,y2} relative to the draw point; all 0 = none. */
    public short[][] frameBuffers = new short[0][];
    /** Per animation the total length in 10 ms units. */
    public int[] frameTimes = new int[0];

    private int sheetW;
    private int sheetH;
    private byte[] pixels;
    private int[][] colours = new int[0][];
    private Image[] images = new Image[0];
    private short[][] regions = new short[0][];  // per frame {sx,sy,w,h}
    private int[][] steps = new int[0][];        // per animation {frame0, dur0, frame1, dur1, ...}
    private int palette;

    public Animation(byte[] data, int palette, boolean b) {
        parse(data);
        this.palette = palette;
    }

    public Animation(byte[] data, int palette, int b, boolean c) {
        parse(data);
        this.palette = palette;
    }

    /** Draws every drawn (non-transparent) pixel in colour's RGB, keeping the pixel's own alpha. */
    public Animation(byte[] data, int colour) {
        parse(data);
        for (int p = 0; p < colours.length; p++) {
            for (int i = 0; i < colours[p].length; i++) {
                colours[p][i] = colours[p][i] & 0xFF000000 | colour & 0xFFFFFF;
            }
        }
    }

    private void parse(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int w = in.readUnsignedShort();
            int h = in.readUnsignedShort();
            int v = in.readUnsignedByte();
            int c = in.readUnsignedByte();
            int[][] cols = new int[v][c];
            for (int p = 0; p < v; p++) {
                for (int i = 0; i < c; i++) {
                    cols[p][i] = in.readInt();
                }
            }
            byte[] pix = new byte[w * h];
            in.readFully(pix);
            int f = in.readUnsignedShort();
            short[][] reg = new short[f][4];
            short[][] fr = new short[f][4];
            short[][] fb = new short[f][4];
            for (int i = 0; i < f; i++) {
                for (int k = 0; k < 4; k++) {
                    reg[i][k] = in.readShort();
                }
                short ox = in.readShort();
                short oy = in.readShort();
                fr[i][0] = ox;
                fr[i][1] = oy;
                fr[i][2] = (short) (ox + reg[i][2]);
                fr[i][3] = (short) (oy + reg[i][3]);
                for (int k = 0; k < 4; k++) {
                    fb[i][k] = in.readShort();
                }
            }
            int a = in.readUnsignedShort();
            int[][] st = new int[a][];
            int[] tot = new int[a];
            for (int i = 0; i < a; i++) {
                int n = in.readUnsignedShort();
                st[i] = new int[n * 2];
                for (int k = 0; k < n * 2; k += 2) {
                    st[i][k] = in.readUnsignedShort();
                    st[i][k + 1] = in.readUnsignedShort();
                    tot[i] += st[i][k + 1];
                }
            }
            sheetW = w;
            sheetH = h;
            pixels = pix;
            colours = cols;
            images = new Image[v];
            regions = reg;
            frames = fr;
            frameBuffers = fb;
            steps = st;
            frameTimes = tot;
        } catch (Exception e) {
            // Bad data: stay an empty animation.
        }
    }

    public boolean isReady() {
        return frames.length > 0;
    }

    public boolean hasFrames() {
        return frameBuffers.length > 0;
    }

    public void setPalette(int p) {
        palette = p;
    }

    /** Global frame shown by animation anim at t ms; -1 for a bad or empty animation. */
    public int frameAt(int anim, long t, boolean loop) {
        if (anim < 0 || anim >= steps.length || steps[anim].length == 0) {
            return -1;
        }
        int[] st = steps[anim];
        long total = frameTimes[anim] * 10L;
        if (loop && total > 0) {
            t %= total;
            if (t < 0) {
                t += total;
            }
        } else if (t < 0) {
            t = 0;
        }
        long end = 0;
        for (int k = 0; k < st.length; k += 2) {
            end += st[k + 1] * 10L;
            if (t < end) {
                return st[k];
            }
        }
        return st[st.length - 2];
    }

    /** Frame width (0 for a bad frame). */
    public int frameNumber(int frame) {
        return frame < 0 || frame >= frames.length ? 0 : frames[frame][2] - frames[frame][0];
    }

    /** Frame height (0 for a bad frame). */
    public int stepOf(int frame) {
        return frame < 0 || frame >= frames.length ? 0 : frames[frame][3] - frames[frame][1];
    }

    public int getAnchorX(int frame) {
        return frame < 0 || frame >= frames.length ? 0 : -frames[frame][0];
    }

    /** Draws animation anim at t; returns the frame, or <0 once a non-looping one is over. */
    public int draw(Graphics g, int anim, long t, int x, int y, int transform, boolean loop) {
        return draw(g, anim, t, x, y, transform, loop, 0xFFFFFFFF);
    }

    /** As draw, with the alpha of tint (0xAARRGGBB) as opacity. */
    public int draw(Graphics g, int anim, long t, int x, int y, int transform, boolean loop, int tint) {
        int f = frameAt(anim, t, loop);
        if (f < 0) {
            return -1;
        }
        paintFrame(g, f, x, y, transform, tint >>> 24);
        return !loop && t >= frameTimes[anim] * 10L ? -1 : f;
    }

    /** Draws frame tile with its region's top-left at (x,y); a transform of 8 or more is ignored. */
    public void drawTile(Graphics g, int tile, int x, int y, int transform) {
        tile &= 0xFF;
        if (tile >= regions.length) {
            return;
        }
        Image img = image();
        if (img != null) {
            short[] r = regions[tile];
            g.drawRegion(img, r[0], r[1], r[2], r[3], transform < 8 ? transform : 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws animation idx at its first frame. */
    public void drawSprite(Graphics g, int idx, int x, int y, int transform) {
        int f = frameAt(idx, 0L, false);
        if (f >= 0) {
            paintFrame(g, f, x, y, transform, 255);
        }
    }

    private void paintFrame(Graphics g, int f, int x, int y, int transform, int alpha) {
        if (f >= regions.length || alpha == 0) {
            return;
        }
        short[] r = regions[f];
        int w = r[2];
        int h = r[3];
        if (w <= 0 || h <= 0) {
            return;
        }
        boolean mirror = transform == 2 || transform == 3;
        boolean flip = transform == 1 || transform == 3;
        int dx = mirror ? x - (frames[f][0] + w) : x + frames[f][0];
        int dy = flip ? y - (frames[f][1] + h) : y + frames[f][1];
        if (alpha >= 255) {
            Image img = image();
            if (img != null) {
                g.drawRegion(img, r[0], r[1], w, h, transform & 3, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (colours.length == 0) {
            return;
        }
        int[] pal = colours[current()];
        int[] argb = new int[w * h];
        for (int j = 0; j < h; j++) {
            int row = (r[1] + (flip ? h - 1 - j : j)) * sheetW + r[0];
            for (int i = 0; i < w; i++) {
                int c = pixels[row + (mirror ? w - 1 - i : i)] & 0xFF;
                if (c != 0 && c < pal.length) {
                    c = pal[c];
                    argb[j * w + i] = ((c >>> 24) * alpha / 255) << 24 | (c & 0xFFFFFF);
                }
            }
        }
        // An image rather than drawRGB: MicroEmulator's drawRGB ignores clip, translation and blending.
        g.drawImage(Image.createRGBImage(argb, w, h, true), dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    private int current() {
        return palette >= 0 && palette < colours.length ? palette : 0;
    }

    /** The sheet in the current palette, built on first use. */
    private Image image() {
        if (colours.length == 0 || sheetW == 0 || sheetH == 0) {
            return null;
        }
        int p = current();
        if (images[p] == null) {
            int[] pal = colours[p];
            int[] argb = new int[pixels.length];
            for (int i = 0; i < argb.length; i++) {
                int c = pixels[i] & 0xFF;
                argb[i] = c != 0 && c < pal.length ? pal[c] : 0;
            }
            images[p] = Image.createRGBImage(argb, sheetW, sheetH, true);
        }
        return images[p];
    }
}
