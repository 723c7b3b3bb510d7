import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The boss and the ending, played by keys from a save at level 2 that holds items
 * 0, 1 and 2 (and potions). Cells are grid cells: p = (x + y) / 2 grows with the right key
 * (facing 6), q = (x - y) / 2 with the up key (facing 12). While the boss fights, its cell is its
 * strike point on the line y = 44, which hurts the leader within one step on both axes.
 */
public class BossTest {

    static final int ITEM = '3', NEXT = '9';
    Emulator emu;
    Object leader, boss;

    int get(Object unit, String field) throws Exception {
        return ((Number) emu.get(unit, field)).intValue();
    }

    int[] cell(Object unit) throws Exception {
        return new int[] {get(unit, "cellX"), get(unit, "cellY")};
    }

    /** The first live unit of the kind in the action pair (any pair if negative), or null. */
    Object unit(int kind, int pair) throws Exception {
        Object[] pool = (Object[]) emu.get("WorldMap", "entityPool");
        for (int i = 0; i < emu.getInt("WorldMap", "activeCount"); i++) {
            if (get(pool[i], "kind") == kind && (pair < 0 || (get(pool[i], "action") & 0xfe) == pair)) {
                return pool[i];
            }
        }
        return null;
    }

    /** Holds the key until the leader has gone n steps along its axis or has stopped. */
    void step(int key, int n) throws Exception {
        boolean alongQ = key == Emulator.UP || key == Emulator.DOWN;
        int[] c = cell(leader);
        int start = alongQ ? c[0] - c[1] : c[0] + c[1], last = start;
        emu.displayAccess().keyPressed(key);
        for (int still = 0; still < 4; ) {
            emu.frames(1);
            c = cell(leader);
            int now = alongQ ? c[0] - c[1] : c[0] + c[1];
            if (Math.abs(now - start) / 2 >= n) {
                break;
            }
            still = now == last ? still + 1 : 0;
            last = now;
        }
        emu.displayAccess().keyReleased(key);
        emu.frames(1);
    }

    /**
     * Walks to the cell in legs of at most four steps, so it keeps near the straight way; the
     * last three steps, if a key is given, go along its facing.
     */
    void walk(int x, int y, int lastKey) throws Exception {
        int d = lastKey == Emulator.RIGHT || lastKey == Emulator.UP ? -3 : 3;
        boolean q = lastKey == Emulator.UP || lastKey == Emulator.DOWN;
        int tp = (x + y) / 2 + (lastKey == 0 || q ? 0 : d), tq = (x - y) / 2 + (q ? d : 0);
        for (int legs = 0; legs < 40; legs++) {
            int[] c = cell(leader);
            int dp = tp - (c[0] + c[1]) / 2, dq = tq - (c[0] - c[1]) / 2;
            if (dp == 0 && dq == 0) {
                if (tp == (x + y) / 2 && tq == (x - y) / 2) {
                    return;
                }
                tp = (x + y) / 2;
                tq = (x - y) / 2;
            } else if (Math.abs(dq) > Math.abs(dp) || Math.abs(dq) == Math.abs(dp) && legs % 2 == 0) {
                step(dq > 0 ? Emulator.UP : Emulator.DOWN, Math.min(4, Math.abs(dq)));
            } else {
                step(dp > 0 ? Emulator.RIGHT : Emulator.LEFT, Math.min(4, Math.abs(dp)));
            }
        }
    }

    void select(int item) throws Exception {
        while (emu.getInt("Unit", "selectedKind") != item) {
            emu.press(NEXT);
        }
    }

    /** Waits at most s seconds for the boss to be in one of the phases. */
    boolean bossIn(double s, final int... phases) throws Exception {
        return emu.waitFor(s, () -> {
            for (int p : phases) {
                if (get(boss, "phase") == p) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The caged leader: a kind-29 shot catches it. Steps onto the way of one coming down. */
    void caged() throws Exception {
        walk(34, 69, 0);
        int energy = get(leader, "energy");
        for (int t = 0; unit(24, -1) == null && t < 300; t++) {
            Object shot = unit(29, 4);
            int[] l = cell(leader);
            if (shot != null) {
                int[] s = cell(shot);
                int dp = (s[0] + s[1] - l[0] - l[1]) / 2, dq = (s[0] - s[1] - l[0] + l[1]) / 2;
                if (dp != 0 && dq > 2 * Math.abs(dp) + 6) {
                    step(dp > 0 ? Emulator.RIGHT : Emulator.LEFT, Math.abs(dp));
                }
            }
            emu.frames(1);
        }
        Object cage = unit(24, -1);
        assertNotNull(cage);
        assertEquals(28, get(leader, "phase"));
        assertEquals(get(leader, "posX"), get(cage, "posX"));
        emu.press(Emulator.LEFT);
        assertEquals(28, get(leader, "phase"));
        assertTrue(emu.waitFor(5, () -> get(leader, "phase") != 28));
        assertEquals(energy - 1, get(leader, "energy"));
        assertEquals(10, get(cage, "action") & 0xfe);
    }

    /** Rocks fall around the leader, each over its shadow (kind 32) on the ground. */
    void rain() throws Exception {
        assertTrue(emu.waitFor(8, () -> {
            Object r = unit(13, 10);
            return r != null && get(r, "posY") < get(r, "depthY") - 40 * 256;
        }));
        Object rock = unit(13, 10), shadow = emu.get(rock, "subUnit");
        assertEquals(32, get(shadow, "kind"));
        assertEquals(get(rock, "posX"), get(shadow, "posX"));
        assertEquals(get(rock, "depthY"), get(shadow, "posY"));
        int x = (get(shadow, "posX") >> 8) - emu.getInt("WorldMap", "cameraX");
        int y = (get(shadow, "posY") >> 8) - emu.getInt("WorldMap", "cameraY") + 23;
        emu.frames(1);
        boolean shown = unit(13, 10) != rock || x < 6 || x > 122 || y < 24 || y > 127;
        for (int i = -6; i < 6 && !shown; i++) {
            shown = emu.pixel(x + i, y) == 0x444444;
        }
        assertTrue(shown);
    }

    @Test
    public void bossCagesRainsOpensToHitsAndItsLastHitEndsTheGame() throws Exception {
        emu = Emulator.toMenu("memory", Emulator.SOFT_LEFT);
        try {
            emu.save(2, 6, 1, 1, 1, 1, 3);
            emu.press(Emulator.RIGHT);
            emu.press(Emulator.SELECT);
            assertTrue(emu.waitState(2, 20));
            leader = emu.get("Unit", "leader");
            boss = ((Object[]) emu.get("Unit", "summons"))[0];
            caged();
            boolean[] opened = new boolean[3];
            boolean rained = false;
            for (int tries = 0; get(boss, "energy") > 0 && tries < 20; tries++) {
                assertTrue(bossIn(20, 0, 7, 9, 1, 6));
                if (get(leader, "energy") <= 2) {
                    select(3);
                    emu.press(ITEM);
                }
                boolean mirror = ((boolean[]) emu.get(boss, "flags"))[0];
                int sub = get(boss, "subPhase");
                select(sub == 0 ? 1 : sub == 1 ? 0 : 2);
                if (sub == 0) {
                    // item 1's explosion, five steps ahead on the strike line, as the boss comes
                    int ex = mirror ? 24 : 48;
                    walk(mirror ? ex - 5 : ex + 5, 39, mirror ? Emulator.RIGHT : Emulator.DOWN);
                    emu.waitFor(30, () -> {
                        int d = get(boss, "cellX") - ex;
                        return get(boss, "phase") == 1 && Math.abs(d) <= 8 && d * get(boss, "velX") < 0;
                    });
                } else if (sub == 1) {
                    // six steps behind the strike point, in line but out of the charge's reach:
                    // item 0's shot meets the charge
                    walk(mirror ? 32 : 38, 38, mirror ? Emulator.RIGHT : Emulator.DOWN);
                    emu.waitFor(30, () -> get(boss, "action") == 39 && get(boss, "ticks") < 4);
                } else {
                    // item 2's effect, seven steps ahead, on the strike point during the rain
                    walk(mirror ? 17 : 59, 35, mirror ? Emulator.DOWN : Emulator.RIGHT);
                    if (!rained) {
                        rain();
                        rained = true;
                    }
                }
                emu.press(ITEM);
                if (!bossIn(8, 4)) {
                    continue;
                }
                opened[sub] = true;
                int energy = get(boss, "energy");
                int[] b = cell(boss), l = cell(leader);
                // along p, two steps up-right of the strike point: out of its reach, in the leader's
                boolean right = l[0] + l[1] > b[0] + b[1];
                walk(b[0] + 2, b[1] - 2, right ? Emulator.LEFT : Emulator.RIGHT);
                emu.press(Emulator.SELECT);
                assertTrue(bossIn(3, 3, 10));
                assertEquals(energy - 1, get(boss, "energy"));
            }
            assertTrue(opened[0] && opened[1] && opened[2] && rained);
            assertEquals(10, get(boss, "phase"));
            assertNotNull(unit(17, 4));
            // the ending scrolls, then the credits, then the main menu
            assertTrue(emu.waitState(14, 5));
            emu.frames(4);
            BufferedImage a = ScreensTest.copy(emu.screen());
            emu.frames(10);
            assertTrue(ScreensTest.differ(a, emu.screen(), 0, 0, 128, 120));
            assertTrue(emu.waitState(7, 20));
            assertTrue(emu.waitState(8, 30));
        } finally {
            emu.close();
        }
    }
}
