import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource pack: {@code java tools/PackWriter.java <outputDir>} creates it in
 * {@code <outputDir>}. Everything in it is a plain placeholder: one-colour images,
 * a font of blank boxes, silent MIDI clips and short English labels.
 *
 * <p>Pack layout (read by SceneNode.resolve/readObject and GameState kind 47): int partSize 0,
 * int totalSize, packed node count, one int offset per tag, then the node bodies. A body is byte 0,
 * int 0 (skip list), int value count, int pending size, then the values.
 *
 * <p>Builder API (one short method per node, see {@link #build()}):
 * <pre>
 *   Node n = node(tag, valueCount, depTags...)  deps in SceneNode.getChild order (e.g. 50: 25, 15)
 *   n.set(index, value)                        unset indices stay null
 * values (V):
 *   NULL                                       key 1
 *   i32(x) i16(x) i8(x) bool(b)                kinds -6, -4, -3, -2 (Integer, Short, Byte, Boolean)
 *   ints(int...) bytes8(byte[]) shorts(int...)  kinds 9 (GameState .counts), 8 (byte[]), 20 (short[])
 *   pair(a, b) rgb3(r, g, b)                   kinds 13 (short[2]), 14 (short[3])
 *   str("text")                                kind 17, a 0-terminated BlobNode
 *   palette(0xRRGGBB)                          kind 5, a one-entry PLTE payload plus its CRC
 *   png(w, h, 0xRRGGBB)                        kind 18, a plain w x h image that keeps its data
 *   swap(base, palette)                        kind 19, the base image recoloured (palette swaps)
 *   font(sheet, cellW, cellH, lineHeight)      kind 15, boxes for the codes 32..126
 *   midi()                                     kind 10, a silent MIDI clip
 *   panel(x, y, w, h, argb, children...)       kind 23, Element(0); argb alpha 0 = not filled
 *   element(kind, itemId, x, y, w, h, argb, children...)  kinds 1/22/23 = Element(2/1/0)
 *   textEntry(...)                             kind 24, Element(3) holding a BowlingScene(4)
 *   image(x, y, img) strip(x, y, img, frameH)  kinds 3 = Button(1) and 2 = Button(2)
 *   text(x, y, w, h, align, wrapped, text)     kind 21 = Button(0), font FONT; align 0 left 1 centre 2 right
 *   seq(layer, items...) stage(items...)       kinds 12 = RecordNode(1), 4 = RecordNode(0)
 *   obj(kind, parts...)                        any other object: parts are Byte (1 byte), Integer
 *                                              (int), Short (packed short), Boolean, byte[] (raw),
 *                                              V (nested object with its kind) or bare(V) (nested
 *                                              object read with a fixed kind: key and body only)
 * references:
 *   ref(v)           an object written earlier in the same node, top-level or nested
 *   dep(tag, index)  top-level value of a dependency node (15/16: the language node), e.g.
 *                    FONT = dep(25, 0); t15(i) = dep(15, i); t16(i) = dep(16, i)
 * </pre>
 * image/strip take their size from the image (png, swap, or a ref/dep to one built earlier).
 * An object must be written inline once; every other use is a ref (the writer checks this, the
 * order of references, dependency ranges and the language copies' sizes). Node 25 holds the shared
 * objects: 0 font, 1 glyph sheet, 2 icon 16x16, 3 arrow 8x8, 4 panel image 16x16; 5..27 are free.
 */
public class PackWriter {
    /**
     * The screen matches Bowler's --resizableDevice 176 208. The node count matches StartUpTest's
     * check of the pack's counts.
     */
    static final int SCREEN_W = 176, SCREEN_H = 208, NODE_COUNT = 59;
    static final Map<Integer, Node> nodes = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : ".");
        Files.createDirectories(dir);
        byte[] pack = build();
        Files.write(dir.resolve("simsbowling.0"), pack);
        System.out.println("wrote " + dir.resolve("simsbowling.0") + " (" + pack.length + " bytes)");
    }

    static byte[] build() {
        // nodes is static. It is cleared so that build can run more than once in one JVM.
        nodes.clear();
        node0();
        node1();
        for (int c = 0; c < 8; c++) character(c);
        for (int c = 0; c < 8; c++) preset(c);
        // The order matters: a Ref copies its size from a dependency's value when it is made. Node
        // 25 must be built before node 50, whose HUD uses dep(25, 2) as an image.
        node25();
        languages();
        menuScreens();
        node50();
        // 2, 3, 4, 13, 14, 27, 28 have no content yet; like every tag without a node they point at
        // the shared empty body (0 values).
        return write();
    }

    /**
     * The screens of Popup, one node each (Popup.build names them): value 0 is the screen, a
     * full-screen panel whose child 0 is the title and child 1 the list (an Element(1) of items,
     * each an Element whose itemId is what choosing it does) or the body text. Deps: 29 (25, 26),
     * 30-38 and 41-49 (25, 26, 16), 39 (25, 26, 16, 13). Texts are node-16 ids (MENU).
     */
    static void menuScreens() {
        // Node 26 has no values, so it adds nothing to the dependency numbering of the screens
        // that list it.
        node(26, 0, 25);
        String[] languages = {"Deutsch", "English", "Espanol", "Francais", "Italiano"};
        int[] codes = {7, 3, 4, 5, 8};
        V[] items = new V[5];
        for (int i = 0; i < 5; i++) items[i] = item(codes[i], str(languages[i]));
        node(29, 1, 25, 26).set(0, screen(str("Language"), list(items)));
        Node opponents = node(30, 33, 25, 26, 16);
        items = new V[10];
        for (int i = 0; i < 8; i++) {
            V name = str("CPU " + (i + 1));
            items[i] = item(i, name);
            // Values are written by index, value 0 first, so these refs come after the names
            // inlined in value 0's list, although they are set first.
            opponents.set(25 + i, ref(name));
        }
        items[8] = item(8, t16(45));
        items[9] = item(9, t16(46));
        opponents.set(0, screen(t16(44), list(items)));
        V softKeys = panel(0, SCREEN_H - 12, SCREEN_W, 12, 0xFF000000,
            text(2, 1, 80, 10, 0, false, t16(27)), text(94, 1, 80, 10, 2, false, t16(24)));
        node(31, 1, 25, 26, 16).set(0, panel(0, 0, SCREEN_W, SCREEN_H, 0xFF102040,
            text(0, 8, SCREEN_W, 10, 1, false, t16(25)), text(8, 30, SCREEN_W - 16, 60, 1, true, t16(20)),
            element(22, 0, 8, 100, SCREEN_W - 16, 30, 0, item(0, t16(18)), item(1, t16(19))), softKeys));
        menu(32, 28, new int[] {100, 47, 48, 50, 54, 49, 43, 57, 31}, new int[] {29, 30, 31, 32, 33, 34, 35, 36, 37});
        menu(33, 38, new int[] {94, 95, 96, 51, 98}, new int[] {39, 40, 41, 42, 43});
        menu(34, 47, new int[] {0, 1, 2, 3, 27, 26, 28, 33}, new int[] {49, 50, 51, 52, 48, 53, 54, 55});
        page(35, 120, 1);
        Node results = page(36, 116, 30);
        Node results2 = page(45, 116, 26);
        for (int i = 0; i < 8; i++) {
            results.set(22 + i, str("CPU " + (i + 1)));
            results2.set(18 + i, str("CPU " + (i + 1)));
        }
        V field = text(0, 0, 120, 10, 0, false, str(""));
        node(37, 1, 25, 26, 16).set(0, screen(t16(56),
            textEntry(28, 60, 120, 12, panel(0, 0, 1, 10, 0xFFFFFFFF), field, 6, false, false, false)));
        menu(38, 53, new int[] {0, 1, 2, 3, 4, 5, 6, 7}, new int[] {101, 102, 103, 104, 105, 106, 107, 108});
        Node statistics = node(39, 1, 25, 26, 16, 13);
        statistics.set(0, screen(t16(32), list(item(38, t16(32)), item(36, t16(110)), item(68, t16(111)), item(67, t16(112)))));
        items = new V[9];
        for (int i = 0; i < 9; i++) items[i] = item(i, str("Ball " + (i + 1)));
        node(41, 1, 25, 26, 16).set(0, screen(t16(54), list(items)));
        page(42, 119, 1);
        items = new V[8];
        for (int i = 0; i < 7; i++) items[i] = item(i, t16(97));
        items[7] = item(7, t16(118));
        node(43, 1, 25, 26, 16).set(0, screen(t16(117), list(items)));
        page(44, 96, 1);
        items = new V[11];
        for (int i = 0; i < 10; i++) items[i] = item(i, t16(70));
        items[10] = item(10, t16(114));
        node(46, 1, 25, 26, 16).set(0, screen(t16(113), list(items)));
        page(47, 32, 1);
        menu(48, 121, new int[] {35, 80, 31}, new int[] {122, 28, 37});
    }

    /** A screen: a full-screen panel with a centred title and the body below it. */
    static V screen(V title, V body) {
        return panel(0, 0, SCREEN_W, SCREEN_H, 0xFF102040, text(0, 8, SCREEN_W, 10, 1, false, title), body);
    }

    /** A vertical list of items below the title. */
    static V list(V... items) {
        // The list starts at row 24 and is 208 - 40 = 168 rows high.
        return element(22, 0, 8, 24, SCREEN_W - 16, SCREEN_H - 40, 0, items);
    }

    /** A list item: what choosing it does is its itemId. */
    static V item(int id, V label) {
        return element(23, id, 0, 0, SCREEN_W - 16, 14, 0, text(2, 2, SCREEN_W - 20, 10, 0, false, label));
    }

    /** A menu node: a title and the items ids[i] labelled texts[i]. */
    static void menu(int tag, int title, int[] ids, int[] texts) {
        V[] items = new V[ids.length];
        for (int i = 0; i < ids.length; i++) items[i] = item(ids[i], t16(texts[i]));
        node(tag, 1, 25, 26, 16).set(0, screen(t16(title), list(items)));
    }

    /** A text page: a title and a wrapped body that the screen fills, in a panel that clips it when it scrolls. */
    static Node page(int tag, int title, int count) {
        Node n = node(tag, count, 25, 26, 16);
        // A page's body is 160 × 176 pixels, below the title.
        int w = SCREEN_W - 16, h = SCREEN_H - 32;
        n.set(0, screen(t16(title), panel(8, 24, w, h, 0, text(0, 0, w, h, 0, true, str("")))));
        return n;
    }

    // ---------------------------------------------------------------------------------------
    // Nodes
    // ---------------------------------------------------------------------------------------

    /** Loading screen: trySetup wants exactly 6 values, 0 the frame and 1 the indicator. */
    static void node0() {
        // Only values 0 and 1 are set. Values 2 to 5 stay NULL, but the count must still be 6.
        Node n = node(0, 6);
        V spinner = image(80, 96, png(16, 16, 0xFFFFFF));
        n.set(0, panel(0, 0, SCREEN_W, SCREEN_H, 0xFF102040, spinner));
        // Value 1 refers to the spinner inlined in value 0's panel.
        n.set(1, ref(spinner));
    }

    /** The computer player's throws (GameState.loadAssets kind 15, computePins). */
    static void node1() {
        Node n = node(1, 7);
        // 0: first-ball throws (and racks with few pins down), 2 lane styles x 2 variants, R G B A.
        n.set(0, bytes8(new byte[] {
            (byte) 146, (byte) 0xD0, (byte) 146, (byte) 0x80, (byte) 148, (byte) 0xC8, (byte) 148, (byte) 0x80,
            (byte) 180, (byte) 0xD0, (byte) 150, (byte) 0x98, (byte) 176, (byte) 0xC8, (byte) 148, (byte) 0x90}));
        ByteArrayOutputStream sym = new ByteArrayOutputStream(), asym = new ByteArrayOutputStream();
        for (int mask = 0; mask < 1024; mask++) {
            int bits = Integer.bitCount(mask);
            // Skips every mask of three bits or fewer, four-bit masks with bit 0 clear, and the
            // full 1023. That leaves 1024 - 176 - 126 - 1 = 721 masks, and throwAt always sees at
            // least one standing pin.
            if (bits <= 3 || (bits == 4 && (mask & 1) == 0) || mask == 1023) continue;
            // Symmetric masks match on the mirrored pairs 1/2, 3/5, 7/8 and 6/9, whose PIN_X
            // values sit evenly around 34537. Pins 0 and 4 lie on the axis.
            boolean symmetric = bit(mask, 1) == bit(mask, 2) && bit(mask, 3) == bit(mask, 5) && bit(mask, 7) == bit(mask, 8) && bit(mask, 6) == bit(mask, 9);
            ByteArrayOutputStream table = symmetric ? sym : asym;
            // The mask is written high byte first.
            table.write(mask >> 8);
            table.write(mask);
            for (int tint = 0; tint < (symmetric ? 1 : 2); tint++) {
                throwAt(table, mask, 0); // tint 1 (left hand) throws straight, like tint 0
                throwAt(table, mask, 1);
            }
        }
        // A symmetric entry is 2 + 2 × 4 = 10 bytes and an asymmetric one 2 + 2 × 2 × 4 = 18.
        // There are 41 + 680 = 721 masks.
        check(sym.size() == 41 * 10 && asym.size() == 680 * 18, "pin mask tables");
        n.set(1, bytes8(sym.toByteArray()));
        n.set(2, bytes8(asym.toByteArray()));
        n.set(3, bytes8(new byte[] {12, 10, 8, 10, 4, 10}));          // spread and % per streak by level
        n.set(4, ints(0, 130, 180, 0, 200, 400, 0, 80, 160));          // average needed for level 1/2
        // 117 = 13 racks × 3 tries × 3 levels. By i % 3 each level gets 12, 8 or 4.
        byte[] racks = new byte[117];                                  // [rack 0..12][try 0..2][level]
        for (int i = 0; i < racks.length; i++) racks[i] = (byte) (12 - 4 * (i % 3));
        n.set(5, bytes8(racks));
        byte[] tiers = new byte[27];                                   // [tier][level]: basis, %, frame
        for (int tier = 0; tier < 3; tier++)
            for (int level = 0; level < 3; level++) {
                int at = (tier * 3 + level) * 3;
                // For example, tier 2 at level 2 gives 14 - 8 - 4 = 2, with frame 4 + 8 = 12.
                tiers[at] = (byte) (14 - 4 * level - 2 * tier);
                tiers[at + 1] = 10;
                tiers[at + 2] = (byte) (4 + 4 * tier);
            }
        n.set(6, bytes8(tiers));
    }

    /**
     * Lane x runs from 0 to 69075 across the lane. PIN_ROW is the pin's row from the head pin, 0
     * to 3.
     */
    static final int[] PIN_X = {34537, 24576, 44498, 14615, 34537, 54459, 4654, 24576, 44498, 64420};
    static final int[] PIN_ROW = {0, 1, 1, 2, 2, 2, 3, 3, 3, 3};

    /** A straight throw (start = aim) at the middle of the standing pins, no spin. */
    static void throwAt(ByteArrayOutputStream table, int knocked, int variant) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int p = 0; p < 10; p++)
            if (!bit(knocked, p)) { min = Math.min(min, PIN_X[p]); max = Math.max(max, PIN_X[p]); }
        // The midpoint scaled to 0..255, plus 2 for variant 1, clamped. Standing pins 6 and 9 give
        // (4654 + 64420) / 2 = 34537, which is 127 (129 for variant 1).
        int aim = Math.max(0, Math.min(255, (int) Math.round((min + max) / 2.0 * 255 / 69075) + 2 * variant));
        table.write(aim);
        table.write(variant == 0 ? 0xD0 : 0xC8);
        table.write(aim);
        table.write(0x80);
    }

    /** Computer players 17..24: [hand 0 right / 1 left, lane style 0 / 1]. */
    static void preset(int c) {
        node(17 + c, 1).set(0, ints(c % 2, (c / 2) % 2));
    }

    static final int[][] SHIRTS = {{0xC02020, 0x2040C0, 0x20A040, 0xE0C020, 0x802080}, {0x000000, 0xFFFFFF, 0x808080, 0x604020, 0xF08020}};

    /** Characters 5..12 (GameState.loadAssets default branch, read in order). */
    static void character(int c) {
        // 26 values: 4 to 13 hold the swatches, 14 and 20 the refs to shirt and ball, 15 to 19 the
        // shirt palettes and 21 to 25 the ball palettes.
        Node n = node(5 + c, 26);
        V shirt = swap(png(24, 20, 0x808080), palette(SHIRTS[0][0]));
        V ball = swap(png(12, 12, 0x808080), palette(SHIRTS[1][0]));
        n.set(0, image(64, 40, png(48, 96, 0x404040 + 0x101010 * c)));  // the body
        n.set(1, image(76, 60, shirt));                                // images[1] shows sprites[0]
        n.set(2, image(82, 124, ball));                                // images[2] shows sprites[1]
        n.set(3, shorts(3 + c % 3, 3 + (c + 1) % 3, 3 + (c + 2) % 3)); // stats: power, aim, spin
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 5; j++) {                              // swatch colour of each palette
                int rgb = SHIRTS[i][j];
                n.set(4 + i * 5 + j, shorts(rgb >> 16, (rgb >> 8) & 255, rgb & 255));
            }
        // The shirt and ball are inlined in values 1 and 2, which are written first, so 14 and 20
        // can only be refs.
        n.set(14, ref(shirt));
        n.set(20, ref(ball));
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 5; j++) n.set(15 + i * 6 + j, palette(SHIRTS[i][j]));
    }

    /** Shared objects (0..27) and the score tables (28..31). Depends on 0 and 14. */
    static void node25() {
        // Node 14 is never built, so it counts 0 values as a dependency. Node 0's six values come
        // first in this node's numbering.
        Node n = node(25, 32, 0, 14);
        V sheet = png(5, 7, 0xFFFFFF);
        // The font holds the sheet inline, so value 1 has to be a ref to it.
        n.set(0, font(sheet, 5, 7, 9));
        n.set(1, ref(sheet));
        n.set(2, png(16, 16, 0xE0E0E0));      // icon
        n.set(3, png(8, 8, 0xFFFF00));        // arrow / selection mark
        n.set(4, png(16, 16, 0x4060A0));      // panel image
        // 28: points for clearing rack 0..12 in 1, 2 or 3 tries (racks max 1000).
        int[] first = {40, 45, 50, 55, 60, 65, 70, 75, 80, 90, 100, 120, 150};
        int[] racks = new int[39];
        for (int r = 0; r < 13; r++) {
            racks[r * 3] = first[r];
            // Points halve on each further try, by integer division: rack 12 gives 150, 75 and 37.
            racks[r * 3 + 1] = first[r] / 2;
            racks[r * 3 + 2] = first[r] / 4;
        }
        n.set(28, ints(racks));
        n.set(29, ints(80, 110, 140, 120, 200, 300, 40, 70, 100));   // leader: at or below = poor game
        n.set(30, ints(120, 150, 180, 200, 300, 450, 80, 120, 160)); // above = good game
        // 31: rating change per bonus id x rating bracket (GameState.applyBonus and callers).
        n.set(31, ints(
            0, -1, -2,       // 0 game between leader and average
            10, 8, 6,        // 1 game above average
            3, 2, 1,         // 2 strike
            2, 1, 1,         // 3 spare
            5, 4, 3,         // 4 split converted
            6, 5, 4,         // 5 turkey
            10, 8, 6,        // 6 every 5 strikes in a row
            25, 20, 15,      // 7 first 7-10 conversion
            100, 100, 100,   // 8 first 300 game
            100, 100, 100,   // 9 first 1000 in racks
            10, 8, 6,        // 10 another 7-10 conversion
            50, 50, 50,      // 11 another 300 game
            50, 50, 50,      // 12 another 1000 in racks
            20, 20, 20,      // 13 first game played
            -10, -12, -15,   // 14 game at or below the leader line
            -2, -3, -4,      // 15 gutter ball
            -2, -3, -4,      // 16 no pins
            -3, -4, -5,      // 17 foul
            5, 5, 5,         // 18 weekly bonus (per week since the last visit)
            10, 10, 10,      // 19 new level 1
            20, 20, 20,      // 20 new level 2
            30, 30, 30,      // 21 new level 3
            15, 12, 10));    // 22 match won
    }

    /** In-game texts (node 15 and its language copies); node 50 refers to them by index. */
    static final String[] IN_GAME = {
        // 0..16 -> node 50 173..189: finishTurn's message for phase code 0..16
        "Strike!", "Spare!", "7-10 converted!", "Turkey!", "Foul!", "Bonus!", "Gutter ball", "Split",
        "Miss", "Game over", "Above average!", "Below the leader", "You win!", "You lose",
        "Player 1 wins!", "Player 2 wins!", "Tie game",
        // 17..24 -> 190..197: racks (190 + tries) and strike survival texts
        "Cleared first try!", "Cleared second try", "Cleared third try", "Rack cleared", "Next rack",
        "Still alive!", "Strike out", "Last rack",
        // 25..36 -> 198..209: addItem templates; 999 in 198, 200 and 201 is replaced by a score,
        // 203 follows a name, 206 the leader's (getWinner), 208 and 209 the second player's name
        "Score 999", "Best", "Opponent 999", "Final 999", "Frame", " wins the match",
        "Round", "Rack", " leads", "Lives", "Player 2: ", "",
        // 37 -> 219: foul mark on the score card
        "F",
        // 38..45 -> 253..260: the computer players
        "CPU 1", "CPU 2", "CPU 3", "CPU 4", "CPU 5", "CPU 6", "CPU 7", "CPU 8",
        // 46..: labels of node 50's panels
        "Continue", "Quit", "Frame", "Score", "Player 1", "Player 2", "Result", "Get ready", "Replay",
        "Skip",
        // 56..: node 50 210..213 the aiming prompts, 214..217 turn messages, 220..223 rating changes
        "Position", "Power", "Aim", "Spin", "Opponent's turn", "Pass to the next player",
        "Player finished", "Finish the opponent quickly? Select: yes", "Rating up", "Rating well up!",
        "Rating down", "Rating well down",
        // 68..72: the tip pages 6, 7, 8, 9 and 16 (node 50 263 + page)
        "Tip: aim for the pocket", "Tip: keep that line", "Tip: aim at the pins left", "Tip: three in a row!",
        "Tip: Back opens the menu"};
    /**
     * These indexes must stay in step with IN_GAME: "Continue" is entry 46, after 17 + 8 + 12 + 1
     * + 8 earlier texts.
     */
    static final int T_CONTINUE = 46, T_QUIT = 47, T_FRAME = 48, T_SCORE = 49, T_P1 = 50, T_P2 = 51,
        T_RESULT = 52, T_READY = 53, T_REPLAY = 54, T_SKIP = 55;

    /** Menu texts (node 16 and its copies) by text id; 0 names the language. */
    static final String[] MENU = {
        "English", "Play", "Options", "Help", "About", "Sound", "On", "Off", "Name", "Loading",
        "Quit game?", "Do you want to quit the game?", "Continue?", "Continue your saved game?",
        "Message", "Message text", "Reset data?", "Reset all saved data?", "No", "Yes",
        "Turn the sound on?", "More games", "More games are not available", "Visit more games?",
        "Back", "OK", "Exit", "Select",
        // 28..: the screens of Popup (its constants name the ids that it composes)
        "Main menu", "Play", "New game", "Options", "Statistics", "Help", "Replays", "More games",
        "Reset data", "Quit", "New game", "Ten-pin game", "Strike survival", "Thirteen racks",
        "Two players", "Practice", "Opponent", "No opponent", "Random", "Options", "Name",
        "Sound ", "Vibration ", "Hand ", "Tips ", "Character", "Ball", "Look", "Enter your name",
        "on", "off", "right", "left", " empty", "Games ", "Average ", "Best ", "Last ",
        "Ten-pin", "Thirteen racks", "Strike survival", " kept", "Slot ", "Rating ",
        "bronze", "silver", "gold", "no tier",
        "5 strikes in a row: ", "7-10 converted: ", "300 game: ", "1000 in racks: ", "Top rating: ",
        "All-mark games ", "300 games ", "Longest strike run ", "1000 games ", "Racks on the third try ",
        "Best survival run ", "Best survival frame ", "Best rack count ", "7-10 conversions ",
        "Winner: ",
        "Bowling: press Select to stop the moving value for position, power, aim and spin.",
        "Keys: 2 and 8 move up and down, 4 and 6 left and right, 5 selects, the right soft key goes back.",
        "Ten-pin: ten frames; a strike scores 10 plus the next two balls, a spare 10 plus the next ball.",
        "Strike survival: keep striking; a spare keeps you alive, an open frame ends the game.",
        "Practice: keys 0-9 set the pins, # the next rack, * all pins. ",
        "Get ready: ",
        "Game: ", "Character: ", "Ball: ", "Hand: ",
        "Ann", "Ben", "Cleo", "Dan", "Eve", "Finn", "Gail", "Hugo",
        "Records", "Rating", "Awards", "Best games", "Replays", "Keep the last throw", "Language",
        "Results", "Two players", "Start", "Look: up and down for the shirt, left and right for the ball",
        "Help", "Paused", "Resume", ", pins standing "};

    /** 15/16 German, 51/52 English, 53/54 Spanish, 55/56 French, 57/58 Italian. */
    static void languages() {
        // Menu node tag + 1 follows each in-game tag, matching count()'s alias 51 + copy × 2 + tag
        // - 15.
        int[] tags = {15, 51, 53, 55, 57};
        String[] names = {"Deutsch", "English", "Espanol", "Francais", "Italiano"};
        for (int language = 0; language < tags.length; language++) {
            Node game = node(tags[language], IN_GAME.length);
            for (int i = 0; i < IN_GAME.length; i++) game.set(i, str(IN_GAME[i]));
            Node menu = node(tags[language] + 1, MENU.length);
            // Every copy is built from the same arrays, so the sizes match. Only menu text 0, the
            // language's name, differs.
            for (int i = 0; i < MENU.length; i++) menu.set(i, str(i == 0 ? names[language] : MENU[i]));
        }
    }

    /** The game (deps 25, 15): panels, lane view 82..135, palettes, HUD 163..167, texts, sounds. */
    static void node50() {
        // Deps 25 (32 values) then 15 (73): t15(i) is written as 2 + 32 + i, and this node's first
        // inline object as 2 + 105.
        Node n = node(50, 280, 25, 15);
        // Result panels: scene types 2/5 use 4 (frame), 14 (room for the sub-scene), 15 (title);
        // types 9/10 use 23 (frame) and 24 (room).
        V title = panel(0, 0, 160, 14, 0xFF304080, text(0, 2, 160, 10, 1, false, t15(T_RESULT)));
        V room = panel(0, 14, 160, 86, 0);
        // title and room are inlined here, so 14 and 15 are refs written after it.
        n.set(4, panel(8, 40, 160, 100, 0xFF203060, title, room));
        n.set(14, ref(room));
        n.set(15, ref(title));
        V room2 = panel(0, 14, 160, 86, 0);
        n.set(23, panel(8, 40, 160, 100, 0xFF203060, text(0, 2, 160, 10, 1, false, t15(T_SCORE)), room2));
        n.set(24, ref(room2));
        // Message sequences: 5/6/7 hold 11/12/13 (a badge is placed at their layer) and text 8.
        V message = text(40, 84, 116, 10, 0, false, t15(0));
        V[] box = new V[3];
        int[] colours = {0xFF204080, 0xFF206040, 0xFF806020};
        for (int i = 0; i < 3; i++) {
            box[i] = seq(1, panel(16, 76, 144, 26, colours[i]));
            // The message text is inlined only in sequence 5. Sequences 6 and 7 and value 8 refer
            // to it.
            n.set(5 + i, seq(0, box[i], i == 0 ? message : ref(message)));
            n.set(11 + i, ref(box[i]));
        }
        n.set(8, ref(message));
        n.set(9, image(20, 81, png(16, 16, 0x20C020)));   // badge: good
        n.set(10, image(20, 81, png(16, 16, 0xC02020)));  // badge: bad
        // Result sequences: 16 any result, 17 bonus, 18 foul, 19 strike, 20 spare, 21 7-10, 22 turkey.
        int[] said = {T_RESULT, 5, 4, 0, 1, 2, 3};
        for (int i = 0; i < 7; i++) n.set(16 + i, seq(0, text(0, 30, SCREEN_W, 10, 1, false, t15(said[i]))));
        laneView(n);
        hud(n);
        // 173 to 209 hold IN_GAME 0 to 36.
        for (int i = 0; i <= 36; i++) n.set(173 + i, t15(i));
        n.set(219, t15(37));
        for (int i = 0; i < 8; i++) n.set(253 + i, t15(38 + i));
        n.set(261, midi());   // sound: pins falling
        n.set(262, midi());   // sound: strike
        // i 0 to 7 fill 210 to 217, and i 8 to 11 fill 220 to 223. This skips 218 and keeps 219
        // for the foul mark.
        for (int i = 0; i < 12; i++) n.set(i < 4 ? 210 + i : i < 8 ? 210 + i : 212 + i, t15(56 + i));
        int[] pages = {6, 7, 8, 9, 16};
        // The pages land at 269, 270, 271, 272 and 279, all below the count of 280.
        for (int i = 0; i < pages.length; i++) n.set(263 + pages[i], seq(0, text(0, 110, SCREEN_W, 10, 1, false, t15(68 + i))));
    }

    /** Lane colours: the nine palettes of node 50 153..161 for images 82 and 162. */
    static final int[] LANES = {0xC09060, 0xB08050, 0xD0A070, 0xA07040, 0x9090A0, 0x80A080, 0xA08080, 0x8080A0, 0xC0C0C0};

    /** Scene type 13, the lane view: 82, 84, 85, 87-135, 153-162. Screen coordinates. */
    static void laneView(Node n) {
        V laneImage = swap(png(SCREEN_W, 73, 0x808080), palette(LANES[0]));
        n.set(82, laneImage);                                     // the lane, 73 rows of 1 pixel
        n.set(84, panel(0, 0, SCREEN_W, 50, 0, image(0, 0, png(SCREEN_W, 30, 0x402810)))); // back wall
        // Top view (phase 9), 89: lane image 162 and the pin sprites 91..100 (frames 0..36).
        V topImage = swap(png(129, 124, 0x808080), palette(LANES[0]));
        List<V> top = new ArrayList<>();
        top.add(image(0, 0, topImage));
        // 37 frames of 44 rows: a 44 × 1628 strip.
        V pinStrip = png(44, 44 * 37, 0xFFFFFF);
        V[] sprites = new V[10];
        for (int p = 0; p < 10; p++) {
            // The head pin maps to x = 19 + 44 = 63 and y = 123 - 24 = 99. Its sprite is placed 22
            // left and 22 up, centred.
            int x = 19 + (int) ((long) PIN_X[p] * 109 / 83886);
            int y = 123 - (int) ((long) (17302 * PIN_ROW[p] + 18660) * 98 / 75565);
            sprites[p] = strip(x - 22, y - 22, p == 0 ? pinStrip : ref(pinStrip), 44);
            top.add(sprites[p]);
        }
        V topView = panel(0, 0, SCREEN_W, SCREEN_H, 0, top.toArray(new V[0]));
        // Pin indicators 122..131: a small triangle at the top right (pin 1 at the bottom).
        V[] marks = new V[10];
        V markImage = png(4, 4, 0xFFFFFF);
        for (int p = 0; p < 10; p++) {
            // Row r begins at index r(r + 1) / 2, so pin 5 is row 2, column 2.
            int row = PIN_ROW[p], col = p - row * (row + 1) / 2;
            // Row 0 is drawn at y 15 and row 3 at y 0. Column 3 of row 3 ends at x 22, inside the
            // 24-pixel panel.
            marks[p] = image((3 - row) * 3 + col * 6, (3 - row) * 5, p == 0 ? markImage : ref(markImage));
        }
        V indicator = panel(150, 2, 24, 20, 0, marks);
        V ball = strip(80, 100, png(18, 18 * 37, 0x2020A0), 18);      // frames 0..36
        // Value 85 inlines the top view, the indicator and the ball. 88, 89, 91 to 100 and 122 to
        // 131 come later and refer into it.
        n.set(85, panel(0, 0, SCREEN_W, SCREEN_H, 0, ref(n.get(84)), topView, indicator, ball));
        n.set(87, panel(0, 112, SCREEN_W, 12, 0xFF000000, text(0, 1, SCREEN_W, 10, 1, false, t15(T_SKIP))));
        n.set(88, ref(ball));
        n.set(89, ref(topView));
        // Frames 1 row high: the 73 rows of the lane image cover screen rows 50 to 122.
        n.set(90, strip(0, 50, ref(laneImage), 1));                   // drawn line by line, rows 50..122
        for (int p = 0; p < 10; p++) n.set(100 - p, ref(sprites[p]));  // pins[p].overlay = 100 - p
        n.set(101, image(72, 49, png(32, 3, 0x604020)));                // pin deck
        V pinImage = png(4, 10, 0xFFFFFF), shadow = png(4, 2, 0x303030);
        for (int p = 0; p < 10; p++) {
            // The head pin is at depth 1198522 / 65536 ≈ 18.3 units, and each row adds 17302,
            // about 0.26. laneToScreen needs depths below 20 units.
            int[] at = laneToScreen(PIN_X[p], 1198522 + 17302 * PIN_ROW[p]);
            // The pin image's bottom sits on the projected point, with its shadow one row above
            // that point.
            n.set(102 + p, image(at[0] - 2, at[1] - 10, p == 0 ? pinImage : ref(pinImage)));
            n.set(112 + p, image(at[0] - 2, at[1] - 1, p == 0 ? shadow : ref(shadow)));
            n.set(122 + p, ref(marks[p]));
        }
        n.set(132, seq(0, text(0, 30, SCREEN_W, 10, 1, false, t15(T_REPLAY))));
        n.set(133, seq(0, text(0, 30, SCREEN_W, 10, 1, false, t15(T_READY))));
        n.set(134, ints(PERSPECTIVE));
        n.set(135, panel(0, 50, SCREEN_W, 72, 0));                    // rows of the lane drawn
        for (int i = 0; i < 9; i++) n.set(153 + i, palette(LANES[i]));
        n.set(162, ref(topImage));
    }

    /**
     * Node 50 134: 11 rows (depth 0, 2, .., 20 units) of [row, left gutter edge, left lane edge,
     * right lane edge, right gutter edge]. BowlingScene.project adds 50 to the row and subtracts
     * 60 from the column: the lane runs from screen row 123 (foul line, 120 pixels wide) up to
     * row 48, centred on column 88.
     */
    static final int[] PERSPECTIVE = new int[55];
    static {
        for (int k = 0; k < 11; k++) {
            // At depth 0 the row is 25.5 + 97.5 - 50 = 73, screen row 123, and the lane is 120
            // wide with 25.7-pixel gutters. At depth 20 it is row 48 and about 27.7 wide.
            double d = 2 * k, lane = 120 * 6 / (d + 6), gutter = lane * 14811 / 69075;
            PERSPECTIVE[k * 5] = (int) Math.round(25.5 + 585 / (d + 6) - 50);
            // 148 - 60 puts the centre of every row at screen column 88.
            PERSPECTIVE[k * 5 + 1] = (int) Math.round(148 - lane / 2 - gutter);
            PERSPECTIVE[k * 5 + 2] = (int) Math.round(148 - lane / 2);
            PERSPECTIVE[k * 5 + 3] = (int) Math.round(148 + lane / 2);
            PERSPECTIVE[k * 5 + 4] = (int) Math.round(148 + lane / 2 + gutter);
        }
    }

    /** Screen position of a lane point (x, depth in 16.16), as project() places it. */
    static int[] laneToScreen(int x, int depth) {
        // Interpolates between the two table rows 2 units apart around the depth. Depth 20 or more
        // would read past the 55 entries.
        double d = depth / 65536.0, fraction = (d % 2) / 2;
        int at = (int) (d / 2) * 5;
        double row = PERSPECTIVE[at] + fraction * (PERSPECTIVE[at + 5] - PERSPECTIVE[at]) + 50;
        double left = PERSPECTIVE[at + 2] + fraction * (PERSPECTIVE[at + 7] - PERSPECTIVE[at + 2]);
        double right = PERSPECTIVE[at + 3] + fraction * (PERSPECTIVE[at + 8] - PERSPECTIVE[at + 3]);
        // x / 69075 is the fraction of the lane's width. The head pin comes out near column 88 on
        // row 49, where the pin deck is drawn.
        return new int[] {(int) (left + x / 69075.0 * (right - left) - 60), (int) row};
    }

    /** Scene type 12, the HUD below the lane: 163 with 164..167 inside. */
    static void hud(Node n) {
        V frame = text(2, 2, 84, 10, 0, false, t15(T_FRAME));
        V score = text(90, 2, 84, 10, 2, false, t15(T_SCORE));
        V name1 = text(2, 6, 172, 10, 0, false, t15(T_P1));
        V row1 = panel(0, 0, SCREEN_W, 22, 0xFF303030, name1);
        V row2 = panel(0, 24, SCREEN_W, 22, 0xFF303030, image(2, 3, dep(25, 2)),
            text(20, 6, 50, 10, 0, false, t15(T_P2)), text(72, 6, 50, 10, 0, false, t15(T_SCORE)),
            text(124, 6, 50, 10, 2, false, t15(T_FRAME)));
        V group = panel(0, 14, SCREEN_W, 46, 0, row1, row2);
        V menu = element(22, 0, 0, 62, SCREEN_W, 22, 0,
            element(23, 22, 0, 0, SCREEN_W, 11, 0, text(0, 0, SCREEN_W, 10, 1, false, t15(T_CONTINUE))),
            element(23, 23, 0, 11, SCREEN_W, 11, 0, text(0, 0, SCREEN_W, 10, 1, false, t15(T_QUIT))));
        n.set(163, panel(0, 124, SCREEN_W, 84, 0xFF202020, frame, score, group, menu));
        n.set(164, ref(frame));
        n.set(165, ref(score));
        n.set(166, ref(group));
        n.set(167, ref(menu));
    }

    // ---------------------------------------------------------------------------------------
    // Builder: values
    // ---------------------------------------------------------------------------------------

    /** A value: null, a reference, or an inline object (kind + body). w/h: image or box size. */
    static class V {
        final int kind;
        final Object[] body;
        int w, h;
        V(int kind, Object... body) { this.kind = kind; this.body = body; }
    }

    /** Reference: to an object of this node (target) or to a dependency's value (tag, index). */
    static final class Ref extends V {
        final V target;
        final int tag, index;
        Ref(V target, int tag, int index) {
            super(0);
            this.target = target;
            this.tag = tag;
            this.index = index;
            // When the dependency isn't built yet, or the index is past its end, the size stays 0.
            // write() checks the range again.
            V t = target != null ? target : nodes.containsKey(tag) && index < nodes.get(tag).values.length ? nodes.get(tag).get(index) : null;
            if (t != null) { w = t.w; h = t.h; }
        }
    }

    /** A nested object read with a fixed kind (readObject(kind, false, ..)): no kind in the stream. */
    static final class Bare {
        final V v;
        Bare(V v) { this.v = v; }
    }

    /**
     * NULL is matched by identity. Its kind and empty body are never written.
     */
    static final V NULL = new V(0);
    /**
     * text() always uses FONT, so every node with text has to depend on node 25.
     */
    static final V FONT = new Ref(null, 25, 0);

    static V obj(int kind, Object... parts) { return new V(kind, parts); }
    static Bare bare(V v) { return new Bare(v); }
    static V ref(V target) { return new Ref(target, -1, -1); }
    static V dep(int tag, int index) { return new Ref(null, tag, index); }
    static V t15(int i) { return dep(15, i); }
    static V t16(int i) { return dep(16, i); }

    static V i32(int x) { return obj(-6, x); }
    static V i16(int x) { return obj(-4, (short) x); }
    static V i8(int x) { return obj(-3, (byte) x); }
    static V bool(boolean b) { return obj(-2, b); }
    static V bytes8(byte[] b) { return obj(8, b.length, b); }
    static V pair(int a, int b) { return obj(13, (short) a, (short) b); }
    static V rgb3(int r, int g, int b) { return obj(14, (byte) r, (byte) g, (byte) b); }

    static V ints(int... v) {
        Object[] parts = new Object[v.length + 1];
        parts[0] = v.length;
        for (int i = 0; i < v.length; i++) parts[i + 1] = v[i];
        return obj(9, parts);
    }

    static V shorts(int... v) {
        Object[] parts = new Object[v.length + 1];
        parts[0] = (short) v.length;
        for (int i = 0; i < v.length; i++) parts[i + 1] = (short) v[i];
        return obj(20, parts);
    }

    static V str(String s) {
        // copyOf adds the 0 terminator, and the length includes it: "Best" is 5 bytes. Non-ASCII
        // characters become '?'.
        byte[] b = Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), s.length() + 1);
        return obj(17, (short) b.length, b);
    }

    /** A silent MIDI file: header, one track holding only the end-of-track event. */
    static V midi() {
        byte[] file = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                       'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        return obj(10, file.length, file);
    }

    /** Kind 5: one palette entry and the CRC of its PLTE chunk. */
    static V palette(int rgb) {
        // A PLTE chunk with three colour bytes is 15 bytes. Bytes 8 to 14 are the colour and the
        // CRC.
        return obj(5, (short) 1, Arrays.copyOfRange(pngChunk("PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}), 8, 15));
    }

    /**
     * Kind 18: a complete PNG passed through ImageSprite.loadData (palette count 0, alpha length 0,
     * keep data 1): 1-bit indexed, one opaque palette entry, PLTE right after IHDR (offset 33),
     * every pixel index 0. The kind-5 object after it repeats the PLTE data and CRC.
     */
    static V png(int w, int h, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each row is a filter byte and (w + 7) / 8 data bytes, all zero, so every pixel is index
        // 0. A 176-wide row is 1 + 22 bytes.
        raw.write(new byte[(1 + (w + 7) / 8) * h], 0, (1 + (w + 7) / 8) * h);
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[raw.size() + 64];
        int len = 0;
        while (!deflater.finished()) {
            // The buffer doubles when full, until the deflater has written everything.
            if (len == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
            len += deflater.deflate(buf, len, buf.length - len);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        byte[] ihdr = {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                       (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 1, 3, 0, 0, 0};
        byte[] plte = pngChunk("PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        // IHDR takes 12 + 13 = 25 bytes after the 8-byte signature, so PLTE begins at offset 33.
        for (byte[] chunk : new byte[][] {pngChunk("IHDR", ihdr), plte, pngChunk("IDAT", Arrays.copyOf(buf, len)), pngChunk("IEND", new byte[0])})
            png.write(chunk, 0, chunk.length);
        byte[] file = png.toByteArray();
        V v = obj(18, file.length, (short) 0, (short) 0, true, file, bare(obj(5, (short) 1, Arrays.copyOfRange(plte, 8, 15))));
        v.w = w;
        v.h = h;
        return v;
    }

    static byte[] pngChunk(String type, byte[] data) {
        byte[] chunk = new byte[12 + data.length];
        putInt(chunk, 0, data.length);
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, chunk, 4, 4);
        System.arraycopy(data, 0, chunk, 8, data.length);
        CRC32 crc = new CRC32();
        // The CRC covers the type and data but not the length, as PNG requires.
        crc.update(chunk, 4, 4 + data.length);
        putInt(chunk, 8 + data.length, (int) crc.getValue());
        return chunk;
    }

    /** Kind 19: base (an image that keeps its data) decoded again with another palette. */
    static V swap(V base, V palette) {
        // The base is inlined inside the swap. Any other use of that image must be a ref made
        // after the swap.
        V v = obj(19, base, bare(palette));
        v.w = base.w;
        v.h = base.h;
        return v;
    }

    /**
     * Kind 15: a font whose glyphs for the codes 32..126 are all the cell (0, 0, cellW, cellH) of
     * the sheet, advancing cellW + 1; the space draws nothing and advances 4. Glyph entries: source
     * x, source y, width when last, 0, spacing, 0, cell width, cell height << 8 | code.
     */
    static V font(V sheet, int cellW, int cellH, int lineHeight) {
        Object[] glyphs = new Object[1 + 95 * 8];
        glyphs[0] = (short) 95;
        for (int c = 32; c <= 126; c++) {
            // The space has cell height 0, so SkinNode draws nothing for it, and it advances 3 + 1
            // = 4.
            int[] glyph = c == 32 ? new int[] {0, 0, 3, 0, 1, 0, 3, c} : new int[] {0, 0, cellW, 0, 1, 0, cellW, cellH << 8 | c};
            for (int k = 0; k < 8; k++) glyphs[1 + (c - 32) * 8 + k] = (short) glyph[k];
        }
        V metrics = obj(16, bare(obj(7, glyphs)), 3 + 95, (short) lineHeight);
        return obj(15, bare(metrics), obj(25, sheet), (byte) 0);
    }

    // UI objects. Component header: left, top, width, height, ARGB colour, enabled.

    static V element(int kind, int itemId, int x, int y, int w, int h, int argb, V... children) {
        // itemId is written as one byte, so ids above 127 wrap round. The largest used here is
        // 122.
        List<Object> parts = new ArrayList<>(Arrays.asList((short) x, (short) y, (short) w, (short) h, argb, true, (byte) itemId, (short) children.length));
        parts.addAll(Arrays.asList((Object[]) children));
        V v = obj(kind, parts.toArray());
        v.w = w;
        v.h = h;
        return v;
    }

    static V panel(int x, int y, int w, int h, int argb, V... children) {
        return element(23, 0, x, y, w, h, argb, children);
    }

    /**
     * Kind 24: Element(3) whose body is followed by a scene type byte and the scene's body; for
     * the name field (scene type 4): the scene's Element(2) body, the caret (any Component or
     * NULL), the field (a kind-21 text), max length (6 at most, option.bin), upper case,
     * auto advance, digits only.
     */
    static V textEntry(int x, int y, int w, int h, V caret, V field, int maxLength, boolean upper, boolean autoAdvance, boolean digits) {
        // The outer Element(3) header has no children. Scene type 4 and the scene's own Element(2)
        // header follow it.
        return obj(24, (short) x, (short) y, (short) w, (short) h, 0, true, (byte) 0, (short) 0, (byte) 4,
            (short) 0, (short) 0, (short) w, (short) h, 0, true, (byte) 0, (short) 0,
            caret, field, (short) maxLength, upper, autoAdvance, digits);
    }

    static V image(int x, int y, V img) {
        // The size comes from the image. It is 0 when a dep points into a node not yet built.
        return obj(3, (short) x, (short) y, (short) img.w, (short) img.h, 0, true, img);
    }

    static V strip(int x, int y, V img, int frameHeight) {
        return obj(2, (short) x, (short) y, (short) img.w, (short) frameHeight, 0, true, img, (short) frameHeight);
    }

    static V text(int x, int y, int w, int h, int align, boolean wrapped, V text) {
        return obj(21, (short) x, (short) y, (short) w, (short) h, 0, true, FONT, (byte) align, wrapped, text);
    }

    static V seq(int layer, V... items) {
        return items(12, new Object[] {(short) layer}, items);
    }

    static V stage(V... items) {
        return items(4, new Object[0], items);
    }

    static V items(int kind, Object[] head, V[] items) {
        List<Object> parts = new ArrayList<>(Arrays.asList(head));
        parts.add((short) items.length);
        parts.addAll(Arrays.asList((Object[]) items));
        return obj(kind, parts.toArray());
    }

    // ---------------------------------------------------------------------------------------
    // Builder: nodes and the file
    // ---------------------------------------------------------------------------------------

    static final class Node {
        final int tag;
        final int[] deps;
        final V[] values;
        Node(int tag, int count, int[] deps) {
            this.tag = tag;
            this.deps = deps;
            values = new V[count];
            Arrays.fill(values, NULL);
        }
        void set(int i, V v) { values[i] = v; }
        V get(int i) { return values[i]; }
    }

    static Node node(int tag, int count, int... deps) {
        // Tags must be below 59 and used once each.
        check(tag < NODE_COUNT && !nodes.containsKey(tag), "node " + tag);
        Node n = new Node(tag, count, deps);
        nodes.put(tag, n);
        return n;
    }

    /** Writes one node body, numbering inline objects in the order they begin (pending slots). */
    static final class BodyWriter {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final IdentityHashMap<V, Integer> slots = new IdentityHashMap<>();
        final Node node;
        int depValues;
        BodyWriter(Node node) {
            this.node = node;
            // Dependency values are numbered first, in deps order. This node's inline objects are
            // numbered after them.
            for (int d : node.deps) depValues += count(d);
        }

        byte[] write() {
            for (V v : node.values) value(v, true);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Bytes 0 to 4, the leading byte and the skip list, stay zero. The pending size is the
            // number of inline objects.
            byte[] head = new byte[13];
            putInt(head, 5, node.values.length);
            putInt(head, 9, slots.size());
            body.write(head, 0, 13);
            body.write(out.toByteArray(), 0, out.size());
            return body.toByteArray();
        }

        void value(V v, boolean withKind) {
            // Packed codes: 0 for an inline object, 1 for null, and 2 + index for a reference.
            if (v == NULL) { packed(1); return; }
            if (v instanceof Ref) { packed(2 + index((Ref) v)); return; }
            // Matching is by identity. Equal-looking objects built separately stay distinct, and
            // only the same instance twice is rejected.
            check(!slots.containsKey(v), "node " + node.tag + ": object written inline twice, use ref()");
            // The slot is taken before the body, so objects nested inside get later numbers.
            slots.put(v, slots.size());
            packed(0);
            if (withKind) packed(v.kind);
            for (Object part : v.body) {
                if (part instanceof V) value((V) part, true);
                else if (part instanceof Bare) value(((Bare) part).v, false);
                else if (part instanceof Byte) out.write((Byte) part);
                else if (part instanceof Boolean) out.write((Boolean) part ? 1 : 0);
                else if (part instanceof Short) packed((Short) part);
                else if (part instanceof Integer) { byte[] b = new byte[4]; putInt(b, 0, (Integer) part); out.write(b, 0, 4); }
                else if (part instanceof byte[]) out.write((byte[]) part, 0, ((byte[]) part).length);
                else throw new IllegalArgumentException("part " + part);
            }
        }

        int index(Ref r) {
            if (r.target != null) {
                Integer slot = slots.get(r.target);
                check(slot != null, "node " + node.tag + ": ref to an object not yet written");
                return depValues + slot;
            }
            int before = 0;
            for (int d : node.deps) {
                if (d == r.tag) {
                    // A dependency reference's index is its offset among the deps listed before it
                    // plus its own index.
                    check(r.index < count(d), "node " + node.tag + ": dep(" + d + ", " + r.index + ") out of range");
                    return before + r.index;
                }
                before += count(d);
            }
            throw new IllegalStateException("node " + node.tag + " does not depend on " + r.tag);
        }

        void packed(int v) {
            check(v >= Short.MIN_VALUE && v <= Short.MAX_VALUE, "short " + v);
            for (byte b : packShort((short) v)) out.write(b);
        }
    }

    /** Value count of a dependency; every language copy of 15 / 16 must match. */
    static int count(int tag) {
        // A tag without a node counts 0 values. The language copies are checked on every count of
        // 15 or 16.
        int n = nodes.containsKey(tag) ? nodes.get(tag).values.length : 0;
        if (tag == 15 || tag == 16)
            for (int copy = 0; copy < 4; copy++) {
                int alias = 51 + copy * 2 + tag - 15;
                check((nodes.containsKey(alias) ? nodes.get(alias).values.length : 0) == n, "language node " + alias + " size");
            }
        return n;
    }

    /** Packed short of SceneNode.readPackedShort: 7 value bits a byte, bit 0 = more follows. */
    static byte[] packShort(short v) {
        // One byte holds -64..63 as v << 1. 1000 takes two bytes: 104 << 1 | 1 = 209, then 7 << 1
        // = 14.
        if (v >= -64 && v <= 63) return new byte[] {(byte) (v << 1)};
        if (v >= -8192 && v <= 8191) return new byte[] {(byte) ((v & 0x7F) << 1 | 1), (byte) (v >> 7 << 1)};
        return new byte[] {(byte) ((v & 0x7F) << 1 | 1), (byte) ((v >> 7 & 0x7F) << 1 | 1), (byte) (v >> 14 << 1)};
    }

    /** Header, node table and bodies; tags without a node share one empty body. */
    static byte[] write() {
        byte[][] bodies = new byte[NODE_COUNT][];
        for (int tag = 0; tag < NODE_COUNT; tag++)
            bodies[tag] = nodes.containsKey(tag) ? new BodyWriter(nodes.get(tag)).write() : new byte[13];
        byte[] count = packShort((short) NODE_COUNT);
        // 59 packs into one byte, so bodies start at 8 + 1 + 236 = 245.
        int pos = 8 + count.length + 4 * NODE_COUNT;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Map<String, Integer> seen = new HashMap<>();
        int[] offsets = new int[NODE_COUNT];
        for (int tag = 0; tag < NODE_COUNT; tag++) {
            // ISO-8859-1 maps each byte to one char, so identical bodies give equal keys and share
            // one offset.
            String key = new String(bodies[tag], StandardCharsets.ISO_8859_1);
            if (!seen.containsKey(key)) {
                seen.put(key, pos + data.size());
                data.write(bodies[tag], 0, bodies[tag].length);
            }
            offsets[tag] = seen.get(key);
        }
        byte[] file = new byte[pos + data.size()];
        putInt(file, 0, 0);
        putInt(file, 4, file.length);
        System.arraycopy(count, 0, file, 8, count.length);
        for (int tag = 0; tag < NODE_COUNT; tag++) putInt(file, 8 + count.length + 4 * tag, offsets[tag]);
        System.arraycopy(data.toByteArray(), 0, file, pos, data.size());
        return file;
    }

    static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    static boolean bit(int mask, int i) { return (mask >> i & 1) != 0; }

    static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException(what);
    }
}
