import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Level 1 played by keys from a save: fights, game over, platforms, rooms and light. */
public class EnemiesTest {

    /** Level1's rows rounded up to even, the b offset of Level's cell centres. */
    static final int TOP = 30;
    Emulator emu;

    @After
    public void close() throws Exception {
        if (emu != null) {
            emu.close();
        }
    }

    /** Starts level 1 by Continue on a save holding items 0-2 with the given one selected. */
    void start(int selected) throws Exception {
        emu = Emulator.toMenu("memory", Emulator.SOFT_LEFT);
        emu.save(1, 6, selected, 1, 1, 1, 0);
        emu.press(Emulator.RIGHT);
        emu.press(Emulator.SELECT);
        assertTrue(emu.waitState(2, 30));
        emu.frames(2);
    }

    List<Object> units() throws Exception {
        Object[] pool = (Object[]) emu.get("WorldMap", "entityPool");
        int n = emu.getInt("WorldMap", "activeCount");
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < n && pool != null; i++) {
            list.add(pool[i]);
        }
        return list;
    }

    int num(Object unit, String field) throws Exception {
        return ((Number) emu.get(unit, field)).intValue();
    }

    Object leader() throws Exception {
        return emu.get("Unit", "leader");
    }

    /** The big cell (u, v) of Level1 the unit stands on. */
    int[] cell(Object unit) throws Exception {
        int cx = num(unit, "cellX"), cy = num(unit, "cellY");
        return new int[] {(int) Math.round((cx + cy - 4 - 3.0 * TOP) / 6),
            (int) Math.round((cx - cy + 3.0 * TOP) / 6)};
    }

    /** The state and each unit (kind, action, phase, energy, cell), for failure messages. */
    String dump() throws Exception {
        StringBuilder s = new StringBuilder("state " + emu.state() + ":");
        for (Object u : units()) {
            int[] c = cell(u);
            s.append(String.format(" k%d a%d p%d e%d (%d,%d);", num(u, "kind"), num(u, "action"), num(u, "phase"),
                    num(u, "energy"), c[0], c[1]));
        }
        return s.toString();
    }

    int energy() throws Exception {
        return num(leader(), "energy");
    }

    int phase() throws Exception {
        return num(leader(), "phase");
    }

    boolean at(int u, int v) throws Exception {
        int[] c = cell(leader());
        return c[0] == u && c[1] == v;
    }

    List<Object> all(int kind) throws Exception {
        List<Object> list = new ArrayList<Object>();
        for (Object u : units()) {
            if (num(u, "kind") == kind) {
                list.add(u);
            }
        }
        return list;
    }

    /** Energy as the HUD draws it: a full icon per two points, a half icon for an odd one. */
    int hudEnergy() throws Exception {
        int e = 0;
        for (int i = 0; i < 6; i++) {
            e += (emu.pixel(29 + 9 * i, 12) == 0xEE3333 ? 1 : 0) + (emu.pixel(34 + 9 * i, 12) == 0xEE3333 ? 1 : 0);
        }
        return e;
    }

    /** Holds the key until the leader stands still (stopped by a wall, water or a unit). */
    void walk(int key) throws Exception {
        emu.hold(key);
        int last = -1, still = 0;
        for (int i = 0; i < 150 && still < 3; i++) {
            emu.frames(1);
            int pos = num(leader(), "posX") * 31 + num(leader(), "depthY");
            still = pos == last ? still + 1 : 0;
            last = pos;
        }
        emu.release(key);
    }

    /** Holds the key until the leader reaches cell (u, v). */
    void walkTo(int key, final int u, final int v) throws Exception {
        emu.hold(key);
        assertTrue(dump(), emu.waitFor(20, () -> at(u, v)));
        emu.release(key);
    }

    /** Holds the key (0: none) until the leader's energy has dropped to e, which the HUD then shows. */
    void hurtTo(int key, final int e) throws Exception {
        if (key != 0) {
            emu.hold(key);
        }
        assertTrue(dump(), emu.waitFor(30, () -> energy() <= e));
        if (key != 0) {
            emu.release(key);
        }
        assertEquals(e, energy());
        assertTrue(emu.waitFor(5, () -> phase() == 0));
        emu.frames(2);
        assertEquals(e, hudEnergy());
    }

    /** Turns to the enemy of the kind by the key, then attacks until it is gone, leaving a puff (kind 7). */
    void defeat(int key, int kind) throws Exception {
        final Object enemy = all(kind).get(0);
        emu.press(key);
        emu.hold(Emulator.SELECT);
        final boolean[] puff = {false};
        assertTrue(dump(), emu.waitFor(30, () -> {
            puff[0] |= !all(7).isEmpty();
            return puff[0] && !all(kind).contains(enemy);
        }));
        emu.release(Emulator.SELECT);
    }

    /**
     * The fight hall: each enemy kind hurts the leader (the HUD drops a point each time) and the
     * leader's attack defeats it, leaving a puff; item 2 turns the invulnerable heavy into a pot.
     */
    @Test
    public void leaderDefeatsEachEnemyKindThatHurtsHim() throws Exception {
        start(2);
        hurtTo(Emulator.RIGHT, 5);
        assertTrue(all(1).size() == 1 && all(2).size() == 1 && all(3).size() == 2 && all(4).size() == 1);
        defeat(Emulator.RIGHT, 1);
        walkTo(Emulator.RIGHT, 24, 12);
        hurtTo(Emulator.DOWN, 4);
        defeat(Emulator.DOWN, 3);
        walkTo(Emulator.RIGHT, 26, 11);
        walkTo(Emulator.UP, 26, 12);
        emu.press('3');
        assertTrue(dump(), emu.waitFor(5, () -> all(3).isEmpty() && all(24).size() == 1));
        assertTrue(emu.waitFor(5, () -> all(23).isEmpty()));
        walkTo(Emulator.RIGHT, 37, 12);
        hurtTo(0, 3);
        defeat(Emulator.RIGHT, 2);
        walkTo(Emulator.DOWN, 37, 10);
        walkTo(Emulator.RIGHT, 40, 10);
        hurtTo(0, 2);
        defeat(Emulator.RIGHT, 4);
        assertEquals(2, energy());
    }

    /** True when the game-over text (cyan, 0x00DEDC) shows in its lines at the top. */
    boolean cyanText() throws Exception {
        for (int y = 30; y < 60; y++) {
            for (int x = 0; x < 128; x++) {
                int rgb = emu.pixel(x, y);
                if (rgb >> 16 == 0 && (rgb & 0xFF) > 0xC0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Left of the start a mine and then a guard take the energy: at none the borders close (black
     * from the edges) and the game-over screen shows; right soft reloads the level from the save,
     * left soft (after the second game over) goes to the main menu.
     */
    @Test
    public void noEnergyEndsInGameOverWhoseSoftKeysRestartOrLeave() throws Exception {
        start(0);
        for (int round = 0; round < 2; round++) {
            emu.hold(Emulator.LEFT);
            assertTrue(dump(), emu.waitState(16, 40));
            assertEquals(0, energy());
            emu.frames(4);
            assertEquals(0, emu.pixel(2, 64));
            assertEquals(0, emu.pixel(64, 26));
            assertTrue(emu.waitState(4, 5));
            emu.release(Emulator.LEFT);
            emu.frames(2);
            assertTrue(cyanText());
            if (round == 0) {
                emu.press(Emulator.SOFT_RIGHT);
                assertTrue(emu.waitState(2, 30));
                emu.frames(2);
                assertTrue(at(8, 12));
                assertEquals(6, energy());
                assertEquals(6, hudEnergy());
            }
        }
        emu.press(Emulator.SOFT_LEFT);
        assertTrue(emu.waitState(8, 5));
    }

    int packedCell() throws Exception {
        return num(leader(), "cellX") << 16 | num(leader(), "cellY");
    }

    /**
     * Up from the start the sinking platform takes the leader down (one energy, back on the cell
     * the jump started from); left and up the raft boards by walking, item 0 pushes it over the
     * channel and the leader steps off; right on the far shore the grip swings him over the pits.
     */
    @Test
    public void platformsSinkCarryAndSwingTheLeader() throws Exception {
        start(0);
        walk(Emulator.UP);
        int safe = packedCell();
        emu.press('1');
        assertTrue(dump(), emu.waitFor(5, () -> phase() == 16));
        assertTrue(emu.waitState(16, 10));
        assertTrue(emu.waitState(2, 5));
        emu.frames(2);
        assertEquals(safe, packedCell());
        assertEquals(5, energy());
        assertEquals(5, hudEnergy());

        walk(Emulator.LEFT);
        emu.hold(Emulator.UP);
        assertTrue(dump(), emu.waitFor(5, () -> phase() == 9));
        emu.release(Emulator.UP);
        final Object raft = emu.get(leader(), "linked");
        assertEquals(17, cell(raft)[1]);
        emu.press(Emulator.DOWN);
        emu.press('3');
        assertTrue(dump(), emu.waitFor(5, () -> cell(raft)[1] == 19 && num(raft, "velX") == 0));
        assertTrue(at(3, 19));
        emu.hold(Emulator.UP);
        assertTrue(dump(), emu.waitFor(5, () -> phase() == 0));
        emu.release(Emulator.UP);
        assertTrue(at(3, 20));

        walk(Emulator.UP);
        walk(Emulator.RIGHT);
        assertTrue(at(9, 21));
        emu.press('1');
        assertTrue(dump(), emu.waitFor(5, () -> phase() == 24));
        assertTrue(emu.waitFor(5, () -> num(leader(), "frameIndex") == 82));
        emu.press('1');
        assertTrue(dump(), emu.waitFor(5, () -> phase() == 0));
        emu.frames(5);
        assertEquals(2, emu.state());
        int[] landed = cell(leader());
        assertTrue(dump(), landed[1] == 21 && landed[0] >= 12);
        assertEquals(5, energy());
    }

    /** The share of black pixels in the play field below the HUD. */
    double dark() throws Exception {
        int black = 0;
        for (int y = 26; y < 120; y++) {
            for (int x = 0; x < 128; x++) {
                black += emu.pixel(x, y) == 0 ? 1 : 0;
            }
        }
        return black / (94.0 * 128);
    }

    boolean unlit() throws Exception {
        return (Boolean) emu.get("Unit", "unlit");
    }

    /**
     * Down from the start the room switch clears the hub and loads the dark room: its torch makes
     * the map black until item 1 lights it; the strike switch answers the leader's hit by opening
     * the gate (through a trigger); the next switch clears the dark room, closes the gate behind
     * and loads the last room, whose exit leads to level 2.
     */
    @Test
    public void roomSwitchesLoadRoomsWhereTorchAndSwitchAnswer() throws Exception {
        start(1);
        assertTrue(dark() < 0.1);
        walk(Emulator.DOWN);
        assertTrue(all(1).isEmpty() && all(13).isEmpty() && all(10).isEmpty());
        assertTrue(all(21).size() == 2 && all(8).size() == 1 && all(20).size() == 1);
        assertTrue(unlit());
        assertTrue(dark() > 0.8);
        emu.press('3');
        assertTrue(emu.waitFor(5, () -> !unlit()));
        emu.frames(2);
        assertTrue(dark() < 0.1);

        walk(Emulator.LEFT);
        final Object gate = all(8).get(0);
        emu.hold(Emulator.SELECT);
        assertTrue(dump(), emu.waitFor(5, () -> num(gate, "phase") == -1));
        emu.release(Emulator.SELECT);
        assertTrue(emu.waitFor(1, () -> num(all(21).get(0), "action") == 4 || num(all(21).get(1), "action") == 4));

        walkTo(Emulator.RIGHT, 15, 3);
        assertTrue(dump(), emu.waitFor(5, () -> all(20).isEmpty()));
        assertTrue(all(21).isEmpty());
        assertTrue(all(1).size() == 1 && all(9).size() == 1 && all(6).size() == 1);
        assertEquals(3, num(gate, "phase"));
        walkTo(Emulator.RIGHT, 18, 3);
        emu.hold(Emulator.UP);
        assertTrue(emu.waitState(1, 10));
        emu.release(Emulator.UP);
        assertEquals(2, emu.getInt("WorldMap", "levelIndex"));
        assertTrue(emu.waitState(2, 30));
    }
}
