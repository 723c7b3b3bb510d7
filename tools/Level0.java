/** Level 0. */
final class Level0 {

    static Level make() {
        Level l = new Level(12, 10);
        l.paint(
            "############",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "############");
        l.entry(0, 0, 4, 3, 3);
        l.strings = new String[] {"", "", "", ""};
        l.anims = new int[] {0};
        return l;
    }
}
