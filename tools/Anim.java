import java.util.ArrayList;
import java.util.List;

/**
 * One animation as Animation.read reads it. Art is placeholder: a frame draws flat boxes cut from
 * the colour swatches of the shared sheet. Cell n (the action) lists (frame, ticks) steps and may
 * set the motion (velX, offsetY, velY, accelY in 1/256 px per tick) that Unit.loadFrameStats
 * loads; a clear mask bit keeps the unit's previous value.
 */
final class Anim {

    final byte[] hitbox;
    final List<int[]> regions = new ArrayList<int[]>();
    final List<int[]> frames = new ArrayList<int[]>();
    final List<int[]> cells = new ArrayList<int[]>();
    final List<int[]> motions = new ArrayList<int[]>();

    /** hitbox: lateral min, lateral max, forward max, forward min, in grid steps (Unit.overlaps). */
    Anim(int lateralMin, int lateralMax, int forwardMax, int forwardMin) {
        hitbox = new byte[] {(byte) lateralMin, (byte) lateralMax, (byte) forwardMax, (byte) forwardMin};
    }

    int region(int colour, int w, int h) {
        regions.add(new int[] {16 * colour, 0, w, h});
        return regions.size() - 1;
    }

    /** A frame of one w x h box of the colour, its bottom centre raised by lift on the unit's point. */
    int box(int colour, int w, int h, int lift) {
        return frame(region(colour, w, h), -w / 2, -h - lift);
    }

    /** A frame of commands: region, x offset, y offset, repeated. */
    int frame(int... parts) {
        int[] commands = new int[parts.length / 3 * 4];
        for (int i = 0, j = 0; i < parts.length; i += 3) {
            commands[j++] = parts[i];
            commands[j++] = 0;
            commands[j++] = parts[i + 1];
            commands[j++] = parts[i + 2];
        }
        frames.add(commands);
        return frames.size() - 1;
    }

    /** Sets cell action to steps of (frame, ticks) that stop all motion. */
    Anim cell(int action, int... steps) {
        return cellMoving(action, 15, steps, 0, 0, 0, 0);
    }

    /** Sets cell action to steps of (frame, ticks) that set all four motion values. */
    Anim cell(int action, int[] steps, int velX, int offsetY, int velY, int accelY) {
        return cellMoving(action, 15, steps, velX, offsetY, velY, accelY);
    }

    Anim cellMoving(int action, int mask, int[] steps, int velX, int offsetY, int velY, int accelY) {
        while (cells.size() <= action) {
            cells.add(null);
            motions.add(null);
        }
        cells.set(action, steps);
        motions.set(action, new int[] {mask, velX, offsetY, velY, accelY});
        return this;
    }

    /** The same cell for the even action and its odd twin. */
    Anim pair(int action, int[] steps, int velX, int offsetY, int velY, int accelY) {
        cell(action, steps, velX, offsetY, velY, accelY);
        return cell(action | 1, steps, velX, offsetY, velY, accelY);
    }

    static int[] steps(int... frameTicks) {
        return frameTicks;
    }

    byte[] bytes() {
        MakeData.Out out = new MakeData.Out();
        out.u16(MakeData.SHEET);
        out.bytes(hitbox);
        out.u16(regions.size());
        for (int[] r : regions) {
            for (int v : r) {
                out.u8(v);
            }
        }
        out.u16(frames.size());
        for (int[] f : frames) {
            out.u8(0);
            out.u8(0);
            out.u8(f.length / 4);
            for (int v : f) {
                out.u8(v);
            }
        }
        out.u16(cells.size());
        for (int i = 0; i < cells.size(); i++) {
            int[] steps = cells.get(i);
            if (steps == null) {
                steps = new int[] {0, 1};
            }
            int[] m = motions.get(i);
            int moves = m == null || m[0] == 0 ? 0 : 4;
            out.u8(2 + steps.length + 2 * moves);
            out.u8(steps.length / 2);
            for (int v : steps) {
                out.u8(v);
            }
            out.u8(moves == 0 ? 0 : m[0]);
            for (int k = 1; k <= moves; k++) {
                out.u16(m[k]);
            }
        }
        return out.toByteArray();
    }
}
