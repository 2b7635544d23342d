package z.playw.template;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.Animation;

/**
 * Base of every stage actor. Positions, velocities and accelerations are 24.8 fixed point (256
 * means one pixel); the pixel accessors convert. Boxes are {x1, y1, x2, y2} in world pixels with
 * x2/y2 exclusive. The terrain probe reads the cell types of Level.map: type 1 and bit 0x40 are
 * solid, and everything outside the map counts as solid.
 */
public class Game {
   /* Identity and the level record */
   public int type;
   /**
    * Stays -1 until setIndex assigns the actor's place.
    */
   private int index = -1;
   public short[] params;
   public int targetId = -1;
   public Game linked;
   public boolean hidden;
   public boolean locked;
   public boolean isProp;
   public short[] area = new short[4];

   /* State */
   public int state;
   public int prevState;
   public long stateTime;
   public long expireTime = Long.MAX_VALUE;
   public int counter;
   public boolean visible;
   public boolean removed;
   public boolean active;
   public boolean triggered;
   public boolean chasing;
   public int hp;
   public int delay;
   public int spriteFrame;
   public int lastKind;
   public int hurtFlash;

   /* Motion, 24.8 fixed point */
   public int posX, posY;
   public int velX, velY;
   public int accelX, accelY;
   private int facing = 1;

   /* Animation */
   public AnimationPlayer animator;
   public int currentAnim;
   public int nextAnim;
   public boolean animLoop;
   public int baseAnim;

   /** Shared results of getBox and getFrameRect: 0 body, 1 attack, 2 pick. */
   static short[] bodyRect = new short[4];
   static short[] attackRect = new short[4];
   static short[] pickRect = new short[4];
   private static short[] scratch = new short[4];

   /* Results of checkTerrain; front and back follow the actor's facing. */
   public static boolean groundCenter, groundFront, groundBack;
   public static boolean hitWallFront, hitWallBack, hitCeiling;
   public static boolean landed, blocked;
   public static boolean ledgeFound, dropLedgeFound;
   public static int ledgeX, ledgeY;
   public static int dropLedgeX, dropLedgeY, dropLedgeFacing;

   public Game() {
   }

   public Game(int type) {
      this.type = type;
   }

   public final void setIndex(int i) {
      index = i;
   }

   public final int getId() {
      return index;
   }

   /**
    * Reads one actor record: short x, y; byte anim; byte flags (bit0 faces left, bit1 hidden,
    * bit2 locked); short area x1, y1, x2, y2; byte n; short params[n]. params is padded with -1
    * to at least 12 entries.
    */
   public void load(DataInputStream in) throws IOException {
      // Pixels become 24.8 fixed point here; readShort keeps the sign, so negative coordinates
      // survive.
      posX = in.readShort() << 8;
      posY = in.readShort() << 8;
      currentAnim = nextAnim = in.readUnsignedByte();
      final int flags = in.readUnsignedByte();
      facing = (flags & 1) != 0 ? -1 : 1;
      hidden = (flags & 2) != 0;
      locked = (flags & 4) != 0;
      for (int i = 0; i < 4; i++) {
         area[i] = in.readShort();
      }
      final int n = in.readUnsignedByte();
      // With at least 12 slots, subclasses can read params[0..11] without a length check; absent
      // entries are -1.
      params = new short[n < 12 ? 12 : n];
      for (int i = 0; i < params.length; i++) {
         params[i] = i < n ? in.readShort() : -1;
      }
   }

   void init(int startState, long now, AnimationPlayer anim) {
      // The animator must be set before onStateChanged, which resets it.
      animator = anim;
      state = startState;
      stateTime = now;
      visible = !hidden;
      active = true;
      removed = false;
      onStateChanged(currentAnim, true);
   }

   /** Requests made during update are applied at once, so actors ticked by others animate too. */
   public void tick(long now) {
      update(now);
      updateAnimation(now);
   }

   public void update(long now) {
   }

   public void updateAnimation(long now) {
      if (nextAnim != currentAnim) {
         onStateChanged(nextAnim, animLoop);
      }
   }

   public void updateTimers(long now) {
      if (now >= expireTime) {
         removed = true;
      }
   }

   /** Enemy calls this on every tick while alive; the base has nothing to do. */
   void updateAlive() {
   }

   void paint(Graphics g, long now, int camX, int camY) {
      drawSelf(g, now, camX, camY);
   }

   void drawSelf(Graphics g, long now, int camX, int camY) {
      animator.drawFrame(g, currentAnim, now, getX() - camX, getY() - camY, getDrawFlags(), animLoop);
   }

   /** Sprites face right; facing left mirrors them (TRANS_MIRROR). */
   final int getDrawFlags() {
      return facing < 0 ? 2 : 0;
   }

   final void drawHealthBar(Graphics g, int camX, int camY, int dx, int dy, int w, int h, int max) {
      final int x = getX() - camX + dx;
      final int y = getY() - camY + dy;
      g.setColor(0);
      g.fillRect(x, y, w, h);
      g.setColor(0xff0000);
      // The red fill is proportional: with w 42, hp 50 and max 100 it is 20 px wide. max must not
      // be 0.
      g.fillRect(x + 1, y + 1, (w - 2) * hp / max, h - 2);
   }

   /* State */

   public void handleAction(int s, long now) {
      state = s;
      stateTime = now;
   }

   public void enterState(int s, long now) {
      stateTime = now;
   }

   /* Motion */

   public final int getX() {
      // The arithmetic shift floors, so posX -1 reads as pixel -1, not 0.
      return posX >> 8;
   }

   public final int getY() {
      return posY >> 8;
   }

   public final void setX(int x) {
      posX = x << 8;
   }

   public final void setY(int y) {
      posY = y << 8;
   }

   final int getHeight() {
      final short[] b = getBox(0, Level.timer);
      return b[3] - b[1];
   }

   public final int getVelX() {
      return velX >> 8;
   }

   public final int getVelY() {
      return velY >> 8;
   }

   public final void setVelX(int px) {
      velX = px << 8;
   }

   public final void setVelY(int px) {
      velY = px << 8;
   }

   /** Horizontal speed along the facing; a negative value moves backwards. */
   public final void setSpeed(int px) {
      velX = facing < 0 ? -(px << 8) : px << 8;
   }

   public final void setGravity(int px) {
      accelY = px << 8;
   }

   /** Only the sign of the stored value is the facing. */
   public final int getFacing() {
      return facing;
   }

   public final void setFacing(int f) {
      facing = f;
   }

   public final void setTarget(Game t) {
      // An equal x counts as facing right.
      facing = t.posX < posX ? -1 : 1;
   }

   public final boolean isAheadOf(Game t) {
      return facing < 0 ? t.posX <= posX : t.posX >= posX;
   }

   /** True when this actor is left of t. */
   public final boolean isBehind(Game t) {
      return posX < t.posX;
   }

   /** Horizontal gap in pixels between the two body boxes; negative when they overlap. */
   public final int distanceTo(Game t, long now) {
      final short[] b = getBox(0, now);
      final int x1 = b[0], x2 = b[2];
      final short[] o = t.getBox(0, now);
      // The side t's origin lies on decides which pair of edges is measured.
      return t.posX >= posX ? o[0] - x2 : x1 - o[2];
   }

   /** Moves by (dx, dy) fixed point, first across then down, stopping the body box at solid cells. */
   public final void moveBy(int dx, int dy, long now) {
      final short[] b = getBox(0, now);
      final int tw = Level.map.tileWidth, th = Level.map.tileHeight;
      // Makes x2 and y2 inclusive so they name the last pixel of the box.
      int x1 = b[0], y1 = b[1], x2 = b[2] - 1, y2 = b[3] - 1;
      final int oldX = getX();
      // Only whole-pixel motion is checked, so a sub-pixel step that crosses no pixel tests no
      // cells.
      final int moveX = (posX + dx >> 8) - oldX;
      posX += dx;
      if (moveX > 0) {
         // Only the columns newly entered are tested. On a hit the box's right pixel is placed at
         // c * tw - 1, flush with the wall. For example, with tw 16, x2 47 and a solid column 3,
         // the actor stays where it was. setX drops the sub-pixel part.
         for (int c = col(x2) + 1; c <= col(x2 + moveX); c++) {
            if (solidColumn(c, y1, y2)) {
               setX(oldX + c * tw - 1 - x2);
               break;
            }
         }
      } else if (moveX < 0) {
         for (int c = col(x1) - 1; c >= col(x1 + moveX); c--) {
            if (solidColumn(c, y1, y2)) {
               setX(oldX + (c + 1) * tw - x1);
               break;
            }
         }
      }
      // The box is shifted by the horizontal result before the vertical pass, so the vertical pass
      // tests the columns the actor now occupies.
      x1 += getX() - oldX;
      x2 += getX() - oldX;
      final int oldY = getY();
      final int moveY = (posY + dy >> 8) - oldY;
      posY += dy;
      if (moveY > 0) {
         for (int r = row(y2) + 1; r <= row(y2 + moveY); r++) {
            if (solidRow(r, x1, x2)) {
               setY(oldY + r * th - 1 - y2);
               break;
            }
         }
      } else if (moveY < 0) {
         for (int r = row(y1) - 1; r >= row(y1 + moveY); r--) {
            if (solidRow(r, x1, x2)) {
               setY(oldY + (r + 1) * th - y1);
               break;
            }
         }
      }
   }

   /** Shifts the actor by (dx, dy) px, dx along the facing, for a terrain probe; undo with restoreOffset. */
   public final void offset(int dx, int dy) {
      posX += (facing < 0 ? -dx : dx) << 8;
      posY += dy << 8;
   }

   public final void restoreOffset(int dx, int dy) {
      offset(-dx, -dy);
   }

   /** Settles the actor onto the ground below its placed position. */
   public final void startAction(long now) {
      // A drop of the full map height stops on the first solid cell below. Cells outside the map
      // are solid, so the drop ends at the map's bottom edge at the latest.
      moveBy(0, Level.map.pixelHeight << 8, now);
   }

   public final void setRotation(int r) {
      animator.transform = r;
   }

   public final void playEffect(int effect, int strength) {
   }

   /* Animation */

   /** Requests an animation; it is applied by updateAnimation or the subclass's own check. */
   public void setAnimation(int anim, boolean loop) {
      nextAnim = anim;
      animLoop = loop;
   }

   /** Starts an animation now. */
   public void onStateChanged(int anim, boolean loop) {
      currentAnim = nextAnim = anim;
      animLoop = loop;
      animator.reset();
   }

   public final boolean isAnimationDone(long now) {
      return animator.isFrameDone(currentAnim, now);
   }

   public final void setFrame(int frame) {
      animator.reset();
   }

   /* Boxes and hits */

   /**
    * Box 0 is the body (the current frame's rect), 1 the attack box (its second rect, all zero
    * for none), 2 the pick area. Boxes 0 and 1 are mirrored by facing; all are world pixels in
    * shared arrays.
    */
   public final short[] getBox(int box, long now) {
      if (box == 2) {
         System.arraycopy(area, 0, pickRect, 0, 4);
         return pickRect;
      }
      // Without an animator, f is null and the box collapses to the draw point.
      final short[] f = animator == null ? null : box == 0 ? animator.frameData(now, currentAnim, animLoop)
            : animator.frameBuffer(now, currentAnim, animLoop);
      // The result is a shared array, overwritten by the next getBox of the same kind; copy it
      // before asking for another.
      return toWorld(f, box == 0 ? bodyRect : attackRect);
   }

   /** The current frame's body rect relative to the draw point, unmirrored. */
   public final short[] getBounds(long now) {
      return animator.frameData(now, currentAnim, animLoop);
   }

   /** World body box of the first frame of animation anim. */
   public final short[] getFrameRect(int anim, long now) {
      final Animation a = animator.animation;
      short[] f = null;
      if (a.isReady()) {
         final int i = a.frameAt(anim, 0L, false);
         // frameAt can return a negative value; frame 0 is used then.
         f = a.frames[i < 0 ? 0 : i];
      }
      return toWorld(f, bodyRect);
   }

   private short[] toWorld(short[] f, short[] out) {
      final int x = getX(), y = getY();
      if (f == null) {
         out[0] = out[2] = (short) x;
         out[1] = out[3] = (short) y;
      } else {
         // Facing left mirrors around the draw point: the body {0,-30,24,0} at x 352 becomes
         // 328..352.
         out[0] = (short) (x + (facing < 0 ? -f[2] : f[0]));
         out[2] = (short) (x + (facing < 0 ? -f[0] : f[2]));
         out[1] = (short) (y + f[1]);
         out[3] = (short) (y + f[3]);
      }
      return out;
   }

   /** This actor's attack box against the player's body. */
   public final boolean isHitting(long now) {
      return isHit(now, this, getPlayer());
   }

   public final boolean touchesPlayer(long now) {
      return isTouching(now, this, getPlayer());
   }

   public final boolean overlaps(Game o, long now) {
      return isTouching(now, this, o);
   }

   /** Part 100 is a kill hit. The base takes no hits. */
   public boolean onHit(int part, int damage, int origin, long now) {
      return false;
   }

   public void takeDamage(int damage, long now) {
      onHit(0, damage, 0, now);
   }

   /* The world */

   /** The hero form in play: Level.deer in mode 1, otherwise Level.player. */
   public static Player getPlayer() {
      return Player.mode == 1 ? Level.deer : Level.player;
   }

   public static Vector getActors() {
      return Level.enemies;
   }

   public static boolean isTouching(long now, Game a, Game b) {
      // Both boxes come from bodyRect, so a's box is copied out before b's overwrites it.
      System.arraycopy(a.getBox(0, now), 0, scratch, 0, 4);
      return TrigUtil.intersects(scratch, b.getBox(0, now));
   }

   public static boolean isHit(long now, Game attacker, Game target) {
      return TrigUtil.intersects(attacker.getBox(1, now), target.getBox(0, now));
   }

   public static boolean isInside(Game a, short[] rect, long now) {
      return TrigUtil.intersects(a.getBox(0, now), rect);
   }

   /** Cell type at (col, row); outside the map is solid (type 1). */
   public static byte cellAt(int col, int row) {
      final TileMap m = Level.map;
      if (col < 0 || row < 0 || col >= m.mapColumns || row >= m.mapRows) {
         return 1;
      }
      return m.cellTypes[col + row * m.mapColumns];
   }

   public static boolean isSolid(byte cell) {
      // Solid means either the dynamic 0x40 bit or the low-nibble cell type 1.
      return (cell & 0x40) != 0 || (cell & 0xf) == 1;
   }

   private static int col(int x) {
      // Negative pixels map to column -1, which is outside the map and so solid. Integer division
      // would otherwise round -1..-(tw-1) to column 0.
      return x < 0 ? -1 : x / Level.map.tileWidth;
   }

   private static int row(int y) {
      return y < 0 ? -1 : y / Level.map.tileHeight;
   }

   static boolean solidAt(int x, int y) {
      return isSolid(cellAt(col(x), row(y)));
   }

   /** Any solid cell in column c over the pixel rows y1..y2. */
   private static boolean solidColumn(int c, int y1, int y2) {
      for (int r = row(y1); r <= row(y2); r++) {
         if (isSolid(cellAt(c, r))) {
            return true;
         }
      }
      return false;
   }

   /** Any solid cell in row r over the pixel columns x1..x2. */
   private static boolean solidRow(int r, int x1, int x2) {
      for (int c = col(x1); c <= col(x2); c++) {
         if (isSolid(cellAt(c, r))) {
            return true;
         }
      }
      return false;
   }

   /**
    * Probes the cells around a's body box. Ground is the pixel just under the feet at the box's
    * centre, front and back edge; walls and ceiling are cells touching the box. landed means
    * ground anywhere under the box while not moving up; blocked is a wall on the side a moves to.
    * A ledge to grab is a corner in the wall in front whose top lies in the upper half of the box;
    * the hang position is that corner. A drop ledge is the edge of the cell under the centre when
    * the cell beside it and the two below that are open; its hang position is that top corner.
    */
   public static void checkTerrain(Game a, long now) {
      final short[] b = a.getBox(0, now);
      final int tw = Level.map.tileWidth, th = Level.map.tileHeight;
      final int f = a.facing < 0 ? -1 : 1;
      final int x1 = b[0], y1 = b[1], x2 = b[2] - 1, y2 = b[3] - 1;
      // Of the two middle pixels of an even-width box, the one on the facing side.
      final int mid = (b[0] + b[2] >> 1) - (f < 0 ? 1 : 0);
      final int front = f > 0 ? x2 : x1, back = f > 0 ? x1 : x2;
      groundCenter = solidAt(mid, y2 + 1);
      groundFront = solidAt(front, y2 + 1);
      groundBack = solidAt(back, y2 + 1);
      hitWallFront = solidColumn(col(front + f), y1, y2);
      hitWallBack = solidColumn(col(back - f), y1, y2);
      hitCeiling = solidRow(row(y1 - 1), x1, x2);
      landed = a.velY >= 0 && (groundCenter || groundFront || groundBack);
      // With velX 0, blocked is false whatever walls are near.
      blocked = a.velX * f > 0 ? hitWallFront : a.velX * f < 0 && hitWallBack;
      ledgeFound = false;
      if (a.velY >= 0 && hitWallFront) {
         final int c = col(front + f);
         // Scans rows from the box's top down to the row holding its vertical middle.
         for (int r = row(y1); r <= row(y1 + (y2 - y1 >> 1)) && !ledgeFound; r++) {
            // A corner is a solid cell with an open cell above it. r * th >= y1 keeps the corner
            // top at or below the box's top pixel.
            if (r * th >= y1 && isSolid(cellAt(c, r)) && !isSolid(cellAt(c, r - 1))) {
               ledgeFound = true;
               // This is the near edge of the wall column, the edge the actor faces.
               ledgeX = (f > 0 ? c * tw : (c + 1) * tw) << 8;
               ledgeY = r * th << 8;
            }
         }
      }
      dropLedgeFound = false;
      if (groundCenter) {
         final int c = col(mid), r = row(y2 + 1);
         // The facing side is tried first; the other side is tried only if the facing side has no
         // drop.
         for (int i = 0; i < 2 && !dropLedgeFound; i++) {
            final int s = i == 0 ? f : -f;
            if (!isSolid(cellAt(c + s, r - 1)) && !isSolid(cellAt(c + s, r)) && !isSolid(cellAt(c + s, r + 1))) {
               dropLedgeFound = true;
               dropLedgeX = (s > 0 ? (c + 1) * tw : c * tw) << 8;
               dropLedgeY = r * th << 8;
               // The hang facing points back toward the cell the actor drops from.
               dropLedgeFacing = -s;
            }
         }
      }
   }

   /** Sets hitCeiling when any solid cell lies inside the world box. */
   public static void checkHeadroom(short[] box, int facing) {
      hitCeiling = false;
      for (int r = row(box[1]); r <= row(box[3] - 1); r++) {
         // box[2] and box[3] are exclusive, hence the - 1.
         hitCeiling |= solidRow(r, box[0], box[2] - 1);
      }
   }

   /** Sets or clears flag (0x40 = dynamic solid block) in every cell under rect. */
   public static void markTiles(short[] rect, int flag, boolean set) {
      final TileMap m = Level.map;
      for (int r = row(rect[1]); r <= row(rect[3] - 1); r++) {
         for (int c = col(rect[0]); c <= col(rect[2] - 1); c++) {
            // Cells outside the map are skipped; cellAt treats them as solid anyway.
            if (c >= 0 && r >= 0 && c < m.mapColumns && r < m.mapRows) {
               final int i = c + r * m.mapColumns;
               // Only the flag bits change, so clearing 0x40 leaves the cell's type nibble as it
               // was.
               m.cellTypes[i] = (byte) (set ? m.cellTypes[i] | flag : m.cellTypes[i] & ~flag);
            }
         }
      }
   }
}
