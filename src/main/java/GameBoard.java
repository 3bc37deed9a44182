/** Score and player state for one game, with saving to and loading from a data stream.
 * <p>
 * A GameBoard owns the per-cell game state and the score slots, and holds the
 * rules for advancing turns and steps.
 */
public final class GameBoard {
  /** Per-step slot values; -1 marks an empty slot. */
  public int[] slots;
  /** Three extra values stored for kind 9. */
  public int[] extras;
  /** Player count; also used as the current run length by {@link #recordResult}. */
  public int size;
  /** Flag set by setup and stored with the board. */
  public boolean autoAdvance;
  /** Type tag identifying the board's variant. */
  public byte kind;
  /** Index of the active player / cell. */
  public int current;
  /** Counter reset to 0 for kind 8. */
  public short timer;
  /** Per-cell state. */
  public GameState[] cells;
  /** Mode passed to setup; incremented by {@link #recordResult} on success. */
  public int successes;
  /** Run of consecutive tens counted by {@link #bumpCounter}. */
  public int count;
  /** Lookup data read by {@link #lookupTable}. */
  public GameState rackPoints;
  /** Flag set for kind 7 and stored with the board. */
  public boolean enabled;
  /** Code of the last action. */
  public int action;
  /** Active step / frame index. */
  public int step;
  /** Last completed step (mirrors previous {@link #step} value). */
  public int lastStep;
  /** Set when play is finished or the turn has moved on (varies by board kind). */
  public boolean finished;
  /** Previous {@link #sequence} value. */
  public int prev;
  /** Active sequence slot within the current step. */
  public int sequence;
  /** Largest run reached; also the level passed to setup. */
  public int maxSize;
  /** Next step to be scored. */
  public int nextToScore;

  /** Reset the slot buffer to all -1 (the empty marker). */
  private void clearSlots() {
    this.slots = new int[39];
    action = 0;
    for (int i = 0; i < 39; i++) this.slots[i] = -1;
  }

  /** Read a slot via the kind-specific index. */
  public final int getSlot(int frame, int ball) {
    return this.slots[slotIndex(frame, ball)];
  }

  /** Move the turn to the next unfinished cell according to the per-kind rules
   * and set {@link #finished} when the active cell changed. */
  public final void advance() {
    boolean canAdvance = false;
    switch (kind) {
      case 3: {
        if (size > 1 && !allFinished()) {
          if (successes == 1) {
            GameBoard card = cells[current].frame;
            if (card.finished || (card.step > 0 && card.successes == 0)) canAdvance = true;
          } else {
            GameBoard first = cells[0].frame;
            GameBoard second = cells[1].frame;
            boolean secondActive = (cells[1] == cells[current]);
            if (first.finished) canAdvance = !secondActive;
            else if (second.finished) canAdvance = secondActive;
            else if (second.step > first.step) canAdvance = secondActive;
            else if (first.step > second.step) canAdvance = !secondActive;
            else if (second.successes > first.successes) canAdvance = secondActive;
            else if (first.successes > second.successes) canAdvance = !secondActive;
            else if (first.step == 0 && second.step == 0 && first.successes == 0 && second.successes == 0) canAdvance = false;
            else if (first.successes == 0 && second.successes == 0) canAdvance = secondActive;
            else canAdvance = true;
          }
        }
        break;
      }
      case 8: break;
      default: {
        if (size > 1 && !allFinished()) {
          GameBoard card = cells[current].frame;
          if (card.finished || (card.step > 0 && card.sequence == 0)) canAdvance = true;
        }
      }
    }
    if (canAdvance) {
      int old = current;
      do {
        current = (short) ((current + 1) % size);
      } while (cells[current].frame.finished);
      finished = (old != current);
    } else {
      finished = false;
    }
    cells[current].lastMove = cells[current].fadeLevel;
  }

  public final void setSlot(int mark) {
    this.slots[slotIndex(step, sequence)] = mark;
  }

  public final void applyMove(int pins, boolean foul, boolean split) {
    int result = pins;
    if (foul) {
      count = 0;
      action = 1;
      result = 12;
    } else if (pins == 10) {
      bumpCounter();
      result = 10;
    } else {
      if (split) {
        action = 11;
        int bit = 1 << ((step * 2) + sequence);
        this.slots[31] |= bit;
      } else if (pins == 0) action = 10;
      count = 0;
    }
    setSlot(result);
    if (pins == 10 && step != 9) {
      nextFrame();
    } else {
      prev = sequence;
      sequence++;
      boolean previousMarked = step > 0 && getSlot(step - 1, 1) == 11;
      if (previousMarked || (step > 1 && getSlot(step - 1, 0) == 10 && getSlot(step - 2, 0) == 10)) {
        scoreFrames();
      }
    }
  }

  /** Starting pattern for the current {@link #maxSize} value. */
  public final short spriteId() {
    switch (maxSize) {
      case 0: return 959;
      case 1: return 1006;
      case 2: return 951;
      case 3: return 997;
      case 4: return 1000;
      case 5: return 475;
      case 6: return 948;
      case 7: return 957;
      case 8: return 500;
      case 9: return 495;
      case 10: return 443;
      case 11: return 383;
      case 12: return 447;
      default: return 0;
    }
  }

  public final void applyDrop(short fallen, int pins, boolean foul, boolean split) {
    boolean spare = valueAt(step, 0) + pins == 10;
    if (step == 9) {
      if (foul) {
        count = 0;
        action = 1;
        setSlot(12);
        if (getSlot(step, 0) != 10) {
          finished = true;
          scoreFrames();
        } else {
          prev = sequence;
          sequence++;
          if (getSlot(step - 1, 0) == 10) scoreFrames();
        }
      } else if (getSlot(step, 0) == 10) {
        if (pins == 10) {
          bumpCounter();
          pins = 10;
        } else {
          count = 0;
        }
        setSlot(pins);
        prev = sequence;
        sequence++;
        if (getSlot(step - 1, 0) == 10) scoreFrames();
      } else if (spare) {
        classifyTile(fallen);
        setSlot(11);
        prev = sequence;
        sequence++;
        if (getSlot(step - 1, 0) == 10) scoreFrames();
      } else {
        if (split && getSlot(step, 0) == 10) action = 11;
        else if (pins == 0) action = 10;
        count = 0;
        setSlot(pins);
        finished = true;
        scoreFrames();
      }
    } else {
      int result = pins;
      if (foul) {
        action = 1;
        result = 12;
      } else if (spare) {
        classifyTile(fallen);
        result = 11;
      } else if (pins == 0) action = 10;
      setSlot(result);
      nextFrame();
    }
  }

  public final boolean canSplit() {
    return successes == 0 && 1 < size;
  }

  public final void bumpCounter() {
    count++;
    action = 3;
    if (count % 3 == 0) action = 4;
  }

  public final short getCurrentValue() {
    return cells[current].lastMove;
  }

  public final int lookupTable(int rack, int tries) {
    return rackPoints.counts[(rack * 3) + (tries - 1)];
  }

  public final void addToCurrent(int frame, int points) {
    current += points;
    if (current > 99999) current = 99999;
    this.slots[totalSlot(frame)] = current;
  }

  private void nextFrame() {
    lastStep = step;
    step++;
    prev = sequence;
    sequence = 0;
    scoreFrames();
  }

  private void readState(DataStream in) {
    for (int frame = 0; frame < 13; frame++) {
      int base = frame * 3;
      if (10 == frame) this.slots[base + 0] = in.readInt();
      else this.slots[base + 0] = in.readByte();
      if (10 == frame) this.slots[base + 1] = in.readInt();
      else this.slots[base + 1] = in.readByte();
      this.slots[base + 2] = in.readInt();
    }
    current = in.readInt();
    step = in.readShort();
    lastStep = in.readShort();
    sequence = in.readByte();
    prev = in.readByte();
    nextToScore = in.readShort();
    finished = in.readByte() != 0;
    count = in.readByte();
  }

  public final int valueAt(int frame, int ball) {
    int raw = getSlot(frame, ball);
    if (raw == 12) return 0;
    if (raw == 10) return 10;
    if (raw == 11) return 10 - valueAt(frame, ball - 1);
    return raw;
  }

  private void writeState(DataStream out) {
    for (int frame = 0; frame < 13; frame++) {
      int base = frame * 3;
      if (10 == frame) out.writeInt(this.slots[base + 0]);
      else out.writeByte((byte) this.slots[base + 0]);
      if (10 == frame) out.writeInt(this.slots[base + 1]);
      else out.writeByte((byte) this.slots[base + 1]);
      out.writeInt(this.slots[base + 2]);
    }
    out.writeInt(current);
    out.writeShort((short) step);
    out.writeShort((short) lastStep);
    out.writeByte((byte) sequence);
    out.writeByte((byte) prev);
    out.writeShort((short) nextToScore);
    out.writeByte(finished ? (byte) 1 : 0);
    out.writeByte((byte) count);
  }

  public final void recordResult(boolean strike) {
    if (strike) {
      int points = 10 + (size * 20);
      successes++;
      size++;
      addToCurrent(nextToScore, points);
    } else {
      if (size > maxSize) maxSize = size;
      size = 0;
      addToCurrent(nextToScore, 0);
    }
    nextToScore++;
  }

  private void scoreFrames() {
    int first = getSlot(nextToScore, 0);
    int second = getSlot(nextToScore, 1);
    int firstValue = valueAt(nextToScore, 0);
    int secondValue = valueAt(nextToScore, 1);
    boolean marked = first == 10 || second == 11;
    int result = -1;
    boolean cascaded = false;
    if (nextToScore == 9 && ((!marked && second != -1) || (marked && valueAt(nextToScore, 2) != -1))) {
      result = firstValue + secondValue;
      if (marked) result += valueAt(nextToScore, 2);
    } else if (marked) {
      int bonus;
      if (first == 10) {
        int nextFirst = valueAt(nextToScore + 1, 0);
        int nextSecond;
        if (nextFirst == 10 && nextToScore < 8) {
          nextSecond = valueAt(nextToScore + 2, 0);
        } else {
          nextSecond = valueAt(nextToScore + 1, 1);
        }
        bonus = (nextFirst == -1 || nextSecond == -1) ? -1 : (nextFirst + nextSecond);
      } else {
        bonus = valueAt(nextToScore + 1, 0);
      }
      if (bonus >= 0) {
        result = 10 + bonus;
        cascaded = true;
      }
    } else if (second != -1) {
      result = firstValue + secondValue;
    }
    if (result >= 0) {
      addToCurrent(nextToScore, result);
      nextToScore++;
      if (cascaded) scoreFrames();
    }
  }

  public final boolean allFinished() {
    for (int index = 0; index < size; index++) {
      if (cells[index].frame.finished == false) return false;
    }
    return true;
  }

  public final void applyPass(short fallen, int pins, boolean foul) {
    int result = pins;
    int secondBall = getSlot(step, 1);
    if (foul) {
      count = 0;
      action = 1;
      result = 12;
    } else if (secondBall == 10 || secondBall == 11) {
      if (pins == 10) {
        bumpCounter();
        result = 10;
      } else if (secondBall != 11 && secondBall != 10 && valueAt(step, 1) + pins == 10) {
        classifyTile(fallen);
        result = 11;
      } else if (pins == 0) {
        action = 10;
      }
    } else if (secondBall != 11 && secondBall != 10 && valueAt(step, 1) + pins == 10) {
      classifyTile(fallen);
      result = 11;
    } else if (pins == 0) {
      action = 10;
    }
    setSlot(result);
    finished = true;
    scoreFrames();
  }

  /** Toggle the pin's bit in the active cell's pattern. */
  public final void toggleFlag(int pin) {
    GameState cell = this.cells[current];
    cell.fadeLevel = GameState.isBitSet(cell.fadeLevel, pin)
        ? (short) (cell.fadeLevel & ~(1 << pin))
        : (short) (cell.fadeLevel | (1 << pin));
  }

  /** Set the action code that matches the given pattern. */
  public final void classifyTile(short fallen) {
    action = 5;
    if (GameState.isValidPattern(fallen)) {
      if (fallen == 447) action = 9;
      else if (fallen == 443 || fallen == 445) action = 7;
      else if (fallen == 383 || fallen == 703) action = 8;
      else action = 6;
    }
  }

  /** Release any cached cell resources. */
  public final void releaseCells() {
    for (int index = 0; index < 2; index++) {
      if (this.cells[index] != null) {
        this.cells[index].release();
        this.cells[index] = null;
      }
    }
  }

  private void setup(int type, int mode, int playerCount, int[] characters, int[] balls, int[] hands) {
    this.cells = new GameState[2];
    this.autoAdvance = true;
    this.maxSize = type;
    this.successes = mode;
    this.size = playerCount;
    releaseCells();
    int character = GameState.root.owner.gameData.cursor;
    int otherCharacter = character == 0 ? 4 : 0;
    if (characters != null) {
      character = characters[0];
      otherCharacter = characters[1];
    }
    int ball = GameState.root.owner.gameData.pinCount;
    int otherBall = 9;
    if (balls != null) {
      ball = balls[0];
      otherBall = balls[1];
    }
    int hand = GameState.root.owner.gameData.ready ? 0 : 1;
    int otherHand = 2;
    if (hands != null) {
      hand = hands[0];
      otherHand = hands[1];
    }
    if (this.successes == 0) {
      this.cells[0] = new GameState(0, 0, character, ball, hand, this.maxSize, 35);
      this.cells[1] = new GameState(1, otherCharacter, otherBall, this.maxSize, 33);
    } else {
      this.cells[0] = new GameState(0, 0, character, ball, hand, this.maxSize, 35);
      this.cells[1] = new GameState(1, 0, otherCharacter, otherBall, otherHand, this.maxSize, 35);
    }
  }

  /** Two-cell board; kind 4 uses level 2, other kinds use level 1 and seed each cell's pattern. */
  public GameBoard(int mode, int playerCount, int[] characters, int[] balls, int[] hands, int kind) {
    this.kind = (byte) kind;
    if (kind != 4) {
      setup(1, mode, playerCount, characters, balls, hands);
      for (int index = 0; index < this.size; index++) {
        GameState player = this.cells[index];
        short pattern = player.frame.spriteId();
        player.lastMove = pattern;
        player.fadeLevel = pattern;
      }
    } else {
      setup(2, mode, playerCount, characters, balls, hands);
    }
  }

  /** Variant constructor with explicit tag. */
  public GameBoard(int type, int mode, int playerCount, int[] characters, int[] balls, int[] hands, int kind) {
    this.kind = (byte) kind;
    if (kind != 5) {
      setup(type, mode, playerCount, characters, balls, hands);
    } else {
      setup(type, mode, playerCount, characters, balls, hands);
    }
  }

  /** Get the inactive cell. */
  public final GameState getOtherPlayer() {
    return cells[current == 0 ? 1 : 0];
  }

  public final boolean isKind5() { return kind == 5; }
  public final boolean isKind4() { return kind == 4; }
  public final boolean isKind3() { return kind == 3; }
  public final boolean isKind8() { return kind == 8; }
  public final boolean isKind7() { return kind == 7; }
  public final boolean isSet(int frame, int ball) { return kind == 10 && (1 << ((frame * 2) + ball) & this.slots[31]) != 0; }
  private int slotIndex(int frame, int ball) { return kind != 6 ? (frame * 3) + ball : (frame % 13) * 3 + ball; }
  public final int totalSlot(int frame) {
    switch (kind) {
      case 10: return frame == 9 ? (frame * 3) + 3 : (frame * 3) + 2;
      case 6:  return ((frame % 13) * 3) + 2;
    }
    return (frame * 3) + 2;
  }

  /** Reload this board from a save-stream. */
  public final void load(DataStream in) {
    switch (kind) {
      case 0:
      case 2:
        readState(in);
        return;
      case 1:
      case 3:
      case 4:
      case 5:
      case 7:
      case 8: {
        releaseCells();
        for (int index = 0; index < 2; index++) {
          byte tag = in.readByte();
          GameState player;
          if (1 == tag) {
            player = new GameState(33);
          } else {
            player = new GameState(tag, 35);
          }
          if (player.kind != 33) player.readPlayer(in, this.maxSize);
          else {
            player.readPlayer(in, this.maxSize);
            player.loadPreset();
          }
          this.cells[index] = player;
        }
        current = in.readByte();
        this.enabled = in.readByte() != 0;
        this.autoAdvance = in.readByte() != 0;
        return;
      }
      case 6:
        readState(in);
        this.successes = in.readShort();
        this.maxSize = in.readShort();
        size = in.readShort();
        in.readByte();
        return;
      case 9:
        readState(in);
        this.maxSize = in.readShort();
        this.successes = in.readShort();
        for (int index = 0; index < 3; index++) {
          this.extras[index] = in.readByte();
        }
        return;
      default:
        readState(in);
        in.readShort();
        in.readShort();
        in.readShort();
        in.readByte();
        return;
    }
  }

  /** Persist this board to a save-stream. */
  public final void save(DataStream out) {
    switch (kind) {
      case 0:
      case 2:
        writeState(out);
        return;
      case 1:
      case 3:
      case 4:
      case 5:
      case 7:
      case 8: {
        out.writeByte((byte) this.maxSize);
        out.writeByte((byte) this.successes);
        out.writeByte((byte) size);
        for (int index = 0; index < 2; index++) this.cells[index].save(out);
        out.writeByte((byte) current);
        out.writeByte(this.enabled ? (byte) 1 : 0);
        out.writeByte(this.autoAdvance ? (byte) 1 : 0);
        return;
      }
      case 6:
        writeState(out);
        out.writeShort((short) this.successes);
        out.writeShort((short) this.maxSize);
        out.writeShort((short) size);
        out.writeByte((byte) -1);
        return;
      case 9:
        writeState(out);
        out.writeShort((short) this.maxSize);
        out.writeShort((short) this.successes);
        for (int index = 0; index < 3; index++) {
          out.writeByte((byte) this.extras[index]);
        }
        return;
      default:
        writeState(out);
        out.writeShort((short) -1);
        out.writeShort((short) -1);
        out.writeShort((short) -1);
        out.writeByte((byte) -1);
    }
  }

  /** Creates a board of the given kind. */
  public GameBoard(int kind) {
    this.kind = (byte) kind;
    switch (kind) {
      case 0:
        clearSlots();
        return;
      case 2:
      case 6:
        clearSlots();
        return;
      case 7:
        setup(4, 0, 1, null, null, null);
        releaseCells();
        for (int index = 0; index < 2; index++) {
          GameState player = new GameState(0, 35);
          player.setPlayType(4);
          player.strikeCount = 0 + index;
          player.value = 1;
          this.cells[index] = player;
        }
        current = 0;
        this.enabled = true;
        return;
      case 8:
        setup(3, 0, 1, null, null, null);
        this.timer = 0;
        return;
      case 9:
        clearSlots();
        extras = new int[3];
        maxSize = 0;
        prev = 1;
        sequence = 1;
        rackPoints = (GameState) GameState.root.owner.resources.getChild(25, true).get(28);
        return;
      default:
        clearSlots();
        this.slots[31] = 0;
        return;
    }
  }
}
