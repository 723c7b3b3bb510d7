import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's resource files into src/main/resources: /s strings, /o level tables, masks
 * and sounds, /a animations, /g images and /m maps. The art is blank placeholder: flat colour
 * boxes. Run from the project folder:
 *
 *   javac -d target/tools tools/*.java && java -cp target/tools MakeData
 */
public class MakeData {

    /** The shared sheet, image 8: colour c (1..15) fills the 16 x 64 swatch at x = 16c. */
    static final int SHEET = 8;
    /** The tile sheet, image 0: tile t (0..15) is an 8 x 8 square of colour t. */
    static final int TILES = 0;
    static final int[] PALETTE = {
        0x000000, 0xFFFFFF, 0xE03030, 0x30A030, 0x3050E0, 0xE0C030, 0xA040C0, 0x30C0C0,
        0xE08030, 0x808080, 0x604020, 0xF0A0A0, 0x90E090, 0x202060, 0xC0C0C0, 0x404040,
    };

    static final Level[] LEVELS = {Level0.make(), Level1.make(), Level2.make()};

    public static void main(String[] args) throws IOException {
        write("s", strings());
        write("o", table(levelTables(), table(masks()), sounds()));
        write("a", table(animations()));
        write("g", images());
        List<byte[]> maps = new ArrayList<byte[]>();
        for (Level level : LEVELS) {
            maps.add(level.map());
        }
        write("m", table(maps));
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream("src/main/resources/" + name);
        out.write(data);
        out.close();
    }

    /** A chunk table: u16 count, count x u32 end offsets from the end of the table, the bodies. */
    static byte[] table(List<byte[]> chunks) {
        Out out = new Out();
        out.u16(chunks.size());
        int end = 0;
        for (byte[] chunk : chunks) {
            end += chunk.length;
            out.u32(end);
        }
        for (byte[] chunk : chunks) {
            out.bytes(chunk);
        }
        return out.toByteArray();
    }

    static byte[] table(byte[]... chunks) {
        List<byte[]> list = new ArrayList<byte[]>();
        for (byte[] chunk : chunks) {
            list.add(chunk);
        }
        return table(list);
    }

    static byte[] strings() {
        List<byte[]> chunks = new ArrayList<byte[]>();
        chunks.add(stringChunk(Texts.GLOBAL));
        for (Level level : LEVELS) {
            chunks.add(stringChunk(level.strings));
        }
        return table(chunks);
    }

    static byte[] stringChunk(String[] strings) {
        Out out = new Out();
        out.u8(strings.length);
        for (String s : strings) {
            out.utf(s);
        }
        return out.toByteArray();
    }

    static byte[] levelTables() {
        List<byte[]> chunks = new ArrayList<byte[]>();
        for (Level level : LEVELS) {
            chunks.add(level.entityBlock());
        }
        return table(chunks);
    }

    /**
     * Per level the animations to load: u8 level count, then u8 n and n pairs (index, 0). It is
     * read as chunk 0 of a table of its own.
     */
    static byte[] masks() {
        Out out = new Out();
        out.u8(LEVELS.length);
        for (Level level : LEVELS) {
            out.u8(level.anims.length);
            for (int anim : level.anims) {
                out.u8(anim);
                out.u8(0);
            }
        }
        return out.toByteArray();
    }

    /** The tone player is a stand-in, so each sound is a short placeholder. */
    static byte[] sounds() {
        List<byte[]> chunks = new ArrayList<byte[]>();
        for (int i = 0; i < 11; i++) {
            chunks.add(new byte[] {(byte) i, 0});
        }
        return table(chunks);
    }

    static byte[] animations() {
        Anim[] anims = new Anim[35];
        Anims.screens(anims);
        Kinds0.add(anims);
        Kinds1.add(anims);
        Kinds2.add(anims);
        Out out = new Out();
        out.u16(anims.length);
        for (Anim anim : anims) {
            byte[] body = anim == null ? new byte[0] : anim.bytes();
            out.u16(body.length);
            out.bytes(body);
        }
        return out.toByteArray();
    }

    static byte[] images() {
        List<byte[]> chunks = new ArrayList<byte[]>();
        for (int id = 0; id <= 16; id++) {
            byte[] image = new byte[0];
            if (id == SHEET) {
                image = image(256, 64, true, new Painter() {
                    public int at(int x, int y) {
                        return x / 16;
                    }
                });
            } else if (id == TILES) {
                image = image(128, 8, false, new Painter() {
                    public int at(int x, int y) {
                        return x / 8;
                    }
                });
            } else if (id == 11) {
                image = image(110, 60, false, box(110, 60, 4, 13));
            } else if (id == 14) {
                image = image(96, 48, false, box(96, 48, 5, 13));
            }
            chunks.add(table(image));
        }
        return table(chunks);
    }

    interface Painter {
        int at(int x, int y);
    }

    /** A flat rectangle of one colour with a frame of another. */
    static Painter box(final int w, final int h, final int frame, final int fill) {
        return new Painter() {
            public int at(int x, int y) {
                return x < 3 || y < 3 || x >= w - 3 || y >= h - 3 ? frame : fill;
            }
        };
    }

    /**
     * The image as GameCanvas.decodeSprite reads it: a header int (bit 30 transparency, bits 26-29
     * bits per pixel, 17-25 width, 8-16 height, low byte palette size - 1), the palette, then each
     * row as a skipped byte and its 4-bit pixels, high nibble first.
     */
    static byte[] image(int w, int h, boolean transparent, Painter painter) {
        Out out = new Out();
        out.u32((transparent ? 1 << 30 : 0) | 4 << 26 | w << 17 | h << 8 | PALETTE.length - 1);
        for (int rgb : PALETTE) {
            out.u8(rgb >> 16);
            out.u8(rgb >> 8);
            out.u8(rgb);
        }
        for (int y = 0; y < h; y++) {
            out.u8(0);
            for (int x = 0; x < w; x += 2) {
                out.u8(painter.at(x, y) << 4 | (x + 1 < w ? painter.at(x + 1, y) : 0));
            }
        }
        return out.toByteArray();
    }

    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void u8(int v) {
            try {
                writeByte(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void u16(int v) {
            u8(v >> 8);
            u8(v);
        }

        void u32(int v) {
            u16(v >> 16);
            u16(v);
        }

        void bytes(byte[] b) {
            for (byte x : b) {
                u8(x);
            }
        }

        void utf(String s) {
            try {
                writeUTF(s);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
