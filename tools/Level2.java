/**
 * Level 2, the boss level. The boss's parts move to fixed map pixels (Unit.updateBoss phase 8),
 * so its arena is the map's top-left: part 0 stands at y 16, at x 164 or -9, and strikes at the
 * point 29 px ahead and 29 px below (y 45), which patrols between x 18 and 130. That line is the
 * long diagonal of the level's diamond of big cells (pixel (6, 45) to (162, 45)); the leader
 * fights on its floor, where the rocks also fall.
 */
final class Level2 {

    static Level make() {
        Level l = new Level(14, 14);
        for (int u = 0; u < l.cols; u++) {
            for (int v = 0; v < l.rows; v++) {
                l.set(u, v, l.y(u, v) < 27 ? Level.WALL : Level.FLOOR);
            }
        }
        // the leader, below the middle of the strike line (pixel 108, 66)
        l.entry(0, 0, 4, 12, 5);
        // the boss's parts 0, 1 and 2 where phase 8 puts them facing down-left
        at(l, l.entry(28, 1, 4, 0, 0, 0), 164, 16);
        at(l, l.entry(28, 1, 4, 0, 0, 1), 152, 10);
        at(l, l.entry(28, 1, 4, 0, 0, 2), 176, 22);
        l.strings = new String[] {"", "", "", ""};
        l.anims = new int[] {0, 12, 13, 17, 24, 25, 28, 29, 32};
        return l;
    }

    /** Moves entry i to pixel (x, y): the boss's positions are not big-cell centres. */
    static void at(Level l, int i, int x, int y) {
        byte[] e = l.entries.get(i);
        e[6] = (byte) (x >> 8);
        e[7] = (byte) x;
        e[8] = (byte) (y >> 8);
        e[9] = (byte) y;
    }
}
