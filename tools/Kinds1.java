/** The animations of the kinds that level 1 holds or spawns and level 0 does not (anim k serves kind k). */
final class Kinds1 {

    static void add(Anim[] anims) {
    }
}
