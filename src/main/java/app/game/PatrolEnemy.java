package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Moves up and down along the y axis between two limits set relative
// to its position. Waits 12 ticks at each limit before turning around,
// and blocks ball A on contact.
public final class PatrolEnemy extends Sprite {
    public byte halfWidth;                 // half of image width
    public boolean movingDown;             // direction along y axis
    public int topLimit, bottomLimit;      // world y bounds
    public int bounceCount;                // ticks spent at a limit

    public PatrolEnemy() {
        super();
        if (GameCore.levelImages[2] == null) {
            GameCore.levelImages[2] = Image.createImage(
                    GameCore.graphicsData[2], 0,
                    GameCore.graphicsData[2].length);
        }
        image = GameCore.levelImages[2];
        halfWidth = (byte) (image.getWidth() / 2);
        byte k = (byte) (halfWidth - 2);
        bounds[0] = (byte) -k;
        bounds[1] = (byte) -k;
        bounds[2] = k;
        // The bottom bound reaches 6 times k below the centre; for example, a 20-pixel-wide image
        // gives k 8 and vertical bounds -8..48.
        bounds[3] = (byte) (k * 6);
    }

    // Set movement range relative to the current y position.
    public final void setRange(int upOffset, int downOffset, boolean down) {
        // The limits are taken from y at call time, so the position must be set before this call.
        topLimit = y - upOffset;
        bottomLimit = y + downOffset;
        movingDown = down;
    }

    public final void update() {
        // Move 2 pixels per tick toward the limit of the current direction.
        // Once at that limit, bounceCount counts the ticks spent there and
        // the direction flips after 12 of them.
        if (movingDown && y < bottomLimit) {
            // With 2-pixel steps, an odd range overshoots a limit by 1; the >= and <= checks below
            // still catch it.
            y += 2;
        } else if (!movingDown && y > topLimit) {
            y -= 2;
        }
        // Counting starts on the tick the limit is reached, so the pause includes that tick.
        if (y >= bottomLimit && movingDown) {
            bounceCount++;
        }
        if (y <= topLimit && !movingDown) {
            bounceCount++;
        }
        if (bounceCount >= 12) {
            bounceCount = 0;
            movingDown = !movingDown;
        }
        if (overlaps(GameCore.ballA)) {
            GameCore.ballA.blocked = true;
        }
    }

    public final void paint(Graphics g) {
        // The image is drawn from halfWidth above y, while the bounds extend far below the centre.
        g.drawImage(image,
                x - halfWidth - GameCore.cameraX + GameCore.offsetX,
                y - halfWidth - GameCore.cameraY + GameCore.offsetY,
                Graphics.TOP | Graphics.LEFT);
    }
}
