/*
 * Implements one scene class whose role is fixed by the type code given to the constructor: a root
 * scene (types 0 and 8), a multi-tap text entry field (4), a perspective lane view (13, built on
 * demand by getOverlay), turn-result and replay scenes (2 and 5), a menu (12) and several thin
 * wrappers around a subScene. Instances share state through GameState.root.owner, the root scene,
 * which owns the focus chain, the three display stages, the resource tree and the game state. The
 * root drives a start-up state machine in onUpdate, keyed by timeout, that polls for resources,
 * checks and loads three record stores and then opens the first screen through changeScreen.
 * changeScreen maps screen codes to popups or to other screen codes. Turn results run from
 * finishTurn through timed dialogs whose end events come back through handleEvent. The lane view
 * converts physics positions to screen points with project and bends every drawn row by pinOffset.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Many fields change meaning with sceneType: for example frames is the caret index in a text field
 * but a queued screen code on the root, and timeout is a multi-tap window in milliseconds in a
 * text field but a start-up step number on the root.
 */
public final class BowlingScene extends Element {
	/**
	 * Lane view: picks whether getPhase reads state or phaseCode. Text field: limits input to
	 * digit keys. Root: true except while flushSave runs, and dispatchEvent(int, int) forwards
	 * only while it is true.
	 */
	public boolean remote;
	public short[][] frameCoords;
	public int timer;
	public Element backLayer;
	public Button infoLabel;
	public RecordNode titlePanel;
	public GameState options;
	public Dialog dialog;
	public byte language;
	public BowlingScene overlayScene;
	public Button cursor;
	public short[][] shadowCoords;
	public Drawable layerDrawer;
	/**
	 * Multi-use: the nameBuffer index of the character being cycled in a text field, a 16.16 bend
	 * factor in the lane view, elapsed replay milliseconds in a result scene, the platform code on
	 * the root, and the selected entry in a menu.
	 */
	public int phase;
	public boolean paused;
	public GameState[] pins;
	public GameState debugOptions;
	public SceneNode replayPosition;
	public Button[] buttons;
	public Element titleLayer;
	public GameState lanes;
	/**
	 * Key code currently held down, with 0 meaning no key; selectItem allows only one held key at
	 * a time.
	 */
	public int pendingKey;
	public Button aimer;
	public byte sceneType;
	public short maxLength;
	public byte state;
	public boolean autoAdvance;
	public Dialog[] menuDialogs;
	public GameState ball;
	public Element arrow;
	public int forcedAction;
	public Button sprite;
	public Button[] pinShadows;
	public int frames;
	public Dialog infoDialog;
	public boolean started;
	public RecordNode[] stages;
	public Button chargeBar;
	public Button meter;
	public GameState game;
	public Component parent;
	public boolean initialized;
	public byte phaseCode;
	public Button[] reversedPins;
	public byte[][] strings;
	public GameState replays;
	public BowlingScene subScene;
	public short[][] laneCoords;
	public Button[] pinButtons;
	/**
	 * Root: remap table from key code to dispatched code, where 0 keeps the key unchanged. Lane
	 * view: the saved left/top of backLayer, which setBallPosition offsets and clear restores.
	 */
	public short[] keyMap;
	public short[][] pinCoords;
	public Button[] laneStrips;
	public SceneNode replayMotion;
	public SceneNode resources;
	public boolean autoPlay;
	public BlobNode nameBuffer;
	public boolean focused;
	/**
	 * Text field: milliseconds left before the cycling character is committed; a value above 0
	 * means a character is still open, and -1 marks it committed. Root: the start-up step read by
	 * onUpdate.
	 */
	public int timeout;
	/**
	 * Text field: the first nameBuffer index for each key code, with entry key+1 closing the
	 * range. Lane view: 55 perspective values loaded from resources and read in groups of five by
	 * project.
	 */
	public int[] frameTable;
	public Dialog scoreDialog;
	public Drawable textDrawer;
	public Dialog bonusDialog;
	public Button[] pinSprites;
	public GameState profile;
	public GameState saveData;
	public BlobNode nameText;
	public boolean active;
	public Dialog helpDialog;
	public Component[] laneClips;
	public boolean reserved;
	public Element nextButton;
	public Popup popup;
	public Element exitButton;

	/**
	 * Pushes this scene onto root stage 1, then reloads the lane view's text and layer drawers
	 * from the string table for the current ball.
	 */
	private void attachAndRefresh() {
		GameState.root.owner.pushToStage(this);
		GameState.root.owner.getOverlay().refreshText();
	}

	/**
	 * A set bit in mask hides that pin's sprite, its reversed button and its physics overlay; mask
	 * 1023 sets all ten bits and hides every pin. Returns true so that handleKeyEvent reports
	 * event 1 as handled.
	 */
	public final boolean updatePinStates(short mask) {
		for (int pin = 0; pin < 10; pin++) {
			boolean visible = true;
			if (GameState.isBitSet(mask, pin)) {
				visible = false;
			}
			pinSprites[pin].setEnabled(visible);
			reversedPins[pin].setEnabled(visible);
			pins[pin].overlay.setEnabled(visible);
		}
		return true;
	}

	/**
	 * Text-entry key handling: event -128 switches editing on (key 1) or off. Events -122 to -120
	 * are the release, press and follow-up press codes sent by selectItem, and only the release
	 * (-122) edits the text.
	 */
	private boolean handleMenuKey(Component source, int event, int key) {
		if (event == -128) {
			boolean show;
			if (key == 1) {
				show = true;
			} else {
				show = false;
			}
			// Acts only on a real change. The caret is reset to the end of the text and the blink
			// timer restarts so the caret shows at once.
			if (show != active) {
				active = show;
				timeout = 0;
				frames = GameState.cStringLength(nameText.bytes);
				moveCaret(0);
				if (parent != null) {
					timer = 800;
					parent.setEnabled(show);
				}
				if (active) {
					GameState.root.owner.setFocus(this);
					show();
				} else {
					hide();
				}
			}
			return true;
		}
		if (event >= -122 && event <= -120) {
			int handled;
			// Keys 6 to 18 (backspace, digits, case toggle) plus 24 and 25 belong to the field;
			// any other key goes to the base handler.
			if (key >= 6 && key < 19) {
				handled = 1;
			} else if (key != 25 && key != 24) {
				handled = 0;
			} else {
				handled = 1;
			}
			if (handled == 0) {
				return super.handleSystemEvent(source, event, key);
			}
			// Backspace on empty text commits any pending character and returns false, so the key
			// is reported as not consumed.
			if (key == 6 && GameState.cStringLength(nameText.bytes) == 0) {
				if (timeout > 0) {
					timeout = -1;
					moveCaret(1);
				}
				return false;
			}
			if (event == -122) {
				switch (key) {
				// A character still cycling sits at the caret index. Committing it first moves the
				// caret past it, so the following removal deletes that character rather than the
				// one before it.
				case 6:
					if (timeout > 0) {
						timeout = -1;
						moveCaret(1);
					}
					if (frames > 0) {
						nameText.remove(frames - 1);
						updateField();
						moveCaret(-1);
						// Listeners receive -112 with a value that says what changed: 0 for a
						// deletion, 1 for an insertion, 2 for a letter cycled in place.
						dispatchEvent(this, -112, 0);
					}
					break;
				case 17: {
					if (timeout > 0) {
						timeout = -1;
						moveCaret(1);
					}
					int lowerCase;
					if (!paused) {
						lowerCase = 1;
					} else {
						lowerCase = 0;
					}
					boolean upperCase;
					// The result is paused = autoAdvance || !paused: with autoAdvance set the key
					// forces capitals on, otherwise it flips capitals on and off. nextChar reads
					// paused as the capitals flag.
					if (!autoAdvance && lowerCase == 0) {
						upperCase = false;
					} else {
						upperCase = true;
					}
					paused = upperCase;
					break;
				}
				default:
					// In digit-only mode, non-digit keys (outside 7 to 16) are swallowed so that
					// nothing is inserted.
					if (remote && (key < 7 || key > 16)) {
						return true;
					}
					if (timeout > 0) {
						// Pressing a different key inside the window commits the cycling
						// character; typeKey then starts the new key's cycle.
						if (key != forcedAction) {
							typeKey(key);
							break;
						}
						// same key pressed again: cycle through the letters of that key
						phase++;
						timeout = 800;
						// frameTable[key + 1] is the next key's start, so phase runs from the
						// start to the end minus one and then wraps. Example: key 9 covers indices
						// 3 to 6 of nameBuffer, so repeated presses give a, b, c, 2, a.
						if (phase == frameTable[forcedAction + 1]) {
							phase = frameTable[forcedAction];
						}
						// Replaces the character at the caret in place; the caret does not move
						// because the window stays open with timeout reset to 800.
						nameText.remove(frames);
						nameText.insert(frames, nextChar());
						updateField();
						moveCaret(0);
						dispatchEvent(this, -112, 2);
						break;
					}
					typeKey(key);
					break;
				}
			}
			return true;
		}
		return super.handleSystemEvent(source, event, key);
	}

	/**
	 * Switches the lane view between phase 8 and the overhead phase 9 when the ball's depth
	 * crosses the threshold in either direction, unless active is set. It writes state or
	 * phaseCode to match getPhase, then refreshes the arrow and background visibility.
	 */
	private void switchView() {
		byte current = getPhase();
		if (8 == current && !active && ball.cursorPos.posZ < -1114112) {
			if (remote) {
				state = 9;
			} else {
				phaseCode = 9;
			}
			refreshPins();
			return;
		}
		if (9 == current && !active && ball.cursorPos.posZ >= -1114112) {
			if (remote) {
				state = 8;
			} else {
				phaseCode = 8;
			}
			refreshPins();
		}
	}

	public final byte getPhase() {
		if (remote) {
			return state;
		}
		return phaseCode;
	}

	/**
	 * Returns the horizontal pixel shift of a screen row, used to draw a bent lane. Only phases 7,
	 * 2 and 8 bend; every other phase returns 0.
	 */
	private int pinOffset(int row) {
		int offset = 0;
		if (7 == getPhase() || 2 == getPhase() || 8 == getPhase()) {
			// fixed-point (16.16) interpolation of the lane bend
			int top = (phase * 105 >> 16) - 52;
			int bottom = (phase * 28 >> 16) - 14;
			int span = top - bottom;
			int depth = row - 50;
			if (depth < 0) {
				depth = 0;
			}
			// depth is turned into a 16.16 fraction of 73 rows (4784128 is 73 shifted left 16), so
			// the shift moves from -bottom at row 50 to -top at row 123. With the initial phase
			// 32768, top = 52 - 52 = 0 and bottom = 14 - 14 = 0, so the lane is straight.
			offset = ((int) (((long) (depth << 16) << 16) / 4784128) * -span >> 16) - bottom;
		}
		return offset;
	}

	/**
	 * Used by the wrapper scene types 9 and 10; it only reports the base class result.
	 */
	private boolean handleBaseKey(Component source, int event, int key) {
		if (super.handleEvent(source, event, key)) {
			return true;
		}
		return false;
	}

	/**
	 * Default handler, used by the lane view (type 13) and type 7. Key events -122 to -120 are
	 * reported as unhandled whatever the base class did, so they keep propagating. Event 1 applies
	 * a pin mask. Event 13 reports the end of a dialog, where key 0 is menuDialogs[0] and key 1 is
	 * dialog.
	 */
	private boolean handleKeyEvent(Component source, int event, int key) {
		boolean handled = super.handleEvent(source, event, key);
		switch (event) {
		case -122:
			handled = false;
			break;
		case -121:
			handled = false;
			break;
		case -120:
			handled = false;
			break;
		case 1:
			handled = updatePinStates((short) key);
			break;
		case 13:
			// Unbinds the finished dialog and marks it expired with timeLeft -1 before telling the
			// root to go on (event 11 for the menu dialog, 23 for the main dialog).
			if (key == 0) {
				menuDialogs[key].boundScene = null;
				menuDialogs[key].timeLeft = -1;
				GameState.root.owner.dispatchEvent(11, 0);
			}
			if (key == 1) {
				this.dialog.boundScene = null;
				this.dialog.timeLeft = -1;
				GameState.root.owner.dispatchEvent(23, 0);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

	/**
	 * Root handler: event -111 requests quitting. Saving is forced while a frame is active, and
	 * saveAndQuit writes the data before the MIDlet quits.
	 */
	private boolean handleQuit(Component source, int event, int key) {
		boolean handled = super.handleEvent(source, event, key);
		if (event == -111) {
			if (GameState.hasActiveFrame()) {
				this.saveData.needsRedraw = true;
			}
			saveAndQuit();
		}
		return handled;
	}

	/**
	 * Result-scene handler for dialog end events (13). Key 0 means the turn dialog finished; key 1
	 * means the result sequence finished and every dialog is torn down.
	 */
	private boolean handleDialogKey(Component source, int event, int key) {
		boolean handled = false;
		if (13 == event) {
			if (key == 0) {
				handled = true;
				this.dialog.boundScene = null;
				this.dialog.timeLeft = -1;
				this.dialog.dispose();
				this.dialog = null;
				// In remote mode the key-1 path runs at once, which disposes the remaining dialogs
				// and sends event 16 to the root. Otherwise the score is shown, and type 2 also
				// plays a result sequence.
				if (remote) {
					handleEvent(this.dialog, 13, 1);
					remote = false;
				} else if (sceneType != 2) {
					showScore();
				} else {
					showResult();
				}
			} else if (1 == key) {
				handled = true;
				remote = false;
				if (this.dialog != null) {
					this.dialog.boundScene = null;
					this.dialog.timeLeft = -1;
					this.dialog.dispose();
					this.dialog = null;
				}
				if (infoDialog != null) {
					infoDialog.boundScene = null;
					infoDialog.timeLeft = -1;
					infoDialog.dispose();
					infoDialog = null;
				}
				if (this.scoreDialog != null) {
					this.scoreDialog.boundScene = null;
					this.scoreDialog.timeLeft = -1;
					this.scoreDialog.dispose();
					this.scoreDialog = null;
				}
				if (this.bonusDialog != null) {
					this.bonusDialog.boundScene = null;
					this.bonusDialog.timeLeft = -1;
					this.bonusDialog.dispose();
					this.bonusDialog = null;
				}
				GameState.root.owner.dispatchEvent(16, 0);
			}
		}
		// Anything this method did not consume falls through to the base handler.
		if (!handled) {
			handled = super.handleEvent(source, event, key);
		}
		return handled;
	}

	/**
	 * Unbinds and rewinds the single menu dialog so that showMenuDialog can replay it from the
	 * start.
	 */
	public final void resetMenuDialogs() {
		for (int index = 0; index < 1; index++) {
			menuDialogs[index].boundScene = null;
			menuDialogs[index].timeLeft = -1;
			menuDialogs[index].rewind();
		}
	}

	private void initTables() {
		maxLength = 255;
		// Letters are grouped before their digit, the way they sit on a phone keypad, so each
		// key's range ends with its digit: key 7 gives just 0, key 8 gives @ and 1, key 9 gives a,
		// b, c, 2.
		nameBuffer.set(GameState.wrapString("0@1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9 "));
		// first character index in nameBuffer for each numeric key
		frameTable[7] = 0;
		frameTable[8] = 1;
		frameTable[9] = 3;
		frameTable[10] = 7;
		frameTable[11] = 11;
		frameTable[12] = 15;
		frameTable[13] = 19;
		frameTable[14] = 23;
		frameTable[15] = 28;
		frameTable[16] = 32;
		// Key 17 has an empty range (37 to 37), so typeKey would insert nothing; handleMenuKey
		// uses that key as the case toggle instead. Key 18 maps to the single space at index 37,
		// and entry 19 only closes that range.
		frameTable[17] = 37;
		frameTable[18] = 37;
		frameTable[19] = 38;
	}

	/**
	 * Root start-up step: requests a fixed set of resource children, builds the game, profile,
	 * lane, help and trophy states, and seeds the shared counter from the system clock.
	 */
	private void setupScene() {
		resources.getChild(1, false);
		resources.getChild(17, false);
		resources.getChild(21, false);
		resources.getChild(18, false);
		resources.getChild(22, false);
		resources.getChild(19, false);
		resources.getChild(23, false);
		resources.getChild(20, false);
		resources.getChild(24, false);
		resources.getChild(25, false);
		game = new GameState(26);
		profile = new GameState(22);
		lanes = new GameState(15);
		lanes.loadAssets();
		helpDialog = new Dialog(13);
		replays = new GameState(19);
		GameState.root.counter = (int) System.currentTimeMillis();
		GameState aux = GameState.getShared();
		if (!aux.ready) {
			aux.ready = true;
		}
	}

	/**
	 * Copies nameText into the text button. An unwrapped line grows to fit when it reaches the
	 * space left after the caret's width, then is scrolled into view; wrapped text resizes this
	 * field to the button plus the caret.
	 */
	public final void updateField() {
		BlobNode text = new BlobNode(nameText);
		this.aimer.setText(text);
		if (!this.aimer.wrapped) {
			this.aimer.relayout(false);
			short available = (short) (width - parent.width);
			if (this.aimer.lineWidths[0] >= available || this.aimer.width > available) {
				short lineWidth = this.aimer.lineWidths[0];
				short newWidth = available;
				if (lineWidth > available) {
					newWidth = lineWidth;
				}
				this.aimer.setSize(newWidth, this.aimer.height);
				ensureVisible(this.aimer, true);
			}
			return;
		}
		setSize((short) (this.aimer.width + parent.width), this.aimer.height);
	}

	/**
	 * A pending forcedAction overrides the requested screen once and is then cleared. Each case
	 * either builds a popup, which is routed to layer 2 at the end, or recurses into another
	 * screen code, so chains such as 102 to 91 to 73 or 59 to 78 run within one call.
	 */
	public final void changeScreen(int screen) {
		Popup next = null;
		GameState.root.owner.setFocus(this);
		if (forcedAction != 0) {
			screen = forcedAction;
			forcedAction = 0;
		}
		switch (screen) {
		case 1:
			GameState.dispatchTo(screen);
			break;
		case 26:
			next = new Popup(7);
			break;
		case 27:
			next = new Popup(false, 29);
			break;
		case 28:
			next = new Popup(27);
			break;
		case 29:
			next = new Popup(true, 29);
			break;
		case 30:
			next = new Popup(14, 15, 25, 0, 24, 1, false, 0, 0, 0, 28);
			break;
		case 31:
			next = new Popup(10, 11, 27, 5, 24, 1, true, 1, 25, 0, 28);
			break;
		case 33:
			next = new Popup(4);
			break;
		case 34: {
			Dialog help = this.helpDialog;
			for (int page = 0; page < 1; page++) {
				help.setPhase((byte) page);
			}
			GameState.root.owner.resources.releaseChild(3);
			if (!game.frame.allFinished()) {
				this.helpDialog.paused = true;
			}
			resources.releaseChild(16);
			resources.releaseChild(26);
			next = new Popup(50, 20);
			break;
		}
		case 35:
			paused = true;
			changeScreen(78);
			break;
		case 36:
			next = new Popup(3);
			break;
		// Screens 41 and 47 are opened and at once dropped from the stages and closed, so only
		// screen 38 is left showing.
		case 37:
			changeScreen(41);
			dropFromStages(popup);
			popup.close();
			changeScreen(47);
			dropFromStages(popup);
			popup.close();
			changeScreen(38);
			break;
		case 38:
			next = new Popup(24);
			break;
		case 39:
			next = new Popup(12);
			break;
		case 41:
			next = new Popup(16);
			break;
		case 43:
			next = new Popup(21, 23, 27, 5, 24, 1, true, 1, 76, 0, 28);
			break;
		case 44:
			next = new Popup(21, 22, 25, 0, 24, 1, false, 0, 0, 0, 28);
			break;
		case 45:
			autoPlay = false;
			next = new Popup(17);
			break;
		case 47:
			next = new Popup(14);
			break;
		case 48:
			next = new Popup(23);
			break;
		case 49:
			GameState.clearResumable();
			next = new Popup(8);
			break;
		case 50:
			next = new Popup(10);
			break;
		case 51:
			options.counter = 1;
			next = new Popup(25);
			break;
		case 52:
			next = new Popup((byte) 1, 1);
			break;
		case 53:
			next = new Popup((byte) 3, 1);
			break;
		case 54:
			next = new Popup((byte) 0, 1);
			break;
		case 55:
			next = new Popup((byte) 2, 1);
			break;
		case 57:
			next = new Popup(16, 17, 27, 5, 24, 1, true, 1, 6, 0, 28);
			break;
		case 59:
			changeScreen(78);
			break;
		// Falls through into case 63 with active cleared, so 65 is the same popup as 63 in its
		// inactive form.
		case 65:
			active = false;
		case 63:
			if (!game.frame.isRacks() && !game.frame.isSurvival()) {
				next = new Popup(active, 21);
			} else {
				next = new Popup(active, 2);
			}
			break;
		case 64:
			// Cases like this do not open a screen at once. They store the target screen in frames
			// and set autoAdvance with timeout 0, which restarts the root start-up machine. Step 0
			// then moves to step 3, and clearAndQuit opens screen frames.
			frames = 63;
			active = true;
			autoAdvance = true;
			timeout = 0;
			show();
			break;
		case 66: {
			int hasVersion;
			if (options.fadeLevel != 0) {
				hasVersion = 1;
			} else {
				hasVersion = 0;
			}
			next = new Popup(25, 20, 27, 5, 26, 25, true, 118, 117, hasVersion, 28);
			break;
		}
		case 67:
			next = new Popup(13);
			break;
		case 68:
			next = new Popup(22);
			break;
		case 73: {
			GameBoard match = game.frame;
			int special;
			if (!match.isTenPin() && !match.isRacks() && !match.isSurvival()) {
				special = 0;
			} else {
				special = 1;
			}
			next = new Popup(special, 9);
			break;
		}
		case 76: {
			SimsBowling app = GameState.midlet;
			int launched;
			// Leaving the app for a browser is only tried on platforms 2 and 3, when the
			// Browser-Launch-Enabled application property is "1" and a MoreGames_WAP_URI is set.
			// Any exception during the launch is caught and counts as not launched.
			if (app.getPlatform() != 2 && app.getPlatform() != 3) {
				launched = 0;
			} else {
				String url = ((MIDlet) app).getAppProperty("MoreGames_WAP_URI");
				int started = 0;
				String enabled = ((MIDlet) app).getAppProperty("Browser-Launch-Enabled");
				if (enabled != null && enabled.equals("1") && url != null) {
					try {
						app.launchPending = true;
						app.launchUrl = url;
						app.quit();
						started = 1;
					} catch (Throwable ignored) {
					}
				}
				launched = started;
			}
			// On the root, phase holds the platform code, so screen 44 opens only when nothing was
			// launched on platform 3.
			if (launched == 0 && phase == 3) {
				changeScreen(44);
			}
			break;
		}
		case 77:
			frames = 33;
			autoAdvance = true;
			timeout = 0;
			show();
			break;
		case 78:
			frames = 34;
			autoAdvance = true;
			timeout = 0;
			show();
			break;
		case 79:
			frames = 37;
			autoAdvance = true;
			timeout = 0;
			show();
			break;
		case 80:
			frames = 41;
			autoAdvance = true;
			timeout = 0;
			show();
			break;
		case 81:
			frames = 48;
			autoAdvance = true;
			timeout = 0;
			show();
			break;
		case 82:
			frames = 45;
			autoAdvance = true;
			timeout = 0;
			show();
			break;
		case 83:
			frames = 53;
			autoAdvance = true;
			timeout = 0;
			show();
			break;
		case 85:
			frames = 45;
			clearAndQuit();
			break;
		case 91:
			// The better flag chooses between screen 73 and screen 59 (which forwards to 78).
			if (options.better) {
				changeScreen(73);
				break;
			}
			changeScreen(59);
			break;
		case 94:
			options.counter = 0;
			options.phase = 0;
			next = new Popup(11);
			break;
		case 95:
			options.counter = 0;
			options.phase = 2;
			next = new Popup(11);
			break;
		case 96:
			options.counter = 0;
			options.phase = 1;
			next = new Popup(11);
			break;
		case 98:
			GameState.clearResumable();
			game.index = 3;
			game.cursor = 0;
			game.resetGame();
			changeScreen(91);
			break;
		case 99:
			GameState.clearResumable();
			changeScreen(1);
			break;
		case 100:
			if (GameState.isInGame()) {
				next = new Popup(12, 13, 27, 5, 24, 1, true, 1, 88, 0, 28);
				break;
			}
			changeScreen(80);
			break;
		case 101:
			// With an empty player name, character 0 is selected and the naming popup (29) opens
			// before anything else.
			if (options.fileName.equalsText(GameState.wrapString(""))) {
				options.selectCharacter(0);
				changeScreen(29);
				break;
			}
			if (options.better) {
				changeScreen(55);
				break;
			}
			changeScreen(102);
			break;
		case 102:
			if (GameState.isInGame()) {
				changeScreen(91);
				break;
			}
			changeScreen(103);
			break;
		case 103:
			game.resetGame();
			changeScreen(91);
			break;
		default:
			break;
		}
		// The new popup is owned by this scene and routed to layer 2 with value -2.
		if (next != null) {
			next.setOwner(this);
			GameState.routeTo((byte) 2, next, -2);
		}
	}

	/**
	 * The strings table has nine entries, so the current ball index is expected to lie in 0 to 8.
	 */
	public final void refreshText() {
		int lane = GameState.root.owner.game.currentBall();
		textDrawer.applyData(strings[lane]);
		layerDrawer.applyData(strings[lane]);
	}

	/**
	 * Forwards only in remote mode, and always to the root's focused component (the root keeps its
	 * focus in parent).
	 */
	public final void dispatchEvent(int event, int value) {
		if (remote) {
			Component focus = GameState.root.owner.parent;
			focus.dispatchEvent(focus, event, value);
		}
	}

	/**
	 * In digit-only mode the key code itself gives the digit, '0' for key 7 up to '9' for key 16.
	 * Otherwise the character at phase is used, and a lower-case letter becomes upper case when
	 * paused is set.
	 */
	private byte nextChar() {
		if (remote) {
			return (byte) (48 + (forcedAction - 7));
		}
		byte current = nameBuffer.bytes[phase];
		byte result = current;
		if (paused) {
			int letter = current - 97;
			if (letter >= 0 && letter <= 26) {
				result = (byte) (65 + letter);
			}
		}
		return result;
	}

	/**
	 * Only frames after the recorder cursor and up to its index are drawn. Channel 0 positions the
	 * ball and channels 1 to 10 the pins, with the same two scratch nodes reused for every sample.
	 */
	public final void showReplayFrame(int frame) {
		GameState replay = GameState.root.owner.game.physics.recorder;
		if (frame > replay.cursor && frame <= replay.index) {
			SceneNode position = this.replayPosition;
			SceneNode motion = this.replayMotion;
			replay.getSample((byte) 0, frame, position, motion);
			ball.placeCursor(position);
			ball.aimCursor(motion);
			for (int pin = 0; pin < 10; pin++) {
				replay.getSample((byte) (pin + 1), frame, position, motion);
				GameState pinState = pins[pin];
				pinState.placeCursor(position);
				pinState.aimCursor(motion);
			}
		}
	}

	/**
	 * Changing a mapping also drops any held key.
	 */
	private void setKeyMap(int index, int value) {
		pendingKey = 0;
		keyMap[index] = (short) value;
	}

	public final void handleKeyFire() {
		changeScreen(66);
	}

	/**
	 * Releases a key that was still held, so a press is not left open across a focus change.
	 */
	public final void flushPending() {
		if (pendingKey != 0) {
			selectItem(pendingKey, true);
		}
	}

	/**
	 * Builds a label text from template textId in resource group 50. Ids 198 and 201 insert the
	 * winner's frame value and 200 the other player's, while 203, 206 and 208 add player names
	 * around the template. The target selects one of six labels (0, 1, 2, 4, 5, 6).
	 */
	public final void addItem(int target, int textId) {
		BowlingScene scene = GameState.root.owner;
		SceneNode texts = scene.resources.getChild(50, true);
		GameState activePlayer = scene.game.currentPlayer();
		GameState currentPlayer = GameState.getWinner();
		GameBoard match = scene.game.frame;
		BlobNode text = new BlobNode(GameState.wrapString(""));
		BlobNode template = (BlobNode) texts.get(textId);
		switch (textId) {
		case 198:
		case 201:
			GameState.replaceText(text, template, new BlobNode(currentPlayer.frame.current));
			break;
		case 200: {
			GameState named;
			// When the winner is the active player, the opponent is named; otherwise the active
			// player is.
			if (currentPlayer == activePlayer) {
				named = match.getOtherPlayer();
			} else {
				named = activePlayer;
			}
			GameState.replaceText(text, template, new BlobNode(named.frame.current));
			break;
		}
		case 203:
			text.append(match.players[1].getName());
			text.append(template);
			break;
		case 206:
			text.append(currentPlayer.getName());
			text.append(template);
			break;
		case 208:
			text.append(template);
			text.append(match.players[1].getName());
			text.append((BlobNode) texts.get(209));
			break;
		default:
			text.append(template);
			break;
		}
		Button label = null;
		switch (target) {
		case 0:
			label = cursor;
			break;
		case 1:
			label = meter;
			break;
		case 2:
			label = aimer;
			break;
		case 4:
			label = chargeBar;
			break;
		case 5:
			label = sprite;
			break;
		case 6:
			label = infoLabel;
			break;
		default:
			break;
		}
		label.setText(new BlobNode(text));
	}

	/**
	 * Moves the caret by delta characters, shows it and restarts its blink. It converts the index
	 * into a column and line, measures the text up to the caret with the button's font, and adds
	 * the alignment offset. The caret is placed there, clamped to the button width, on the row
	 * given by line times the font's shape count.
	 */
	public final void moveCaret(int delta) {
		frames += delta;
		boolean show = this.active;
		if (parent != null) {
			timer = 800;
			parent.setEnabled(show);
		}
		Button field = this.aimer;
		int position = frames;
		short[] packed;
		if (!field.wrapped) {
			packed = GameState.newPoint((short) position, (short) 0);
		} else {
			short line;
			for (line = 0; line < field.lineCount && position > field.lineStarts[line]; line++) {
			}
			if (line == field.lineCount) {
				line--;
			}
			packed = GameState.newPoint((short) (position - field.lineStarts[line]), line);
		}
		short[] caret = GameState.copyPoint(packed);
		Button lineSource = this.aimer;
		short line = caret[1];
		BlobNode lineText;
		if (!lineSource.wrapped) {
			lineText = lineSource.text;
		} else {
			lineText = new BlobNode(lineSource.text, lineSource.lineStarts[line], lineSource.lineStarts[line + 1] - lineSource.lineStarts[line]);
		}
		BlobNode copy = new BlobNode(lineText);
		short lineWidth = (short) this.aimer.font.textWidth(copy, 0, GameState.cStringLength(copy.bytes), false);
		int caretX = this.aimer.font.textWidth(copy, 0, caret[0], false);
		short alignOffset = GameState.alignOffset(this.aimer.align, this.aimer.width, lineWidth);
		Component focus = parent;
		int x = caretX + alignOffset;
		int limit;
		if (x < (limit = this.aimer.width)) {
			limit = x;
		}
		focus.setLocation((short) limit, (short) (caret[1] * this.aimer.font.getShapeCount()));
		ensureVisible(parent, true);
	}

	/**
	 * Resource 0 counts as loaded when its state is 6. When attaching, its frame is added to this
	 * scene (once) and its indicator is shown or hidden by enable; otherwise both are removed and
	 * hidden. Returns true only when attaching with the resource ready, which lets start-up step 0
	 * poll each update.
	 */
	private boolean trySetup(boolean attach, boolean enable) {
		SceneNode node = resources.getChild(0, true);
		int ready;
		if (node.state == 6) {
			ready = 1;
		} else {
			ready = 0;
		}
		if (ready != 0) {
			Component frame = (Element) node.get(0);
			Component indicator = (Button) node.get(1);
			if (attach) {
				if (frame.container != this) {
					frame.attachTo(this);
					indicator.setEnabled(enable);
				}
			} else {
				frame.attachTo(null);
				indicator.setEnabled(false);
			}
		}
		if (attach && ready != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Gaining focus first releases any held key. On the root, a kind-20 popup with no busy state
	 * is then resolved: when every frame is finished the resumable save is cleared and the popup
	 * dismissed, otherwise option 85 is chosen.
	 */
	public final void setFocused(boolean focused) {
		if (this.focused != focused) {
			this.focused = focused;
			if (focused) {
				flushPending();
				if (this.sceneType != 8) {
					return;
				}
				Popup current = this.popup;
				if (current != null) {
					if (current.kind != 20) {
						return;
					}
					BowlingScene scene = GameState.root.owner;
					int busy;
					if (scene.state != 0) {
						busy = 1;
					} else {
						busy = 0;
					}
					if (busy == 0) {
						if (scene.game.frame.allFinished()) {
							scene.saveData.setResumable(false);
							current.dismiss();
							return;
						}
						current.choose(85);
					}
				}
			}
		}
	}

	/**
	 * Binds the menu dialog to this scene under its own index, so its end event comes back as
	 * event 13 with that key, then restarts it.
	 */
	public final void showMenuDialog(byte index) {
		menuDialogs[index].bind(this, index);
		menuDialogs[index].reset();
		menuDialogs[index].startPlay();
	}

	/**
	 * While editing is active, focus goes to the first entry of nextButton instead of to this
	 * scene.
	 */
	public final void restoreFocus() {
		if (active) {
			nextButton.selectIndex(0);
			GameState.root.owner.setFocus(nextButton);
			return;
		}
		GameState.root.owner.setFocus(this);
	}

	/**
	 * Accepts language codes 3, 4, 5, 7 and 8 and stores a per-language resource index in
	 * resources.posY: 7 gives -1, 3 gives 0, 4 gives 1, 5 gives 2, 8 gives 3. Any other code
	 * returns false and changes nothing.
	 */
	public final boolean setState(byte code) {
		switch (code) {
		case 3:
		case 4:
		case 5:
		case 7:
		case 8: {
			SceneNode res = this.resources;
			res.posY = -2;
			res.posY++;
			if (code != 7) {
				res.posY++;
				if (code != 3) {
					res.posY++;
					if (code != 4) {
						res.posY++;
						if (code != 5) {
							res.posY++;
						}
					}
				}
			}
			phaseCode = code;
			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * super(2) is shared by every type; the switch then builds only what that type uses. Type 13
	 * takes the default branch, which builds the pin, lane and button arrays; phase 32768 starts
	 * the lane straight.
	 */
	public BowlingScene(int type) {
		super(2);
		sceneType = (byte) type;
		switch (type) {
		case 0:
			initRoot();
			return;
		case 1:
		case 3:
			return;
		case 2:
			phaseCode = 18;
			subScene = new BowlingScene(3);
			return;
		case 4:
			frameTable = new int[20];
			nameText = new BlobNode();
			nameBuffer = new BlobNode();
			initTables();
			return;
		case 5:
			phaseCode = 18;
			subScene = new BowlingScene(3);
			return;
		case 6:
		case 11:
			return;
		case 7:
			initFields();
			return;
		// Root scene: three stages are created and shown, remote and autoPlay start true, and
		// timeout 0 starts the start-up machine at step 0. phase keeps the platform code.
		case 8:
			initRoot();
			stages = new RecordNode[3];
			timeout = 0;
			autoPlay = true;
			phaseCode = 0;
			forcedAction = 0;
			frames = 0;
			remote = true;
			for (int index = 0; index < 3; index++) {
				stages[index] = new RecordNode(0);
				stages[index].show();
			}
			debugOptions = new GameState(37);
			saveData = new GameState(31);
			resources = new SceneNode(0);
			options = new GameState(0);
			phase = GameState.midlet.getPlatform();
			show();
			return;
		case 9:
			subScene = new BowlingScene(1);
			return;
		case 10:
			subScene = new BowlingScene(1);
			return;
		case 12:
			phase = 4;
			setEnabled(false);
			return;
		default:
			initFields();
			laneStrips = new Button[1];
			laneCoords = GameState.newBoundsArray(1);
			laneClips = new Component[1];
			buttons = new Button[1];
			frameCoords = GameState.newBoundsArray(1);
			pinButtons = new Button[10];
			pinCoords = GameState.newBoundsArray(10);
			pinShadows = new Button[10];
			shadowCoords = GameState.newBoundsArray(10);
			reversedPins = new Button[10];
			pinSprites = new Button[10];
			strings = new byte[9][];
			frameTable = new int[55];
			phase = 32768;
			keyMap = new short[2];
			for (int pin = 0; pin < 10; pin++) {
				pins[pin] = new GameState(41);
			}
			ball = new GameState(4);
			return;
		}
	}

	/**
	 * Per-type teardown. The lane view releases its layers and restores backLayer to the saved
	 * origin, and is the only type that reaches the final pin and ball release. The menu drops its
	 * children. Result scenes dispose their dialogs and leave the root stages. Every other type
	 * just detaches via cleanupDialogs.
	 */
	public final void clear() {
		byte type = this.sceneType;
		if (type != 13) {
			if (type != 12) {
				if (type != 5 && type != 2) {
					cleanupDialogs();
					return;
				}
				if (infoDialog != null) {
					infoDialog.dispose();
					infoDialog = null;
				}
				if (scoreDialog != null) {
					scoreDialog.dispose();
					scoreDialog = null;
				}
				if (bonusDialog != null) {
					bonusDialog.dispose();
					bonusDialog = null;
				}
				if (dialog != null) {
					dialog.dispose();
					dialog = null;
				}
				GameState.root.owner.dropFromStages(this);
				cleanupDialogs();
				return;
			}
			cursor = null;
			meter = null;
			aimer = null;
			titleLayer = null;
			exitButton = null;
			chargeBar = null;
			sprite = null;
			infoLabel = null;
			nextButton = null;
			phase = 4;
			backLayer.attachTo(null);
			backLayer = null;
			return;
		}
		if (titleLayer != null) {
			dialog.dispose();
			dialog = null;
			for (int index = 0; index < 1; index++) {
				menuDialogs[index].dispose();
				menuDialogs[index] = null;
			}
			exitButton.attachTo(null);
			exitButton = null;
			arrow = null;
			backLayer.setPosition(keyMap);
			backLayer = null;
			for (int index = 0; index < laneStrips.length; index++) {
				laneStrips[index] = null;
			}
			for (int index = 0; index < laneClips.length; index++) {
				laneClips[index] = null;
			}
			for (int index = 0; index < buttons.length; index++) {
				buttons[index] = null;
			}
			for (int index = 0; index < pinButtons.length; index++) {
				pinButtons[index] = null;
			}
			for (int index = 0; index < pinShadows.length; index++) {
				pinShadows[index] = null;
			}
			for (int index = 0; index < reversedPins.length; index++) {
				reversedPins[index] = null;
			}
			for (int index = 0; index < pinSprites.length; index++) {
				pinSprites[index] = null;
			}
			for (int index = 0; index < frameTable.length; index++) {
				frameTable[index] = 0;
			}
			textDrawer = null;
			layerDrawer = null;
			for (int index = 0; index < strings.length; index++) {
				strings[index] = null;
			}
			titleLayer.attachTo(null);
			titleLayer = null;
		}
		for (int pin = 0; pin < 10; pin++) {
			pins[pin].release();
			pins[pin] = null;
		}
		ball.release();
		ball = null;
	}

	/**
	 * Type 2 also sets up a replay: unless the outcome code is one of the listed non-replay codes,
	 * the lane view switches to overhead phase 9 and jumps to the recorder sample for 8000.
	 */
	public final void enter() {
		byte type = this.sceneType;
		if (type != 2) {
			if (type != 6) {
				if (type != 5) {
					showSubScene();
					subScene.queueResult();
					return;
				}
				finishTurn();
				return;
			}
			showSubScene();
			return;
		}
		finishTurn();
		if (4 != phaseCode && 10 != phaseCode && 11 != phaseCode && 9 != phaseCode && 12 != phaseCode && 13 != phaseCode && 14 != phaseCode && 15 != phaseCode && 16 != phaseCode && 5 != phaseCode) {
			BowlingScene overlay = GameState.root.owner.getOverlay();
			overlay.setMode((byte) 9, true);
			overlay.remote = false;
			overlay.showReplayFrame(GameState.root.owner.game.physics.recorder.scaledIndex(8000));
		}
	}

	/**
	 * Marks the scene active. Type 3 announces the pins knocked down in physics and type 1 the
	 * current standing pins.
	 */
	private void queueResult() {
		byte type = this.sceneType;
		if (type != 1) {
			if (type != 3) {
				active = true;
				return;
			}
			active = true;
			Popup.announce(GameState.root.owner.game.physics.pinsDownMask());
			return;
		}
		active = true;
		Popup.announce(GameState.root.owner.game.currentPins());
	}

	/**
	 * Tells whether the turn goes on. Type 2 treats outcomes 4 and 5 as continuing, every other
	 * type outcomes 0 to 4. finishTurn uses this to pick the dialog and badge layout.
	 */
	private boolean isPlaying() {
		if (sceneType != 2) {
			if (phaseCode >= 0 && phaseCode <= 4) {
				return true;
			}
			return false;
		}
		if (4 != phaseCode && 5 != phaseCode) {
			return false;
		}
		return true;
	}

	public final void setBallPosition(int value, boolean force) {
		if (sceneType != 13) {
			resetView(force);
			return;
		}
		resetView(force);
		// value is scaled to a 16.16 fraction of 255 (16711680 is 255 shifted left 16), so 255
		// gives 65536 and 128 gives 32896. This becomes the bend factor used by pinOffset.
		int scaled = (int) (((long) (value << 16) << 16) / 16711680);
		invalidate();
		phase = scaled;
		// backLayer starts from its saved origin and shifts by the bend at its bottom row, so it
		// follows the lane.
		short[] packed = GameState.newPoint((short) (keyMap[0] + pinOffset(keyMap[1] + backLayer.height)), keyMap[1]);
		short[] position = new short[2];
		GameState.copyPointInto(packed, position);
		backLayer.setPosition(position);
	}

	/**
	 * Root only. remote is cleared for the duration of the save, so dispatchEvent(int, int)
	 * forwards nothing while saving. needsRedraw works as the save-pending flag; it is cleared
	 * after a save only while a frame is active.
	 */
	public final void flushSave() {
		if (sceneType != 8) {
			return;
		}
		remote = false;
		if (GameState.hasActiveFrame()) {
			this.saveData.needsRedraw = true;
		}
		if (this.saveData.needsRedraw) {
			this.saveData.saveGame();
			if (GameState.hasActiveFrame()) {
				this.saveData.needsRedraw = false;
			}
		}
		remote = true;
	}

	/**
	 * In the lane view, mode 12 is shown as phase 8, and the arrow and background are refreshed.
	 */
	public final void setMode(byte mode, boolean active) {
		if (sceneType != 13) {
			this.active = active;
			phaseCode = mode;
			return;
		}
		byte code = mode;
		if (12 == mode) {
			code = 8;
		}
		this.active = active;
		phaseCode = code;
		refreshPins();
	}

	public final void onUpdate(int tick, int delta) {
		switch (this.sceneType) {
		case 0:
			return;
		case 1:
		case 3:
		case 5:
		case 6:
		case 9:
		case 10:
		case 11:
		case 12:
			super.onUpdate(tick, delta);
			return;
		case 2:
			// While a throw is shown, the renderer advances by delta. Until physics settles, the
			// elapsed time picks the recorder sample shown in the lane view.
			if (4 == phaseCode && active) {
				BowlingScene scene = GameState.root.owner;
				GameState scoreState = scene.game;
				scoreState.stepRenderer(delta);
				if (!scoreState.physics.settled) {
					phase += delta;
					scene.getOverlay().showReplayFrame(scoreState.physics.recorder.scaledIndex(phase));
				}
			}
			return;
		case 4:
			if (active) {
				timer -= delta;
				// Every 800 ms the caret's visibility flips, which makes it blink.
				if (timer <= 0) {
					boolean blink;
					if (!parent.enabled) {
						blink = true;
					} else {
						blink = false;
					}
					if (parent != null) {
						timer = 800;
						parent.setEnabled(blink);
					}
				}
				if (timeout > 0) {
					timeout -= delta;
					// When the multi-tap window runs out, the caret steps past the cycling
					// character, which commits it.
					if (timeout <= 0) {
						moveCaret(1);
					}
				}
			}
			return;
		case 7:
			switchView();
			return;
		case 8:
			switch (timeout) {
			case 0:
				// Step 0 repeats on every update until resource 0 is loaded. It then goes to step
				// 3 when a screen change is queued (autoAdvance), to step 1 on first start
				// (autoPlay), and otherwise to step 2.
				if (trySetup(true, true)) {
					if (autoAdvance) {
						autoAdvance = false;
						timeout = 3;
						return;
					}
					if (autoPlay) {
						timeout = 1;
						return;
					}
					timeout = 2;
					return;
				}
				break;
			case 1: {
				setupScene();
				GameState data = this.saveData;
				int allPresent = 1;
				for (int slot = 0; slot < data.dirty.length; slot++) {
					for (int file = 0; file < data.dirty[slot].length; file++) {
						data.dirty[slot][file] = false;
					}
				}
				// Probes the three record stores of slot 0 without creating them; openRecordStore
				// throws RecordStoreException when a store is missing, which marks that file
				// dirty.
				for (int slot = 0; slot < 1; slot++) {
					for (int file = 0; file < 3; file++) {
						BlobNode fileName = GameState.saveFileName(file, (byte) slot);
						int exists;
						try {
							RecordStore.openRecordStore(GameState.toJavaString(fileName), false).closeRecordStore();
							exists = 1;
						} catch (RecordStoreException e) {
							exists = 0;
						}
						if (exists == 0) {
							allPresent = 0;
							data.dirty[slot][file] = true;
						}
					}
				}
				// When all three stores exist, each is opened and file 0's header is checked. A
				// wrong header wipes every save. An unreadable file only rewrites defaults, as
				// does a missing store.
				if (allPresent != 0) {
					GameState checked = this.saveData;
					int valid = 1;
					for (int slot = 0; slot < 1; slot++) {
						for (int file = 0; file < 3; file++) {
							if (!checked.dirty[slot][file]) {
								GameState reader = new GameState(GameState.saveFileName(file, (byte) slot), (byte) 0, 36);
								if (reader.ready) {
									if (file == 0) {
										// the first file carries a version and marker check
										short version = reader.readShort();
										int marker = reader.readInt();
										// Both the short version and the int marker must match
										// exactly, otherwise valid is cleared.
										if (78 != version || 1048565 != marker) {
											valid = 0;
										}
									}
								} else {
									checked.dirty[slot][file] = true;
								}
								reader.closeOut();
							}
						}
					}
					int anyMissing = 0;
					for (int slot = 0; slot < 1; slot++) {
						for (int file = 0; file < 3; file++) {
							if (checked.dirty[slot][file]) {
								anyMissing = 1;
							}
						}
					}
					if (valid == 0) {
						checked.resetAllSaves();
					} else if (anyMissing != 0) {
						checked.writeDefaults();
					}
				} else {
					this.saveData.writeDefaults();
				}
				BowlingScene scene = GameState.root.owner;
				// File 1 is read strictly in sequence, so the order of these reads fixes its
				// layout; inserting or reordering a read shifts every later field.
				GameState settings = new GameState(GameState.saveFileName(1, this.saveData.buffer[1]), (byte) 0, 36);
				settings.seekTo(0);
				GameState game = scene.options;
				GameState scoreState = GameState.root.owner.game;
				game.fadeLevel = settings.readShort();
				boolean hasProfile;
				if (settings.readByte() == 1) {
					hasProfile = true;
				} else {
					hasProfile = false;
				}
				game.better = hasProfile;
				boolean dirty;
				if (settings.readByte() == 1) {
					dirty = true;
				} else {
					dirty = false;
				}
				game.needsRedraw = dirty;
				game.counter = settings.readByte();
				game.phase = settings.readByte();
				game.strikeCount = settings.readByte();
				game.value = settings.readByte();
				game.baseValue = settings.readByte();
				game.strikesRun = settings.readByte();
				for (int index = 0; index < 2; index++) {
					game.counts2[index] = settings.readByte();
					game.deltas[index] = settings.readByte();
					game.colors[index] = settings.readByte();
				}
				game.savedAt = settings.readByte();
				game.duration = settings.readByte();
				for (int index = 0; index < 2; index++) {
					game.bonusMul[index] = settings.readByte();
					game.counts[index] = settings.readByte();
					game.bestScores[index] = settings.readByte();
				}
				game.index = (short) settings.readByte();
				// Part of the loaded settings is copied into the root game's scoring state.
				scoreState.index = game.savedAt;
				scoreState.cursor = game.duration;
				for (int index = 0; index < 2; index++) {
					scoreState.counts[index] = game.bonusMul[index];
					scoreState.counts2[index] = game.counts[index];
					scoreState.bestScores[index] = game.bestScores[index];
				}
				scoreState.pinCount = game.index;
				game.cursor = settings.readByte();
				game.history.load(settings);
				game.pinCount = settings.readByte();
				boolean ready;
				if (settings.readByte() == 1) {
					ready = true;
				} else {
					ready = false;
				}
				game.ready = ready;
				// When duration is 0, the first scoring entry is rebuilt from cursor and pinCount,
				// and the hand value is 0 when ready is set and 1 otherwise.
				if (game.duration == 0) {
					scoreState.counts[0] = game.cursor;
					scoreState.counts2[0] = game.pinCount;
					int hand;
					if (game.ready) {
						hand = 0;
					} else {
						hand = 1;
					}
					scoreState.bestScores[0] = hand;
				}
				BlobNode playerName = game.fileName;
				// The name is stored as an int length followed by a string, which is cut to that
				// length.
				int nameLength = settings.readInt();
				playerName.set(new BlobNode(settings.readString()).substring(0, nameLength));
				settings.closeOut();
				GameState progress = new GameState(GameState.saveFileName(0, this.saveData.buffer[0]), (byte) 0, 36);
				// Offset 6 skips the short version and the int marker checked above (2 + 4 bytes).
				progress.seekTo(6);
				BowlingScene target = GameState.root.owner;
				target.game.load(progress);
				target.profile.load(progress);
				progress.closeOut();
				GameState awardFile = new GameState(GameState.saveFileName(2, this.saveData.buffer[2]), (byte) 0, 36);
				// The ten trophy flags start at offset 80; a byte of 1 means unlocked.
				awardFile.seekTo(80);
				GameState awardState = GameState.root.owner.replays;
				for (int index = 0; index < 10; index++) {
					boolean[] unlocked = awardState.flags;
					boolean value;
					if (awardFile.readByte() == 1) {
						value = true;
					} else {
						value = false;
					}
					unlocked[index] = value;
				}
				awardState.countTrophies();
				awardFile.closeOut();
				byte[] propertyCode = new byte[5];
				propertyCode[0] = 7;
				propertyCode[1] = 3;
				propertyCode[2] = 4;
				propertyCode[3] = 5;
				propertyCode[4] = 8;
				// Language 0 means none chosen yet, so it is derived from the locale reported by
				// the MIDlet.
				if (language == 0) {
					String locale = new String(GameState.midlet.lookup(propertyCode, 5));
					byte code;
					if (locale.equals("menu")) {
						code = 2;
					} else {
						String lower = locale.toLowerCase();
						// Each entry takes three characters including its dash, so position / 3 is
						// the entry index: "fr" is found at 6, giving 3 + 2 = 5. A result of
						// "menu" gives 2 and an unknown locale gives 1.
						int position = new String("en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc").indexOf(lower);
						if (position == -1) {
							code = 1;
						} else {
							code = (byte) (3 + position / 3);
						}
					}
					language = code;
				}
				// setState accepts only some codes; a supported language opens screen 66, while
				// codes 1 and 2 and the unsupported ones open screen 39.
				if (setState(language)) {
					handleKeyFire();
				} else {
					changeScreen(39);
				}
				hide();
				// Step 4 falls to the default branch, so the start-up machine stays idle until
				// changeScreen resets timeout to 0.
				timeout = 4;
				return;
			}
			case 2: {
				// Step 2 wipes all saves before opening screen 66.
				this.saveData.resetAllSaves();
				Dialog help = this.helpDialog;
				for (int page = 0; page < 1; page++) {
					help.setPhase((byte) page);
				}
				hide();
				timeout = 4;
				changeScreen(66);
				return;
			}
			case 3:
				// Step 3 runs the screen change queued in frames.
				clearAndQuit();
				hide();
				timeout = 4;
				break;
			default:
				break;
			}
			return;
		default:
			switchView();
			return;
		}
	}

	public final void setPhase(byte mode) {
		if (sceneType != 13) {
			setMode(mode, false);
			return;
		}
		setMode(mode, false);
	}

	/**
	 * Looks up this type's elements in resource group 50 by fixed ids. The lane view also saves
	 * backLayer's origin into keyMap and copies the bounds of every strip, button, pin and shadow.
	 * It also loads the 55-entry perspective table.
	 */
	public final void loadResources() {
		byte type = this.sceneType;
		if (type != 13) {
			if (type != 9 && type != 10) {
				if (type != 12) {
					SceneNode node = GameState.root.owner.resources.getChild(50, true);
					exitButton = (Element) node.get(4);
					backLayer = (Element) node.get(14);
					titleLayer = (Element) node.get(15);
					return;
				}
				SceneNode node = GameState.root.owner.resources.getChild(50, true);
				backLayer = (Element) node.get(163);
				cursor = (Button) node.get(164);
				meter = (Button) node.get(165);
				Element group = (Element) node.get(166);
				titleLayer = (Element) group.childAt(0);
				aimer = (Button) titleLayer.childAt(0);
				exitButton = (Element) group.childAt(1);
				chargeBar = (Button) exitButton.childAt(1);
				sprite = (Button) exitButton.childAt(2);
				infoLabel = (Button) exitButton.childAt(3);
				nextButton = (Element) node.get(167);
				backLayer.attachTo(this);
				return;
			}
			SceneNode node = GameState.root.owner.resources.getChild(50, true);
			exitButton = (Element) node.get(23);
			backLayer = (Element) node.get(24);
			return;
		}
		SceneNode node = GameState.root.owner.resources.getChild(50, true);
		titleLayer = (Element) node.get(85);
		titleLayer.attachTo(this);
		exitButton = (Element) node.get(87);
		exitButton.setEnabled(false);
		backLayer = (Element) node.get(84);
		GameState.copyPointInto(GameState.newPoint(backLayer.left, backLayer.top), keyMap);
		for (int index = 0; index < 1; index++) {
			laneStrips[index] = (Button) node.get(90 + index);
			laneClips[index] = (Component) node.get(135 + index);
			short[] coords = laneCoords[index];
			GameState.copyBounds(laneStrips[index].getBounds(), coords);
		}
		for (int index = 0; index < 1; index++) {
			buttons[index] = (Button) node.get(101 + index);
			short[] coords = frameCoords[index];
			GameState.copyBounds(buttons[index].getBounds(), coords);
		}
		for (int index = 0; index < 10; index++) {
			pinButtons[index] = (Button) node.get(102 + index);
			short[] coords = pinCoords[index];
			GameState.copyBounds(pinButtons[index].getBounds(), coords);
		}
		for (int index = 0; index < 10; index++) {
			pinShadows[index] = (Button) node.get(112 + index);
			short[] coords = shadowCoords[index];
			GameState.copyBounds(pinShadows[index].getBounds(), coords);
		}
		for (int index = 0; index < 10; index++) {
			// reversedPins holds the same pin buttons as pinButtons in reverse order, so
			// reversedPins[9] is pinButtons[0].
			reversedPins[9 - index] = (Button) node.get(102 + index);
			pinSprites[index] = (Button) node.get(122 + index);
		}
		for (int index = 0; index < 9; index++) {
			strings[index] = (byte[]) node.get(153 + index);
		}
		textDrawer = (Drawable) node.get(82);
		layerDrawer = (Drawable) node.get(162);
		arrow = (Element) node.get(89);
		dialog = new Dialog((RecordNode) node.get(133), 1500, 8);
		RecordNode sequence = (RecordNode) node.get(132);
		menuDialogs[0] = new Dialog(sequence, 1000, 8);
		GameState table = (GameState) node.get(134);
		for (int index = 0; index < 55; index++) {
			frameTable[index] = table.counts[index];
		}
		for (int index = 0; index < 10; index++) {
			// Each physics pin gets its overlay button from ids 100 down to 91.
			pins[index].overlay = (Button) GameState.root.owner.resources.getChild(50, true).get(100 - index);
		}
		ball.loadAssets();
	}

	/**
	 * Wrapper types forward down the subScene chain until a type 1, 3 or 11 scene stores the
	 * root's lane view.
	 */
	public final void linkOverlay() {
		byte type = this.sceneType;
		if (type != 11 && type != 1 && type != 3) {
			subScene.linkOverlay();
			return;
		}
		overlayScene = GameState.root.owner.getOverlay();
	}

	private void refreshPins() {
		if (sceneType != 13) {
			return;
		}
		Component arrowLayer = arrow;
		boolean showArrow;
		// The arrow shows only in overhead phase 9, and the background only outside it; each pin
		// and the ball then update their overlays.
		if (9 == getPhase()) {
			showArrow = true;
		} else {
			showArrow = false;
		}
		arrowLayer.setEnabled(showArrow);
		Component background = backLayer;
		boolean showBackground;
		if (9 != getPhase()) {
			showBackground = true;
		} else {
			showBackground = false;
		}
		background.setEnabled(showBackground);
		for (int pin = 0; pin < 10; pin++) {
			pins[pin].updateOverlay();
		}
		ball.updateOverlay();
	}

	public final boolean handleEvent(Component source, int event, int key) {
		switch (sceneType) {
		case 0:
		case 1:
		case 3:
		case 4:
		case 6:
		case 11:
			return super.handleEvent(source, event, key);
		// Event 11 starts the result display and shows the lane view's exit button; a dialog end
		// with key 0 hides it again. Everything else goes through handleDialogKey.
		case 2: {
			int handled = 0;
			BowlingScene overlay = GameState.root.owner.getOverlay();
			if (11 == event) {
				active = true;
				overlay.exitButton.setEnabled(true);
				handled = 1;
			} else if (13 == event && key == 0) {
				active = false;
				overlay.exitButton.setEnabled(false);
			}
			if (handled == 0 && !handleDialogKey(source, event, key)) {
				return false;
			}
			return true;
		}
		case 5:
			return handleDialogKey(source, event, key);
		case 8:
			return handleQuit(source, event, key);
		case 9:
		case 10:
			return handleBaseKey(source, event, key);
		case 12:
			switch (event) {
			// Selecting item 22 or 23 tells the root event 20 with 5 or 6. Key 5 sends the current
			// menu entry, except entry 3.
			case -125:
				if (key == 0) {
					byte id = ((Element) source).itemId;
					if (22 == id) {
						GameState.root.owner.dispatchEvent(20, 5);
						break;
					}
					if (23 == id) {
						GameState.root.owner.dispatchEvent(20, 6);
					}
				}
				break;
			case -121:
				if (key == 5 && 3 != phase) {
					GameState.root.owner.dispatchEvent(20, phase);
					return true;
				}
				return false;
			default:
				break;
			}
			return false;
		default:
			return handleKeyEvent(source, event, key);
		}
	}

	/**
	 * Only the text field (type 4) handles system events itself.
	 */
	public final boolean handleSystemEvent(Component source, int event, int key) {
		if (sceneType != 4) {
			return super.handleSystemEvent(source, event, key);
		}
		return handleMenuKey(source, event, key);
	}

	/**
	 * Leaving a result scene also returns the lane view to phase 8 and deactivates the sub-scene.
	 * The menu resets its entry to 4.
	 */
	public final void leave() {
		byte type = this.sceneType;
		if (type != 2) {
			if (type != 12) {
				subScene.active = false;
				setEnabled(false);
				return;
			}
			setEnabled(false);
			phase = 4;
			return;
		}
		GameState.root.owner.getOverlay().setPhase((byte) 8);
		subScene.active = false;
		setEnabled(false);
	}

	public final void applyBallPosition(int value) {
		if (sceneType != 13) {
			setBallPosition(value, false);
			return;
		}
		setBallPosition(value, false);
	}

	/**
	 * Wrapper types size themselves to exitButton and fill backLayer with the sub-scene, flagging
	 * its layout. The lane view and type 7 are pushed onto root stage 2.
	 */
	public final void attachLayers() {
		byte type = this.sceneType;
		if (type != 13) {
			if (type != 7) {
				exitButton.attachTo(this);
				setBounds((short) 0, (short) 0, exitButton.width, exitButton.height);
				subScene.attachTo(backLayer);
				subScene.layoutDirty = true;
				subScene.setBounds((short) 0, (short) 0, backLayer.width, backLayer.height);
				return;
			}
			GameState.root.owner.stages[2].push(this);
			return;
		}
		GameState.root.owner.stages[2].push(this);
		exitButton.attachTo(this);
	}

	public final void resize(short left, short top, short width, short height) {
		setBounds(left, top, width, height);
	}

	/**
	 * The lane view is created lazily, and later calls return the same instance.
	 */
	public final BowlingScene getOverlay() {
		if (overlayScene == null) {
			overlayScene = new BowlingScene(13);
		}
		return overlayScene;
	}

	/**
	 * Maps a physics position to a screen point. Outside phase 9, depth is split into segments,
	 * each read from five frameTable values (a row, then four x edges) for the near and far ends.
	 * x picks one of three bands between those edges, and the point is blended within the band and
	 * the segment.
	 */
	public final short[] project(SceneNode node) {
		short[] result = new short[2];
		short row;
		short column;
		if (getPhase() != 9) {
			short[] startNear = new short[2];
			short[] endNear = new short[2];
			short[] startFar = new short[2];
			short[] endFar = new short[2];
			int distance = node.posZ;
			if (distance < 0) {
				distance = -distance;
			}
			// Takes the integer part of distance / 131072, sign-extended to 16 bits. Example:
			// distance 300000 gives segment 2, so entries 10 to 19 are read. Since the table has
			// 55 entries, only segments 0 to 9 stay in range.
			int segment = (int) (((long) distance << 16) / 131072) >> 16 << 16 >> 16;
			int base = segment * 5;
			int blend;
			if (node.posX < 0) {
				GameState.copyPointInto(GameState.newPoint((short) frameTable[base + 1], (short) frameTable[base]), startNear);
				GameState.copyPointInto(GameState.newPoint((short) frameTable[base + 2], (short) frameTable[base]), endNear);
				GameState.copyPointInto(GameState.newPoint((short) frameTable[base + 5 + 1], (short) frameTable[base + 5]), startFar);
				GameState.copyPointInto(GameState.newPoint((short) frameTable[base + 5 + 2], (short) frameTable[base + 5]), endFar);
				// Each band is turned into a 16.16 blend fraction: below 0 the width is 14811, 0
				// to 69075 uses 69075, and above that 14811 again.
				blend = (int) (((long) (14811 + node.posX) << 16) / 14811);
			} else if (node.posX > 69075) {
				GameState.copyPointInto(GameState.newPoint((short) frameTable[base + 3], (short) frameTable[base]), startNear);
				GameState.copyPointInto(GameState.newPoint((short) frameTable[base + 4], (short) frameTable[base]), endNear);
				GameState.copyPointInto(GameState.newPoint((short) frameTable[base + 5 + 3], (short) frameTable[base + 5]), startFar);
				GameState.copyPointInto(GameState.newPoint((short) frameTable[base + 5 + 4], (short) frameTable[base + 5]), endFar);
				blend = (int) (((long) (node.posX - 69075) << 16) / 14811);
			} else {
				GameState.copyPointInto(GameState.newPoint((short) frameTable[base + 2], (short) frameTable[base]), startNear);
				GameState.copyPointInto(GameState.newPoint((short) frameTable[base + 3], (short) frameTable[base]), endNear);
				GameState.copyPointInto(GameState.newPoint((short) frameTable[base + 5 + 2], (short) frameTable[base + 5]), startFar);
				GameState.copyPointInto(GameState.newPoint((short) frameTable[base + 5 + 3], (short) frameTable[base + 5]), endFar);
				blend = (int) (((long) node.posX << 16) / 69075);
			}
			int segmentStart = 2 * segment;
			int absDistance = node.posZ;
			if (absDistance < 0) {
				absDistance = -absDistance;
			}
			// depth is the 16.16 fraction within the segment. Example: distance 300000 in segment
			// 2 leaves 37856, which gives 18928, about 0.29.
			int depth = (int) (((long) (absDistance - (segmentStart << 16)) << 16) / 131072);
			int rightEdge = endNear[0] - (depth * (endNear[0] - endFar[0]) >> 16);
			row = (short) (depth * (startFar[1] - startNear[1]) + (startNear[1] + 50 << 16) >> 16);
			int leftEdge = startNear[0] - (depth * (startNear[0] - startFar[0]) >> 16);
			// The column blends between the interpolated left and right edges, then adds the lane
			// bend for that row and a fixed -60; the row above adds 50 to the table row.
			column = (short) (blend * (rightEdge - leftEdge) + (leftEdge + pinOffset(row) - 60 << 16) >> 16);
		} else {
			// The overhead phase 9 uses a direct linear mapping of x and depth instead of the
			// table.
			int depth = -node.posZ - 1179862;
			column = (short) (19 + ((int) (((long) (node.posX * 109) << 16) / 83886) >> 16));
			row = (short) (123 - ((int) (((long) (depth * 98) << 16) / 75565) >> 16));
		}
		GameState.copyPointInto(GameState.newPoint(column, row), result);
		return result;
	}

	public final void loadState(SceneNode node) {
		if (sceneType != 4) {
			super.loadState(node);
			return;
		}
		readState(node);
	}

	/**
	 * Stream order is fixed: base state, caret object, text button, max length, capitals,
	 * autoAdvance, digit-only mode. The caret is detached and re-attached to this field, shown if
	 * editing is active, and moved to the current index.
	 */
	private void readState(SceneNode node) {
		super.loadState(node);
		parent = (Component) node.readObject((short) -56, true, false);
		aimer = (Button) node.readObject((short) 21, true, false);
		nameText.set(aimer.text);
		aimer.attachTo(this);
		maxLength = node.readShort();
		paused = node.readBoolean();
		autoAdvance = node.readBoolean();
		remote = node.readBoolean();
		Component focus = parent;
		if (parent != null) {
			parent.attachTo(null);
			parent = null;
		}
		parent = focus;
		if (parent != null) {
			parent.attachTo(this);
			parent.setEnabled(active);
			moveCaret(0);
		}
		layoutDirty = true;
	}

	/**
	 * Removes the item from all three root stages, so no stage keeps it after a scene closes.
	 */
	public final void dropFromStages(RecordNode item) {
		for (int index = 0; index < 3; index++) {
			stages[index].drop(item);
		}
	}

	public final void pushToStage(RecordNode item) {
		stages[1].push(item);
	}

	/**
	 * Shifts the image by the lane bend of the given row, so items follow a curved lane.
	 */
	private void drawOffset(Drawable image, Drawable target, int row, int x, int y) {
		target.reset();
		target.drawAt(image, (short) (pinOffset(row) + x), y + 0);
	}

	public final void draw(Drawable target) {
		if (sceneType != 13) {
			super.draw(target);
			return;
		}
		drawPins(target);
	}

	/**
	 * Outside phase 9, draws the lane one line at a time for 73 lines, skipping lines outside the
	 * strip's clip height. It then draws the frame button and each visible pin with its shadow,
	 * shifted by the bend at their bottom edge, before the child components.
	 */
	private void drawPins(Drawable target) {
		if (9 != getPhase()) {
			for (int lane = 0; lane < 1; lane++) {
				for (int line = 0; line < 73; line++) {
					int y = laneCoords[lane][1] + line * 1;
					short top = laneClips[lane].top;
					if (top <= y && y <= top + laneClips[lane].height) {
						drawLaneLine(laneStrips[lane].strip, line, target, y, y, laneCoords[lane][0]);
					}
				}
			}
			for (int index = 0; index < 1; index++) {
				Button button = buttons[index];
				if (button.enabled) {
					Drawable image = button.image;
					short y = frameCoords[index][1];
					drawOffset(image, target, y + frameCoords[index][3], frameCoords[index][0], y);
				}
			}
			for (int index = 0; index < 10; index++) {
				Button pin = pinButtons[index];
				if (pin.enabled) {
					Drawable image = pin.image;
					short y = pinCoords[index][1];
					drawOffset(image, target, y + pinCoords[index][3], pinCoords[index][0], y);
					Drawable shadow = pinShadows[index].image;
					short shadowY = shadowCoords[index][1];
					drawOffset(shadow, target, shadowY, shadowCoords[index][0], shadowY);
				}
			}
		}
		super.draw(target);
	}

	private void drawLaneLine(Drawable source, int frame, Drawable target, int row, int y, int x) {
		source.drawFrame(frame, target, (short) (pinOffset(row) + x), (short) y);
	}

	/**
	 * The popup is told -116 only once, guarded by started, before the MIDlet quits.
	 */
	public final void saveAndQuit() {
		flushSave();
		BowlingScene scene = GameState.root.owner;
		if (!scene.started) {
			Component current = scene.popup;
			if (current != null) {
				current.dispatchEvent(current, -116, -1);
			}
			scene.started = true;
		}
		GameState.midlet.quit();
	}

	public final boolean setRunning(boolean attach) {
		return trySetup(attach, false);
	}

	/**
	 * Returns to remote mode and leaves the stages. The main dialog is restarted from the
	 * beginning, or the root gets event 16 when there is none.
	 */
	public final void resumeDialog() {
		remote = true;
		GameState.root.owner.dropFromStages(this);
		if (this.dialog != null) {
			Dialog current = this.dialog;
			current.rewind();
			current.resume();
			return;
		}
		GameState.root.owner.dispatchEvent(16, 0);
	}

	private void initFields() {
		menuDialogs = new Dialog[1];
		pins = new GameState[10];
		phaseCode = 7;
		state = 8;
		replayPosition = new SceneNode(6);
		replayMotion = new SceneNode(6);
	}

	/**
	 * Registers this scene as the shared root and makes it its own initial focus, so setFocus
	 * always has a previous component to walk. Keys 20 and 23 are remapped to 5, and 24 and 25 to
	 * 6.
	 */
	private void initRoot() {
		keyMap = new short[27];
		language = 0;
		pendingKey = 0;
		initialized = true;
		state = 0;
		titlePanel = new RecordNode(0);
		GameState.root.owner = this;
		parent = this;
		short[] bounds = GameState.engine.bounds;
		setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
		setKeyMap(20, 5);
		setKeyMap(23, 5);
		setKeyMap(25, 6);
		setKeyMap(24, 6);
	}

	/**
	 * Only inserts while the text is shorter than maxLength. A key with more than one character
	 * outside digit-only mode keeps the caret on the new character and opens an 800 ms cycling
	 * window; a single-character key moves the caret on at once, as key 7 does with '0'.
	 */
	private void typeKey(int key) {
		if (GameState.cStringLength(nameText.bytes) < maxLength) {
			if (timeout > 0) {
				timeout = -1;
				moveCaret(1);
			}
			forcedAction = key;
			phase = frameTable[forcedAction];
			if (phase == frameTable[forcedAction + 1]) {
				return;
			}
			byte character = nextChar();
			nameText.insert(frames, character);
			updateField();
			int multiple;
			if (remote) {
				multiple = 0;
			} else if (frameTable[forcedAction] != frameTable[forcedAction + 1] - 1) {
				multiple = 1;
			} else {
				multiple = 0;
			}
			if (multiple != 0) {
				timeout = 800;
				moveCaret(0);
			} else {
				moveCaret(1);
			}
			dispatchEvent(this, -112, 1);
		}
	}

	private void cleanupDialogs() {
		exitButton.attachTo(null);
		exitButton = null;
		backLayer = null;
		if (subScene.active) {
			subScene.active = false;
		}
		subScene.attachTo(null);
	}

	/**
	 * Closes popups one at a time through dispatch until none is left, then opens the screen
	 * queued in frames and clears it.
	 */
	private void clearAndQuit() {
		resources.posZ = -1;
		while (popup != null) {
			GameState.dispatchTo(7);
		}
		changeScreen(frames);
		frames = 0;
		System.gc();
	}

	/**
	 * Shows the score, then plays the result sequence chosen by the outcome code and binds it
	 * under key 1, so its end reaches handleDialogKey's teardown path. Outcome 4 hides all ten
	 * pins (1023) and switches the lane view to overhead.
	 */
	private void showResult() {
		showScore();
		BowlingScene scene = GameState.root.owner;
		SceneNode node = scene.resources.getChild(50, true);
		int sequenceId = -1;
		int duration = 0;
		switch (phaseCode) {
		case 0:
			sequenceId = 19;
			duration = 4250;
			break;
		case 1:
			sequenceId = 20;
			duration = 4250;
			break;
		case 2:
			sequenceId = 21;
			duration = 4250;
			break;
		case 3:
			sequenceId = 22;
			duration = 4250;
			break;
		case 4: {
			BowlingScene overlay = scene.getOverlay();
			overlay.updatePinStates((short) 1023);
			overlay.setMode((byte) 9, true);
			overlay.remote = false;
			sequenceId = 18;
			duration = 4250;
			break;
		}
		case 5:
			sequenceId = 16;
			duration = 2000;
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			sequenceId = 16;
			duration = 4250;
			break;
		default:
			break;
		}
		dialog = new Dialog((RecordNode) node.get(sequenceId), duration, 8);
		dialog.bind(this, 1);
		dialog.startPlay();
	}

	/**
	 * Outside replays, the help page is chosen by outcome code, with page 16 for unlisted codes.
	 * The scene then leaves the stages and queues the sub-scene's pin announcement.
	 */
	private void showScore() {
		if (!GameState.root.owner.game.frame.isReplay()) {
			int page = 16;
			switch (phaseCode) {
			case 0:
			case 5:
			case 9:
			case 10:
			case 12:
			case 14:
			case 15:
				page = 7;
				break;
			case 1:
			case 16:
				page = 8;
				break;
			case 2:
				page = 8;
				break;
			case 3:
				page = 9;
				break;
			case 4:
			case 6:
			case 7:
			case 8:
			case 11:
			case 13:
				page = 6;
				break;
			default:
				break;
			}
			GameState.root.owner.helpDialog.showPage((byte) page);
		}
		GameState.root.owner.dropFromStages(this);
		subScene.queueResult();
	}

	/**
	 * Sizes the sub-scene and the lane view to backLayer, then takes focus and shows this scene.
	 */
	private void showSubScene() {
		BowlingScene overlay = GameState.root.owner.getOverlay();
		overlay.setFocus(subScene);
		Component sub = subScene;
		short width = backLayer.width;
		short height = backLayer.height;
		sub.setBounds((short) 0, (short) 0, width, height);
		overlay.resize((short) 0, (short) 0, width, height);
		GameState.root.owner.setFocus(this);
		setEnabled(true);
	}

	/**
	 * Turns the game state into an outcome code (phaseCode) and a badge choice (forcedAction).
	 * Game phase 11 gives 5, and phase 14 compares the two players' frame values. Otherwise the
	 * current player's last result decides.
	 */
	private void finishTurn() {
		showSubScene();
		BowlingScene scene = GameState.root.owner;
		GameState scoreState = scene.game;
		if (11 == scoreState.phase) {
			forcedAction = 0;
			phaseCode = 5;
		} else if (14 == scoreState.phase) {
			forcedAction = 0;
			GameBoard match = scoreState.frame;
			int first = match.players[0].frame.current;
			int second = match.players[1].frame.current;
			phaseCode = 9;
			// A later rule applies only while the code is still 9, so these checks run in priority
			// order: duel, then computer opponent, then profile flags.
			if (match.successes == 1 && 9 == phaseCode) {
				if (first < second) {
					phaseCode = 15;
				} else if (first == second) {
					phaseCode = 16;
				} else {
					phaseCode = 14;
				}
			}
			if (match.isAgainstComputer() && 9 == phaseCode) {
				if (first < second) {
					phaseCode = 13;
					forcedAction = 1;
				} else if (first == second) {
					phaseCode = 16;
				} else {
					phaseCode = 12;
				}
			}
			if (scene.profile.scoreSheet.ready && 9 == phaseCode) {
				phaseCode = 10;
			} else if (scene.profile.scoreSheet.better && 9 == phaseCode) {
				phaseCode = 11;
			}
		} else {
			switch (scoreState.currentPlayer().frame.lastResult) {
			case 1:
				phaseCode = 4;
				forcedAction = 1;
				break;
			case 2:
				phaseCode = 6;
				forcedAction = 1;
				break;
			case 3:
				phaseCode = 0;
				forcedAction = 0;
				break;
			case 4:
				phaseCode = 3;
				forcedAction = 2;
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				phaseCode = 1;
				forcedAction = 0;
				break;
			case 9:
				phaseCode = 2;
				forcedAction = 0;
				break;
			case 10:
				phaseCode = 8;
				forcedAction = 1;
				break;
			case 11:
				phaseCode = 7;
				forcedAction = 1;
				break;
			default:
				break;
			}
		}
		SceneNode node = GameState.root.owner.resources.getChild(50, true);
		infoDialog = new Dialog((RecordNode) node.get(5), 5000, 8);
		scoreDialog = new Dialog((RecordNode) node.get(6), 5000, 8);
		bonusDialog = new Dialog((RecordNode) node.get(7), 5000, 8);
		Button badge;
		// forcedAction 1 shows badge 10 and hides badge 9; any other value shows badge 9.
		if (forcedAction == 1) {
			((Button) node.get(9)).setEnabled(false);
			badge = (Button) node.get(10);
		} else {
			((Button) node.get(10)).setEnabled(false);
			badge = (Button) node.get(9);
		}
		if (5 == phaseCode) {
			RecordNode sequence = (RecordNode) node.get(13);
			sequence.place(badge, sequence.layer);
		} else if (isPlaying()) {
			RecordNode sequence = (RecordNode) node.get(12);
			sequence.place(badge, sequence.layer);
		} else {
			RecordNode sequence = (RecordNode) node.get(11);
			sequence.place(badge, sequence.layer);
		}
		// The caption id is 173 plus the outcome code, with overrides. Survival with code 0 picks
		// 190 or 191 at random; with code 1 survival uses 192 and racks use 190 plus the current
		// player's frame size.
		int textId = 173 + phaseCode;
		GameBoard match = GameState.root.owner.game.frame;
		if (phaseCode == 0 && match.isSurvival()) {
			textId = GameState.randomRange((short) 190, (short) 191);
		} else if (1 == phaseCode) {
			if (match.isSurvival()) {
				textId = 192;
			} else if (match.isRacks()) {
				textId = 190 + match.players[match.current].frame.size;
			}
		}
		((Button) node.get(8)).setText((BlobNode) node.get(textId));
		if (5 == phaseCode) {
			bonusDialog.startPlay();
		} else if (isPlaying()) {
			scoreDialog.startPlay();
		} else {
			infoDialog.startPlay();
		}
		if (isPlaying()) {
			if (this.sceneType != 2) {
				attachAndRefresh();
				return;
			}
			attachAndRefresh();
			BowlingScene owner = GameState.root.owner;
			GameState ownerScore = owner.game;
			Player card = ownerScore.physics;
			SceneNode texts = owner.resources.getChild(50, true);
			int sequenceId = -1;
			int duration = -1;
			// On a continuing throw (code 4), physics is prepared and the ball thrown from the
			// current position, power, aim and signed spin. The overlay's menu dialog then plays
			// alongside a 1800 ms turn dialog bound under key 0.
			if (4 == phaseCode) {
				phase = 0;
				active = false;
				card.prepareThrow(ownerScore.getPosition(), ownerScore.currentPins());
				card.throwBall(ownerScore.getPosition(), ownerScore.getPower(), ownerScore.getAim(), GameState.toSignedFixed(ownerScore.getSpin()));
				owner.getOverlay().showMenuDialog((byte) 0);
				sequenceId = 16;
				duration = 1800;
			} else if (5 == phaseCode) {
				sequenceId = 17;
				duration = 3000;
			}
			dialog = new Dialog((RecordNode) texts.get(sequenceId), duration, 8);
			dialog.bind(this, 0);
			dialog.startPlay();
			return;
		}
		if (this.sceneType != 2) {
			showScore();
			return;
		}
		showResult();
	}

	/**
	 * Finds the depth of the new and old focus in their container chains and passes the difference
	 * to propagate. The previous focus must not be null, because its chain is walked without a
	 * check.
	 */
	public final void setFocus(Component target) {
		Component resolved = target.resolveFocus();
		Component previous = parent;
		parent = resolved;
		Component node = resolved;
		int newDepth = 0;
		do {
			newDepth++;
			node = node.container;
		} while (node != null);
		Component oldNode = previous;
		int oldDepth = 0;
		do {
			oldDepth++;
			oldNode = oldNode.container;
		} while (oldNode != null);
		GameState.propagate(previous, resolved, newDepth - oldDepth);
	}

	/**
	 * Returns to phase 7 unless it is already current or force is set, leaving remote mode first
	 * so the phase lands in phaseCode.
	 */
	private void resetView(boolean force) {
		if (force || phaseCode != 7) {
			remote = false;
			setPhase((byte) 7);
			switchView();
		}
	}

	/**
	 * Removes the first occurrence of the byte from nameBuffer and moves every key start after it
	 * back by one, so the key ranges still line up. Example: removing '@' at index 1 leaves key 8
	 * with only '1'.
	 */
	public final void removeKey(byte key) {
		BlobNode buffer = this.nameBuffer;
		int length = GameState.cStringLength(buffer.bytes);
		int index = 0;
		while (true) {
			if (index >= length) {
				index = -1;
				break;
			}
			if (buffer.bytes[index] == key) {
				break;
			}
			index++;
		}
		if (index >= 0) {
			this.nameBuffer.remove(index);
			for (int entry = 0; entry < 20; entry++) {
				if (frameTable[entry] > index) {
					frameTable[entry]--;
				}
			}
		}
	}

	/**
	 * Commands 3, 7 and 9 show the title, exit or next element while pressed; commands 8 and 10,
	 * or any release, hide all three.
	 */
	public final void setFlags(int command, boolean pressed) {
		switch (command) {
		case 3:
		case 7:
		case 8:
		case 9:
		case 10: {
			Component title = titleLayer;
			boolean showTitle;
			if (pressed && 3 == command) {
				showTitle = true;
			} else {
				showTitle = false;
			}
			title.setEnabled(showTitle);
			Component exit = this.exitButton;
			boolean showExit;
			if (pressed && 7 == command) {
				showExit = true;
			} else {
				showExit = false;
			}
			exit.setEnabled(showExit);
			Component next = this.nextButton;
			boolean showNext;
			if (pressed && 9 == command) {
				showNext = true;
			} else {
				showNext = false;
			}
			next.setEnabled(showNext);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Tracks one held key. A press with nothing held records it, sends -121, and sends -120 too if
	 * that first event left the focus unchanged. Releasing the held key sends -122. A press or
	 * release of another key first releases the held one.
	 */
	public final void selectItem(int key, boolean release) {
		int mapped = key;
		if (keyMap[key] != 0) {
			mapped = keyMap[key];
		}
		int pending = this.pendingKey;
		Component focus = parent;
		if (release) {
			if (pending == key) {
				this.pendingKey = 0;
				focus.dispatchEvent(focus, -122, mapped);
				return;
			}
			if (pending != 0 && initialized) {
				selectItem(pending, true);
				return;
			}
		} else if (pending != 0) {
			selectItem(pending, true);
			if (!initialized) {
				selectItem(key, false);
				return;
			}
		} else {
			this.pendingKey = key;
			timer = Integer.MAX_VALUE;
			focus.dispatchEvent(focus, -121, mapped);
			if (parent == focus) {
				focus.dispatchEvent(focus, -120, mapped);
			}
		}
	}
}
