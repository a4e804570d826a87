/*
 * Walks the menus from the main menu state 40 with key presses, checking state numbers, GameCore
 * and MusicPlayer fields, and that sound and vibration choices survive a restart that keeps the
 * record stores.
 */
package app.game;

import static app.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void optionsTurnSoundAndVibrationOffAndKeepThemAfterARestart() throws Exception {
        phone = Phone.fresh();
        phone.press(DOWN, DOWN, DOWN, SELECT);
        phone.waitState(104);
        phone.press(SELECT);
        // A SELECT on the first option sets soundOn to 0 and also stops the music, seen as
        // currentTrack -1.
        assertEquals(0, phone.number("GameCore", "soundOn"));
        assertEquals(-1, phone.number("MusicPlayer", "currentTrack"));
        phone.press(DOWN, OK);
        assertEquals(0, phone.number("GameCore", "vibrationOn"));
        phone.press(DOWN, SELECT);
        phone.waitState(40);
        // Music stays off after returning to state 40.
        assertEquals(-1, phone.number("MusicPlayer", "currentTrack"));
        phone.stop();

        phone = Phone.started();
        assertEquals(0, phone.number("GameCore", "soundOn"));
        assertEquals(0, phone.number("GameCore", "vibrationOn"));
        assertEquals(-1, phone.number("MusicPlayer", "currentTrack"));
        // Turning sound back on in the restarted game starts track 0 at once.
        phone.press(DOWN, DOWN, DOWN, SELECT);
        phone.waitState(104);
        phone.press(SELECT);
        assertEquals(1, phone.number("GameCore", "soundOn"));
        assertEquals(0, phone.number("MusicPlayer", "currentTrack"));
    }

    @Test
    public void instructionsHaveFourPages() throws Exception {
        phone = Phone.fresh();
        phone.press(DOWN, DOWN, SELECT);
        phone.waitState(140);
        // OK, RIGHT and SELECT each turn a page forward and LEFT turns one back, so menuIndex is
        // the page shown counted from 0; two OKs from index 2 close the pages.
        phone.press(OK, RIGHT, SELECT);
        assertEquals(3, phone.number("GameCore", "menuIndex"));
        phone.press(LEFT);
        assertEquals(2, phone.number("GameCore", "menuIndex"));
        phone.press(OK, OK);
        phone.waitState(40);
    }

    @Test
    public void aboutHasSevenPages() throws Exception {
        phone = Phone.fresh();
        phone.press(DOWN, DOWN, DOWN, DOWN, SELECT);
        phone.waitState(101);
        // Six OKs reach index 6 while staying in state 101; the seventh leaves to state 40.
        phone.press(OK, OK, OK, OK, OK, OK);
        assertEquals(101, phone.state());
        assertEquals(6, phone.number("GameCore", "menuIndex"));
        phone.press(OK);
        phone.waitState(40);
    }

    @Test
    public void exitAsksAndDestroysTheMidletOnlyOnSim() throws Exception {
        phone = Phone.fresh();
        phone.press(BACK);
        phone.waitState(99);
        // DOWN then SELECT on the exit question returns to the menu with the MIDlet still alive;
        // UP then SELECT confirms, reaching state 100 and then destruction.
        phone.press(DOWN, SELECT);
        phone.waitState(40);
        assertNotNull(MIDletBridge.getMIDletContext(phone.midlet));
        phone.press(UP, SELECT);
        phone.waitState(99);
        phone.press(UP, SELECT);
        phone.waitState(100);
        phone.waitDestroyed();
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }
}
