/**
 * The animations, by kind (anim k serves kind k). Art is placeholder: flat boxes of the shared
 * sheet's colours (MakeData.PALETTE), each standing on the unit's point. Motion values are in
 * 1/256 px per tick: an even action faces up-screen (walking velX -512, offsetY -256 moves one
 * grid step a tick), an odd one down-screen; velX is mirrored for units facing right.
 */
final class Anims {

    /** 11 the HUD (0 the bar, 1 a full and 2 a half energy icon), 18 the items, 27 the logo. */
    static void screens(Anim[] anims) {
        Anim hud = new Anim(0, 0, 0, 0);
        int part = hud.region(13, 16, 12);
        hud.frame(part, 26, 6, part, 42, 6, part, 58, 6, part, 74, 6, part, 90, 6, part, 106, 6);
        hud.frame(hud.region(2, 8, 8), 0, 0);
        hud.frame(hud.region(2, 4, 8), 0, 0);
        hud.cell(0, 0, 1).cell(1, 1, 1).cell(2, 2, 1);
        anims[11] = hud;

        Anim items = new Anim(-1, 1, 1, -1);
        int[] colours = {7, 8, 6, 11};
        for (int i = 0; i < 4; i++) {
            items.box(colours[i], 8, 8, 0);
            items.cell(i, i, 1);
        }
        anims[18] = items;

        Anim logo = new Anim(0, 0, 0, 0);
        logo.box(5, 16, 32, 8);
        logo.cell(0, 0, 1);
        anims[27] = logo;
    }

    /** Kind 0, the leader; frames 70..74 and 80..84 are the swing frames of pair 42. */
    static void leader(Anim[] anims) {
        Anim a = new Anim(-2, 2, 2, -2);
        int body = a.box(4, 10, 18, 0);
        int strike = a.frame(a.region(4, 10, 18), -5, -18, a.region(1, 10, 4), -14, -12);
        int hurt = a.box(2, 10, 18, 0);
        int carry = a.frame(a.region(4, 10, 18), -5, -18, a.region(9, 12, 6), -6, -26);
        while (a.frames.size() < 85) {
            a.box(4, 10, 18, 0);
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
