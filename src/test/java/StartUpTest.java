import static org.junit.Assert.*;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void startUpLoadsThePackRepairsTheSavesAndAsksAboutSound() throws Exception {
        Bowler.start();
        assertEquals(28, Bowler.screen().kind);
        assertTrue(Bowler.stored("state.bin0") && Bowler.stored("option.bin0") && Bowler.stored("replay.bin0"));
        assertEquals(0, Bowler.root().resources.posY);
    }
}
