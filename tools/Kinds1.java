/**
 * The animations of the kinds that level 1 holds or spawns and level 0 does not (anim k serves
 * kind k): 1, 2, 3, 4, 7, 9, 10, 14, 20, 22 and 23. Speeds are in 1/256 px a tick along x; one
 * grid step is 2 px across and 1 px up or down, so 512 moves a step a tick.
 */
final class Kinds1 {

    static final int WALK = 256, RUSH = 512;

    static void add(Anim[] anims) {
        // 1 melee: 0 idle, 2 walk, 4 hurt (long enough for the next blow to land), 6 turn or
        // lunge, 8 stunned, 10 wind-up, 15 recover; its lunge stops up to 4 steps aside.
        Anim a = new Anim(-4, 4, 4, -3);
        int idle = a.box(2, 10, 16, 0), hurt = a.box(11, 10, 16, 0), lunge = a.box(8, 12, 14, 0);
        int dazed = a.box(9, 10, 12, 0), windup = a.box(2, 12, 18, 0);
        still(a, 0, idle, 1);
        move(a, 2, WALK, idle, 2, windup, 2);
        move(a, 4, -64, hurt, 6, idle, 6, hurt, 6);
        move(a, 6, RUSH, lunge, 2, idle, 2);
        still(a, 8, dazed, 4, idle, 4);
        still(a, 10, windup, 4, lunge, 4);
        a.cell(15, Anim.steps(idle, 2, dazed, 2));
        anims[1] = a;

        // 2 caster: 0 idle, 4 cast, 6 vanish, 8 appear, 10 hurt, 12 hidden.
        a = new Anim(-2, 2, 2, -2);
        idle = a.box(6, 8, 18, 0);
        int cast = a.box(1, 8, 20, 0), thin = a.box(6, 4, 18, 0), hidden = a.frame();
        hurt = a.box(11, 8, 18, 0);
        still(a, 0, idle, 1);
        still(a, 4, idle, 4, cast, 4, cast, 4);
        still(a, 6, thin, 3, hidden, 3);
        still(a, 8, hidden, 3, thin, 3);
        move(a, 10, -64, hurt, 4, idle, 4);
        still(a, 12, hidden, 1);
        anims[2] = a;

        // 3 heavy: 0 idle, 2 walk, 4 hurt, 6 raise, 8 slam (the shockwave leaves as it starts).
        a = new Anim(-2, 2, 2, -2);
        idle = a.box(10, 14, 18, 0);
        hurt = a.box(11, 14, 18, 0);
        int raise = a.box(10, 14, 24, 0), slam = a.box(8, 16, 12, 0);
        still(a, 0, idle, 1);
        move(a, 2, WALK / 2, idle, 4, raise, 4);
        move(a, 4, -64, hurt, 4, idle, 4);
        still(a, 6, idle, 3, raise, 5);
        still(a, 8, slam, 8);
        anims[3] = a;

        // 4 ambusher, its point 10 px up: 0 fly, 2 wait, 4 swoop, 6 alert, 8 hurt.
        a = new Anim(-3, 3, 4, -4);
        idle = a.box(13, 10, 6, 0);
        int dive = a.box(13, 10, 6, -6), wide = a.box(7, 14, 6, 0);
        hurt = a.box(11, 10, 6, 0);
        move(a, 0, WALK, idle, 2, wide, 2);
        still(a, 2, idle, 1);
        still(a, 4, wide, 2, dive, 4, idle, 2);
        still(a, 6, wide, 2, idle, 2);
        move(a, 8, -WALK, hurt, 6);
        anims[4] = a;

        // 7 puff, gone when its cell ends.
        a = new Anim(0, 0, 0, 0);
        still(a, 0, a.box(1, 6, 6, 2), 3, a.box(1, 10, 10, 0), 3, a.box(14, 12, 12, 0), 3);
        anims[7] = a;

        // 9 hazard: 0 move along its path, 2 wait rising, 4 fall, 6 shake, 8 rest.
        a = new Anim(-2, 2, 2, -2);
        idle = a.box(15, 10, 10, 0);
        int shake = a.frame(a.region(15, 10, 10), -4, -10);
        move(a, 0, WALK, idle, 2, a.box(14, 10, 10, 0), 2);
        a.pair(2, Anim.steps(idle, 1), 0, 0, -512, 0);
        a.pair(4, Anim.steps(idle, 1), 0, 0, 512, 0);
        still(a, 6, idle, 1, shake, 1);
        still(a, 8, idle, 1);
        anims[9] = a;

        // 10 platform: 0 still, 2 raft (the leader's push moves it), 4 sunk, 6 waiting, 8 and 10 sinking.
        a = new Anim(-2, 2, 2, -2);
        idle = a.box(10, 18, 6, 0);
        still(a, 0, idle, 1);
        still(a, 2, idle, 1);
        still(a, 4, a.box(14, 10, 2, -6), 1);
        still(a, 6, a.box(14, 18, 6, 0), 1);
        still(a, 8, a.box(14, 18, 5, -2), 4, a.box(14, 18, 6, 0), 4);
        still(a, 10, a.box(14, 16, 4, -4), 4, a.box(14, 16, 3, -4), 4);
        anims[10] = a;

        // 14 grip, hanging below its point: 0, 2 when the leader can grab it.
        a = new Anim(0, 0, 0, 0);
        still(a, 0, a.box(5, 4, 12, -12), 1);
        still(a, 2, a.box(1, 6, 12, -12), 1);
        anims[14] = a;

        // 20 room switch.
        a = new Anim(0, 0, 0, 0);
        still(a, 0, a.box(7, 4, 2, 0), 1);
        still(a, 2, a.box(7, 4, 2, 0), 1);
        anims[20] = a;

        // 22 caster shot: 0 marks a strike at the leader, 2 flying, 4 the strike.
        a = new Anim(-1, 1, 1, -1);
        still(a, 0, a.box(7, 8, 2, 0), 3, a.box(1, 8, 2, 0), 3);
        move(a, 2, RUSH, a.box(7, 6, 6, 0), 1);
        still(a, 4, a.box(7, 10, 14, 0), 2, a.box(1, 10, 14, 0), 2);
        anims[22] = a;

        // 23 shockwave, a slow ring that lasts 20 ticks.
        a = new Anim(-3, 3, 2, -1);
        move(a, 0, WALK / 2, a.box(8, 16, 4, 0), 3, a.box(5, 20, 3, 0), 3);
        anims[23] = a;

    }

    /** The pair action, action + 1 as steps of (frame, ticks) that stop all motion. */
    static void still(Anim a, int action, int... steps) {
        Kinds0.still(a, action, action + 1, steps);
    }

    /**
     * The pair moving forward at speed (backward when negative): the even action faces up-screen,
     * the odd one down-screen, and Unit mirrors velX for units facing right.
     */
    static void move(Anim a, int action, int speed, int... steps) {
        Kinds0.walk(a, action, steps, speed, speed / 2);
    }
}
