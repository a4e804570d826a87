/*
 * Drives whole levels through the emulated phone. Each test boots with Phone.fresh() or
 * Phone.started(), presses or holds keys, and reads GameCore's statics and the ball through
 * reflection until an expected state number appears. The game runs its frame loop on its own
 * thread, so every check is either a poll with a deadline or a waitState call, which asserts the
 * state and then pauses. Fields such as unlockedLevel, levelIndex and scores are set or read
 * around restarts that keep the record stores, and the @After hook ends the frame loop so the next
 * test boots a new MIDlet.
 */
package app.game;

import static app.game.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class LevelsTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void newGameLoadsLevelOneFliesOverItsMarkersAndCountsDown() throws Exception {
        phone = Phone.fresh();
        phone.press(SELECT);
        phone.waitState(50);
        assertEquals(0, phone.number("GameCore", "levelIndex"));
        // Collects the kind of the active marker while the state is 59 and skips a repeat of the
        // last kind, so a marker that stays active over many polls is counted once; the loop ends
        // at state 56 or after 15 seconds.
        List<Integer> markers = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 15000;
        while (phone.state() != 56 && System.currentTimeMillis() < end) {
            Object marker = phone.get("GameCore", "activeMarker");
            if (phone.state() == 59 && marker != null) {
                Integer kind = (Integer) phone.of(marker, "kind");
                if (markers.isEmpty() || !markers.get(markers.size() - 1).equals(kind)) {
                    markers.add(kind);
                }
            }
            Thread.sleep(2);
        }
        // A kind can appear twice only if another kind came between, so this list is exactly the
        // order of changes.
        assertEquals("[20, 22, 21]", markers.toString());
        phone.waitState(56);
        assertEquals(40, phone.ball()[0]);
        phone.waitState(60);
    }

    @Test
    public void newGameOverSavedProgressAsksAndClearsIt() throws Exception {
        phone = Phone.fresh();
        // With unlockedLevel 3 the first SELECT leads to state 41 rather than 50; BACK there
        // returns to 40, and OK goes on to 50 and resets the field to -1 as asserted below.
        phone.set("GameCore", "unlockedLevel", Integer.valueOf(3));
        phone.press(SELECT);
        phone.waitState(41);
        phone.press(BACK);
        phone.waitState(40);
        phone.press(SELECT);
        phone.waitState(41);
        phone.press(OK);
        phone.waitState(50);
        assertEquals(-1, phone.number("GameCore", "unlockedLevel"));
    }

    @Test
    public void levelOneIsPlayedThroughToLevelTwoAndKeptForLevelSelect() throws Exception {
        phone = Phone.fresh();
        phone.press(SELECT);
        phone.waitState(60);
        // hold releases RIGHT as soon as state 57 is reached, so the position checked next is
        // where that move ended.
        phone.hold(RIGHT, 57);
        assertArrayEquals(new int[] {136, 56}, phone.ball());
        phone.waitState(60);
        phone.hold(DOWN, 58);
        assertTrue(phone.screen().contains("FIM!"));
        // The screen is sampled only once stateTimer reaches 17, because the test expects NOVO
        // RECORDE by then, while FIM! is checked straight after the state change.
        while (phone.number("GameCore", "stateTimer") < 17) {
            Thread.sleep(2);
        }
        assertTrue(phone.screen().contains("NOVO RECORDE"));
        phone.waitState(50);
        assertEquals(1, phone.number("GameCore", "levelIndex"));
        // Slot 0 of scores is read before stop() so it can be compared with what the restarted
        // game loads.
        int best = ((int[]) phone.get("GameCore", "scores"))[0];
        assertTrue(best < 90);
        phone.stop();

        // started() keeps the record stores, so unlockedLevel 0 and the same score show the
        // progress was saved.
        phone = Phone.started();
        assertEquals(0, phone.number("GameCore", "unlockedLevel"));
        assertEquals(best, ((int[]) phone.get("GameCore", "scores"))[0]);
        phone.selectLevel(2);
        assertEquals(1, phone.number("GameCore", "levelIndex"));
    }

    @Test
    public void hazardsEnemiesAndTheClockShockTheBallBackToTheLastCheckpoint() throws Exception {
        phone = Phone.fresh();
        // The value the previous test finds after finishing level 1, which lets selectLevel(2)
        // pick level 2 on a fresh phone.
        phone.set("GameCore", "unlockedLevel", Integer.valueOf(0));
        phone.selectLevel(2);
        int[] start = phone.ball();
        phone.hold(LEFT, 56);
        assertArrayEquals(start, phone.ball());
        phone.waitState(60);
        phone.hold(UP, 56);
        assertArrayEquals(start, phone.ball());
        phone.waitState(60);
        // down and up are used instead of hold because the wait is on the ball's x reaching 150,
        // not on a state; the key stays pressed until then or for five seconds.
        phone.down(RIGHT);
        long end = System.currentTimeMillis() + 5000;
        while (phone.ball()[0] < 150 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        phone.up(RIGHT);
        phone.hold(DOWN, 57);
        int[] checkpoint = phone.ball();
        phone.waitState(60);
        phone.press(UP);
        // With timeLeft lowered to 2 the game must reach state 56, and the ball must be back at
        // the position recorded after the previous state 57, not at the level start.
        phone.set("GameCore", "timeLeft", Integer.valueOf(2));
        phone.waitState(56);
        assertArrayEquals(checkpoint, phone.ball());
    }

    @Test
    public void aShockAfterTheLevelJingleHasEndedStillSendsTheBallBack() throws Exception {
        phone = Phone.fresh();
        phone.press(SELECT);
        phone.waitState(60);
        int[] start = phone.ball();
        // MusicPlayer lives in the MIDlet's class loader, so play is called by reflection; entry 4
        // of players is then polled until that Player is CLOSED.
        phone.type("MusicPlayer").getMethod("play", int.class, int.class).invoke(null, 4, 1);
        Player jingle = ((Player[]) phone.get("MusicPlayer", "players"))[4];
        long end = System.currentTimeMillis() + 15000;
        while (jingle.getState() != Player.CLOSED && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(Player.CLOSED, jingle.getState());
        phone.set("GameCore", "timeLeft", Integer.valueOf(2));
        phone.waitState(56);
        assertArrayEquals(start, phone.ball());
        phone.waitState(60);
    }

    @Test
    public void starCyclesTheBallSpeedAndShowsTheMeter() throws Exception {
        phone = Phone.fresh();
        phone.press(SELECT);
        phone.waitState(60);
        // The ball object is fetched once; press returns only after a frame has seen the key
        // released, so speed can be read right after each press.
        Object ball = phone.get("GameCore", "ballA");
        int[] speeds = new int[3];
        for (int i = 0; i < 3; i++) {
            phone.press(STAR);
            speeds[i] = ((Integer) phone.of(ball, "speed")).intValue();
        }
        assertArrayEquals(new int[] {3, 1, 2}, speeds);
        assertEquals(Boolean.TRUE, phone.get("GameCore", "showSpeedLabel"));
    }

    @Test
    public void pauseContinuesWhereItWasOrGoesBackToTheMenu() throws Exception {
        phone = Phone.fresh();
        phone.press(SELECT);
        phone.waitState(60);
        phone.press(RIGHT);
        int[] where = phone.ball();
        phone.press(BACK);
        phone.waitState(70);
        phone.press(SELECT);
        phone.waitState(60);
        assertArrayEquals(where, phone.ball());
        // pauseApp through the emulator bridge must lead to the same state 70 as BACK did above.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        phone.waitState(70);
        // From state 70, DOWN then SELECT leads to 110, and SELECT there returns to the main menu
        // state 40.
        phone.press(DOWN, SELECT);
        phone.waitState(110);
        phone.press(SELECT);
        phone.waitState(40);
    }

    @Test
    public void finishingLevelTwelveThanksThePlayer() throws Exception {
        phone = Phone.fresh();
        // unlockedLevel 10 makes level 12 selectable; finishing it leads to state 103 and raises
        // unlockedLevel to 11.
        phone.set("GameCore", "unlockedLevel", Integer.valueOf(10));
        phone.selectLevel(12);
        assertEquals(11, phone.number("GameCore", "levelIndex"));
        phone.reachEnd();
        phone.waitState(103);
        assertTrue(phone.screen().contains("OBRIGADO"));
        assertEquals(11, phone.number("GameCore", "unlockedLevel"));
        phone.press(OK);
        phone.waitState(40);
        // Finishing level 1 again ends in state 50 and must leave unlockedLevel at 11 instead of
        // lowering it.
        phone.selectLevel(1);
        phone.reachEnd();
        phone.waitState(50);
        assertEquals(11, phone.number("GameCore", "unlockedLevel"));
    }
}
