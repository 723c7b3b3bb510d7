/**
 * The animations of the kinds that level 0 holds or spawns (anim k serves kind k), with every
 * action cell Unit sets for them in any level. Motion is in 1/256 px a tick: an even cell faces
 * up-screen, an odd one down-screen, and velX is mirrored for units facing right.
 */
final class Kinds0 {

    /** One grid step a tick: the walk. */
    static final int STEP_X = 512, STEP_Y = 256;

    static void add(Anim[] anims) {
        leader(anims);
        block(anims);
        exit(anims);
        gate(anims);
        shot(anims);
        bomb(anims);
        sign(anims);
        camera(anims);
        explosion(anims);
        anims[19] = marker(15, 6);
        plate(anims);
        pot(anims);
        effect(anims);
        anims[34] = tablet();
    }

    /** Cells action and action + 1 with motion that walks the facing at (x, y) per grid step. */
    static void walk(Anim a, int action, int[] steps, int x, int y) {
        a.cell(action, steps, -x, -y, 0, 0).cell(action + 1, steps, -x, y, 0, 0);
    }

    /** Cells from..to, each the given steps with motion stopped. */
    static void still(Anim a, int from, int to, int... steps) {
        for (int i = from; i <= to; i++) {
            a.cell(i, steps);
        }
    }

    /**
     * Kind 0, the leader. Pair 42 (the swing, pinned by the grip) shows frames 80..84 and 70..74:
     * their index tells how far past the anchor a release lands, so each frame draws the body
     * that far along the swing, raised by Unit.stepOffsetsA/B.
     */
    static void leader(Anim[] anims) {
        Anim a = new Anim(-3, 3, 4, -2);
        int blue = a.region(4, 8, 16), low = a.region(4, 8, 12), red = a.region(2, 8, 16);
        int hand = a.region(1, 8, 3), flash = a.region(5, 6, 6), bar = a.region(15, 10, 16);
        int idle = a.frame(blue, -4, -16);
        int step = a.frame(blue, -4, -17);
        int crouch = a.frame(low, -4, -12);
        int strike = a.frame(blue, -4, -16, hand, -12, -10);
        int hurt = a.frame(red, -4, -16);
        int lift = a.frame(blue, -4, -16, hand, -4, -20);
        int use = a.frame(blue, -4, -16, flash, -13, -14);
        int caged = a.frame(blue, -4, -16, bar, -5, -16);
        while (a.frames.size() < 70) {
            a.frame(blue, -4, -16);
        }
        for (int i = 70; i < 85; i++) {
            if (i >= 75 && i < 80) {
                a.frame(blue, -4, -16);
            } else {
                int s = i % 10;
                int lift2 = i >= 80 ? SWING_A[s] : SWING_B[s];
                a.frame(blue, -4 - 3 * (s - 2), -16 + lift2, hand, -4 - 3 * (s - 2), -19 + lift2);
            }
        }
        int[] rest = Anim.steps(idle, 1);
        still(a, 0, 3, rest);
        walk(a, 4, Anim.steps(idle, 2, step, 2), STEP_X, STEP_Y);
        // 6/7 slide toward 9 or 12 and 8/9 toward 3 or 6 beside a deflector
        a.cell(6, Anim.steps(step, 1), STEP_X, -STEP_Y, 0, 0).cell(7, Anim.steps(step, 1), -STEP_X, -STEP_Y, 0, 0);
        a.cell(8, Anim.steps(step, 1), -STEP_X, STEP_Y, 0, 0).cell(9, Anim.steps(step, 1), STEP_X, STEP_Y, 0, 0);
        still(a, 10, 11, strike, 2, strike, 2, idle, 2);
        // hurt: pushed away from the hitter it faces
        a.cell(12, Anim.steps(hurt, 2, idle, 2, hurt, 2), 256, 128, 0, 0);
        a.cell(13, Anim.steps(hurt, 2, idle, 2, hurt, 2), 256, -128, 0, 0);
        still(a, 14, 17, rest);
        still(a, 18, 19, crouch, 1);
        // the jump: up 21 px and down in 16 ticks, 1 px across a tick: it hops a ledge of 1 or
        // 2 and lands about 2.7 big cells on (a stack is climbed, phase 18, not jumped onto)
        a.cell(20, Anim.steps(idle, 1), -256, -128, -1536, 192).cell(21, Anim.steps(idle, 1), -256, 128, -1536, 192);
        still(a, 22, 23, crouch, 2);
        still(a, 24, 25, lift, 3, lift, 3);
        still(a, 26, 27, lift, 3, idle, 3);
        still(a, 28, 29, lift, 1);
        walk(a, 30, Anim.steps(lift, 2, step, 2), STEP_X, STEP_Y);
        a.cell(32, Anim.steps(lift, 1), STEP_X, -STEP_Y, 0, 0).cell(33, Anim.steps(lift, 1), -STEP_X, -STEP_Y, 0, 0);
        a.cell(34, Anim.steps(lift, 1), -STEP_X, STEP_Y, 0, 0).cell(35, Anim.steps(lift, 1), STEP_X, STEP_Y, 0, 0);
        still(a, 36, 37, rest);
        // drop off a ledge or a stack: straight down
        a.pair(38, Anim.steps(crouch, 1), 0, 0, 256, 128);
        still(a, 40, 41, lift, 4);
        still(a, 42, 43, 80, 3, 81, 3, 82, 3, 83, 3, 84, 3, 74, 3, 73, 3, 72, 3, 71, 3, 70, 3);
        still(a, 44, 45, rest);
        still(a, 46, 47, use, 3, use, 3);
        still(a, 48, 49, caged, 1);
        anims[0] = a;
    }

    /** Unit.stepOffsetsA/B: how far down (px) a release from frame 80 + s / 70 + s lands. */
    static final int[] SWING_A = {-4, 5, 9, 6, -2}, SWING_B = {-12, -5, 0, -5, -17};

    /**
     * Kind 5, a block one stack level (6 px) high. Entry action v: v rest, v + 2 lifted (rises
     * 24 px to the carry height), v + 4 put down (falls); v = 0 a brown block, v = 6 a grey one.
     */
    static void block(Anim[] anims) {
        Anim a = new Anim(-1, 1, 1, -1);
        for (int v = 0; v <= 6; v += 6) {
            int f = a.frame(a.region(v == 0 ? 10 : 14, 12, 6), -6, -6, a.region(15, 12, 1), -6, -6);
            a.pair(v, Anim.steps(f, 1), 0, 0, 0, 0);
            a.pair(v + 2, Anim.steps(f, 6), 0, 0, -1024, 0);
            a.pair(v + 4, Anim.steps(f, 1), 0, 0, 512, 128);
        }
        anims[5] = a;
    }

    /** Kind 6, the exit: a dark doorway. */
    static void exit(Anim[] anims) {
        Anim a = new Anim(0, 0, 0, 0);
        int f = a.frame(a.region(5, 12, 22), -6, -22, a.region(13, 8, 18), -4, -18);
        still(a, 0, 3, f, 1);
        anims[6] = a;
    }

    /**
     * Kind 8, a gate across three big cells (its line runs up-right for facings 9 and 6, down-right
     * for 12 and 3; the odd cells mirror that). Variant k = entry action / 2: 2k closed, 6 + 2k
     * opening (sinks), 12 open.
     */
    static void gate(Anim[] anims) {
        Anim a = new Anim(-4, 4, 1, -1);
        int[] colours = {2, 9, 8, 15};
        int[][] frames = new int[5][2];
        for (int k = 0; k < 5; k++) {
            int h = k < 4 ? 16 : 8;
            int r = a.region(k < 4 ? colours[k] : 14, 6, h);
            for (int odd = 0; odd < 2; odd++) {
                int s = odd == 0 ? -3 : 3;
                frames[k][odd] = a.frame(r, -9, -h - s, r, -3, -h, r, 3, -h + s);
            }
        }
        int flat = a.region(15, 6, 2);
        int open0 = a.frame(flat, -9, 1, flat, -3, -2, flat, 3, -5);
        int open1 = a.frame(flat, -9, -5, flat, -3, -2, flat, 3, 1);
        for (int k = 0; k < 4; k++) {
            a.cell(2 * k, Anim.steps(frames[k][0], 1)).cell(2 * k + 1, Anim.steps(frames[k][1], 1));
        }
        for (int k = 0; k < 3; k++) {
            a.cell(6 + 2 * k, Anim.steps(frames[4][0], 3, open0, 3)).cell(7 + 2 * k, Anim.steps(frames[4][1], 3, open1, 3));
        }
        a.cell(12, Anim.steps(open0, 1)).cell(13, Anim.steps(open1, 1));
        anims[8] = a;
    }

    /** Kind 12, the item-0 shot: flies two grid steps a tick; 2/3 lit. */
    static void shot(Anim[] anims) {
        Anim a = new Anim(-2, 2, 2, -2);
        int f = a.box(7, 4, 4, 8), lit = a.box(8, 6, 6, 7);
        walk(a, 0, Anim.steps(f, 1), 2 * STEP_X, 2 * STEP_Y);
        walk(a, 2, Anim.steps(lit, 1), 2 * STEP_X, 2 * STEP_Y);
        anims[12] = a;
    }

    /**
     * Kind 13: 0 mine, 2 dormant, 4 liftable (also carried), 6 thrown (flies 2 px a tick in an
     * arc), 8 being lifted (rises to the carry height), 10 a boss rock falling from above.
     */
    static void bomb(Anim[] anims) {
        Anim a = new Anim(-2, 2, 2, -2);
        int mine = a.box(2, 8, 3, 0), dormant = a.box(13, 8, 8, 0), bomb = a.box(15, 8, 8, 0);
        int fuse = a.frame(a.region(15, 8, 8), -4, -8, a.region(2, 2, 3), -1, -11);
        int rock = a.box(9, 10, 8, 0);
        still(a, 0, 1, mine, 1);
        still(a, 2, 3, dormant, 1);
        still(a, 4, 5, bomb, 4, fuse, 4);
        a.cell(6, Anim.steps(fuse, 1), -STEP_X, -STEP_Y, -256, 160).cell(7, Anim.steps(fuse, 1), -STEP_X, STEP_Y, -256, 160);
        a.pair(8, Anim.steps(fuse, 1), 0, 0, -1024, 0);
        a.pair(10, Anim.steps(rock, 1), 0, 0, 512, 64);
        anims[13] = a;
    }

    /**
     * Kind 15: a sign post for toasts (0..3) and zone signs (4..25, 28, 29, 30, 31: the help
     * prompt), and the control hint over the leader: 26 scheme A, 27 scheme B.
     */
    static void sign(Anim[] anims) {
        Anim a = new Anim(0, 0, 0, 0);
        int post = a.region(10, 2, 8), board = a.region(5, 10, 6);
        int sign = a.frame(post, -1, -8, board, -5, -14);
        int help = a.frame(post, -1, -8, a.region(7, 10, 6), -5, -14);
        int hintA = a.frame(a.region(7, 4, 4), -2, -30, a.region(7, 12, 2), -6, -29);
        int hintB = a.frame(a.region(11, 4, 4), -2, -30, a.region(11, 2, 10), -1, -33);
        still(a, 0, 25, sign, 1);
        a.cell(26, Anim.steps(hintA, 1)).cell(27, Anim.steps(hintB, 1));
        still(a, 28, 29, sign, 1);
        still(a, 30, 31, help, 1);
        anims[15] = a;
    }

    /** Kind 16, the camera the cut-scene flies (its code sets the motion): a small mark. */
    static void camera(Anim[] anims) {
        anims[16] = marker(1, 2);
    }

    /** A 2 x 2 mark of the colour for units that only steer play; cells 0 .. count - 1. */
    static Anim marker(int colour, int count) {
        Anim a = new Anim(0, 0, 0, 0);
        still(a, 0, count - 1, a.box(colour, 2, 2, 0), 1);
        return a;
    }

    /** Kind 17, an explosion 1.5 big cells across; 4/5 the boss's last, bigger one. */
    static void explosion(Anim[] anims) {
        Anim a = new Anim(-4, 4, 4, -4);
        int s = a.box(5, 8, 8, 2), m = a.box(8, 14, 14, 0), l = a.box(2, 16, 18, 0);
        still(a, 0, 3, s, 2, m, 2, l, 2, m, 2);
        int huge = a.frame(a.region(2, 16, 24), -16, -24, a.region(8, 16, 24), 0, -24);
        still(a, 4, 5, l, 3, huge, 3, huge, 3, m, 3);
        anims[17] = a;
    }

    /** Kind 34, a stone tablet: the dialog sign (a cut-scene leaves as it starts). */
    static Anim tablet() {
        Anim a = new Anim(0, 0, 0, 0);
        still(a, 0, 3, a.frame(a.region(14, 8, 10), -4, -10, a.region(15, 4, 1), -2, -7), 1);
        return a;
    }

    /** Kind 21: plate 0/1 pressed, 2/3 up; strike switch 4/5 struck, 6/7 ready; torch 8/9 out, 10/11 lit. */
    static void plate(Anim[] anims) {
        Anim a = new Anim(-1, 1, 1, -1);
        int up = a.frame(a.region(14, 10, 3), -5, -3), down = a.frame(a.region(15, 10, 1), -5, -1);
        int post = a.region(9, 4, 10);
        int struck = a.frame(post, -2, -10, a.region(5, 6, 4), -3, -14);
        int ready = a.frame(post, -2, -10, a.region(2, 6, 4), -3, -14);
        int out = a.frame(post, -2, -10, a.region(15, 6, 3), -3, -13);
        int fire = a.frame(post, -2, -10, a.region(8, 6, 6), -3, -16), fire2 = a.frame(post, -2, -10, a.region(5, 4, 7), -2, -17);
        still(a, 0, 1, down, 1);
        still(a, 2, 3, up, 1);
        still(a, 4, 5, struck, 1);
        still(a, 6, 7, ready, 1);
        still(a, 8, 9, out, 1);
        still(a, 10, 11, fire, 3, fire2, 3);
        anims[21] = a;
    }

    /**
     * Kind 24, the pot: 0 rest or carried, 2 lifted (rises to the carry height), 4 put down
     * (falls), 6 pushed by a shot (slides a grid step a tick), 10 breaking (also the boss's cage).
     */
    static void pot(Anim[] anims) {
        Anim a = new Anim(-1, 1, 1, -1);
        int pot = a.frame(a.region(8, 10, 8), -5, -8, a.region(10, 6, 2), -3, -10);
        int broken = a.frame(a.region(8, 4, 3), -6, -3, a.region(8, 4, 3), 2, -3);
        still(a, 0, 1, pot, 1);
        a.pair(2, Anim.steps(pot, 1), 0, 0, -1024, 0);
        a.pair(4, Anim.steps(pot, 1), 0, 0, 512, 128);
        walk(a, 6, Anim.steps(pot, 1), STEP_X, STEP_Y);
        still(a, 8, 9, pot, 1);
        still(a, 10, 11, pot, 2, broken, 3, broken, 3);
        anims[24] = a;
    }

    /** Kind 25, the item-2 burst that hits what it touches until it ends. */
    static void effect(Anim[] anims) {
        Anim a = new Anim(-3, 3, 3, -3);
        int s = a.box(11, 6, 6, 4), l = a.box(6, 12, 12, 1);
        still(a, 0, 1, s, 2, l, 3, s, 2, l, 3);
        anims[25] = a;
    }
}
