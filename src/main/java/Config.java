import javax.microedition.lcdui.Font;

/**
 * Build switches and the text layout.
 */
public final class Config {

    // The cheat key (*) ends a level at once; off in this build.
    public static boolean cheatsEnabled = false;

    // The height of the font that Game.drawText uses.
    public static final int fontHeight = Font.getDefaultFont().getHeight();

    /**
     * Pixels between the title picture and the best-score line on the menu.
     */
    public static final int lineGap = 2;

}
