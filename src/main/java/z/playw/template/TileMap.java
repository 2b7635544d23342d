/*
 * Loads a level map from a binary resource into two tile layers plus one type per cell, and
 * renders it through an off-screen buffer that wraps in both directions and is slightly larger
 * than a 240x320 screen. The constructor parses the map, loads one Animation tile set per layer
 * and creates the buffer. updateVisibleRegion paints tiles into the buffer for a camera position,
 * and needs force set on its first call. draw then copies the buffer to the screen in up to four
 * clipped pieces. The buffer and cached bounds are static, so all instances share them.
 */
package z.playw.template;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.j2me.graphics.Animation;
import z.playw.j2me.util.ResourceLoader;


public final class TileMap {
    public int tileWidth;
    public int tileHeight;

    public int mapColumns;
    public int mapRows;

    public int pixelWidth;
    public int pixelHeight;

    public int[] tileSetIds;
    public short[][] tileIds;
    public byte[][] tileFrames;

    public byte[] cellTypes;

    static boolean drawEnabled = true;

    static int cachedLeft, cachedTop, cachedRight, cachedBottom;

    static int bufferWidth, bufferHeight;
    static Image bufferImage;
    static Graphics bufferGraphics;
    
    Animation[] tileSets;

    public TileMap(int index) {
        DataInputStream ds;
        try {
            ds = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes("level" + index + ".map")));

            // The stream order is columns and rows as shorts, tile width and height as bytes, two
            // tile-set ids, then both layers of 16-bit cells, then the packed cell types.
            mapColumns = ds.readShort();
            mapRows = ds.readShort();
            tileWidth = ds.readByte();
            tileHeight = ds.readByte();

            pixelWidth = mapColumns * tileWidth;
            pixelHeight = mapRows * tileHeight;

            tileSetIds = new int[2];
            for (int i = 0; i < tileSetIds.length; i++) {
                tileSetIds[i] = ds.readByte();
            }

            tileIds = new short[2][mapColumns * mapRows];
            tileFrames = new byte[2][mapColumns * mapRows];
            for (byte layer = 0; layer < 2; layer++) {
                for (int i = 0; i < (mapColumns * mapRows); i++) {
                    // low 12 bits: tile index + 1, high 4 bits: frame data
                    short t = ds.readShort();
                    // A stored 0 becomes -1, which marks an empty cell. For example, t = 0x3005
                    // gives tile 4 and frame value 3.
                    tileIds[layer][i] = (short) ((t & 0xfff) - 1);
                    tileFrames[layer][i] = (byte) ((t >> 12) & 0xf);
                }
            }

            // two 4-bit cell types are packed into each byte
            byte packedData = 0;
            this.cellTypes = new byte[(mapColumns * mapRows)];
            for (int i = 0; i < this.cellTypes.length; i++) {
                // An even index reads a new byte and keeps its low nibble, and the following odd
                // index takes the high nibble of that same byte. For example, byte 0x52 gives cell
                // types 2 and 5.
                if (i % 2 == 0) {
                    packedData = ds.readByte();
                    this.cellTypes[i] = (byte) (packedData & 0xf);
                }
                else{
                    this.cellTypes[i] = (byte) ((packedData >>> 4) & 0xf);
                }
            }
            ds.close();
            System.gc();

            int flag = 0;
            // Levels 9 and 12 pass 1 instead of 0 as the second Animation constructor argument.
            if (index == 9 || index == 12) {
                flag = 1;
            }
            loadTileSets(flag);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        createBuffer();
        try {
			Thread.sleep(30);
		}
        catch (Exception e) {
		}
    }

    private void createBuffer() {
        // The buffer is one tile wider than the screen when 240 divides evenly, and two tiles
        // wider otherwise. With 16-pixel tiles the width is 256, and with 32-pixel tiles it is 32
        // * (7 + 2) = 288. Height works the same way, except the even case adds two tiles.
        bufferWidth = (240 % tileWidth == 0) ? (240 + tileWidth) : (tileWidth * (240 / tileWidth + 2));
        bufferHeight = (320 % tileHeight == 0) ? (320 + tileHeight * 2) : (tileHeight * (320 / tileHeight + 2));
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    private void loadTileSets(int flag) {
        tileSets = new Animation[2];
        for (int i = 0; i < tileSets.length; i++) {
            // For example, tile-set id 1 with 16x16 tiles loads "tileSet01_16X16.zif".
            tileSets[i] = new Animation(ResourceLoader.getInstance().loadBytes("tileSet0" + tileSetIds[i] + "_" + tileWidth + "X" + tileHeight + ".zif"), flag, false);
        }
    }

    public final void draw(final Graphics g, int x, int y) {
        // When drawing is disabled, the screen is filled black and both the buffer and the markers
        // are skipped.
        if (!drawEnabled) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
            return;
        }

        // bx and by are where the screen's top-left corner falls inside the wrapping buffer, and
        // bx2 and by2 are where its right and bottom edges fall. When bx2 is not past bx, the view
        // crosses the wrap point. For example, with a 256-wide buffer and x = 100, bx2 = 84, so a
        // strip 156 wide comes from buffer x 100 and a strip 84 wide comes from buffer x 0.
        int bx = x % bufferWidth;
        int by = y % bufferHeight;
        int bx2 = (x + 240) % bufferWidth;
        int by2 = (y + 320) % bufferHeight;

        if (bx2 > bx) {
            if (by2 > by) {
                drawBuffer(g, bx, by, 240, 320, 0, 0);
            }
            else {
                drawBuffer(g, bx, by, 240, 320 - by2, 0, 0);
                drawBuffer(g, bx, 0, 240, by2, 0, 320 - by2);
            }
        }
        else {
            if (by2 > by) {
                drawBuffer(g, bx, by, 240 - bx2, 320, 0, 0);
                drawBuffer(g, 0, by, bx2, 320, 240 - bx2, 0);
            }
            else {
                drawBuffer(g, bx, by, 240 - bx2, 320 - by2, 0, 0);
                drawBuffer(g, bx, 0, 240 - bx2, by2, 0, 320 - by2);
                drawBuffer(g, 0, by, bx2, 320 - by2, 240 - bx2, 0);
                drawBuffer(g, 0, 0, bx2, by2, 240 - bx2, 320 - by2);
            }
        }
        
        g.setClip(0, 0, 240, 320);

        if (GameCanvas.showCellMarkers) {
            for (int x2 = 0; x2 < mapColumns; x2++) {
                for (int y2 = 0; y2 < mapRows; y2++) {
                    int xp = x2 * tileWidth - x;
                    int yp = y2 * tileHeight - y;
                    // This skips cells lying fully off-screen. The non-short-circuit | evaluates
                    // all four tests.
                    if ((xp + tileWidth < 0) | (xp > 240) | (yp + tileHeight < 0) | (yp > 320)) {
                        continue;
                    }
                    drawCellMarker(g, x2, y2, xp, yp);
                }
            }
        }
    }

    final void updateVisibleRegion(int x, int y, boolean force) {
        // Computes the inclusive tile range covering the screen. With 16-pixel tiles and x = 40,
        // left = 2 and right = 2 + 15 = 17. Rows always get one extra.
        int left = x / tileWidth;
        int right = left + (240 / tileWidth) + ((240 % tileWidth == 0) ? 0 : 1);
        int top = y / tileHeight;
        int bottom = top + (320 / tileHeight) + 1;

        // A forced call repaints the whole range and resets the cache. Otherwise only the newly
        // exposed columns and rows are painted.
        if (force) {
            renderTiles(left, top, right, bottom);
            cachedLeft = left;
            cachedTop = top;
            cachedRight = right;
            cachedBottom = bottom;
        }
        if (cachedLeft != left) {
            int startX, endX;
            // Scrolling right paints from the old right edge plus one up to the new right edge.
            // Scrolling left paints from the new left edge up to the old left edge minus one.
            if (cachedLeft < left) {
                startX = cachedRight + 1;
                endX = right;
            }
            else {
                startX = left;
                endX = cachedLeft - 1;
            }
        	renderTiles(startX, top, endX, bottom);
            cachedLeft = left;
            cachedRight = right;
        }
        // The row check runs after the column update, so its range uses the already updated left
        // and right.
        if ((cachedTop != top) || (cachedBottom != bottom)) {
            int startY, endY;
            if (cachedTop < top) {
                startY = cachedBottom + 1;
                endY = bottom;
            }
            else {
                startY = top;
                endY = cachedTop - 1;
            }
        	renderTiles(left, startY, right, endY);
            cachedTop = top;
            cachedBottom = bottom;
        }
    }

    private void renderTiles(int left, int top, int right, int bottom) {
        int tx, ty, tile;

        // Ranges are clamped to the map, because visible ranges can run past its edges.
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= mapColumns) {
            right = mapColumns - 1;
        }
        if (bottom >= mapRows) {
            bottom = mapRows - 1;
        }

        // the buffer wraps around in both directions
        ty = top * tileHeight % bufferHeight;
        for (int j = top; j <= bottom; j++) {
            tx = left * tileWidth % bufferWidth;
            for (int i = left; i <= right; i++) {
                // The clip limits drawing for both layers to this one cell of the buffer.
                bufferGraphics.setClip(tx, ty, tileWidth, tileHeight);
                for (int layer = 0; layer < 2; layer++) {
                    // Only the low 8 bits are used, so the empty marker -1 becomes 255 and is
                    // skipped.
                    tile = tileIds[layer][(mapColumns * j + i)] & 0xff;

                    if (tile != 255) {
                        // The high nibble read from the map is passed to drawTile as its last
                        // argument.
                        byte transform = tileFrames[layer][mapColumns * j + i];

                        tileSets[layer].drawTile(bufferGraphics, tile, tx, ty, transform);


                    }
                }

                tx += tileWidth;
                if (tx >= bufferWidth) {
                    tx -= bufferWidth;
                }
            }
            ty += tileHeight;
            if (ty >= bufferHeight) {
                ty -= bufferHeight;
            }
        }
    }

    /**
     * Clips to the destination rectangle and offsets the whole image, so that buffer point (sx,
     * sy) lands on screen point (dx, dy).
     */
    private static void drawBuffer(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
        g.setClip(dx, dy, w, h);
        g.drawImage(bufferImage, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
    }

    private void drawCellMarker(Graphics g, int x2, int y2, int xp, int yp) {
        // A cell with bit 0x40 set gets a cyan box. Otherwise types 1, 4 and 6 get red, green and
        // blue boxes, and all other types get no marker.
        if ((cellTypes[x2 + y2 * mapColumns] & 0x40) != 0) {
            g.setColor(0xffff);
            g.fillRect(xp - 1, yp - 1, tileWidth - 2, tileHeight - 2);
            return;
        }

        switch (cellTypes[x2 + y2 * mapColumns]) {
        case 1:
            g.setColor(0xff0000);
            g.fillRect(xp - 1, yp - 1, tileWidth - 2, tileHeight - 2);
            break;
        case 4:
            g.setColor(0xff00);
            g.fillRect(xp - 1, yp - 1, tileWidth - 2, tileHeight - 2);
            break;
        case 6:
            g.setColor(0xff);
            g.fillRect(xp - 1, yp - 1, tileWidth - 2, tileHeight - 2);
            break;
        }
    }
}
