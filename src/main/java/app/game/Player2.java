/*
 * The player's ball. Each update rebuilds the four static direction flags from key bits and moves
 * 2 * speed pixels along each flagged axis unless blocked. It then applies push tiles and wall
 * checks on the pressed sides, and counts blocked updates until it respawns at
 * GameCore.activeMarker. paint draws the ball or, while blocked, a flash and then a short
 * animation from 12 px cells of its image.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 extends Sprite {
    public int speed;
    public byte radius;
    public int timer;
    public static boolean up = false;
    public static boolean right;
    public static boolean down;
    public static boolean left;

    public Player2() {
        this.speed = 2;
        if(GameCore.levelImages[1] == null) {
            GameCore.levelImages[1] = Image.createImage(GameCore.graphicsData[1], 0, GameCore.graphicsData[1].length);
        }

        this.image = GameCore.levelImages[1];
        this.radius = 6;
        // The hitbox is radius minus 2, giving bounds of -4..4 around the centre.
        byte inset = (byte)(this.radius - 2);
        this.bounds[0] = (byte)(-inset);
        this.bounds[1] = (byte)(-inset);
        this.bounds[2] = inset;
        this.bounds[3] = inset;
    }

    public final void reset() {
        this.blocked = false;
        this.timer = 0;
    }

    public final void update() {
        up = false;
        right = false;
        down = false;
        left = false;
        if(GameCore.isKeyDown(64)) {
            left = true;
        }

        if(GameCore.isKeyDown(4)) {
            right = true;
        }

        if(GameCore.isKeyDown(1)) {
            up = true;
        }

        if(GameCore.isKeyDown(16)) {
            down = true;
        }

        // Each of these four bits sets two flags, so diagonal input moves the ball on both axes in
        // the same update.
        if(GameCore.isKeyDown(128)) {
            up = true;
            left = true;
        }

        if(GameCore.isKeyDown(2)) {
            up = true;
            right = true;
        }

        if(GameCore.isKeyDown(32)) {
            down = true;
            left = true;
        }

        if(GameCore.isKeyDown(8)) {
            down = true;
            right = true;
        }

        if(GameCore.isKeyPressed(262144)) {
            GameCore.showSpeedLabel = true;
            // Cycles speed 1, 2, 3, 1, so a step is 2, 4 or 6 pixels.
            this.speed = this.speed == 3?1:this.speed + 1;
        }

        if(!this.blocked) {
            if(left) {
                this.x -= 2 * this.speed;
            }

            if(right) {
                this.x += 2 * this.speed;
            }

            if(up) {
                this.y -= 2 * this.speed;
            }

            if(down) {
                this.y += 2 * this.speed;
            }

            // A push tile under the centre shifts the ball 2 px in its direction and runs that
            // side's wall check; hit code 1 moves it up.
            if(this.getHitCode() == 1) {
                this.y -= 2;
                this.collideUp();
            } else if(this.getHitCode() == 2) {
                this.y += 2;
                this.collideDown();
            } else if(this.getHitCode() == 3) {
                this.x -= 2;
                this.collideLeft();
            } else if(this.getHitCode() == 4) {
                this.x += 2;
                this.collideRight();
            }
        }

        // These checks run even while blocked, and only on the pressed sides, so wall tiles push
        // the ball back out along the direction of input.
        if(left) {
            this.collideLeft();
        }

        if(right) {
            this.collideRight();
        }

        if(up) {
            this.collideUp();
        }

        if(down) {
            this.collideDown();
        }

        if(this.blocked) {
            ++this.timer;
        }

        // Respawn fires on the 31st blocked update, after paint's animation frames have ended at
        // timer 19.
        if(this.timer > 30) {
            ++GameCore.crashCount;
            this.setPosition(GameCore.activeMarker.x, GameCore.activeMarker.y);
            this.blocked = false;
            GameCore.levelLoaded = true;
            GameCore.setState(56);
            this.timer = 0;
        }

    }

    public final void paint(Graphics g) {
        if(!this.blocked) {
            GameCore.drawImageRegion(g, this.image, 0, 0, 12, 12, this.x - this.radius - GameCore.cameraX + GameCore.offsetX, this.y - this.radius - GameCore.cameraY + GameCore.offsetY);
        } else {
            // Vibration and the music stop are requested on every paint while blocked, not once.
            if(GameCore.vibrationOn == 1) {
                MusicPlayer.stop();
                Display.getDisplay(IrritatingMaze.instance).vibrate(200);
            }

            if(this.timer < 10) {
                // Below timer 10 the source row alternates between y 0 and 12 each update. From 10
                // to 19 the x steps by 12 every two updates, from 0 at timers 10 and 11 to 48 at
                // 18 and 19. At 20 and beyond nothing is drawn.
                GameCore.drawImageRegion(g, this.image, 0, this.timer % 2 * 12, 12, 12, this.x - this.radius - GameCore.cameraX + GameCore.offsetX, this.y - this.radius - GameCore.cameraY + GameCore.offsetY);
            } else if(this.timer < 20) {
                GameCore.drawImageRegion(g, this.image, (this.timer - 10) / 2 * 12, 12, 12, 12, this.x - this.radius - GameCore.cameraX + GameCore.offsetX, this.y - this.radius - GameCore.cameraY + GameCore.offsetY);
            }
        }

    }
}
