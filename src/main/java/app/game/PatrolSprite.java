/*
 * A hazard that patrols one axis between two limits and marks the ball blocked whenever their
 * hitboxes overlap. The constructor decodes its image once into the shared level image cache.
 * setup fixes the route from the current position, so setPosition must come first. update then
 * moves, clamps and reverses the sprite each tick.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PatrolSprite extends Sprite {
      public byte halfSize;
      public int speed;
      public int maxBound;
      public int minBound;
      public int turnCount;
      public int maxTurns;
      public int direction;
      public boolean repeat;

      public PatrolSprite(int graphicIndex) {
         // Uses slot 2 + graphicIndex, so graphicIndex 1 uses slot 3; the image is decoded only if
         // no earlier sprite filled that slot.
         if(GameCore.levelImages[3 + graphicIndex - 1] == null) {
            GameCore.levelImages[3 + graphicIndex - 1] = Image.createImage(GameCore.graphicsData[3 + graphicIndex - 1], 0, GameCore.graphicsData[3 + graphicIndex - 1].length);
         }

         this.image = GameCore.levelImages[3 + graphicIndex - 1];
         this.halfSize = (byte)(this.image.getWidth() / 2);
         // The hitbox is 2 px smaller than the image on each side: a 16 px wide image gives
         // halfSize 8 and bounds of -6..6.
         byte inset = (byte)(this.halfSize - 2);
         this.bounds[0] = (byte)-inset;
         this.bounds[1] = (byte)-inset;
         this.bounds[2] = inset;
         this.bounds[3] = inset;
      }

      public final void setup(int direction, int speed, int maxTurns, int minOffset, int maxOffset, boolean repeat) {
         this.speed = speed;
         this.maxTurns = maxTurns;
         this.repeat = repeat;
         this.direction = direction;
         // Even directions move along x and odd ones along y; minOffset is subtracted from the
         // current coordinate and maxOffset added to it.
         if(this.direction % 2 == 0) {
            this.minBound = this.x - minOffset;
            this.maxBound = this.x + maxOffset;
         } else {
            this.minBound = this.y - minOffset;
            this.maxBound = this.y + maxOffset;
         }

      }

      public final void update() {
         if(this.direction % 2 == 0) {
            this.x += this.direction == 0?-this.speed:this.speed;
         } else {
            this.y += this.direction == 1?-this.speed:this.speed;
         }

         if(this.direction % 2 == 0) {
            if(this.direction == 0 && this.x <= this.minBound) {
               this.x = this.minBound;
               ++this.turnCount;
            }

            if(this.direction == 2 && this.x >= this.maxBound) {
               this.x = this.maxBound;
               ++this.turnCount;
            }

            // Each update spent at a limit counts a turn. With maxTurns 2 the sprite stays clamped
            // there for three updates, until turnCount 3 exceeds it and the direction flips, 0 to
            // 2 or 1 to 3. Without repeat it never flips and stays at the limit.
            if(this.repeat && this.turnCount > this.maxTurns) {
               this.turnCount = 0;
               this.direction = (this.direction + 2) % 4;
            }
         } else {
            if(this.direction == 1 && this.y <= this.minBound) {
               this.y = this.minBound;
               ++this.turnCount;
            }

            if(this.direction == 3 && this.y >= this.maxBound) {
               this.y = this.maxBound;
               ++this.turnCount;
            }

            if(this.repeat && this.turnCount > this.maxTurns) {
               this.turnCount = 0;
               this.direction = (this.direction + 2) % 4;
            }
         }

         if(this.overlaps(GameCore.ballA)) {
            GameCore.ballA.blocked = true;
         }

      }

      public final void paint(Graphics g) {
         // Subtracting halfSize centres the image on x, y before the camera shift.
         g.drawImage(this.image, this.x - this.halfSize - GameCore.cameraX + GameCore.offsetX, this.y - this.halfSize - GameCore.cameraY + GameCore.offsetY, Graphics.TOP | Graphics.LEFT);
      }
}
