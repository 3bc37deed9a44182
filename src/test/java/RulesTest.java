/*
 * Scores ten-pin cards directly on a GameBoard, without the emulator. The card helper turns a list
 * of balls into calls to the first, second or third ball scorer, and each test checks the running
 * total, the finished flag or single slot values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The ten-pin card's rules, fed ball by ball the way GameState.processRoll feeds them. */
public class RulesTest {
    /** Plays the balls (pins knocked; -1 is a foul) on a new ten-pin card. */
    private static GameBoard card(int... balls) {
        GameBoard card = new GameBoard(10);
        for (int i = 0; i < balls.length; i++) {
            // A foul, written -1, knocks 0 pins and is passed as the foul flag.
            int pins = Math.max(balls[i], 0);
            boolean foul = balls[i] < 0;
            // ballInFrame chooses the scorer, so the tenth frame's extra ball reaches
            // scoreThirdBall.
            if (card.ballInFrame == 0) {
                card.scoreFirstBall(pins, foul, false);
            } else if (card.ballInFrame == 1) {
                card.scoreSecondBall((short) 0, pins, foul, false);
            } else {
                card.scoreThirdBall((short) 0, pins, foul);
            }
        }
        return card;
    }

    @Test
    public void twelveStrikesMakeAPerfectGame() {
        GameBoard card = card(10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10);
        assertEquals(300, card.current);
        assertTrue(card.finished);
        assertEquals(12, card.strikeRun);
    }

    @Test
    public void aStrikeIsScoredOnlyOnceTheNextTwoBallsAreBowled() {
        GameBoard card = card(10, 3);
        // Slot 2 holds the frame's score and stays -1 until both balls after the strike are known;
        // then 10 + 3 + 4 = 17, and 17 + 7 = 24.
        assertEquals(-1, card.getSlot(0, 2));
        assertEquals(0, card.current);
        card = card(10, 3, 4);
        assertEquals(17, card.getSlot(0, 2));
        assertEquals(24, card.current);
    }

    @Test
    public void aSpareInTheTenthEarnsOneMoreBallAndAnOpenTenthEndsAtTwo() {
        GameBoard spare = card(3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 6, 4);
        assertFalse(spare.finished);
        spare = card(3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 6, 4, 5);
        assertTrue(spare.finished);
        // Nine frames of 3 and 4 make 63; the spared tenth is 10 plus the extra 5.
        assertEquals(63 + 15, spare.current);
        GameBoard open = card(3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4);
        assertTrue(open.finished);
        assertEquals(70, open.current);
    }

    @Test
    public void aFoulCountsNoPinsAndAFollowingSpareIsStillASpare() {
        GameBoard card = card(-1, 10, 5);
        // The foul reads 12 and the 10 after it is a spare, 11; the frame scores 10 + 5 = 15.
        assertEquals(12, card.getSlot(0, 0));
        assertEquals(11, card.getSlot(0, 1));
        assertEquals(15, card.current);
    }
}
