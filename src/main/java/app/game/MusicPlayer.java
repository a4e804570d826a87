package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// MIDI engine, loads bundled tracks from the resource jar into one
// Player per track and plays at most one of them at a time.
public final class MusicPlayer {
    public static int currentTrack = -1;       // -1 when silent
    public static boolean musicOn = true;      // cleared by claimFirstRun
    public static Player[] players = null;        // loaded MIDI tracks
    
    // File names of MIDI files stored in resource JAR
    public static String[] trackPaths = {"/SunnyDaze.mid","/JamOnIt.mid",
                                          "/CongaThug.mid","/GamerLove.mid",
                                          "/LevelFini.mid"};
    // Initializer method 
    public MusicPlayer() {
            loadAll();
    }
    
    // Creates a Player for every track in trackPaths
    public static void loadAll() {
        // The array is sized to trackPaths. The first failure ends the loop, so later entries stay
        // null.
        players = new Player[trackPaths.length];
        ByteArrayInputStream r;

        try {
        for (int i = 0; i < trackPaths.length; i++) {
            r = new ByteArrayInputStream(readResource(trackPaths[i]));
            players[i] = Manager.createPlayer(r, "audio/midi");
        }
        } catch (Exception ex) {
            System.out.println("midi loading fail!");
        }        
    }
    
    private static byte[] readResource(String path) {
        byte[] res = null;
        InputStream stm = Thread.currentThread().getClass().getResourceAsStream(path);

        if (stm != null) {
            try {
                byte[] buf = new byte[1024];
                int numRead;
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                // read returns -1 at end of stream, which ends the loop.
                while ((numRead = stm.read(buf)) > 0) {
                    bs.write(buf, 0, numRead);
                }
                res = bs.toByteArray();
                bs.close();
                stm.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return res;
    }
    
    public static int readIntLE(byte[] b, int offset) {
        // read 4 bytes from byte array `b` at `offset` into int variable little
        // endian
        int i = 0;
        for (int j = 3; j >= 0; j--) {
            // The byte at offset + 3 is shifted in first, so it ends up most significant. Adding
            // 256 undoes sign extension, so byte -1 counts as 255. Bytes 1, 0, 0, 0 give 1.
            i = i << 8;
            i = i + b[j + offset];
            if (b[j + offset] < 0) {
                i = i + 256;
            }
        }
        return i;
    }    

    public static void play(int track, int playingTimes) {
        playTrack(track, playingTimes);
    }

    public static void stop() {
        stopCurrent();
    }

    private static void stopCurrent() {
        // currentTrack is -1 when nothing is playing.
        if (MusicPlayer.currentTrack != -1) {
            try {
                players[currentTrack].stop();
                players[currentTrack].deallocate();
            } catch (Exception ex) {
                // ignore
            }
            MusicPlayer.currentTrack = -1;
        }
    }

    private static void playTrack(int idx, int playingTimes) {
        // Asking for the playing track rewinds it instead of restarting through prefetch; a
        // failure here silences music.
        if (idx == MusicPlayer.currentTrack) {
            try {
                players[idx].stop();
                players[idx].setMediaTime(0L);
                // In MMAPI, a loop count of -1 repeats forever and 0 is rejected.
                players[idx].setLoopCount(playingTimes);
                players[idx].start();
            } catch (Exception ex) {
                stopCurrent();
            }
            return;
        }
        stopCurrent();
        try {
            players[idx].prefetch();
            players[idx].setLoopCount(playingTimes);
            players[idx].start();
            // currentTrack is set only after start succeeds, so on failure it stays -1.
            MusicPlayer.currentTrack = idx;
        } catch (Exception ex) {
            // the track is left silent
        }
    }

    // Clears the first-run flag; always returns true.
    public static boolean claimFirstRun() {
        if (MusicPlayer.musicOn) {
            MusicPlayer.musicOn = false;
            return true;
        }
        return true;
    }
}
