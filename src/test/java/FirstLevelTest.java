/*
 * Drives level 0 through an Emulator by key presses and frame steps, then checks the results by
 * reading the game's fields reflectively and by sampling screen pixels. The helpers build on each
 * other: play starts a new game from the menu, and unit finds a live entity in the world map's
 * pool by its table tag or its kind. cell turns a unit's grid cell into a big cell (u, v), and
 * walk holds a direction until the leader stands on a target big cell. Each test assigns its own
 * emulator to emu before using any helper, and the @After method closes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Level 0 played by keys, one test per job of the first level. Places are big cells (u, v) of
 * tools/Level0 (play starts at (8, 7)); entries are named by their index in its table.
 */
public class FirstLevelTest {

    static final int LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT, UP = Emulator.UP, DOWN = Emulator.DOWN;
    static final int SELECT = Emulator.SELECT, SOFT_LEFT = Emulator.SOFT_LEFT, SOFT_RIGHT = Emulator.SOFT_RIGHT;
    /**
     * Tags of level 0's table entries; unit(tag) compares them with each pool unit's tag field.
     */
    static final int HINT = 3, DIALOG = 4, BLOCK = 5, BLOCK2 = 6, POT = 7, BOMB = 8, PLATE = 10, GATE = 11;

    /**
     * Set by each test; close() runs after every test, including one that failed on an assertion.
     */
    Emulator emu;

    @After
    public void close() throws Exception {
        // Null when a test failed before it created an emulator.
        if (emu != null) {
            emu.close();
        }
    }

    /** From the main menu: New game, the story skipped, play with the help prompt declined. */
    void newGame() throws Exception {
        // Each key is followed by waitState, which fails the test unless the next screen state is
        // reached within the given limit. This keeps the next key from landing on the screen being
        // left. State 2 is play, the state the walks below run in.
        emu.press(SELECT);
        assertTrue(emu.waitState(12, 5));
        emu.press(SELECT);
        assertTrue(emu.waitState(25, 10));
        emu.press(SOFT_LEFT);
        assertTrue(emu.waitState(2, 5));
    }

    void play() throws Exception {
        // The main menu is reached through toMenu, with SOFT_LEFT as its key argument; newGame
        // then takes it from there.
        emu = Emulator.toMenu("memory", SOFT_LEFT);
        newGame();
    }

    Object leader() throws Exception {
        // Read again on every call, so a helper never holds an old leader after the level reloads.
        return emu.get("Unit", "leader");
    }

    int get(Object unit, String field) throws Exception {
        // Goes through Number.intValue, so byte, short and int fields all compare as int.
        return ((Number) emu.get(unit, field)).intValue();
    }

    boolean flag(String field) throws Exception {
        // The cast unboxes the Boolean that is read from a static field of GameCanvas.
        return (Boolean) emu.get("GameCanvas", field);
    }

    /** The live unit of a table entry or a spawned kind (tag -1), or null. */
    Object unit(int tag, int kind) throws Exception {
        // Only the first activeCount slots are scanned, and the count is reread on each pass. The
        // first match is returned. A non-negative tag is compared with tag alone, and otherwise
        // kind is compared, so unit(-1, 17) finds the first live unit of kind 17.
        Object[] pool = (Object[]) emu.get("WorldMap", "entityPool");
        for (int i = 0; i < emu.getInt("WorldMap", "activeCount"); i++) {
            if (tag >= 0 ? get(pool[i], "tag") == tag : get(pool[i], "kind") == kind) {
                return pool[i];
            }
        }
        return null;
    }

    Object unit(int tag) throws Exception {
        return unit(tag, -1);
    }

    /** The big cell (u, v) under a unit: the diamond holding its grid cell's centre. */
    int[] cell(Object unit) throws Exception {
        // x and y place the grid cell's centre on a lattice where diamond (i, j) is centred at (6i
        // + 6, 3j + 3), with i - j even. d is the diamond distance 3|dx| + 6|dy|, and the strict <
        // keeps the first of any tie. Example: a grid cell of (47, 53) gives x = 96 and y = 54,
        // the exact centre of diamond (15, 17), with d = 0.
        int x = 2 * get(unit, "cellX") + 2, y = get(unit, "cellY") + 1, best = Integer.MAX_VALUE, a = 0, b = 0;
        for (int i = x / 6 - 2; i <= x / 6 + 1; i++) {
            for (int j = y / 3 - 2; j <= y / 3 + 1; j++) {
                int d = Math.abs(x - 6 * i - 6) * 3 + Math.abs(y - 3 * j - 3) * 6;
                if (((i - j) & 1) == 0 && d < best) {
                    best = d;
                    a = i;
                    b = j;
                }
            }
        }
        // Rotates the diamond indices into big-cell axes. Since a - b is even, both halvings are
        // exact; (15, 17) gives ((15 + 17 - 16) / 2, (15 - 17 + 16) / 2) = (8, 7).
        return new int[] {(a + b - 16) / 2, (a - b + 16) / 2};
    }

    boolean at(Object unit, int u, int v) throws Exception {
        int[] c = cell(unit);
        return c[0] == u && c[1] == v;
    }

    /** Holds the key until the leader reaches (u, v), stepping back once if it went past. */
    void walk(int key, int u, int v) throws Exception {
        // Up to three tries. After each one, k = (k <= LEFT ? -7 : -3) - k turns the key into the
        // one used to step back. A second overshoot is therefore walked forward again, and the
        // final assert fails if the leader is still off target.
        for (int k = key, tries = 0; tries < 3 && !at(leader(), u, v); tries++, k = (k <= LEFT ? -7 : -3) - k) {
            // The display's raw keyPressed is used instead of press, so the key stays down while
            // frames run one at a time.
            emu.displayAccess().keyPressed(k);
            // Checks after every frame and stops at most 60 frames in, so the key is let go as
            // soon as the target cell is reached.
            for (int i = 0; i < 60 && !at(leader(), u, v); i++) {
                emu.frames(1);
            }
            emu.displayAccess().keyReleased(k);
            // Two frames after the release let the leader settle before the loop checks the cell
            // again.
            emu.frames(2);
        }
        // Comparing arrays puts the actual cell in the failure message.
        assertArrayEquals(new int[] {u, v}, cell(leader()));
    }

    /** Turns toward key (blocked, so it stays) and holds select: lift or pick up what is there. */
    void take(int key) throws Exception {
        // Per the method's comment, the way is blocked, so this press only turns the leader.
        // SELECT then acts on whatever is in front, and six frames let the lift or pickup start.
        emu.press(key);
        emu.press(SELECT);
        emu.frames(6);
    }

    boolean waitPhase(final int phase) throws Exception {
        // The lambda reads leader() on each poll, so it follows the current leader.
        return emu.waitFor(10, () -> get(leader(), "phase") == phase);
    }

    int record() throws Exception {
        // Opened with create set to false, so this fails when no save has been written. Record IDs
        // start at 1.
        RecordStore rs = RecordStore.openRecordStore("MM", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        // Its first byte is compared with the level index: 0 after a new game and 1 after the exit
        // to level 1.
        return data[0];
    }

    /**
     * A new game passes states 12 and 25 and shows the red loading bar in state 1 on the way. It
     * starts level 0 at (8, 7) with 6 energy. A save then exists, so leaving play through the
     * pause menu is checked next.
     */
    @Test
    public void newGameShowsStoryLoadsLevelZeroAndAsksBeforeOverwritingASave() throws Exception {
        emu = Emulator.toMenu("memory", SOFT_LEFT);
        emu.press(SELECT);
        assertTrue(emu.waitState(12, 5));
        emu.press(SELECT);
        // the loading bar fills red under the logo
        assertTrue(emu.waitFor(5, () -> emu.state() == 1 && emu.pixel(15, 115) == 0xFF0000));
        assertTrue(emu.waitState(25, 10));
        emu.press(SOFT_LEFT);
        assertTrue(emu.waitState(2, 5));
        // Lets the level draw a few frames before the HUD pixels are sampled.
        emu.frames(3);
        assertEquals(0, emu.getInt("WorldMap", "levelIndex"));
        assertEquals(6, get(leader(), "energy"));
        // the HUD: its bar and three full energy icons
        assertEquals(0x222266, emu.pixel(100, 10));
        assertEquals(0xEE3333, emu.pixel(48, 10));
        assertTrue(at(leader(), 8, 7));

        // SOFT_RIGHT opens the pause menu, and two RIGHTs and SELECT lead to state 8. There,
        // SELECT opens the state 20 prompt, whose SOFT_LEFT goes back to 8 and whose SOFT_RIGHT
        // goes on to 12.
        emu.press(SOFT_RIGHT);
        emu.press(RIGHT);
        emu.press(RIGHT);
        emu.press(SELECT);
        assertTrue(emu.waitState(8, 5));
        emu.press(SELECT);
        assertTrue(emu.waitState(20, 5));
        emu.press(SOFT_LEFT);
        assertTrue(emu.waitState(8, 5));
        emu.press(SELECT);
        assertTrue(emu.waitState(20, 5));
        emu.press(SOFT_RIGHT);
        assertTrue(emu.waitState(12, 5));
    }

    @Test
    public void continueReloadsTheSavedLevelAlsoAfterARestart() throws Exception {
        // Clears stored saves first, so the record read after the new game is the one that game
        // wrote.
        Emulator.deleteSaves();
        emu = Emulator.toMenu("file", SOFT_LEFT);
        newGame();
        assertEquals(0, record());
        // a save as the game leaves it, with items, read back by the pause menu's Continue
        emu.save(0, 6, 3, 1, 0, 1, 2);
        // The leader is moved away from the start, so returning to (8, 7) shows that the level was
        // reloaded.
        walk(RIGHT, 10, 7);
        // Pause menu, one RIGHT to menuIndex 1 (Continue), then through state 25 back to play. The
        // item counts {1, 0, 1, 2} and selected kind 3 must come back from the save above.
        emu.press(SOFT_RIGHT);
        emu.press(RIGHT);
        emu.press(SELECT);
        assertTrue(emu.waitState(25, 10));
        emu.press(SOFT_LEFT);
        assertTrue(emu.waitState(2, 5));
        assertTrue(at(leader(), 8, 7));
        assertArrayEquals(new int[] {1, 0, 1, 2}, (int[]) emu.get("Unit", "itemCounts"));
        assertEquals(3, emu.getInt("Unit", "selectedKind"));
        // A fresh emulator on the same "file" store acts as a restart. With a save present, one
        // RIGHT on the main menu reaches index 1 instead of skipping it.
        emu.close();

        emu = Emulator.toMenu("file", SOFT_LEFT);
        emu.press(RIGHT);
        assertEquals(1, emu.getInt("GameCanvas", "menuIndex"));
        emu.press(SELECT);
        assertTrue(emu.waitState(25, 10));
        assertEquals(0, emu.getInt("WorldMap", "levelIndex"));
        assertArrayEquals(new int[] {1, 0, 1, 2}, (int[]) emu.get("Unit", "itemCounts"));
    }

    @Test
    public void leaderWalksIsStoppedDropsSlidesFallsInThePitAndHops() throws Exception {
        play();
        // The camera x at the start, kept to show that it later scrolls to 0 from somewhere else.
        int camX = emu.getInt("WorldMap", "cameraX");
        // A snapshot that later frames cannot change, compared after the walks.
        BufferedImage before = ScreensTest.copy(emu.screen());
        // Each row holds the key, the target u and v, and the dirBits expected after that walk.
        int[][] moves = {{RIGHT, 9, 7, 6}, {UP, 9, 8, 12}, {LEFT, 8, 8, 9}, {DOWN, 8, 7, 3}};
        for (int[] m : moves) {
            walk(m[0], m[1], m[2]);
            assertEquals(m[3], get(leader(), "dirBits"));
        }
        // left runs into the deflector at (3, 7), which slides it to row 6, then into the wall
        walk(LEFT, 1, 6);
        // Five more frames of LEFT against the wall must not move the leader off (1, 6).
        emu.hold(LEFT);
        emu.frames(5);
        emu.release(LEFT);
        assertTrue(at(leader(), 1, 6));
        assertEquals(0, emu.getInt("WorldMap", "cameraX"));
        assertNotEquals(camX, 0);
        // Rows 24 to 127, the area below the HUD, must have changed since the start.
        assertTrue(ScreensTest.differ(before, emu.screen(), 0, 24, 128, 104));

        // down from (7, 6) walks off the ledge (7, 5) and drops to (8, 4)
        walk(RIGHT, 7, 6);
        emu.hold(DOWN);
        // Phase 4 is the drop. Midway, posY is still less than depthY, and the leader lands in
        // phase 0 on (8, 4).
        assertTrue(waitPhase(4));
        assertTrue(get(leader(), "posY") < get(leader(), "depthY"));
        emu.release(DOWN);
        assertTrue(waitPhase(0));
        assertTrue(at(leader(), 8, 4));

        // the pit (2..4, 1..4) stops a walk; a jump into it costs one energy and puts the
        // leader back where the jump began
        walk(LEFT, 5, 4);
        // Four frames of LEFT toward the pit leave the leader on (5, 4).
        emu.hold(LEFT);
        emu.frames(4);
        emu.release(LEFT);
        assertTrue(at(leader(), 5, 4));
        // The grid cell is kept to check that the jump into the pit puts the leader back on
        // exactly this cell.
        int x = get(leader(), "cellX"), y = get(leader(), "cellY");
        // The jump goes through state 16 and returns to play with energy down from 6 to 5.
        emu.press('1');
        assertTrue(emu.waitState(16, 5));
        assertTrue(emu.waitState(2, 5));
        assertEquals(5, get(leader(), "energy"));
        assertEquals(x, get(leader(), "cellX"));
        assertEquals(y, get(leader(), "cellY"));

        // up into the ledge is blocked; a jump hops onto the upper floor
        walk(RIGHT, 6, 4);
        emu.press(UP);
        assertTrue(at(leader(), 6, 4));
        // The hop ends once the leader is back in phase 0 on a row v of 6 or more.
        emu.press('1');
        assertTrue(emu.waitFor(5, () -> get(leader(), "phase") == 0 && cell(leader())[1] >= 6));

        // control mode 1 (help, left) turns the right key into up-right
        emu.press(SOFT_RIGHT);
        for (int i = 0; i < 4; i++) {
            emu.press(RIGHT);
        }
        emu.press(SELECT);
        assertTrue(emu.waitState(6, 5));
        emu.press(LEFT);
        emu.press(SOFT_LEFT);
        assertTrue(emu.waitState(15, 5));
        emu.press(RIGHT);
        emu.press(RIGHT);
        emu.press(SELECT);
        assertTrue(emu.waitState(2, 5));
        assertEquals(1, emu.getInt("GameCanvas", "mode"));
        // In mode 1, RIGHT gives dirBits 12, the value that UP gave in the walks above.
        emu.press(RIGHT);
        assertEquals(12, get(leader(), "dirBits"));
    }

    @Test
    public void blocksStackAndAreClimbedThePotIsSetDownAndTheBombThrown() throws Exception {
        play();
        // take lifts BLOCK: the leader is in phase 8 and the block in phase 2.
        walk(UP, 8, 11);
        take(RIGHT);
        Object block = unit(BLOCK), block2 = unit(BLOCK2);
        assertEquals(8, get(leader(), "phase"));
        assertEquals(2, get(block, "phase"));
        // carried one cell on, it is put on the other block: a stack of two
        walk(RIGHT, 9, 11);
        emu.press(SELECT);
        assertTrue(emu.waitFor(5, () -> get(block, "phase") == 0));
        // subPhase is 1 while the block rests on BLOCK2, and 0 once it is put on the floor below.
        assertEquals(1, get(block, "subPhase"));
        assertArrayEquals(new int[] {10, 11}, cell(block));
        // lifted off the stack again and put down behind
        emu.press(SELECT);
        assertTrue(waitPhase(8));
        // Lifting the top block clears BLOCK2's link to it.
        assertNull(emu.get(block2, "linked"));
        // LEFT turns the leader, so SELECT puts the block down on the other side.
        emu.press(LEFT);
        emu.press(SELECT);
        assertTrue(emu.waitFor(5, () -> get(block, "phase") == 0 && get(leader(), "phase") == 0));
        assertEquals(0, get(block, "subPhase"));
        // climbed, then jumped from
        walk(RIGHT, 9, 11);
        // The first '1' climbs onto the block (phase 23, stackLevel 1); the second jumps off
        // toward u of 12 or more.
        emu.press('1');
        assertTrue(waitPhase(23));
        assertEquals(1, emu.getInt("Unit", "stackLevel"));
        emu.press('1');
        assertTrue(emu.waitFor(5, () -> get(leader(), "phase") == 0 && cell(leader())[0] >= 12));

        // The landing column varies. The walk therefore goes up to row 12 first, then sideways to
        // u = 12 from whichever side it landed on.
        int u = cell(leader())[0];
        walk(UP, u, 12);
        walk(u > 12 ? LEFT : RIGHT, 12, 12);
        Object pot = unit(POT);
        take(UP);
        assertTrue(waitPhase(8));
        // The pot's args[0] is 1 while it is carried. It is set down to the left, so once it rests
        // it is no longer on (12, 13), the cell it was lifted from.
        assertEquals(1, ((byte[]) emu.get(pot, "args"))[0]);
        emu.press(LEFT);
        emu.press(SELECT);
        assertTrue(emu.waitFor(5, () -> get(pot, "action") <= 1 && get(pot, "posY") == get(pot, "depthY")
                && ((byte[]) emu.get(pot, "args"))[0] == 0));
        assertFalse(at(pot, 12, 13));

        walk(RIGHT, 14, 12);
        take(UP);
        assertTrue(waitPhase(8));
        // Thrown DOWN: a unit of kind 17 appears first, and then the BOMB entry lands on (14, 13)
        // with action 4.
        emu.press(DOWN);
        emu.press(SELECT);
        assertTrue(emu.waitFor(5, () -> unit(-1, 17) != null));
        assertTrue(emu.waitFor(5, () -> unit(BOMB) != null && at(unit(BOMB), 14, 13) && get(unit(BOMB), "action") == 4));
    }

    @Test
    public void blockOnThePlateOpensTheGateAndTheCutSceneShowsIt() throws Exception {
        play();
        // The block lifted at (8, 11) is carried down and right to (13, 7) and put down there with
        // SELECT.
        walk(UP, 8, 11);
        take(RIGHT);
        walk(DOWN, 8, 7);
        walk(RIGHT, 13, 7);
        emu.press(SELECT);
        Object plate = unit(PLATE), gate = unit(GATE);
        assertTrue(emu.waitFor(5, () -> emu.get(plate, "hasStruck") == Boolean.TRUE));
        assertTrue(emu.waitFor(5, () -> flag("showingMessage")));
        // While the message shows, the world map focuses on a unit of kind 16 instead of the
        // leader.
        assertEquals(16, get(emu.get("WorldMap", "focusEntity"), "kind"));
        // the gate opens once play goes on: the pan shows it starting to
        assertEquals(5, get(gate, "phase"));
        int camX = emu.getInt("WorldMap", "cameraX");
        emu.frames(4);
        assertEquals(0, emu.pixel(2, 110));
        assertTrue(emu.waitFor(5, () -> emu.getInt("WorldMap", "cameraX") > camX + 10));
        // After the message the focus returns to the leader and the gate reaches phase -1; the
        // walk to (13, 6) must then succeed.
        assertTrue(emu.waitFor(15, () -> !flag("showingMessage")));
        assertEquals(leader(), emu.get("WorldMap", "focusEntity"));
        assertTrue(emu.waitFor(5, () -> get(gate, "phase") == -1));
        walk(DOWN, 13, 6);
    }

    @Test
    public void itemsArePickedCycledAndUsed() throws Exception {
        play();
        // down the ledge (the hint's zone brings items 0..2), then a jump into the pit costs one
        walk(DOWN, 9, 4);
        walk(LEFT, 5, 4);
        emu.press('1');
        assertTrue(emu.waitState(16, 5));
        assertTrue(emu.waitState(2, 5));
        assertEquals(5, get(leader(), "energy"));
        String[] local = (String[]) emu.get("WorldMap", "localStrings");
        // Indexed by pickup order. The first text comes from the level-wide strings and the rest
        // from localStrings; item holds the selectedKind expected after each pickup.
        String[] texts = {((String[]) emu.get("WorldMap", "strings"))[5], local[3], local[2], local[3]};
        int[] item = {3, 0, 1, 2};
        for (int i = 0; i < 4; i++) {
            // The pickups lie on row 3 at u = 5, 7, 9 and 11. The first is reached by DOWN from
            // (5, 4), the others by RIGHT.
            walk(i == 0 ? DOWN : RIGHT, 5 + 2 * i, 3);
            take(DOWN);
            assertTrue(flag("showingDialog"));
            assertEquals(texts[i], emu.get("GameCanvas", "message"));
            assertEquals(item[i], emu.getInt("Unit", "selectedKind"));
            if (i == 0) {
                // the potion's dialog closes by itself
                assertTrue(emu.waitFor(5, () -> !flag("showingDialog")));
            } else {
                // The other dialogs stay open until SELECT.
                emu.press(SELECT);
                assertFalse(flag("showingDialog"));
            }
        }
        assertArrayEquals(new int[] {1, 1, 1, 1}, (int[]) emu.get("Unit", "itemCounts"));
        // '7' and '9' step the selection, here from 2 to 1 and back to 2.
        emu.press('7');
        assertEquals(1, emu.getInt("Unit", "selectedKind"));
        emu.press('9');
        assertEquals(2, emu.getInt("Unit", "selectedKind"));
        emu.press(RIGHT);
        int[] kinds = {25, 17, 12};
        // Three uses with '3', each followed by '7', must spawn units of kinds 25, 17 and 12 in
        // that order and leave kind 3 selected.
        for (int kind : kinds) {
            emu.press('3');
            assertNotNull(unit(-1, kind));
            assertTrue(waitPhase(0));
            emu.press('7');
        }
        assertEquals(3, emu.getInt("Unit", "selectedKind"));
        // Using kind 3 raises energy from 5 to 6, empties its count and moves the selection to 2.
        emu.press('3');
        assertEquals(6, get(leader(), "energy"));
        assertEquals(0, ((int[]) emu.get("Unit", "itemCounts"))[3]);
        assertEquals(2, emu.getInt("Unit", "selectedKind"));
    }

    @Test
    public void signsToastHintHelpPromptAndDialog() throws Exception {
        emu = Emulator.toMenu("memory", SOFT_LEFT);
        emu.press(SELECT);
        assertTrue(emu.waitState(12, 5));
        emu.press(SELECT);
        assertTrue(emu.waitState(25, 10));
        // the help prompt: yes opens help, whose back leads to the pause menu, then play
        emu.press(SOFT_RIGHT);
        assertTrue(emu.waitState(6, 5));
        emu.press(SOFT_LEFT);
        assertTrue(emu.waitState(15, 5));
        emu.press(SELECT);
        assertTrue(emu.waitState(2, 5));
        assertTrue(flag("showingToast"));
        assertEquals("Welcome, wanderer!", emu.get("GameCanvas", "toastText"));
        assertTrue(emu.waitFor(5, () -> !flag("showingToast")));

        Object hint = unit(HINT);
        // The HINT entry, with action 26, shares the leader's position after the walk to (8, 6)
        // and is gone once the leader reaches (9, 4).
        assertEquals(26, get(hint, "action"));
        walk(DOWN, 8, 6);
        assertEquals(get(leader(), "posX"), get(hint, "posX"));
        assertEquals(get(leader(), "posY"), get(hint, "posY"));
        walk(DOWN, 9, 4);
        assertNull(unit(HINT));

        walk(RIGHT, 13, 4);
        walk(DOWN, 13, 2);
        // Reaching (13, 2) opens the DIALOG entry's dialog, and while it shows, holding LEFT must
        // not move the leader.
        assertTrue(flag("showingDialog"));
        int x = get(leader(), "posX");
        emu.hold(LEFT);
        emu.frames(4);
        assertEquals(x, get(leader(), "posX"));
        emu.release(LEFT);
        emu.press(SELECT);
        assertEquals(1, emu.getInt("GameCanvas", "dialogLine"));
        assertTrue(flag("showingDialog"));
        emu.press(SELECT);
        assertFalse(flag("showingDialog"));
        assertNull(unit(DIALOG));
        emu.hold(LEFT);
        emu.frames(4);
        emu.release(LEFT);
        assertNotEquals(x, get(leader(), "posX"));
    }

    @Test
    public void pauseMenuResumesTogglesSoundHelpsAsksRestartsAndLeaves() throws Exception {
        play();
        int x = get(leader(), "posX");
        // the right soft key pauses only when held alone
        emu.hold(RIGHT);
        emu.press(SOFT_RIGHT);
        emu.release(RIGHT);
        // Holding RIGHT with SOFT_RIGHT leaves play in state 2; SOFT_RIGHT alone opens the pause
        // menu (15), where posX stays frozen across frames.
        assertEquals(2, emu.state());
        emu.press(SOFT_RIGHT);
        assertTrue(emu.waitState(15, 5));
        int paused = get(leader(), "posX");
        emu.frames(3);
        assertEquals(paused, get(leader(), "posX"));
        emu.press(SELECT);
        assertTrue(emu.waitState(2, 5));
        emu.press(SOFT_RIGHT);
        assertTrue(emu.waitState(15, 5));
        emu.press(LEFT);
        emu.press(LEFT);
        emu.press(LEFT);
        // Three LEFTs must land on index 3, where SELECT turns sound on.
        assertEquals(3, emu.getInt("GameCanvas", "menuIndex"));
        emu.press(SELECT);
        assertTrue(flag("soundOn"));
        // RIGHT to 4 opens help (6) and RIGHT to 5 opens state 19; SOFT_LEFT returns from each to
        // 15.
        emu.press(RIGHT);
        emu.press(SELECT);
        assertTrue(emu.waitState(6, 5));
        emu.press(SOFT_LEFT);
        assertTrue(emu.waitState(15, 5));
        emu.press(RIGHT);
        emu.press(SELECT);
        assertTrue(emu.waitState(19, 5));
        emu.press(SOFT_LEFT);
        assertTrue(emu.waitState(15, 5));
        // Continue restarts the level from the save: back at the start
        emu.press(RIGHT);
        emu.press(RIGHT);
        assertEquals(1, emu.getInt("GameCanvas", "menuIndex"));
        emu.press(SELECT);
        assertTrue(emu.waitState(25, 10));
        emu.press(SOFT_LEFT);
        assertTrue(emu.waitState(2, 5));
        assertEquals(x, get(leader(), "posX"));
        // As in the first test, this entry leads to state 8.
        emu.press(SOFT_RIGHT);
        emu.press(RIGHT);
        emu.press(RIGHT);
        emu.press(SELECT);
        assertTrue(emu.waitState(8, 5));
    }

    @Test
    public void exitAfterThePlateSavesLevelOneAndLoadsIt() throws Exception {
        play();
        // At (14, 7) a message opens, and it must close before the leader goes on. Holding RIGHT
        // then passes the loading state 1 into play on level 1, whose save record holds 1.
        walk(RIGHT, 14, 7);
        assertTrue(emu.waitFor(5, () -> flag("showingMessage")));
        assertTrue(emu.waitFor(15, () -> !flag("showingMessage")));
        emu.hold(RIGHT);
        assertTrue(emu.waitState(1, 10));
        emu.release(RIGHT);
        assertTrue(emu.waitState(2, 10));
        assertEquals(1, emu.getInt("WorldMap", "levelIndex"));
        assertEquals(1, record());
    }
}
