/*
 * Gathers many roles in one class: the byte kind set by each constructor decides which fields an
 * object uses and which branch its shared methods take, such as readByte, load, save, release and
 * resetFields. Kind 36 objects are in-memory record buffers whose first four bytes hold a CRC-32
 * of the rest; closeOut stamps it and writes the record store, and initRecord checks it on
 * reading. Kind 47 objects read resource files split into numbered parts through an InputStream.
 * Game flow runs through the static root, whose owner scene exposes the game, profile, options,
 * replays and save data objects these methods read and update: phases move through advancePhase,
 * nextFrame, rollBall, handleEnd and advanceTurn, and finished games feed recordResult and the
 * bonus tables. Static helpers cover text bytes, fixed-point maths, packed colours, keyed short
 * tables and node pools.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState extends DataStream {
  /**
   * Index of the top free vector in vectorPool, or -1 when none is free; newVector pops from it
   * and builds a new node when it is below 0.
   */
  public static int vectorPoolTop;
  public SceneNode scratch;
  public static byte[] flagTable;
  /**
   * One row of three flags, one per save file; resetAllSaves sets all of them and writeDefaults
   * clears every flag after rewriting.
   */
  public boolean[][] dirty;
  public GameState leader;
  public int bestCount;
  public int[] bestScores;
  public SkinNode tiles;
  /**
   * Selects the role of this object and the branch taken by every method that switches on it;
   * every constructor sets it first.
   */
  public byte kind;
  /**
   * Backing bytes of a kind 36 record, a one-byte read buffer for kind 47 streams, and the
   * per-file slot numbers on the save data object.
   */
  public byte[] buffer;
  public short fadeLevel;
  public GameState[] children;
  public byte[] scratchBytes;
  public int rollSpeed;
  public InputStream stream;
  /**
   * The board this object refers to: the game's whole board, a player's own board, or the
   * profile's best type 0 game.
   */
  public GameBoard frame;
  public static BowlingScene activeScene;
  public boolean needsRedraw;
  /**
   * Profile achievements earned in this session; set together with flags when first earned, read
   * by hasUnlocks, and entries 0 and 1 are cleared by resetGame.
   */
  public boolean[] unlocked;
  public int strikeCount;
  public Resources loader;
  public int scale;
  public byte mode;
  public BowlingScene owner;
  public int startOffset;
  /**
   * Meaning depends on kind: the profile's score totals per type, the recorder's ball path, the
   * lane colours of kind 15, or the date fields of kind 16.
   */
  public int[] counts;
  public int stepCount;
  public boolean ready;
  public int laneAngle;
  public GameState averages;
  public short[] patternTable;
  public int savedAt;
  public int bounce;
  public static int[] colorTable;
  public GameBoard bestRacksGame;
  public Player physics;
  public int index;
  public SceneNode tempPoint;
  public short lastMove;
  /**
   * Pool that allocNode takes from while nodePoolTop is at least 0.
   */
  public static SceneNode[] nodePool;
  public int[] bonusTable;
  public int[] bonusPercent;
  public static Drawable sharedDrawable;
  public static boolean debugMode;
  public static byte[] parentTable;
  public boolean[] flags;
  public Vector queue;
  public int pinCount;
  public byte[][] data;
  public GameState replay;
  public boolean inResult;
  public GameState sharedState;
  public GameState ruleset;
  public static int nodePoolTop;
  public Drawable[] sprites;
  public static Object lock;
  public Button[] images;
  public GameState slot;
  public short[][] shapeTable;
  public BlobNode fileName;
  public int cursor;
  public boolean finishing;
  public static int frameDelay;
  public SoundBank audio;
  public int peak;
  public Button overlay;
  public int duration;
  public int width;
  public static boolean stopped;
  public InputQueue input;
  public int baseValue;
  public int phase;
  public static SimsBowling midlet;
  public static byte[] lookup;
  public GameState history;
  public GameState scoreSheet;
  public boolean better;
  public int ballSize;
  public static SceneNode[] vectorPool;
  public static boolean enabled = true;
  public SceneNode cursorPos;
  /**
   * Means something different per kind: the read or write position of a record buffer, the packed
   * throw of the game, the tier status captured by the profile's recordResult, or the score
   * sheet's 0..1000 score.
   */
  public int value;
  public int hookAmount;
  public SimsBowling application;
  public GameBoard bestSurvivalGame;
  public GameState menuState;
  public int pinSize;
  public int sampleCount;
  public SceneNode auxPoint;
  public int[] counts2;
  public int tick;
  public int[] deltas;
  public static SimsBowling gameApp;
  public int strikesRun;
  public int[] bonusCounts;
  public int[] bonusMul;
  public short[] shapes;
  public boolean[] unlockedAchv;
  public static Image backdrop;
  public int[] colors;
  /**
   * Shared instance through which root.owner reaches the scene's game, profile, options, replays,
   * resources and debug objects; its counter is also the random seed used by randomRange.
   */
  public static GameState root;
  public static Engine engine;
  public int counter;
  public static String[][] labels;
  public byte saveType;
  public SceneNode cachedFrame;

  static {
    colorTable = new int[8];
    // Tables built at start-up but not referenced anywhere.
    byte[] table9 = {-1, 8, 3, -1, 3, 0, 3, 8, 4};
    byte[] table30 = {19, 15, 18, 26, 26, 26, 26, 5, 5, 0, 26, 15, 26, 0, 15, 6, 26, 26, 0, -1, 0, 18, 26, 5, 26, 5, 0, 15, 0, 15};
    byte[] table14 = {-1, 11, 5, 11, -1, 6, -1, -1, 0, 6, 9, -1, -1, 7};
    byte[] table11 = {-1, -1, 0, 1, 1, 1, 0, 1, 1, 0, 0};
    byte[] table52 = {-1, -1, -1, 6, 32, -1, 51, -1, -1, -1, -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 6, 6, -1,
        -1, -1, -1, -1, 6, -1, -1, 35, -1, -1, -1, -1, -1, 6, -1, 25, 6, -1, -1, -1, -1, -1, -1, 34, -1, -1};
    // One hundred six-slot vectors are built up front, but vectorPoolTop starts at -1, so
    // newVector creates new nodes instead of taking these until the top index is raised.
    SceneNode[] vectors = new SceneNode[100];
    for (int i = 0; i < 100; i++) {
      vectors[i] = new SceneNode(6);
    }
    vectorPool = vectors;
    vectorPoolTop = -1;
    SceneNode[] spareNodes = new SceneNode[20];
    for (int i = 0; i < 20; i++) {
      spareNodes[i] = new SceneNode(4);
    }
    // The same holds for nodePool: with nodePoolTop at -1, allocNode builds new nodes.
    SceneNode[] nodes = new SceneNode[50];
    for (int i = 0; i < 50; i++) {
      nodes[i] = new SceneNode(5);
    }
    nodePool = nodes;
    nodePoolTop = -1;
    byte[] table7 = {-1, -1, -1, -1, -1, -1, -1};
    lookup = new byte[] {2, 3, -1, 2};
    flagTable = new byte[] {-1, -1, -1, 1};
    byte[] table15 = {-1, 0, 0, 9, 0, 9, 9, 9, 10, -1, -1, 10, 0, -1, 0};
    parentTable = new byte[] {2, 3, -1, 2};
    byte[] table2 = {-1, 0};
    byte[] table3 = {-1, -1, -1};
    frameDelay = 1000;
    labels = null;
    lock = new Object();
    debugMode = false;
    stopped = false;
  }

  /**
   * Records a finished game of type 0, 1 or 2, each with its own best-game board. On the profile
   * it updates best scores, totals, the last five scores, tier unlocks and achievements, then
   * forwards the same result to its score sheet; on the score sheet (kind 44) it turns the result
   * into bonuses through applyBonus.
   */
  private void recordResult(int gameType, GameBoard board, boolean wonMatch) {
    // Kind 44 is the score sheet reached through scoreSheet.recordResult below; any other kind
    // takes the profile path.
    if (kind != 44) {
      int score = board.current;
      int allMarked = 1;
      // savedAt stays -1 unless this game beats the stored best, in which case it keeps the old
      // best.
      savedAt = -1;
      // Captured before awardTier runs below. When called from rollBall this is root.owner.profile,
      // and the score sheet's pass compares this old status with the new highestTier, granting a
      // tier bonus only when a tier was newly reached. Moving this after awardTier would stop that
      // bonus.
      value = highestTier(gameType);
      if (gameType == 0 || gameType == 2 || gameType == 1) {
        // Only a strictly higher score replaces the best, so a tie keeps the earlier board.
        if (bestScores[gameType] < score) {
          savedAt = bestScores[gameType];
          bestScores[gameType] = score;
          switch (gameType) {
            case 0:
              frame = board;
              break;
            case 1:
              bestRacksGame = board;
              break;
            case 2:
              bestSurvivalGame = board;
              break;
            default:
              break;
          }
          GameState saveData = root.owner.saveData;
          if (hasActiveFrame()) {
            saveData.needsRedraw = true;
          }
        }
        // counts2 counts games and counts sums scores per type, the two figures average() divides;
        // deltas keeps a window of the last five scores per type starting at gameType * 5.
        counts2[gameType]++;
        this.counts[gameType] += score;
        // Shifts the window left by one so the newest score lands in its last slot: for type 1,
        // entries 6..9 move to 5..8 and the score goes to 9.
        for (int k = 1; k < 5; k++) {
          deltas[k - 1 + gameType * 5] = deltas[gameType * 5 + k];
        }
        deltas[gameType * 5 + 4] = score;
        // These thresholds match thresholdFor, and awardTier marks only the highest tier reached:
        // a type 0 score of 210 sets unlockedAchv[1].
        switch (gameType) {
          case 0:
            awardTier(gameType, score, 150, 200, 250);
            break;
          case 1:
            awardTier(gameType, score, 150, 250, 500);
            break;
          case 2:
            awardTier(gameType, score, 100, 200, 300);
            break;
          default:
            break;
        }
      }
      if (gameType == 1) {
        // clearedOnTry[0] counts racks cleared on their first try; bestCount keeps the largest
        // seen.
        int extra = board.clearedOnTry[0];
        if (extra > bestCount) {
          bestCount = extra;
        }
      }
      if (gameType == 0) {
        // A type 0 game adds to strikesRun only when every one of the ten frames holds mark 10 on
        // ball 0 or mark 11 on ball 1, the marks markText shows as X and /; the first frame with
        // neither stops the check.
        for (int k = 0; k <= 9; k++) {
          if (board.getSlot(k, 0) != 10 && board.getSlot(k, 1) != 11) {
            allMarked = 0;
            break;
          }
        }
        if (allMarked != 0) {
          strikesRun++;
        }
      }
      // A type 0 score of 300 raises pinCount, and the first one also earns achievement 2; a type
      // 1 score of 1000 does the same with strikeCount and achievement 3.
      if (gameType == 0 && score == 300) {
        pinCount++;
        if (!flags[2]) {
          flags[2] = true;
          unlocked[2] = true;
        }
      }
      if (gameType == 1 && score == 1000) {
        strikeCount++;
        if (!flags[3]) {
          flags[3] = true;
          unlocked[3] = true;
        }
      }
      if (gameType == 1 && board.getSlot(12, 1) == 11) {
        cursor++;
      }
      // Must run after the profile counters above are raised, because the sheet's pass reads
      // pinCount and strikeCount to tell a first 300 or 1000 from a repeat; achievement 4 follows
      // once the sheet reaches 1000, the cap applyBonus keeps.
      scoreSheet.recordResult(gameType, board, wonMatch);
      if (scoreSheet.value / 100 >= 10 && !flags[4]) {
        flags[4] = true;
        unlocked[4] = true;
      }
      return;
    }
    GameState profile = root.owner.profile;
    int score = board.current;
    if (profile.value != profile.highestTier(gameType)) {
      // The new highest tier 2, 1, or 0 or none, gives bonus 21, 20 or 19.
      int status = profile.highestTier(gameType);
      int bonus;
      if (2 == status) {
        bonus = 21;
      } else if (1 == status) {
        bonus = 20;
      } else {
        bonus = 19;
      }
      applyBonus(bonus);
    }
    if (gameType == 0 && 300 == score) {
      int bonus;
      // A pinCount of 1 means this is the first 300 game, which gets bonus 8 rather than 11; the
      // profile pass has already raised the count.
      if (1 == profile.pinCount) {
        bonus = 8;
      } else {
        bonus = 11;
      }
      applyBonus(bonus);
    } else if (1 == gameType && 1000 == score) {
      int bonus;
      if (1 == profile.strikeCount) {
        bonus = 9;
      } else {
        bonus = 12;
      }
      applyBonus(bonus);
    }
    // wonMatch comes from rollBall and is true only for a two-entry game that the first entry won.
    if (wonMatch) {
      applyBonus(22);
    }
    // Indexes the averages and leader tables by type and the sheet's own bracket: a sheet value of
    // 500 is bracket 1, so type 2 reads entry 7.
    int averageIndex = gameType * 3 + getBracket();
    boolean above;
    if (score > averages.counts[averageIndex]) {
      above = true;
    } else {
      above = false;
    }
    // ready marks beating the average and better marks not beating the leader's figure; just one
    // of bonus 1, 14 or 0 applies, in that priority.
    ready = above;
    int leadIndex = gameType * 3 + getBracket();
    boolean below;
    if (score <= leader.counts[leadIndex]) {
      below = true;
    } else {
      below = false;
    }
    better = below;
    if (ready) {
      applyBonus(1);
    } else if (better) {
      applyBonus(14);
    } else {
      applyBonus(0);
    }
    // A pending needsRedraw on the sheet earns bonus 13 once and is cleared.
    if (needsRedraw) {
      applyBonus(13);
      needsRedraw = false;
    }
  }

  /**
   * Maps a byte 0..255 to 16.16 fixed point 0..1.0: 255 gives 65536 and 128 gives 32896.
   */
  private static int scaleToFixed(int channel) {
    return (channel << 16) / 255;
  }

  /**
   * Maps 0..255 to -1.0..1.0 in 16.16: 0 gives -65536, 255 gives 65536 and 128 gives 257.
   */
  public static int toSignedFixed(int channel) {
    return (channel << 16) * 2 / 255 - 65536;
  }

  public static boolean isBitSet(short mask, int bit) {
    if ((mask >> bit & 1) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Counts the set bits among the low ten, one bit per pin; higher bits are ignored.
   */
  public static int countBits(short mask) {
    int count = 0;
    for (int j = 0; j < 10; j++) {
      if ((mask & 1) != 0) {
        count++;
      }
      mask >>= 1;
    }
    return count;
  }

  /**
   * Bit n stands for pin n as countBits counts them. Every case in the expression needs bit 0 set;
   * the first, for example, also needs bits 5 and 8 set, bit 9 clear and at least one of bits 1,
   * 2, 3, 4, 6 and 7 clear, so mask 289 (bits 0, 5 and 8) passes.
   */
  public static boolean isValidPattern(short mask) {
    if (isBitSet(mask, 0) && (isBitSet(mask, 5) && isBitSet(mask, 8) && !isBitSet(mask, 9)
        && (!isBitSet(mask, 1) || !isBitSet(mask, 2) || !isBitSet(mask, 3) || !isBitSet(mask, 4) || !isBitSet(mask, 6) || !isBitSet(mask, 7)) || isBitSet(mask, 3) && isBitSet(mask, 7)
        && !isBitSet(mask, 6) && (!isBitSet(mask, 1) || !isBitSet(mask, 2) || !isBitSet(mask, 4) || !isBitSet(mask, 5) || !isBitSet(mask, 8) || !isBitSet(mask, 9)) || isBitSet(mask, 4)
        && (isBitSet(mask, 2) && isBitSet(mask, 7) && !isBitSet(mask, 5) && (!isBitSet(mask, 3) || !isBitSet(mask, 6) || !isBitSet(mask, 1))
        || isBitSet(mask, 1) && isBitSet(mask, 8) && !isBitSet(mask, 3) && (!isBitSet(mask, 5) || !isBitSet(mask, 9) || !isBitSet(mask, 2))) || isBitSet(mask, 4) && (!isBitSet(mask, 8)
        && (!isBitSet(mask, 1) || !isBitSet(mask, 2) || !isBitSet(mask, 3) || !isBitSet(mask, 6)) && isBitSet(mask, 5) && isBitSet(mask, 7)
        || !isBitSet(mask, 7) && (!isBitSet(mask, 1) || !isBitSet(mask, 2) || !isBitSet(mask, 5) || !isBitSet(mask, 9)) && isBitSet(mask, 3) && isBitSet(mask, 8)))) {
      return true;
    }
    return false;
  }

  /**
   * Packs four channels top byte first; each must be 0..255, since a larger value spills into the
   * neighbouring byte.
   */
  private static int packArgb(int top, int second, int third, int low) {
    return 0 | top << 24 | second << 16 | third << 8 | low;
  }

  /** Writes the bytes to the named record store when asked to, otherwise reads its last record. */
  private static byte[] readOrWriteRecord(BlobNode name, byte[] bytes, int length, boolean create) {
    String storeName = toJavaString(name);
    // Writing deletes the store first so it holds just the one record added below; when there is
    // no store to delete, the exception is ignored.
    if (create) {
      try {
        RecordStore.deleteRecordStore(storeName);
      } catch (RecordStoreException ignored) {
      }
    }
    try {
      RecordStore store = RecordStore.openRecordStore(storeName, create);
      try {
        if (create) {
          // A length of -1 means the whole array.
          if (length == -1) length = bytes.length;
          store.addRecord(bytes, 0, length);
        } else {
          // Reading takes the record with the highest ID, which after a write is the only one.
          bytes = store.getRecord(store.getNextRecordID() - 1);
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (RecordStoreException ignored) {
    }
    // On a record store failure the argument array comes back unchanged.
    return bytes;
  }

  public static int thresholdFor(int gameType, int tier) {
    int threshold = 0;
    // The same thresholds recordResult passes to awardTier. An unknown type or tier gives 0.
    switch (gameType) {
      case 0:
        if (tier == 0) {
          threshold = 150;
          break;
        }
        if (tier == 1) {
          threshold = 200;
          break;
        }
        if (tier == 2) {
          threshold = 250;
        }
        break;
      case 1:
        if (tier == 0) {
          threshold = 150;
          break;
        }
        if (tier == 1) {
          threshold = 250;
          break;
        }
        if (tier == 2) {
          threshold = 500;
        }
        break;
      case 2:
        if (tier == 0) {
          threshold = 100;
          break;
        }
        if (tier == 1) {
          threshold = 200;
          break;
        }
        if (tier == 2) {
          threshold = 300;
        }
        break;
      default:
        break;
    }
    return threshold;
  }

  private static int tintColor(int color, int tint) {
    if (1 == tint) {
      // Tint 1 inverts the top, third and low bytes and keeps the second: 0x10203040 becomes
      // 0xEF20CFBF.
      color = packArgb(255 - ((color & ~0xffffff) >> 24 & 0xff), (color & 0xff0000) >> 16, 255 - ((color & 0xff00) >> 8),
          255 - (color & 0xff));
    }
    return color;
  }

  /**
   * Flattens an [outer][3][3] index: (1, 2, 0) gives 9 + 6 + 0 = 15.
   */
  private static int flatIndex(int outer, int middle, int level) {
    return outer * 3 * 3 + middle * 3 + level;
  }

  /**
   * Encodes with the platform default character encoding.
   */
  public static BlobNode wrapString(String text) {
    byte[] bytes = text.getBytes();
    BlobNode wrapped = new BlobNode();
    wrapped.set(bytes, 0, bytes.length);
    return wrapped;
  }

  /**
   * The array must contain a zero byte; without one the scan runs past the end and throws.
   */
  public static int cStringLength(byte[] bytes) {
    int length;
    for (length = 0; bytes[length] != 0; length++) {
    }
    return length;
  }

  public static void copyBytes(byte[] dest, byte[] source, int destStart, int sourceStart, int count) {
    for (int i = 0; i < count; i++) {
      dest[destStart + i] = source[sourceStart + i];
      // Stops after copying the terminating zero, so at most count bytes are written.
      if (source[sourceStart + i] == 0) {
        return;
      }
    }
  }

  /**
   * Writes n's digits right-aligned so they end just before a zero at index 15 and returns the
   * index of the first character; the array needs at least 16 bytes. Example: -42 fills 12..14
   * with '-', '4' and '2' and returns 12.
   */
  public static int writeDecimal(byte[] digits, int n) {
    int negative = 0;
    if (n < 0) {
      negative = 1;
      n = -n;
    }
    int start = 15;
    digits[15] = 0;
    do {
      start--;
      digits[start] = (byte) (48 + n % 10);
      n /= 10;
    } while (n != 0);
    if (negative != 0) {
      start--;
      digits[start] = 45;
    }
    return start;
  }

  /**
   * Each byte becomes the char of the same unsigned value, up to the first zero.
   */
  public static String toJavaString(BlobNode text) {
    char[] chars = new char[cStringLength(text.bytes)];
    for (int i = 0; i < cStringLength(text.bytes); i++) {
      chars[i] = (char) (text.bytes[i] & 0xff);
    }
    return new String(chars);
  }

  /**
   * Writes each char as two bytes, high byte first, and returns the position after the last: two
   * chars written at 0 fill 0..3 and return 4.
   */
  public static int writeChars(String text, byte[] bytes, int pos) {
    int length = text.length();
    for (int k = 0; k < length; k++) {
      char c = text.charAt(k);
      bytes[pos] = (byte) (c >>> 8);
      int next = pos + 1;
      pos = next + 1;
      bytes[next] = (byte) (c & 0xff);
    }
    return pos;
  }

  public static int max(int a, int b) {
    if (a > b) return a;
    return b;
  }

  public static int min(int a, int b) {
    if (a < b) return a;
    return b;
  }

  /**
   * A linear congruential generator whose state is root.counter; bits 16..30 of the new state,
   * taken modulo the span, give a value in lo..hi inclusive. Example: lo 0, hi 3 and state 0 give
   * new state 2531011, whose bits give 38, and 38 % 4 = 2. Equal bounds return lo without
   * advancing the state.
   */
  public static short randomRange(short lo, short hi) {
    if (hi == lo) return lo;
    int seed = root.counter * 214013 + 2531011;
    root.counter = seed;
    return (short) (lo + (seed >> 16 & 0x7fff) % (hi - lo + 1));
  }

  /**
   * Builds text from template with the first occurrence of the placeholder, the BlobNode built
   * from 999, replaced by replacement; the search compares bytes up to the placeholder's
   * terminating zero.
   */
  public static void replaceText(BlobNode text, BlobNode template, BlobNode replacement) {
    BlobNode placeholder = new BlobNode(999);
    byte[] templateBytes = template.bytes;
    byte[] placeholderBytes = placeholder.bytes;
    int placeholderPos = 0;
    int matchStart;
    search: {
      // An empty placeholder matches at position 0.
      if (placeholderBytes[0] == 0) {
        matchStart = 0;
      } else {
        for (int start = 0; templateBytes[start] != 0; start++) {
          if (templateBytes[start] == placeholderBytes[0]) {
            int templatePos = start;
            // The end-of-placeholder check runs before each comparison, so a match is found once
            // every placeholder byte has equalled the template byte at the same offset.
            do {
              if (placeholderBytes[placeholderPos] == 0) {
                matchStart = start;
                break search;
              }
            } while (templateBytes[templatePos++] == placeholderBytes[placeholderPos++]);
            // A mismatch resets the placeholder index, and the scan resumes one byte after the
            // previous start.
            placeholderPos = 0;
          }
        }
        matchStart = -1;
      }
    }
    text.set(template.substring(0, matchStart));
    text.append(replacement);
    // The tail after the placeholder is appended only when the template continues past it.
    if (matchStart + cStringLength(placeholder.bytes) < cStringLength(template.bytes)) {
      text.append(template.substring(matchStart + cStringLength(placeholder.bytes), -1));
    }
  }

  private static short randomExcluding(short lo, short hi, short excluded) {
    int inRange;
    if (excluded >= lo && excluded <= hi) {
      inRange = 1;
    } else {
      inRange = 0;
    }
    // Picks from lo..hi while skipping excluded: the range shrinks by one and picks at or above
    // excluded move up. Example: lo 0, hi 7, excluded 3 picks from 0..6, with 3..6 mapped to 4..7.
    // If excluded lies outside the range, every value can come up.
    if (inRange != 0) {
      hi--;
    }
    short picked = randomRange(lo, hi);
    if (inRange != 0 && picked >= excluded) {
      picked++;
    }
    return picked;
  }

  public static short alignOffset(byte align, short width, short lineWidth) {
    short offset = 0;
    // Align 0 gives 0, align 1 half the difference rounded down, and any other align the full
    // difference: 10 and 3 give 3 or 7.
    if (align != 0) {
      offset = (short) (width - lineWidth);
      if (align == 1) offset >>= 1;
    }
    return offset;
  }

  /**
   * Reflected CRC-32 with polynomial 0xEDB88320 and an all-ones start and finish, as in zip; the
   * 256-entry table is rebuilt on every call.
   */
  private static long crc32(byte[] bytes, int start, int length) {
    long[] table = new long[256];
    for (int k = 0; k < 256; k++) {
      long entry = k;
      for (int bit = 0; bit < 8; bit++) {
        if ((entry & 1L) != 0L) entry = 0xedb88320L ^ entry >> 1;
        else entry >>= 1;
      }
      table[k] = entry;
    }
    long crc = 4294967295L;
    for (int pos = start; pos < length + start; pos++) {
      // bytes[pos] is sign-extended in the XOR, but the & 0xff after the cast keeps only the low
      // byte, so the index stays 0..255.
      crc = table[(int) (crc ^ bytes[pos]) & 0xff] ^ crc >> 8;
    }
    // The result is 0..2^32-1; callers cast it to int, which keeps the same 32 bits.
    return crc ^ 0xffffffffL;
  }

  public static void clearResumable() {
    root.owner.game.frame.resumable = false;
  }

  public static boolean hasActiveFrame() {
    GameBoard board = root.owner.game.frame;
    if (board != null && (board.isTenPin() || board.isRacks() || board.isSurvival())) {
      return true;
    }
    return false;
  }

  /**
   * Names a save record: state.bin, option.bin or replay.bin for file 0, 1 or 2, followed by a
   * BlobNode built from the slot; any other file number gives only the slot part.
   */
  public static BlobNode saveFileName(int file, byte slot) {
    BlobNode name = new BlobNode(new BlobNode());
    switch (file) {
      case 0:
        name.append(wrapString("state.bin"));
        break;
      case 1:
        name.append(wrapString("option.bin"));
        break;
      case 2:
        name.append(wrapString("replay.bin"));
        break;
      default:
        break;
    }
    name.append(new BlobNode(slot));
    return name;
  }

  /**
   * Drops the cached frame and shape rows, then releases the resource child whose index
   * initPlayers stored in counter.
   */
  private void resetCache() {
    cachedFrame = null;
    for (int i = 0; i < shapeTable.length; i++) {
      shapeTable[i] = null;
    }
    root.owner.resources.releaseChild(counter);
  }

  /**
   * Three bands of value: below 400, 400..699, and 700 and up; applyBonus and recordResult use it
   * to pick one of three entries per row.
   */
  private int getBracket() {
    if (400 > value) return 0;
    if (700 > value) return 1;
    return 2;
  }

  /**
   * Pin samples are kept only from sample number value onward, and each stored sample holds five
   * ints for each of ten pins (x, y, z and two angles). Samples at or before value share slot 0;
   * pin 3 at sample value + 2 starts at 2 * 50 + 15 = 115.
   */
  private int pinSampleOffset(int pin, int sample) {
    int sampleSlot;
    if (sample <= value) {
      sampleSlot = 0;
    } else {
      sampleSlot = sample - value;
    }
    return sampleSlot * 10 * 5 + pin * 5;
  }

  /**
   * Before writing, runs the handler for any pending phase (11, 8, 10, then 5, 12 or 13); the
   * checks run in sequence so that a handler which moves the phase on can be caught by a later
   * check. Practice boards are not saved.
   */
  public final void saveGame() {
    BowlingScene scene = root.owner;
    GameState game = scene.game;
    if (!game.frame.isPractice()) {
      if (11 == game.phase) game.resume();
      if (8 == game.phase) game.offerRetry();
      if (10 == game.phase) {
        game.finishing = false;
        game.finishFrame();
      }
      if (5 == game.phase || 12 == game.phase || 13 == game.phase) game.handleEnd();

      // A kind 36 buffer for state.bin in the slot buffer[0] names, with room for 710 bytes after
      // the 4-byte checksum.
      GameState record = new GameState(saveFileName(0, buffer[0]), (byte) 1, 710, 36);
      // Two fixed header values come first, then the game's kind 26 data and the profile's kind 22
      // data.
      record.writeShort((short) 78);
      record.writeInt(1048565);
      game.save(record);
      scene.profile.save(record);
      // closeOut stamps the checksum and replaces the stored record.
      record.closeOut();
      needsRedraw = false;
    }
  }

  /**
   * Prepares the next throw for the current pins and announces them, then picks the phase: 6 for a
   * player whose duration is 1, 1 for others not already in phases 1..4, or 9 when the board shows
   * one success and is finished.
   */
  private void advanceTurn() {
    physics.prepareThrow(getPosition(), currentPins());
    root.owner.dispatchEvent(1, frame.currentPins());
    // Nothing past the announcement runs while a result is shown or in phase 14.
    if (!inResult && 14 != phase) {
      int twoPlayer;
      if (1 == currentPlayer().duration) {
        twoPlayer = 0;
      } else {
        twoPlayer = 1;
      }
      if (twoPlayer == 0) {
        phase = 6;
      } else if (!isInPlay()) {
        phase = 1;
      }
      // When phase 9 is taken, savedAt keeps the phase that resume later restores.
      savedAt = phase;
      if (frame.successes == 1 && frame.finished) {
        phase = 9;
        root.owner.dispatchEvent(19, 0);
        return;
      }
      phase = savedAt;
      dispatchNext();
    }
  }

  /**
   * preview only sets the pins shown for the entry at replays.value; otherwise the entry's throw,
   * pins and ball are loaded and replayed on a fresh board in result mode, where currentThrow,
   * currentPins and currentBall return strikeCount, duration and bestCount.
   */
  public final void loadReplay(boolean preview) {
    GameState reader = new GameState(saveFileName(2, buffer[2]), (byte) 0, 36);
    // Each replay entry is 8 bytes (mode byte, int, short, byte), as writeReplayEntry writes them.
    // Ten entries make 80 bytes, followed by 10 trophy bytes, 90 in all.
    reader.skip(0 + 8 * root.owner.replays.value);
    root.owner.replays.mode = reader.readByte();
    if (preview) {
      GameState game = root.owner.game;
      // Skips the int to reach the short. Phase 15 makes currentPins return counter.
      reader.readInt();
      game.counter = reader.readShort();
      game.phase = 15;
      game.physics.prepareThrow(game.getPosition(), game.currentPins());
    } else {
      GameState game = root.owner.game;
      game.strikeCount = reader.readInt();
      game.duration = reader.readShort();
      game.bestCount = reader.readByte();
      if (game.frame != null) {
        game.frame.releasePlayers();
        game.frame = null;
      }
      // A new board replaces the released one, built the same way newBoard builds type 4.
      game.frame = new GameBoard(7);
      game.phase = 14;
      game.needsRedraw = false;
      game.inResult = true;
      // With inResult set, advanceTurn only prepares and announces the throw.
      game.advanceTurn();
    }
    reader.closeOut();
  }

  /**
   * A finished game goes to phase 14; a current player whose own frame is finished, on a board
   * that is not ten-pin or has one success, goes to phase 8 with a prompt; otherwise the frame
   * advances.
   */
  public final void handleEnd() {
    if (frame.gameOver) {
      phase = 14;
      GameState saveData = root.owner.saveData;
      if (hasActiveFrame()) {
        saveData.needsRedraw = true;
      }
      root.owner.dispatchEvent(3, 0);
      return;
    }
    if (frame.players[frame.current].frame.finished && (!frame.isTenPin() || frame.successes == 1)) {
      phase = 8;
      root.owner.dispatchEvent(19, 1);
      return;
    }
    finishFrame();
  }

  /**
   * Handles the end of a ball. In result mode it either resumes the saved phase (when ready) or
   * throws the next replayed ball. Otherwise it scores the pins down through processRoll, updates
   * profile statistics, achievements and sheet bonuses for players whose duration is not 1 outside
   * one-success boards, sets the pins carried to the next ball, records the game once the board is
   * over, stores the throw as the replay candidate, and finally chooses handleEnd or phase 12.
   */
  public final void rollBall() {
    if (inResult) {
      if (ready) {
        inResult = false;
        phase = savedAt;
        if (13 == phase) {
          handleEnd();
          return;
        }
        physics.prepareThrow(getPosition(), currentPins());
        root.owner.dispatchEvent(1, currentPins());
        root.owner.dispatchEvent(2, 0);
        return;
      }
      nextFrame();
      return;
    }
    GameState player = currentPlayer();
    short mask = physics.pinsDownMask();
    boolean foul = isFoul();
    boolean hit = physics.gutterBall;
    GameState debug = root.owner.debugOptions;
    // Debug flag 0 forces a clean ball with all ten pins down (mask 1023) and is used up.
    if (debug.flags[0]) {
      mask = 1023;
      foul = false;
      hit = false;
      debug.flags[0] = false;
    }
    GameBoard playerFrame = frame;
    // Board kind 8 skips all statistics and only mirrors lastMove into fadeLevel.
    if (playerFrame.kind != 8) {
      player.processRoll(mask, hit, foul);
      GameBoard currentFrame = player.frame;
      GameState profile = root.owner.profile;
      int practice;
      if (playerFrame.successes == 1) {
        practice = 1;
      } else {
        practice = 0;
      }
      if (practice == 0) {
        int twoPlayer;
        if (1 == player.duration) {
          twoPlayer = 0;
        } else {
          twoPlayer = 1;
        }
        if (twoPlayer != 0) {
          // On the game board maxSize is read as the game type that indexes the profile tables.
          int gameType = playerFrame.maxSize;
          int streak = currentFrame.strikeRun;
          int frameNo = currentFrame.frameIndex;
          if (gameType == 0 || gameType == 2) {
            // profile.counter keeps the longest streak in type 2 and profile.index the longest in
            // types 0 and 2; a streak of five earns achievement 0 once.
            if (gameType == 2 && profile.counter < streak) {
              profile.counter = streak;
            }
            if (profile.index < streak) {
              profile.index = streak;
            }
            if (streak >= 5 && !profile.flags[0]) {
              profile.flags[0] = true;
              profile.unlocked[0] = true;
            }
          }
          // profile.phase keeps the furthest frame reached in type 2.
          if (gameType == 2 && frameNo > profile.phase) {
            profile.phase = frameNo;
          }
          // A lastResult of 9 is counted in profile.duration and earns achievement 1 the first
          // time.
          if (currentFrame.lastResult == 9) {
            profile.duration++;
            if (!profile.flags[1]) {
              profile.flags[1] = true;
              profile.unlocked[1] = true;
            }
          }
          GameState sheet = profile.scoreSheet;
          GameState cheats = root.owner.debugOptions;
          // Debug flags 1 and 2 raise or lower the sheet value by counts[1] or counts[2], kept
          // within 0..1000, and each flag is used up.
          if (cheats.flags[1]) {
            cheats.flags[1] = false;
            int raised = sheet.value + cheats.counts[1];
            int capped = 1000;
            if (raised < 1000) {
              capped = raised;
            }
            sheet.value = capped;
          } else if (cheats.flags[2]) {
            cheats.flags[2] = false;
            int lowered = sheet.value - cheats.counts[2];
            int floored = 0;
            if (lowered > 0) {
              floored = lowered;
            }
            sheet.value = floored;
          }
          // Maps the ball's lastResult to a bonus id, 23 meaning none; result 9 pays 7 when
          // profile.duration has just become 1 and 10 afterwards.
          int result = currentFrame.lastResult;
          int bonus = 23;
          switch (result) {
            case 1:
              bonus = 17;
              break;
            case 2:
              bonus = 15;
              break;
            case 3:
              bonus = 2;
              break;
            case 4:
              bonus = 5;
              break;
            case 5:
              bonus = 3;
              break;
            case 6:
            case 7:
            case 8:
              bonus = 4;
              break;
            case 9:
              if (1 == profile.duration) {
                bonus = 7;
                break;
              }
              bonus = 10;
              break;
            case 10:
              bonus = 16;
              break;
            default:
              break;
          }
          int change = 0;
          if (23 != bonus) {
            change = 0 + sheet.applyBonus(bonus);
          }
          // Each multiple of five in the strike run adds bonus 6.
          if (streak != 0 && streak % 5 == 0) {
            change += sheet.applyBonus(6);
          }
          // The total change picks event 21's level: 10 or more gives 1, 1..9 gives 0, -1..-9
          // gives 2 and -10 or less gives 3.
          if (change != 0) {
            int level;
            if (10 <= change) {
              level = 1;
            } else if (change > 0) {
              level = 0;
            } else if (-10 < change) {
              level = 2;
            } else {
              level = 3;
            }
            root.owner.dispatchEvent(21, level);
          }
        }
      }
      // fadeLevel keeps the pins carried to the next ball of an unfinished frame, by board kind:
      // kind 5 keeps the mask unless ballInFrame is 0, a foul or all ten down; kind 4 keeps it
      // unless all ten are down or a foul; kind 3 uses the rack's start pins; other kinds use 0.
      if (!currentFrame.finished) {
        byte boardKind = playerFrame.kind;
        short remaining;
        if (boardKind != 5) {
          if (boardKind != 4) {
            if (boardKind != 3) {
              remaining = 0;
            } else {
              remaining = currentFrame.rackStartPins();
            }
          } else {
            short left = mask;
            if (10 - countBits(mask) == 0 || foul) {
              left = 0;
            }
            remaining = left;
          }
        } else {
          short left = mask;
          if (currentFrame.ballInFrame == 0 || foul || countBits(mask) == 10) {
            left = 0;
          }
          remaining = left;
        }
        player.fadeLevel = remaining;
      }
      // gameOver is refreshed after every ball, and only a game that is not one-success calls
      // recordResult, with the first entry's board.
      playerFrame.gameOver = playerFrame.allFinished();
      if (playerFrame.gameOver) {
        int practiceAtEnd;
        if (playerFrame.successes == 1) {
          practiceAtEnd = 1;
        } else {
          practiceAtEnd = 0;
        }
        if (practiceAtEnd == 0) {
          GameState first = playerFrame.players[0];
          boolean won = false;
          // Counts as a win only when size is 2 and the first cell's total beats the
          // second's.
          if (2 == playerFrame.size && first.frame.current > playerFrame.players[1].frame.current) {
            won = true;
          }
          profile.recordResult(playerFrame.maxSize, first.frame, won);
        }
      }
    } else {
      player.processRoll(mask, hit, foul);
      player.fadeLevel = player.lastMove;
    }
    if (!inResult) {
      int twoPlayer;
      if (1 == player.duration) {
        twoPlayer = 0;
      } else {
        twoPlayer = 1;
      }
      if (twoPlayer != 0) {
        // When this is root.owner.game, these are the fields its writeReplayEntry stores as a replay
        // entry (int, short, byte).
        strikeCount = value;
        bestCount = player.cursor;
        short shown;
        // A foul shows all ten pins (1023) instead of the board's pins.
        if (foul) {
          shown = 1023;
        } else {
          shown = frame.currentPins();
        }
        duration = shown;
        GameState replays = root.owner.replays;
        // lastResult 3 or 4 gives replay mode 0, 5 through 9 mode 1, and anything else mode 2;
        // saveType keeps a copy.
        switch (player.frame.lastResult) {
          case 3:
          case 4:
            replays.mode = 0;
            break;
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
            replays.mode = 1;
            break;
          default:
            replays.mode = 2;
            break;
        }
        replays.saveType = replays.mode;
      }
    }
    // needsRedraw marks a clean full clear by such a player outside index 3; with it set, a
    // finished game still goes to phase 12 first unless lastResult is 0.
    needsRedraw = isSpareFrame(player, mask, hit, foul);
    int lastResult = currentPlayer().frame.lastResult;
    int twoPlayer;
    if (1 == currentPlayer().duration) {
      twoPlayer = 0;
    } else {
      twoPlayer = 1;
    }
    if (twoPlayer == 0 && finishing || lastResult == 0 || frame.gameOver && !needsRedraw) {
      handleEnd();
      return;
    }
    phase = 12;
    root.owner.dispatchEvent(15, 0);
  }

  /**
   * Phases 1 to 4 are the steps advancePhase walks through one at a time before the ball is
   * launched.
   */
  public final boolean isInPlay() {
    if (phase >= 1 && phase <= 4) return true;
    return false;
  }

  /**
   * Copies the chosen setup from options: cursor and index come from option fields, then
   * updateCounts, pickBalls and updateHistory fill counts, counts2 and bestScores; pickBalls reads
   * counts[1], so updateCounts must run first.
   */
  public final void syncFromOptions() {
    cursor = root.owner.options.counter;
    GameState options = root.owner.options;
    int source;
    if (cursor == 0) {
      source = options.phase;
    } else {
      source = options.strikeCount;
    }
    index = source;
    updateCounts();
    pickBalls();
    updateHistory();
    // pinCount is 1 only when cursor is not 1 and counts[1] is 8, the same value pickBalls treats
    // as special.
    if (1 == cursor) {
      pinCount = 2;
      return;
    }
    if (8 != counts[1]) {
      pinCount = 2;
      return;
    }
    pinCount = 1;
  }

  /**
   * Opens resource part number part, named fileName followed by the part number, and sets counter
   * to that part's size: every part but the last holds duration bytes. Example: a total of 10000
   * in parts of 4096 gives lastPart 2, so parts 0 and 1 hold 4096 and part 2 holds 1808.
   */
  private void loadStream(int part) {
    int partSize = this.duration;
    if (partSize > 0) {
      int lastPart = value / partSize;
      int size;
      if (part < lastPart) {
        size = partSize;
      } else {
        size = value - lastPart * partSize;
      }
      counter = size;
    }
    // cursor counts bytes taken from the current part, so it restarts at 0.
    cursor = 0;
    String partName = toJavaString(fileName.concat(new BlobNode(part)));
    // getResourceAsStream looks the name up among the application's resources; a missing part
    // leaves stream null.
    InputStream partStream = System.out.getClass().getResourceAsStream(partName);
    if (partStream == null) {
      stream = null;
      return;
    }
    stream = partStream;
  }

  public static boolean isInGame() {
    if (root.owner.game.frame.resumable && hasActiveFrame()) return true;
    return false;
  }

  /**
   * Sets up the ten shape rows, three buttons, two sprites and ten data rows that loadAssets
   * fills; counter keeps the resource child index that resetCache releases.
   */
  private void initPlayers(int childIndex) {
    shapeTable = new short[10][];
    this.counter = childIndex;
    images = new Button[3];
    sprites = new Drawable[2];
    data = new byte[10][];
  }

  private void initCounters(int playType) {
    strikeCount = 2;
    this.duration = playType;
    fileName = new BlobNode(wrapString(""));
    value = 2;
    cursor = 0;
    lastMove = 0;
    fadeLevel = 0;
    index = 8;
  }

  /**
   * Outside result mode the position byte of the packed throw goes back to 128, about 0.5 once
   * getPosition scales it, while the other three bytes stay.
   */
  public final void finishFrame() {
    frame.advance();
    if (!inResult) {
      value = value & 0xffffff | 0x80000000;
    }
    advanceTurn();
  }

  /**
   * Fills counts[0] and counts[1] from options, or copies both from options.counts2 when cursor is
   * 1; index 1, 2 or 0 chooses which option field gives counts[1].
   */
  private void updateCounts() {
    GameState options = root.owner.options;
    if (1 == cursor) {
      for (int i = 0; i < 2; i++) {
        counts[i] = options.counts2[i];
      }
      return;
    }
    counts[0] = options.cursor;
    if (1 == index) {
      counts[1] = options.baseValue;
    } else if (2 == index) {
      counts[1] = options.strikesRun;
    }
    if (index == 0) {
      counts[1] = options.value;
    }
    // A 9 is replaced by a random 0..7 other than counts[0].
    if (9 == counts[1]) {
      counts[1] = randomExcluding((short) 0, (short) 7, (short) counts[0]);
    }
  }

  /**
   * Launches the ball: the throw is reset to the start position and current pins, then thrown with
   * position, power, aim and spin, the spin mapped to -1.0..1.0.
   */
  public final void nextFrame() {
    ready = false;
    physics.prepareThrow(getPosition(), currentPins());
    physics.throwBall(getPosition(), getPower(), getAim(), toSignedFixed(getSpin()));
    // A repeat call already in phase 5 by a player whose duration is not 1 returns early, sending
    // event 25 only in result mode; otherwise phase 5 starts with event 9.
    if (5 == phase) {
      int twoPlayer;
      if (1 == currentPlayer().duration) {
        twoPlayer = 0;
      } else {
        twoPlayer = 1;
      }
      if (twoPlayer != 0) {
        if (5 == phase && inResult) {
          root.owner.dispatchEvent(25, 0);
        }
        return;
      }
    }
    phase = 5;
    root.owner.dispatchEvent(9, 0);
  }

  public final void offerRetry() {
    if (frame.isAgainstComputer() && frame.players[0].frame.finished) {
      phase = 10;
      root.owner.dispatchEvent(19, 2);
      return;
    }
    finishFrame();
  }

  public final void stepRenderer(int delta) {
    if (!physics.settled) {
      physics.simulate(delta);
    }
  }

  /**
   * Maps a character byte to its glyph through the map bind builds in shapes: shapes[1] is the
   * first code, shapes[2] the count and shapes[3 + offset] the glyph. Codes outside the range give
   * 255, and so do gaps, stored as -1 whose low byte is 255.
   */
  private int lookupCode(byte code) {
    short offset = (short) ((code & 0xff) - (shapes[1] & 0xff));
    if (offset >= 0 && offset < (shapes[2] & 0xff)) {
      return shapes[3 + offset] & 0xff;
    }
    return 255;
  }

  /**
   * With cursor 1 both entries copy options.colors; otherwise only entry 0 is set, 1 when
   * options.ready is false and 0 when true.
   */
  private void updateHistory() {
    GameState options = root.owner.options;
    if (1 == cursor) {
      for (int i = 0; i < 2; i++) {
        bestScores[i] = options.colors[i];
      }
      return;
    }
    int notReady;
    if (options.ready) {
      notReady = 0;
    } else {
      notReady = 1;
    }
    bestScores[0] = notReady;
  }

  private void closeStream() {
    try {
      stream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    stream = null;
  }

  /**
   * Measures the whole zero-terminated text, trimming the last glyph's advance.
   */
  public final int textWidth(BlobNode text) {
    return textWidth(text, 0, cStringLength(text.bytes), true);
  }

  /**
   * The packed throw keeps position, power, aim and spin in its four bytes from top to low; each
   * getter scales its byte to 0..1.0 in 16.16, except getSpin, which returns the raw byte.
   */
  public final int getPosition() {
    return scaleToFixed((currentThrow() & ~0xffffff) >> 24 & 0xff);
  }

  /**
   * Returns the profile to a new-player state: all counters, totals and flags cleared and empty
   * boards in place.
   */
  private void resetAll() {
    strikesRun = 0;
    pinCount = 0;
    index = 0;
    strikeCount = 0;
    cursor = 0;
    counter = 0;
    phase = 0;
    bestCount = 0;
    duration = 0;
    savedAt = -1;
    frame = null;
    bestRacksGame = null;
    bestSurvivalGame = null;
    for (int i = 0; i < bestScores.length; i++) {
      bestScores[i] = 0;
    }
    for (int i = 0; i < counts2.length; i++) {
      counts2[i] = 0;
    }
    for (int i = 0; i < counts.length; i++) {
      counts[i] = 0;
    }
    // -1 marks an empty slot in the recent-score window, which computePins skips when averaging.
    for (int i = 0; i < deltas.length; i++) {
      deltas[i] = -1;
    }
    // 3 is what highestTier returns when no tier is unlocked.
    value = 3;
    for (int i = 0; i < 9; i++) {
      unlockedAchv[i] = false;
    }
    for (int i = 0; i < 5; i++) {
      flags[i] = false;
      unlocked[i] = false;
    }
    // New empty boards and score sheet replace the ones cleared above, so load and save find
    // objects to fill.
    frame = new GameBoard(10);
    bestRacksGame = new GameBoard(9);
    bestSurvivalGame = new GameBoard(6);
    scoreSheet = new GameState(44);
  }

  public final int highestTier(int gameType) {
    int base = gameType * 3;
    int tier = 3;
    // Highest tier unlocked for gameType, from 2 down to 0, or 3 when none is. Type 1 reads
    // unlockedAchv[3..5].
    if (unlockedAchv[base + 2]) {
      tier = 2;
    } else if (unlockedAchv[base + 1]) {
      tier = 1;
    } else if (unlockedAchv[base + 0]) {
      tier = 0;
    }
    return tier;
  }

  public final void resetAllSaves() {
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 1; j++) {
        // Marks all three files dirty so writeDefaults rewrites each.
        dirty[j][i] = true;
      }
    }
    writeDefaults();
  }

  public final boolean isInPlay2() {
    if (cachedFrame != null && cachedFrame.type == 6) return true;
    return false;
  }

  /**
   * Recursively probes a sorted table, moving by step and halving the step down to a minimum of 1;
   * the key must be in the table. Example: probe 20 with step 10 over the 41-entry pattern table
   * moves to 10 or 30, then by 5, 2 and 1.
   */
  private int binarySearch(short[] table, short key, int probe, int step) {
    if (table[probe] == key) return probe;
    int next;
    if (table[probe] <= key) {
      next = probe + step;
    } else {
      next = probe - step;
    }
    int nextStep = step / 2;
    if (nextStep == 0) nextStep++;
    return binarySearch(table, key, next, nextStep);
  }

  private void clearCharBuf() {
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] = 0;
    }
  }

  public final int getAim() {
    return scaleToFixed((currentThrow() & 0xff00) >> 8);
  }

  /**
   * In result mode the replayed throw stored in strikeCount is used in place of value.
   */
  public final int currentThrow() {
    if (inResult) return strikeCount;
    return value;
  }

  /**
   * Reads from the replay stream through a SceneNode reader: two ints are skipped, then a short
   * count and that many ints; counts gets one extra slot at the end that stays 0.
   */
  public final void readCounts() {
    SceneNode reader = new SceneNode(2);
    reader.reader = replay;
    reader.readInt();
    reader.readInt();
    short count = reader.readShort();
    counts = new int[count + 1];
    for (int i = 0; i < count; i++) {
      counts[i] = reader.readInt();
    }
  }

  public final int getPower() {
    return scaleToFixed((currentThrow() & 0xff0000) >> 16);
  }

  /** Picks the lane colour for the standing pins and jitters two of its channels by the player's level. */
  private int computePins(short mask, int lane, int tint, int variant) {
    // A variant of -1 picks one of the two colour variants at random.
    if (-1 == variant) variant = randomRange((short) 0, (short) 1);
    int standing = countBits(mask);
    int base;
    // Masks of three or fewer pins, or four without bit 0, use the lane colours in counts; larger
    // masks use the pattern tables.
    if (3 < standing && (4 != standing || isBitSet(mask, 0))) {
      int symmetric;
      // A mask symmetric across the pairs 1/2, 3/5, 7/8 and 6/9 is found in the 41-entry
      // patternTable; others go to the 680-entry shapes list, whose colours are stored per tint,
      // so tint picks one 1360-entry half.
      if (isBitSet(mask, 1) == isBitSet(mask, 2) && isBitSet(mask, 3) == isBitSet(mask, 5) && isBitSet(mask, 7) == isBitSet(mask, 8) && isBitSet(mask, 6) == isBitSet(mask, 9)) {
        symmetric = 1;
      } else {
        symmetric = 0;
      }
      if (symmetric != 0) {
        int slotIndex = binarySearch(patternTable, mask, 20, 10) * 2 + variant;
        base = tintColor(colors[slotIndex], tint);
      } else {
        int slotIndex = binarySearch(shapes, mask, 340, 170) * 2 + tint * 680 * 2 + variant;
        base = bestScores[slotIndex];
      }
    } else {
      base = tintColor(counts[lane * 2 + variant], tint);
    }
    boolean[] chosen = new boolean[4];
    for (int i = 0; i < chosen.length; i++) {
      chosen[i] = false;
    }
    for (int i = 0; i < chosen.length; i++) {
      chosen[i] = false;
    }
    // Two different channels out of four are chosen: second draws from 0..2 and moves up by one
    // when it lands on first, which can only give first + 1, at most 3.
    short first = randomRange((short) 0, (short) 3);
    chosen[first] = true;
    int second = randomRange((short) 0, (short) 2);
    if (chosen[second]) {
      second++;
    }
    chosen[second] = true;
    int[] channels = new int[4];
    channels[0] = (base & ~0xffffff) >> 24 & 0xff;
    channels[1] = (base & 0xff0000) >> 16;
    channels[2] = (base & 0xff00) >> 8;
    channels[3] = base & 0xff;
    for (int c = 0; c < 4; c++) {
      if (chosen[c]) {
        GameBoard board = root.owner.game.frame;
        int gameType = board.maxSize;
        GameState profile = root.owner.profile;
        int sum = 0;
        int games = 0;
        // Averages the profile's four most recent stored scores of this type (slots 1..4) and
        // skips -1 entries; the oldest slot 0 is not used.
        for (int k = 1; k < 5; k++) {
          int past = profile.deltas[gameType * 5 + k];
          if (-1 != past) {
            sum += past;
            games++;
          }
        }
        int average;
        if (games != 0) {
          average = sum / games;
        } else {
          average = 0;
        }
        int bracket = 2;
        int level;
        // level is the highest bracket whose threshold the average reaches, or 0 when it reaches
        // none.
        while (true) {
          if (bracket < 0) {
            level = 0;
            break;
          }
          if (averages.counts[gameType * 3 + bracket] <= average) {
            level = bracket;
            break;
          }
          bracket--;
        }
        GameBoard current = root.owner.game.currentPlayer().frame;
        int streak = current.strikeRun;
        int spread;
        // The jitter range grows with the current strike run. Ten-pin uses basis + run * basis *
        // percent / 100, so basis 10, percent 50 and a run of 2 give 20; racks read a table by
        // rack number, tries and level; other games first pick a tier from frame-number
        // thresholds.
        if (board.isTenPin()) {
          int basis = deltas[level];
          spread = streak * basis * bonusMul[level] / 100 + basis;
        } else if (board.isRacks()) {
          spread = bonusTable[flatIndex(current.maxSize, current.successes, level)];
        } else {
          int frameNo = current.frameIndex;
          int tier;
          // The tier rises while the frame number reaches the next threshold in counts2, up to
          // tier 2.
          for (tier = 0; frameNo >= counts2[tier * 3 + level] && tier < 2; tier++) {
          }
          int basis = bonusCounts[tier * 3 + level];
          spread = streak * basis * bonusPercent[tier * 3 + level] / 100 + basis;
        }
        // Each chosen channel moves by a random amount in -spread..spread and is clamped to
        // 0..255.
        channels[c] = randomRange((short) -spread, (short) spread) + channels[c];
        if (channels[c] > 255) {
          channels[c] = 255;
        } else if (channels[c] < 0) {
          channels[c] = 0;
        }
      }
    }
    return packArgb(channels[0], channels[1], channels[2], channels[3]);
  }

  /**
   * Turns a time into a sample number by dividing by the interval, capped at the last sample
   * recorded.
   */
  public final int scaledIndex(int time) {
    int sample = time / scale;
    if (sample > index) {
      sample = index;
    }
    return sample;
  }

  private void initFrom(int number, int playType, int character, int ball, int hand, int gameType) {
    strikeCount = number;
    this.duration = playType;
    fileName = new BlobNode(wrapString("").concat(new BlobNode(number)));
    this.value = hand;
    this.cursor = ball;
    lastMove = 0;
    fadeLevel = 0;
    index = character;
    setPlayType(gameType);
  }

  public final int getShapeCount() {
    return ruleset.shapes[0];
  }

  /**
   * Writes the options to option.bin in the slot buffer[1], with 42 bytes of room after the
   * checksum: fixed option bytes first, then a setup block. While a tracked game is active, the
   * game's current setup is copied into options before that block is written.
   */
  public final void saveOptions() {
    GameState out = new GameState(saveFileName(1, buffer[1]), (byte) 1, 42, 36);
    GameState options = root.owner.options;
    GameState game = root.owner.game;
    out.writeShort(options.fadeLevel);
    int betterFlag;
    if (options.better) {
      betterFlag = 1;
    } else {
      betterFlag = 0;
    }
    out.writeByte((byte) betterFlag);
    int redrawFlag;
    if (options.needsRedraw) {
      redrawFlag = 1;
    } else {
      redrawFlag = 0;
    }
    out.writeByte((byte) redrawFlag);
    out.writeByte((byte) options.counter);
    out.writeByte((byte) options.phase);
    out.writeByte((byte) options.strikeCount);
    out.writeByte((byte) options.value);
    out.writeByte((byte) options.baseValue);
    out.writeByte((byte) options.strikesRun);
    for (int i = 0; i < 2; i++) {
      out.writeByte((byte) options.counts2[i]);
      out.writeByte((byte) options.deltas[i]);
      out.writeByte((byte) options.colors[i]);
    }
    // Only under hasActiveFrame are these option fields refreshed from the game; otherwise their
    // earlier values are written.
    if (hasActiveFrame()) {
      options.savedAt = game.index;
      options.duration = game.cursor;
      for (int i = 0; i < 2; i++) {
        options.bonusMul[i] = game.counts[i];
        options.counts[i] = game.counts2[i];
        options.bestScores[i] = game.bestScores[i];
      }
      options.index = game.pinCount;
    }
    out.writeByte((byte) options.savedAt);
    out.writeByte((byte) options.duration);
    for (int i = 0; i < 2; i++) {
      out.writeByte((byte) options.bonusMul[i]);
      out.writeByte((byte) options.counts[i]);
      out.writeByte((byte) options.bestScores[i]);
    }
    out.writeByte((byte) options.index);
    out.writeByte((byte) options.cursor);
    options.history.save(out);
    out.writeByte((byte) options.pinCount);
    int readyFlag;
    if (options.ready) {
      readyFlag = 1;
    } else {
      readyFlag = 0;
    }
    out.writeByte((byte) readyFlag);
    BlobNode name = options.fileName;
    int nameLength = cStringLength(name.bytes);
    // A name of six or more characters is written without padding; the int before the text keeps
    // the real length.
    int padding = 6 - nameLength;
    BlobNode padded = new BlobNode(name);
    for (int i = 0; i < padding; i++) {
      padded.append(wrapString(" "));
    }
    out.writeInt(nameLength);
    out.writeString(padded);
    out.closeOut();
  }

  /**
   * Maps a sample number to a bestScores slot: 0 up to baseValue and at most width - 1. With
   * baseValue 37 and width 123, sample 100 gives 63 and sample 200 gives 122.
   */
  public final int frameSlot(int sample) {
    int clamped;
    if (sample <= baseValue) {
      clamped = 0;
    } else {
      clamped = sample - baseValue;
    }
    if (clamped >= width) {
      clamped = width - 1;
    }
    return clamped;
  }

  /**
   * True outside one-success boards when the tier status captured by recordResult differs from the
   * current highest tier, or when any of the five unlocked flags is set.
   */
  public final boolean hasUnlocks() {
    int anyUnlocked = 0;
    int changed;
    if (value != highestTier(root.owner.game.frame.maxSize)) {
      changed = 1;
    } else {
      changed = 0;
    }
    // Once one flag is set, anyUnlocked stays 1 for the rest of the loop.
    for (int i = 0; i < 5; i++) {
      if (anyUnlocked == 0 && !unlocked[i]) {
        anyUnlocked = 0;
      } else {
        anyUnlocked = 1;
      }
    }
    int practice;
    if (root.owner.game.frame.successes == 1) {
      practice = 1;
    } else {
      practice = 0;
    }
    if (practice == 0 && (changed != 0 || anyUnlocked != 0)) {
      return true;
    }
    return false;
  }

  /**
   * Moves the buffer position forward by count; the 4 added and removed cancel, so skip(8) from 4
   * gives 12.
   */
  public final void skip(int count) {
    value = 4 + (value - 4 + count);
  }

  /**
   * Resets options, replays, profile and game to their defaults, then rewrites each save file
   * whose dirty flag is set and clears every flag. Options are written first, then replays, then
   * the game state, whose saveGame uses the freshly reset game and profile.
   */
  public final void writeDefaults() {
    BowlingScene scene = root.owner;
    scene.autoPlay = true;
    scene.options.resetFields();
    scene.replays.resetFields();
    scene.profile.release();
    scene.profile.resetAll();
    scene.replays.value = 0;
    scene.game.syncFromOptions();
    scene.game.resetGame();
    scene.game.frame.resumable = false;
    // dirty has one row. Column 1 is options, 2 is replays and 0 is game state, matching the
    // saveFileName indices used.
    for (int i = 0; i < 1; i++) {
      if (dirty[i][1]) {
        buffer[1] = (byte) i;
        saveOptions();
      }
    }
    for (int i = 0; i < 1; i++) {
      if (dirty[i][2]) {
        buffer[2] = (byte) i;
        // A fresh replay.bin body: ten empty 8-byte entries and ten trophy bytes, 90 in all.
        GameState out = new GameState(saveFileName(2, buffer[2]), (byte) 1, 90, 36);
        GameState replays = root.owner.replays;
        replays.resetFields();
        for (int k = 0; k < 10; k++) {
          replays.writeReplayEntry(out);
        }
        // Resetting again undoes the counter and flags that writeReplayEntry changed, so the
        // trophy bytes are written as zero.
        replays.resetFields();
        replays.writeTrophies(out);
        out.closeOut();
      }
    }
    for (int i = 0; i < 1; i++) {
      if (dirty[i][0]) {
        buffer[0] = (byte) i;
        saveGame();
      }
    }
    for (int i = 0; i < dirty.length; i++) {
      for (int j = 0; j < dirty[i].length; j++) {
        dirty[i][j] = false;
      }
    }
  }

  /**
   * Marks only the highest tier the score reaches; lower tiers keep what they held.
   */
  private void awardTier(int gameType, int score, int low, int mid, int high) {
    int base = gameType * 3;
    if (score >= low) {
      if (score >= mid) {
        if (score >= high) {
          unlockedAchv[base + 2] = true;
          return;
        }
        unlockedAchv[base + 1] = true;
        return;
      }
      unlockedAchv[base + 0] = true;
    }
  }

  /**
   * One byte per trophy flag, ten in all, the tail of replay.bin.
   */
  private void writeTrophies(DataStream out) {
    for (int i = 0; i < 10; i++) {
      int bit;
      if (flags[i]) {
        bit = 1;
      } else {
        bit = 0;
      }
      out.writeByte((byte) bit);
    }
  }

  /**
   * An index of 8 means no preset; otherwise resource child 17 + index supplies value and counter,
   * which dispatchNext passes to computePins as tint and lane.
   */
  public final void loadPreset() {
    if (8 != index) {
      GameState preset = (GameState) root.owner.resources.getChild(17 + index, true).get(0);
      value = preset.counts[0];
      counter = preset.counts[1];
    }
  }

  /**
   * Phase 15 is the replay preview loadReplay sets, result mode shows the replayed pins kept in
   * duration, and otherwise the board decides.
   */
  public final short currentPins() {
    if (15 == phase) return (short) counter;
    if (inResult) return (short) duration;
    return frame.currentPins();
  }

  /** Whether the game in state.bin can still be continued; the change is saved with the game. */
  public final void setResumable(boolean resumable) {
    root.owner.game.frame.resumable = resumable;
    needsRedraw = true;
  }

  public final void setReady(boolean on) {
    ready = on;
    root.owner.game.updateHistory();
  }

  /**
   * Integer mean of the stored totals, or 0 before any game: 3 games totalling 500 give 166.
   */
  public final int average(int gameType) {
    if (counts2[gameType] != 0) {
      return counts[gameType] / counts2[gameType];
    }
    return 0;
  }

  private int glyphAdvance(SkinNode sheet, byte ch, boolean first, boolean last, boolean trimLast) {
    int advance = 0;
    short[] glyphs = sheet.glyphs;
    int glyph = lookupCode(ch);
    if (ch != -1 && ch != 10 && glyph != 255) {
      // Each glyph has 8 shorts. The last character with trimLast uses slot 2, any other uses
      // slot 6. Slot 4 is added for every glyph except the first.
      int entry = glyph << 3;
      if (last && trimLast) {
        advance = glyphs[entry + 2];
      } else {
        advance = glyphs[entry + 6];
      }
      if (!first) {
        advance += glyphs[entry + 4];
      }
    }
    return advance;
  }

  private int lookupByteFlags(byte ch, boolean first, boolean last, boolean trimLast) {
    return ruleset.glyphAdvance(tiles, ch, first, last, trimLast);
  }

  public final int getSpin() {
    return currentThrow() & 0xff;
  }

  public final void applyOptionsHistory() {
    applySlots(root.owner.options.history);
  }

  /**
   * Vibrates only while ready is set; vibrate(0), as stopEffects calls it, stops vibration.
   */
  public final void vibrate(int millis) {
    if (ready) {
      Display.getDisplay(root.application).vibrate(millis);
      System.currentTimeMillis();
    }
  }

  public final int currentBall() {
    if (inResult) return bestCount;
    GameBoard board = frame;
    return board.players[board.current].cursor;
  }

  /**
   * Starts a new game: drops the old board, clears achievements 0 and 1 from the unlocked list,
   * records the sheet's starting score in its counter, builds a board from the chosen setup, and
   * starts the first turn through finishFrame.
   */
  public final void resetGame() {
    if (frame != null) {
      frame.releasePlayers();
      frame = null;
    }
    finishing = false;
    GameState profile = root.owner.profile;
    profile.unlocked[0] = false;
    profile.unlocked[1] = false;
    GameState sheet = profile.scoreSheet;
    // The score sheet saves counter, so the game's starting score is kept with it.
    sheet.counter = sheet.value;
    physics.prepareThrow(getPosition(), (short) 0);
    duration = 1023;
    bestCount = 0;
    strikeCount = 0;
    inResult = false;
    frame = newBoard(index, cursor, pinCount, counts, counts2, bestScores);
    phase = 0;
    // The packed throw holds the same four bytes the kind 26 constructor sets: position, aim and
    // spin 128 and power 255.
    value = -2130739072;
    finishFrame();
  }

  /**
   * Opens a kind 36 record buffer. Mode 0 loads the store's last record and checks its CRC,
   * leaving ready false when the record is missing or the checksum differs; modes 1 and 2 start an
   * empty buffer of capacity plus 4 bytes with the position just past the checksum slot.
   */
  private void initRecord(BlobNode name, byte openMode, int capacity, boolean create) {
    scratchBytes = new byte[4];
    this.saveType = openMode;
    index = -1;
    this.fileName = new BlobNode(name);
    switch (this.saveType) {
      case 0: {
        if (index < 0) {
          int size = 0;
          try {
            RecordStore store = RecordStore.openRecordStore(toJavaString(this.fileName), true);
            try {
              size = store.getRecordSize(store.getNextRecordID() - 1);
            } finally {
              store.closeRecordStore();
            }
          } catch (RecordStoreException ignored) {
          }
          index = size;
        }
        counter = index;
        buffer = new byte[counter];
        // Replaces the array allocated just above. The result is null when the store is empty or
        // cannot be opened, because reading record ID 0 throws and readOrWriteRecord then returns its
        // null argument.
        buffer = readOrWriteRecord(this.fileName, null, 0, false);
        int length;
        if (buffer == null) {
          length = -1;
        } else {
          // counter, index and duration take the record's length, duration being the end of data
          // that crc32 and writeFrom rely on; value 4 places reads after the checksum.
          counter = buffer.length;
          index = counter;
          length = counter;
          duration = length;
          value = 4;
        }
        if (length == -1) {
          ready = false;
          return;
        }
        // The first four bytes hold a CRC-32 of the rest of the record.
        int checksum = (int) crc32(buffer, 4, duration - 4);
        // readInt reads at value, so the position moves to 0 to read the stored checksum and back
        // to 4 afterwards.
        value = 0;
        int stored = readInt();
        value = 4;
        boolean valid;
        if (checksum == stored) {
          valid = true;
        } else {
          valid = false;
        }
        ready = valid;
        return;
      }
      case 1:
      case 2:
        counter = capacity + 4;
        buffer = new byte[counter];
        index = 4;
        value = 4;
        duration = 4;
        ready = true;
        break;
      default:
        break;
    }
  }

  /**
   * Adds the slot table's entry for this bonus id and the current bracket, keeps the result within
   * 0..1000 and returns the change actually made. Example: value 990 (bracket 2) and a table entry
   * of 25 give 1000 and return 10.
   */
  private int applyBonus(int bonus) {
    int before = this.value;
    GameState table = this.slot;
    int slotIndex = bonus * 3 + getBracket();
    int raised = before + table.counts[slotIndex];
    int capped = 1000;
    if (raised < 1000) {
      capped = raised;
    }
    int clamped = 0;
    if (capped > 0) {
      clamped = capped;
    }
    this.value = clamped;
    return this.value - before;
  }

  /**
   * With cursor 1 both entries copy options.deltas. Otherwise counts2[1] becomes a random value
   * other than counts2[0]: 3..5 when counts[1] is 0..3, 6..8 for other values, or 0 when counts[1]
   * is 8.
   */
  public final void pickBalls() {
    GameState options = root.owner.options;
    if (1 == cursor) {
      for (int i = 0; i < 2; i++) {
        counts2[i] = options.deltas[i];
      }
      return;
    }
    counts2[0] = options.pinCount;
    if (8 != counts[1]) {
      int opponent = counts[1];
      int low;
      if (opponent >= 0 && opponent <= 3) {
        low = 1;
      } else {
        low = 0;
      }
      int lowest;
      if (low != 0) {
        lowest = 3;
      } else {
        lowest = 6;
      }
      int highest;
      if (low != 0) {
        highest = 5;
      } else {
        highest = 8;
      }
      counts2[1] = randomExcluding((short) lowest, (short) highest, (short) counts2[0]);
      return;
    }
    counts2[1] = 0;
  }

  /**
   * Copies count bytes from the multi-part stream into dest from offset, opening the next part
   * whenever the current one is used up; counter is that part's size and cursor the bytes already
   * taken from it.
   */
  public final int readStream(byte[] dest, int offset, int count) {
    int remaining = count;
    int end = offset + count;
    do {
      int available = counter - cursor;
      if (available <= 0) {
        closeStream();
        index++;
        loadStream(index);
        available = counter;
      }
      int chunk = available;
      if (remaining < available) {
        chunk = remaining;
      }
      read: {
        try {
          int done = 0;
          do {
            // The dest index end - remaining + done continues after what earlier chunks wrote.
            done += stream.read(dest, end - remaining + done, chunk - done);
            if (done == chunk) {
              break read;
            }
          } while (done >= 0);
          throw new IOException();
        } catch (Exception exception) {
        }
      }
      cursor += chunk;
      remaining -= chunk;
    } while (remaining > 0);
    // Returns the requested count whatever the stream delivered.
    return count;
  }

  /**
   * Applies data row part * 5 + choice to sprite part, matching the five data rows per sprite that
   * loadAssets fills, then activates the button.
   */
  private void applyPart(byte button, byte part, byte choice) {
    sprites[part].applyData(data[part * 5 + choice]);
    images[button].activate();
  }

  /**
   * Stores the character in cursor and picks an opponent 0..7 other than it into the three option
   * fields that updateCounts reads for counts[1]; the game then refreshes its counts.
   */
  public final void selectCharacter(int character) {
    this.cursor = character;
    short opponent = randomExcluding((short) 0, (short) 7, (short) character);
    value = opponent;
    baseValue = opponent;
    strikesRun = opponent;
    root.owner.game.updateCounts();
  }

  /**
   * Reads everything after the leading duration byte that save's default branch writes, in the
   * same order.
   */
  public final void readPlayer(DataStream in, int gameType) {
    setPlayType(gameType);
    strikeCount = in.readByte();
    fileName = null;
    fileName = new BlobNode(wrapString("").concat(new BlobNode(strikeCount)));
    cursor = in.readByte();
    value = in.readByte();
    frame.load(in);
    lastMove = in.readShort();
    fadeLevel = in.readShort();
    index = in.readByte();
  }

  /**
   * In phase 6 the throw is generated: the lanes object computes a packed throw from the pins and
   * the player's counter and value, and the ball goes at once when finishing is set. Other phases
   * prepare the throw and send event 4 for phase 1 or event 2 otherwise.
   */
  private void dispatchNext() {
    if (6 == phase) {
      GameState player = currentPlayer();
      short mask = currentPins();
      int playerCounter = player.counter;
      int playerValue = player.value;
      this.value = root.owner.lanes.computePins(mask, playerCounter, playerValue, -1);
      if (finishing) {
        nextFrame();
        return;
      }
      root.owner.dispatchEvent(18, 0);
      return;
    }
    physics.prepareThrow(getPosition(), currentPins());
    if (1 == phase) {
      root.owner.dispatchEvent(4, 0);
      return;
    }
    root.owner.dispatchEvent(2, 0);
  }

  /** Stores the ball's position for the next sample and, when due, every pin's position and orientation. */
  public final void recordSample() {
    // savedAt and index both count samples; index is the sample being written, 0 on the first call
    // after resetFields sets it to -1.
    savedAt++;
    index++;
    Player ball = physics.ball;
    // The ball path takes three ints per sample in counts.
    int ballAt = index * 3;
    int[] path = this.counts;
    ball.getWorldPoint(tempPoint, scratch);
    path[ballAt + 0] = tempPoint.posX;
    path[ballAt + 1] = tempPoint.posY;
    path[ballAt + 2] = tempPoint.posZ;
    // 500000 marks a moment not yet seen; bestCount, phase and peak each take the first sample
    // index at which their condition holds.
    if (ball.pos.posZ < ball.constants.index && bestCount == 500000) {
      bestCount = index;
    }
    if (ball.pos.posY < ball.constants.baseValue && phase == 500000) {
      phase = index;
    }
    if (physics.airborne && peak == 500000) {
      peak = index;
    }
    // Pins are stored at sample 0 and from sample value onward; pinSampleOffset puts both sample 0
    // and sample value in slot 0, the later one overwriting.
    if (index >= value || index == 0) {
      for (int j = 0; j < 10; j++) {
        Player pin = physics.pins[j];
        int pinAt = pinSampleOffset(j, index);
        int[] pinPath = this.counts2;
        pin.getWorldPoint(tempPoint, scratch);
        pinPath[pinAt + 0] = tempPoint.posX;
        pinPath[pinAt + 1] = tempPoint.posY;
        pinPath[pinAt + 2] = tempPoint.posZ;
        // orientation and cursorPos are the same node, so the angles computed below land in
        // cursorPos.
        SceneNode orientation = this.cursorPos;
        scratch.rotateInto(this.cursorPos, 16);
        int x = this.cursorPos.posX;
        int y = this.cursorPos.posY;
        int z = this.cursorPos.posZ;
        // length is the horizontal length of the axis vector, sqrt(x^2 + z^2) in 16.16; at 10
        // units or less both angles are 0.
        int length = sqrtShifted(16, (int) ((long) x * x >> 16) + (int) ((long) z * z >> 16));
        if (length > 10) {
          // Tilt is pi/2 minus atan(y / length), 205887 being pi in 16.16, so an axis lying flat
          // (y 0) gets pi/2.
          orientation.posZ = (205887 >> 1) - fixedAtan(16, (int) (((long) y << 16) / length));
          int absX;
          if (x < 0) {
            absX = -x;
          } else {
            absX = x;
          }
          int heading;
          // Heading is the angle of (x, z) around the vertical in 0..2pi: atan(|z| / |x|) is moved
          // into the right quadrant, and a near-zero x gives pi/2 (102944) for z at or below 0 and
          // 3pi/2 (308831) otherwise.
          if (absX > 10) {
            int absZ;
            if (z < 0) {
              absZ = -z;
            } else {
              absZ = z;
            }
            heading = fixedAtan(16, (int) (((long) absZ << 16) / absX));
            if (heading < 0) {
              heading = -heading;
            }
            if (x <= 0 || z > 0) {
              if (x < 0 && z <= 0) {
                heading = 205887 - heading;
              } else if (x < 0 && z >= 0) {
                heading = 205887 + heading;
              } else {
                heading = 411775 - heading;
              }
            }
          } else if (z <= 0) {
            heading = 102944;
          } else {
            heading = 308831;
          }
          orientation.posY = heading;
        } else {
          orientation.posZ = 0;
          orientation.posY = 0;
        }
        orientation.posX = 0;
        // Slots 3 and 4 keep heading and tilt; getSample restores them with a zero x angle.
        pinPath[pinAt + 3] = this.cursorPos.posY;
        pinPath[pinAt + 4] = this.cursorPos.posZ;
      }
    }
    // The running strikesRun total is stored in this sample's frameSlot entry and restarted.
    bestScores[frameSlot(index)] = strikesRun;
    strikesRun = 0;
  }

  /**
   * Scores one ball on this player's board by board kind: kind 10 through the per-ball scorers,
   * kind 6 with its own frame logic, kind 9 as racks with up to three tries, and any other kind
   * only by setting lastResult. previousMask is the mask before this ball, read from lastMove.
   */
  private void processRoll(short mask, boolean hit, boolean foul) {
    GameBoard board = frame;
    short previousMask = lastMove;
    int before = countBits(previousMask);
    int after = countBits(mask);
    int knocked;
    // knocked is the count this ball knocked: set bits now minus set bits before, with a foul
    // counting as 0. Example: 3 bits before and 7 now give 4.
    if (foul) {
      knocked = 0;
    } else {
      knocked = after - before;
    }
    boolean validPattern = isValidPattern(mask);
    byte boardKind = board.kind;
    if (boardKind != 10) {
      // Kind 6, first ball: ten down is a strike (mark 10) that closes the frame at once; anything
      // else records the count, or mark 12 for a foul, and sets lastResult by foul, gutter,
      // pattern or no pins.
      if (boardKind == 6) {
        board.lastResult = 0;
        if (board.ballInFrame == 0) {
          if (knocked == 10) {
            board.countStrike();
            board.setSlot(10);
            board.lastBallInFrame = board.ballInFrame;
            board.lastFrameIndex = board.frameIndex;
            board.frameIndex++;
            board.scoreSurvivalFrame(true);
            return;
          }
          board.strikeRun = 0;
          if (foul) {
            board.lastResult = 1;
            board.setSlot(12);
          } else {
            if (hit) {
              board.lastResult = 2;
            } else if (validPattern) {
              board.lastResult = 11;
            } else if (knocked == 0) {
              board.lastResult = 10;
            }
            board.setSlot(knocked);
          }
          board.lastBallInFrame = board.ballInFrame;
          board.ballInFrame++;
          return;
        }
        // Second ball: if it makes up ten with the first ball's count it is a spare (mark 11) and
        // the next frame starts; otherwise the frame ends and the board is finished.
        if (board.pinsAt(board.frameIndex, board.ballInFrame - 1) + knocked == 10) {
          board.classifySpare(previousMask);
          board.setSlot(11);
          board.lastFrameIndex = board.frameIndex;
          board.frameIndex++;
          board.lastBallInFrame = board.ballInFrame;
          board.ballInFrame = 0;
        } else {
          if (foul) {
            board.lastResult = 1;
            board.setSlot(12);
          } else {
            if (hit) {
              board.lastResult = 2;
            } else if (knocked == 0) {
              board.lastResult = 10;
            }
            board.setSlot(knocked);
          }
          board.finished = true;
        }
        board.scoreSurvivalFrame(false);
        return;
      }
      // Kinds other than 10, 6 and 9 only set lastResult: 3 for ten down with one ball, the spare
      // class when the earlier and new pins total ten, then 1 for a foul, 2 for the gutter, 11 for
      // a pattern on a first ball and 10 for no pins.
      if (boardKind != 9) {
        board.lastResult = 0;
        if (knocked == 10) {
          board.lastResult = 3;
          return;
        }
        if (countBits(previousMask) + knocked == 10) {
          board.classifySpare(previousMask);
          return;
        }
        if (foul) {
          board.lastResult = 1;
          return;
        }
        if (hit) {
          board.lastResult = 2;
          return;
        }
        if (previousMask == 0 && validPattern) {
          board.lastResult = 11;
          return;
        }
        if (knocked == 0) {
          board.lastResult = 10;
        }
      } else {
        board.lastResult = 0;
        // left is the pins still standing when this rack began, since set bits count as down.
        int left = 10 - countBits(board.rackStartPins());
        // size keeps the try count from before this ball. successes returns to 0 when the
        // pins are cleared, so reaching 3 means three misses in a row.
        board.size = board.successes;
        board.successes++;
        // A rack is cleared when a ball without a foul knocks exactly the pins left.
        if (!foul && left - knocked == 0) {
          board.classifySpare(previousMask);
          board.setSlot(11);
          // Points depend on the rack number and the try, and successes has just been raised, so a
          // first-try clear passes 1.
          board.addToTotal(board.maxSize, board.pointsFor(board.maxSize, board.successes));
          switch (board.successes - 1) {
            case 0:
              board.clearedOnTry[0]++;
              break;
            case 1:
              board.clearedOnTry[1]++;
              break;
            case 2:
              board.clearedOnTry[2]++;
              break;
            default:
              break;
          }
          // A clear resets the try count and moves to the next rack; the board finishes after the
          // thirteenth.
          board.successes = 0;
          board.maxSize++;
          if (board.maxSize == 13) {
            board.finished = true;
          } else {
            board.lastFrameIndex = board.frameIndex;
            board.frameIndex++;
          }
        } else if (foul) {
          board.lastResult = 1;
        } else if (hit) {
          board.lastResult = 2;
        } else if (knocked == 0) {
          board.lastResult = 10;
        }
        if (board.successes == 3) {
          board.finished = true;
          return;
        }
      }
    } else {
      // Kind 10 picks the scorer by ball index; a gutter ball then breaks the strike run and sets
      // lastResult to 2.
      board.lastResult = 0;
      if (board.ballInFrame == 0) {
        board.scoreFirstBall(knocked, foul, validPattern);
      } else if (board.ballInFrame == 1) {
        board.scoreSecondBall(previousMask, knocked, foul, validPattern);
      } else if (board.ballInFrame == 2) {
        board.scoreThirdBall(previousMask, knocked, foul);
      }
      if (hit) {
        board.strikeRun = 0;
        board.lastResult = 2;
        return;
      }
    }
  }

  public final void setSpin(int low) {
    // low must be 0..255; higher bits would overwrite the other bytes.
    value = value & ~0xff | low;
  }

  /**
   * Moves the throw set-up one step. A foul in phase 2 copies the position byte into the aim byte,
   * sets the spin to 128 and rolls at once; phase 4 launches the ball; other phases advance by
   * one. The event sent then follows the phase reached, with event 8 past phase 4 unless the throw
   * is a foul.
   */
  public final void advancePhase() {
    if (2 == phase && isFoul()) {
      // Shifting the position byte down by 16 bits puts it in the aim byte.
      value = ((currentThrow() & ~0xffffff) >> 24 & 0xff) << 8 | value & ~0xff00;
      setSpin(128);
      root.owner.dispatchEvent(6, 2);
      root.owner.dispatchEvent(8, 0);
      rollBall();
    } else if (4 == phase) {
      nextFrame();
    } else {
      phase++;
    }
    switch (phase) {
      case 1:
        root.owner.dispatchEvent(4, 0);
        return;
      case 2:
        root.owner.dispatchEvent(5, 0);
        return;
      case 3:
        root.owner.dispatchEvent(6, 0);
        return;
      case 4:
        root.owner.dispatchEvent(7, 0);
        return;
      default:
        if (!isFoul()) {
          root.owner.dispatchEvent(8, 0);
        }
        return;
    }
  }

  public final boolean isFoul() {
    // A foul once the second byte, the power, reaches 240.
    if ((currentThrow() & 0xff0000) >> 16 >= 240) return true;
    return false;
  }

  /** Returns the drawn width of the text, ignoring unprintable characters at its end. */
  public final int textWidth(BlobNode text, int start, int count, boolean trimLast) {
    // Measures glyph advances after dropping unprintable characters from the end.
    GameState rules = this.ruleset;
    SkinNode sheet = this.tiles;
    int remaining = count;
    int total = 0;
    int position = start;
    // A negative count measures up to the terminating zero.
    if (count < 0) {
      remaining = cStringLength(text.bytes) - start;
    }
    if (remaining > 0) {
      boolean first = true;
      byte lastChar;
      // Trailing newlines, -1 bytes and codes without a glyph are dropped from the count, so the
      // last visible glyph gets the trimmed advance.
      do {
        lastChar = text.bytes[start + remaining - 1];
      } while ((lastChar == -1 || lastChar == 10 || rules.lookupCode(lastChar) == 255) && --remaining > 0);
      while (remaining-- > 0) {
        byte ch = text.bytes[position++];
        boolean last;
        if (remaining <= 0) {
          last = true;
        } else {
          last = false;
        }
        total += rules.glyphAdvance(sheet, ch, first, last, trimLast);
        first = false;
      }
    }
    return total;
  }

  public final void saveReplay() {
    byte[] bytes = new byte[90];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = 0;
    }
    // Only the ten entries (80 bytes) are kept from the current file; writeTrophies builds the
    // trophy bytes again from flags.
    GameState in = new GameState(saveFileName(2, buffer[2]), (byte) 0, 36);
    in.skip(0);
    for (int i = 0; i < 80; i++) {
      bytes[i] = in.readByte();
    }
    in.closeOut();
    GameState out = new GameState(saveFileName(2, buffer[2]), (byte) 1, 90, 36);
    GameState replays = root.owner.replays;
    // Entries before and after the one at replays.counter are copied back. That entry is rewritten
    // by writeReplayEntry from the replays mode and the game's current fields, which also marks flags
    // and advances counter.
    int entryStart = 0 + 8 * root.owner.replays.counter;
    for (int i = 0; i < entryStart; i++) {
      out.writeByte(bytes[i]);
    }
    replays.writeReplayEntry(out);
    for (int i = entryStart + 8; i < 80; i++) {
      out.writeByte(bytes[i]);
    }
    replays.writeTrophies(out);
    out.closeOut();
  }

  /**
   * Steps value through 0..9 with wrap-around: back from 0 gives 9, forward from 9 gives 0.
   */
  public final void cycleValue(boolean back) {
    if (back) {
      value--;
      if (-1 == value) {
        value = 9;
        return;
      }
    } else {
      value++;
      if (10 == value) {
        value = 0;
      }
    }
  }

  /**
   * Opens the replay file once as a kind 47 multi-part stream and reads its header counts; later
   * calls keep the open one.
   */
  public final void openReplay() {
    if (replay != null) {
      return;
    }
    replay = new GameState(fileName, 47);
    readCounts();
  }

  /**
   * Builds an empty board for the game type; types outside 0..4 leave frame null.
   */
  public final void setPlayType(int gameType) {
    if (frame != null) {
      frame = null;
    }
    if (gameType != 0 && 4 != gameType) {
      if (1 == gameType) {
        frame = new GameBoard(9);
        return;
      }
      if (2 == gameType) {
        frame = new GameBoard(6);
        return;
      }
      if (3 == gameType) {
        frame = new GameBoard(2);
      }
      return;
    }
    frame = new GameBoard(10);
  }

  /**
   * Turning on sets fadeLevel to 191 only when it is 0, so a level already set is kept; turning
   * off clears it.
   */
  public final void setFade(boolean on) {
    if (on) {
      int active;
      if (fadeLevel != 0) {
        active = 1;
      } else {
        active = 0;
      }
      if (active == 0) {
        fadeLevel = 191;
        return;
      }
    }
    if (!on && fadeLevel != 0) {
      fadeLevel = 0;
    }
  }

  /**
   * counter becomes the number of leading set flags up to the first unset one: true, true, false
   * gives 2.
   */
  public final void countTrophies() {
    int i;
    for (i = 0; i < 10 && flags[i]; i++) {
    }
    counter = i;
  }

  /**
   * Restores the phase advanceTurn saved, or 9 on a one-success board, and carries on through
   * dispatchNext.
   */
  public final void resume() {
    phase = savedAt;
    if (frame.successes == 1) {
      phase = 9;
    }
    dispatchNext();
  }

  /**
   * Builds an object of the given kind, allocating only the fields that kind uses; kinds without a
   * case keep every field at its default.
   */
  public GameState(int type) {
    kind = (byte) type;
    switch (type) {
      // Kind 0 holds the options: -1 in counts2, deltas, bonusMul and counts marks unset, colors
      // and bestScores start at 1, and history is a kind 10 holder of two bytes; resetFields
      // restores the same values.
      case 0:
        counts2 = null;
        deltas = null;
        colors = null;
        bonusMul = null;
        counts = null;
        bestScores = null;
        fadeLevel = 191;
        needsRedraw = true;
        better = true;
        counter = 0;
        phase = 0;
        strikeCount = 0;
        value = 0;
        baseValue = 0;
        strikesRun = 0;
        cursor = 8;
        duration = 0;
        savedAt = 0;
        index = -1;
        pinCount = 0;
        counts2 = new int[2];
        deltas = new int[2];
        colors = new int[2];
        for (int i = 0; i < 2; i++) {
          counts2[i] = -1;
          deltas[i] = -1;
          colors[i] = 1;
        }
        bonusMul = new int[2];
        counts = new int[2];
        bestScores = new int[2];
        for (int i = 0; i < 2; i++) {
          bonusMul[i] = -1;
          counts[i] = -1;
          bestScores[i] = 1;
        }
        history = new GameState(10);
        fileName = wrapString("");
        return;
      case 1:
        queue = new Vector(0, 32);
        return;
      case 3:
        initPlayers(7);
        return;
      case 4:
        cursorPos = new SceneNode(emptyVector(), 6);
        tempPoint = new SceneNode(emptyVector(), 6);
        return;
      case 8:
        cursorPos = new SceneNode(6);
        tempPoint = new SceneNode(6);
        return;
      case 9:
        counts = null;
        return;
      case 10:
        buffer = new byte[2];
        clearCharBuf();
        return;
      case 13:
        initPlayers(9);
        return;
      // Kind 15 holds the tables loadAssets fills: 4 lane colours, 41 patterns with 2 colours
      // each, 680 shapes with 2 tints by 2 variants (2720 colours), and the 117-entry per-rack
      // spread table.
      case 15:
        counts = new int[4];
        colors = new int[82];
        bestScores = new int[2720];
        deltas = new int[3];
        bonusMul = new int[3];
        bonusTable = new int[117];
        bonusCounts = new int[9];
        bonusPercent = new int[9];
        counts2 = new int[9];
        patternTable = new short[41];
        shapes = new short[680];
        return;
      // Kind 16 is the current date and time from the device clock, laid out as dayNumber reads
      // it: year, month, day, hour, minute, second.
      case 16: {
        counts = new int[6];
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1.
        counts[1] = calendar.get(Calendar.MONTH) + 1;
        counts[2] = calendar.get(Calendar.DAY_OF_MONTH);
        counts[0] = calendar.get(Calendar.YEAR);
        counts[3] = calendar.get(Calendar.HOUR_OF_DAY);
        counts[4] = calendar.get(Calendar.MINUTE);
        counts[5] = calendar.get(Calendar.SECOND);
        return;
      }
      case 17:
        audio = new SoundBank();
        return;
      case 18:
        initPlayers(12);
        return;
      // Kind 19 tracks ten replay entries: flags marks used entries, mode 3 stands for an empty
      // entry, and counter stays -1 until resetFields sets 0.
      case 19:
        flags = new boolean[10];
        mode = 3;
        saveType = 3;
        counter = -1;
        return;
      // Kind 22 is the profile: best, games and total for three types, five recent scores per
      // type, nine tier flags and five achievements.
      case 22:
        bestScores = new int[3];
        counts2 = new int[3];
        counts = new int[3];
        deltas = new int[15];
        unlockedAchv = new boolean[9];
        flags = new boolean[5];
        unlocked = new boolean[5];
        resetAll();
        return;
      case 23:
        initPlayers(5);
        return;
      case 24:
        initPlayers(8);
        return;
      case 26:
        counts = null;
        counts2 = null;
        bestScores = null;
        // Kind 26 is the game: phases start at 16, 1023 in duration and counter stands for all ten
        // pins, and the packed throw starts with position, aim and spin at 128 and power at 255.
        phase = 16;
        savedAt = 16;
        cursor = 0;
        index = 0;
        pinCount = 1;
        bestCount = 0;
        duration = 1023;
        counter = 1023;
        counts = new int[2];
        counts2 = new int[2];
        bestScores = new int[2];
        for (int i = 0; i < 2; i++) {
          counts[i] = 0;
          counts2[i] = 0;
          bestScores[i] = 1;
        }
        value = value & 0xffffff | 0x80000000;
        value = value & ~0xff0000 | 0xff0000;
        value = value & ~0xff00 | 0x8000;
        setSpin(128);
        physics = new Player(5);
        return;
      case 28:
        shapes = null;
        return;
      case 30:
        initPlayers(6);
        return;
      // Kind 31 is the save data: three slot numbers, one per save file, and the dirty row that
      // writeDefaults reads.
      case 31:
        buffer = new byte[3];
        dirty = new boolean[1][3];
        for (int i = 0; i < dirty.length; i++) {
          for (int j = 0; j < dirty[i].length; j++) {
            dirty[i][j] = false;
          }
        }
        return;
      case 33:
        initCounters(1);
        counter = 2;
        return;
      case 34:
        loader = new Resources();
        loader.owner = this;
        return;
      case 37:
        flags = new boolean[4];
        counts = new int[4];
        return;
      case 39:
        initPlayers(10);
        return;
      case 40:
        tick = 0;
        bestCount = 65536;
        stepCount = 10;
        tempPoint = new SceneNode(emptyVector(), 6);
        cursorPos = new SceneNode(new SceneNode(0, -642908, 0, 6), 6);
        savedAt = 6554;
        hookAmount = -32506;
        baseValue = -1311;
        laneAngle = -1255427;
        counter = 98;
        strikeCount = 393216;
        startOffset = 0;
        rollSpeed = 69075;
        duration = -1255427;
        strikesRun = 65143;
        ballSize = 33;
        phase = 196608;
        value = 9830;
        width = -26214400;
        peak = -393216;
        pinSize = 34;
        cursor = 9568;
        index = -1255427;
        pinCount = -759038;
        scale = -938842;
        bounce = 4588;
        sampleCount = 1310720;
        return;
      case 41:
        tempPoint = new SceneNode(emptyVector(), 6);
        cursorPos = new SceneNode(emptyVector(), 6);
        return;
      case 42:
        initPlayers(11);
        return;
      // Registers itself as root's menu state before creating its single kind 17 sound child.
      case 43: {
        children = null;
        input = new InputQueue();
        root.menuState = this;
        GameState[] list = new GameState[1];
        for (int i = 0; i < 1; i++) {
          list[i] = new GameState(17);
        }
        children = list;
        return;
      }
      // The score sheet takes its bonus table, average thresholds and leader scores from resource
      // child 25, entries 31, 30 and 29; each is indexed by row * 3 + bracket.
      case 44: {
        needsRedraw = true;
        SceneNode node = root.owner.resources.getChild(25, true);
        slot = (GameState) node.get(31);
        averages = (GameState) node.get(30);
        leader = (GameState) node.get(29);
        return;
      }
      case 48:
        counter = 0;
        value = 0;
        cursorPos = new SceneNode(6);
        auxPoint = new SceneNode(6);
        tempPoint = new SceneNode(6);
        return;
      case 49:
        loader = new Resources();
        loader.owner = this;
        return;
      default:
        return;
    }
  }

  /**
   * Any kind but 29 opens a resource file as a multi-part stream: the first part starts with two
   * ints, the part size and the total size, from which counter, value and duration are set. Kind
   * 29 opens a replay through openReplay instead.
   */
  public GameState(BlobNode name, int type) {
    kind = (byte) type;
    if (type != 29) {
      buffer = new byte[4];
      fileName = new BlobNode();
      fileName.set(singleCharText((byte) 47).concat(name).concat(singleCharText((byte) 46)));
      loadStream(0);
      if (stream != null) {
        // counter gets a provisional 4096-byte part size so the eight header bytes can be read
        // without opening another part.
        value = 4096;
        counter = value;
        int partSize = readInt();
        int totalSize = readInt();
        cursor += 8;
        // A part size of 0, or one above the total, means the file is a single part.
        if (partSize == 0 || totalSize < partSize) {
          partSize = totalSize;
        }
        counter = partSize;
        value = totalSize;
        duration = partSize;
        // seekTo(0) reopens part 0 from its first byte, so later positions count from the start of
        // the file, header included.
        seekTo(0);
      }
      return;
    }
    counts = null;
    fileName = new BlobNode(name);
    openReplay();
  }

  /**
   * Kind 33 looks its name up in the resource child selected by resources.posZ, at a base fixed
   * per child plus index; other kinds return fileName.
   */
  public final BlobNode getName() {
    if (kind != 33) {
      return fileName;
    }
    SceneNode resources = root.owner.resources;
    int base = -1;
    int current = resources.posZ;
    SceneNode strings = resources.getChild(current, true);
    if (current == 30) {
      base = 25;
    }
    if (current == 50) {
      base = 253;
    }
    if (current == 45) {
      base = 18;
    }
    if (current == 36) {
      base = 22;
    }
    return (BlobNode) strings.get(base + index);
  }

  /**
   * Kind 17 plays its sound bank; other kinds stop vibration.
   */
  public final void stopEffects() {
    if (kind != 17) {
      vibrate(0);
      return;
    }
    audio.play();
  }

  /**
   * Record buffer with a chosen capacity; mode 0 reads and modes 1 and 2 write.
   */
  private GameState(BlobNode name, byte openMode, int capacity, int type) {
    kind = (byte) type;
    initRecord(name, openMode, capacity, true);
  }

  /**
   * Builds a throw recorder for the physics world, sampled once per interval: counts holds 480
   * ints (160 ball samples of x, y, z), counts2 6150 ints (123 pin slots of 50) and bestScores 123
   * per-sample slots.
   */
  public GameState(int interval, Player world, int type) {
    kind = (byte) type;
    counts = null;
    counts2 = null;
    bestScores = null;
    physics = world;
    strikeCount = 6150;
    sampleCount = 480;
    width = 123;
    this.scale = interval;
    // Converts interval thousandths to 16.16; interval = 40 gives 2621.
    counter = (interval << 16) / 1000;
    duration = 0;
    pinCount = 0;
    baseValue = 37;
    // 500000 marks first-event samples not yet seen, and value 37 is the sample from which pin
    // positions are kept.
    peak = 500000;
    bestCount = 500000;
    phase = 500000;
    index = -1;
    cursor = -1;
    value = 37;
    strikesRun = 0;
    scratch = new SceneNode(5);
    cursorPos = new SceneNode(6);
    tempPoint = new SceneNode(6);
    bestScores = newIntArray(width);
    counts2 = newIntArray(strikeCount);
    counts = newIntArray(sampleCount);
  }

  /**
   * Record buffer with the default capacity of 1024 bytes.
   */
  public GameState(BlobNode name, byte openMode, int type) {
    kind = (byte) type;
    initRecord(name, openMode, 1024, true);
  }

  /**
   * Kind 4 places the cursor with cursorPos and aims it with tempPoint; other kinds swap the two
   * and act only while the overlay is enabled.
   */
  public final void updateOverlay() {
    if (kind != 4) {
      if (overlay.enabled) {
        placeCursor(tempPoint);
        aimCursor(cursorPos);
      }
      return;
    }
    placeCursor(cursorPos);
    aimCursor(tempPoint);
  }

  /**
   * Builds a player with duration 1 and value 2, then takes throw settings from a preset unless
   * the character index is 8.
   */
  public GameState(int number, int character, int ball, int gameType, int type) {
    kind = (byte) type;
    initFrom(number, 1, character, ball, 2, gameType);
    counter = 2;
    loadPreset();
  }

  public final void applySlots(GameState history) {
    applyPart((byte) 1, (byte) 0, history.buffer[0]);
    applyPart((byte) 2, (byte) 1, history.buffer[1]);
  }

  /**
   * True for a ball by a player whose duration is not 1, outside index 3, with all ten pins down
   * and neither foul nor gutter.
   */
  private boolean isSpareFrame(GameState player, short mask, boolean hit, boolean foul) {
    int twoPlayer;
    if (1 == player.duration) {
      twoPlayer = 0;
    } else {
      twoPlayer = 1;
    }
    if (twoPlayer != 0 && index != 3 && countBits(mask) == 10 && !foul && !hit) {
      return true;
    }
    return false;
  }

  public final GameState getPlayerAt(int cell) {
    return frame.players[cell];
  }

  public final GameState currentPlayer() {
    GameBoard board = frame;
    return board.players[board.current];
  }

  /**
   * Both singletons are created on first use and kept on root.
   */
  public static GameState getMenuState() {
    if (root.menuState == null) {
      root.menuState = new GameState(43);
    }
    return root.menuState;
  }

  public static GameState getShared() {
    if (root.sharedState == null) {
      root.sharedState = new GameState(12);
    }
    return root.sharedState;
  }

  /** Day count of the stored date, used to measure the days between two visits. */
  private static int dayNumber(GameState date) {
    // Reads counts[1] as the month, counts[0] as the year and counts[2] as the day.
    int month = date.counts[1];
    int shiftedMonth = month;
    int year = date.counts[0];
    int shiftedYear = year;
    // January and February count as months 13 and 14 of the previous year, so the leap day comes
    // last.
    if (month < 3) {
      shiftedMonth = month + 12;
      shiftedYear = year - 1;
    }
    // (153 * month - 457) / 5 gives the days before the month counted from March: month 4 gives
    // (612 - 457) / 5 = 31.
    return date.counts[2] + (153 * shiftedMonth - 457) / 5 + 365 * shiftedYear + shiftedYear / 4 + 1721116;
  }

  /**
   * Kind 36 reads from the buffer at value; kind 47 reads one byte from the current part, opening
   * the next part when this one is used up; other kinds defer to DataStream.
   */
  public final byte readByte() {
    byte type = kind;
    if (type != 36) {
      if (type != 47) {
        return super.readByte();
      }
      if (cursor >= counter) {
        closeStream();
        index++;
        loadStream(index);
      }
      byte[] bytes = buffer;
      read: {
        try {
          int count;
          do {
            count = stream.read(bytes, 0, 1);
            if (count >= 1) {
              break read;
            }
          } while (count >= 0);
          throw new IOException();
        } catch (Exception exception) {
        }
      }
      cursor++;
      return bytes[0];
    }
    return buffer[value++];
  }

  /**
   * Both the buffer and stream forms are big-endian.
   */
  public final int readInt() {
    byte type = kind;
    if (type != 36) {
      if (type != 47) {
        return super.readInt();
      }
      byte[] bytes = buffer;
      readStream(bytes, 0, 4);
      return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }
    byte[] bytes = buffer;
    int at = this.value;
    int result = (bytes[at] & 0xff) << 24 | (bytes[at + 1] & 0xff) << 16 | (bytes[at + 2] & 0xff) << 8 | bytes[at + 3] & 0xff;
    this.value += 4;
    return result;
  }

  public final int glyphWidth(byte ch, boolean first, boolean last) {
    return lookupByteFlags(ch, first, last, true);
  }

  /**
   * Kinds 33 and 35 set up counters with size as the play type, kind 51 keeps only the shape rows
   * and the resource index, and every other kind goes through initPlayers.
   */
  public GameState(int size, int type) {
    kind = (byte) type;
    if (type != 35 && type != 33) {
      if (type != 51) {
        initPlayers(size);
        return;
      }
      shapeTable = new short[10][];
      this.counter = size;
      return;
    }
    initCounters(size);
  }

  /**
   * Reads this kind's data from node: kind 9 a count and that many ints into counts, kind 2 a font
   * with its character-to-glyph map, and other kinds a length-prefixed byte block for the loader.
   */
  public final void bind(SceneNode node) {
    if (kind != 9) {
      if (kind != 2) {
        this.loader.data = node.readBytes(node.readInt());
        return;
      }
      this.ruleset = (GameState) node.readObject((short) 16, false, false);
      tiles = (SkinNode) node.readObject((short) 6, true, false);
      saveType = node.readByte();
      // glyphs is the rule set's patternTable; each glyph takes 8 shorts with its character code
      // in the last.
      tiles.glyphs = this.ruleset.patternTable;
      short[] glyphs = tiles.glyphs;
      int glyphCount = tiles.glyphCount();
      GameState rules = this.ruleset;
      // Build the character-to-glyph map once per rule set.
      if (rules.shapes[2] == 0) {
        // The map covers codes from the first glyph's code to the last glyph's, so glyphs are
        // taken in code order; codes in between without a glyph stay -1.
        int first = glyphs[7] & 0xff;
        int last = glyphs[(glyphCount - 1 << 3) + 7] & 0xff;
        short[] map = rules.shapes;
        for (int c = first; c <= last; c++) {
          map[3 + c - first] = -1;
        }
        for (int g = 0; g < glyphCount; g++) {
          map[3 + (glyphs[(g << 3) + 7] & 0xff) - first] = (short) g;
        }
        map[1] = (short) first;
        map[2] = (short) (last - first + 1);
      }
      return;
    }
    counter = node.readInt();
    counts = node.readInts(counter);
  }

  public final SceneNode childNode(int tag) {
    SceneNode child = new SceneNode(2);
    child.parent = this;
    child.tag = (short) tag;
    return child;
  }

  /**
   * Piece 0 is the ball, read from counts, and pieces 1..10 are pins 0..9, read from counts2
   * through pinSampleOffset together with their two angles; orientation is left unchanged for the
   * ball.
   */
  public final void getSample(byte piece, int sample, SceneNode position, SceneNode orientation) {
    if (piece == 0) {
      int at = sample * 3;
      int[] path = this.counts;
      position.posX = path[at + 0];
      position.posY = path[at + 1];
      position.posZ = path[at + 2];
      return;
    }
    int at = pinSampleOffset(piece - 1, sample);
    int[] pinPath = this.counts2;
    orientation.posX = 0;
    orientation.posY = pinPath[at + 3];
    orientation.posZ = pinPath[at + 4];
    position.posX = pinPath[at + 0];
    position.posY = pinPath[at + 1];
    position.posZ = pinPath[at + 2];
  }

  /**
   * Places the overlay at the screen projection of position and hides it when posZ is -6553600,
   * that is -100 in 16.16.
   */
  public final void placeCursor(SceneNode position) {
    if (kind != 4) {
      BowlingScene view = root.owner.getOverlay();
      tempPoint.copyFrom(position);
      if (9 == view.getPhase()) {
        int offLane;
        if (position.posZ == -6553600) {
          offLane = 1;
        } else {
          offLane = 0;
        }
        boolean show;
        if (offLane == 0) {
          show = true;
        } else {
          show = false;
        }
        this.overlay.setEnabled(show);
        if (this.overlay.enabled) {
          short[] screenPosition = copyPoint(view.project(tempPoint));
          screenPosition[0] -= 22;
          screenPosition[1] -= 22;
          this.overlay.setPosition(screenPosition);
        }
      }
      return;
    }
    cursorPos.copyFrom(position);
    int offLane;
    if (position.posZ == -6553600) {
      offLane = 1;
    } else {
      offLane = 0;
    }
    boolean show;
    if (offLane == 0) {
      show = true;
    } else {
      show = false;
    }
    this.overlay.setEnabled(show);
    if (this.overlay.enabled) {
      BowlingScene view = root.owner.getOverlay();
      int frameNo = 0;
      if (9 != view.getPhase()) {
        int depth = cursorPos.posZ;
        if (depth < 0) {
          depth = -depth;
        }
        // Outside view phase 9 the frame follows depth: 1 + depth * 13 / 17, rounded down and
        // capped at 13, so depth 8.5 gives frame 7.
        frameNo = 1 + ((int) (((long) (depth * 13) << 16) / 1114112) >> 16);
        if (14 <= frameNo) {
          frameNo = 13;
        }
      }
      this.overlay.setFrame(frameNo);
      short[] screenPosition = copyPoint(root.owner.getOverlay().project(cursorPos));
      screenPosition[0] -= 9;
      screenPosition[1] -= 9;
      this.overlay.setPosition(screenPosition);
    }
  }

  public GameState(SceneNode boxMin, SceneNode boxMax, int type) {
    kind = (byte) type;
    cursorPos = new SceneNode(boxMin, 6);
    tempPoint = new SceneNode(boxMax, 6);
  }

  /**
   * Outside kind 4, in view phase 9 the overlay frame comes from the angles; kind 4 only stores
   * the orientation.
   */
  public final void aimCursor(SceneNode orientation) {
    if (kind != 4) {
      cursorPos.copyFrom(orientation);
      if (9 == root.owner.getOverlay().getPhase()) {
        int tilt;
        if ((tilt = radToDeg(16, cursorPos.posZ) >> 16) > 90) {
          tilt = 90;
        }
        int frameNo = 0;
        if (tilt != 0) {
          // Tilt in degrees, capped at 90, gives ring 1..4 at 24 degrees per ring. Rings 1..3
          // split the heading into 8 sectors of 45 degrees, three frames per sector, and ring 4
          // uses 12 sectors of 30 degrees from frame 25. Example: tilt 30 and heading 100 give
          // ring 2, sector 122 / 45 = 2 and frame 8.
          int ring = tilt / 24 + 1;
          int heading = radToDeg(16, cursorPos.posY) >> 16;
          if (4 != ring) {
            int sector = (heading + 22) % 360;
            if (sector < 0) {
              sector += 360;
            }
            frameNo = ring + sector / 45 * 3;
          } else {
            int sector = (heading + 15) % 360;
            if (sector < 0) {
              sector += 360;
            }
            frameNo = 25 + sector / 30;
          }
        }
        overlay.setFrame(frameNo);
      }
      return;
    }
    tempPoint.copyFrom(orientation);
  }

  /**
   * A date with a zero time, in the counts layout of kind 16.
   */
  private GameState(int month, int day, int year, int type) {
    kind = (byte) type;
    counts = new int[6];
    counts[1] = month;
    counts[2] = day;
    counts[0] = year;
    counts[3] = 0;
    counts[4] = 0;
    counts[5] = 0;
  }

  public GameState(int number, int playType, int character, int ball, int hand, int gameType, int type) {
    kind = (byte) type;
    initFrom(number, playType, character, ball, hand, gameType);
  }

  /**
   * Kinds other than 36 read from the stream.
   */
  public final int readInto(byte[] bytes, int count) {
    if (kind != 36) {
      return readStream(bytes, 0, count);
    }
    System.arraycopy(buffer, value, bytes, 0, count);
    value += count;
    return count;
  }

  /**
   * duration marks the end of the data written so far; writing past it moves it and index forward.
   * Kinds other than 36 write nothing and return 0.
   */
  public final int writeFrom(byte[] bytes, int count) {
    if (kind != 36) {
      return 0;
    }
    System.arraycopy(bytes, 0, buffer, value, count);
    value += count;
    if (value > duration) {
      duration = value;
      index = value;
    }
    return count;
  }

  /**
   * A short length followed by that many bytes, returned with a terminating zero; a length of 0
   * gives an empty text.
   */
  public final BlobNode readString() {
    if (kind != 36) {
      return super.readString();
    }
    short length = readShort();
    byte[] text = new byte[length + 1];
    if (length != 0) {
      readInto(text, length * 1);
    }
    text[length] = 0;
    return new BlobNode(text);
  }

  public final void writeByte(byte byteValue) {
    if (kind != 36) {
      super.writeByte(byteValue);
      return;
    }
    scratchBytes[0] = byteValue;
    writeFrom(scratchBytes, 1);
  }

  public final void writeShort(short shortValue) {
    if (kind != 36) {
      super.writeShort(shortValue);
      return;
    }
    // High byte first, matching readShort.
    scratchBytes[0] = (byte) (0xff & shortValue >> 8);
    scratchBytes[1] = (byte) (0xff & shortValue);
    writeFrom(scratchBytes, 2);
  }

  public final void writeInt(int intValue) {
    if (kind != 36) {
      super.writeInt(intValue);
      return;
    }
    scratchBytes[0] = (byte) (0xff & intValue >> 24);
    scratchBytes[1] = (byte) (0xff & intValue >> 16);
    scratchBytes[2] = (byte) (0xff & intValue >> 8);
    scratchBytes[3] = (byte) (0xff & intValue);
    writeFrom(scratchBytes, 4);
  }

  public final void writeString(BlobNode text) {
    if (kind != 36) {
      super.writeString(text);
      return;
    }
    text.writeTo(this);
  }

  public final short readShort() {
    byte type = kind;
    if (type != 36) {
      if (type != 47) {
        return super.readShort();
      }
      byte[] bytes = buffer;
      readStream(bytes, 0, 2);
      return (short) (bytes[0] << 8 | bytes[1] & 0xff);
    }
    short result = (short) (((buffer[value] & 0xff) << 8) + (buffer[value + 1] & 0xff));
    value += 2;
    return result;
  }

  /**
   * Drops references according to kind; the default branch also unhooks button listeners while
   * cachedFrame is of type 6, clears its slots and releases its resource child through resetCache.
   */
  public final void release() {
    switch (kind) {
      case 4:
        overlay = null;
        break;

      case 41:
        overlay = null;
        break;

      case 26:
        if (frame != null) {
          frame.releasePlayers();
          frame = null;
        }
        break;

      case 33:
        fileName = null;
        fileName = null;
        fileName = null;
        frame = null;
        break;

      case 22:
        frame = null;
        bestRacksGame = null;
        bestSurvivalGame = null;
        scoreSheet = null;
        break;

      case 35:
        fileName = null;
        frame = null;
        break;

      case 51:
        resetCache();
        break;

      default:
        for (int i = 0; i < 3; i++) {
          if (isInPlay2() && images[i] != null) {
            images[i].setListener(null);
          }
        }
        for (int i = 0; i < images.length; i++) {
          images[i] = null;
        }
        shapes = null;
        for (int i = 0; i < sprites.length; i++) {
          sprites[i] = null;
        }
        for (int i = 0; i < data.length; i++) {
          data[i] = null;
        }
        resetCache();
        break;
    }
  }

  /**
   * Reads state in the layout save writes for the same kind.
   */
  public final void load(DataStream in) {
    switch (kind) {
      case 26: {
        phase = in.readByte();
        value = in.readInt();
        if (frame != null) {
          frame.releasePlayers();
          frame = null;
        }
        // Three bytes give newBoard's type, mode and player count before the board reads the rest;
        // advanceTurn then restarts play from the loaded phase.
        GameBoard board = newBoard(in.readByte(), in.readByte(), in.readByte(), null, null, null);
        board.load(in);
        frame = board;
        needsRedraw = false;
        inResult = false;
        advanceTurn();
        break;
      }

      case 44: {
        value = in.readShort();
        counter = in.readShort();
        needsRedraw = in.readByte() == 1;
        ready = in.readByte() == 1;
        better = in.readByte() == 1;
        // Month byte, day byte and year short, in the order save writes them.
        GameState lastVisit = new GameState(in.readByte(), in.readByte(), in.readShort(), 16);
        int days = dayNumber(new GameState(16)) - dayNumber(lastVisit);
        // One bonus step for every full week since the last visit.
        while (7 <= days) {
          days -= 7;
          applyBonus(18);
        }
        break;
      }

      // The profile fields come in save's order: the three per-type figures, the recent scores,
      // tier status, flags, counters, then the three boards and the sheet.
      case 22:
        for (int i = 0; i < 3; i++) {
          bestScores[i] = in.readInt();
          counts2[i] = in.readInt();
          counts[i] = in.readInt();
        }
        for (int i = 0; i < 15; i++) {
          deltas[i] = in.readInt();
        }
        value = in.readByte();
        for (int i = 0; i < 9; i++) {
          unlockedAchv[i] = in.readByte() == 1;
        }
        for (int i = 0; i < 5; i++) {
          flags[i] = in.readByte() == 1;
        }
        strikesRun = in.readInt();
        pinCount = in.readInt();
        index = in.readShort();
        strikeCount = in.readInt();
        cursor = in.readInt();
        counter = in.readShort();
        phase = in.readShort();
        bestCount = in.readShort();
        duration = in.readShort();
        unlocked[0] = in.readByte() == 1;
        unlocked[1] = in.readByte() == 1;
        frame.load(in);
        bestRacksGame.load(in);
        bestSurvivalGame.load(in);
        scoreSheet.load(in);
        break;

      default:
        for (int i = 0; i < 2; i++) {
          buffer[i] = in.readByte();
        }
        break;
    }
  }

  /**
   * Writes state for load to read back in the same order.
   */
  public final void save(DataStream out) {
    switch (kind) {
      case 26:
        out.writeByte((byte) phase);
        out.writeInt(value);
        frame.save(out);
        break;

      case 44: {
        out.writeShort((short) value);
        out.writeShort((short) counter);
        out.writeByte((byte) (needsRedraw ? 1 : 0));
        out.writeByte((byte) (ready ? 1 : 0));
        out.writeByte((byte) (better ? 1 : 0));
        // Kind 44 stores today's date, which load compares with the clock to count whole weeks
        // away.
        GameState today = new GameState(16);
        out.writeByte((byte) today.counts[1]);
        out.writeByte((byte) today.counts[2]);
        out.writeShort((short) today.counts[0]);
        break;
      }

      case 22:
        for (int i = 0; i < 3; i++) {
          out.writeInt(bestScores[i]);
          out.writeInt(counts2[i]);
          out.writeInt(counts[i]);
        }
        for (int i = 0; i < 15; i++) {
          out.writeInt(deltas[i]);
        }
        out.writeByte((byte) value);
        for (int i = 0; i < 9; i++) {
          out.writeByte((byte) (unlockedAchv[i] ? 1 : 0));
        }
        for (int i = 0; i < 5; i++) {
          out.writeByte((byte) (flags[i] ? 1 : 0));
        }
        out.writeInt(strikesRun);
        out.writeInt(pinCount);
        out.writeShort((short) index);
        out.writeInt(strikeCount);
        out.writeInt(cursor);
        out.writeShort((short) counter);
        out.writeShort((short) phase);
        out.writeShort((short) bestCount);
        out.writeShort((short) duration);
        out.writeByte((byte) (unlocked[0] ? 1 : 0));
        out.writeByte((byte) (unlocked[1] ? 1 : 0));
        frame.save(out);
        bestRacksGame.save(out);
        bestSurvivalGame.save(out);
        scoreSheet.save(out);
        break;

      case 10:
        for (int i = 0; i < 2; i++) {
          out.writeByte(buffer[i]);
        }
        break;

      default:
        // Player layout: duration first, then what readPlayer reads.
        out.writeByte((byte) duration);
        out.writeByte((byte) strikeCount);
        out.writeByte((byte) cursor);
        out.writeByte((byte) value);
        frame.save(out);
        out.writeShort(lastMove);
        out.writeShort(fadeLevel);
        out.writeByte((byte) index);
        break;
    }
  }

  /**
   * On the replays object (any kind but 26) writes the mode byte, then has the game write its
   * throw, pins and ball; the entry is flagged as used unless mode is 3, and counter moves to the
   * next entry. The game (kind 26) writes an int, a short and a byte.
   */
  private void writeReplayEntry(DataStream out) {
    if (kind != 26) {
      out.writeByte(mode);
      root.owner.game.writeReplayEntry(out);
      boolean used;
      if (3 != mode) {
        used = true;
      } else {
        used = false;
      }
      flags[this.counter] = used;
      this.counter++;
      return;
    }
    out.writeInt(strikeCount);
    out.writeShort((short) duration);
    out.writeByte((byte) bestCount);
  }

  /**
   * Kind 4 takes its overlay button from resource child 50. Kind 15 unpacks resource child 1: lane
   * colours at 4 bytes each, 41 patterns of 10 bytes (mask, then two colours), 680 shapes of 18
   * bytes (mask, then 2 tints by 2 variants), then the variance, per-rack and tier spread tables.
   */
  public final void loadAssets() {
    switch (kind) {
      case 4:
        overlay = (Button) root.owner.resources.getChild(50, true).get(88);
        break;

      case 15: {
        SceneNode node = root.owner.resources.getChild(1, true);
        byte[] laneColors = (byte[]) node.get(0);
        byte[] patternColors = (byte[]) node.get(1);
        byte[] shapeColors = (byte[]) node.get(2);
        byte[] variance = (byte[]) node.get(3);
        byte[] challengeSpread = (byte[]) node.get(5);
        byte[] tierSpread = (byte[]) node.get(6);
        averages = (GameState) node.get(4);
        int pos = 0;
        for (int i = 0; i < 2; i++) {
          for (int j = 0; j < 2; j++) {
            counts[i * 2 + j] = packArgb(laneColors[pos] & 0xff, laneColors[pos + 1] & 0xff, laneColors[pos + 2] & 0xff, laneColors[pos + 3] & 0xff);
            pos += 4;
          }
        }
        for (int k = 0; k < 41; k++) {
          int at = k * 10;
          // Each mask is a short stored high byte first.
          short high = (short) ((short) patternColors[at] << 8);
          patternTable[k] = (short) (high | patternColors[at + 1] & 0xff);
          int p = at + 2;
          for (int m = 0; m < 2; m++) {
            colors[k * 2 + m] = packArgb(patternColors[p] & 0xff, patternColors[p + 1] & 0xff, patternColors[p + 2] & 0xff, patternColors[p + 3] & 0xff);
            p += 4;
          }
        }
        for (int k = 0; k < 680; k++) {
          int at = k * 18;
          short high = (short) ((short) shapeColors[at] << 8);
          shapes[k] = (short) (high | shapeColors[at + 1] & 0xff);
          int p = at + 2;
          for (int m = 0; m < 2; m++) {
            for (int v = 0; v < 2; v++) {
              bestScores[m * 680 * 2 + k * 2 + v] = packArgb(shapeColors[p] & 0xff, shapeColors[p + 1] & 0xff, shapeColors[p + 2] & 0xff, shapeColors[p + 3] & 0xff);
              p += 4;
            }
          }
        }
        int variancePos = 0;
        for (int i = 0; i < 3; i++) {
          deltas[i] = variance[variancePos];
          bonusMul[i] = variance[variancePos + 1];
          variancePos += 2;
        }
        int challengePos = 0;
        for (int i = 0; i < 13; i++) {
          for (int j = 0; j < 3; j++) {
            for (int k = 0; k < 3; k++) {
              bonusTable[flatIndex(i, j, k)] = challengeSpread[challengePos++];
            }
          }
        }
        int tierPos = 0;
        for (int i = 0; i < 3; i++) {
          for (int j = 0; j < 3; j++) {
            bonusCounts[i * 3 + j] = tierSpread[tierPos];
            bonusPercent[i * 3 + j] = tierSpread[tierPos + 1];
            counts2[i * 3 + j] = tierSpread[tierPos + 2];
            tierPos += 3;
          }
        }
        break;
      }

      default:
        cachedFrame.counter = 0;
        for (int i = 0; i < 3; i++) {
          images[i] = (Button) cachedFrame.get(-1);
        }
        this.shapes = (short[]) cachedFrame.get(-1);
        for (int i = 0; i < 2; i++) {
          for (int j = 0; j < 5; j++) {
            shapeTable[i * 5 + j] = (short[]) cachedFrame.get(-1);
          }
        }
        for (int i = 0; i < 2; i++) {
          sprites[i] = (Drawable) cachedFrame.get(-1);
          for (int j = 0; j < 5; j++) {
            data[i * 5 + j] = (byte[]) cachedFrame.get(-1);
          }
        }
        break;
    }
  }

  /**
   * Kind 46 resets the sample counters and markers and records the first sample at once; kind 0
   * restores option defaults as the constructor sets them; other kinds clear the replay entry
   * flags with mode 3 and counter 0.
   */
  public final void resetFields() {
    switch (kind) {
      case 46:
        duration = 0;
        pinCount = counter;
        peak = 500000;
        bestCount = 500000;
        phase = 500000;
        index = -1;
        cursor = -1;
        savedAt = 0;
        strikesRun = 0;
        recordSample();
        break;

      case 0:
        fadeLevel = 191;
        better = true;
        needsRedraw = true;
        cursor = 8;
        history.clearCharBuf();
        pinCount = 0;
        ready = false;
        counter = 0;
        phase = 0;
        strikeCount = 0;
        value = 0;
        baseValue = 0;
        strikesRun = 0;
        for (int i = 0; i < 2; i++) {
          counts2[i] = -1;
          deltas[i] = -1;
          colors[i] = 1;
        }
        fileName = null;
        fileName = wrapString("");
        break;

      default:
        for (int i = 0; i < flags.length; i++) {
          flags[i] = false;
        }
        mode = 3;
        counter = 0;
        break;
    }
  }

  /**
   * Draws glyphs left to right and skips codes 10, 13, 31 and 29 and codes without a glyph; the
   * first glyph is pulled left by its slot-4 value, and each glyph moves x on by slots 6 and 4. A
   * count of 0 draws nothing, and a negative count draws to the terminating zero.
   */
  public final void drawText(Drawable target, BlobNode text, short x, short y, int start, int count) {
    GameState rules = this.ruleset;
    SkinNode font = this.tiles;
    int remaining = count;
    if (count == 0) return;
    if (count < 0) remaining = cStringLength(text.bytes) - start;
    int position = start;
    int first = 1;
    do {
      byte code = text.bytes[position++];
      if (code != 10 && code != 13 && code != 31 && code != 29) {
        int glyph = rules.lookupCode(code);
        if (glyph != 255) {
          short left = x;
          short[] glyphs = font.glyphs;
          int entry = glyph << 3;
          if (first != 0) {
            left = (short) (x - glyphs[entry + 4]);
          }
          font.drawGlyph(glyph, target, left, y, glyphs[entry + 6], glyphs[entry + 7], false, false);
          x = (short) (left + glyphs[entry + 6] + glyphs[entry + 4]);
          first = 0;
        }
      }
    } while (--remaining != 0);
  }

  /** Fixed-point arctangent with the given number of fraction bits. */
  private static int fixedAtan(int fractionBits, int x) {
    // Odd in x: negative inputs take the same paths with their sign carried through.
    int magnitude;
    if (x < 0) {
      magnitude = -x;
    } else {
      magnitude = x;
    }
    // Beyond ±1 this uses atan(x) = ±π/2 − atan(1/x). 2^62 / x shifted right by 62 − 2 ×
    // fractionBits is 1/x in the same fixed point. For fractionBits = 16 that is 2^32 / x, so 2.0
    // (131072) becomes 32768, which is 0.5.
    if (magnitude > 1 << fractionBits) {
      int negative;
      if (x < 0) {
        negative = 1;
      } else {
        negative = 0;
      }
      if (negative == 0) {
        int pi;
        if (fractionBits == 16) {
          pi = 205887;
        } else if (fractionBits < 16) {
          pi = 205887 >> 16 - fractionBits;
        } else {
          pi = 205887 << fractionBits - 16;
        }
        return (pi >> 1) - fixedAtan(fractionBits, (int) (4611686018427387904L / x >> 62 - 2 * fractionBits));
      }
      int pi;
      if (fractionBits == 16) {
        pi = 205887;
      } else if (fractionBits < 16) {
        pi = 205887 >> 16 - fractionBits;
      } else {
        pi = 205887 << fractionBits - 16;
      }
      return -(pi >> 1) - fixedAtan(fractionBits, (int) (4611686018427387904L / x >> 62 - 2 * fractionBits));
    }
    // Up to magnitude 1 it evaluates an odd polynomial in x^2, nested from the x^9 coefficient
    // down to x, with 16.16 coefficients rescaled to fractionBits.
    int square = (int) ((long) x * x >> fractionBits);
    int coeff9;
    if (fractionBits == 16) {
      coeff9 = 1365;
    } else if (fractionBits < 16) {
      coeff9 = 1365 >> 16 - fractionBits;
    } else {
      coeff9 = 1365 << fractionBits - 16;
    }
    int partial9 = (int) ((long) coeff9 * square >> fractionBits);
    int coeff7;
    if (fractionBits == 16) {
      coeff7 = 5579;
    } else if (fractionBits < 16) {
      coeff7 = 5579 >> 16 - fractionBits;
    } else {
      coeff7 = 5579 << fractionBits - 16;
    }
    int partial7 = (int) ((long) (partial9 - coeff7) * square >> fractionBits);
    int coeff5;
    if (fractionBits == 16) {
      coeff5 = 11805;
    } else if (fractionBits < 16) {
      coeff5 = 11805 >> 16 - fractionBits;
    } else {
      coeff5 = 11805 << fractionBits - 16;
    }
    int partial5 = (int) ((long) (partial7 + coeff5) * square >> fractionBits);
    int coeff3;
    if (fractionBits == 16) {
      coeff3 = 21646;
    } else if (fractionBits < 16) {
      coeff3 = 21646 >> 16 - fractionBits;
    } else {
      coeff3 = 21646 << fractionBits - 16;
    }
    int partial3 = (int) ((long) (partial5 - coeff3) * square >> fractionBits);
    int coeff1;
    if (fractionBits == 16) {
      coeff1 = 65527;
    } else if (fractionBits < 16) {
      coeff1 = 65527 >> 16 - fractionBits;
    } else {
      coeff1 = 65527 << fractionBits - 16;
    }
    return (int) ((long) (partial3 + coeff1) * x >> fractionBits);
  }

  /**
   * Builds a node spanning from lower's bottom (depth - posX) to upper's top (depth + posX): the
   * radius is half the span and the origin sits radius above the bottom, so a bottom of 0 and a
   * top of 10.0 give radius 5.0 centred at 5.0.
   */
  public static SceneNode blendVectors(SceneNode lower, SceneNode upper, int capacity) {
    int top = upper.depth + upper.posX;
    int bottom = lower.depth - lower.posX;
    int radius = (int) ((long) (top - bottom) * 32768 >> 16);
    SceneNode origin = new SceneNode(new SceneNode(0, radius + bottom, 0, 6), 6);
    return new SceneNode(radius, upper.posY, capacity, origin, 3);
  }

  /** Converts a fixed-point angle in radians to degrees. */
  private static int radToDeg(int fractionBits, int angle) {
    int halfTurn = 180 << fractionBits;
    int pi;
    if (fractionBits == 16) {
      pi = 205887;
    } else if (fractionBits < 16) {
      pi = 205887 >> 16 - fractionBits;
    } else {
      pi = 205887 << fractionBits - 16;
    }
    // Multiplies by 180/π held in fractionBits fraction bits. For fractionBits = 16 the factor is
    // about 3754943, so 102944 (π/2) gives 90 after the caller's >> 16.
    return (int) ((long) (int) (((long) halfTurn << fractionBits) / pi) * angle >> fractionBits);
  }

  /**
   * Finds the entry whose key range holds target in a keyed table built by newShortArray, keys
   * from index 7. The index cached in [6] is tried first, then the entry after it, so stepping
   * forward through the keys needs no search.
   */
  public static int binaryFind(int target, short[] table) {
    if (table[6] != -1) {
      short last = table[6];
      short next;
      if (last < table[0] - 1) {
        next = (short) (last + 1);
      } else {
        next = 0;
      }
      // The cached entry fits when its key is at or below target and the next key, if any, is
      // above it; next wraps to 0 after the last entry, and 0 then stands for no next key.
      if (table[7 + last] <= target && (next == 0 || table[7 + next] > target)) {
        return last;
      }
      short after;
      if (next < table[0] - 1) {
        after = (short) (next + 1);
      } else {
        after = 0;
      }
      if (table[7 + next] <= target && (after == 0 || table[7 + after] > target)) {
        table[6] = next;
        return next;
      }
    }
    // Finds the last key not above target and caches its index in [6].
    int mid = table[0] >> 1;
    int high = table[0] - 1;
    int low = 0;
    while (high != low) {
      short key = table[7 + mid];
      if (key < target) {
        low = mid;
        int step = high - mid >> 1;
        if (step <= 0) {
          step = 1;
        }
        mid += step;
        continue;
      }
      if (key <= target) {
        table[6] = (short) mid;
        return mid;
      }
      high = mid - 1;
      mid = high - (high - low >> 1);
    }
    // When target is below the first key, the cache is cleared. With [5] nonzero the search is
    // retried using [5] as the key; otherwise the result is -1.
    if (low == 0 && table[7] > target) {
      table[6] = -1;
      if (table[5] != 0) {
        return binaryFind(table[5], table);
      }
      return -1;
    }
    table[6] = (short) low;
    return low;
  }

  /**
   * Stores key and one value per field for an entry, as cells of width 4 (two shorts, high first),
   * 2 (one short) or 1 (a byte packed into half a short).
   */
  public static final void writeIntSlots(int entry, short key, int[] values, short[] table) {
    table[7 + entry] = key;
    for (int j = 0; j < table[1]; j++) {
      // Shifts each value right by the negation of table[3], in place, so the caller's array
      // changes: a table[3] of -4 shifts by 4.
      values[j] >>= -table[3];
    }
    int dataStart = 7 + table[0];
    short cellWidth = table[2];
    // pos counts bytes, so for widths 2 and 4 it is halved into a short index: width 4 with 3
    // fields puts entry 2 at dataStart + 12.
    int pos = entry * (cellWidth * table[1]);
    if (cellWidth > 1) {
      pos = (pos >> 1) + dataStart;
    }
    for (int j = 0; j < table[1]; j++) {
      int v = values[j];
      if (cellWidth == 4) {
        table[pos++] = (short) (v >> 16);
        table[pos] = (short) v;
      } else if (cellWidth == 2) {
        table[pos] = (short) v;
      } else {
        // Width 1 keeps the other half of the short: even positions write the high byte and odd
        // ones the low byte, matching readIntSlots.
        int cell = dataStart + (pos >> 1);
        table[cell] = (short) (table[cell] & 255 << ((pos & 1) << 3) | (v & 0xff) << ((~pos & 1) << 3));
      }
      pos++;
    }
  }

  /**
   * Text for one ball mark: -1 is blank, 10 is X, 11 is /, 12 is a string from resource child 50,
   * and any other value is the number.
   */
  public static BlobNode markText(int mark) {
    switch (mark) {
      case -1:
        return new BlobNode(wrapString(" "));
      case 10:
        return new BlobNode(wrapString("X"));
      case 11:
        return new BlobNode(wrapString("/"));
      case 12:
        return new BlobNode((BlobNode) root.owner.resources.getChild(50, true).get(219));
      default:
        return new BlobNode(mark);
    }
  }

  /**
   * Takes a node from nodePool when the top index allows, otherwise makes one, and resets it with
   * posZ 4096 in 16.16 and the rest 0.
   */
  public static SceneNode allocNode() {
    SceneNode node;
    if (nodePoolTop >= 0) {
      node = nodePool[nodePoolTop--];
    } else {
      node = new SceneNode(5);
    }
    node.posZ = 268435456;
    node.posX = 0;
    node.posY = 0;
    node.depth = 0;
    return node;
  }

  /**
   * Index of the entry with the higher total, or 0 on a tie and for a player whose duration is 1.
   */
  public static int pickLeader() {
    GameState score = root.owner.game;
    int twoPlayer;
    if (1 == score.currentPlayer().duration) {
      twoPlayer = 0;
    } else {
      twoPlayer = 1;
    }
    int player;
    if (twoPlayer != 0) {
      if (score.getPlayerAt(0).frame.current < score.getPlayerAt(1).frame.current) {
        player = 1;
      } else {
        player = 0;
      }
    } else {
      player = 0;
    }
    return player;
  }

  /**
   * Reads back the fields that writeIntSlots stores, for the entry clampIndex gives, into values
   * from offset; byte cells are sign-extended.
   */
  public static void readIntSlots(int entry, int[] values, int offset, short[] table) {
    short count = table[0];
    short cellWidth = table[2];
    short fields = table[1];
    int dataStart = 7 + count;
    int pos = clampIndex(entry, table) * cellWidth * fields;
    if (cellWidth > 1) {
      pos = (pos >> 1) + dataStart;
    }
    for (int k = 0; k < fields; k++) {
      int v;
      if (cellWidth == 4) {
        v = table[pos++] << 16 | table[pos] & 0xffff;
      } else if (cellWidth == 2) {
        v = table[pos];
      } else {
        v = (byte) (table[dataStart + (pos >> 1)] >> ((~pos & 1) << 3));
      }
      pos++;
      values[k + offset] = v;
    }
  }

  /**
   * Hands result back along the popup chain: with an earlier popup it is routed there with
   * transition 1; without one the scene takes focus back, the popup is detached, and kind 20
   * elements are disposed.
   */
  public static void dispatchTo(int result) {
    BowlingScene scene = root.owner;
    Element active = scene.popup;
    Element previous = active.previous;
    if (previous != null) {
      routeTo((byte) 1, previous, result);
      return;
    }
    root.owner.setFocus(scene);
    scene.popup = null;
    active.setListener(null);
    if (active.kind != 20) {
      return;
    }
    active.dispose();
  }

  public static void propagate(Component from, Component to, int depthDelta) {
    if (from == to) {
      return;
    }
    int remaining = depthDelta;
    Component exited = null;
    // depthDelta ≤ 0 climbs from the source, sending event -128 with 0 at each level.
    // depthDelta ≥ 0 climbs from the target and sends -128 with 1 after the recursion returns, so
    // outer components receive it first. depthDelta = 0 climbs both sides, and the two chains must
    // meet.
    if (depthDelta <= 0) {
      from.dispatchEvent(from, -128, 0);
      from = from.container;
      remaining = depthDelta + 1;
    }
    if (depthDelta >= 0) {
      exited = to;
      to = to.container;
      remaining--;
    }
    propagate(from, to, remaining);
    if (exited != null) {
      exited.dispatchEvent(exited, -128, 1);
    }
  }

  public static final short[] copyBounds(short[] source, short[] target) {
    target[0] = source[0];
    target[1] = source[1];
    target[2] = source[2];
    target[3] = source[3];
    return target;
  }

  /**
   * A result of -2 pushes target onto the popup chain, linking it to the current popup through
   * previous, which dispatchTo later follows.
   */
  public static void routeTo(byte transition, Element target, int result) {
    BowlingScene scene = root.owner;
    if (result == -2) {
      target.previous = scene.popup;
      scene.popup = (Popup) target;
    }
    scene.state = transition;
    root.owner.setFocus(scene);
    target.dispatchEvent(scene.popup, -118, result);
  }

  /**
   * One cycle through all 13 listed masks, from 383 back to 383 after 13 steps; any other mask
   * gives 0.
   */
  public static short nextMask(short mask) {
    int next = 0;
    switch (mask) {
      case 383:
        next = 447;
        break;
      case 443:
        next = 383;
        break;
      case 447:
        next = 959;
        break;
      case 475:
        next = 948;
        break;
      case 495:
        next = 443;
        break;
      case 500:
        next = 495;
        break;
      case 948:
        next = 957;
        break;
      case 951:
        next = 997;
        break;
      case 957:
        next = 500;
        break;
      case 959:
        next = 1006;
        break;
      case 997:
        next = 1000;
        break;
      case 1000:
        next = 475;
        break;
      case 1006:
        next = 951;
        break;
      default:
        break;
    }
    return (short) next;
  }

  public static void placePiece(RecordNode piece, int layer) {
    root.owner.stages[0].push(piece);
    piece.layer = layer;
    piece.refresh();
    piece.moveTo(0, 0);
  }

  public static GameState getWinner() {
    GameState score = root.owner.game;
    if (score.currentPlayer().frame.finished) {
      return score.currentPlayer();
    }
    return score.getPlayerAt(pickLeader());
  }

  /**
   * Types 0..4 map to board constructors and anything else gives null; only types 0, 1 and 2 take
   * the setup arrays.
   */
  private static GameBoard newBoard(int gameType, int mode, int playerCount, int[] characters, int[] balls, int[] hands) {
    if (gameType == 0) {
      return new GameBoard(0, mode, playerCount, characters, balls, hands, 5);
    }
    if (1 == gameType) {
      return new GameBoard(mode, playerCount, characters, balls, hands, 3);
    }
    if (2 == gameType) {
      return new GameBoard(mode, playerCount, characters, balls, hands, 4);
    }
    if (3 == gameType) {
      return new GameBoard(8);
    }
    if (4 == gameType) {
      return new GameBoard(7);
    }
    return null;
  }

  public static SceneNode emptyVector() {
    return newVector(0, 0, 0);
  }

  public static int writeBytesTo(SceneNode node, int length, byte[] bytes, int offset) {
    node.reader.readStream(bytes, offset, length);
    return offset + length;
  }

  /**
   * Allocates a keyed table: 7 header shorts, count keys, then count * cellWidth * fields bytes of
   * data rounded up to whole shorts, so count 4, width 1 and 3 fields give 7 + 4 + 6 = 17. The
   * header holds count, fields, cellWidth, shift, 1, the wrap flag 0 and -1 for no cached index.
   */
  public static short[] newShortArray(short count, byte cellWidth, byte shift, byte fields) {
    short[] table = new short[(count * cellWidth * fields + 1 >> 1) + (7 + count)];
    table[0] = count;
    table[2] = cellWidth;
    table[3] = shift;
    table[1] = fields;
    table[4] = 1;
    table[5] = 0;
    table[6] = -1;
    return table;
  }

  /**
   * Out-of-range entries go to the opposite end when table[5] is nonzero (below 0 to the last,
   * count or above to 0) and to the nearest end otherwise.
   */
  public static int clampIndex(int entry, short[] table) {
    short count = table[0];
    if (entry < 0) {
      int clamped;
      if (table[5] != 0) {
        clamped = count - 1;
      } else {
        clamped = 0;
      }
      entry = clamped;
    } else if (entry >= count) {
      int clamped;
      if (table[5] != 0) {
        clamped = 0;
      } else {
        clamped = count - 1;
      }
      entry = clamped;
    }
    return entry;
  }

  /**
   * Converts a key code or game action to an internal code: the five MIDP game actions, star,
   * pound, digits 0..9 as 7..16, and three special codes; anything else gives 0.
   */
  public static int mapKey(int code) {
    switch (code) {
      case -9997:
        return 24;
      case -9996:
        return 23;
      case javax.microedition.lcdui.Canvas.UP:
        return 1;
      case javax.microedition.lcdui.Canvas.LEFT:
        return 3;
      case javax.microedition.lcdui.Canvas.RIGHT:
        return 4;
      case javax.microedition.lcdui.Canvas.DOWN:
        return 2;
      case javax.microedition.lcdui.Canvas.FIRE:
        return 20;
      default:
        if (code == javax.microedition.lcdui.Canvas.KEY_STAR) {
          return 17;
        }
        if (code == javax.microedition.lcdui.Canvas.KEY_POUND) {
          return 18;
        }
        if (code >= javax.microedition.lcdui.Canvas.KEY_NUM0 && code <= javax.microedition.lcdui.Canvas.KEY_NUM9) {
          return code - javax.microedition.lcdui.Canvas.KEY_NUM0 + 7;
        }
        if (code == 99999) {
          return 21;
        }
        return 0;
    }
  }

  /**
   * Takes a vector from the pool when the top index allows, otherwise makes a new one.
   */
  public static SceneNode newVector(int x, int y, int z) {
    if (vectorPoolTop >= 0) {
      SceneNode vector = vectorPool[vectorPoolTop--];
      vector.posX = x;
      vector.posY = y;
      vector.posZ = z;
      return vector;
    }
    return new SceneNode(x, y, z, 6);
  }

  public static short[] newBounds(short left, short top, short width, short height) {
    short[] bounds = new short[4];
    bounds[0] = left;
    bounds[1] = top;
    bounds[2] = width;
    bounds[3] = height;
    return bounds;
  }

  public static final int sqrtShifted(int fractionBits, int x) {
    // Shifting by fractionBits first keeps the root in the same fixed point: 4.0 (262144) with
    // fractionBits = 16 gives 2.0 (131072).
    return (int) Math.sqrt((long) x << fractionBits);
  }

  /**
   * Centres using integer halves, so a button larger than its parent gets a negative offset.
   */
  public static void centerInParent(Button button) {
    Component parent = button.container;
    button.setLocation((short) ((parent.width - button.width) / 2), (short) ((parent.height - button.height) / 2));
  }

  public static short[][] newBoundsArray(int count) {
    short[][] grid = new short[count][];
    for (int j = 0; j < count; j++) {
      grid[j] = new short[4];
    }
    return grid;
  }

  public static short[] copyPoint(short[] source) {
    short[] copy = new short[2];
    copy[0] = source[0];
    copy[1] = source[1];
    return copy;
  }

  /**
   * Permutes the nine slots 0..8, and mapSlotInv undoes it: mapSlot(1) is 3 and mapSlotInv(3) is
   * 1; anything else gives -1.
   */
  public static int mapSlot(int slot) {
    switch (slot) {
      case 0:
        return 0;
      case 1:
        return 3;
      case 2:
        return 6;
      case 3:
        return 4;
      case 4:
        return 1;
      case 5:
        return 7;
      case 6:
        return 5;
      case 7:
        return 2;
      case 8:
        return 8;
      default:
        return -1;
    }
  }

  public static int mapSlotInv(int slot) {
    switch (slot) {
      case 0:
        return 0;
      case 1:
        return 4;
      case 2:
        return 7;
      case 3:
        return 1;
      case 4:
        return 3;
      case 5:
        return 6;
      case 6:
        return 2;
      case 7:
        return 5;
      case 8:
        return 8;
      default:
        return -1;
    }
  }

  private static BlobNode singleCharText(byte character) {
    byte[] text = new byte[2];
    text[0] = character;
    text[1] = 0;
    return new BlobNode(text);
  }

  public static final short[] copyPointInto(short[] source, short[] target) {
    target[0] = source[0];
    target[1] = source[1];
    return target;
  }

  private static int[] newIntArray(int length) {
    int[] array = new int[length];
    for (int j = 0; j < length; j++) {
      array[j] = 0;
    }
    return array;
  }

  public static BlobNode[] newBlobArray(int length) {
    BlobNode[] array = new BlobNode[length];
    for (int j = 0; j < length; j++) {
      array[j] = new BlobNode();
    }
    return array;
  }

  public static int classifyKey(byte code) {
    int result;
    switch (code) {
      case 4:
        result = 1;
        break;
      case 5:
        result = 0;
        break;
      case 7:
        result = 2;
        break;
      default:
        result = 3;
        break;
    }
    return result;
  }

  /**
   * Follows parentTable from node until it meets ancestor (true) or -1 (false); a node equal to
   * ancestor returns true at once.
   */
  public static boolean reachable(byte node, byte ancestor) {
    byte[] parents = parentTable;
    for (; node != ancestor; node = parents[node]) {
      if (node == -1) {
        return false;
      }
    }
    return true;
  }

  public static short[] newPoint(short x, short y) {
    short[] pair = new short[2];
    pair[0] = x;
    pair[1] = y;
    return pair;
  }

  /**
   * Codes 0..5 give 0 and any other code gives 1.
   */
  public static byte mapSkill(byte code) {
    switch (code) {
      case 0:
        return 0;
      case 1:
        return 0;
      case 2:
        return 0;
      case 3:
        return 0;
      case 4:
        return 0;
      case 5:
        return 0;
      default:
        return 1;
    }
  }

  public static byte mapRank(byte code) {
    switch (code) {
      case 0:
        return 0;
      case 1:
      case 12:
      case 13:
      case 14:
      case 15:
        return 4;
      case 2:
      case 3:
      case 4:
      case 5:
        return 1;
      case 6:
      case 7:
      case 8:
      case 9:
        return 3;
      case 10:
      case 11:
        return 2;
      default:
        return 5;
    }
  }

  /**
   * For streams, finds the part and offset of position; moving forward within the open part only
   * skips ahead, and anything else reopens the part from its start. A position at or past the end
   * lands at the end of the last part. Example: parts of 4096 and position 5000 give part 1,
   * offset 904.
   */
  public final void seekTo(int position) {
    if (kind != 36) {
      int total = this.value;
      int partSize = this.duration;
      int part;
      int offset;
      if (position >= total) {
        part = (total - 1) / partSize;
        offset = total - part * partSize;
      } else {
        part = position / partSize;
        offset = position % partSize;
      }
      if (part == index && offset >= cursor) {
        offset -= cursor;
      } else {
        index = part;
        closeStream();
        loadStream(index);
      }
      int skipped = 0;
      int step = -1;
      try {
        // skip may return fewer bytes than asked for, so it loops until the offset is reached or a
        // skip returns 0.
        for (; skipped < offset && step != 0; step = (int) stream.skip(offset - skipped), skipped += step) {
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      cursor += skipped;
      return;
    }
    // Buffers start after the 4-byte checksum, so position 0 is byte 4.
    this.value = 4 + position;
  }

  public final String getContentType() {
    if (kind != 34) {
      return "audio/midi";
    }
    return "Undefined";
  }

  /**
   * In write mode, kind 36 stamps the CRC-32 of bytes 4..duration-1 into the first four bytes and
   * replaces the store's record; in read mode it only drops the buffer. Other kinds finish the
   * loader.
   */
  public final void closeOut() {
    if (kind != 36) {
      loader.finish();
      return;
    }
    if (saveType != 0) {
      int checksum = (int) crc32(buffer, 4, duration - 4);
      // writeInt writes at value, so the position goes to 0 for the checksum slot; this must
      // follow all other writes because it moves the position.
      value = 0;
      writeInt(checksum);
      readOrWriteRecord(fileName, buffer, duration, true);
    }
    buffer = null;
    fileName = null;
  }
}
