package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite - base class for game objects on the map.
 *
 * Each object has a hitbox (bounds[]) used for both tile collision and
 * overlap detection.
 */
public class Sprite {
    public int x;       // world X position
    public int y;       // world Y position
    public Image image; // graphics to display (null = nothing drawn by default)
    public byte[] bounds = new byte[4];  // hitbox: [left, top, right, bottom] relative to (x, y)
    public boolean blocked;    // set when the sprite touches a tile with code 2 or a patrol sprite
    public int order = -1;     // ordering value compared between checkpoints
    public int kind;    // object type id
    public int cellX;          // pixel X of the tile cell last tested
    public int cellY;          // pixel Y of the tile cell last tested

    public Sprite() {}

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void reset() {}

    /**
     * Per-tick update, overridden by each object type.
     */
    public void update() {}

    public void paint(Graphics g) {}

    /**
     * === TILE-BASED COLLISION CHECKERS ===
     *
     * Each checks the tile at one edge of the hitbox.
     * Tile code 1 is a wall: the sprite is pushed out of it.
     * Tile code 2 sets blocked.
     */

    public final void collideLeft() {
        int px = this.x + this.bounds[0];   // left edge of hitbox in world coords
        int py = this.y;                   // center Y
        // Integer division truncates toward zero, so with 8-pixel tiles px = -3 would give column
        // 0. Forcing -1 keeps positions left of the map out of the first column.
        int col = px / GameCore.subTileWidth;
        if (px < 0) col = -1;
        int row = py / GameCore.subTileHeight;
        // Every checker overwrites cellX and cellY, so they only describe the most recent test.
        this.cellX = col * GameCore.subTileWidth;
        this.cellY = row * GameCore.subTileHeight;
        int tileCode = GameCore.tileType(col, row);
        // This places the hitbox edge just past the wall cell. For example, cellX 24, width 8 and
        // bounds[0] -4 give x = 36, putting the left edge at 32.
        if (tileCode == 1) this.x = this.cellX + GameCore.subTileWidth - this.bounds[0]; // push right out of wall
        if (tileCode == 2) this.blocked = true;
    }

    public final void collideRight() {
        int px = this.x + this.bounds[2];  // right edge of hitbox
        int py = this.y;
        int col = px / GameCore.subTileWidth;
        int row = py / GameCore.subTileHeight;
        this.cellX = col * GameCore.subTileWidth;
        this.cellY = row * GameCore.subTileHeight;
        int tileCode = GameCore.tileType(col, row);
        if (tileCode == 1) this.x = this.cellX - this.bounds[2]; // push left out of wall
        if (tileCode == 2) this.blocked = true;
    }

    public final void collideUp() {
        int px = this.x;
        int py = this.y + this.bounds[1];  // top edge
        int col = px / GameCore.subTileWidth;
        int row = py / GameCore.subTileHeight;
        // The same truncation fix as on x: a small negative py would otherwise map to row 0.
        if (py < 0) row = -1; // above the top of the map
        this.cellX = col * GameCore.subTileWidth;
        this.cellY = row * GameCore.subTileHeight;
        int tileCode = GameCore.tileType(col, row);
        if (tileCode == 1) this.y = this.cellY + GameCore.subTileHeight - this.bounds[1]; // push down
        if (tileCode == 2) this.blocked = true;
    }

    public final void collideDown() {
        int px = this.x;
        int py = this.y + this.bounds[3];  // bottom edge ( bounds[3] is positive)
        int col = px / GameCore.subTileWidth;
        int row = py / GameCore.subTileHeight;
        this.cellX = col * GameCore.subTileWidth;
        this.cellY = row * GameCore.subTileHeight;
        int tileCode = GameCore.tileType(col, row);
        if (tileCode == 1) this.y = this.cellY - this.bounds[3]; // push up out of wall
        if (tileCode == 2) this.blocked = true;
    }

    /**
     * === HITBOX OVERLAP CHECKERS ===
     *
     * Detects if two axis-aligned bounding boxes intersect.
     */

    /** Convenience overload using Sprite object */
    public final boolean overlaps(Sprite other) {
        return this.overlaps(other.x, other.y, other.bounds);
    }

    /** Does my hitbox intersect with a box at (otherX, otherY) with bounds otherBounds? */
    public final boolean overlaps(int otherX, int otherY, byte[] otherBounds) {
        if (otherBounds == null) return false;   // no hitbox
        if (otherBounds[0] == otherBounds[2]) return false; // zero-width hitbox
        byte[] myBounds = this.bounds;
        int offX = otherX - this.x;
        int offY = otherY - this.y;
        // Standard AABB test — true if boxes overlap
        return offX + otherBounds[0] <= myBounds[2] && offY + otherBounds[1] <= myBounds[3]
            && offX + otherBounds[2] >= myBounds[0] && offY + otherBounds[3] >= myBounds[1];
    }

    /**
     * Returns the push direction for the tile at this sprite's center:
     * 1 up, 2 down, 3 left, 4 right, 0 none.
     */
    public final int getHitCode() {
        // Only the single tile under the centre is read, so a push applies only once the centre
        // enters the tile.
        int px = this.x;
        int py = this.y;
        int col = px / GameCore.subTileWidth;
        if (px < 0) col = -1;
        int row = py / GameCore.subTileHeight;
        this.cellX = col * GameCore.subTileWidth;
        this.cellY = row * GameCore.subTileHeight;
        int tileCode = GameCore.tileType(col, row);
        if (tileCode == 10) return 1;
        if (tileCode == 9) return 2;
        if (tileCode == 5) return 3;
        if (tileCode == 6) return 4;
        return 0;
    }
}
