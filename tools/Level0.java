/**
 * Level 0, the first level. Play starts at (8, 7) in a hub; from there the left key leads to a
 * corridor with a deflector and a wall at its end, the down key over a ledge into a lower room
 * with a pit and the items, the up key to the objects room (blocks, pot, bomb) and the right key
 * to the plate, the gate it opens and the exit to level 1 behind it.
 *
 * At most 15 units live at once: 14 start (the toast and the help prompt, at the start, go at
 * once), three items wait in the table until the help prompt, the toast and the control hint are
 * done (a trigger then brings them), and the cut-scene and the exit until the plate is pressed
 * (the gate's trigger brings them). FirstLevelTest names entries by their index (the comments).
 */
final class Level0 {

    static Level make() {
        Level l = new Level(23, 15);
        // rows are v, columns u (see Level): the hub is (6..10, 6..8)
        l.paint(
            "#######################",
            "##ooo.........#########",
            "##ooo.........#########",
            "##ooo.........#########",
            "##ooo.........#########",
            "######111##############",
            "#.....................#",
            "###a..................#",
            "######................#",
            "######...........######",
            "######...........######",
            "######...........######",
            "######...........######",
            "######...........######",
            "#######################");
        l.strings = new String[] {
            /* 0 toast */ "Welcome, wanderer!",
            /* 1 cut-scene */ "A gate has opened!",
            /* 2 item 1 */ "A blast charm!|3 uses it.",
            /* 3 items 0, 2 */ "A relic!|3 uses it.",
            /* 4 dialog */ "An old sign reads:|Weight on the plate|opens the gate.|A block will do.",
        };
        // 0 the leader, facing 6
        l.entry(0, 1, 4 | 1, 8, 7);
        // 1, 2: the toast and the help prompt, whose zones hold the start; 3 the control hint
        int toast = l.entry(15, 0, 4, 8, 7, 0, -1, 1, -1, 1);
        int help = l.entry(15, 30, 4, 8, 7, 0, -1, 1, -1, 1);
        int hint = l.entry(15, 26, 4, 8, 4, 0, -5, 5, -5, 5);
        // 4 the dialog sign; 5, 6 blocks; 7 the pot; 8 the bomb; 9 the potion
        l.entry(34, 0, 4, 13, 1, 4, -1, -4, 4, -4, 4);
        l.entry(5, 0, 4, 9, 11);
        l.entry(5, 0, 4, 10, 11);
        l.entry(24, 0, 4, 12, 13);
        l.entry(13, 4, 4, 14, 13);
        l.entry(18, 3, 4, 5, 2);
        // 10 the plate; 11 the gate (closed, its line along v); 12 the cut-scene, which flies to
        // the gate from anywhere; 13 the exit to level 1; 14 their trigger
        int plate = l.entry(21, 2, 4, 14, 7);
        int gate = l.entry(8, 4, 4, 17, 7, 3);
        int cut = l.entry(34, 0, 0, 14, 7, 1, gate, -100, 100, -100, 100);
        int exit = l.entry(6, 0, 0, 20, 7, 2);
        l.entry(19, 0, 4, 16, 13, plate, -1, -1, gate, cut, exit);
        // 15..17 items 0..2, and 18 the trigger that brings them
        int item0 = l.entry(18, 0, 0, 7, 2);
        int item1 = l.entry(18, 1, 0, 9, 2);
        int item2 = l.entry(18, 2, 0, 11, 2);
        l.entry(19, 0, 4, 13, 3, toast, help, hint, item0, item1, item2);
        l.anims = new int[] {0, 5, 6, 8, 12, 13, 15, 16, 17, 18, 19, 21, 24, 25, 34};
        return l;
    }
}
