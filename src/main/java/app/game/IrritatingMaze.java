/*
 * MIDlet entry point for the game. startApp builds the GameCore canvas and sets the static
 * instance only on the first call, then starts a fresh thread running the canvas on every call.
 * pauseApp wipes held input so nothing stays pressed after resuming. checkRecordStore probes
 * whether the record store can be written.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class IrritatingMaze extends MIDlet {
    public static boolean storeFailed = false;
    public GameCore canvas;
    /**
     * Set in startApp before the canvas is built; ScoreService and Player2 reach the canvas and
     * the Display through it.
     */
    public static IrritatingMaze instance;

    public void startApp() {
        Thread gameThread;
        if (this.canvas == null) {
            MusicPlayer.loadAll();
            instance = this;
            this.canvas = new GameCore();
            Display.getDisplay(this).setCurrent(this.canvas);
            // True means the record store probe threw.
            storeFailed = checkRecordStore();
            gameThread = new Thread(this.canvas);
        } else {
            storeFailed = checkRecordStore();
            gameThread = new Thread(this.canvas);
        }
        gameThread.start();
    }

    public void pauseApp() {
        Player2.right = false;
        Player2.left = false;
        Player2.down = false;
        Player2.up = false;
        // Clearing both the current and previous key masks stops any press or hold from carrying
        // over into the first update after resuming.
        GameCore.lastKeysPressed = 0;
        GameCore.lastKeysDown = 0;
        GameCore.keysPressed = 0;
        GameCore.keysDown = 0;
        GameCore.keysRepeated = 0;
        this.notifyPaused();
        if (GameCore.state == 60) {
            GameCore.setState(70);
        }
        if (GameCore.state == 50) {
            GameCore.setState(40);
        }
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    /**
     * Writes two bytes to a scratch store, creating record 1 or overwriting it, then closes and
     * deletes the store. Any exception along the way returns true, so the result reports failure.
     */
    public static boolean checkRecordStore() {
        RecordStore rs = null;
        try {
            byte[] saveData = new byte[2];
            for (int i = 0; i < saveData.length; i++) {
                saveData[i] = 12;
            }
            rs = RecordStore.openRecordStore("dtmem", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(saveData, 0, saveData.length);
            } else {
                rs.setRecord(1, saveData, 0, saveData.length);
            }
            rs.closeRecordStore();
            if (RecordStore.listRecordStores() != null) {
                RecordStore.deleteRecordStore("dtmem");
            }
            return false;
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception notOpen) {
                // nothing to close
            }
            return true;
        }
    }
}
