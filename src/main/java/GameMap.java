/*
 * Keeps the game's level state in static fields: a pool of 30 sprites indexed by scene id, an LZMA
 * decoder that inflates archive entries into outputBuf, loaders for strings, animations, image
 * masks, maps and scene entries, RMS save and load, and a camera over a wrapping 144x120 offscreen
 * tile frame with a collision grid in tileFlags. The constructor must run first because it creates
 * the pool, spriteIndex and frame. Archive reads go openResource, then resourceSize, then
 * closeStream, since closeStream drops the offset table resourceSize reads. handleState sends
 * level transitions to the per-level loaders, and loadMap must precede setFocus and renderFrame,
 * which read mapTiles and tilesPerRow. Each frame, updateSprites spawns, updates and moves the
 * camera, then renderFrame and renderSprites draw.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Collision grid, camera, and decompressed level resources. */
public class GameMap {
    /**
     * Shared frame sets from loadAnimations; loadTiles reads each entry's imageIndex to build its
     * masks, so loadAll loads these before the masks.
     */
    static SpriteFrames[] anims;
    /**
     * Three values restored by loadState from save bytes 5, 11 and 17.
     */
    static int[] slotValues;
    /**
     * Current location index: picks the entry read from map.lz and scn.bin, entry slot+1 of
     * str.bin, the mask pair in tileBits/tileValues and the 80-byte visited block in saveData, and
     * is stored as save byte 0.
     */
    public static int slot;
    /**
     * Fixed pool of 30 sprites; entries [0, activeCount) are active, and releaseSprite swaps a
     * freed sprite past that range so active ones stay packed at the front.
     */
    static PlayerState[] sprites;
    static PlayerState[] sortedSprites;
    static int sceneCount;
    /**
     * Sprite id to pool index, or -1 when free: ids 0..99 are scene entries whose state lives in
     * sceneData, ids 100..129 are temporary sprites handed out by allocSprite.
     */
    static short[] spriteIndex;
    public static short activeCount = 0;
    /**
     * Set by releaseSprite when it moves the last active sprite into a freed slot; updateSprites
     * reads and clears it to revisit that slot.
     */
    public static boolean reordered = false;
    /**
     * Four shorts per scene entry (left, top, right, bottom), copied from bytes 10..17 of the
     * entry; entry i starts at i * 4.
     */
    static short[] sceneRects;
    /**
     * Big-endian end offsets of the archive's entries, four bytes each; valid only between
     * openResource and closeStream.
     */
    static byte[] indexTable;
    static int resourceCount = 0;
    static byte[] lzmaInput;
    static int lzmaInputLength;
    /**
     * Range coder interval width and code value, held as long so unsigned 32-bit values fit
     * without sign trouble.
     */
    static long rangeSize;
    static long rangeCode;
    /**
     * Set to 1 once decoding reads past the compressed input.
     */
    static int lzmaError;
    static byte[] outputBuf;
    static int lzmaPos;
    /**
     * Adaptive probabilities out of 2048 (1024 means one half); allocated only while decompress
     * runs.
     */
    private static short[] probs;
    static String[] strings;
    static String[] levelStrings;
    /**
     * Byte offset of each scene entry in sceneData; byte 4 of an entry holds the flags tested by
     * isNearFocus and isInteractive.
     */
    static int[] sceneOffsets;
    static byte[] sceneData;
    /**
     * Per location, bit n of tileBits marks image n as needed, and the same bit of tileValues
     * supplies the second argument of GameCanvas.ensureImage for it.
     */
    static long[] tileBits;
    static long[] tileValues;
    /**
     * Masks applied by the previous updateTiles; both start at 0, so the first call loads every
     * image the slot needs.
     */
    static long prevBits = 0;
    static long prevValues = 0;
    /**
     * Save record: byte 0 slot, bytes 1..18 three 6-byte records, 20 savedScreen, 21 checkpoint,
     * 22 written as 1, 23 score, and from 33 an 80-byte visited block per location.
     */
    static byte[] saveData;
    /**
     * Top-left of the 130x106 view in map pixels.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Image id of the current tileset; -1 until the first loadMap, so that load unloads nothing.
     */
    public static int mapId;
    /**
     * Map size in 8-pixel cells; mapTiles holds mapWidth * mapHeight bytes.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int gridWidth;
    public static int gridHeight;
    private static int tilesPerRow;
    /**
     * One byte per map cell: low seven bits pick the tile in the tileset, the high bit marks a
     * flipped draw.
     */
    public static byte[] mapTiles;
    /**
     * Two entries per collision grid cell: the low seven bits come from map data plus one, bit 7
     * is the mark set by markCell, and marked values are ORed in from bit 8 up.
     */
    public static short[] tileFlags;
    static int gridSize;
    /**
     * Inclusive range of map cells already drawn into frame; renderFrame draws only cells outside
     * it.
     */
    private static int viewLeftCell;
    private static int viewTopCell;
    private static int viewRightCell;
    private static int viewBottomCell;
    /**
     * Wrapping buffer of 18x15 cells: map cell (col,row) sits at (col % 18 * 8, row % 15 * 8), and
     * the 130x106 view is copied out of it in up to four pieces.
     */
    public static Image frame;
    public static Graphics frameGraphics;
    static PlayerState focus;
    /**
     * Camera limits set by initMapGrid; maxima are map pixel size minus the view size.
     */
    static int maxCameraX;
    static int minCameraX;
    static int maxCameraY;
    static int minCameraY;
    /**
     * Camera anchor in 64ths of the view; 32 centres the focus.
     */
    public static byte focusOffsetX = 32;
    public static byte focusOffsetY = 32;

    /** Creates the bounded sprite stores and offscreen frame buffer. */
    public GameMap() {
        // Creates all 30 sprites up front so allocation never constructs objects.
        sprites = new PlayerState[30];
        for (int i = 0; i < 30; i++) {
            sprites[i] = new PlayerState();
            sprites[i].reset();
        }
        sortedSprites = new PlayerState[30];
        // 100 scene ids plus 30 temporary ids; resetPool fills it with -1, and the free-id search
        // in allocSprite looks for -1.
        spriteIndex = new short[130];
        frame = Image.createImage(144, 120);
        frameGraphics = frame.getGraphics();
        mapId = -1;
    }

    /** Activates a temporary or persistent sprite. */
    public static PlayerState allocSprite(int sceneId, boolean loadState) {
        // Returns null once all 30 slots are active.
        if (activeCount < 30) {
            PlayerState sprite = sprites[activeCount];
            sprite.poolIndex = activeCount;
            // Temporary path: claims the first free id in 100..129 and treats sceneId as the type
            // passed to setType.
            if (!loadState) {
                for(int i = 100; i < 130; i++)
                    if(spriteIndex[i] == -1) {
                        sprite.spriteId = i;
                        spriteIndex[i] = activeCount;
                        break;
                    }
                sprite.setType(sceneId);
            } else {
                // Persistent path: the id is the scene index and the sprite's state is read from
                // that entry in sceneData.
                sprite.spriteId = sceneId;
                spriteIndex[sceneId] = activeCount;
                sprite.readState(sceneData, sceneOffsets[sceneId]);
                // ORs 8 into the entry's flag byte at offset 4.
                sceneData[sceneOffsets[sceneId] + 4] |= 8;
            }
            activeCount++;
            sprite.spawn();
            return sprite;
        }
        return null;
    }

    /** Returns a sprite to the pool and optionally persists scene state. */
    public static void releaseSprite(PlayerState sprite, boolean persist) {
        int index = sprite.spriteId;
        int pool;
        spriteIndex[index] = -1;
        // Only scene ids (below 100) have a sceneData entry to write back to.
        if (persist && index < 100) {
            sprite.writeState(sceneData, sceneOffsets[index]);
        }
        activeCount--;
        pool = activeCount;
        // Keeps active sprites packed: with 5 active and pool index 1 released, activeCount drops
        // to 4, the sprite at 4 moves to 1 with its spriteIndex updated, and the released sprite
        // goes to slot 4.
        if (sprite.poolIndex != pool) {
            reordered = true;
            short freed = sprite.poolIndex;
            // A moved sprite with a negative id has no spriteIndex entry to update.
            if (sprites[pool].spriteId >= 0) {
                spriteIndex[sprites[pool].spriteId] = freed;
            }
            sprites[freed] = sprites[pool];
            sprites[freed].poolIndex = freed;
            sprites[pool] = sprite;
        }
        sprite.reset();
    }

    /** Clears all sprite slots and scene indexes. */
    static void resetPool() {
        for (int i = 0; i < 30; i++) {
            sprites[i].reset();
        }
        for (int i = 0; i < 130; i++) {
            spriteIndex[i] = (short) -1;
        }
        activeCount = 0;
    }

    /** Returns the active sprite for one scene id, if present. */
    static PlayerState spriteAt(int sceneId) {
        // Negative ids give null; ids of 130 or more are outside spriteIndex.
        if (sceneId < 0) return null;
        // Maps id to pool slot through spriteIndex; -1 means not active.
        if (spriteIndex[sceneId] >= 0) return sprites[spriteIndex[sceneId]];
        return null;
    }

    /** Tests flag bit 2 in one scene entry. */
    static boolean isInteractive(int sceneId) {
        // isInteractive reads the same flag byte at offset 4 of the entry.
        return (sceneData[sceneOffsets[sceneId] + 4] & 2) != 0;
    }

    /** Tests whether a scene bounding box overlaps the visible area. */
    static boolean isNearFocus(int flags, int rectOffset) {
        // flags is the entry's signed flag byte: it needs 8 set and 2 clear, and 4 makes the entry
        // count as near with no box test.
        if ((flags & 8) == 0 || (flags & 2) != 0) return false;
        if ((flags & 4) != 0) return true;
        if (focus == null) return false;
        short left = sceneRects[rectOffset++];
        short top = sceneRects[rectOffset++];
        // Rejects boxes starting right of or below the view: with cameraX 100, a box whose left is
        // 231 fails because 230 < 231.
        if (cameraX + 130 < left || cameraY + 106 < top) return false;
        short right = sceneRects[rectOffset++];
        short bottom = sceneRects[rectOffset++];
        // Rejects boxes ending left of or above the view; only boxes overlapping the 130x106 view
        // pass.
        if (cameraX > right || cameraY > bottom) return false;
        return true;
    }

    /** Spawns nearby sprites, updates them, and re-centers the camera. */
    public static void updateSprites() {
        for (int i = 0; i < sceneCount; i++) {
            // Spawns each scene entry not yet active whose flags and box pass isNearFocus.
            if (spriteIndex[i] == -1 && isNearFocus(sceneData[sceneOffsets[i] + 4], i * 4)) {
                allocSprite(i, true);
            }
        }
        // activeCount is read each pass because updates may release sprites.
        for (int i = 0; i < activeCount; i++) {
            PlayerState sprite = sprites[i];
            sprite.update();
            sortedSprites[i] = sprite;
            // When any release happened during this update, slot i is visited again so the sprite
            // moved into it gets its update.
            if (reordered) {
                reordered = false;
                i = i - 1;
            }
        }
        // Smoothed, so the camera moves at most 8 pixels per axis per call.
        clampCamera(true);
    }

    /** Sorts active sprites for draw order and renders them. */
    public static void renderSprites() {
        // Keeps arraycopy and the loop from getting a negative count.
        if (activeCount < 0) activeCount = 0;
        System.arraycopy(sprites, 0, sortedSprites, 0, activeCount);
        // Ascending sortKey, so lower keys are drawn first and end up behind.
        sortSprites(0, activeCount - 1, sortedSprites);
        for (int i = 0; i < activeCount; i++) {
            sortedSprites[i].render(cameraX, cameraY);
        }
    }

    /** Opens the requested entry from a bundled archive. */
    static DataInputStream openResource(String pack, int index) throws Exception {
        // Archive layout: a 2-byte entry count, that many 4-byte end offsets, then the entries'
        // bytes back to back.
        DataInputStream stream = new DataInputStream(pack.getClass().getResourceAsStream(pack));
        resourceCount = GameCanvas.readUShort(stream);
        indexTable = new byte[resourceCount * 4];
        stream.readFully(indexTable, 0, resourceCount * 4);
        int start = 0;
        // An entry starts where the previous one ends; entry 0 starts at 0, and skip counts from
        // the end of the offset table.
        if(index > 0) start = readInt(indexTable, (index - 1) * 4);
        stream.skip(start);
        return stream;
    }

    /** Returns the byte length of one archive entry. */
    static int resourceSize(int index) {
        int start = 0;
        if(index > 0) start = readInt(indexTable, (index - 1) * 4);
        // With end offsets 100 and 250, entry 1 spans 250 - 100 = 150 bytes.
        return readInt(indexTable, index * 4) - start;
    }

    /** Closes an archive stream and releases its offset table. */
    static void closeStream(InputStream stream) throws Exception {
        stream.close();
        // resourceSize can no longer be used after this.
        indexTable = null;
        System.gc();
    }

    /** Sorts active sprites ascending by drawable depth. */
    public static void sortSprites(int start, int end, PlayerState[] values) {
        int split;
        // Quicksort with the last element as pivot; ranges of one or none are already sorted.
        if (end <= start) return;
        split = start - 1;
        int pivot = end;
        int pivotDepth = values[end].sortKey;
        while (true) {
            split++;
            // split stops at the first key not below the pivot key.
            if (values[split].sortKey < pivotDepth) continue;
            do {
                pivot--;
            } while (pivotDepth < values[pivot].sortKey && pivot != start);
            if (split >= pivot) break;
            PlayerState temp = values[split];
            values[split] = values[pivot];
            values[pivot] = temp;
        }
        // Puts the pivot key at split, then sorts the two sides around it.
        PlayerState temp = values[split];
        values[split] = values[end];
        values[end] = temp;
        sortSprites(start, split - 1, values);
        sortSprites(split + 1, end, values);
    }

    /** Reads a big-endian word from packed bytes. */
    static final int readInt(byte[] values, int offset) {
        // Each byte is masked because Java bytes are signed: bytes 00 00 01 2C give 300.
        return ((values[offset] & 0xFF) << 24)
            + ((values[offset + 1] & 0xFF) << 16)
            + (values[offset + 2] << 8 & 0xFF00)
            + (values[offset + 3] & 0xFF);
    }

    /** Reads a big-endian halfword from packed bytes. */
    static final int readShort(byte[] values, int offset) {
        // Unsigned, 0..65535.
        return (values[offset] << 8 & 0xFF00) + (values[offset + 1] & 0xFF);
    }

    /** Returns the next compressed byte, or 255 once the input is exhausted. */
    static int nextInputByte() {
        // Past the end it reports 255 and flags lzmaError; decoding carries on.
        if (lzmaPos == lzmaInputLength) {
            lzmaError = 1;
            return 255;
        }
        return lzmaInput[lzmaPos++] & 0xFF;
    }

    /** Starts the range decoder on a compressed buffer. */
    static void initRangeDecoder(byte[] input, int length) {
        lzmaInput = input;
        lzmaInputLength = length;
        lzmaPos = 0;
        lzmaError = 0;
        rangeCode = 0L;
        // Full 32-bit interval; the five primed bytes start with a zero byte in a standard LZMA
        // stream, keeping the code within 32 bits.
        rangeSize = 4294967295L;
        for (int i = 0; i < 5; i++) {
            rangeCode = rangeCode << 8 | nextInputByte();
        }
    }

    /** Decodes one bit with the adaptive probability at the given index. */
    static int decodeBit(int index) {
        long bound;
        // Splits the interval by the probability of a 0: with probability 1024 and full range,
        // bound is 0x1FFFFF * 1024.
        bound = (rangeSize >> 11) * probs[index];
        if (rangeCode < bound) {
            rangeSize = bound;
            int delta = 2048 - probs[index];
            // On a 0 the probability moves 1/32 of the way toward 2048.
            probs[index] += delta >> 5;
            // Renormalizes once the range drops below 2^24 by shifting in one input byte.
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | nextInputByte();
                rangeSize <<= 8;
            }
            return 0;
        } else {
            rangeSize -= bound;
            rangeCode -= bound;
            // On a 1 the probability drops by 1/32 of itself.
            probs[index] -= probs[index] >> 5;
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | nextInputByte();
                rangeSize <<= 8;
            }
            return 1;
        }
    }

    /** Decodes a literal guided by the byte at the last match distance. */
    static int decodeMatchedLiteral(int base, byte matchByte) {
        int symbol = 1;
        int bit;
        int matchBit;
        do {
            // Takes match byte bits from the top; the matched-literal tables sit 256 (bit 0) or
            // 512 (bit 1) past base.
            matchBit = matchByte >> 7 & 1;
            matchByte <<= 1;
            bit = decodeBit(base + (1 + matchBit << 8) + symbol);
            symbol = symbol << 1 | bit;
            // After the first bit that differs from the match byte, the rest uses the plain
            // literal table.
            if (matchBit != bit) {
                for (; symbol < 256; symbol = symbol << 1 | decodeBit(base + symbol)) ;
                return symbol;
            }
        } while (symbol < 256);
        // Result carries the leading 1, giving 256..511; callers mask it to a byte.
        return symbol;
    }

    /** Decodes a plain literal byte. */
    static int decodeLiteral(int base) {
        int symbol = 1;
        do {
            // Eight bits, most significant first, the tree index doubling each step.
            symbol = symbol << 1 | decodeBit(base + symbol);
        } while (symbol < 256);
        return symbol;
    }

    /** Decodes a most-significant-bit-first tree of the given depth. */
    static int decodeDirectBits(int base, int numBits) {
        int symbol = 1;
        for (int i = numBits; i > 0; i--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        // Drops the leading 1: three bits 1,0,1 go 1, 3, 6, 13, and 13 - 8 gives 5.
        return symbol - (1 << numBits);
    }

    /** Decodes a match length from the coder rooted at base. */
    static int decodeLength(int base, int posState) {
        int choice;
        // First choice bit: 0 selects the low coder, 8 probabilities per posState starting at base
        // + 2.
        choice = decodeBit(base + 0);
        if (choice == 0)
            return decodeDirectBits(base + 2 + (posState << 3), 3);
        choice = decodeBit(base + 1);
        // Second choice: 0 gives 8..15 from the mid coder at base + 130.
        if (choice == 0)
            return 8 + decodeDirectBits(base + 130 + (posState << 3), 3);
        // Otherwise 16..271 from the shared 8-bit high coder; callers add 2.
        return 16 + decodeDirectBits(base + 258, 8);
    }

    /** Decodes a least-significant-bit-first tree of the given depth. */
    static int decodeBitTree(int base, int numBits) {
        int index = 1;
        int result = 0;
        int bit;
        for (int i = 0; i < numBits; i++) {
            bit = decodeBit(base + index);
            index = (index << 1) + bit;
            // Bits arrive least significant first: 1 then 0 over two bits gives 1.
            result |= bit << i;
        }
        return result;
    }

    /** Decodes bits with fixed one-half probability. */
    static int decodeDirect(int numBits) {
        long range = rangeSize;
        long code = rangeCode;
        int result = 0;
        // Each bit halves the range and takes a 1 when the code is in the upper half; working on
        // locals, then storing back.
        for (int i = numBits; i > 0; i--) {
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = code << 8 | nextInputByte();
            }
        }
        rangeSize = range;
        rangeCode = code;
        return result;
    }

    /** Decodes an LZMA stream into outputBuf. */
    static void lzmaDecode(int probsBytes, int lc, int lp, int pb, byte[] input, int outSize) {
        int length = input.length;
        // 1846 fixed probabilities, then 768 per literal context; lc + lp bits select the context.
        int totalProbs = 1846 + (768 << lc + lp);
        short[] localProbs = probs;
        int state = 0;
        int prevWasMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        int spare = 0;
        // Returns without decoding when the buffer is too small for the tables.
        if (probsBytes < totalProbs * 2) return;
        // Every probability starts at one half.
        for (int i = 0; i < totalProbs; i++) {
            localProbs[i] = 1024;
        }
        initRangeDecoder(input, length);
        while (outPos < outSize) {
            int posState = outPos & posMask;
            // Match-or-literal bit, indexed by state (0..11) and position bits.
            int bit = decodeBit(0 + (state << 4) + posState);
            if (bit == 0) {
                // Literal context mixes low lp position bits with top lc bits of the previous
                // byte: lc 3, lp 0, prevByte 0xE5 gives context 7 and base 1846 + 768 * 7.
                int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 255) >> 8 - lc));
                // Literal after literal returns to state 0; other states step back toward it.
                if (state < 4)
                    state = 0;
                else if (state < 10)
                    state = state - 3;
                else
                    state = state - 6;
                // A literal right after a match is guided by the byte rep0 back.
                if (prevWasMatch != 0) {
                    int matchByte = outputBuf[outPos - rep0] & 255;
                    prevByte = decodeMatchedLiteral(literalBase, (byte) matchByte) & 255;
                    prevWasMatch = 0;
                } else {
                    prevByte = decodeLiteral(literalBase) & 255;
                }
                outputBuf[outPos++] = (byte) prevByte;
                continue;
            }
            int len;
            prevWasMatch = 1;
            // Repeat-match bit: 1 reuses a stored distance, 0 reads a new one.
            bit = decodeBit(192 + state);
            if (bit == 1) {
                bit = decodeBit(204 + state);
                if (bit == 0) {
                    // A 0 here copies one byte from rep0 with no length.
                    bit = decodeBit(240 + (state << 4) + posState);
                    if (bit == 0) {
                        if (state < 7)
                            state = 9;
                        else
                            state = 11;
                        prevByte = outputBuf[outPos - rep0] & 255;
                        outputBuf[outPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    int dist;
                    // Picks rep1, rep2 or rep3, moves it to rep0 and shifts the others down.
                    bit = decodeBit(216 + state);
                    if (bit == 0) {
                        dist = rep1;
                    } else {
                        bit = decodeBit(228 + state);
                        if (bit == 0) {
                            dist = rep2;
                        } else {
                            dist = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = dist;
                }
                // Repeat lengths use their own coder at 1332; states 8 and 11 mark a repeat.
                len = decodeLength(1332, posState);
                if (state < 7)
                    state = 8;
                else
                    state = 11;
            } else {
                // A new match pushes the old distances down a slot.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                if (state < 7)
                    state = 7;
                else
                    state = 10;
                len = decodeLength(818, posState);
                // Distance slot tree chosen by length, capped at 3, 64 probabilities per tree.
                int posSlot = decodeDirectBits(432 + ((len < 4 ? len : 3) << 6), 6);
                if (posSlot >= 4) {
                    // Slot 9 gives numBits 3 and base (2|1) << 3 = 24, so distance 24..31.
                    int numBits = (posSlot >> 1) - 1;
                    int base = (2 | posSlot & 1) << numBits;
                    if (posSlot < 14) {
                        rep0 = base + decodeBitTree(688 + base - posSlot - 1, numBits);
                    } else {
                        // Large distances use fixed-probability bits for the high part plus four
                        // tree-coded low bits at 802.
                        rep0 = base + (decodeDirect(numBits - 4) << 4) + decodeBitTree(802, 4);
                    }
                } else {
                    // Slots 0..3 are the distance itself.
                    rep0 = posSlot;
                }
                // Makes distances 1-based, so rep0 of 1 copies the previous byte.
                rep0++;
            }
            // Lengths start at 2.
            len += 2;
            do {
                prevByte = outputBuf[outPos - rep0] & 255;
                outputBuf[outPos++] = (byte) prevByte;
            } while (--len > 0 && outPos < outSize);
        }
    }

    /** Inflates an LZMA-compressed game resource. */
    public static void decompress(byte[] source) throws Exception {
        int lc = 0;
        // The 13-byte .lzma header: properties byte, 4 dictionary bytes (unused here), 8 size
        // bytes.
        byte[] header = new byte[13];
        byte[] payload = new byte[source.length - 13];
        System.arraycopy(source, 0, header, 0, 13);
        System.arraycopy(source, 13, payload, 0, payload.length);
        int[] props = new int[5];
        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 255;
        }
        int outSize = 0;
        for (int i = 0; i < 4; i++) {
            // Size is little-endian; only the low four of its eight bytes are read.
            outSize += (header[i + 5] & 255) << (i << 3);
        }
        int remaining = props[0];
        int pb = 0;
        // Properties byte is (pb * 5 + lp) * 9 + lc: 93 gives pb 2 (93 - 90 = 3), lp 0, lc 3.
        while (remaining >= 45) {
            pb++;
            remaining -= 45;
        }
        int lp = 0;
        while (remaining >= 9) {
            lp++;
            remaining -= 9;
        }
        lc = remaining;
        // For lc 3 and lp 0 that's 1846 + 6144 = 7990 probabilities.
        int probCount = 1846 + (768 << lc + lp);
        outputBuf = new byte[outSize];
        probs = new short[probCount];
        lzmaDecode(probCount * 2, lc, lp, pb, payload, outSize);
        // The result stays in outputBuf; the decoder's tables and input are released.
        probs = null;
        lzmaInput = null;
        header = null;
        payload = null;
        props = null;
        System.gc();
    }

    /** Loads the per-location image masks and the saved progress. */
    void loadTiles() throws Exception {
        InputStream stream = openResource("/add.bin", 0);
        // add.bin entry 0: a location count, then per location a pair count and pairs of
        // (animation index, value).
        int count = GameCanvas.readUByte(stream);
        tileBits = new long[count];
        tileValues = new long[count];
        // 33 header bytes plus 80 visited bytes per location; loadState may swap in the stored
        // record.
        saveData = new byte[80 * count + 33];
        slotValues = new int[3];
        // Runs after saveData and slotValues exist because it writes both.
        loadState();
        for (int i = 0; i < count; i++) {
            int n = GameCanvas.readUByte(stream);
            for (int j = 0; j < n; j++) {
                int animIndex = GameCanvas.readUByte(stream);
                // The animation's imageIndex picks the mask bit; Java masks long shifts to 0..63.
                int shift = anims[animIndex].imageIndex;
                long bit = 1L << shift;
                tileBits[i] = tileBits[i] | bit;
                int value = GameCanvas.readUByte(stream);
                // Value 1 also sets the bit in tileValues.
                if (value == 1) tileValues[i] = tileValues[i] | bit;
            }
        }
        closeStream(stream);
    }

    /** Loads and decompresses all shared animation frame sets. */
    void loadAnimations() throws Exception {
        DataInputStream stream = openResource("/anim.lz", 0);
        // resourceSize must be read before closeStream drops the table.
        byte[] packed = new byte[resourceSize(0)];
        stream.readFully(packed);
        closeStream(stream);
        decompress(packed);
        byte[] data = outputBuf;
        // Decompressed layout: a 2-byte count, then per frame set two skipped bytes and the data
        // SpriteFrames.load reads.
        int count = readShort(data, 0);
        anims = new SpriteFrames[count];
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 2, data.length - 2);
        InputStream dstream = new DataInputStream(byteStream);
        for (int i = 0; i < count; i++) {
            dstream.skip(2L);
            SpriteFrames frames = new SpriteFrames();
            anims[i] = frames;
            frames.load(dstream);
        }
        data = null;
        // Drops the decompressed buffer once parsed.
        outputBuf = null;
        dstream.close();
        byteStream.close();
    }

    /** Loads the shared string table and resets the image cache. */
    void loadStrings() throws Exception {
        InputStream stream = openResource("/str.bin", 0);
        // Clears the image cache, 21 rows.
        GameCanvas.imageCache = new Image[21][];
        int count = GameCanvas.readUByte(stream);
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            // Entry 0 holds the shared strings; location strings follow at slot + 1.
            strings[i] = GameCanvas.readUtfString(stream);
        }
        closeStream(stream);
    }

    /** Loads startup resources that do not depend on a selected level. */
    void loadAll() {
        try {
            // Order matters: loadTiles reads anims, which loadAnimations creates.
            loadStrings();
            loadAnimations();
            loadTiles();
            System.gc();
            GameCanvas.instance.loadSounds();
        } catch (Exception ex) {
        }
    }

    /** Reloads level-specific resources for the requested transition state. */
    void handleState(int state) {
        try {
            // Transition codes: 30 scene entries, 5 unload, 20 map, 25 location strings, 10 image
            // masks; other values do nothing, and an exception ends the step quietly.
            if (state == 30) {
                loadScene();
            } else if (state == 5) {
                PlayerState.suspended = false;
                unloadLevel();
            } else if (state == 20) {
                loadMap();
            } else if (state == 25) {
                loadLevelStrings();
            } else if (state == 10) {
                updateTiles();
            }
        } catch (Exception ex) {
        }
    }

    /** Releases level payloads before loading the next location. */
    void unloadLevel() {
        // Drops scene and map arrays so the next location's data can be allocated.
        sceneRects = null;
        sceneOffsets = null;
        sceneData = null;
        mapTiles = null;
        tileFlags = null;
        System.gc();
    }

    /** Unloads and loads images according to the masks of the current slot. */
    void updateTiles() {
        long base = tileValues[slot];
        long desired = tileBits[slot];
        long delta = prevBits ^ desired;
        long changed = prevValues ^ base;
        // Images dropped from the mask, or whose value bit changed, are unloaded, and newly needed
        // or changed ones loaded; a changed image is unloaded first and reloaded.
        long unload = delta & prevBits | changed;
        long load = delta & desired | changed;
        prevBits = desired;
        prevValues = base;
        // Bit i stands for image id i.
        for (int i = 0; i < 64; i++) {
            if ((unload & 1L) != 0L) GameCanvas.unloadImage(i);
            unload >>= 1;
        }
        for (int i = 0; i < 64; i++) {
            // The value bit for image i is passed as the load's second argument.
            if ((load & 1L) != 0L) GameCanvas.ensureImage(i, (int) base & 1);
            load >>= 1;
            base >>= 1;
        }
    }

    /** Loads tile data and collision grid for the selected location. */
    void loadMap() throws Exception {
        DataInputStream stream = openResource("/map.lz", slot);
        byte[] packed = new byte[resourceSize(slot)];
        stream.readFully(packed);
        closeStream(stream);
        decompress(packed);
        byte[] data = outputBuf;
        // Map layout: image id at byte 1, width at 3, height at 5, cells from byte 11, then four
        // skipped bytes, grid width and height, and collision bytes.
        int id = readShort(data, 1);
        // The old tileset is unloaded only when the id changes.
        if (mapId != id && mapId >= 0) GameCanvas.unloadImage(mapId);
        mapId = id;
        mapWidth = readShort(data, 3);
        mapHeight = readShort(data, 5);
        GameCanvas.ensureImage(mapId, 0);
        int offset = 11;
        int area = mapWidth * mapHeight;
        mapTiles = new byte[area];
        System.arraycopy(data, offset, mapTiles, 0, area);
        int end = offset + area;
        gridWidth = readShort(data, end + 4);
        gridHeight = readShort(data, end + 6);
        end += 8;
        // Reads gridWidth * gridHeight * 2 collision bytes after the grid size.
        initMapGrid(data, end);
        data = null;
        outputBuf = null;
        System.gc();
    }

    /** Loads the string table of the selected location. */
    void loadLevelStrings() throws Exception {
        // Entry slot + 1, since entry 0 holds the shared strings.
        InputStream stream = openResource("/str.bin", slot + 1);
        int count = GameCanvas.readUByte(stream);
        levelStrings = new String[count];
        for (int i = 0; i < count; i++) {
            levelStrings[i] = GameCanvas.readUtfString(stream);
        }
        closeStream(stream);
    }

    /** Loads scene entries and their bounding boxes for the selected location. */
    void loadScene() throws Exception {
        DataInputStream stream = openResource("/scn.bin", slot);
        sceneData = new byte[resourceSize(slot)];
        stream.readFully(sceneData);
        closeStream(stream);
        // Entry layout: a 2-byte length not counting itself, flags at byte 4, box at bytes 10..17.
        sceneCount = readShort(sceneData, 0);
        sceneOffsets = new int[sceneCount];
        int offset = 2;
        sceneRects = new short[sceneCount * 4];
        for (int i = 0; i < sceneCount; i++) {
            sceneOffsets[i] = offset;
            sceneRects[i * 4] = (short) readShort(sceneData, offset + 10);
            sceneRects[i * 4 + 1] = (short) readShort(sceneData, offset + 12);
            sceneRects[i * 4 + 2] = (short) readShort(sceneData, offset + 14);
            sceneRects[i * 4 + 3] = (short) readShort(sceneData, offset + 16);
            // Entry of length 20 at offset 2 puts the next at 24.
            offset += 2 + readShort(sceneData, offset);
        }
    }

    /** Saves persistent progress to the RMS slot. */
    void saveState() {
        try {
            // Opens or creates the store.
            RecordStore recordStore = RecordStore.openRecordStore("MM", true);
            saveData[0] = (byte) slot;
            for (int i = 0; i < 3; i++) {
                PlayerState sprite = PlayerState.slots.memberAt(i);
                if (sprite != null) {
                    // Each party member takes six bytes: saveY and saveWidth big-endian, then
                    // saveHeight and its label.
                    saveData[1 + i * 6] = (byte) (sprite.saveY >> 8);
                    saveData[2 + i * 6] = (byte) (sprite.saveY & 255);
                    saveData[3 + i * 6] = (byte) (sprite.saveWidth >> 8);
                    saveData[4 + i * 6] = (byte) (sprite.saveWidth & 255);
                    saveData[5 + i * 6] = sprite.saveHeight;
                    saveData[6 + i * 6] = PlayerState.savedLabels[i];
                } else {
                    // An empty member zeroes only its first four bytes.
                    saveData[1 + i * 6] = 0;
                    saveData[2 + i * 6] = 0;
                    saveData[3 + i * 6] = 0;
                    saveData[4 + i * 6] = 0;
                }
            }
            saveData[20] = PlayerState.savedScreen;
            saveData[21] = PlayerState.checkpoint;
            saveData[22] = 1;
            saveData[23] = (byte) PlayerState.score;
            for (int i = 0; i < 8; i++) ;
            // First save adds record 1; later saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }
            GameCanvas.premium = false;
            recordStore.closeRecordStore();
        } catch (Exception ex) {}
    }

    /** Loads persistent progress and derives the health limit from the slot. */
    void loadState() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("MM", true);
            // With no record, defaults stay and premium is set true.
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                GameCanvas.premium = true;
                return;
            }
            saveData = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            // Slot picks max health: 0 or 1 give 8, 2 or 3 give 10, others 12.
            slot = saveData[0];
            if(slot == 0 || slot == 1) PlayerState.maxHealth = 8;
            else if(slot == 2 || slot == 3) PlayerState.maxHealth = 10;
            else PlayerState.maxHealth = 12;
            // Member records are restored only when savedLabels exists.
            if (PlayerState.savedLabels != null) {
                for (int i = 0; i < 3; i++) {
                    PlayerState.savedYs[i] = ((saveData[1 + i * 6] & 255) << 8) + (saveData[2 + i * 6] & 255);
                    PlayerState.savedWidths[i] = ((saveData[3 + i * 6] & 255) << 8) + (saveData[4 + i * 6] & 255);
                    slotValues[i] = saveData[5 + i * 6];
                    PlayerState.savedLabels[i] = saveData[6 + i * 6];
                }
            }
            PlayerState.savedScreen = saveData[20];
            // Health refills to the maximum on load.
            PlayerState.health = PlayerState.maxHealth;
            PlayerState.checkpoint = saveData[21];
            PlayerState.score = saveData[23];
            for (int i = 0; i < 8; i++) ;
        } catch (Exception ex) {}
    }

    /** Marks a scene entry as visited for one location. */
    void setVisited(int sceneId, int levelId) {
        // -1 means the current location.
        if(levelId == -1) levelId = slot;
        // Slot 2, scene 5 gives byte 33 + 160 + 5 = 198.
        saveData[33 + (levelId * 80) + sceneId] = 1;
    }

    /** Tests the visited flag of a scene entry in the current location. */
    boolean isVisited(int sceneId) {
        return saveData[33 + (slot * 80) + sceneId] == 1;
    }

    /** Prepares camera movement limits and the current collision grid. */
    public static void initMapGrid(byte[] data, int offset) {
        // Tileset width in 8-pixel tiles, used by drawTiles to find a tile's source.
        tilesPerRow = GameCanvas.imageWidth(mapId) / 8;
        // A 40-cell-wide map is 320 pixels, so maxCameraX is 190.
        maxCameraX = (mapWidth * 8) - 130;
        minCameraX = 0;
        maxCameraY = (mapHeight * 8) - 106;
        minCameraY = 0;
        cameraX = 0;
        cameraY = 0;
        // Clearing focus makes renderFrame clear the screen until setFocus runs.
        focus = null;
        gridSize = gridWidth * gridHeight * 2;
        tileFlags = new short[gridSize];
        for (int i = 0; i < tileFlags.length; i++) {
            // Each signed byte plus one: -1 gives 0, 5 gives 6.
            tileFlags[i] = (short) (data[i + offset] + 1);
        }
    }

    /** Redraws newly visible map cells and copies the frame to the screen. */
    protected static void renderFrame() {
        // With the HUD shown, vertically wrapped copies shift 15 pixels.
        int offset = GameCanvas.hudVisible ? 15 : 0;
        if (focus == null) {
            GameCanvas.clearCanvas();
            return;
        }
        // Inclusive cells under the view; only new columns or rows get drawn.
        int left = cameraX >> 3;
        int top = cameraY >> 3;
        int right = (cameraX + 130) >> 3;
        int bottom = (cameraY + 106) >> 3;
        if (left != viewLeftCell || right != viewRightCell) {
            // Smoothed moves are at most 8 pixels, so usually one new column appears.
            if (right > viewRightCell) {
                drawTiles(viewRightCell + 1, top, right, bottom);
            } else if (left < viewLeftCell) {
                drawTiles(left, top, viewLeftCell - 1, bottom);
            }
            viewLeftCell = left;
            viewRightCell = right;
        }
        if (top != viewTopCell || bottom != viewBottomCell) {
            if (bottom > viewBottomCell) {
                drawTiles(left, viewBottomCell + 1, right, bottom);
            } else if (top < viewTopCell) {
                drawTiles(left, top, right, viewTopCell - 1);
            }
            viewTopCell = top;
            viewBottomCell = bottom;
        }
        if (PlayerState.suspended) {
            GameCanvas.clearCanvas();
            return;
        }
        // Position in the wrapping frame: cameraX 200 gives srcX 56 and endX 330 % 144 = 42, so it
        // wraps.
        int srcX = cameraX % 144;
        int srcY = cameraY % 120;
        int endX = (cameraX + 130) % 144;
        int endY = (cameraY + 106) % 120;
        boolean noWrapX = srcX < endX;
        boolean noWrapY = srcY < endY;
        if (noWrapX && noWrapY) {
            drawTileRegion(srcX, srcY, 130, 106, 0, 0);
        } else if (noWrapY) {
            // Split copy: 88 pixels from x 56, then 42 from x 0 placed at 88, filling 130.
            int firstWidth = 144 - srcX;
            drawTileRegion(srcX, srcY, firstWidth, 106, 0, 0);
            drawTileRegion(0, srcY, endX, 106, firstWidth, 0);
        } else if (noWrapX) {
            int firstHeight = 120 - srcY;
            drawTileRegion(srcX, srcY + offset, 130, firstHeight, 0, offset);
            drawTileRegion(srcX, 0 - offset, 130, endY, 0, firstHeight - offset);
        } else {
            int firstWidth = 144 - srcX;
            int firstHeight = 120 - srcY;
            drawTileRegion(srcX, srcY + offset, firstWidth, firstHeight, 0, offset);
            drawTileRegion(0, srcY + offset, endX, firstHeight, firstWidth, offset);
            drawTileRegion(srcX, 0 - offset, firstWidth, endY, 0, firstHeight - offset);
            drawTileRegion(0, 0 - offset, endX, endY, firstWidth, firstHeight - offset);
        }
    }

    /** Draws one inclusive range of map cells into the offscreen frame. */
    protected static void drawTiles(int left, int top, int right, int bottom) {
        int row = top;
        while (true) {
            if (row > bottom) {
                return;
            }
            int col = left;
            while (col <= right) {
                // Map coordinates wrap by modulo; frame positions wrap every 18 columns and 15
                // rows.
                int tile = mapTiles[row % mapHeight * mapWidth + col % mapWidth];
                int destX = col % 18 << 3;
                int destY = row % 15 << 3;
                int tileIndex = tile & 0x7F;
                boolean flipped = (tile & 0x80) != 0 ? true : false;
                int srcY = 0;
                // Transform from GameCanvas.keyStateCode for the flip bit; 0 means a plain draw.
                int transform = GameCanvas.keyStateCode(flipped, false);
                int srcX = tileIndex % tilesPerRow << 3;
                srcY = tileIndex / tilesPerRow << 3;
                // Clipping to the 8x8 cell lets the whole tileset be drawn offset so only one tile
                // lands.
                frameGraphics.setClip(destX, destY, 8, 8);
                if (transform == 0) {
                    GameCanvas.drawImageAt(mapId, destX - srcX, destY - srcY);
                } else {
                    GameCanvas.drawClippedIcon(mapId, srcX, srcY, transform, destX, destY);
                }
                col++;
            }
            row++;
        }
    }

    /** Copies one clipped region from the offscreen frame to the backbuffer. */
    protected static void drawTileRegion(int frameX, int frameY, int width, int height, int screenX, int screenY) {
        if (GameCanvas.screenGraphics != null) {
            GameCanvas.screenGraphics.setClip(screenX, screenY, width, height);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; the offset puts frame point (frameX,
            // frameY) at the clip's corner.
            GameCanvas.screenGraphics.drawImage(frame, screenX - frameX, screenY - frameY, 20);
        }
    }

    /** Places the camera using the follow target and optional smoothing. */
    static void clampCamera(boolean smoothing) {
        int targetX;
        int targetY;
        if (focus == null) {
            targetX = minCameraX;
            targetY = minCameraY;
        } else {
            // Positions are Q8 fixed point; with offset 32, 130 * 32 >> 6 = 65 puts the focus
            // mid-view.
            targetX = (focus.posX >> 8) - ((130 * focusOffsetX) >> 6);
            targetY = (focus.posY >> 8) - ((106 * focusOffsetY) >> 6);
        }
        if (smoothing) {
            // Smoothing limits each axis to 8 pixels per call.
            if (targetX < cameraX - 8) {
                targetX = cameraX - 8;
            } else if (targetX > cameraX + 8) {
                targetX = cameraX + 8;
            }
            if (targetY < cameraY - 8) {
                targetY = cameraY - 8;
            } else if (targetY > cameraY + 8) {
                targetY = cameraY + 8;
            }
        }
        // Limits are applied after smoothing, so the camera never leaves the map.
        if (targetX < minCameraX) {
            targetX = minCameraX;
        } else if (targetX > maxCameraX) {
            targetX = maxCameraX;
        }
        if (targetY < minCameraY) {
            targetY = minCameraY;
        } else if (targetY > maxCameraY) {
            targetY = maxCameraY;
        }
        cameraX = targetX;
        cameraY = targetY;
    }

    /** Selects the active camera focus and refreshes visible map cells. */
    public static void setFocus(PlayerState newFocus) {
        // Re-selecting the current focus keeps the camera as is.
        if (focus == newFocus) return;
        focus = newFocus;
        // Snaps without smoothing, then redraws every visible cell since frame holds stale
        // content.
        clampCamera(false);
        viewLeftCell = cameraX >> 3;
        viewTopCell = cameraY >> 3;
        viewRightCell = (cameraX + 130) >> 3;
        viewBottomCell = (cameraY + 106) >> 3;
        drawTiles(viewLeftCell, viewTopCell, viewRightCell, viewBottomCell);
    }

    /** Sets the camera anchor within the 130x106 play area. */
    public static void setFocusOffset(byte x, byte y) {
        focusOffsetX = x;
        focusOffsetY = y;
    }

    /** Tests whether a Q8 point is near the visible play area. */
    static boolean isInView(int q8x, int q8y, int margin) {
        int px = q8x >> 8;
        int py = q8y >> 8;
        // Point (200, 150) with camera (100, 100) and margin 0 is in view; the bottom edge gets 8
        // extra pixels.
        return py < cameraY + 106 + margin + 8
            && py >= cameraY - margin
            && px < cameraX + 130 + margin
            && px >= cameraX - margin;
    }

    /** True for kinds 1..8. */
    public static boolean isSmallKind(int kind) {
        return kind >= 1 && kind <= 8;
    }

    /** Returns the low seven bits of a tile value. */
    public static int maskTileIndex(int v) {
        // The -1 and +1 cancel, leaving v & 0x7f.
        return (v & 0x7f) - 1 + 1;
    }

    /** True for kinds 9..20. */
    public static boolean isLargeKind(int kind) {
        return kind >= 9 && kind <= 20;
    }

    /** Maps a cell to its slot in the collision grid. */
    public static int gridIndex(int x, int y) {
        int c = canonicalCell(x, y);
        int cx = c >> 16;
        int cy = c & 0xFFFF;
        // Six units per grid cell, two entries each: (8, 5) with any width gives (1 + 0) << 1 = 2.
        int index = cx / 6 + cy / 6 * gridWidth << 1;
        // The second entry is picked on the last row of a six-row span, so (8, 5) maps to 3.
        if (cy % 6 == 5) {
            index++;
        }
        return index;
    }

    /** Returns the collision flags at a cell, or 30 when out of range. */
    public static int tileFlagAt(int x, int y) {
        int idx = gridIndex(x, y);
        // 30 stands in for any cell outside the grid, including canonicalCell's -1, whose unpacked
        // y of 65535 lands past gridSize unless gridHeight exceeds 10922.
        return (idx < 0 || idx >= gridSize) ? 30 : tileFlags[idx];
    }

    /** Maps an arbitrary cell to its canonical 3-aligned address
        (high 16 bits x, low 16 bits y), or -1 if none fits. */
    public static int canonicalCell(int x, int y) {
        // Canonical cells have x % 3 and y % 3 both 2.
        if (x % 3 == 2 && x % 3 == y % 3) {
            return (x << 16) + y;
        }
        int result;
        if (x % 3 == 0) {
            // (3, 2) moves to (5, 2) since 5 % 3 matches 2 % 3.
            if ((x + 2) % 3 == y % 3) {
                result = ((x + 2) << 16) + y;
            } else {
                result = ((x - 1) << 16) + ((x - 1) % 3 == (y + 1) % 3 ? (y + 1) : (y - 1));
            }
        } else if (x % 3 == 1) {
            // (4, 5) moves to (2, 5).
            if ((x - 2) % 3 == y % 3) {
                result = ((x - 2) << 16) + y;
            } else {
                result = ((x + 1) << 16) + ((x + 1) % 3 == (y + 1) % 3 ? (y + 1) : (y - 1));
            }
        } else {
            // (5, 3) becomes (5, 5) since 5 % 3 is 2.
            result = (x << 16) + (x % 3 == y % 3 ? y : (x % 3 == (y - 2) % 3 ? (y - 2) : (y + 2)));
        }
        // Negative x never passes, since Java's remainder is then negative.
        boolean valid = ((result >> 16) % 3) == 2 && ((result >> 16) % 3) == ((result & 65535) % 3);
        return valid ? result : -1;
    }

    /** Snaps a pixel position to its packed cell address, or -1 when
        the shifted position is negative. */
    public static int cellFromPixel(int x, int y) {
        int c = -1;
        // Shift binds looser than +, so this tests |dx| + |dy| <= 1 from the nearest even centre:
        // (6, 3) is on centre and gives (2, 2).
        if (Math.abs(x - (((x & 0xfffc) + 2))) + Math.abs(y - (((y & 0xfffe) + 1)) << 1) <= 2) {
            c = (((x >> 2) << 1) << 16) + (((y >> 1) << 1));
            return c;
        }
        x -= 2;
        y -= 1;
        // Falls back to the odd lattice offset by (2, 1); below zero there is none.
        if (x < 0 || y < 0) {
            return c;
        }
        // (4, 2) fails the first test and becomes (1, 1).
        c = ((1 + ((x >> 2) << 1)) << 16) + (1 + (((y >> 1) << 1)));
        return c;
    }

    /** Packs a cell position into the pixel-centre pair encoding
        without snapping to a canonical address. */
    public static int packCell(int x, int y) {
        // Gives (2x + 2, y + 1): (3, 4) packs to (8, 5).
        return (((((x << 2) >> 1) + 2) << 16) + ((y << 1 >> 1) + 1));
    }

    /** Steps three units on each axis from the canonical cell; bit 1 of d
        selects the negative x step, bit 8 the negative y step. */
    public static int offsetCell(int x, int y, int d) {
        // The step starts from canonicalCell; -1 is not checked.
        int c = canonicalCell(x, y);
        int cx = c >> 16;
        int cy = c & 0xFFFF;
        // d value 1 steps x by -3, otherwise +3; value 8 does the same for y.
        if ((d & 1) != 0) {
            cx -= 3;
        } else {
            cx += 3;
        }
        if ((d & 8) != 0) {
            cy -= 3;
        } else {
            cy += 3;
        }
        return (cx << 16) + (cy);
    }

    /** Same as offsetCell. */
    public static int offsetCellDirect(int x, int y, int d) {
        return offsetCell(x, y, d);
    }

    /** Marks the cells around (cx,cy) with a value; radius > 0 stamps a
        (2*radius+1)^2 block instead of a three-cell line. */
    public static void markArea(int cx, int cy, int value, int radius, int kind) {
        int rowX;
        int rowY;
        int step;
        int target;
        int inner;
        if (radius != 0) {
            step = -radius;
            while (step <= radius) {
                // Steps along one diagonal while inner crosses the other, giving (2 * radius +
                // 1)^2 cells spaced 3 apart.
                rowX = cx + step * 3;
                rowY = cy + step * 3;
                inner = -radius;
                while (inner <= radius) {
                    target = gridIndex(rowX - 3 * inner, rowY + 3 * inner);
                    if (target >= 0 && target < gridSize) {
                        // ORing means a cell marked twice holds both values' bits until cleared.
                        tileFlags[target] |= (value << 8) + (128);
                    }
                    ++inner;
                }
                ++step;
            }
            return;
        }
        // Kinds 9 and 6 mark the anti-diagonal line; others the main diagonal.
        if (kind == 9 || kind == 6) {
            markCell(cx, cy, value);
            markCell(cx + 3, cy - 3, value);
            markCell(cx - 3, cy + 3, value);
        } else {
            markCell(cx, cy, value);
            markCell(cx + 3, cy + 3, value);
            markCell(cx - 3, cy - 3, value);
        }
    }

    /** Marks one cell with a value. */
    public static void markCell(int x, int y, int value) {
        int target = gridIndex(x, y);
        // Cells outside the grid are skipped.
        if (target < 0 || target >= gridSize) return;
        tileFlags[target] |= (value << 8) + (128);
    }

    /** Clears the marks around (cx,cy); radius > 0 clears a
        (2*radius+1)^2 block instead of a three-cell line. */
    public static void clearArea(int cx, int cy, int radius, int kind) {
        int rowX;
        int rowY;
        int step;
        int target;
        int inner;
        if (radius != 0) {
            step = -radius;
            while (step <= radius) {
                rowX = cx + step * 3;
                rowY = cy + step * 3;
                inner = -radius;
                while (inner <= radius) {
                    target = gridIndex(rowX - 3 * inner, rowY + 3 * inner);
                    if (target >= 0 && target < gridSize) {
                        // Clears the mark and every stored value, keeping only the low seven bits
                        // from map data.
                        tileFlags[target] &= 127;
                    }
                    ++inner;
                }
                ++step;
            }
            return;
        }
        // Must match the line markArea used for the same kind so the same cells are cleared.
        if (kind == 9 || kind == 6) {
            clearCell(cx, cy);
            clearCell(cx + 3, cy - 3);
            clearCell(cx - 3, cy + 3);
        } else {
            clearCell(cx, cy);
            clearCell(cx + 3, cy + 3);
            clearCell(cx - 3, cy - 3);
        }
    }

    /** Clears the mark on one cell. */
    public static void clearCell(int x, int y) {
        int target;
        target = gridIndex(x, y);
        if (target < 0 || target >= gridSize) return;
        // Same rule as clearArea for one cell.
        tileFlags[target] &= 127;
    }

}
