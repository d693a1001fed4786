package fensaro.mengine;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds on MMAPI: one player per sound id, made once from /snd/<id>.wav. A phone or emulator
 * without a sound device throws from the player calls; those are caught and the game goes on
 * silent.
 */
public class Audio {
    private static Player[] players;

    public static void init() {
        if (players != null) {
            return;
        }
        // One player per sound 0 to 7. A player that fails stays null, and calls on it throw
        // inside the caught blocks.
        players = new Player[8];
        for (int i = 0; i < players.length; i++) {
            try {
                players[i] = Manager.createPlayer(Audio.class.getResourceAsStream("/snd/" + i + ".wav"), "audio/x-wav");
                players[i].realize();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Plays sound iId looping until stopped.
     */
    public static void playMusic(int iId) {
        // A loop count of -1 repeats without end in MMAPI.
        start(iId, -1);
    }

    public void playSound(int iId) {
        start(iId, 1);
    }

    /**
     * Stops every player.
     */
    public void stopMusic() {
        for (int i = 0; i < players.length; i++) {
            try {
                players[i].stop();
            } catch (Exception e) {
            }
        }
    }

    private static void start(int iId, int iLoops) {
        try {
            Player aPlayer = players[iId];
            // Stop and rewind, so a sound already playing restarts from its beginning.
            aPlayer.stop();
            aPlayer.setMediaTime(0);
            aPlayer.setLoopCount(iLoops);
            aPlayer.start();
        } catch (Exception e) {
        }
    }

    public static void prefetch(int iId) {
        // The first prefetch creates every player.
        init();
        try {
            players[iId].prefetch();
        } catch (Exception e) {
        }
    }
}
