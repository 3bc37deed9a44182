/*
 * Walks the menus row by row with Bowler.choose and Back, asserting the screen kind each row opens
 * and the one Back returns to. Text pages must open at their top, and help pages must change with
 * Right and come back with Left. It ends by saving options and quitting, and checks that the game
 * stopped and that its state store exists.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Every screen the menus lead to opens and goes back, and Quit saves and ends the program. */
public class ScreensTest {
    private static int kind() {
        return Bowler.screen().kind;
    }

    private static void opens(int row, int kind) {
        Bowler.choose(row);
        assertEquals(kind, kind());
    }

    private static void back(int kind) {
        Bowler.press(Bowler.RIGHT_SOFT);
        assertEquals(kind, kind());
    }

    @Test
    public void everyScreenOpensAndGoesBackAndQuitSavesAndEnds() throws Exception {
        Bowler.mainMenu();
        // Expected screen kind for each main-menu row; row 0 is opened later, once the others are
        // done.
        int[] main = {16, 14, 23, 10, 1, 8, 28, 28, 28};
        for (int row = 1; row < main.length; row++) {
            opens(row, main[row]);
            back(16);
        }
        Bowler.choose(1);
        int[] play = {11, 11, 11, 25};
        for (int row = 0; row < play.length; row++) {
            opens(row, play[row]);
            back(14);
        }
        back(16);
        Bowler.choose(2);
        int[] options = {23, 23, 23, 23, 29, 7, 27, 4};
        // Options rows 0 to 3 change a setting and stay on screen 23, so only rows 4 to 7 are
        // opened.
        for (int row = 4; row < options.length; row++) {
            opens(row, options[row]);
            back(23);
        }
        back(16);
        Bowler.choose(3);
        int[] statistics = {24, 3, 22, 13};
        for (int row = 0; row < statistics.length; row++) {
            opens(row, statistics[row]);
            // A page opens at its top, however far Down scrolled the page before it.
            Button page = (Button) ((Element) ((Element) Bowler.screen().childAt(0)).childAt(1)).childAt(0);
            assertEquals(0, page.top);
            Bowler.press(Bowler.DOWN, Bowler.DOWN, Bowler.DOWN, Bowler.DOWN);
            // Only the first statistics page must be long enough for four Downs to scroll it.
            assertTrue(row > 0 || page.top < 0);
            back(10);
        }
        back(16);
        Bowler.choose(4);
        String first = Bowler.body();
        Bowler.press(Bowler.RIGHT);
        assertFalse(first.equals(Bowler.body()));
        Bowler.press(Bowler.LEFT);
        assertEquals(first, Bowler.body());
        back(16);
        // Play with no game to continue goes to the main menu through the loading screen.
        opens(0, 16);
        back(28);
        Bowler.choose(0);

        Bowler.choose(8);
        // The quit prompt opens with row 0 selected; choosing it returns to the main menu.
        assertEquals(0, Bowler.list().selected);
        Bowler.choose(0);
        assertEquals(16, kind());
        // A changed option is saved before quitting; the asserts then need the stopped flag and
        // the state.bin0 store.
        Bowler.root().options.strikesRun = 5;
        Bowler.root().saveData.saveOptions();
        Bowler.quit();
        assertTrue(GameState.stopped);
        assertTrue(Bowler.stored("state.bin0"));
    }
}
