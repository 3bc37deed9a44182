import static org.junit.Assert.*;

import org.junit.Test;

/** More games: on a MIDP 2.0 device whose JAD allows it, Yes hands the address to the browser and ends. */
public class MoreGamesTest {
    @Test
    public void yesLaunchesTheBrowserWithTheJadAddressAndQuits() throws Exception {
        // Set before the game starts, so that it finds a MIDP 2.0 profile and offers the browser.
        System.setProperty("microedition.profiles", "MIDP-2.0");
        Bowler.mainMenu();
        Bowler.choose(6);
        assertEquals(28, Bowler.screen().kind);
        Bowler.choose(1);
        assertTrue(GameState.midlet.launchPending);
        // The address is the one in the JAD that start passes to the emulator.
        assertEquals("http://localhost:8080/games", GameState.midlet.launchUrl);
        assertTrue(GameState.stopped);
    }
}
