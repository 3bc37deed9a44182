/** Score and player state for one game, with saving to and loading from a data stream.
 * <p>
 * A GameBoard owns the per-cell game state and the score slots, and holds the
 * rules for advancing turns and frames.
 */
public final class GameBoard {
  /** Per-step slot values; -1 marks an empty slot. */
  public int[] slots;
  /** Three extra values stored for kind 9. */
  public int[] clearedOnTry;
  /** Player count; also used as the current run length by {@link #scoreSurvivalFrame}. */
  public int size;
  /** Flag set by setup and stored with the board. */
  public boolean resumable;
  /** Type tag identifying the board's variant. */
  public byte kind;
  /** Index of the active player / cell. */
  public int current;
  /** Counter reset to 0 for kind 8. */
  public short timer;
  /** Per-cell state. */
  public GameState[] players;
  /** Mode passed to setup; incremented by {@link #scoreSurvivalFrame} on success. */
  public int successes;
  /** Run of consecutive tens counted by {@link #countStrike}. */
  public int strikeRun;
  /** Lookup data read by {@link #pointsFor}. */
  public GameState rackPoints;
  /** Flag set for kind 7 and stored with the board. */
  public boolean gameOver;
  /** Code of the last ball's result. */
  public int lastResult;
  /** Active frame index. */
  public int frameIndex;
  /** Last completed frame (mirrors the previous {@link #frameIndex} value). */
  public int lastFrameIndex;
  /** Set when play is finished or the turn has moved on (varies by board kind). */
  public boolean finished;
  /** Previous {@link #ballInFrame} value. */
  public int lastBallInFrame;
  /** Active ball within the current frame. */
  public int ballInFrame;
  /** Largest run reached; also the level passed to setup. */
  public int maxSize;
  /** Next frame to be scored. */
  public int nextToScore;

  /** Reset the slot buffer to all -1 (the empty marker). */
  private void clearSlots() {
    // Thirty-nine slots hold thirteen frames of three entries each: ball 0, ball 1 and the running
    // total at offset 2, laid out as frame * 3 + offset by slotIndex and totalSlot.
    this.slots = new int[39];
    lastResult = 0;
    // Every slot starts at -1 so getSlot and pinsAt report it as not yet played; the default
    // constructor then overwrites slot 31 because that slot also serves as the split bitmask.
    for (int i = 0; i < 39; i++) this.slots[i] = -1;
  }

  /** Read a slot via the kind-specific index. */
  public final int getSlot(int frame, int ball) {
    // Returns the raw code, not a pin count: 10 is a strike, 11 a spare, 12 a foul, -1 empty, and
    // anything else is the pins knocked down; pinsAt turns a code into a count.
    return this.slots[slotIndex(frame, ball)];
  }

  /** Move the turn to the next unfinished cell according to the per-kind rules
   * and set {@link #finished} when the active cell changed. */
  public final void advance() {
    // Stays false unless the kind's rule says the active cell is done for now, in which case the
    // turn passes on below.
    boolean canAdvance = false;
    switch (kind) {
      case 3: {
        if (size > 1 && !allFinished()) {
          // In mode 1 the turn passes once the active cell's board is finished, or once it has
          // moved past its first frame with a success count of zero.
          if (successes == 1) {
            GameBoard card = players[current].frame;
            if (card.finished || (card.frameIndex > 0 && card.successes == 0)) canAdvance = true;
          } else {
            // Otherwise the two cells are compared directly: a finished side always hands over,
            // then the turn leaves whichever side is ahead in frames, then in successes, so the
            // side behind catches up; with both at frame 0 and no successes nobody moves.
            GameBoard first = players[0].frame;
            GameBoard second = players[1].frame;
            boolean secondActive = (players[1] == players[current]);
            if (first.finished) canAdvance = !secondActive;
            else if (second.finished) canAdvance = secondActive;
            else if (second.frameIndex > first.frameIndex) canAdvance = secondActive;
            else if (first.frameIndex > second.frameIndex) canAdvance = !secondActive;
            else if (second.successes > first.successes) canAdvance = secondActive;
            else if (first.successes > second.successes) canAdvance = !secondActive;
            else if (first.frameIndex == 0 && second.frameIndex == 0 && first.successes == 0 && second.successes == 0) canAdvance = false;
            else if (first.successes == 0 && second.successes == 0) canAdvance = secondActive;
            else canAdvance = true;
          }
        }
        break;
      }
      // Kind 8 never passes the turn, so the active cell stays fixed and finished is cleared
      // below.
      case 8: break;
      default: {
        if (size > 1 && !allFinished()) {
          GameBoard card = players[current].frame;
          // The turn passes when the active cell's board is finished or has just started a new
          // frame (ball 0 of any frame after the first), that is, after each completed frame.
          if (card.finished || (card.frameIndex > 0 && card.ballInFrame == 0)) canAdvance = true;
        }
      }
    }
    if (canAdvance) {
      int old = current;
      // Steps round-robin past finished cells, and it cannot spin forever because canAdvance is
      // only set after allFinished found an unfinished cell; with size 2, current 1 and cell 0
      // unfinished, current becomes 0.
      do {
        current = (short) ((current + 1) % size);
      } while (players[current].frame.finished);
      // Here finished means the turn changed hands, not that the game ended.
      finished = (old != current);
    } else {
      finished = false;
    }
    // The cell that is now active gets its lastMove copied from its fadeLevel pattern, which
    // togglePin edits and currentPins reads back.
    players[current].lastMove = players[current].fadeLevel;
  }

  public final void setSlot(int mark) {
    // Writes the code for the ball being played, so frameIndex and ballInFrame must still point at
    // it; the scoring methods call this before moving the indices on.
    this.slots[slotIndex(frameIndex, ballInFrame)] = mark;
  }

  /**
   * Records a first ball: a foul stores code 12 and breaks the strike run, ten pins store a
   * strike, and any other count is stored as is, while lastResult gets 1, 3 or 4, 11 for a split,
   * or 10 for zero pins.
   */
  public final void scoreFirstBall(int pins, boolean foul, boolean split) {
    int result = pins;
    if (foul) {
      strikeRun = 0;
      lastResult = 1;
      result = 12;
    } else if (pins == 10) {
      countStrike();
      result = 10;
    } else {
      if (split) {
        lastResult = 11;
        // The split bitmask in slot 31 has two bits per frame, one per ball: frame 4, ball 0 sets
        // bit 8.
        int bit = 1 << ((frameIndex * 2) + ballInFrame);
        this.slots[31] |= bit;
      } else if (pins == 0) lastResult = 10;
      strikeRun = 0;
    }
    setSlot(result);
    // A strike ends frames 0 to 8 at once; in frame 9 the frame continues so its bonus balls can
    // be thrown.
    if (pins == 10 && frameIndex != 9) {
      nextFrame();
    } else {
      lastBallInFrame = ballInFrame;
      ballInFrame++;
      // This ball settles a frame only when the previous frame was a spare, or both previous
      // frames were strikes. Example: strikes in frames 3 and 4, then 6 pins in frame 5, lets
      // frame 3 score 10 + 10 + 6.
      boolean previousMarked = frameIndex > 0 && getSlot(frameIndex - 1, 1) == 11;
      if (previousMarked || (frameIndex > 1 && getSlot(frameIndex - 1, 0) == 10 && getSlot(frameIndex - 2, 0) == 10)) {
        scoreFrames();
      }
    }
  }

  /** Starting pattern for the current {@link #maxSize} value. */
  public final short rackStartPins() {
    // Returns a pin bit pattern for each maxSize level, of the kind togglePin flips; the first
    // constructor seeds each cell's lastMove and fadeLevel from it, and an unlisted level gives 0
    // with no bits set.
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

  public final void scoreSecondBall(short fallen, int pins, boolean foul, boolean split) {
    // The spare test works on pin counts, so a foul first ball counts as 0 here; with a first ball
    // of 7, three pins make a spare.
    boolean spare = pinsAt(frameIndex, 0) + pins == 10;
    if (frameIndex == 9) {
      // A tenth-frame foul with no strike on the first ball ends the frame and the board; after a
      // strike the third ball still follows.
      if (foul) {
        strikeRun = 0;
        lastResult = 1;
        setSlot(12);
        if (getSlot(frameIndex, 0) != 10) {
          finished = true;
          scoreFrames();
        } else {
          lastBallInFrame = ballInFrame;
          ballInFrame++;
          // A strike in frame 8 takes its bonus from the first two balls of frame 9, so it can be
          // settled as soon as this second ball is stored.
          if (getSlot(frameIndex - 1, 0) == 10) scoreFrames();
        }
      } else if (getSlot(frameIndex, 0) == 10) {
        // After a tenth-frame strike the second ball starts a fresh rack, so it is scored as its
        // own strike or count rather than as a spare.
        if (pins == 10) {
          countStrike();
          pins = 10;
        } else {
          strikeRun = 0;
        }
        setSlot(pins);
        lastBallInFrame = ballInFrame;
        ballInFrame++;
        if (getSlot(frameIndex - 1, 0) == 10) scoreFrames();
      } else if (spare) {
        classifySpare(fallen);
        setSlot(11);
        lastBallInFrame = ballInFrame;
        ballInFrame++;
        if (getSlot(frameIndex - 1, 0) == 10) scoreFrames();
      } else {
        if (split && getSlot(frameIndex, 0) == 10) lastResult = 11;
        else if (pins == 0) lastResult = 10;
        strikeRun = 0;
        setSlot(pins);
        // An open tenth frame ends the board after two balls.
        finished = true;
        scoreFrames();
      }
    } else {
      // In frames 0 to 8 the second ball always ends the frame, and nextFrame then tries scoring.
      int result = pins;
      if (foul) {
        lastResult = 1;
        result = 12;
      } else if (spare) {
        classifySpare(fallen);
        result = 11;
      } else if (pins == 0) lastResult = 10;
      setSlot(result);
      nextFrame();
    }
  }

  public final boolean isAgainstComputer() {
    // True only in mode 0 with more than one player, the mode in which setup builds the second
    // cell with the shorter constructor.
    return successes == 0 && 1 < size;
  }

  public final void countStrike() {
    // A strike run of 3, 6, 9 and so on gives code 4, and any other length gives code 3; a run of
    // 5 gives 3.
    strikeRun++;
    lastResult = 3;
    if (strikeRun % 3 == 0) lastResult = 4;
  }

  public final short currentPins() {
    return players[current].lastMove;
  }

  public final int pointsFor(int rack, int tries) {
    // The table holds three entries per rack, one per try counted from 1: rack 2, try 1 reads
    // entry 6, and rack 2, try 3 reads entry 8.
    return rackPoints.counts[(rack * 3) + (tries - 1)];
  }

  public final void addToTotal(int frame, int points) {
    // Accumulates into current, capped at 99999, and writes the new running total into the frame's
    // total slot; with current at 120, adding 26 stores 146.
    current += points;
    if (current > 99999) current = 99999;
    this.slots[totalSlot(frame)] = current;
  }

  private void nextFrame() {
    // Keeps the previous indices before moving to ball 0 of the next frame, then scores any frame
    // the last ball completed.
    lastFrameIndex = frameIndex;
    frameIndex++;
    lastBallInFrame = ballInFrame;
    ballInFrame = 0;
    scoreFrames();
  }

  private void readState(DataStream in) {
    // Mirrors writeState field for field: per frame, two ball entries and an int total; frame 10's
    // ball entries (slots 30 and 31) are ints because slot 31 holds the split bitmask, which needs
    // more than a byte.
    for (int frame = 0; frame < 13; frame++) {
      int base = frame * 3;
      if (10 == frame) this.slots[base + 0] = in.readInt();
      else this.slots[base + 0] = in.readByte();
      if (10 == frame) this.slots[base + 1] = in.readInt();
      else this.slots[base + 1] = in.readByte();
      this.slots[base + 2] = in.readInt();
    }
    // These fields must be read in exactly the order writeState writes them.
    current = in.readInt();
    frameIndex = in.readShort();
    lastFrameIndex = in.readShort();
    ballInFrame = in.readByte();
    lastBallInFrame = in.readByte();
    nextToScore = in.readShort();
    finished = in.readByte() != 0;
    strikeRun = in.readByte();
  }

  public final int pinsAt(int frame, int ball) {
    // Converts a code to pins: a foul is 0, a strike 10, a spare the rest of the rack after the
    // ball before, and anything else the raw value, so an empty slot still gives -1. A first ball
    // of 7 followed by code 11 gives 3.
    int raw = getSlot(frame, ball);
    if (raw == 12) return 0;
    if (raw == 10) return 10;
    if (raw == 11) return 10 - pinsAt(frame, ball - 1);
    return raw;
  }

  private void writeState(DataStream out) {
    // Any change here must be matched in readState, since both walk the same fixed layout.
    for (int frame = 0; frame < 13; frame++) {
      int base = frame * 3;
      if (10 == frame) out.writeInt(this.slots[base + 0]);
      else out.writeByte((byte) this.slots[base + 0]);
      if (10 == frame) out.writeInt(this.slots[base + 1]);
      else out.writeByte((byte) this.slots[base + 1]);
      out.writeInt(this.slots[base + 2]);
    }
    // Writing narrows these fields to shorts and bytes, so indices and strikeRun must fit those
    // ranges to read back unchanged.
    out.writeInt(current);
    out.writeShort((short) frameIndex);
    out.writeShort((short) lastFrameIndex);
    out.writeByte((byte) ballInFrame);
    out.writeByte((byte) lastBallInFrame);
    out.writeShort((short) nextToScore);
    out.writeByte(finished ? (byte) 1 : 0);
    out.writeByte((byte) strikeRun);
  }

  public final void scoreSurvivalFrame(boolean strike) {
    if (strike) {
      // size is the current run of strikes: run 0 scores 10 and run 2 scores 50, and the run and
      // the success count both grow by one.
      int points = 10 + (size * 20);
      successes++;
      size++;
      addToTotal(nextToScore, points);
    } else {
      // A miss records the longest run in maxSize, restarts the run, and adds 0 so the frame's
      // total slot still gets the running total.
      if (size > maxSize) maxSize = size;
      size = 0;
      addToTotal(nextToScore, 0);
    }
    // Every call, hit or miss, uses up one frame.
    nextToScore++;
  }

  private void scoreFrames() {
    // Scores frame nextToScore once every ball its total depends on has been stored, then moves
    // on; raw codes decide strike or spare, and pin counts give the sum.
    int first = getSlot(nextToScore, 0);
    int second = getSlot(nextToScore, 1);
    int firstValue = pinsAt(nextToScore, 0);
    int secondValue = pinsAt(nextToScore, 1);
    boolean marked = first == 10 || second == 11;
    int result = -1;
    boolean cascaded = false;
    // The tenth frame (index 9) has no later frame to draw from: when open it scores after two
    // balls, when marked after its third, each time summing its own balls.
    if (nextToScore == 9 && ((!marked && second != -1) || (marked && pinsAt(nextToScore, 2) != -1))) {
      result = firstValue + secondValue;
      if (marked) result += pinsAt(nextToScore, 2);
    } else if (marked) {
      int bonus;
      // A strike takes the next two balls; if the next frame is also a strike and comes before
      // frame 8, the second ball comes from the frame after that, otherwise from the next frame's
      // second ball, so frame 8 followed by a tenth-frame strike uses the tenth frame's second
      // ball.
      if (first == 10) {
        int nextFirst = pinsAt(nextToScore + 1, 0);
        int nextSecond;
        if (nextFirst == 10 && nextToScore < 8) {
          nextSecond = pinsAt(nextToScore + 2, 0);
        } else {
          nextSecond = pinsAt(nextToScore + 1, 1);
        }
        // -1 from an unplayed ball leaves the bonus unknown, so the frame waits.
        bonus = (nextFirst == -1 || nextSecond == -1) ? -1 : (nextFirst + nextSecond);
      } else {
        bonus = pinsAt(nextToScore + 1, 0);
      }
      if (bonus >= 0) {
        result = 10 + bonus;
        // A marked frame scored late may unlock the next one, so the method calls itself. Example:
        // strikes in frames 3 and 4, then 6 and 3 in frame 5; after the 3, frame 4 scores 10 + 6 +
        // 3 and frame 5 then scores 9.
        cascaded = true;
      }
    } else if (second != -1) {
      // An open frame needs both balls.
      result = firstValue + secondValue;
    }
    if (result >= 0) {
      addToTotal(nextToScore, result);
      nextToScore++;
      if (cascaded) scoreFrames();
    }
  }

  public final boolean allFinished() {
    // Returns true at once when size is 0.
    for (int index = 0; index < size; index++) {
      if (players[index].frame.finished == false) return false;
    }
    return true;
  }

  public final void scoreThirdBall(short fallen, int pins, boolean foul) {
    int result = pins;
    // A third ball is only thrown after a tenth-frame strike or spare, so the second ball's code
    // decides whether this ball starts a fresh rack.
    int secondBall = getSlot(frameIndex, 1);
    if (foul) {
      strikeRun = 0;
      lastResult = 1;
      result = 12;
    } else if (secondBall == 10 || secondBall == 11) {
      // After a strike or spare on the second ball the rack is fresh, so ten pins count as a
      // strike.
      if (pins == 10) {
        countStrike();
        result = 10;
      } else if (secondBall != 11 && secondBall != 10 && pinsAt(frameIndex, 1) + pins == 10) {
        classifySpare(fallen);
        result = 11;
      } else if (pins == 0) {
        lastResult = 10;
      }
    } else if (secondBall != 11 && secondBall != 10 && pinsAt(frameIndex, 1) + pins == 10) {
      classifySpare(fallen);
      result = 11;
    } else if (pins == 0) {
      lastResult = 10;
    }
    setSlot(result);
    // The third ball always ends the board.
    finished = true;
    scoreFrames();
  }

  /** Toggle the pin's bit in the active cell's pattern. */
  public final void togglePin(int pin) {
    GameState cell = this.players[current];
    // Flips one bit of the active cell's pattern; pin 3 uses mask 8.
    cell.fadeLevel = GameState.isBitSet(cell.fadeLevel, pin)
        ? (short) (cell.fadeLevel & ~(1 << pin))
        : (short) (cell.fadeLevel | (1 << pin));
  }

  /** Set the result code that matches the given pattern. */
  public final void classifySpare(short fallen) {
    // Code 5 is kept for a pattern that fails the check; valid patterns map to 6 through 9, with
    // the listed patterns picking 7, 8 or 9.
    lastResult = 5;
    if (GameState.isValidPattern(fallen)) {
      if (fallen == 447) lastResult = 9;
      else if (fallen == 443 || fallen == 445) lastResult = 7;
      else if (fallen == 383 || fallen == 703) lastResult = 8;
      else lastResult = 6;
    }
  }

  /** Release any cached cell resources. */
  public final void releasePlayers() {
    // Each cell is released and then cleared, so null entries are skipped and a second call does
    // nothing more.
    for (int index = 0; index < 2; index++) {
      if (this.players[index] != null) {
        this.players[index].release();
        this.players[index] = null;
      }
    }
  }

  private void setup(int type, int mode, int playerCount, int[] characters, int[] balls, int[] hands) {
    // A fresh two-entry array replaces any earlier one.
    this.players = new GameState[2];
    this.resumable = true;
    this.maxSize = type;
    this.successes = mode;
    this.size = playerCount;
    releasePlayers();
    // Defaults come from the shared options; a non-null array supplies both the first and the
    // second cell's value instead.
    int character = GameState.root.owner.options.cursor;
    int otherCharacter = character == 0 ? 4 : 0;
    if (characters != null) {
      character = characters[0];
      otherCharacter = characters[1];
    }
    int ball = GameState.root.owner.options.pinCount;
    int otherBall = 9;
    if (balls != null) {
      ball = balls[0];
      otherBall = balls[1];
    }
    int hand = GameState.root.owner.options.ready ? 0 : 1;
    int otherHand = 2;
    if (hands != null) {
      hand = hands[0];
      otherHand = hands[1];
    }
    // Mode 0 builds the second cell with the shorter constructor and tag 33; other modes give both
    // cells the full parameters and tag 35.
    if (this.successes == 0) {
      this.players[0] = new GameState(0, 0, character, ball, hand, this.maxSize, 35);
      this.players[1] = new GameState(1, otherCharacter, otherBall, this.maxSize, 33);
    } else {
      this.players[0] = new GameState(0, 0, character, ball, hand, this.maxSize, 35);
      this.players[1] = new GameState(1, 0, otherCharacter, otherBall, otherHand, this.maxSize, 35);
    }
  }

  /** Two-cell board; kind 4 uses level 2, other kinds use level 1 and seed each cell's pattern. */
  public GameBoard(int mode, int playerCount, int[] characters, int[] balls, int[] hands, int kind) {
    this.kind = (byte) kind;
    // Every kind but 4 starts at level 1 and seeds the first size cells' lastMove and fadeLevel
    // with that level's start pattern.
    if (kind != 4) {
      setup(1, mode, playerCount, characters, balls, hands);
      for (int index = 0; index < this.size; index++) {
        GameState player = this.players[index];
        short pattern = player.frame.rackStartPins();
        player.lastMove = pattern;
        player.fadeLevel = pattern;
      }
    } else {
      // Kind 4 starts at level 2 and leaves the patterns as the cells set them.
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
    // Any current other than 0 selects cell 0.
    return players[current == 0 ? 1 : 0];
  }

  public final boolean isTenPin() { return kind == 5; }
  public final boolean isSurvival() { return kind == 4; }
  public final boolean isRacks() { return kind == 3; }
  public final boolean isPractice() { return kind == 8; }
  public final boolean isReplay() { return kind == 7; }
  /**
   * Only kind 10 records splits, as bit frame * 2 + ball of slot 31; frame 9, ball 1 tests bit 19.
   */
  public final boolean isSplit(int frame, int ball) { return kind == 10 && (1 << ((frame * 2) + ball) & this.slots[31]) != 0; }
  /**
   * Kind 6 wraps frames modulo 13 so an unbounded frame count reuses the 39 slots; frame 15 maps
   * to slots 6 to 8.
   */
  private int slotIndex(int frame, int ball) { return kind != 6 ? (frame * 3) + ball : (frame % 13) * 3 + ball; }
  public final int totalSlot(int frame) {
    switch (kind) {
      // Kind 10 moves frame 9's total to slot 30, one past slot 29, which slotIndex(9, 2) gives to
      // its third ball.
      case 10: return frame == 9 ? (frame * 3) + 3 : (frame * 3) + 2;
      case 6:  return ((frame % 13) * 3) + 2;
    }
    return (frame * 3) + 2;
  }

  /** Reload this board from a save-stream. */
  public final void load(DataStream in) {
    switch (kind) {
      // Kinds 0 and 2 hold only the scoring state.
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
        releasePlayers();
        for (int index = 0; index < 2; index++) {
          // A tag of 1 makes a tag-33 cell, and any other tag is passed to the cell with 35; only
          // cells whose kind is 33 load their preset after reading.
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
          this.players[index] = player;
        }
        // current, gameOver and resumable follow the two cells.
        current = in.readByte();
        this.gameOver = in.readByte() != 0;
        this.resumable = in.readByte() != 0;
        return;
      }
      case 6:
        readState(in);
        // Kind 6 adds successes, maxSize and size as shorts, plus one trailing byte that is read
        // and discarded.
        this.successes = in.readShort();
        this.maxSize = in.readShort();
        size = in.readShort();
        in.readByte();
        return;
      case 9:
        readState(in);
        this.maxSize = in.readShort();
        this.successes = in.readShort();
        // clearedOnTry must already exist, as the kind 9 constructor creates it.
        for (int index = 0; index < 3; index++) {
          this.clearedOnTry[index] = in.readByte();
        }
        return;
      default:
        // Other kinds store three shorts and a byte after the state; they are read and discarded
        // only to keep the stream in step.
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
        // These kinds write the level, mode and player count as bytes before each cell saves
        // itself.
        out.writeByte((byte) this.maxSize);
        out.writeByte((byte) this.successes);
        out.writeByte((byte) size);
        for (int index = 0; index < 2; index++) this.players[index].save(out);
        out.writeByte((byte) current);
        out.writeByte(this.gameOver ? (byte) 1 : 0);
        out.writeByte(this.resumable ? (byte) 1 : 0);
        return;
      }
      case 6:
        writeState(out);
        out.writeShort((short) this.successes);
        out.writeShort((short) this.maxSize);
        out.writeShort((short) size);
        // This filler byte matches the one load reads and discards.
        out.writeByte((byte) -1);
        return;
      case 9:
        writeState(out);
        out.writeShort((short) this.maxSize);
        out.writeShort((short) this.successes);
        for (int index = 0; index < 3; index++) {
          out.writeByte((byte) this.clearedOnTry[index]);
        }
        return;
      default:
        writeState(out);
        // Placeholders of -1 keep the layout the same length as the kinds that store values here.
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
        // Kind 0 starts with every slot empty.
        clearSlots();
        return;
      case 2:
      case 6:
        clearSlots();
        return;
      case 7:
        // Kind 7 runs setup with level 4 and mode 0, then replaces both cells with preset ones:
        // play type 4, strike counts 0 and 1, and value 1; it starts with cell 0 active and
        // gameOver set.
        setup(4, 0, 1, null, null, null);
        releasePlayers();
        for (int index = 0; index < 2; index++) {
          GameState player = new GameState(0, 35);
          player.setPlayType(4);
          player.strikeCount = 0 + index;
          player.value = 1;
          this.players[index] = player;
        }
        current = 0;
        this.gameOver = true;
        return;
      case 8:
        // Kind 8 uses level 3 with one player and a zeroed timer; advance never moves its turn.
        setup(3, 0, 1, null, null, null);
        this.timer = 0;
        return;
      case 9:
        clearSlots();
        clearedOnTry = new int[3];
        maxSize = 0;
        // Kind 9 starts both ball indices at 1 and takes its points table for pointsFor from the
        // shared resources.
        lastBallInFrame = 1;
        ballInFrame = 1;
        rackPoints = (GameState) GameState.root.owner.resources.getChild(25, true).get(28);
        return;
      default:
        clearSlots();
        // clearSlots filled slot 31 with -1, which has every bit set, so it is zeroed here to give
        // an empty split bitmask.
        this.slots[31] = 0;
        return;
    }
  }
}
