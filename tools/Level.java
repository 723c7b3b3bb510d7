import java.util.ArrayList;
import java.util.List;

/**
 * One level: its collision grid, entity table, strings and the animations it loads.
 *
 * Big cells are addressed as (u, v) on the rotated grid: u + 1 is the neighbour the facing 6
 * (down-right on screen) leads to, v + 1 the one facing 12 (up-right) leads to. Cell (u, v) is the
 * big cell centred on grid point (3a + 2, 3b + 2) with a = u + v and b = u - v + top (rows made
 * even, so that a and b share their parity), i.e. on
 * pixel (6a + 6, 3b + 3); its tileFlags index is 2 (a / 2 + b / 2 W), plus 1 when a is odd.
 */
final class Level {

    static final int FLOOR = 9, WALL = 25, PIT = 23, WATER = 0;

    final int cols, rows, top, width, height;
    final int[] values;
    final List<byte[]> entries = new ArrayList<byte[]>();
    String[] strings = {};
    int[] anims = {};

    /** A level of cols x rows big cells (u < cols, v < rows), all wall. */
    Level(int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
        top = (rows + 1) / 2 * 2;
        width = (3 * (cols + rows) + 2) / 6 + 1;
        height = (3 * (cols + top) + 2) / 6 + 1;
        values = new int[width * height * 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = WALL;
        }
    }

    int a(int u, int v) {
        return u + v;
    }

    int b(int u, int v) {
        return u - v + top;
    }

    int x(int u, int v) {
        return 6 * a(u, v) + 6;
    }

    int y(int u, int v) {
        return 3 * b(u, v) + 3;
    }

    int index(int u, int v) {
        int a = a(u, v), b = b(u, v);
        return 2 * (a / 2 + b / 2 * width) + (a & 1);
    }

    void set(int u, int v, int value) {
        values[index(u, v)] = value;
    }

    /** Row r of the picture is v = r, column c is u = c; each character a value (see VALUES). */
    void paint(String... picture) {
        for (int v = 0; v < picture.length; v++) {
            for (int u = 0; u < picture[v].length(); u++) {
                set(u, v, value(picture[v].charAt(u)));
            }
        }
    }

    /**
     * '.' floor 9, '#' wall 25, '~' water 0, 'o' pit 23, '1'..'8' ledges, ',' floor 21 (leader
     * only, a respawn cell), ';' floor 22, 'a'..'d' deflectors 26..29, 'x' wall 30, 'p' value 24.
     */
    static int value(char c) {
        switch (c) {
            case '.': return FLOOR;
            case '~': return WATER;
            case 'o': return PIT;
            case ',': return 21;
            case ';': return 22;
            case 'p': return 24;
            case 'x': return 30;
            default:
                if (c >= '1' && c <= '8') {
                    return c - '0';
                }
                if (c >= 'a' && c <= 'd') {
                    return 26 + c - 'a';
                }
                return WALL;
        }
    }

    /** Adds an entry (kind, action, flag byte, big cell, args) and returns its index. */
    int entry(int kind, int action, int flags, int u, int v, int... args) {
        MakeData.Out out = new MakeData.Out();
        out.u16(8 + args.length);
        out.u8(kind);
        out.u8(action);
        out.u8(flags);
        out.u8(args.length);
        out.u16(x(u, v));
        out.u16(y(u, v));
        for (int arg : args) {
            out.u8(arg);
        }
        entries.add(out.toByteArray());
        return entries.size() - 1;
    }

    byte[] entityBlock() {
        MakeData.Out out = new MakeData.Out();
        out.u16(entries.size());
        for (byte[] e : entries) {
            out.bytes(e);
        }
        return out.toByteArray();
    }

    /**
     * The map as WorldMap.handleLoadStep(3) reads it: a skipped byte, u16 tile sheet, u16 width
     * and height in 8-pixel tiles, 4 skipped bytes, the tiles, 4 skipped bytes, u16 overlay width
     * and height, then each value v stored as the byte v - 1. A tile takes the colour of the big
     * cell under its centre.
     */
    byte[] map() {
        int mapWidth = Math.max(16, (12 * width + 7) / 8);
        int mapHeight = Math.max(13, (6 * height + 7) / 8);
        MakeData.Out out = new MakeData.Out();
        out.u8(0);
        out.u16(MakeData.TILES);
        out.u16(mapWidth);
        out.u16(mapHeight);
        out.u32(0);
        for (int ty = 0; ty < mapHeight; ty++) {
            for (int tx = 0; tx < mapWidth; tx++) {
                out.u8(colour(valueAt(8 * tx + 4, 8 * ty + 4)));
            }
        }
        out.u32(0);
        out.u16(width);
        out.u16(height);
        for (int v : values) {
            out.u8(v - 1);
        }
        return out.toByteArray();
    }

    /** The value of the big cell whose diamond holds the pixel; 30 outside the grid. */
    int valueAt(int px, int py) {
        for (int a = px / 6 - 2; a <= px / 6; a++) {
            for (int b = py / 3 - 2; b <= py / 3; b++) {
                if (a >= 0 && b >= 0 && (a - b) % 2 == 0
                        && Math.abs(px - 6 * a - 6) * 3 + Math.abs(py - 3 * b - 3) * 6 <= 18) {
                    int i = 2 * (a / 2 + b / 2 * width) + (a & 1);
                    if (a / 2 < width && i < values.length) {
                        return values[i];
                    }
                }
            }
        }
        return 30;
    }

    /** Tile colours: floor green, leader-only floor olive, walls grey, ledges orange, water blue. */
    static int colour(int value) {
        if (value == 0) return 4;
        if (value <= 8) return 8;
        if (value <= 20) return 3;
        if (value <= 22) return 12;
        if (value == 23) return 0;
        if (value <= 25) return 9;
        if (value <= 29) return 6;
        return 15;
    }
}
