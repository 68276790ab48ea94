/*
 * Each test reaches a sweeping level 1 through JobsTest.sweep, which reopens the menu and starts
 * the level again on the one MIDlet that Emulator runs for every test class. It then stops the
 * cursors with JobsTest.take and reads the CardGame's public fields back. The first test walks a
 * table of card kinds. The next two check a miss and a last take that shows a message. The last
 * one calls oscillate directly with chosen positions and flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the card board: what a take scores, misses, the end of a level and the sweep.
 */
public class CardGameTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void eachKindOfCardScoresAndTakesItsRandomNumbers() throws Exception {
        // cursor x, cursor y, points for the card, its own number (0 for none), random takes, message
        Object[][] cases = {
            { 88, 40, 40, 20, 1, "Double 20" },
            { 96, 40, 60, 20, 2, "Triple 20" },
            { 104, 80, 25, 0, 3, "Joker" },
            { 120, 80, 50, 0, 4, "Bonus" },
        };
        // Each kind gets a fresh level, so the cards taken by one row do not leak into the next.
        for (Object[] kind : cases) {
            CardGame game = JobsTest.sweep(1);
            JobsTest.take(game, (Integer) kind[0], (Integer) kind[1]);
            int own = (Integer) kind[3];
            int randomTakes = 0;
            int randomPoints = 0;
            // Any number that is off the board and is not the card's own must have been a random
            // take, and its value goes into the expected score. For Triple 20 with randoms 3 and
            // 7, the expected values are 60 + 10 = 70 points and 20 - 2 - 1 = 17 numbers left.
            for (int number = 1; number <= 20; number++) {
                if (!game.onBoard[number - 1] && number != own) {
                    randomTakes++;
                    randomPoints += number;
                }
            }
            assertEquals(kind[5], game.messageText);
            assertEquals(kind[4], randomTakes);
            // Joker and Bonus have no number of their own (0), so only their random takes leave
            // the board, for example 20 - 4 = 16 after Bonus.
            assertEquals(20 - randomTakes - (own > 0 ? 1 : 0), game.numbersLeft);
            assertEquals((Integer) kind[2] + randomPoints, game.score);
            assertEquals(10, game.state);
        }
    }

    @Test
    public void aNumberAlreadyTakenIsAMiss() throws Exception {
        CardGame game = JobsTest.sweep(1);
        JobsTest.take(game, 80, 40);
        // The second stop lands on the number the first take already scored, so the score stays at
        // 20 and one of the three lives goes.
        JobsTest.take(game, 72, 40);
        assertEquals(20, game.score);
        assertEquals(2, game.lives);
        assertEquals("Miss", game.messageText);
    }

    @Test
    public void theLastNumberWithAMessageWaitsForFire() throws Exception {
        CardGame game = JobsTest.sweep(1);
        // Only one number is left, so this take ends the level. It is a Double 20 with a message,
        // so it waits in state 11, unlike the plain take in j06, which goes straight to state 4.
        game.numbersLeft = 1;
        JobsTest.take(game, 88, 40);
        assertEquals(11, game.state);
        assertEquals(40, game.score);
        Emulator.key(Emulator.FIRE);
        assertEquals(4, game.state);
        assertEquals(2, game.level);
    }

    @Test
    public void theSweepTurnsAtBothEnds() throws Exception {
        // The assertions pin steps of 8: forward from 128 to 136, and at gridEndX - 24 it turns
        // and sets flipX. Flipped, 0 goes to -8, and -8 goes to -16 and clears the flip again.
        CardGame game = JobsTest.sweep(1);
        game.flipX = false;
        assertEquals(136, game.oscillate(128, true));
        assertFalse(game.flipX);
        assertEquals(game.gridEndX - 16, game.oscillate(game.gridEndX - 24, true));
        assertTrue(game.flipX);
        assertEquals(-8, game.oscillate(0, true));
        assertTrue(game.flipX);
        assertEquals(-16, game.oscillate(-8, true));
        assertFalse(game.flipX);
        game.flipY = false;
        game.oscillate(game.gridEndY - 24, false);
        assertTrue(game.flipY);
    }
}
