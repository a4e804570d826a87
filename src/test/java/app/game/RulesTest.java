/*
 * Exercises movement and enemy rules without the emulator's key path. Before each test a 12 by 12
 * map is written into GameCore's statics, and ballA is placed at (48,48) in state 60. Each frame
 * is then one direct update() call, and the asserted positions show how each cell code pushes,
 * stops or blocks the ball and how patrols and the ghost move.
 */
package app.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the play rests on, through the game's own sprites on a map of 8 px cells.
public class RulesTest {
    @BeforeClass
    public static void phone() throws Exception {
        // Runs the emulated game once and stops it, so Image.createImage and the game classes
        // below are used after the emulator has been started.
        Phone.fresh().stop();
    }

    @Before
    public void openRoom() {
        // Every static the sprites read is reset before each test, since all tests share one JVM
        // and would otherwise see the previous test's map and ball.
        GameCore.subTileWidth = 8;
        GameCore.subTileHeight = 8;
        GameCore.pixelMapWidth = 12;
        GameCore.pixelMapHeight = 12;
        // 144 = 12 * 12 cells, all code 0 until cell() writes one.
        GameCore.subTileIds = new byte[144];
        GameCore.levelImages = new Image[16];
        GameCore.levelImages[1] = Image.createImage(60, 24);
        GameCore.levelImages[2] = Image.createImage(12, 32);
        GameCore.levelImages[3] = Image.createImage(16, 16);
        GameCore.levelImages[12] = Image.createImage(64, 32);
        GameCore.keysDown = 0;
        GameCore.state = 60;
        GameCore.ballA = new Player2();
        GameCore.ballA.setPosition(48, 48);
    }

    private static void cell(int x, int y, int code) {
        // Row-major index: cell (8,6) is byte 6 * 12 + 8 = 80.
        GameCore.subTileIds[y * 12 + x] = (byte) code;
    }

    /**
     * Holds the given key mask for that many frames and then reports the ball's x and y.
     */
    private static int[] run(int keys, int frames) {
        GameCore.keysDown = keys;
        for (int i = 0; i < frames; i++) {
            GameCore.ballA.update();
        }
        return new int[] {GameCore.ballA.x, GameCore.ballA.y};
    }

    @Test
    public void wallsPushTheBallBackOnEachSide() {
        // Code 1 at cell (8,6), pixels 64 to 71 across, stops the ball at x 60 under mask 4, and
        // code -1 at cell (3,6) stops it at 36 under mask 64.
        cell(8, 6, 1);
        assertArrayEquals(new int[] {60, 48}, run(4, 10));
        cell(3, 6, -1);
        assertArrayEquals(new int[] {36, 48}, run(64, 10));
        assertArrayEquals(new int[] {36, 4}, run(1, 20));
        assertArrayEquals(new int[] {36, 92}, run(16, 30));
        assertFalse(GameCore.ballA.blocked);
        // With code 2 at cell (3,11), two frames of mask 64 from (36,92) set blocked, which stayed
        // false after the walls above.
        cell(3, 11, 2);
        run(64, 2);
        assertTrue(GameCore.ballA.blocked);
    }

    @Test
    public void pushCodesMoveTheBallWithNoKeyHeld() {
        // With no key held, code 6 under the ball moves x by +2 in one frame, code 5 by -2, code
        // 10 moves y by -2, and code 9 on the cell above moves it back by +2.
        cell(6, 6, 6);
        assertArrayEquals(new int[] {50, 48}, run(0, 1));
        cell(6, 6, 5);
        assertArrayEquals(new int[] {48, 48}, run(0, 1));
        cell(6, 6, 10);
        assertArrayEquals(new int[] {48, 46}, run(0, 1));
        cell(6, 5, 9);
        assertArrayEquals(new int[] {48, 48}, run(0, 1));
    }

    @Test
    public void patrolsWaitAtTheirLimitsThenTurn() {
        // Along y from 20 the limit 28 is reached and held through update 15, and update 16 moves
        // back 2.
        PatrolEnemy enemy = new PatrolEnemy();
        enemy.setPosition(20, 20);
        enemy.setRange(0, 8, true);
        for (int i = 0; i < 15; i++) {
            enemy.update();
        }
        assertEquals(28, enemy.y);
        enemy.update();
        assertEquals(26, enemy.y);

        PatrolSprite sprite = new PatrolSprite(1);
        sprite.setPosition(20, 20);
        // After six updates x is 30, ten past the start, and the seventh update takes it back 3.
        sprite.setup(2, 3, 2, 0, 10, true);
        for (int i = 0; i < 6; i++) {
            sprite.update();
        }
        assertEquals(30, sprite.x);
        sprite.update();
        assertEquals(27, sprite.x);
        sprite.setup(1, 3, 0, 4, 0, false);
        for (int i = 0; i < 10; i++) {
            sprite.update();
        }
        assertEquals(16, sprite.y);

        assertFalse(GameCore.ballA.blocked);
        // Placing the ball on the sprite's path makes one sprite update set blocked.
        GameCore.ballA.setPosition(27, 16);
        sprite.update();
        assertTrue(GameCore.ballA.blocked);
    }

    @Test
    public void ghostCarriesTheBallAlongItsTrackStopsOffItAndGoesBackOnAShock() {
        // Code 3 at cell (2,2), pixels 16 to 23 where the ghost starts at 21, and code 4 on cells
        // 3 to 6 of the same row form the track.
        cell(2, 2, 3);
        for (int x = 3; x < 7; x++) {
            cell(x, 2, 4);
        }
        Ghost ghost = new Ghost();
        ghost.setPosition(21, 21);
        ghost.setStart(21, 21);
        // The ball at (26,24) makes the first update start the ghost, moving it to x 22 and the
        // ball to x 20.
        GameCore.ballA.setPosition(26, 24);
        ghost.update();
        assertTrue(ghost.moving);
        assertEquals(22, ghost.x);
        assertEquals(20, GameCore.ballA.x);
        // The ball is kept on the ghost each frame; the ghost stops at x 58, in cell 7 just past
        // the last code 4 cell, and does not move again.
        for (int i = 0; i < 30 && !ghost.stuck; i++) {
            GameCore.ballA.setPosition(ghost.x, ghost.y);
            ghost.update();
        }
        assertTrue(ghost.stuck);
        assertEquals(58, ghost.x);
        assertFalse(GameCore.ballA.blocked);
        ghost.update();
        assertEquals(58, ghost.x);

        // State 56 returns the ghost to its setStart point and clears moving and stuck.
        GameCore.state = 56;
        ghost.update();
        assertEquals(21, ghost.x);
        assertFalse(ghost.moving || ghost.stuck);
        GameCore.state = 60;
        // After the reset, five updates with the ball on the ghost end with blocked set.
        GameCore.ballA.setPosition(21, 21);
        ghost.update();
        for (int i = 0; i < 4; i++) {
            ghost.update();
        }
        assertTrue(GameCore.ballA.blocked);
    }
}
