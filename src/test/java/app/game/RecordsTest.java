/*
 * Tests the score service against the local score server that Phone.startScoreServer launches
 * before each test and the @After hook destroys. Tests seed the server with Phone.ask queries and
 * type a name with phone digit keys. They then compare the server's replies, the state, scores and
 * scoreLines fields of GameCore's scoreService object, and the text phone.screen() records from
 * one painted frame. Restarts that keep the record stores check that the name, best total and rank
 * persist, and two tests kill the server to reach the connection failure texts.
 */
package app.game;

import static app.game.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RecordsTest {
    private Phone phone;
    private Process server;

    @Before
    public void startServer() throws Exception {
        server = Phone.startScoreServer();
    }

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
        // destroy is followed by waitFor so the process has ended before the next test starts
        // another server.
        server.destroy();
        server.waitFor();
    }

    private Object service() throws Exception {
        return phone.get("GameCore", "scoreService");
    }

    /**
     * Polls for up to ten seconds until scoreService exists and its byte state equals wanted, then
     * asserts so a timeout reports the actual state.
     */
    private void waitService(int wanted) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ((service() == null || ((Byte) phone.of(service(), "state")).intValue() != wanted) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(wanted, ((Byte) phone.of(service(), "state")).intValue());
    }

    // RECORDES from the main menu.
    private void records() throws Exception {
        // Moves down until menuSelected is 2 instead of pressing a fixed count, so it works from
        // whichever entry is selected.
        while (phone.number("GameCore", "menuSelected") != 2) {
            phone.press(DOWN);
        }
        phone.press(SELECT);
    }

    // RECORDES, a name typed and confirmed, up to the records menu.
    private void recordsAs(int... keys) throws Exception {
        records();
        // Keys are sent only once the service is in state 1, taking a name.
        waitService(1);
        phone.press(keys);
        // The first OK confirms the name and the second answers the confirmation question, after
        // which the records menu state 108 follows.
        phone.press(OK, OK);
        phone.waitState(108);
    }

    private String typed() throws Exception {
        // textLength is one less than the number of characters typed, hence the +1; for ANA it is
        // 2.
        return new String((char[]) phone.of(phone.canvas, "textBuffer"), 0, phone.number("GameCore", "textLength") + 1);
    }

    @Test
    public void aNameIsTakenAndKeptThenTheScoreIsSentAndTheTopTenListed() throws Exception {
        Phone.ask("cmd=ss&playername=BIA&score=9900");
        phone = Phone.fresh();
        records();
        waitService(1);
        // Two presses of 6 make one letter, and LEFT takes back the letter started by 3, leaving
        // ANA.
        phone.press('2', '6', '6', '2', '3', LEFT);
        assertEquals("ANA", typed());
        phone.press(OK);
        assertTrue(phone.screen().contains("Está correto?"));
        phone.press(OK);
        phone.waitState(108);
        assertEquals("0", Phone.ask("cmd=cu&playername=ANA"));
        assertEquals("BIA|9900|\nANA|0|\n", Phone.ask("cmd=s"));
        String[] scores = (String[]) phone.of(service(), "scores");
        // A stored score is shown as MM:SS of 10000 minus it in seconds: 10000 - 9900 = 100 s
        // gives 01:40, while a score of 0 is shown as 00:00.
        assertEquals("1. BIA 01:40", scores[0]);
        assertEquals("2. ANA 00:00", scores[1]);
        assertTrue(phone.screen().contains("< Minha pontuação >"));
        phone.stop();

        phone = Phone.started();
        // The name typed before the restart is read back from the record store, so the records
        // menu opens without asking again.
        assertEquals("ANA", phone.get("GameCore", "userName"));
        Phone.ask("cmd=ss&playername=CAIO&score=9950");
        records();
        phone.waitState(108);
        assertEquals("1. CAIO 00:50", ((String[]) phone.of(service(), "scores"))[0]);
    }

    @Test
    public void aTakenNameIsRefusedThenTypedAgainOrLeft() throws Exception {
        // Registering BIA first makes the game's request for the same name be refused.
        Phone.ask("cmd=cu&playername=BIA");
        phone = Phone.fresh();
        records();
        waitService(1);
        phone.press('2', '2', '4', '4', '4', '2', OK, OK);
        waitService(2);
        assertTrue(phone.screen().contains("já existe. Por favor"));
        assertEquals("OK|VOLTAR", phone.softLabels());
        // OK from service state 2 returns to name entry; sending the name again is refused again,
        // and BACK leaves to the menu with userName still empty.
        phone.press(OK);
        waitService(1);
        phone.press(OK, OK);
        waitService(2);
        phone.press(BACK);
        phone.waitState(40);
        assertEquals("", phone.get("GameCore", "userName"));
    }

    @Test
    public void myScoresShowTheUserNoBestTotalYetAndEachFinishedLevel() throws Exception {
        phone = Phone.fresh();
        phone.press(SELECT);
        phone.waitState(60);
        // reachEnd waits for state 58, and level 2's countdown then brings state 60; pausing and
        // leaving through state 110 returns to the menu with level 1 finished.
        phone.reachEnd();
        phone.waitState(60);
        phone.press(BACK);
        phone.waitState(70);
        phone.press(DOWN, SELECT);
        phone.waitState(110);
        phone.press(SELECT);
        phone.waitState(40);
        recordsAs('3');
        phone.press(SELECT);
        phone.waitState(106);
        String first = phone.screen();
        assertTrue(first, first.contains("Usuário: D") && first.contains("Melhor Tempo: nenhum"));
        phone.press(OK);
        int best = ((int[]) phone.get("GameCore", "scores"))[0];
        // best has a single digit here, so the line reads 00:0 followed by it; a time of ten
        // seconds or more would not match this text.
        assertTrue(phone.screen().contains("FASE 1 -> 00:0" + best));
        phone.press(OK);
        phone.waitState(108);
    }

    @Test
    public void worldRecordsAskForAllLevelsThenListTheTopTenFiveAtATime() throws Exception {
        // Scores 9001 to 9007 make P7 the fastest at 10000 - 9007 = 993 s, shown as 16:33.
        for (int i = 1; i <= 7; i++) {
            Phone.ask("cmd=ss&playername=P" + i + "&score=" + (9000 + i));
        }
        phone = Phone.fresh();
        // Two presses of 3 give the name E, which is listed eighth with 00:00.
        recordsAs('3', '3');
        phone.press(DOWN, SELECT);
        phone.waitState(109);
        assertTrue(phone.screen().contains("Por favor complete"));
        phone.press(OK);
        phone.waitState(107);
        assertTrue(phone.screen().contains("Lista dos 10 Melhores: "));
        phone.press(OK);
        String page = phone.screen();
        assertTrue(page, page.contains("1. P7 16:33") && page.contains("5. P3") && !page.contains("6. "));
        // After four DOWN presses the window must start at entry 4 and reach entry 8, and one UP
        // must bring entry 3 back.
        phone.press(DOWN, DOWN, DOWN, DOWN);
        page = phone.screen();
        assertTrue(page, page.contains("4. P4") && page.contains("8. E 00:00") && !page.contains("3. "));
        phone.press(UP);
        assertTrue(phone.screen().contains("3. P5"));
    }

    @Test
    public void myBestTotalAndRankStayAfterARestartOnceAllLevelsAreDone() throws Exception {
        Phone.ask("cmd=ss&playername=BIA&score=9000");
        phone = Phone.fresh();
        // unlockedLevel 10 and times of 40 in the first eleven slots let level 12 be played and
        // finished as the last missing level.
        phone.set("GameCore", "unlockedLevel", Integer.valueOf(10));
        Arrays.fill((int[]) phone.get("GameCore", "scores"), 0, 11, 40);
        phone.selectLevel(12);
        phone.reachEnd();
        phone.waitState(103);
        phone.press(OK);
        phone.waitState(40);
        recordsAs('3', '3', '3');
        // The name F, three presses of 3, must now head the server list ahead of BIA's 9000.
        assertTrue(Phone.ask("cmd=s").startsWith("F|"));
        int total = phone.number("GameCore", "totalTime");
        phone.stop();

        phone = Phone.started();
        records();
        phone.waitState(108);
        phone.press(SELECT);
        phone.waitState(106);
        // totalTime is in seconds and is formatted as MM:SS, the same way the screen shows it.
        String time = String.format("%02d:%02d", total / 60, total % 60);
        assertTrue(total > 255 && phone.screen().contains("Melhor Tempo: " + time));
        phone.press(OK, OK);
        phone.waitState(108);
        phone.press(DOWN, SELECT);
        phone.waitState(107);
        assertTrue(phone.screen().contains("Meu Posto: 1 " + time));
    }

    @Test
    public void theNameCheckSaysItCouldNotConnectWhenTheServerIsDown() throws Exception {
        // With the server gone before boot, the name check must show a connection failure and not
        // the refusal text.
        server.destroy();
        server.waitFor();
        phone = Phone.fresh();
        records();
        waitService(1);
        phone.press('2', OK, OK);
        waitService(2);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Não foi possível") && !screen.contains("já existe"));
        phone.press(BACK);
        phone.waitState(40);
    }

    @Test
    public void worldRecordsSayTheConnectionFailedWhenTheServerIsDown() throws Exception {
        phone = Phone.fresh();
        // A name is registered while the server is up and the server is killed afterwards, so the
        // restarted game goes straight to the records menu and only the world list fails.
        recordsAs('4');
        phone.stop();
        server.destroy();
        server.waitFor();

        phone = Phone.started();
        records();
        phone.waitState(108);
        phone.press(DOWN, SELECT);
        phone.waitState(109);
        phone.press(OK);
        phone.waitState(107);
        assertTrue(phone.screen().contains("Falha na conexão."));
    }

    @Test
    public void theListIsReadIntoMinutesAndSecondsWhateverItsLength() throws Exception {
        phone = Phone.fresh();
        records();
        waitService(1);
        Object service = service();
        // parseScores is private, so it is called by reflection on the live service to test the
        // parsing on its own.
        Method parse = service.getClass().getDeclaredMethod("parseScores", String.class);
        parse.setAccessible(true);
        parse.invoke(service, "ANA|9877|\nBIA|0|\n");
        assertEquals(2, phone.of(service, "scoreLines"));
        String[] scores = (String[]) phone.of(service, "scores");
        assertEquals("1. ANA 02:03", scores[0]);
        assertEquals("2. BIA 00:00", scores[1]);
        StringBuffer twelve = new StringBuffer();
        for (int i = 1; i <= 12; i++) {
            // Twelve lines with scores 9400 - i; only ten are kept, and entry 10 is 10000 - 9390 =
            // 610 s, shown as 10:10.
            twelve.append("P").append(i).append("|").append(10000 - 600 - i).append("|\n");
        }
        parse.invoke(service, twelve.toString());
        assertEquals(10, phone.of(service, "scoreLines"));
        // scores was fetched before this parse and still shows the new tenth entry, so parseScores
        // refills that same array.
        assertEquals("10. P10 10:10", scores[9]);
        parse.invoke(service, "");
        assertEquals(0, phone.of(service, "scoreLines"));
    }

    @Test
    public void eachFurtherPressOfAKeyAdvancesOneLetterAndWraps() throws Exception {
        phone = Phone.fresh();
        records();
        waitService(1);
        // Eight presses of 2 come back round to A.
        phone.press('2', '2', '2', '2', '2', '2', '2', '2');
        assertEquals("A", typed());
        // Nine presses of 7 end on the digit 7 and five of 9 on w, with RIGHT leaving a space
        // between them, as the expected A7 w shows.
        phone.press('7', '7', '7', '7', '7', '7', '7', '7', '7', RIGHT, '9', '9', '9', '9', '9');
        assertEquals("A7 w", typed());
    }
}
