/*
 * An invisible 64-by-64 area centred on x, y. The first update in which ballA overlaps it while
 * another marker is active makes it the respawn marker, snaps the ball to its centre and changes
 * the game state.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class Trigger extends Sprite {
   public byte size;

   public Trigger() {
       this.image = null;
       this.size  = 32;
       this.bounds[0] = (byte)(-this.size);
       this.bounds[1] = (byte)(-this.size);
       this.bounds[2] = this.size;
       this.bounds[3] = this.size;
   }

   public void reset() {
       this.kind = 21;
   }

   public void update() {
       if(GameCore.activeMarker != this && this.overlaps(GameCore.ballA)) {
           GameCore.activeMarker = this;
           GameCore.ballA.setPosition(this.x, this.y);
           GameCore.elapsedTime = GameCore.elapsedTime + (GameCore.timeLeftSaved - GameCore.timeLeft);
           GameCore.setState(58);
       }
   }

   public final void paint(Graphics g) {
   }
}
