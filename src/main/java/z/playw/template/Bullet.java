package z.playw.template;

import javax.microedition.lcdui.Graphics;

/**
 * A shot or drop in Level.effects. Types: 1000 monster shot, 1001 soul drop that flies to the hero
 * and gives experience, 1002 eagle drop, 1003 boss shot. Shots play animation type-1000 of their
 * sheet, hurt the hero on contact and vanish on a solid cell, off camera or after 8 s; a soul is
 * drawn with Level.hunImage.
 */
public final class Bullet extends Game {
   /** Damage dealt to the hero, or for a soul drop the experience it gives. */
   int damage = 20;

   public Bullet(int type) {
      super(type);
      // Picks the sheet's animation from the type: 1000 plays animation 0 and 1003 plays animation
      // 3.
      currentAnim = nextAnim = type - 1000;
   }

   void init(long now, AnimationPlayer anim) {
      init(0, now, anim);
      // Every bullet gets an 8 s lifetime, so a shot that never hits anything is still removed.
      expireTime = now + 8000L;
   }

   /** Drops a bullet of the given type at the middle of src's body; value is its damage or experience. */
   static void spawn(long now, Game src, int type, int value) {
      final Bullet b = new Bullet(type);
      b.init(now, new AnimationPlayer(Level.weaponSprites[0]));
      final short[] box = src.getBox(0, now);
      // Addition binds tighter than the shift, so this is (x1 + x2) / 2, the middle of src's body.
      b.setX(box[0] + box[2] >> 1);
      b.setY(box[1] + box[3] >> 1);
      b.damage = value;
      Level.effects.addElement(b);
   }

   public void update(long now) {
      final Player p = getPlayer();
      if (type == 1001) {
         // The soul flies at 8 px per tick toward the middle of the hero's body.
         final short[] b = p.getBox(0, now);
         final int dx = (b[0] + b[2] >> 1) - getX();
         final int dy = (b[1] + b[3] >> 1) - getY();
         final int d = TrigUtil.approxLength(dx, dy);
         // Within 8 px the soul is collected. This also keeps the division below away from a zero
         // d, since it only runs with d above 8.
         if (d <= 8) {
            p.addExperience(damage);
            removed = true;
            return;
         }
         // Scales (dx, dy) to a length of 2048, which is 8 px in 24.8. For example, dx 30 and dy
         // 40 give d about 50, so velX is 1228 (about 4.8 px) and velY is 1638.
         velX = (dx << 11) / d;
         velY = (dy << 11) / d;
      }
      posX += velX;
      posY += velY;
      velX += accelX;
      velY += accelY;
      // A soul never hurts the hero and ignores solid cells; only the timer or the camera removes
      // it unless it is collected.
      if (type != 1001 && overlaps(p, now)) {
         p.hurt(damage, now);
         removed = true;
      } else if (now >= expireTime || !Level.isVisible(this, now) || type != 1001 && solidAt(getX(), getY())) {
         removed = true;
      }
   }

   void drawSelf(Graphics g, long now, int camX, int camY) {
      if (type == 1001) {
         g.drawImage(Level.hunImage, getX() - camX, getY() - camY, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         super.drawSelf(g, now, camX, camY);
      }
   }
}
