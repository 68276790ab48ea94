import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screens beside the card game: the menu (mode 3) and the end of all levels (mode 8).
 */
public final class GameScreen {

    /**
     * paint reads this for the blinking prompt.
     */
    public int frameCount;

    private final int mode;

    /**
     * Stays 0 until FIRE is pressed.
     */
    private int nextMode;

    public GameScreen(int mode) {
        this.mode = mode;
    }

    /**
     * The mode to switch to, or 0 to stay.
     */
    public int update() {
        return nextMode;
    }

    public void paint(Graphics g) {
        int width = Game.canvas.getWidth();
        int height = Game.canvas.getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // Subtraction binds before the shift: height 220 and a title 60 high give top 80.
        int top = height - Game.titleImage.height >> 1;
        if (this.mode == 3) {
            Game.titleImage.drawFrame(g, 0, width - Game.titleImage.width >> 1, top);
        } else {
            // The end screen puts a line of text where the title picture would be, but keeps the
            // title's height for the layout below.
            Game.drawText(g, Game.text(1), 10000, top);
        }
        Game.drawText(g, new StringBuffer().append(Game.text(10)).append(" ").append(Game.highScore).toString(), 10000,
                top + Game.titleImage.height + Config.lineGap);
        // The prompt blinks, on for 16 frames and off for 16.
        if ((this.frameCount & 16) == 0) {
            // The prompt's bottom edge sits one pixel above the screen's bottom.
            Game.drawText(g, Game.text(6), 10000, height - Config.fontHeight - 1);
        }
    }

    public void handleKey(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE) {
            // The end screen starts over: level 1 is saved before the menu comes back.
            if (this.mode == 8) {
                Game.currentLevel = 1;
                Game.save();
                this.nextMode = 3;
            } else {
                this.nextMode = 5;
            }
        }
    }

    public void handleKeyRelease(int keyCode, int gameAction) {
    }

}
