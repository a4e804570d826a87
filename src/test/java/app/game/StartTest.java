/*
 * Checks start-up from a wiped phone: the states passed until the main menu state 40, the menu
 * text, soft labels and music track 0. A second test checks that a damaged name store is removed,
 * so the game still starts with an empty name.
 */
package app.game;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void loadsShowsLogoAndSplashThenTheMainMenuWithMusic() throws Exception {
        phone = Phone.boot(true);
        // Records each change of state and skips consecutive repeats, so the list starts with 0
        // and must show 13 before 12.
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 15000;
        while (phone.state() != 40 && System.currentTimeMillis() < end) {
            Integer s = Integer.valueOf(phone.state());
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) {
                seen.add(s);
            }
            Thread.sleep(2);
        }
        phone.waitState(40);
        assertEquals(Integer.valueOf(0), seen.get(0));
        assertTrue(seen.toString(), seen.indexOf(13) > 0 && seen.indexOf(12) > seen.indexOf(13));
        String menu = phone.screen();
        for (String label : new String[] {"< NOVO JOGO >", "RECORDES", "INSTRUÇÕES", "OPÇÕES", "SOBRE", "SAIR"}) {
            assertTrue(label, menu.contains(label + "\n"));
        }
        // With no saved progress the level select entry must not be listed.
        assertFalse(menu.contains("SELEC. FASE"));
        assertEquals("OK|SAIR", phone.softLabels());
        assertEquals(0, ((Integer) phone.get("MusicPlayer", "currentTrack")).intValue());
    }

    @Test
    public void startsWhenTheStoreOfTheNameCannotBeRead() throws Exception {
        phone = Phone.fresh();
        phone.stop();
        // The store is overwritten with four bytes after a clean stop, so the next boot finds a
        // name record it cannot read and must delete the file.
        File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/IRR_MAZE.rs");
        FileOutputStream out = new FileOutputStream(store);
        out.write(new byte[] {0, 40, 'I', 'R'});
        out.close();
        phone = Phone.started();
        assertEquals("", phone.get("GameCore", "userName"));
        assertFalse(store.exists());
    }
}
