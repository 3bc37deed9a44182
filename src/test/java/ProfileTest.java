/*
 * Checks that the profile outlives Bowler.restart, which keeps the record stores. The first test
 * types a name with multi-tap keys, changes options, two sub-lists and the look screen, then reads
 * the same fields back from the reloaded options. The second leaves a game after nine balls and
 * continues it, checking the card's frame, total, splits and phase.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The profile: a name typed with multi-tap keys, the options, and a game left and continued. */
public class ProfileTest {
    @Test
    public void theNameAndTheOptionsAreThereAfterARestart() throws Exception {
        Bowler.mainMenu();
        Bowler.choose(2);
        Bowler.choose(4);
        assertEquals(29, Bowler.screen().kind);
        // The name field is child 0 of the panel below the title, a BowlingScene holding the typed
        // bytes.
        BowlingScene field = (BowlingScene) ((Element) ((Element) Bowler.screen().childAt(0)).childAt(1)).childAt(0);
        // Key 6 removes a character, so the loop empties whatever name is stored before typing.
        while (GameState.cStringLength(field.nameText.bytes) > 0) {
            Bowler.tap(6);
        }
        // Taps only 10 ms apart, with one long tick after the third; the asserts expect these
        // eight taps to spell Be.
        Bowler.tap(17);
        Bowler.tap(9);
        Bowler.tap(9);
        Bowler.step(1);
        Bowler.tap(17);
        Bowler.tap(10);
        Bowler.tap(6);
        Bowler.tap(10);
        Bowler.tap(10);
        assertEquals("Be", GameState.toJavaString(field.nameText));
        Bowler.press(Bowler.FIRE);
        assertEquals("Be", GameState.toJavaString(Bowler.root().options.fileName));
        assertEquals(23, Bowler.screen().kind);
        // Rows 1, 2 and 3 of the options each change one flag; the asserts fix the values that
        // must survive the restart.
        Bowler.choose(1);
        Bowler.choose(2);
        Bowler.choose(3);
        assertFalse(Bowler.root().options.needsRedraw);
        assertTrue(Bowler.root().options.ready);
        assertFalse(Bowler.root().options.better);
        // Rows 5 and 6 open lists whose chosen rows the asserts expect as cursor 3 and pinCount 5;
        // row 7 opens the look screen, where one Down and two Rights are expected as buffer values
        // 1 and 2.
        Bowler.choose(5);
        Bowler.choose(3);
        Bowler.choose(6);
        Bowler.choose(5);
        Bowler.choose(7);
        assertEquals(4, Bowler.screen().kind);
        Bowler.press(Bowler.DOWN, Bowler.RIGHT, Bowler.RIGHT, Bowler.FIRE);
        assertEquals(23, Bowler.screen().kind);
        GameState chosen = Bowler.root().options;
        assertEquals(3, chosen.cursor);
        assertEquals(5, chosen.pinCount);
        assertEquals(1, chosen.history.buffer[0]);
        assertEquals(2, chosen.history.buffer[1]);

        // Same emulator and record stores: every value checked before is read again from the
        // reloaded options.
        Bowler.restart();
        GameState options = Bowler.root().options;
        assertEquals("Be", GameState.toJavaString(options.fileName));
        assertFalse(options.needsRedraw);
        assertTrue(options.ready);
        assertFalse(options.better);
        assertEquals(3, options.cursor);
        assertEquals(5, options.pinCount);
        assertEquals(1, options.history.buffer[0]);
        assertEquals(2, options.history.buffer[1]);
    }

    @Test
    public void aGameLeftMidwayContinuesAfterARestart() throws Exception {
        Bowler.mainMenu();
        Bowler.newGame(0, 8);
        // Every first ball of this throw leaves a split, which the card marks in slot 31.
        for (int ball = 0; ball < 9; ball++) {
            Bowler.waitForTurn();
            Bowler.bowl(128, 220, 128, 128);
        }
        Bowler.waitForTurn();
        // Back opens the in-game menu; Down and Select leave to screen 17 with the game kept.
        Bowler.press(Bowler.RIGHT_SOFT);
        Bowler.press(Bowler.DOWN, Bowler.FIRE);
        assertEquals(17, Bowler.screen().kind);

        Bowler.restart();
        // The sound question, answered No, then Play; with a saved game Play asks first, and row 1
        // continues it.
        Bowler.choose(0);
        Bowler.choose(0);
        assertTrue(GameState.isInGame());
        Bowler.choose(1);
        while (Bowler.screen().kind != 20) {
            Bowler.press(Bowler.FIRE);
        }
        GameBoard card = Bowler.game().frame.players[0].frame;
        // Nine balls are four full frames plus the first ball of the fifth: frameIndex 4, a total
        // of 4 x 7 = 28 from finished frames only, and the fifth's first-ball split kept.
        assertEquals(4, card.frameIndex);
        assertEquals(28, card.current);
        assertTrue(card.isSplit(0, 0) && card.isSplit(4, 0));
        assertEquals(1, Bowler.game().phase);
    }
}
