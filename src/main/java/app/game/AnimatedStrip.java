package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedStrip extends Sprite {

    public AnimatedStrip() {
        // The strip image is decoded only once and cached in levelImages[0], so later instances
        // reuse it.
        if (GameCore.levelImages[0] == null) {
            GameCore.levelImages[0] =
                    Image.createImage(GameCore.graphicsData[0],
                            0, GameCore.graphicsData[0].length);
        }
        image = GameCore.levelImages[0];
    }

    public final void reset() {
    }

    public final void update() {
        // The strip is displayed for 52 ticks, then the state
        // changes automatically to the next state (state 60).
        if (GameCore.stateTimer >= 52) {
            GameCore.setState(60);
        }
    }

    public final void paint(Graphics g) {
        // Show the strip in four frames. 
        // One frame is displayed for 16 ticks.
        // On the fourth frame we move the strip up a little at a time,
        // to make a scrolling effect.
        int stage = GameCore.stateTimer / 16;
        // The image holds four frames side by side, so one frame is a quarter of the width; for
        // example, a 160-pixel image gives 40-pixel frames.
        int frameW = image.getWidth() / 4;
        int frameH = image.getHeight();
        int yOffset;
        int left;

        left = GameCore.screenWidth / 2 - frameW / 2;

        yOffset = 0;
        
        // On the fourth frame, raise the image up a little.
        if (stage == 3) {
            // The strip rises 8 pixels per tick within the stage, so stateTimer 50 gives an offset
            // of -16.
            yOffset = 0 - (GameCore.stateTimer % 16) * 8;
        }
        // Clip to a single frame of the strip
        g.setClip(left, yOffset, frameW, frameH);
        // Shifting the whole image left by stage frame widths puts frame number stage inside the
        // clip; for example, stage 2 with 40-pixel frames draws from left - 80.
        g.drawImage(image, left - stage * frameW,
                yOffset,
                Graphics.TOP | Graphics.LEFT);
        // Restore the full-screen clip
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }
}
