/** The animations of the kinds that level 0 holds or spawns (anim k serves kind k). */
final class Kinds0 {

    static void add(Anim[] anims) {
        leader(anims);
    }

    /** Kind 0, the leader; frames 70..74 and 80..84 are the swing frames of pair 42. */
    static void leader(Anim[] anims) {
        Anim a = new Anim(-2, 2, 2, -2);
        int body = a.box(4, 10, 18, 0);
        int strike = a.frame(a.region(4, 10, 18), -5, -18, a.region(1, 10, 4), -14, -12);
        int hurt = a.box(2, 10, 18, 0);
        int carry = a.frame(a.region(4, 10, 18), -5, -18, a.region(9, 12, 6), -6, -26);
        while (a.frames.size() < 85) {
            int s = a.frames.size() % 10;
            a.frame(a.region(4, 10, 18), a.frames.size() >= 70 && s < 5 ? 1 - 3 * s : -5, -18);
        }
        a.pair(0, Anim.steps(body, 1), 0, 0, 0, 0);
        a.pair(2, Anim.steps(body, 1), 0, 0, 0, 0);
        a.cell(4, Anim.steps(body, 1), -512, -256, 0, 0).cell(5, Anim.steps(body, 1), -512, 256, 0, 0);
        a.cell(6, Anim.steps(body, 1), 512, -256, 0, 0).cell(7, Anim.steps(body, 1), -512, -256, 0, 0);
        a.cell(8, Anim.steps(body, 1), -512, 256, 0, 0).cell(9, Anim.steps(body, 1), 512, 256, 0, 0);
        a.pair(10, Anim.steps(strike, 2, strike, 2, body, 2), 0, 0, 0, 0);
        a.cell(12, Anim.steps(hurt, 2, hurt, 2, hurt, 2), 256, 128, 0, 0);
        a.cell(13, Anim.steps(hurt, 2, hurt, 2, hurt, 2), 256, -128, 0, 0);
        a.pair(14, Anim.steps(body, 1), 0, 0, 0, 0);
        a.pair(16, Anim.steps(body, 1), 0, 0, 0, 0);
        a.pair(18, Anim.steps(body, 2), 0, 0, 0, 0);
        a.cell(20, Anim.steps(body, 1), -256, -128, -1024, 128).cell(21, Anim.steps(body, 1), -256, 128, -1024, 128);
        a.pair(22, Anim.steps(body, 2), 0, 0, 0, 0);
        a.pair(24, Anim.steps(carry, 3, carry, 3), 0, 0, 0, 0);
        a.pair(26, Anim.steps(body, 3, body, 3), 0, 0, 0, 0);
        a.pair(28, Anim.steps(carry, 1), 0, 0, 0, 0);
        a.cell(30, Anim.steps(carry, 1), -384, -192, 0, 0).cell(31, Anim.steps(carry, 1), -384, 192, 0, 0);
        a.cell(32, Anim.steps(carry, 1), 384, -192, 0, 0).cell(33, Anim.steps(carry, 1), -384, -192, 0, 0);
        a.cell(34, Anim.steps(carry, 1), -384, 192, 0, 0).cell(35, Anim.steps(carry, 1), 384, 192, 0, 0);
        a.pair(36, Anim.steps(body, 1), 0, 0, 0, 0);
        a.pair(38, Anim.steps(body, 1), 0, 0, 256, 64);
        a.pair(40, Anim.steps(body, 4), 0, 0, 0, 0);
        a.pair(42, Anim.steps(80, 3, 81, 3, 82, 3, 83, 3, 84, 3, 70, 3, 71, 3, 72, 3, 73, 3, 74, 3), 0, 0, 0, 0);
        a.pair(44, Anim.steps(body, 1), 0, 0, 0, 0);
        a.pair(46, Anim.steps(strike, 3, strike, 3), 0, 0, 0, 0);
        a.pair(48, Anim.steps(hurt, 1), 0, 0, 0, 0);
        anims[0] = a;
    }
}
