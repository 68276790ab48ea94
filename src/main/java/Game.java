import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the canvas and holds what the screens share (sprite cache, texts, saved progress).
 */
public class Game extends MIDlet {

    /**
     * Set once, on the first start.
     */
    public static Game instance;

    public static GameCanvas canvas;

    /**
     * Level 1 and a best score of 0 stay unless load finds a saved record.
     */
    public static int currentLevel = 1;

    public static int highScore;

    public static boolean pauseRequested;

    public static SpriteSheet titleImage;

    // The image file parts that SpriteSheet.load copies around a sheet's palette and pixel rows.
    public static final byte[] imageTemplate = {
        // 0-28: signature and IHDR (width and height 0, bit depth 8, colour type 3)
        (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R',
        0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0,
        // 29-41: tRNS making palette index 0 transparent, with its CRC
        0, 0, 0, 1, 't', 'R', 'N', 'S', 0, 64, (byte) 230, (byte) 216, 102,
        // 42-48: IDAT type, zlib header and the stored block's final flag
        'I', 'D', 'A', 'T', 0x78, 0x01, 0x01,
        // 49-60: IEND
        0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82,
        // 61-68: PLTE length and type
        0, 0, 0, 0, 'P', 'L', 'T', 'E'
    };

    /**
     * Entry i of the three arrays is one cache entry; growSpriteCache and dropSprites always
     * change all three together.
     */
    public static String[] spriteNames = new String[0];

    public static SpriteSheet[] sprites = new SpriteSheet[0];

    public static int[] spriteFlags = new int[0];

    private static String[] texts;

    private static final Random generator = new Random();

    /**
     * Only the first start builds the canvas; a start after pauseApp just shows it again and
     * restarts the frame thread.
     */
    protected void startApp() {
        if (canvas == null) {
            instance = this;
            load();
            // The title must exist before the menu first paints, because the menu's layout uses
            // its width and height.
            titleImage = new SpriteSheet(0, "/k28.hex");
            canvas = new GameCanvas(3);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
        canvas.stopThread();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }

    /**
     * The PNG CRC-32 of buf[from..to).
     */
    public static int checksum(int from, int to, byte[] buf) {
        // Reflected CRC-32: start all ones, and invert at the end, so an empty range gives 0.
        int crc = -1;
        for (int i = from; i < to; i++) {
            crc ^= buf[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // -(crc & 1) is all ones when the low bit is set and 0 otherwise, so the
                // polynomial is XORed in without a branch.
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return ~crc;
    }

    /**
     * A hit needs both the same name and the same flags, so one file can be cached once for each
     * set of flags; null when absent.
     */
    public static SpriteSheet findSprite(String name, int flags) {
        for (int i = 0; i < spriteNames.length; i++) {
            if (spriteNames[i].equals(name) && spriteFlags[i] == flags) {
                return sprites[i];
            }
        }
        return null;
    }

    /**
     * Makes the cache long enough to hold an entry at slot.
     */
    public static void growSpriteCache(int slot) {
        // The new length is slot + 1, so slot must be at least the current length minus one, or
        // the copies throw.
        String[] names = new String[slot + 1];
        SpriteSheet[] sheets = new SpriteSheet[slot + 1];
        int[] flags = new int[slot + 1];
        System.arraycopy(spriteNames, 0, names, 0, spriteNames.length);
        System.arraycopy(sprites, 0, sheets, 0, sprites.length);
        System.arraycopy(spriteFlags, 0, flags, 0, spriteFlags.length);
        spriteNames = names;
        sprites = sheets;
        spriteFlags = flags;
    }

    /**
     * Lets go of the level pictures, /k01.hex to /k09.hex.
     */
    public static void freeResources() {
        // Any name starting with "/k0" goes; the other sheets stay cached.
        dropSprites("/k0");
    }

    /**
     * Lets go of every cached sheet when a screen is left.
     */
    public static void releaseResources() {
        // Every name starts with the empty string, so nothing is kept.
        dropSprites("");
    }

    /**
     * The kept entries are re-added one at a time and keep their order and flags.
     */
    private static void dropSprites(String prefix) {
        String[] names = spriteNames;
        SpriteSheet[] sheets = sprites;
        int[] flags = spriteFlags;
        spriteNames = new String[0];
        sprites = new SpriteSheet[0];
        spriteFlags = new int[0];
        for (int i = 0; i < names.length; i++) {
            if (!names[i].startsWith(prefix)) {
                int slot = spriteNames.length;
                growSpriteCache(slot);
                spriteNames[slot] = names[i];
                sprites[slot] = sheets[i];
                spriteFlags[slot] = flags[i];
            }
        }
    }

    /**
     * All bytes of a resource, or null where it cannot be read.
     */
    public static byte[] readResource(String name) {
        try {
            // A missing resource gives a null stream; the read then throws, and the caller gets
            // null.
            InputStream input = Game.class.getResourceAsStream(name);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            input.close();
            return output.toByteArray();
        } catch (Exception exception) {
            return null;
        }
    }

    public static byte[] readConfig() {
        return readResource("/config.bin");
    }

    /**
     * String n of /texts.txt, one string a line.
     */
    public static String text(int n) {
        if (texts == null) {
            try {
                // If the file cannot be read, "" is returned and texts stays null, so the next
                // call tries again.
                String all = new String(readResource("/texts.txt"), "UTF-8");
                Vector lines = new Vector();
                int start = 0;
                // Only lines ending in '\n' are kept: "a\nb\n" gives {"a", "b"}, but "a\nb" gives
                // {"a"}.
                for (int end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
                    lines.addElement(all.substring(start, end));
                }
                texts = new String[lines.size()];
                lines.copyInto(texts);
            } catch (Exception exception) {
                return "";
            }
        }
        // An n past the last line throws.
        return texts[n];
    }

    /**
     * Draws one line and returns its width; a null g only measures, and x = 10000 centres the line.
     */
    public static int drawText(Graphics g, String text, int x, int y) {
        Font font = Font.getDefaultFont();
        int width = font.stringWidth(text);
        if (g != null) {
            if (x == 10000) {
                // For example, a 60-pixel line on a 176-pixel screen starts at x 58.
                x = (canvas.getWidth() - width) / 2;
            }
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return width;
    }

    /**
     * A random number from 0 to n - 1.
     */
    public static int random(int n) {
        // n must be positive, or Random.nextInt throws.
        return generator.nextInt(n);
    }

    public static void pause() {
        // This only raises the flag; it stops nothing by itself.
        pauseRequested = true;
    }

    /**
     * Keeps the best score and the reached level in one record.
     */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // Eight bytes: the best score, then the level; load reads them back in this order.
            output.writeInt(highScore);
            output.writeInt(currentLevel);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("game", true);
            // In a new store the first added record gets id 1, which setRecord and load use after
            // that.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    private static void load() {
        try {
            // Creating the store here is harmless; an empty one leaves the defaults.
            RecordStore store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() > 0) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                highScore = input.readInt();
                // A short record can set highScore and then throw here, which leaves the level
                // unchanged.
                currentLevel = input.readInt();
            }
            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }
}
