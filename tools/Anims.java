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
}
