/*
 * Plays the other modes to their end with one fixed throw, driving the menus with Bowler and
 * reading the match's GameBoard. One test checks the winner line against a computer player. One
 * follows two human players through the hand-over prompt and the HUD texts. One runs two game
 * types in a loop against a computer, and one sets practice pins with keys before a throw.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The other ways to play, each to its end: against the computer, two players, racks, survival, practice. */
public class MatchTest {
    /**
     * The match board: its size, players, current player and the mode's kind.
     */
    private static GameBoard match() {
        return Bowler.game().frame;
    }

    @Test
    public void aGameAgainstTheComputerEndsWithAWinner() throws Exception {
        Bowler.mainMenu();
        Bowler.newGame(0, 2);
        assertEquals(2, match().size);
        // Opponent row 2 adds a second player, whose kind is 33.
        assertEquals(33, match().players[1].kind);
        Bowler.playToTheEnd(128, 220, 128, 128);
        assertEquals(21, Bowler.screen().kind);
        assertTrue(match().allFinished());
        GameState first = match().players[0], computer = match().players[1];
        // A tie names the first player: with equal totals, < is false and first is kept.
        GameState winner = first.frame.current < computer.frame.current ? computer : first;
        assertTrue(Bowler.body().indexOf("Winner: " + GameState.toJavaString(winner.getName())) >= 0);
    }

    @Test
    public void twoPlayersPassThePhoneEachFrame() throws Exception {
        Bowler.mainMenu();
        // Play, then row 3, which opens screen 25; its row 7 starts, and newGame(-1, -1) skips the
        // type and opponent menus.
        Bowler.choose(1);
        Bowler.choose(3);
        assertEquals(25, Bowler.screen().kind);
        Bowler.choose(7);
        Bowler.newGame(-1, -1);
        assertEquals(1, match().successes);
        // Phase 9 is the hand-over prompt that waitForTurn stops at; Select dismisses it before
        // the first ball.
        assertEquals(9, Bowler.game().phase);
        Bowler.press(Bowler.FIRE);
        Bowler.bowl(128, 220, 128, 128);
        Bowler.waitForTurn();
        Bowler.bowl(128, 220, 128, 128);
        Bowler.waitForTurn();
        assertEquals(9, Bowler.game().phase);
        // After the first player's two balls the turn passes: current becomes 1 and phase 9 asks
        // for the hand-over again.
        assertEquals(1, match().current);
        // While the second player bowls, the HUD names the leader, the first, and the stage is named.
        Bowler.press(Bowler.FIRE);
        Bowler.waitForTurn();
        BowlingScene hud = (BowlingScene) Bowler.screen().childAt(0);
        assertEquals(GameState.toJavaString(match().players[0].getName()) + " leads", GameState.toJavaString(hud.aimer.text));
        assertEquals("Position", GameState.toJavaString(hud.meter.text));
        // The pass back to the first player calls nobody next: the line names the second player.
        Bowler.bowl(128, 220, 128, 128);
        Bowler.waitForTurn();
        Bowler.bowl(128, 220, 128, 128);
        Bowler.waitForTurn();
        assertEquals(0, match().current);
        assertEquals("Player 2: " + GameState.toJavaString(match().players[1].getName()), GameState.toJavaString(hud.aimer.text));
        Bowler.playToTheEnd(128, 220, 128, 128);
        assertEquals(21, Bowler.screen().kind);
        // Each frame of this throw knocks 7 then 0, so ten open frames give 10 x 7 = 70 for both
        // players.
        assertEquals(70, match().players[0].frame.current);
        assertEquals(70, match().players[1].frame.current);
    }

    @Test
    public void racksAndStrikeSurvivalEndAgainstTheComputer() throws Exception {
        // Types 1 and 2 against opponent row 0; each is played out and ends on screen kind 2
        // rather than the results screen 21.
        for (int type = 1; type <= 2; type++) {
            Bowler.mainMenu();
            Bowler.newGame(type, 0);
            assertEquals(type == 1 ? 4 : 3, match().kind);
            Bowler.playToTheEnd(128, 220, 128, 128);
            assertEquals(2, Bowler.screen().kind);
            assertTrue(match().allFinished());
        }
    }

    @Test
    public void practiceSetsItsPinsWithTheKeysAndIsLeftFromItsMenu() throws Exception {
        Bowler.mainMenu();
        Bowler.newGame(4, -1);
        assertTrue(match().isPractice());
        Bowler.waitForTurn();
        // Keys 8 and 7 set bits 0 and 9 of currentPins; key 18 turns the mask into what
        // GameState.nextMask derives from it, and key 17 clears it to 0.
        Bowler.press(8, 7);
        assertEquals(1 | 1 << 9, Bowler.game().currentPins());
        Bowler.press(18);
        assertEquals(GameState.nextMask((short) (1 | 1 << 9)), Bowler.game().currentPins());
        Bowler.press(17);
        assertEquals(0, Bowler.game().currentPins());
        Bowler.bowl(128, 220, 128, 128);
        Bowler.waitForTurn();
        // After a throw the practice mask reads 0; Back, Down and Select leave through the
        // practice menu to screen 17.
        assertEquals(0, Bowler.game().currentPins());
        Bowler.press(Bowler.RIGHT_SOFT);
        Bowler.press(Bowler.DOWN, Bowler.FIRE);
        assertEquals(17, Bowler.screen().kind);
    }
}
