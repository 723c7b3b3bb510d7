/** The animations of the kinds that level 2, the boss level, holds or spawns and level 0 does not (anim k serves kind k). */
final class Kinds2 {

    static void add(Anim[] anims) {
        boss(anims);
        Anim shot = new Anim(-1, 1, 1, -1);
        int ball = shot.box(5, 6, 6, 0), flash = shot.box(11, 6, 6, 0);
        for (int a = 0; a < 4; a++) {
            shot.cell(a, ball, 1);
        }
        // kind 29 flies down-screen (the boss faces 3 or 6) two grid steps a tick
        shot.cell(4, Anim.steps(ball, 2, flash, 2), -1024, -512, 0, 0);
        anims[29] = shot.cell(5, Anim.steps(ball, 2, flash, 2), -1024, 512, 0, 0);
        Anim shadow = new Anim(0, 0, 0, 0);
        anims[32] = shadow.cell(0, shadow.frame(shadow.region(15, 12, 4), -6, -2), 1);
    }

    /**
     * Kind 28, the boss's three parts (only odd actions show, dirBits 3 or 6). Its hits and its
     * map cell are at the strike point 29 px ahead and 29 px below during actions 30..47, where the
     * frames draw its claw; the charge (38) reaches 24 grid steps further down-screen.
     */
    static void boss(Anim[] anims) {
        Anim a = new Anim(-1, 1, 1, -1);
        int[] body = new int[16];
        for (int c : new int[] {2, 6, 11, 14, 15}) {
            body[c] = a.region(c, 16, 28);
        }
        int neck = a.region(6, 6, 4);
        int[] claw = {a.region(2, 8, 6), a.region(5, 8, 6), a.region(1, 8, 6), a.region(8, 8, 6)};
        int idle = a.frame(body[6], -8, -20);
        int[] reach = new int[4];
        for (int i = 0; i < 4; i++) {
            reach[i] = a.frame(body[i == 2 ? 11 : 6], -8, -20, neck, -17, 4, neck, -25, 14, claw[i], -33, 26);
        }
        int charge = a.frame(body[6], -8, -20, neck, -17, 4, neck, -25, 14, claw[0], -33, 26,
                claw[0], -49, 34, claw[0], -65, 42, claw[0], -81, 50);
        int hurt = a.frame(body[2], -8, -20), gone = a.frame(body[15], -8, -20), back = a.frame(body[14], -8, -20);
        for (int s = 0; s < 6; s += 2) {
            a.pair(s, Anim.steps(hurt, 2, gone, 4), 0, 0, 0, 0);
            a.pair(6 + s, Anim.steps(back, 7), 0, 0, 0, 0);
            a.pair(12 + s, Anim.steps(idle, 1), 0, 0, 0, 0);
            a.pair(18 + s, Anim.steps(back, 3, idle, 3), 0, 0, 0, 0);
            a.pair(24 + s, Anim.steps(hurt, 3, idle, 3, hurt, 3), 0, 0, 0, 0);
            // the patrol: two pixels a tick sideways, turned at the code's column bounds
            a.pair(30 + s, Anim.steps(reach[0], 1), -512, 0, 0, 0);
            a.pair(40 + s, Anim.steps(reach[2], 4, reach[0], 4), 0, 0, 0, 0);
        }
        a.pair(36, Anim.steps(reach[0], 3, reach[1], 3), 0, 0, 0, 0);
        a.pair(38, Anim.steps(charge, 12), 0, 0, 0, 0);
        a.pair(46, Anim.steps(reach[3], 1), 0, 0, 0, 0);
        anims[28] = a;
    }
}
