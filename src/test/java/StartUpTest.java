/*
 * Tests the start and its stores. Methods run in name order, so the test that calls Bowler.start
 * runs before the one that only restarts. It starts in an unknown locale, answers the language and
 * sound questions, restarts, and damages the options record; the other test reloads every pack
 * node in each language.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start: the pack, the record stores, the language and the sound question, and a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest {
    @Test
    public void everyNodeOfThePackLoadsInEveryLanguage() throws Exception {
        Bowler.restart();
        SceneNode pack = Bowler.root().resources;
        for (int language = -1; language <= 3; language++) {
            // posY selects the language; releasing nodes 15 and 16 makes getChild load them again
            // for it.
            pack.posY = language;
            pack.releaseChild(15);
            pack.releaseChild(16);
            for (int node = 0; node <= 50; node++) {
                assertEquals(6, pack.getChild(node, false).state);
            }
        }
        // The counts table has one entry more than the pack's 59 nodes.
        assertEquals(59, pack.reader.counts.length - 1);
    }

    @Test
    public void anUnknownLocaleAsksForTheLanguageAndTheAnswersAreKept() throws Exception {
        Bowler.start("xx-XX");
        assertTrue(Bowler.stored("state.bin0") && Bowler.stored("option.bin0") && Bowler.stored("replay.bin0"));
        assertEquals(12, Bowler.screen().kind);
        // Row 4 of the language list sets posY to 3 and makes Italiano node 16's value 0; the
        // sound question follows.
        Bowler.choose(4);
        assertEquals(3, Bowler.root().resources.posY);
        assertEquals(28, Bowler.screen().kind);
        assertEquals("Italiano", GameState.toJavaString((BlobNode) Bowler.root().resources.getChild(16, false).get(0)));
        Bowler.choose(0);
        assertEquals(16, Bowler.screen().kind);
        // No leaves fadeLevel at 0, which SoundBank.play treats as silence, and the restart keeps
        // it.
        assertEquals(0, Bowler.root().options.fadeLevel);

        Bowler.restart();
        assertEquals(0, Bowler.root().options.fadeLevel);
        assertEquals(12, Bowler.screen().kind);
        Bowler.choose(1);
        assertEquals(0, Bowler.list().selected);

        // A damaged options record fails its checksum and the start writes it again with defaults.
        RecordStore options = RecordStore.openRecordStore("option.bin0", false);
        byte[] record = options.getRecord(options.getNextRecordID() - 1);
        // Flipping one bit of the last record breaks its checksum; the defaults written again set
        // fadeLevel back to 191.
        record[5] ^= 1;
        options.setRecord(options.getNextRecordID() - 1, record, 0, record.length);
        options.closeRecordStore();
        Bowler.restart();
        assertEquals(191, Bowler.root().options.fadeLevel);
    }
}
