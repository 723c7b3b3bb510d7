/** Level 2. */
final class Level2 {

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
