import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes the game's resources into src/main/resources: the data file (data.bin), the placeholder
 * sprite images (img/<id>.png, one flat colour) and the silent placeholder sounds (snd/<id>.wav).
 * Run from the project root: java src/data/MakeData.java
 *
 * data.bin: bytes 0-299 are the 16-bit big-endian offsets of texts 0 to 149 (a missing id points
 * at an empty text); bytes 1106-1115 are the offsets of the two power hand tables and the three
 * timing pose tables; the tables and the zero-terminated texts fill the rest.
 */
public class MakeData {
    static final String[][] TEXTS = {
        { "0", "Choose an event" },
        { "1", "Last result" },
        { "2", "Leave this event? Its result is lost." },
        { "27", "0:00.0" },
        { "37", "0000" },
        { "38", "+0000" },
        { "58", "Paused" },
        { "60", "Quit?" },
        { "61", "Select: quit   Right: back" },
        { "75", "Left: quit   Right: resume" },
        { "125", "Pause" },
        { "127", "Press a key" },
        { "128", "Press 5 to start" },
        { "129", "Ready" },
        { "130", "Set" },
        { "131", "Go!" },
        { "132", "Finish!" },
        { "134", "Round won!" },
        { "135", "Round lost" },
        { "136", "Round 1" },
        { "137", "Round 2" },
        { "138", "Round 3" },
        { "140", "00 kg" },
        { "142", "Race" },
        { "143", "Press 1 to run faster and 2 to jump the signs. Reach the finish in the shortest time." },
        { "145", "Dance" },
        { "146", "Press each beat's number as it crosses the centre. Hits in a row earn a bonus; a wrong key breaks it." },
        { "148", "Lift" },
        { "149", "Press 1 to lift, then 2, 3, 4 and 5 as the gauge climbs a level. Fill it to win the round; drop below the red mark and it is lost." },
    };

    // Hand tables for the power event: byte pairs of sway in pixels, ended by a pair holding 127.
    static final int[] HAND_WIDE = { 1, 0, 3, 1, 5, 2, 6, 3, 5, 2, 3, 1, 1, 0, 127, 127 };
    static final int[] HAND_NARROW = { 1, 0, 2, 1, 1, 1, 0, 0, 127, 127 };
    // Per pose of the dancer (sprite 39), the (dx, dy) of the bonus (44) and the two indicators (45).
    static final int[] POSE_BONUS = { 12, -12, 11, -13, 13, -13, 10, -14, 14, -14 };
    static final int[] POSE_LEFT = { -10, 14, -12, 12, -10, 16, -12, 10, -10, 18 };
    static final int[] POSE_RIGHT = { 38, 14, 38, 16, 40, 12, 38, 18, 40, 10 };

    // Sprites: id, frames, frame width, frame height.
    static final int[][] SPRITES = {
        { 16, 1, 12, 12 }, { 20, 2, 14, 20 }, { 21, 1, 32, 16 }, { 22, 1, 8, 30 }, { 23, 6, 16, 24 },
        { 24, 1, 20, 14 }, { 25, 1, 16, 12 }, { 26, 1, 24, 16 }, { 27, 1, 16, 6 }, { 28, 4, 6, 6 },
        { 29, 1, 30, 40 }, { 30, 1, 30, 40 }, { 31, 1, 40, 50 }, { 32, 1, 20, 18 }, { 33, 3, 24, 24 },
        { 34, 5, 24, 20 }, { 35, 1, 12, 12 }, { 36, 1, 12, 12 }, { 37, 1, 14, 8 }, { 38, 1, 14, 12 },
        { 39, 5, 40, 60 }, { 40, 1, 176, 40 }, { 41, 1, 176, 30 }, { 42, 1, 10, 10 }, { 43, 10, 12, 12 },
        { 44, 5, 16, 10 }, { 45, 4, 12, 20 }, { 46, 3, 12, 12 }, { 47, 10, 12, 12 },
    };

    /**
     * Everything appended must fit in these 4096 bytes; more throws
     * ArrayIndexOutOfBoundsException.
     */
    static byte[] data = new byte[4096];
    /**
     * Appending starts past the offset index: 150 texts of two bytes each fill bytes 0-299.
     */
    static int end = 300;

    public static void main(String[] args) throws Exception {
        File res = new File("src/main/resources");
        // The tables are appended before the texts. Each put stores where its table starts, at the
        // offset slot the game reads.
        put(1106, append(HAND_WIDE));
        put(1108, append(HAND_NARROW));
        put(1110, append(POSE_BONUS));
        put(1112, append(POSE_LEFT));
        put(1114, append(POSE_RIGHT));
        // One shared zero byte; every id first points at it as an empty text.
        int empty = append(new int[] { 0 });
        // This must run before the text loop, or it would overwrite the offsets of the real texts.
        for (int id = 0; id < 150; id++) {
            put(id * 2, empty);
        }
        for (String[] text : TEXTS) {
            // The "\0" is the terminator Util.getString stops at. US-ASCII turns any character
            // outside it into '?'.
            byte[] bytes = (text[1] + "\0").getBytes("US-ASCII");
            int[] values = new int[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                values[i] = bytes[i];
            }
            // Ids must stay below 150; a higher id writes its offset over appended data past byte
            // 299.
            put(Integer.parseInt(text[0]) * 2, append(values));
        }
        try (FileOutputStream out = new FileOutputStream(new File(res, "data.bin"))) {
            // The file always reaches byte 1116, so the table offsets at 1106-1115 exist even when
            // the data ends earlier.
            out.write(data, 0, Math.max(end, 1116));
        }

        new File(res, "img").mkdirs();
        for (int[] s : SPRITES) {
            // Frames lie side by side, as Sprite cuts them; for example, sprite 23 is 6 × 16 = 96
            // pixels wide and 24 high.
            BufferedImage image = new BufferedImage(s[1] * s[2], s[3], BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            // The hue follows the id, so neighbouring ids get different colours.
            g.setColor(Color.getHSBColor(s[0] / 32f, 0.5f, 0.9f));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            ImageIO.write(image, "png", new File(res, "img/" + s[0] + ".png"));
        }

        // Sound 0 is the power loss track, 1 to 7 the ids the events play: 0.1 s of silence each.
        new File(res, "snd").mkdirs();
        // 8000 Hz, 8-bit, mono, unsigned; 800 frames is 0.1 s.
        AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
        byte[] silence = new byte[800];
        // In unsigned 8-bit audio, 128 is the midpoint, that is, silence; 0 would be the lowest
        // level.
        java.util.Arrays.fill(silence, (byte) 128);
        for (int id = 0; id < 8; id++) {
            // AudioSystem.write reads the stream to its end, so each file needs a new stream.
            AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(silence), format, silence.length);
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, new File(res, "snd/" + id + ".wav"));
        }
    }

    /**
     * Appends the bytes past the end, skipping the table at 1106-1115, and returns where they start.
     */
    static int append(int[] values) {
        // A block that would overlap bytes 1106-1115 moves whole to 1116. For example, 10 bytes at
        // end 1100 go to 1116-1125.
        if (end < 1116 && end + values.length > 1106) {
            end = 1116;
        }
        int at = end;
        for (int v : values) {
            data[end++] = (byte) v;
        }
        return at;
    }

    static void put(int at, int value) {
        // Big-endian, high byte first; an offset must be below 65536.
        data[at] = (byte) (value >> 8);
        data[at + 1] = (byte) value;
    }
}
