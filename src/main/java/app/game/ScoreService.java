/*
 * Drives the online high-score screen as a small state machine run from update, which both draws
 * and reads keys on each call. State 0 picks name entry (1) when GameCore.userName is empty, or
 * goes straight to submission (4). State 1 edits the name, 3 asks for confirmation and queries the
 * server, and 2 saves an accepted name or shows an error or a name-taken screen. State 4 submits
 * the time, downloads and parses the table into scores, then leaves. Every request goes through
 * fetchResponse, which holds one connection at a time and returns the body as text.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;

public final class ScoreService {
    private HttpConnection httpConn = null;
    private ByteArrayOutputStream bos = null;
    private InputStream is = null;
    public GameCore canvas;
    /**
     * Current step of update: 0 start, 1 name entry, 2 name check result, 3 confirm, 4 submit and
     * load.
     */
    public byte state = 0;
    public SaveStore recordStore = null;
    /**
     * Reply to the user check; when it trims to "1" the name counts as accepted and update saves
     * it.
     */
    public String userCheckResult = "";
    /**
     * HTTP status of the last request, or -1 when it threw; state 2 of update shows the connection
     * error screen on -1.
     */
    public int responseCode;
    public boolean isConnecting = false;
    public int cursorBlink = 0;
    public String collectedData = "";
    /**
     * Formatted lines such as "1. name 02:05", at most ten; scoreLines says how many were filled.
     */
    public String[] scores = new String[10];
    public int scoreLines = 0;
    public int parsedLines = 0;
    public ScoreService() {
        // Needs IrritatingMaze.startApp to have run, since the canvas is taken from its static
        // instance.
        this.canvas = IrritatingMaze.instance.canvas;
    }

    private void drawConnecting() {
        GameCore.fillRectColor(0, 0, GameCore.screenWidth, GameCore.screenHeight, 0, 0, 0);
        GameCore.drawColoredString("Conectando...", (GameCore.screenWidth - 50) / 2, (GameCore.screenHeight - 13) / 2, 255, 255, 255, 20);
    }

    private void fetchPlayer() {
        // Blocks until the request finishes; update calls it from state 3 just before moving to
        // state 2.
        this.userCheckResult = this.queryUser(urlEncode(GameCore.userName));
    }

    private String queryUser(String playerName) {
        return this.fetchResponse("http://scores.example/hiscore/servlet/J2MEHSServlet?cmd=cu&gamename=irritating_maze&playername=" + playerName);
    }

    private String submitScore(String nameAndScore) {
        return this.fetchResponse("http://scores.example/hiscore/servlet/J2MEHSServlet?cmd=ss&gamename=irritating_maze&playername=" + nameAndScore);
    }

    // Percent-encodes a value for use in a query string
    private static String urlEncode(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking brings the byte into 0..255; without it a UTF-8 byte such as 0xC3 would be
            // negative and index outside the table. Example: "a b" becomes "a%20b".
            int ch = bytes[i] & 0xff;
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == '.') {
                out.append((char) ch);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
            }
        }
        return out.toString();
    }

    private boolean openConnection(String url) {
        try {
            this.httpConn = (HttpConnection)Connector.open(url);
            this.httpConn.setRequestMethod("GET");
            this.bos = new ByteArrayOutputStream();
            this.is = this.httpConn.openInputStream();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String fetchResponse(String url) {
        // Returns an empty string while another request is still in progress; closeConnection
        // clears the flag.
        if(this.isConnecting) {
            return "";
        } else {
            this.isConnecting = true;
            String response = "";
            this.openConnection(url);

            try {
                this.responseCode = this.httpConn.getResponseCode();
                if (this.responseCode == 200) {
                    // getLength gives -1 when the length is unknown, and the loop then reads until
                    // end of stream; otherwise it stops once the declared number of bytes has
                    // arrived.
                    int length = (int) this.httpConn.getLength();
                    byte[] chunk = new byte[1500];
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int read;
                    while ((read = this.is.read(chunk)) != -1) {
                        buffer.write(chunk, 0, read);
                        if (length > 0 && buffer.size() >= length) {
                            break;
                        }
                    }

                    // Decoded with the platform default encoding.
                    response = new String(buffer.toByteArray());
                    buffer.close();
                } else {
                    // A non-200 status returns "0", which update's state 2 treats as a taken name
                    // and parseScores as an empty table.
                    response = "0";
                }
            } catch (Throwable e) {
                // on failure the response stays empty
                this.responseCode = -1;
            }

            // Reached after both success and failure, so isConnecting is reset for the next call.
            this.closeConnection();
            return response;
        }
    }

    private boolean closeConnection() {
        // Each stream is closed in its own try, so a failure or a field left null does not skip
        // the other closes.
        try {
            this.bos.close();
        } catch (Exception e) {
            System.out.println("Exception connect: bos.close()");
        }

        try {
            this.is.close();
        } catch (Exception e) {
            System.out.println("Exception connect: is.close()");
        }

        try {
            this.httpConn.close();
        } catch (Exception e) {
            System.out.println("Exception connect:httpConn.close()");
        }

        this.isConnecting = false;
        return true;
    }

    public final void update() {
        switch(this.state) {
        case 0:
            this.canvas.setSoftLabels("", "");
            this.drawConnecting();
            // A stored name skips entry and submits right away.
            if(GameCore.userName.length() == 0) {
                this.state = 1;
            } else {
                this.state = 4;
            }
            break;
        case 1:
            this.canvas.drawOutlinedText("Usuário:", 10, (GameCore.screenHeight - 13) / 2 - 45, 20, false);
            GameCore.fillRectColor(GameCore.screenWidth / 2 - 50, (GameCore.screenHeight - 13) / 2 - 25, 95, 30, 45, 178, 245);
            GameCore.fillRectColor(GameCore.screenWidth / 2 - 49, (GameCore.screenHeight - 13) / 2 - 24, 93, 28, 114, 34, 247);
            // textLength is the index of the last character, -1 when empty, so textLength + 1
            // characters are shown.
            if(GameCore.textLength > -1) {
                // The cursor is drawn on two of every three updates: counts 0 and 1 draw it, count
                // 2 hides it and resets.
                if(this.cursorBlink < 2) {
                    GameCore.drawColoredString(String.valueOf(this.canvas.textBuffer).substring(0, GameCore.textLength + 1) + "|", GameCore.screenWidth / 2 - 48, (GameCore.screenHeight - 13) / 2 - 15, 255, 255, 255, 20);
                    ++this.cursorBlink;
                } else {
                    GameCore.drawColoredString(String.valueOf(this.canvas.textBuffer).substring(0, GameCore.textLength + 1), GameCore.screenWidth / 2 - 48, (GameCore.screenHeight - 13) / 2 - 15, 255, 255, 255, 20);
                    this.cursorBlink = 0;
                }
            } else {
                if(this.cursorBlink < 2) {
                    GameCore.drawColoredString("|", GameCore.screenWidth / 2 - 48, (GameCore.screenHeight - 13) / 2 - 15, 255, 255, 255, 20);
                    ++this.cursorBlink;
                } else {
                    this.cursorBlink = 0;
                }
            }

            this.canvas.handleTextInput();
            // Cancel clears the shared text entry fields so the next entry starts empty, then
            // hands control back through setState(40).
            if(GameCore.isKeyPressed(65536)) {
                GameCore.repeatKey = false;
                GameCore.lastKeyPressTime = 0L;
                GameCore.previousKeys = 0;
                GameCore.textLength = -1;
                GameCore.charIndex = 0;
                GameCore.setState(40);
                return;
            } else if(GameCore.isKeyPressed(131072) || GameCore.isKeyPressed(256)) {
                // Key 131072 or 256 confirms: the buffer up to textLength becomes the name before
                // the confirmation step.
                GameCore.userName = String.valueOf(this.canvas.textBuffer, 0, GameCore.textLength + 1);
                this.state = 3;
            }
            break;
        case 2:
            // Trimmed so that surrounding whitespace such as a trailing newline in the body does
            // not stop the match.
            if(this.userCheckResult.trim().equals("1")) {
                try {
                    this.recordStore = new SaveStore("IRR_MAZE", true);
                    this.recordStore.put("userName", GameCore.userName);
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }

                try {
                    this.recordStore.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.drawConnecting();
                this.canvas.setSoftLabels("", "");
                // The next update submits the score.
                this.state = 4;
                break;
            } else if(this.responseCode == -1) {
                this.canvas.drawOutlinedText("ERRO", 10, (GameCore.screenHeight - 13) / 2 - 40, 20, false);
                this.canvas.drawOutlinedText("Não foi possível", 2, (GameCore.screenHeight - 13) / 2 + 5, 20, false);
                this.canvas.drawOutlinedText("conectar.", 2, (GameCore.screenHeight - 13) / 2 + 25, 20, false);
                if(GameCore.isKeyPressed(131072)) {
                    this.userCheckResult = "";
                    this.state = 1;
                    return;
                } else if(GameCore.isKeyPressed(65536)) {
                    this.state = 0;
                    GameCore.userName = "";
                    GameCore.repeatKey = false;
                    GameCore.lastKeyPressTime = 0L;
                    GameCore.previousKeys = 0;
                    GameCore.textLength = -1;
                    GameCore.charIndex = 0;
                    GameCore.setState(40);
                    return;
                }
            } else {
                // Any other reply, including "0" from a non-200 status, is shown as the name being
                // taken.
                GameCore.fillRectColor(GameCore.screenWidth / 2 - 50, (GameCore.screenHeight - 13) / 2 - 25, 95, 30, 45, 178, 245);
                GameCore.fillRectColor(GameCore.screenWidth / 2 - 49, (GameCore.screenHeight - 13) / 2 - 24, 93, 28, 114, 34, 247);
                this.canvas.drawOutlinedText("Usuário:", 10, (GameCore.screenHeight - 13) / 2 - 45, 20, false);
                GameCore.drawColoredString(GameCore.userName, GameCore.screenWidth / 2 - 45, (GameCore.screenHeight - 13) / 2 - 15, 255, 255, 255, 20);
                this.canvas.drawOutlinedText("já existe. Por favor", 2, (GameCore.screenHeight - 13) / 2 + 10, 20, false);
                this.canvas.drawOutlinedText("escolha outro nome.", 2, (GameCore.screenHeight - 13) / 2 + 25, 20, false);
                this.canvas.setSoftLabels("VOLTAR", "OK");
                if(GameCore.isKeyPressed(131072)) {
                    this.state = 1;
                    return;
                } else if(GameCore.isKeyPressed(65536)) {
                    this.state = 0;
                    GameCore.userName = "";
                    GameCore.repeatKey = false;
                    GameCore.lastKeyPressTime = 0L;
                    GameCore.previousKeys = 0;
                    GameCore.textLength = -1;
                    GameCore.charIndex = 0;
                    GameCore.setState(40);
                    return;
                }
            }
            break;
        case 3:
            GameCore.fillRectColor(GameCore.screenWidth / 2 - 50, (GameCore.screenHeight - 13) / 2 - 25, 95, 30, 45, 178, 245);
            GameCore.fillRectColor(GameCore.screenWidth / 2 - 49, (GameCore.screenHeight - 13) / 2 - 24, 93, 28, 114, 34, 247);
            this.canvas.drawOutlinedText("Usuário:", 10, (GameCore.screenHeight - 13) / 2 - 45, 20, false);
            GameCore.fillRectColor(GameCore.screenWidth / 2 - 50, (GameCore.screenHeight - 13) / 2 - 25, 95, 30, 45, 178, 245);
            GameCore.fillRectColor(GameCore.screenWidth / 2 - 49, (GameCore.screenHeight - 13) / 2 - 24, 93, 28, 114, 34, 247);
            GameCore.drawColoredString(GameCore.userName, GameCore.screenWidth / 2 - 45, (GameCore.screenHeight - 13) / 2 - 15, 255, 255, 255, 20);
            this.canvas.drawOutlinedText("Está correto?", 10, (GameCore.screenHeight - 13) / 2 + 10, 20, false);
            if(GameCore.isKeyPressed(65536)) {
                this.state = 1;
                return;
            } else if(GameCore.isKeyPressed(131072) || GameCore.isKeyPressed(256)) {
                // The connecting screen is drawn before fetchPlayer blocks, so it stays visible
                // during the request.
                this.drawConnecting();
                this.canvas.setSoftLabels("", "");
                this.fetchPlayer();
                this.state = 2;
            }
            break;
        case 4:
            this.drawConnecting();
            this.canvas.setSoftLabels("", "");
            // Scores count down from 10000, so a shorter time gives a higher score: totalTime 125
            // submits 9875. A totalTime of 0 submits 0, and a totalTime of 10000 or more submits
            // nothing.
            int score = 10000 - GameCore.totalTime;
            if(score == 10000) {
                this.collectedData = this.submitScore(urlEncode(GameCore.userName) + "&score=" + GameCore.totalTime);
            } else if(score > 0) {
                this.collectedData = this.submitScore(urlEncode(GameCore.userName) + "&score=" + score);
            }

            // The table is loaded even when nothing was submitted.
            this.loadScores();
            GameCore.state = 108;
        }

    }

    private void loadScores() {
        this.parseScores(this.fetchResponse("http://scores.example/hiscore/servlet/J2MEHSServlet?cmd=s&gamename=irritating_maze"));
    }

    private void parseScores(String response) {
        String[] lines = new String[10];
        String[] names = new String[10];
        String[] times = new String[10];
        this.parsedLines = 0;
        int lineCount = 0;

        int pos;
        // Only newline-terminated lines are counted, so text after the last newline is ignored,
        // and at most ten lines are kept.
        for(pos = 0; pos < response.length(); ++pos) {
            if(response.charAt(pos) == '\n') {
                ++lineCount;
            }
        }

        if(lineCount > this.scores.length) {
            lineCount = this.scores.length;
        }

        pos = 0;

        for(int line = 0; line < lineCount; ++line) {
            lines[line] = "";
            this.scores[line] = "";
            int sep;
            if(pos < response.length()) {
                sep = response.indexOf('\n', pos);
            } else {
                sep = -1;
            }

            if(sep > -1) {
                lines[line] = response.substring(pos, sep);
                pos = sep + 1;
                ++this.parsedLines;
                // Each line is read as name|time|: the text before the first bar is the name, and
                // the text between the first and second bar is the time.
                sep = lines[line].indexOf('|', 0);
                this.scores[line] = (line + 1) + ". ";
                names[line] = lines[line].substring(0, sep);
                this.scores[line] = this.scores[line] + names[line] + " ";
                int timeStart = sep + 1;
                sep = lines[line].indexOf('|', timeStart);
                times[line] = lines[line].substring(timeStart, sep);
                int time = Integer.parseInt(times[line]);
                // Undoes the 10000 offset from state 4: 9875 becomes 125 seconds, shown as
                // "02:05"; 0 stays 0 and shows "00:00".
                if(time != 0) {
                    time = 10000 - time;
                }

                int minutes = time / 60;
                int seconds = time % 60;
                // Pads to two digits only below 10, so 100 minutes shows as "100".
                String minuteText = (minutes > 9?"":"0") + minutes;
                String secondText = (seconds > 9?"":"0") + seconds;
                this.scores[line] = this.scores[line] + minuteText + ":" + secondText;
            }
        }

        // The number of lines counted, capped at ten, which is how many entries of scores were
        // filled.
        this.scoreLines = lineCount;
    }
}
