/*
 * Drives one-player ten-pin games through Bowler's key helpers, so each ball passes through the
 * same menus, aiming stages and physics as on the device. The first test clears the rack with the
 * debug flag where a strike or spare is wanted and bowls THROW for the rest. It then checks the
 * card's slots and total, the profile's counts, the results text and two statistics pages. The
 * second test bowls harder than THROW and checks that the card and the message text show a foul.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A ten-pin game bowled with the keys, from the menus to the results, scored on the player's card. */
public class GameTest {
    /**
     * Position, power, aim and spin, in bowl's order; the tests rely on it knocking 7 pins and
     * then none of the three left.
     */
    private static final int[] THROW = {128, 220, 128, 128};

    /**
     * Player 0's board within the game's frame: its slots and running total are what the asserts
     * read.
     */
    private static GameBoard card() {
        return Bowler.game().frame.players[0].frame;
    }

    /** The next ball knocks every standing pin: the debug option the game keeps for this. */
    private static void cheat() {
        // Called again before every ball that must clear the rack, as the tenth-frame loop does
        // three times.
        Bowler.root().debugOptions.flags[0] = true;
    }

    /**
     * Waits first, so that bowl starts only once the game asks for a throw.
     */
    private static void ball() {
        Bowler.waitForTurn();
        Bowler.bowl(THROW[0], THROW[1], THROW[2], THROW[3]);
    }

    @Test
    public void aGameOfStrikesSparesAndOpenFramesIsScoredAndCounted() throws Exception {
        Bowler.mainMenu();
        Bowler.newGame(0, 8);
        assertEquals(20, Bowler.screen().kind);
        cheat();
        ball();                        // 1: strike
        ball();                        // 2: 7 pins...
        cheat();
        ball();                        // ...and the spare
        for (int frame = 3; frame <= 9; frame++) {
            ball();                    // 7 pins
            ball();                    // none of the three left
        }
        for (int ball = 0; ball < 3; ball++) {
            cheat();
            ball();                    // 10: three strikes
        }
        Bowler.waitForTurn();
        // The card stores 10 in a strike's first slot and 11 in a spare's second, so frame 2 reads
        // 7 then 11; frame 3's second ball counts 0.
        assertEquals(10, card().getSlot(0, 0));
        assertEquals(7, card().getSlot(1, 0));
        assertEquals(11, card().getSlot(1, 1));
        assertEquals(0, card().getSlot(2, 1));
        assertEquals(10, card().getSlot(9, 2));
        // 20 + 17 + 7 x 7 + 30
        assertEquals(116, card().current);
        assertEquals(21, Bowler.screen().kind);
        GameState profile = Bowler.root().profile;
        assertEquals(1, profile.counts2[0]);
        assertEquals(116, profile.bestScores[0]);
        // Screen 21 shows the final score in its page text, after the profile has counted one game
        // and kept 116 as best.
        assertTrue(Bowler.body().indexOf("116") >= 0);
        Bowler.press(Bowler.FIRE);
        // One more screen may come before the main menu; Back then Select leaves it.
        if (Bowler.screen().kind == 22) {
            Bowler.press(Bowler.RIGHT_SOFT, Bowler.FIRE);
        }
        assertEquals(16, Bowler.screen().kind);
        assertFalse(GameState.isInGame());
        // Statistics, then its row 0: the records page names one game and 116 as both average and
        // best.
        Bowler.choose(3);
        Bowler.choose(0);
        assertTrue(Bowler.body().indexOf("Games 1\nAverage 116\nBest 116") >= 0);
        Bowler.press(Bowler.RIGHT_SOFT);
        Bowler.choose(3);
        // Row 3 lists the best card frame by frame: X for the strike, 7/ for the spare, 70 for
        // each 7-then-0 frame and XXX for the tenth.
        assertTrue(Bowler.body().startsWith("Ten-pin\nX  7/ 70 70 70 70 70 70 70 XXX \nBest 116"));
    }

    @Test
    public void aFoulIsMarkedAndCountsNoPins() throws Exception {
        Bowler.mainMenu();
        Bowler.newGame(0, 8);
        Bowler.waitForTurn();
        // Power 250 where THROW has 220: the asserts expect slot value 12, 0 pins counted and
        // lastResult 1.
        Bowler.bowl(128, 250, 128, 128);
        Bowler.waitForTurn();
        assertEquals(12, card().getSlot(0, 0));
        assertEquals(0, card().pinsAt(0, 0));
        assertEquals(1, card().lastResult);
        // Value 8 of pack node 50 is the message text the game fills in after a throw.
        Button message = (Button) Bowler.root().resources.getChild(50, true).get(8);
        assertEquals("Foul!", GameState.toJavaString(message.text));
    }
}
