/**
 * Level 1: a hub where play starts, with a room on three sides that a room switch (kind 20)
 * loads, so that the pool of 15 units holds one room at a time. Cells are (u, v) as Level names
 * them: u + 1 lies down-right on screen (facing 6, right key), v + 1 up-right (facing 12, up key).
 *
 * Hub (start (8, 12)): left along row 12 a mine, then a guard; up (v + 1) a sinking platform; at
 * (3, 17) a raft on a channel to the far shore, where a grip swings the leader over the pits at
 * (10..11, 21) to the landing (12..17, 20..22) and a way back to the hub. The grip is drawn 24 px
 * above the point it hangs over, (11, 21), and the leader grabs and swings by that point.
 *
 * Right along row 12 the switch to the fight hall, leader-only floor where each enemy that walks
 * stands on a one-cell island: a guard, a heavy enemy to kill and an invulnerable one for item 2,
 * a caster at the end of row 12 (more than 30 steps from where its shots are met, so it never
 * strikes at the leader) and an ambusher. Down (v - 1) the switch to the dark room: a torch past
 * a moat, a strike switch that opens the gate through a trigger, and the switch to the last room:
 * a melee enemy patrolling along v, a moving hazard and, in a corner, the exit to level 2.
 */
final class Level1 {

    static Level make() {
        Level l = new Level(52, 30);
        rect(l, 3, 9, 12, 16, '.');
        rect(l, 1, 12, 2, 12, '.');
        rect(l, 7, 17, 9, 18, '~');
        rect(l, 2, 17, 4, 19, '~');
        rect(l, 1, 20, 9, 21, '.');
        rect(l, 10, 20, 11, 22, 'o');
        rect(l, 12, 20, 17, 22, '.');
        rect(l, 13, 14, 13, 19, '.');
        rect(l, 13, 11, 17, 13, '.');
        rect(l, 18, 8, 51, 16, ',');
        rect(l, 7, 5, 9, 8, '.');
        rect(l, 2, 3, 12, 4, '.');
        rect(l, 2, 2, 12, 2, '~');
        rect(l, 7, 1, 9, 1, '.');
        rect(l, 13, 2, 16, 4, '.');
        rect(l, 17, 1, 30, 6, '.');

        // The hub, created at level start (flag 4): entries 0..7.
        l.entry(0, 0, 4, 8, 12);
        l.entry(1, 0, 4, 1, 12, 0, -1, 0);
        l.entry(13, 0, 4, 5, 12);
        l.entry(10, 6, 4, 8, 17);
        l.entry(10, 2, 4, 3, 17);
        l.entry(14, 0, 4, 7, 25);
        l.entry(20, 2, 4, 15, 12, switchArgs(15, 12, -1, 15, 16, 11, 13, 8, 9, 10, 11, 12));
        l.entry(20, 2, 4, 8, 6, switchArgs(8, 6, -1, 7, 9, 6, 7, 13, 15, 16, 17));

        // The fight hall: entries 8..12.
        island(l, 20, 12);
        l.entry(1, 0, 0, 20, 12, 0, -1, 0);
        island(l, 24, 10);
        l.entry(3, 0, 0, 24, 10, 1, 0, 0, 0);
        island(l, 26, 15);
        l.entry(3, 0, 0, 26, 15, 1, 1, 0, 0);
        l.entry(2, 0, 0, 50, 12, 0);
        l.entry(4, 0, 0, 46, 10, 1, -4, 4, 11, 22, 0);

        // The dark room: torch 13, strike switch 14 (loaded with trigger 15), gate 16, switch 17.
        l.entry(21, 8, 0, 8, 1, 0);
        l.entry(21, 6, 0, 4, 3);
        l.entry(19, 0, 0, 1, 1, 14, -1, -1, 16, -1, -1);
        l.entry(8, 4, 0, 13, 3, 3);
        l.entry(20, 2, 0, 15, 3, switchArgs(15, 3, 16, 15, 16, 2, 4, 18, 19, 20));

        // The last room: entries 18..20.
        l.entry(1, 0, 0, 28, 4, 0, 2, 0x43, 0x83);
        l.entry(9, 0, 0, 22, 2, 0, 2, 0x03, 0xC3);
        l.entry(6, 2, 0, 18, 6, 3);

        l.strings = new String[] {"", "", "", ""};
        l.anims = new int[] {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 12, 13, 14, 17, 19, 20, 21, 22, 23, 24, 25};
        return l;
    }

    /** Cells u0..u1 x v0..v1 take the value of the picture character c (Level.value). */
    static void rect(Level l, int u0, int v0, int u1, int v1, char c) {
        for (int u = u0; u <= u1; u++) {
            for (int v = v0; v <= v1; v++) {
                l.set(u, v, Level.value(c));
            }
        }
    }

    /** Floor for the enemy on (u, v) alone, in a hall of leader-only floor, so it cannot walk off. */
    static void island(Level l, int u, int v) {
        rect(l, u, v, u, v, '.');
    }

    /**
     * The 15 args of a room switch facing 9 on (u, v): the gate, up to seven entries to load and
     * the zone over cells u0..u1 x v0..v1 (lateral runs along v, forward against u).
     */
    static int[] switchArgs(int u, int v, int gate, int u0, int u1, int v0, int v1, int... load) {
        int[] args = new int[15];
        args[0] = gate;
        for (int i = 1; i <= 10; i++) {
            args[i] = i <= load.length ? load[i - 1] : -1;
        }
        args[11] = 3 * (v0 - v) - 1;
        args[12] = 3 * (v1 - v) + 1;
        args[13] = -3 * (u1 - u) - 1;
        args[14] = -3 * (u0 - u) + 1;
        return args;
    }
}
