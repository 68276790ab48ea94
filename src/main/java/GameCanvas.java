/*
 * Runs the game loop on a full-screen canvas. A background thread started by startThread requests
 * a repaint, waits for the frame delay, and repeats. Each paint advances and draws whichever of
 * the two screen objects is active. That screen returns a status, and any nonzero status makes
 * switchMode free resources and build the screen for that mode: mode 5 gets a CardGame, every
 * other mode a GameScreen. Key presses and releases are forwarded with their game action to
 * whichever screen exists, and the static key constants come from a config byte table loaded on
 * first lookup.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private GameScreen gameScreen;

    private CardGame cardGame;

    private int mode;

    /**
     * Volatile because the run loop keeps going only while this field points at the running
     * thread, so clearing or replacing it from another thread ends the old loop after its current
     * pass.
     */
    private volatile Thread thread;

    private long lastTime;

    private long lastFrame;

    /**
     * The first screen is built on the first paint rather than in the constructor, using the mode
     * passed in.
     */
    private boolean firstPaint;

    /**
     * Target length of one loop pass in milliseconds, shared by every canvas and reset to 25 on
     * each mode switch.
     */
    private static int frameDelay;

    public static byte[] keyTable;

    public static final int primaryKey;

    public static final int secondaryKey;

    static {
        frameDelay = 25;
        primaryKey = lookup(20);
        secondaryKey = lookup(21);
    }

    public GameCanvas(int mode) {
        this.thread = null;
        this.gameScreen = null;
        this.cardGame = null;
        this.lastTime = 0L;
        this.lastFrame = 0L;
        this.firstPaint = true;
        this.mode = mode;
        this.setFullScreenMode(true);
    }

    public static final int getFrameDelay() {
        return frameDelay;
    }

    /**
     * Loads the table on first use; the static initializer calls this, so Game.readConfig runs as
     * soon as the class initializes. The index must lie inside the table.
     */
    public static final int lookup(int x) {
        if (keyTable == null) {
            keyTable = Game.readConfig();
        }
        return keyTable[x];
    }

    private void dispatchKey(boolean pressed, int keyCode) {
        int gameAction = 0;

        try {
            // getGameAction can throw for a key code with no mapping, in which case the action
            // passed on stays 0.
            gameAction = this.getGameAction(keyCode);
        } catch (Exception ex) {
        }

        if (this.cardGame != null) {
            if (pressed) {
                this.cardGame.handleKey(keyCode, gameAction);
            } else {
                this.cardGame.handleKeyRelease(keyCode, gameAction);
            }
        }

        if (this.gameScreen != null) {
            if (pressed) {
                this.gameScreen.handleKey(keyCode, gameAction);
            } else {
                this.gameScreen.handleKeyRelease(keyCode, gameAction);
            }
        }
    }

    public static final void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    protected final void switchMode(int newMode) {
        // A status of 0 means stay on the current screen, so calling this on every paint does
        // nothing until a screen asks for a change.
        if (newMode != 0) {
            Game.releaseResources();

            this.mode = newMode;
            this.cardGame = null;
            this.gameScreen = null;

            // Both screen references are cleared first, so the old screen can be collected before
            // the new one is allocated.
            System.gc();

            setFrameDelay(25);

            if (this.mode == 5) {
                this.cardGame = new CardGame();
            } else {
                this.gameScreen = new GameScreen(this.mode);
            }

            this.lastTime = System.currentTimeMillis();
        }
    }

    protected final void hideNotify() {
        Game.pause();
    }

    protected final void keyPressed(int keyCode) {
        this.dispatchKey(true, keyCode);
    }

    protected final void keyReleased(int keyCode) {
        this.dispatchKey(false, keyCode);
    }

    protected final void paint(Graphics g) {
        if (this.firstPaint) {
            this.firstPaint = false;
            this.switchMode(this.mode);
        }

        try {
            int status = 0;

            if (this.gameScreen != null) {
                ++this.gameScreen.frameCount;
            }

            if (this.gameScreen != null) {
                status = this.gameScreen.update();
            }

            if (this.cardGame != null) {
                status = this.cardGame.getStatus();
            }

            // Must run before drawing, so a requested switch is painted with the new screen in the
            // same pass.
            this.switchMode(status);

            if (this.gameScreen == null) {
                this.cardGame.paint(g);
            }

            if (this.cardGame == null) {
                this.gameScreen.paint(g);
            }
        } catch (Exception exception) {
        }

    }

    public final void run() {
        try {

            while (Thread.currentThread() == this.thread) {
                this.lastTime = System.currentTimeMillis();

                // A gap of more than 3000 ms since the previous pass pauses the game, for example
                // after the thread was held up. A lastFrame of 0 skips the check on the very first
                // pass.
                if (this.lastFrame != 0L && (this.lastTime - this.lastFrame) > 3000L) {
                    Game.pause();
                }

                this.lastFrame = this.lastTime;

                if (this.thread != null) {
                    this.repaint();
                    this.serviceRepaints();
                }

                // Subtracts the time spent on this pass from the delay. With delay 25, a 10 ms
                // pass sleeps 15 ms; a 30 ms pass gives -5, which is raised to 2 ms so the thread
                // still yields.
                long sleepTime = (this.lastTime + frameDelay) - System.currentTimeMillis();
                if (sleepTime <= 0L) {
                    sleepTime = 2L;
                }

                synchronized (this) {
                    // A timed wait on the canvas monitor, which the synchronized block holds,
                    // serves as the frame sleep.
                    super.wait(sleepTime);
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any loop already running sees a different thread in the field and exits.
     */
    public final synchronized void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final synchronized void stopThread() {
        this.thread = null;
    }

}
