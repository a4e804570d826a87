package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Moving piece that waits until ball A touches it, then snaps onto the
// nearby tile 3, pulls ball A to its position and travels along tiles
// of type 4, turning only at tile centres. It stops for good once it
// stands on a tile other than 3 or 4, and returns to its start position
// in state 56.
public final class Ghost extends Sprite {
    public boolean moving;                 // true once set moving by ball A
    public byte halfSize;                  // half of image cell size
    public boolean stuck;                  // true once off tiles 3 and 4
    public int direction;                  // 0 left, 1 up, 2 right, 3 down
    public int startX, startY;             // spawn position

    public Ghost() {
        super();
        if (GameCore.levelImages[12] == null) {
            GameCore.levelImages[12] = Image.createImage(
                    GameCore.graphicsData[12], 0,
                    GameCore.graphicsData[12].length);
        }
        image = GameCore.levelImages[12];
        // The image holds two square cells side by side, one for travelling and one for waiting or
        // stuck, so a quarter of the width is half a cell.
        halfSize = (byte) (image.getWidth() / 4);
        // The bounds are inset 6 pixels from the cell edge; for example, a 64-pixel image gives
        // halfSize 16, k 10 and bounds -10..10.
        byte k = (byte) (halfSize - 2 - 4);
        bounds[0] = (byte) -k;
        bounds[1] = (byte) -k;
        bounds[2] = k;
        bounds[3] = k;
        stuck = false;
        moving = false;
    }

    public final void setStart(int cx, int cy) {
        startX = cx;
        startY = cy;
    }

    public final void update() {
        // The reset runs before the stuck check, so a stuck piece is also returned to its start
        // and can be grabbed again.
        if (GameCore.state == 56) {
            x = startX;
            y = startY;
            stuck = false;
            moving = false;
        }
        if (stuck) {
            return;
        }
        if (!moving && overlaps(GameCore.ballA)) {
            grabBall();
        }
        if (moving) {
            // Block ball A when it sticks out of this piece's bounds
            if (overlaps(GameCore.ballA)) {
                // Ball A is marked blocked only when one of its edges lies outside this piece's
                // bounds; a ball wholly inside is left alone.
                if (GameCore.ballA.x + GameCore.ballA.bounds[0] < x + bounds[0]
                        || GameCore.ballA.x + GameCore.ballA.bounds[2] > x + bounds[2]
                        || GameCore.ballA.y + GameCore.ballA.bounds[1] < y + bounds[1]
                        || GameCore.ballA.y + GameCore.ballA.bounds[3] > y + bounds[3]) {
                    GameCore.ballA.blocked = true;
                }
            }
            // The direction is chosen before stepping, and the piece moves 2 pixels per tick.
            chooseDirection();
            if (direction == 0) {
                x -= 2;
            } else if (direction == 1) {
                y -= 2;
            } else if (direction == 2) {
                x += 2;
            } else if (direction == 3) {
                y += 2;
            }
        }
    }

    // Keep going while the next tile is 4, otherwise turn left or right
    // onto a tile 4 when at a tile centre.
    private void chooseDirection() {
        int tx = x, ty = y;
        // A negative x maps to tile -1, because integer division would truncate it toward tile 0.
        if (tx >= 0) {
            tx /= GameCore.subTileWidth;
        } else {
            tx = -1;
        }
        ty /= GameCore.subTileHeight;
        int t = GameCore.tileType(tx, ty);
        if (t != 4 && t != 3) {
            stuck = true;
            return;
        }
        int[] neighbors = new int[4];
        neighbors[0] = GameCore.tileType(tx - 1, ty);
        neighbors[1] = GameCore.tileType(tx, ty - 1);
        neighbors[2] = GameCore.tileType(tx + 1, ty);
        neighbors[3] = GameCore.tileType(tx, ty + 1);
        int dirChangeOffset = GameCore.subTileWidth / 2;
        // Turns happen only on multiples of half a tile width; with 16-pixel tiles, x and y must
        // both be multiples of 8.
        boolean atCenterOfTile = (x % dirChangeOffset == 0) && (y % dirChangeOffset == 0);
        // The piece keeps going straight while the tile ahead is 4, even between centres.
        if (neighbors[direction] == 4) {
            return;
        }
        // The +4 keeps the index non-negative when direction is 0. A left turn is tried first,
        // then a right turn, and the piece never reverses. If neither turn applies, direction is
        // unchanged.
        int newDir = (direction - 1 + 4) % 4;
        if (neighbors[newDir] == 4 && atCenterOfTile) {
            direction = newDir;
            return;
        }
        newDir = (direction + 1) % 4;
        if (neighbors[newDir] == 4 && atCenterOfTile) {
            direction = newDir;
            return;
        }
    }

    // Snap onto a tile 3 next to the current position, pull ball A along
    // and pick the first neighbouring tile 4 as the travel direction.
    private void grabBall() {
        int px = x, py = y;
        if (px >= 0) {
            px /= GameCore.subTileWidth;
        } else {
            px = -1;
        }
        py /= GameCore.subTileHeight;
        int rx = 0, ry = 0;
        // Only the current tile and the tiles to its left, above and up-left are searched for a
        // tile 3.
        for (int dy = -1; dy < 1; dy++) {
            for (int dx = -1; dx < 1; dx++) {
                int t = GameCore.tileType(px + dx, py + dy);
                if (t == 3) {
                    moving = true;
                    // The piece snaps to the tile corner plus 4 pixels. Ball A is moved onto it,
                    // and pending keys are dropped.
                    setPosition((px + dx) * GameCore.subTileWidth + 4, (py + dy) * GameCore.subTileHeight + 4);
                    GameCore.ballA.setPosition(x, y);
                    GameCore.clearKeys();
                    rx = dx;
                    ry = dy;
                    break;
                }
            }
        }
        // The first tile 4 is searched around the grabbed tile in the order left, up, right, down.
        // If none is found, direction keeps its previous value.
        if (GameCore.tileType(px + rx - 1, py + ry) == 4) {
            direction = 0;
        } else if (GameCore.tileType(px + rx, py + ry - 1) == 4) {
            direction = 1;
        } else if (GameCore.tileType(px + rx + 1, py + ry) == 4) {
            direction = 2;
        } else if (GameCore.tileType(px + rx, py + ry + 1) == 4) {
            direction = 3;
        }
    }

    public final void paint(Graphics g) {
        GameCore.resetClip(g);
        // Cell 0 is used while travelling, and the second cell while waiting or stuck.
        int cellX = moving && !stuck ? 0 : (halfSize * 2);
        GameCore.drawImageRegion(g, image, cellX, 0, halfSize * 2, halfSize * 2,
                x - halfSize - GameCore.cameraX + GameCore.offsetX,
                y - halfSize - GameCore.cameraY + GameCore.offsetY);
    }
}
