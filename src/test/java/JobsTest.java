/*
 * Drives the MIDlet as a user would, through Emulator's key presses and hand-painted frames, and
 * reads GameCanvas private fields by reflection. Each test then checks CardGame fields, the frame
 * delay or single screen pixels. The tests share one running canvas, its statics and an in-memory
 * record store, and the name prefixes j01 to j11 fix their order. j01 relies on the menu that the
 * first frame built. The sweep and take helpers at the end are also used by CardGameTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of ../shared/JOBS.md, through the MIDlet as MicroEmulator runs it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Colours expected at chosen points of the 176 by 220 screen image.
     */
    static final int LEVEL_ONE_PICTURE = 0x285AC8, BOARD = 0x003300, LIFE = 0xFF0000;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void j01StartShowsTheMenuFullScreen() throws Exception {
        // 220 matches the height of the screen image that Emulator paints into, so the canvas
        // fills the display.
        assertSame(Game.canvas, Display.getDisplay(Game.instance).getCurrent());
        assertEquals(220, Game.canvas.getHeight());
        // The frame thread's first paint built the menu.
        assertEquals(Integer.valueOf(3), Emulator.field("mode"));
        assertNotNull(Emulator.field("gameScreen"));
    }

    @Test
    public void j02MenuShowsTheTitleAndFireStartsTheSavedLevel() throws Exception {
        // The level is set before the menu opens, so FIRE starts level 4 in state 0 instead of
        // level 1.
        Game.currentLevel = 4;
        Game.canvas.switchMode(3);
        Emulator.paint();
        assertEquals(0xFFFF00, Emulator.pixel(28, 90));
        Emulator.key(Emulator.FIRE);
        Emulator.paint();
        assertEquals(4, Emulator.cardGame().level);
        assertEquals(0, Emulator.cardGame().state);
    }

    @Test
    public void j03FireLeavesTheIntroAtTheLevelsSpeed() throws Exception {
        CardGame game = Emulator.level(2);
        // The intro runs at a 200 ms frame delay, and leaving it switches to the delay that
        // sweepDelays holds for the level.
        assertEquals(200, GameCanvas.getFrameDelay());
        Emulator.key(Emulator.FIRE);
        Emulator.paint();
        assertEquals(2, game.state);
        assertEquals(CardGame.sweepDelays[2], GameCanvas.getFrameDelay());
    }

    @Test
    public void j04TakingACardScoresItsNumberAndUncoversThePicture() throws Exception {
        CardGame game = sweep(1);
        // Before the take, card 0 still covers (100, 62). After it, cardVisible[0] is false and
        // the level one picture shows there.
        assertTrue(Emulator.pixel(100, 62) != LEVEL_ONE_PICTURE);
        take(game, 80, 40);
        Emulator.paint();
        assertEquals(20, game.score);
        assertEquals(19, game.numbersLeft);
        assertFalse(game.cardVisible[0]);
        assertEquals(LEVEL_ONE_PICTURE, Emulator.pixel(100, 62));
        assertEquals(1, game.selectState);
    }

    @Test
    public void j05AMissCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        CardGame game = sweep(1);
        // (139, 199) shows the life marker in red while three lives are left, and the board colour
        // once a miss has taken one.
        assertEquals(LIFE, Emulator.pixel(139, 199));
        take(game, 0, 0);
        Emulator.paint();
        assertEquals(2, game.lives);
        assertEquals(10, game.state);
        assertEquals(BOARD, Emulator.pixel(139, 199));
        // Forcing one life makes the next miss the last, which gives state 8. FIRE then restarts
        // the level in state 0 with 3 lives.
        game.lives = 1;
        Emulator.key(Emulator.FIRE);
        take(game, 0, 0);
        assertEquals(8, game.state);
        Emulator.key(Emulator.FIRE);
        Emulator.paint();
        assertEquals(0, game.state);
        assertEquals(3, game.lives);
    }

    @Test
    public void j06TheTwentiethNumberClearsTheLevel() throws Exception {
        CardGame game = sweep(1);
        // With one number left, a plain take ends the level in state 4 and has already raised
        // currentLevel to 2 before any key is pressed.
        game.numbersLeft = 1;
        take(game, 80, 40);
        assertEquals(4, game.state);
        assertEquals(2, Game.currentLevel);
        Emulator.key(Emulator.FIRE);
        Emulator.paint();
        // After the first FIRE the whole level one picture shows, even at the corner pixel (5, 5).
        assertEquals(LEVEL_ONE_PICTURE, Emulator.pixel(5, 5));
        Emulator.key(Emulator.FIRE);
        Emulator.paint();
        Emulator.paint();
        assertEquals(0, game.state);
        // assertSame shows that the level 2 background is the cached sheet for /k02.hex with flags
        // 0x40.
        assertSame(SpriteSheet.getOrLoad("/k02.hex", 0x40), game.background);
        Emulator.key(Emulator.FIRE);
        Emulator.paint();
        assertEquals(CardGame.sweepDelays[2], GameCanvas.getFrameDelay());
    }

    @Test
    public void j07SoftKeysPauseResumeAndQuit() throws Exception {
        CardGame game = sweep(3);
        // The first LEFT_SOFT pauses (state 3, 200 ms delay) and the second resumes at level 3's
        // sweep delay. Two RIGHT_SOFT presses then lead back to the menu.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.paint();
        assertEquals(3, game.state);
        assertEquals(200, GameCanvas.getFrameDelay());
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(2, game.state);
        assertEquals(CardGame.sweepDelays[3], GameCanvas.getFrameDelay());
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.paint();
        assertEquals(Integer.valueOf(3), Emulator.field("mode"));
    }

    @Test
    public void j07AFrameGapOfMoreThanThreeSecondsPauses() throws Exception {
        CardGame game = sweep(1);
        Field lastFrame = GameCanvas.class.getDeclaredField("lastFrame");
        lastFrame.setAccessible(true);
        // A lastFrame of 0 must not count as a gap, since the level is still sweeping 500 ms after
        // the thread starts.
        lastFrame.setLong(Game.canvas, 0L);
        Game.canvas.startThread();
        Thread.sleep(500);
        assertEquals(2, game.state);
        Emulator.stop();
        // The 300 ms inside stop plus 3000 ms here make a gap of over three seconds before the
        // restart.
        Thread.sleep(3000);
        Game.canvas.startThread();
        for (int i = 0; i < 40 && game.state != 3; i++) {
            Thread.sleep(50);
        }
        // The thread is stopped before the assertion, so frames come only from the tests again
        // even if the assertion fails.
        Emulator.stop();
        assertEquals(3, game.state);
    }

    @Test
    public void j08BestScoreAndLevelSurviveANewStart() throws Exception {
        // The level 3 take scores 20 and nextLevel moves to level 4. The statics are then cleared
        // so that only the record store can bring them back.
        Game.highScore = 0;
        CardGame game = sweep(3);
        take(game, 80, 40);
        game.nextLevel();
        Game.highScore = 0;
        Game.currentLevel = 1;
        // With canvas null, startApp runs its first-start branch again, which loads the record and
        // builds a new canvas. Emulator.start waits for that canvas.
        Game.canvas = null;
        Game.instance.startApp();
        Emulator.start();
        assertEquals(20, Game.highScore);
        Emulator.paint();
        Emulator.key(Emulator.FIRE);
        Emulator.paint();
        assertEquals(4, Emulator.cardGame().level);
    }

    @Test
    public void j09AfterLevelTenTheEndScreenLeadsBackToLevelOne() throws Exception {
        // Passing level 10 leads, after two FIREs and three frames, to the end screen (mode 8).
        // There FIRE saves level 1 and returns to the menu.
        CardGame game = Emulator.level(10);
        game.nextLevel();
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        for (int i = 0; i < 3; i++) {
            Emulator.paint();
        }
        assertEquals(Integer.valueOf(8), Emulator.field("mode"));
        Emulator.key(Emulator.FIRE);
        Emulator.paint();
        assertEquals(Integer.valueOf(3), Emulator.field("mode"));
        assertEquals(1, Game.currentLevel);
    }

    @Test
    public void j10TheCheatKeyEndsTheLevelOnlyWhenEnabled() throws Exception {
        CardGame game = sweep(5);
        // 42 is the key code of '*'. The finally block switches cheats off again even if the key
        // throws, so later tests see them disabled.
        Emulator.key(42);
        assertEquals(2, game.state);
        Config.cheatsEnabled = true;
        try {
            Emulator.key(42);
        } finally {
            Config.cheatsEnabled = false;
        }
        assertEquals(4, game.state);
        assertEquals(6, Game.currentLevel);
    }

    @Test
    public void j11ASheetDecodesIntoImagesAndThePickTable() throws Exception {
        // Flags 0x1000 fill the pick table for the unmirrored sheet. Rows of pixelBuffer are 116
        // wide, twice the sheet width of 58, so 62 + 2 * 116 is row 2, column 4 of the quarter
        // that starts at x 58.
        SpriteSheet cards = SpriteSheet.getOrLoad("/k21.hex", 0x1000);
        assertEquals(58, cards.width);
        assertEquals(26, cards.frames.length);
        assertEquals(8, cards.frames[0].getWidth());
        assertEquals(20, SpriteSheet.pixelBuffer[62 + 2 * 116]);
    }

    /** Level n with the cursor sweeping. */
    static CardGame sweep(int n) throws Exception {
        CardGame game = Emulator.level(n);
        Emulator.key(Emulator.FIRE);
        Emulator.paint();
        return game;
    }

    /** Stops the two cursors at the given offsets and paints the frame that takes what lies under them. */
    static void take(CardGame game, int x, int y) {
        Emulator.aim(game, true, x);
        Emulator.aim(game, false, y);
        Emulator.paint();
    }
}
