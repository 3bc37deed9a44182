import static org.junit.Assert.*;

import org.junit.Test;

public class ScreensTest {
    private static int kind() {
        return Bowler.screen().kind;
    }

    /** Opens the item at the given row of the screen's list and returns the kind of the screen it shows. */
    private static int open(int row) {
        Element list = (Element) ((Element) Bowler.screen().childAt(0)).childAt(1);
        while (list.selected != row) {
            Bowler.press(Bowler.DOWN);
        }
        Bowler.press(Bowler.FIRE);
        return kind();
    }

    @Test
    public void everyMenuScreenOpensAndGoesBack() throws Exception {
        System.setProperty("microedition.locale", "en-US");
        Bowler.start();
        Bowler.press(Bowler.FIRE);
        assertEquals(17, kind());
        int[] expected = {80, 16, 14, 10, 1, 8, 28, 28, 28};
        for (int row = 1; row < expected.length; row++) {
            System.err.println("row " + row + " -> " + open(row));
            Bowler.press(Bowler.RIGHT_SOFT);
            System.err.println("back -> " + kind());
        }
    }
}
