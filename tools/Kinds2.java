/** The animations of the kinds that level 2, the boss level, holds or spawns and level 0 does not (anim k serves kind k). */
final class Kinds2 {

    static void add(Anim[] anims) {
    }
}
