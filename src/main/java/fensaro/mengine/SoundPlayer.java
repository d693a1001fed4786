package fensaro.mengine;

/**
 * The names the screens also call Audio's sounds by; Audio does the work.
 */
public class SoundPlayer extends Audio {
    public void play(int iId) {
        playSound(iId);
    }

    public static void stop() {
        stopAll();
    }

    public static void prepare(int iId) {
        prefetch(iId);
    }
}
