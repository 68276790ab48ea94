import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, then lets a test send keys and paint frames itself.
 */
final class Emulator {

    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static final Image screen;

    static {
        // The record store is kept in memory, so saves last only for this run; the system class
        // loader lets the tests see the MIDlet's own static fields.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Game" });
        // 176 by 220 matches the canvas height that j01 checks.
        screen = Image.createImage(176, 220);
    }

    /**
     * Waits for the frame thread's first paint, then stops the thread so that frames come from the test alone.
     */
    static void start() throws Exception {
        // Waits at most 100 times 50 ms, which is 5 seconds.
        for (int i = 0; i < 100 && (Game.canvas == null || field("gameScreen") == null); i++) {
            Thread.sleep(50);
        }
        stop();
    }

    static void stop() throws Exception {
        Game.canvas.stopThread();
        // Gives the frame thread time to finish before a test paints by itself.
        Thread.sleep(300);
    }

    static void key(int keyCode) {
        Game.canvas.keyPressed(keyCode);
        Game.canvas.keyReleased(keyCode);
    }

    static Graphics paint() {
        Graphics g = screen.getGraphics();
        Game.canvas.paint(g);
        return g;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so the result can be compared with plain RGB colours.
        return rgb[0] & 0xFFFFFF;
    }

    static Object field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Game.canvas);
    }

    static CardGame cardGame() throws Exception {
        return (CardGame) field("cardGame");
    }

    /**
     * Opens the menu, then level n's intro with FIRE.
     */
    static CardGame level(int n) throws Exception {
        Game.currentLevel = n;
        Game.canvas.switchMode(3);
        paint();
        key(FIRE);
        paint();
        return cardGame();
    }

    /**
     * Paints frames until the sweeping cursor stands at offset, then stops it with FIRE.
     */
    static void aim(CardGame game, boolean horizontal, int offset) {
        // If the offset never comes within 100 frames, FIRE still stops the cursor wherever it is.
        for (int i = 0; i < 100 && (horizontal ? game.cursorOffsetX : game.cursorOffsetY) != offset; i++) {
            paint();
        }
        key(FIRE);
    }
}
