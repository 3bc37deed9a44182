import static org.junit.Assert.*;

import org.junit.Test;

/** The instant replay after a throw, and the replay library in replay.bin. */
public class ReplayTest {
    @Test
    public void aThrowIsReplayedKeptAndPlayedBackAfterARestart() throws Exception {
        Bowler.mainMenu();
        Bowler.newGame(0, 8);
        Bowler.waitForTurn();
        Bowler.aim(128, 220, 128, 128);
        final GameState game = Bowler.game();
        // Select while the throw's result shows asks for the instant replay: the same throw rolls again.
        assertEquals(12, game.phase);
        // The mask is taken before the replay, to show that the replay leaves the throw's pins as
        // they were.
        int mask = game.physics.pinsDownMask();
        replayTheThrow();
        // Select during the replay keeps the throw in the library and ends the replay.
        Bowler.tap(Bowler.FIRE);
        Bowler.waitForTurn();
        assertFalse(game.inResult);
        assertEquals(mask, game.physics.pinsDownMask());
        assertTrue(Bowler.root().replays.flags[0]);

        Bowler.restart();
        Bowler.choose(0);
        assertTrue(Bowler.root().replays.flags[0]);
        assertEquals(1, Bowler.root().replays.counter);
        Bowler.choose(5);
        assertEquals(8, Bowler.screen().kind);
        // Left and right browse; a kept throw's preview sets its rack and tells the pins standing.
        Bowler.press(Bowler.RIGHT, Bowler.LEFT);
        // Right then Left returns to slot 0.
        assertEquals(0, Bowler.root().replays.value);
        assertEquals(15, game().phase);
        String label = GameState.toJavaString(((Button) ((Element) Bowler.list().childAt(0)).childAt(0)).text);
        assertEquals("Slot 1 kept, pins standing 10", label);
        Bowler.tap(Bowler.FIRE);
        assertEquals(20, Bowler.screen().kind);
        assertTrue(game().frame.isReplay());
        // Back ends the replay when the ball stops, and the library shows again.
        Bowler.tap(Bowler.RIGHT_SOFT);
        Bowler.until(new Bowler.Condition() {
            public boolean met() {
                return Bowler.screen().kind == 8;
            }
        });
        // The ball rolled down the lane from the line, sample by sample, and pins fell.
        GameState path = game().physics.recorder;
        SceneNode ball = new SceneNode(6);
        path.getSample((byte) 0, 0, ball, new SceneNode(6));
        // Positions are 16.16. The first sample is at depth 0, and -17 << 16 is 17 units down the
        // lane.
        assertEquals(0, ball.posZ);
        path.getSample((byte) 0, path.index, ball, new SceneNode(6));
        assertTrue(path.index > 20 && ball.posZ < -17 << 16);
        assertTrue(game().physics.pinsDownMask() != 0);

        // With the library full, Select during a replay keeps nothing and ends it; the game plays on.
        for (int i = 0; i < 10; i++) {
            // Row 10 is the item after the ten slots. Ten choices bring the counter to 10, a full
            // library.
            Bowler.choose(10);
        }
        assertEquals(10, Bowler.root().replays.counter);
        Bowler.press(Bowler.RIGHT_SOFT);
        Bowler.newGame(0, 8);
        Bowler.waitForTurn();
        Bowler.aim(128, 220, 128, 128);
        replayTheThrow();
        Bowler.tap(Bowler.FIRE);
        Bowler.waitForTurn();
        assertFalse(game().inResult);
        assertEquals(1, game().phase);
        assertEquals(10, Bowler.root().replays.counter);
    }

    /** Select while the throw's result shows asks for the instant replay: the same throw rolls again. */
    private static void replayTheThrow() {
        // Select while the result shows asks for the replay. The wait ends when the result shows
        // again.
        Bowler.tap(Bowler.FIRE);
        Bowler.until(new Bowler.Condition() {
            public boolean met() {
                return game().inResult;
            }
        });
    }

    private static GameState game() {
        return Bowler.game();
    }
}
