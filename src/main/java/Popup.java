/**
 * A screen that BowlingScene.changeScreen pushes. Each kind lays itself out from a node of the
 * resource pack when it becomes active and acts on the keys and chosen items: 1 help pages, 2 and
 * 21 results, 3 rating, 4 look, 7 character, 8 replays, 9 intro, 10 statistics menu, 11 opponent,
 * 12 language, 13 best games, 14 new game, 16 main menu, 17 pause, 20 the game, 22 awards, 23
 * options, 24 statistics, 25 two players, 27 ball, 28 message box, 29 name. The game drives the
 * game model; the message box's arguments name its texts, its soft-key commands and, for a
 * question, what No and Yes lead to. Commands other than screen numbers: 0 closes, 5 acts on the
 * highlighted answer, 6 wipes all data, 25 quits, 88 continues the saved game, 117 and 118 turn
 * the sound on and off.
 */
public final class Popup extends Element {
    /** Text ids of the menu texts (language node 16) that the screens compose. */
    private static final int NO = 18, YES = 19, LABELS = 49, ON = 57, OFF = 58, RIGHT = 59, LEFT = 60,
            EMPTY = 61, GAMES = 62, AVERAGE = 63, BEST = 64, LAST = 65, TYPE_NAMES = 66, USED = 69, SLOT = 70,
            RATING = 71, TIERS = 72, TROPHIES = 76, RECORD_NAMES = 81, WINNER = 90, PAGES = 91, INTROS = 95,
            VALUES = 97, CHARACTERS = 101, STATISTICS = 32, RATING_TITLE = 110, STANDING = 123;
    /** In-game texts (node 50): the aiming prompts, the messages and the rating changes. */
    private static final int PROMPTS = 210, TURN = 214, PASS = 215, FINISHED = 216, HURRY = 217, RATED = 220,
            SOUND_PINS = 261, SOUND_STRIKE = 262;
    /** The kinds of the eight characters' models, by character. */
    private static final int[] MODELS = {23, 30, 3, 24, 13, 39, 42, 18};

    /**
     * The scene that pushed this popup; setOwner also makes it the listener, so events left
     * unhandled here go to it.
     */
    public BowlingScene owner;
    /**
     * Message box only: title, body, left text and command, right text and command, then the No
     * and Yes commands at 6 and 7, picked by the selected answer.
     */
    private int[] args;
    /**
     * Its meaning depends on the kind: for the message box whether it asks a question, for results
     * whether awards may follow, for name entry whether to start empty.
     */
    private boolean variant;
    /**
     * The Element that open takes from the resource node and attaches to this popup.
     */
    private Element layout;
    /**
     * open sets this to the layout's second child when that child is a selectable container; body
     * is set instead when it is a paged text, and at most one of the two is set.
     */
    private Element list;
    private Button body;
    /**
     * Help page, info page, intro text or the message box's preselected answer, depending on the
     * kind.
     */
    private int page;
    /**
     * Character model shown by the look screen, kind 4.
     */
    private GameState model;

    private BowlingScene nameField;
    private BowlingScene hud;
    private BowlingScene view;
    private BowlingScene result;
    /**
     * The aiming meter, 0 to 255, which moves back and forth while a stage waits for the player;
     * command stores it in the throw.
     */
    int sweep;
    /**
     * Change of the meter per 50 ms; its sign flips at each end.
     */
    private int sweepStep;
    /**
     * Milliseconds left before the next frame once event 18 shows the turn message.
     */
    private int wait;
    /**
     * Milliseconds since the ball was released, turned into a recorded sample in onUpdate.
     */
    private int rollTime;
    /**
     * While set, the game does not update, and command 5 closes the menu.
     */
    private boolean menuOpen;
    /**
     * Set by select while a throw's result shows, so that afterThrow replays the frame.
     */
    private boolean replayWanted;

    public Popup(int kind) {
        super(0);
        // The kind field is set after the super call, so mode stays 0: children are placed where
        // they say, and Element's list keys stay off.
        this.kind = (byte) kind;
    }

    public Popup(boolean variant, int kind) {
        this(kind);
        this.variant = variant;
    }

    public Popup(int arg, int kind) {
        this(kind);
        page = arg;
    }

    public Popup(int title, int body, int leftText, int leftCommand, int rightText, int rightCommand, boolean question, int noCommand, int yesCommand, int choice, int kind) {
        this(kind);
        args = new int[] {title, body, leftText, leftCommand, rightText, rightCommand, noCommand, yesCommand};
        // question decides whether the answer list is shown and focused; choice preselects an
        // answer.
        variant = question;
        page = choice;
    }

    public final void setOwner(BowlingScene owner) {
        this.owner = owner;
        setListener(owner);
    }

    /** A popup taken off the stack leaves the screen. */
    public final void setListener(Listener listener) {
        super.setListener(listener);
        // A null listener means the stack has let go of this popup, so it also leaves its
        // container.
        if (listener == null) {
            attachTo(null);
        }
    }

    /** Goes to a screen; the game opens its menu instead, as when it is interrupted. */
    public final void choose(int command) {
        if (kind == 20) {
            openMenu();
        } else {
            owner.changeScreen(command);
        }
    }

    /** Leaves a finished game for its results, or closes any other screen. */
    public final void dismiss() {
        if (kind == 20) {
            owner.changeScreen(64);
        } else {
            GameState.dispatchTo(0);
        }
    }

    /** Stops showing this popup while it stays on the stack; it shows again when returned to. */
    public final void close() {
        attachTo(null);
    }

    /** The pins falling: their sound, and a buzz as long as the number of pins down. */
    public static void announce(int mask) {
        BowlingScene scene = GameState.root.owner;
        // countBits of the mask gives the pins down, and all ten pick the strike sound. Example:
        // mask 0x3ff has ten bits, so the strike clip plays and, when options.needsRedraw is set,
        // vibrate gets 400.
        int down = GameState.countBits((short) mask);
        GameState channel = GameState.getMenuState().children[0];
        channel.audio.clip = (GameState) scene.resources.getChild(50, true).get(down == 10 ? SOUND_STRIKE : SOUND_PINS);
        channel.stopEffects();
        if (scene.options.needsRedraw) {
            GameState.getShared().vibrate(down * 40);
        }
    }

    /** The game saves when it is left. */
    public final void dispose() {
        if (kind == 20) {
            // The game is saved first, then the HUD and view are cleared, the view is dropped from
            // the stages and the owner's overlay is cleared before Element.dispose detaches this
            // popup.
            owner.flushSave();
            hud.clear();
            view.clear();
            owner.dropFromStages(view);
            owner.overlayScene = null;
        }
        super.dispose();
    }

    private BlobNode text(int id) {
        // Menu texts come from node 16; changing the language releases nodes 15 and 16 so that
        // they are looked up again.
        return (BlobNode) owner.resources.getChild(16, false).get(id);
    }

    private BlobNode number(int id, int value) {
        // Appends the value in decimal, so number(GAMES, 12) gives the games label followed by 12.
        return text(id).concat(new BlobNode(value));
    }

    private static BlobNode line(BlobNode text) {
        return text.concat(GameState.wrapString("\n"));
    }

    /** Lays the popup out from its node, shows it and takes the focus. */
    private void open(int node) {
        SceneNode resources = owner.resources;
        layout = (Element) resources.getChild(node, false).get(0);
        resources.posZ = node;
        layout.attachTo(this);
        focusChild = layout;
        Component second = layout.childAt(1);
        // A second child of kind 0 is a scrolling text page whose first child is the body button;
        // any other Element there is the item list; a second child that is not an Element leaves
        // both null.
        boolean paged = second instanceof Element && ((Element) second).kind == 0;
        list = second instanceof Element && !paged ? (Element) second : null;
        body = paged ? (Button) ((Element) second).childAt(0) : null;
        if (paged) {
            // A page that is opened again starts scrolled to its top.
            body.setLocation(body.left, (short) 0);
        }
        // Keys reach the list through the layout's focus, so up, down and select move the list's
        // selection.
        layout.focusChild = list;
    }

    private void activate(Component source, int result) {
        // Built only on the first activation; the game builds hud instead of layout, so either one
        // marks the popup as built.
        if (layout == null && hud == null) {
            short[] screen = owner.getBounds();
            setBounds((short) 0, (short) 0, screen[2], screen[3]);
            build();
        }
        if (previous != null) {
            // The popup below is detached while this one shows.
            previous.attachTo(null);
        }
        owner.popup = this;
        attachTo(owner);
        owner.focusChild = this;
        owner.setRunning(false);
        owner.state = 0;
        owner.setFocus(owner);
        // -2 marks a fresh push: only then does the game start playing, and only on other results
        // is the source, the popup that was above, removed and this popup refreshed.
        if (result == -2 && kind == 20) {
            play();
        }
        if (result != -2) {
            // A game left by coming back here is disposed, which saves it; any other popup above
            // is only detached.
            if (source != this && ((Popup) source).kind == 20) {
                ((Popup) source).dispose();
            } else if (source != this) {
                source.attachTo(null);
            }
            returned();
        }
    }

    private void build() {
        GameState options = owner.options;
        switch (kind) {
            case 1:
                open(35);
                showHelp();
                return;
            case 2:
            case 21:
                open(kind == 2 ? 45 : 36);
                showResults();
                return;
            case 4:
                open(42);
                // The character index is masked to 0..7 so it always falls within MODELS; the
                // model's assets come from the node whose number is its counter.
                model = new GameState(MODELS[options.cursor & 7]);
                model.cachedFrame = owner.resources.getChild(model.counter, false);
                model.loadAssets();
                for (int i = 0; i < 3; i++) {
                    // The model's first three images become children of the layout and draw with
                    // it.
                    model.images[i].attachTo(layout);
                }
                model.applyOptionsHistory();
                return;
            case 7:
            case 11:
                open(kind == 7 ? 38 : 30);
                return;
            case 8:
                open(46);
                showReplays();
                return;
            case 9:
                open(44);
                // The intro text is followed by the name of the game type, index % 3.
                body.setText(text(INTROS + page).concat(text(TYPE_NAMES + owner.game.index % 3)));
                return;
            case 12:
                open(29);
                return;
            case 14:
                open(33);
                return;
            case 16:
                open(32);
                return;
            case 17:
                open(48);
                return;
            case 20:
                startGame();
                return;
            case 25:
                open(43);
                showPlayers();
                return;
            case 27:
                open(41);
                return;
            case 28:
                open(31);
                ((Button) layout.childAt(0)).setText(text(args[0]));
                ((Button) layout.childAt(1)).setText(text(args[1]));
                // The message box replaces open's list with its third child, the answers, which is
                // shown and focused only for a question.
                list = (Element) layout.childAt(2);
                list.setEnabled(variant);
                list.selectIndex(page);
                layout.focusChild = variant ? list : null;
                // The fourth child holds the two soft-key labels, left then right.
                Element keys = (Element) layout.childAt(3);
                ((Button) keys.childAt(0)).setText(text(args[2]));
                ((Button) keys.childAt(1)).setText(text(args[4]));
                return;
            case 23:
                open(34);
                showOptions();
                return;
            case 29:
                open(37);
                Element slot = (Element) layout.childAt(1);
                nameField = (BowlingScene) slot.childAt(0);
                // A new name starts empty; otherwise the saved name is edited.
                nameField.nameText.set(variant ? GameState.wrapString("") : options.fileName);
                nameField.updateField();
                nameField.frames = 0;
                // The caret starts at the end of the text.
                nameField.moveCaret(GameState.cStringLength(nameField.nameText.bytes));
                slot.focusChild = nameField;
                layout.focusChild = slot;
                return;
            default:
                open(kind == 10 ? 39 : 47);
                showInfo();
                return;
        }
    }

    /** Back here from the popup above, which has closed: what it changed shows. */
    private void returned() {
        if (kind == 23) {
            showOptions();
        } else if (kind == 25) {
            showPlayers();
        } else if (kind == 8) {
            showReplays();
        }
    }

    public final boolean handleEvent(Component source, int event, int key) {
        // -118 activates this popup; the key carries the result, -2 when it was just pushed.
        if (event == -118) {
            activate(source, key);
            return true;
        }
        if (kind == 20) {
            // The game takes positive events from the model and key events (-121); everything else
            // goes on up.
            return event > 0 ? gameEvent(event, key) : event == -121 && gameKey(key);
        }
        if (event == -125) {
            // -125 is the select that a list sends from its chosen child, so source is that child
            // and its itemId names the item.
            act(((Element) source).itemId);
            return true;
        }
        if (event == -121) {
            return key(key);
        }
        return false;
    }

    private void act(int id) {
        GameState options = owner.options;
        switch (kind) {
            case 7:
                options.selectCharacter(id);
                owner.saveData.saveOptions();
                choose(1);
                return;
            case 11:
                // Which setting the opponent choice fills depends on options.phase.
                if (options.phase == 1) {
                    options.baseValue = id;
                } else if (options.phase == 2) {
                    options.strikesRun = id;
                } else {
                    options.value = id;
                }
                owner.saveData.saveOptions();
                startSetup();
                return;
            case 12:
                // The language is stored and nodes 15 and 16 are released so that text() reads
                // them again in the new language.
                owner.language = (byte) id;
                owner.setState((byte) id);
                owner.resources.releaseChild(15);
                owner.resources.releaseChild(16);
                owner.handleKeyFire();
                return;
            case 23:
                option(id);
                return;
            case 25:
                player(id);
                return;
            case 27:
                options.pinCount = id;
                owner.saveData.saveOptions();
                choose(1);
                return;
            case 28:
                // Answers 0 and 1 run the No and Yes commands, args[6] and args[7].
                run(args[6 + id]);
                return;
            case 8:
                replay(id);
                return;
            default:
                choose(id);
                return;
        }
    }

    private boolean key(int key) {
        switch (kind) {
            case 1:
                if (key == 3 || key == 4) {
                    // Left (3) and right (4) page through four help pages with wrapping; adding 3
                    // is one step back, so page 0 goes to 3.
                    page = (page + (key == 3 ? 3 : 1)) % 4;
                    showHelp();
                    return true;
                }
                if (key == 5) {
                    choose(page == 2 ? 102 : 1);
                    return true;
                }
                break;
            case 2:
            case 21:
                if (key == 5) {
                    // Leaving the results ends the resumable save; awards follow only when variant
                    // is set and the profile has unlocks, and variant is cleared so this happens
                    // once.
                    owner.saveData.setResumable(false);
                    boolean awards = variant && owner.profile.hasUnlocks();
                    variant = false;
                    choose(awards ? 68 : 80);
                    return true;
                }
                break;
            case 4:
                if (key >= 1 && key <= 4) {
                    GameState history = owner.options.history;
                    // Up and down (1, 2) change part 0, left and right (3, 4) part 1, each cycling
                    // through five values; +4 is one step back mod 5, so 0 goes to 4.
                    int part = key <= 2 ? 0 : 1;
                    history.buffer[part] = (byte) ((history.buffer[part] + (key == 1 || key == 3 ? 4 : 1)) % 5);
                    model.applyOptionsHistory();
                    return true;
                }
                if (key == 5 || key == 6) {
                    // The look is saved and the model released before going back to screen 1.
                    owner.saveData.saveOptions();
                    model.release();
                    choose(1);
                    return true;
                }
                break;
            case 8:
                if (key == 3 || key == 4) {
                    browse(key == 3);
                    return true;
                }
                break;
            case 9:
                if (key == 5) {
                    choose(59);
                    return true;
                }
                break;
            case 13:
                if (key == 3 || key == 4) {
                    // Three pages, one per game type; adding 2 is one step back, so 0 goes to 2.
                    page = (page + (key == 3 ? 2 : 1)) % 3;
                    showInfo();
                    return true;
                }
                break;
            case 16:
                if (key == 6) {
                    choose(31);
                    return true;
                }
                break;
            case 28:
                if (key == 5) {
                    run(args[3]);
                    return true;
                }
                if (key == 6) {
                    run(args[5]);
                    return true;
                }
                // With a question, up or left picks answer 0 and down or right answer 1.
                if (variant && key >= 1 && key <= 4) {
                    list.selectIndex(key == 1 || key == 3 ? 0 : 1);
                    return true;
                }
                return false;
            case 29:
                if (key == 5) {
                    // A copy of the edited name is stored, so later edits of the field do not
                    // change the options.
                    owner.options.fileName = new BlobNode(nameField.nameText);
                    owner.saveData.saveOptions();
                    choose(variant ? 101 : 1);
                    return true;
                }
                break;
            default:
                break;
        }
        // Shared by every kind: the right soft key (6) goes back to screen 1, and so does select
        // when there is no list; precedence reads this as key == 6 || (key == 5 && list == null).
        if (key == 6 || key == 5 && list == null) {
            choose(1);
            return true;
        }
        if (body != null && (key == 1 || key == 2)) {
            // hidden is how far the text overflows its page, using getShapeCount as the line
            // height; up moves the text 18 pixels down and down 18 up, with top kept between
            // -hidden and 0. Example: 10 lines of 12 in an 80-high page give hidden 40, so top
            // stays in -40..0; without overflow it stays 0.
            int hidden = body.lineCount * body.font.getShapeCount() - body.container.height;
            int top = body.top + (key == 1 ? 18 : -18);
            body.setLocation(body.left, (short) Math.max(Math.min(top, 0), Math.min(0, -hidden)));
            return true;
        }
        return false;
    }

    /** A message box command. */
    private void run(int command) {
        switch (command) {
            case 0:
                GameState.dispatchTo(0);
                return;
            case 5:
                // Select runs the command of the highlighted answer.
                run(args[6 + list.selected]);
                return;
            case 6:
                // Closes popups until none is left on the stack, then shows the owner with
                // auto-play off.
                while (owner.popup != null) {
                    GameState.dispatchTo(0);
                }
                owner.autoPlay = false;
                owner.timeout = 0;
                owner.show();
                return;
            case 25:
                // Quit goes out as event -111 from this popup and bubbles up to the owner.
                dispatchEvent(this, -111, 0);
                return;
            case 88:
                choose(102);
                return;
            case 117:
            case 118:
                owner.options.setFade(command == 117);
                owner.saveData.saveOptions();
                choose(80);
                return;
            default:
                choose(command);
                return;
        }
    }

    private void startSetup() {
        // A new game drops any resumable save, and the game copies its settings from the options
        // before screen 101.
        GameState.clearResumable();
        owner.game.syncFromOptions();
        choose(101);
    }

    private void showHelp() {
        body.setText(text(PAGES + page));
    }

    private void option(int id) {
        GameState options = owner.options;
        switch (id) {
            case 0:
                // Item 0 toggles the fade level between off and on, and items 1 to 3 flip their
                // flags; any other id is a screen to go to, which skips the save and refresh.
                options.setFade(options.fadeLevel == 0);
                break;
            case 1:
                options.needsRedraw = !options.needsRedraw;
                break;
            case 2:
                options.setReady(!options.ready);
                break;
            case 3:
                options.better = !options.better;
                break;
            default:
                choose(id);
                return;
        }
        owner.saveData.saveOptions();
        showOptions();
    }

    private void showOptions() {
        GameState options = owner.options;
        // Items 0 and 1 show On or Off from these flags, item 2 Right or Left from ready, item 3
        // On or Off from better; other items keep their text.
        boolean[] states = {options.fadeLevel != 0, options.needsRedraw};
        for (int i = 0; i < list.children.size(); i++) {
            Element item = (Element) list.childAt(i);
            Button label = (Button) item.childAt(0);
            int id = item.itemId;
            BlobNode value = id < 2 ? text(states[id] ? ON : OFF) : id == 2 ? text(options.ready ? RIGHT : LEFT) : id == 3 ? text(options.better ? ON : OFF) : null;
            if (value != null) {
                // The label is LABELS + id followed by the value.
                label.setText(text(LABELS + id).concat(value));
            }
        }
    }

    /** Two players: the game type, then each player's character, ball and hand, then start. */
    private void player(int id) {
        GameState options = owner.options;
        // Ids 1 to 3 belong to player 0 and 4 to 6 to player 1: (id - 1) / 3 gives 0 for 3 and 1
        // for 4; for id 0 Java's division gives 0, which that case does not use.
        int who = (id - 1) / 3;
        switch (id) {
            case 0:
                // The game type cycles through three values, the character through eight, the ball
                // through 0..8 (shown as 1..9), and the hand flips between 0 and 1.
                options.strikeCount = (options.strikeCount + 1) % 3;
                break;
            case 1:
            case 4:
                options.counts2[who] = (options.counts2[who] + 1) % 8;
                break;
            case 2:
            case 5:
                options.deltas[who] = (options.deltas[who] + 1) % 9;
                break;
            case 3:
            case 6:
                options.colors[who] ^= 1;
                break;
            default:
                // Ids from 7 up save the choices and start the game setup.
                owner.saveData.saveOptions();
                startSetup();
                return;
        }
        showPlayers();
    }

    private void showPlayers() {
        GameState options = owner.options;
        for (int i = 0; i < 2; i++) {
            // Unset, negative choices default to the player's index, so the two players start with
            // different ones.
            if (options.counts2[i] < 0) {
                options.counts2[i] = i;
            }
            if (options.deltas[i] < 0) {
                options.deltas[i] = i;
            }
        }
        BlobNode[] values = {text(TYPE_NAMES + options.strikeCount)};
        for (int i = 0; i < 7; i++) {
            Element item = (Element) list.childAt(i);
            int who = (i - 1) / 3;
            // Item 0 shows the game type; after it each player has three rows, character, ball
            // number and hand, chosen by (i - 1) % 3.
            BlobNode value = i == 0 ? values[0] : (i - 1) % 3 == 0 ? text(CHARACTERS + options.counts2[who]) : (i - 1) % 3 == 1 ? new BlobNode(options.deltas[who] + 1) : text(options.colors[who] == 0 ? RIGHT : LEFT);
            ((Button) item.childAt(0)).setText(text(VALUES + (i == 0 ? 0 : 1 + (i - 1) % 3)).concat(value));
        }
    }

    private void showResults() {
        GameState game = owner.game;
        GameBoard match = game.frame;
        // The first line is the game type, then one line per player with name and score, and with
        // two players a winner line.
        BlobNode lines = line(text(TYPE_NAMES + game.index % 3));
        for (int i = 0; i < match.size; i++) {
            GameState player = match.players[i];
            lines = lines.concat(line(player.getName().concat(GameState.wrapString(" ")).concat(new BlobNode(player.frame.current))));
        }
        if (match.size > 1) {
            // Player 1 wins only with a strictly higher score; a tie names player 0.
            lines = lines.concat(text(WINNER)).concat(match.players[match.players[0].frame.current < match.players[1].frame.current ? 1 : 0].getName());
        }
        body.setText(lines);
    }

    private void showInfo() {
        GameState profile = owner.profile;
        BlobNode lines = new BlobNode();
        switch (kind) {
            case 3:
                ((Button) layout.childAt(0)).setText(text(RATING_TITLE));
                // Rating first, then each of the three game types with its highest tier.
                lines = line(number(RATING, profile.scoreSheet.value));
                for (int type = 0; type < 3; type++) {
                    lines = lines.concat(line(text(TYPE_NAMES + type).concat(GameState.wrapString(" ")).concat(text(TIERS + profile.highestTier(type)))));
                }
                break;
            case 13: {
                ((Button) layout.childAt(0)).setText(text(RATING_TITLE + 2));
                owner.resources.getChild(50, false);
                // Page 0 shows the profile's frame card, 1 the best racks game, 2 the best
                // survival game.
                GameBoard card = page == 0 ? profile.frame : page == 1 ? profile.bestRacksGame : profile.bestSurvivalGame;
                lines = line(text(TYPE_NAMES + page));
                boolean tenPin = card.kind == 10;
                // A ten-pin card has 10 steps with three balls in the last, and any other kind 13
                // steps of two balls.
                for (int step = 0; step < (tenPin ? 10 : 13); step++) {
                    BlobNode marks = new BlobNode();
                    for (int ball = 0; ball < (tenPin && step == 9 ? 3 : 2); ball++) {
                        marks = marks.concat(GameState.markText(card.getSlot(step, ball)));
                    }
                    lines = lines.concat(marks).concat(GameState.wrapString(" "));
                }
                lines = lines.concat(line(new BlobNode())).concat(number(BEST, profile.bestScores[page]));
                break;
            }
            case 22:
                ((Button) layout.childAt(0)).setText(text(RATING_TITLE + 1));
                for (int i = 0; i < 5; i++) {
                    lines = lines.concat(line(text(TROPHIES + i).concat(text(profile.flags[i] ? YES : NO))));
                }
                break;
            case 24:
                ((Button) layout.childAt(0)).setText(text(STATISTICS));
                for (int type = 0; type < 3; type++) {
                    // For each type: its name, games, average and best score, then the last five
                    // scores from deltas[type * 5] to deltas[type * 5 + 4], a negative one shown
                    // as markText(-1).
                    lines = lines.concat(line(text(TYPE_NAMES + type))).concat(line(number(GAMES, profile.counts2[type]))).concat(line(number(AVERAGE, profile.average(type)))).concat(line(number(BEST, profile.bestScores[type])));
                    BlobNode last = text(LAST);
                    for (int i = 0; i < 5; i++) {
                        int score = profile.deltas[type * 5 + i];
                        last = last.concat(GameState.markText(score < 0 ? -1 : score)).concat(GameState.wrapString(" "));
                    }
                    lines = lines.concat(line(last));
                }
                // Nine profile counters, in the order of the names RECORD_NAMES + 0 to 8.
                int[] records = {profile.strikesRun, profile.pinCount, profile.index, profile.strikeCount, profile.cursor, profile.counter, profile.phase, profile.bestCount, profile.duration};
                for (int i = 0; i < records.length; i++) {
                    lines = lines.concat(line(number(RECORD_NAMES + i, records[i])));
                }
                break;
            default:
                return;
        }
        body.setText(lines);
    }

    /** The replay library: ten slots; choosing one plays it, the last item keeps the last throw. */
    private void replay(int id) {
        GameState replays = owner.replays;
        // Id 10 keeps the last throw when fewer than ten slots are used and then refreshes the
        // list; a slot id plays only when that slot holds a replay, and nothing happens otherwise.
        if (id == 10) {
            if (replays.counter < 10) {
                owner.saveData.saveReplay();
                replays.countTrophies();
            }
            showReplays();
        } else if (replays.flags[id]) {
            replays.value = id;
            owner.saveData.loadReplay(false);
            choose(34);
        }
    }

    private void showReplays() {
        GameState replays = owner.replays;
        for (int i = 0; i < 10; i++) {
            ((Button) ((Element) list.childAt(i)).childAt(0)).setText(number(SLOT, i + 1).concat(text(replays.flags[i] ? USED : EMPTY)));
        }
    }

    /** Browses the library with left and right; a kept throw shows how many pins stood before it. */
    private void browse(boolean back) {
        GameState replays = owner.replays;
        // cycleValue moves the current slot back or forward, and the list highlight follows it.
        replays.cycleValue(back);
        list.selectIndex(replays.value);
        showReplays();
        if (replays.flags[replays.value]) {
            owner.saveData.loadReplay(true);
            Button label = (Button) ((Element) list.childAt(replays.value)).childAt(0);
            // After loading, countBits of the game's counter gives the pins down, so 10 minus it
            // is the pins standing. Example: a counter with 7 bits set adds 3 to the label.
            label.setText(label.text.concat(number(STANDING, 10 - GameState.countBits((short) owner.game.counter))));
        }
    }

    // ----------------------------------------------------------------------------------------
    // Kind 20: the game. The model sends its events to the focused HUD, and they reach this popup.

    private void startGame() {
        SceneNode resources = owner.resources;
        resources.getChild(50, false);
        resources.posZ = 50;
        short[] screen = owner.getBounds();
        view = owner.getOverlay();
        view.parent = view;
        view.loadResources();
        view.attachLayers();
        view.resize((short) 0, (short) 0, screen[2], screen[3]);
        view.refreshText();
        view.setMode((byte) 7, false);
        hud = new BowlingScene(12);
        hud.loadResources();
        hud.setBounds((short) 0, (short) 0, screen[2], screen[3]);
        hud.setEnabled(true);
        hud.attachTo(this);
        // The HUD gets the focus, so keys reach it first and rise to this popup through the
        // container chain.
        focusChild = hud;
        show();
    }

    /** Picks the game up where the model is: a replay from the library rolls, a game resumes. */
    private void play() {
        GameState game = owner.game;
        // The view shows the standing pins before play goes on.
        view.updatePinStates(game.currentPins());
        if (game.frame.isReplay()) {
            game.nextFrame();
        } else {
            game.resume();
        }
    }

    private boolean gameEvent(int event, int value) {
        switch (event) {
            case 1:
                // Event 1 carries the pin mask.
                view.updatePinStates((short) value);
                return true;
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                // Events 2 and 4 to 7 all lead to aim, which reads the model's phase to decide
                // what to show.
                aim();
                return true;
            case 3:
            case 15:
                // 3 and 15 show a throw in a result scene; event 16 ends it through afterThrow.
                showThrow();
                return true;
            case 9:
            case 25:
                // The ball is released: the roll clock starts at 0 and the view switches to mode
                // 8.
                rollTime = 0;
                hud.phase = 3;
                hud.setFlags(7, true);
                view.setMode((byte) 8, false);
                return true;
            case 16:
                afterThrow();
                return true;
            case 18:
                hud.addItem(2, TURN);
                hud.setFlags(3, true);
                // The turn message stays for a second before onUpdate moves to the next frame,
                // which it does only in phase 6.
                wait = 1000;
                return true;
            case 19:
                hud.phase = 4;
                // Value 0, value 1 and any other value pick three messages, and value 0 adds a
                // second item as well.
                hud.addItem(1, value == 0 ? PASS : value == 1 ? FINISHED : HURRY);
                if (value == 0) {
                    hud.addItem(2, 208);
                }
                return true;
            case 20:
                return command(value);
            case 21:
                hud.addItem(6, RATED + value);
                return true;
            default:
                return false;
        }
    }

    /** Shows the stage of the throw that the model is in. */
    private void aim() {
        GameState game = owner.game;
        // Phase 14 ends the game with screen 64 and phase 12 lets the model handle the end; other
        // phases show the aiming HUD.
        if (game.phase == 14) {
            owner.changeScreen(64);
            return;
        }
        if (game.phase == 12) {
            game.handleEnd();
            return;
        }
        hud.phase = 4;
        hud.setFlags(3, true);
        hud.addItem(2, 206);
        hud.addItem(0, 198);
        if (game.isInPlay()) {
            // The prompt follows the phase, PROMPTS + phase - 1; the meter starts at the byte that
            // stage already holds, or at 0 for stage 2.
            hud.addItem(1, PROMPTS + game.phase - 1);
            sweep = game.phase == 2 ? 0 : stageValue(game.phase);
            sweepStep = 6;
        }
        // The top byte of the current throw is the ball position.
        view.applyBallPosition(game.currentThrow() >> 24 & 0xff);
        view.showReplayFrame(0);
    }

    /** The byte of the throw that stage 1, 2, 3 or 4 sets: position, power, aim, spin. */
    private static int shift(int stage) {
        // Stage 1 is bits 24..31, stage 2 bits 16..23, stage 3 bits 8..15 and stage 4 bits 0..7.
        return 32 - 8 * stage;
    }

    private int stageValue(int stage) {
        return owner.game.value >> shift(stage) & 0xff;
    }

    private boolean command(int value) {
        GameState game = owner.game;
        // 5 while the menu is open, or 6, closes the menu, and 6 then goes to screen 85;
        // precedence reads this as (value == 5 && menuOpen) || value == 6.
        if (value == 5 && menuOpen || value == 6) {
            hud.active = false;
            menuOpen = false;
            hud.setFlags(3, true);
            hud.restoreFocus();
            if (value == 6) {
                owner.changeScreen(85);
            }
            return true;
        }
        // While a throw's result shows, other commands are swallowed.
        if (result != null) {
            return true;
        }
        switch (game.phase) {
            case 1:
            case 2:
            case 3:
                // Stores the meter in the phase's byte and keeps the others. Example: in phase 2
                // with sweep 0x80, bits 16..23 become 0x80.
                game.value = game.value & ~(0xff << shift(game.phase)) | sweep << shift(game.phase);
                game.advancePhase();
                return true;
            case 4:
                // Stage 4, the spin, goes through setSpin rather than into the raw byte.
                game.setSpin(sweep);
                game.advancePhase();
                return true;
            case 8:
                game.offerRetry();
                return true;
            case 9:
                // Phase 9 restarts the stages: phase 0, then advancePhase.
                game.phase = 0;
                game.advancePhase();
                return true;
            case 10:
                // finishing is true when the player chooses to finish here, and false when key 6
                // declines in gameKey.
                game.finishing = true;
                game.finishFrame();
                return true;
            default:
                return false;
        }
    }

    private boolean gameKey(int key) {
        GameState game = owner.game;
        if (result != null) {
            if (key == 5) {
                // Any key lets the result scene go on; select also asks for a replay unless the
                // current player's duration is 1.
                replayWanted = game.currentPlayer().duration != 1;
            }
            result.resumeDialog();
            return true;
        }
        if (game.phase == 5 && game.inResult) {
            // Select after a live throw keeps it in the library when a slot is free; any key lets
            // the model go on.
            if (key == 5 && !game.frame.isReplay() && owner.replays.counter < 10) {
                owner.saveData.saveReplay();
            }
            game.ready = true;
            return true;
        }
        if (key == 6 && game.phase == 10) {
            game.finishing = false;
            game.finishFrame();
            return true;
        }
        if (key == 6) {
            openMenu();
            return true;
        }
        // In practice before aiming, keys 7 to 16 toggle a pin (7 is pin 9, 8 to 16 are pins 0 to
        // 8), 17 clears fadeLevel and 18 steps it with nextMask.
        if (game.frame.isPractice() && game.phase == 1 && key >= 7 && key <= 18) {
            GameState player = game.currentPlayer();
            if (key == 17) {
                player.fadeLevel = 0;
            } else if (key == 18) {
                player.fadeLevel = GameState.nextMask(player.fadeLevel);
            } else {
                game.frame.togglePin(key == 7 ? 9 : key - 8);
            }
            player.lastMove = player.fadeLevel;
            // After each change the physics and the view are set up again for the new pins.
            game.physics.prepareThrow(game.getPosition(), game.currentPins());
            view.updatePinStates(game.currentPins());
            view.showReplayFrame(0);
            return true;
        }
        return false;
    }

    private void openMenu() {
        menuOpen = true;
        // hud.active and flags 9 show the menu, and restoreFocus gives it the keys.
        hud.active = true;
        hud.setFlags(9, true);
        hud.restoreFocus();
    }

    private void showThrow() {
        result = new BowlingScene(2);
        result.loadResources();
        result.linkOverlay();
        result.attachLayers();
        result.setListener(this);
        hud.phase = 3;
        result.enter();
    }

    private void afterThrow() {
        GameState game = owner.game;
        // The result scene is left and cleared, and result becomes null so commands and keys work
        // again.
        result.leave();
        result.clear();
        result = null;
        hud.restoreFocus();
        // After a result, or in a replay, the ball rolls on; a requested replay plays this frame
        // again with inResult set; otherwise the model handles the end of the throw.
        if (game.phase == 14) {
            owner.changeScreen(64);
        } else if (game.inResult || game.frame.isReplay()) {
            game.rollBall();
        } else if (replayWanted) {
            replayWanted = false;
            game.inResult = true;
            game.savedAt = 13;
            game.nextFrame();
        } else {
            game.handleEnd();
        }
    }

    public final void onUpdate(int tick, int delta) {
        // Only the game updates here, and nothing moves while a result scene or the menu shows.
        if (kind != 20 || result != null || menuOpen) {
            return;
        }
        GameState game = owner.game;
        if (game.phase == 5) {
            // The throw is shown as the recorder took it, one sample per 50 ms, however fast the
            // physics runs.
            game.stepRenderer(delta);
            rollTime += delta;
            // The roll ends once the physics has settled and the last recorded sample is on
            // screen.
            int sample = game.physics.recorder.scaledIndex(rollTime);
            view.showReplayFrame(sample);
            if (game.physics.settled && sample == game.physics.recorder.index) {
                // A replay whose result is ready goes back to screen 1; otherwise the ball rolls
                // on.
                if (game.frame.isReplay() && game.ready) {
                    owner.changeScreen(1);
                } else {
                    game.rollBall();
                }
            }
        } else if (game.phase == 6 && wait > 0) {
            wait -= delta;
            if (wait <= 0) {
                game.nextFrame();
            }
        } else if (game.isInPlay()) {
            // The meter speed is per 50 ms, so step 6 with delta 100 moves it by 12; past an end
            // it is clamped and turns. Example: at 250 moving +6 with delta 50 it reaches 256,
            // becomes 255 and then moves down.
            sweep += sweepStep * delta / 50;
            if (sweep < 0 || sweep > 255) {
                sweepStep = -sweepStep;
                sweep = sweep < 0 ? 0 : 255;
            }
            // The cursor is placed across the HUD's free width, so sweep 255 puts its right edge
            // on the HUD's right edge.
            hud.cursor.setLocation((short) ((hud.width - hud.cursor.width) * sweep / 255), hud.cursor.top);
            if (game.phase == 1) {
                // In stage 1 the meter is the ball position, the top byte, and the ball and the
                // view follow it as it moves.
                game.value = game.value & 0xffffff | sweep << 24;
                game.physics.prepareThrow(game.getPosition(), game.currentPins());
                view.applyBallPosition(sweep);
                view.showReplayFrame(0);
            }
        }
    }
}
