/*
 * Keeps the static state of one loaded stage: a pool of 15 reusable units, each unit's saved
 * record in entryData, the tile map and its wrapping draw buffer, the camera, and a grid of tile
 * flags. Loading has two parts. loadGameData runs once, then handleLoadStep runs steps 2 to 9 in
 * order: unload the old stage, read the map, load animations in four batches, read local strings,
 * then build the entries and the pool. Each frame, updateEntities ticks the units and moves the
 * camera, sortForRender orders them by depth, and renderView draws newly exposed tiles and copies
 * the view to the screen. Resource files share one chunk layout, read through chunkOffsets, which
 * openResourceStream, openByteStream, getChunkSize and closeStream all use.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class WorldMap {

    /**
     * Number of live units; they always occupy entityPool slots 0 to activeCount-1.
     */
    public static short activeCount = 0;
    /**
     * Set by releaseEntity when it moves a unit between slots; updateEntities reads and clears it.
     */
    public static boolean poolDirty = false;


    /**
     * End offsets of the open resource's chunks, as 4-byte big-endian values counted from the
     * first byte after the table. It is null after closeStream.
     */
    static byte[] chunkOffsets;
    public static int cameraX;
    public static int cameraY;
    public static int tileSheet;
    public static int mapWidth;
    public static int mapHeight;
    public static int overlayWidth;
    public static int overlayHeight;
    public static Image mapImage;
    public static Graphics mapGraphics;

    /**
     * Animations indexed by animation id, filled one at a time by loadSprite.
     */
    static Animation[] sprites;
    /**
     * Fixed set of 15 Unit objects. Units are reused rather than created, so a released unit is
     * parked after the live range.
     */
    static Unit[] entityPool;
    static Unit[] entitySortBuffer;
    static int entryCount;
    /**
     * Maps a unit tag (0 to 129) to its pool slot, or -1 when no live unit has that tag. Tags
     * below 100 are stage entry indices.
     */
    static short[] slotMap;
    static int tableCount;
    static String[] strings;
    static String[] localStrings;
    /**
     * Offset in entryData of each entry's 2-byte length field. That entry's flag byte sits 4 bytes
     * further on.
     */
    static int[] entryOffsets;
    /**
     * Stage records: a 2-byte entry count, then each entry as a 2-byte length followed by that
     * many bytes.
     */
    static byte[] entryData;
    static long changedBits;
    /**
     * One 64-bit set per level of the animation ids it needs. paletteMasks holds a parallel bit
     * chosen per id.
     */
    static long[] animMasks;
    static long[] paletteMasks;
    static long loadedMask;
    /**
     * Save record buffer. saveGame writes only bytes 0 to 6, and loadGame replaces the whole array
     * with the stored record.
     */
    static byte[] saveData;
    /**
     * Number of 8-pixel tiles across one row of the tile sheet, used to find a tile's position in
     * the sheet.
     */
    private static int tilesPerRow;
    public static int levelIndex;
    public static byte[] mapTiles;
    /**
     * Two shorts per overlay cell. Each holds the overlay byte plus one, and setFlagAt ORs in a
     * marker bit 128 and a flag value shifted left by 8.
     */
    public static short[] tileFlags;
    static int tileFlagCount;
    /**
     * Tile rectangle, inclusive, already drawn into mapImage. renderView only draws tiles outside
     * it.
     */
    private static int loadLeft, loadTop, loadRight, loadBottom;

    static Unit focusEntity;
    static int maxX, minX;
    static int maxY, minY;
    /**
     * Position of the focus unit in the view, in 64ths of the view size; 32 on both axes keeps it
     * centred.
     */
    public static byte cameraOffsetX = 32;
    public static byte cameraOffsetY = 32;

    /**
     * Takes the first free pool slot. With fromSave, tag is a stage entry index and the unit loads
     * that entry's saved state. Otherwise tag is passed to setKind, and the unit gets the first
     * free dynamic tag.
     */
    public static final Unit acquireEntity(int tag, boolean fromSave) {
        if (activeCount < 15) {
            Unit e;
            (e = entityPool[activeCount]).poolSlot = activeCount;
            if (!fromSave) {
                int index;
                // dynamic entities use the free slots 100..129
                for (index = 100; index < 130; ++index) {
                    if (slotMap[index] == -1) {
                        e.tag = index;
                        slotMap[index] = activeCount;
                        break;
                    }
                }
                e.setKind(tag);
            } else {
                e.tag = tag;
                slotMap[tag] = activeCount;
                e.readState(entryData, entryOffsets[tag]);
                // Marks the entry as currently held by a live unit, after its state has been read.
                entryData[entryOffsets[tag] + 4] |= 8;
            }
            ++activeCount;
            e.onEnter();
            return e;
        }
        // Returns null once all 15 slots are live, so callers must check for null.
        return null;
    }

    /**
     * Frees a unit by swap-remove: the last live unit moves into the freed slot, which keeps slots
     * 0 to activeCount-1 packed. With save set, an entry-backed unit writes its state back first.
     * Example: with 5 live units, releasing slot 1 moves the unit in slot 4 to slot 1, and
     * activeCount becomes 4.
     */
    public static final void releaseEntity(Unit e, boolean save) {
        int tag = e.tag;
        slotMap[tag] = -1;
        // Dynamic tags (100 and up) have no entry record to write to.
        if (save && tag < 100) {
            e.writeState(entryData, entryOffsets[tag]);
        }
        --activeCount;
        if (e.poolSlot != activeCount) {
            // move the last active entity into the freed pool slot
            poolDirty = true;
            final short slot = e.poolSlot;
            // Only a moved unit that has a tag gets its slotMap entry redirected to the new slot.
            if (entityPool[activeCount].tag >= 0) {
                slotMap[entityPool[activeCount].tag] = slot;
            }
            entityPool[slot] = entityPool[activeCount];
            entityPool[slot].poolSlot = slot;
            // The released object goes just past the live range, so the pool still holds 15
            // distinct units for later acquires.
            entityPool[activeCount] = e;
        }
        e.reset();
    }

    /**
     * Resets all 15 units and marks every tag free. Objects already handed out keep their
     * references, but they are no longer tracked.
     */
    static final void resetPool() {
        for (int i = 0; i < 15; ++i) {
            entityPool[i].reset();
        }
        slotMap = new short[130];
        for (int i = 0; i < 130; ++i) {
            slotMap[i] = -1;
        }
        activeCount = 0;
    }

    /**
     * Looks up a live unit by tag. A negative tag or a free tag gives null; the tag must be below
     * 130.
     */
    static final Unit getEntity(final int index) {
        if (index < 0) {
            return null;
        }
        if (slotMap[index] >= 0) {
            return entityPool[slotMap[index]];
        }
        return null;
    }

    static final boolean isEntryRemoved(final int entryIdx) {
        // Bit 2 of the flag byte, set through setAlive(false) when a unit is removed and saved.
        // Bit 4 marks entries for respawnFlagged, and bit 8 is set once an entry is loaded into a
        // live unit.
        return (entryData[entryOffsets[entryIdx] + 4] & 2) != 0x0;
    }

    /**
     * Brings back each entry that has the respawn bit and no live unit. If the pool fills up,
     * acquireEntity returns null for the remaining entries, and they stay absent.
     */
    static final void respawnFlagged() {
        for (int i = 0; i < entryCount; ++i) {
            if (slotMap[i] == -1 && (entryData[entryOffsets[i] + 4] & 4) != 0x0) {
                acquireEntity(i, true);
            }
        }
    }

    /**
     * Ticks live units in pool order, filling entitySortBuffer with them as it goes.
     */
    public static final void updateEntities() {
        for (int i = 0; i < activeCount; ++i) {
            final Unit e = entityPool[i];
            if (GameCanvas.showingMessage) {
                // While a message is showing, only units of kind 16 keep updating. While a dialog
                // is showing, none do, but all are still copied to the sort buffer.
                if (e.kind == 16) {
                    e.tick();
                }
            } else if (!GameCanvas.showingDialog) {
                e.tick();
            }
            entitySortBuffer[i] = e;
            // A release during tick() swapped another unit into slot i. Stepping i back makes
            // that unit get its update this frame too, instead of being skipped.
            if (poolDirty) {
                --i;
                poolDirty = false;
            }
        }
        // The camera follows only after every unit has moved this frame, and by at most 8 pixels
        // per axis.
        clampCamera(true);
    }

    /**
     * Rebuilds the draw order from the live units, then lets each one advance its frame relative
     * to the camera.
     */
    public static final void sortForRender() {
        if (activeCount < 0) {
            activeCount = 0;
        }
        System.arraycopy(entityPool, 0, entitySortBuffer, 0, activeCount);
        // Sorting puts smaller depthY first, so those units are drawn first.
        quickSort(0, activeCount - 1, entitySortBuffer);
        for (int i = 0; i < activeCount; ++i) {
            entitySortBuffer[i].stepFrame(cameraX, cameraY);
        }
    }

    // Reads the chunk offset table and positions the stream at the start of the given chunk.
    static final DataInputStream openResourceStream(final String res, final int chunk) throws Exception {
        final DataInputStream stream;
        // The stream starts with the chunk count as an unsigned short, then 4 bytes per chunk for
        // the offset table.
        tableCount = (stream = new DataInputStream(res.getClass().getResourceAsStream(res))).readUnsignedShort();
        chunkOffsets = new byte[tableCount * 4];
        stream.readFully(chunkOffsets, 0, tableCount * 4);
        int offset = 0;
        if (chunk > 0) {
            // Chunk n starts where chunk n-1 ends. Chunk 0 starts right after the table, which is
            // why offset stays 0 for it.
            offset = readInt(chunkOffsets, (chunk - 1) * 4);
        }
        stream.skip(offset);
        return stream;
    }

    /**
     * Same layout as openResourceStream, read from an array, so one chunk can itself hold a nested
     * chunk table.
     */
    static final DataInputStream openByteStream(final byte[] data, final int chunk) throws Exception {
        final DataInputStream stream;
        tableCount = (stream = new DataInputStream(new ByteArrayInputStream(data))).readUnsignedShort();
        chunkOffsets = new byte[tableCount * 4];
        stream.readFully(chunkOffsets, 0, tableCount * 4);
        int offset = 0;
        if (chunk > 0) {
            offset = readInt(chunkOffsets, (chunk - 1) * 4);
        }
        stream.skip(offset);
        return stream;
    }

    /**
     * Size is this chunk's end offset minus the previous one. Example: end offsets 40 and 100 give
     * chunk 1 a size of 60. It needs the table of the stream still open, so it must be called
     * before closeStream.
     */
    static final int getChunkSize(final int chunk) {
        int offset = 0;
        if (chunk > 0) {
            offset = readInt(chunkOffsets, (chunk - 1) * 4);
        }
        return readInt(chunkOffsets, chunk * 4) - offset;
    }

    /**
     * Dropping the table here means the next open must reload it before getChunkSize can work
     * again.
     */
    static final void closeStream(final DataInputStream stream) throws Exception {
        stream.close();
        chunkOffsets = null;
    }

    // Sorts entities by depth so they are drawn back to front.
    public static final void quickSort(final int left, final int right, final Unit[] arr) {
        // Partitions around the depthY of the last element. i moves right past smaller depths, and
        // j moves left past larger ones but never below left.
        if (right <= left) {
            return;
        }
        int i = left - 1;
        int j = right;
        final int pivot = arr[right].depthY;
        while (true) {
            ++i;
            if (arr[i].depthY < pivot) {
                continue;
            }
            do {
                --j;
            } while (pivot < arr[j].depthY && j != left);
            if (i >= j) {
                break;
            }
            final Unit tmp = arr[i];
            arr[i] = arr[j];
            arr[j] = tmp;
        }
        // Puts the pivot between the two partitions, then sorts each side, leaving the pivot out.
        final Unit tmp = arr[i];
        arr[i] = arr[right];
        arr[right] = tmp;
        quickSort(left, i - 1, arr);
        quickSort(i + 1, right, arr);
    }

    /**
     * Big-endian 32-bit read; bytes 00 00 01 2C give 300.
     */
    static final int readInt(final byte[] data, final int offset) {
        return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16) + ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
    }

    /**
     * Big-endian unsigned 16-bit read; bytes 01 02 give 258.
     */
    static final int readUnsignedShort(final byte[] data, final int offset) {
        return ((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF);
    }

    /**
     * Loads data shared by all levels: global strings from chunk 0 of "/s", then the per-level
     * animation masks from chunk 1 of "/o". Any exception stops the loading silently, and later
     * fields stay unset.
     */
    static final void loadGameData() {
        try {
            DataInputStream stream = openResourceStream("/s", 0);
            GameCanvas.images = new short[17][];
            strings = new String[stream.readUnsignedByte()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = stream.readUTF();
            }
            closeStream(stream);
            sprites = new Animation[35];
            stream = openResourceStream("/o", 1);
            final byte[] mainData = new byte[getChunkSize(1)];
            stream.readFully(mainData);
            closeStream(stream);
            final DataInputStream dis = openByteStream(mainData, 0);
            // Layout: a level count, then for each level a pair count, then pairs of an animation
            // bit index and a palette flag, where 1 sets the palette bit.
            animMasks = new long[dis.readUnsignedByte()];
            paletteMasks = new long[animMasks.length];
            saveData = new byte[animMasks.length * 6 + 2];
            for (int i = 0; i < animMasks.length; ++i) {
                final int count = dis.readUnsignedByte();
                for (int j = 0; j < count; ++j) {
                    final long bit = 1L << dis.readUnsignedByte();
                    animMasks[i] |= bit;
                    if (dis.readUnsignedByte() == 1) {
                        paletteMasks[i] |= bit;
                    }
                }
            }
            closeStream(dis);
            GameCanvas.loadSounds();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads one animation from "/a". Each record has a 2-byte length in front, so earlier records
     * are skipped by their length. Example: for id 2, two records are skipped. Failures leave
     * sprites[id] unset.
     */
    static final void loadSprite(final int id) {
        try {
            DataInputStream stream;
            (stream = openResourceStream("/a", 0)).readUnsignedShort();
            for (int i = 0; i < id; ++i) {
                stream.skipBytes(stream.readUnsignedShort());
            }
            stream.skipBytes(2);
            sprites[id] = new Animation();
            sprites[id].read(stream);
            closeStream(stream);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs one numbered stage-load step, and only while GameCanvas.state is 1. Other step numbers
     * do nothing. Exceptions end the step silently.
     */
    static final void handleLoadStep(final int step) {
        try {
            if (GameCanvas.state != 1) {
                return;
            }
            switch (step) {
                case 2: {
                    Unit.unlit = false;
                    unloadStage();
                    break;
                }
                case 3: {
                    final DataInputStream stream;
                    (stream = openResourceStream("/m", levelIndex)).skip(1L);
                    tileSheet = stream.readUnsignedShort();
                    mapWidth = stream.readUnsignedShort();
                    mapHeight = stream.readUnsignedShort();
                    stream.skip(4L);
                    mapTiles = new byte[mapWidth * mapHeight];
                    stream.readFully(mapTiles);
                    GameCanvas.loadSprite(tileSheet, 0);
                    stream.skip(4L);
                    overlayWidth = stream.readUnsignedShort();
                    overlayHeight = stream.readUnsignedShort();
                    final byte[] overlay = new byte[overlayWidth * overlayHeight * 2];
                    stream.readFully(overlay);
                    tilesPerRow = GameCanvas.getSpriteWidth(tileSheet) / 8;
                    // The view is 128x104 pixels and tiles are 8 pixels, so a 40-tile-wide map
                    // lets cameraX run from 0 to 192.
                    maxX = mapWidth * 8 - 128;
                    minY = (minX = 0);
                    maxY = mapHeight * 8 - 104;
                    cameraY = 0;
                    cameraX = 0;
                    focusEntity = null;
                    tileFlagCount = overlayWidth * overlayHeight * 2;
                    tileFlags = new short[tileFlagCount];
                    for (int i = 0; i < tileFlags.length; ++i) {
                        // Overlay bytes are signed, so a stored -1 becomes flag value 0.
                        tileFlags[i] = (short) (overlay[i] + 1);
                    }
                    closeStream(stream);
                    break;
                }
                case 4: {
                    loadedMask = 0L;
                    final long targetMask = animMasks[levelIndex];
                    final long paletteBits = paletteMasks[levelIndex];
                    // loadedMask was just zeroed, so every bit of this level's mask counts as
                    // changed. Steps 5 to 7 keep shifting this same changedBits, so steps 4 to 7
                    // must run in order. Step 4 consumes bits 0-7, then 8-15, 16-23 and 24-63.
                    changedBits = ((loadedMask ^ targetMask) & targetMask);
                    for (int i = 0; i < 8; ++i) {
                        if ((changedBits & 1L) != 0x0L) {
                            loadSprite(i);
                            final int v;
                            // Set bit i loads animation i. The image palette comes from the
                            // palette-mask bit at that animation's spriteId, not at i. Any set bit
                            // needs a matching index in the 35-entry sprites array.
                            GameCanvas.loadSprite(v = sprites[i].spriteId, (int) (paletteBits >> v & 1L));
                        }
                        changedBits >>= 1;
                    }
                    loadedMask = targetMask;
                    break;
                }
                case 5: {
                    final long targetMask = animMasks[levelIndex];
                    final long paletteBits = paletteMasks[levelIndex];
                    for (int i = 8; i < 16; ++i) {
                        if ((changedBits & 1L) != 0x0L) {
                            loadSprite(i);
                            final int v;
                            GameCanvas.loadSprite(v = sprites[i].spriteId, (int) (paletteBits >> v & 1L));
                        }
                        changedBits >>= 1;
                    }
                    loadedMask = targetMask;
                    break;
                }
                case 6: {
                    final long targetMask = animMasks[levelIndex];
                    final long paletteBits = paletteMasks[levelIndex];
                    for (int i = 16; i < 24; ++i) {
                        if ((changedBits & 1L) != 0x0L) {
                            loadSprite(i);
                            final int v;
                            GameCanvas.loadSprite(v = sprites[i].spriteId, (int) (paletteBits >> v & 1L));
                        }
                        changedBits >>= 1;
                    }
                    loadedMask = targetMask;
                    break;
                }
                case 7: {
                    final long targetMask = animMasks[levelIndex];
                    final long paletteBits = paletteMasks[levelIndex];
                    for (int i = 24; i < 64; ++i) {
                        if ((changedBits & 1L) != 0x0L) {
                            loadSprite(i);
                            final int v;
                            GameCanvas.loadSprite(v = sprites[i].spriteId, (int) (paletteBits >> v & 1L));
                        }
                        changedBits >>= 1;
                    }
                    loadedMask = targetMask;
                    break;
                }
                case 8: {
                    DataInputStream stream;
                    // Chunk 0 of "/s" holds the global strings, so level n's strings are in chunk
                    // n+1.
                    localStrings = new String[(stream = openResourceStream("/s", 1 + levelIndex)).readUnsignedByte()];
                    for (int i = 0; i < localStrings.length; ++i) {
                        localStrings[i] = stream.readUTF();
                    }
                    closeStream(stream);
                    break;
                }
                case 9: {
                    // Chunk 0 of "/o" is itself a chunk file with one chunk of entry records per
                    // level.
                    DataInputStream stream = openResourceStream("/o", 0);
                    final byte[] mainData = new byte[getChunkSize(0)];
                    stream.readFully(mainData);
                    closeStream(stream);
                    stream = openByteStream(mainData, levelIndex);
                    entryData = new byte[getChunkSize(levelIndex)];
                    stream.readFully(entryData);
                    closeStream(stream);
                    entryCount = readUnsignedShort(entryData, 0);
                    entryOffsets = new int[entryCount];
                    int offset = 2;
                    // Each step moves past the 2-byte length plus the payload. Example: lengths 10
                    // and 6 give offsets 2 and 14.
                    for (int i = 0; i < entryCount; ++i) {
                        entryOffsets[i] = offset;
                        offset += 2 + readUnsignedShort(entryData, offset);
                    }
                    if (entityPool != null) {
                        resetPool();
                    }
                    // A new pool is created for each stage, after the previous references are
                    // dropped.
                    entityPool = new Unit[15];
                    for (int i = 0; i < 15; ++i) {
                        entityPool[i] = new Unit();
                        entityPool[i].reset();
                    }
                    entitySortBuffer = new Unit[15];
                    createMapBuffer();
                    break;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Drops references held by the current stage so the next stage can allocate its own. It runs
     * as load step 2.
     */
    static final void unloadStage() {
        entryOffsets = null;
        slotMap = null;
        entryData = null;
        localStrings = null;
        mapTiles = null;
        tileFlags = null;
        mapImage = null;
        mapGraphics = null;
        GameCanvas.directGraphics = null;
        // images[8] and animations 11, 18 and 27 survive a stage change.
        for (int i = 0; i < 16; ++i) {
            if (i != 8) {
                GameCanvas.images[i] = null;
            }
        }
        for (int i = 0; i < 34; ++i) {
            if (sprites[i] != null && i != 27 && i != 11 && i != 18) {
                sprites[i].regionCoords = null;
                sprites[i].hitbox = null;
                sprites[i].frameCommands = null;
                sprites[i].frameTimes = null;
                sprites[i].frameCounts = null;
                sprites[i].motionMask = null;
                sprites[i].motion = null;
                sprites[i] = null;
            }
        }
        for (int i = 0; i < 15; ++i) {
            if (entityPool != null) {
                entityPool[i].args = null;
                entityPool[i] = null;
            }
        }
        entityPool = null;
        // Requests a collection before the following steps allocate the new stage's data.
        System.gc();
    }

    /**
     * Writes record 1 of the record store: level, energy, selected kind and four item counts, one
     * byte each. Errors are ignored.
     */
    static final void saveGame() {
        try {
            final RecordStore rs = RecordStore.openRecordStore("MM", true);
            saveData[0] = (byte) levelIndex;
            saveData[1] = Unit.leader.energy;
            saveData[2] = Unit.selectedKind;
            for (int i = 0; i < 4; ++i) {
                saveData[3 + i] = (byte) Unit.itemCounts[i];
            }
            // The first save adds the record, which becomes id 1. Later saves overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(saveData, 0, saveData.length);
            } else {
                rs.setRecord(1, saveData, 0, saveData.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads record 1 back into the level and unit fields. The bytes are signed, so stored values
     * above 127 come back negative. If the read fails, the fields keep their previous values.
     */
    static final void loadGame() {
        try {
            RecordStore rs = null;
            saveData = (rs = RecordStore.openRecordStore("MM", true)).getRecord(1);
            rs.closeRecordStore();
            levelIndex = saveData[0];
            Unit.stance = saveData[1];
            Unit.selectedKind = saveData[2];
            for (int i = 0; i < 4; ++i) {
                Unit.itemCounts[i] = saveData[3 + i];
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opening with create set makes an empty store when none exists, which then reports no
     * records.
     */
    static final boolean hasSave() {
        try {
            RecordStore rs = null;
            final int n = (rs = RecordStore.openRecordStore("MM", true)).getNumRecords();
            rs.closeRecordStore();
            return n != 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 136x112 pixels is 17x14 tiles, exactly the inclusive tile range a 128x104 view can touch
     * when it is not aligned to tiles.
     */
    public static final void createMapBuffer() {
        mapImage = Image.createImage(136, 112);
        mapGraphics = mapImage.getGraphics();
        GameCanvas.setDirectTarget(mapGraphics);
    }

    /**
     * Keeps mapImage as a wrapping tile buffer. Only the tile strips the camera has newly exposed
     * are drawn. Then the visible 128x104 window is copied to the screen.
     */
    protected static final void renderView() {
        if (focusEntity == null) {
            GameCanvas.clearScreen();
            return;
        }
        final int left = cameraX >> 3;
        final int top = cameraY >> 3;
        final int right = cameraX + 128 >> 3;
        final int bottom = cameraY + 104 >> 3;
        // Horizontal strips come first. The vertical strip then uses the updated left and right,
        // so it spans the new width.
        if (left != loadLeft || right != loadRight) {
            if (right > loadRight) {
                drawTiles(loadRight + 1, top, right, bottom);
            } else if (left < loadLeft) {
                drawTiles(left, top, loadLeft - 1, bottom);
            }
            loadLeft = left;
            loadRight = right;
        }
        if (top != loadTop || bottom != loadBottom) {
            if (bottom > loadBottom) {
                drawTiles(left, loadBottom + 1, right, bottom);
            } else if (top < loadTop) {
                drawTiles(left, top, right, loadTop - 1);
            }
            loadTop = top;
            loadBottom = bottom;
        }
        // The buffer is still brought up to date while unlit, so it is correct when drawing
        // resumes.
        if (Unit.unlit) {
            GameCanvas.clearScreen();
            return;
        }
        // the map buffer wraps around, so the view is copied in up to four parts
        final int srcX = cameraX % 136;
        final int srcY = cameraY % 112;
        final int srcEndX = (cameraX + 128) % 136;
        final int srcEndY = (cameraY + 104) % 112;
        final boolean fitsX = srcX < srcEndX;
        final boolean fitsY = srcY < srcEndY;
        int splitX;
        int splitY;
        if (fitsX && fitsY) {
            drawMapBuffer(srcX, srcY, 128, 104, 0, 0);
        } else if (fitsY) {
            // Example: cameraX 100 gives srcX 100 and srcEndX 92. Buffer columns 100 to 135 go to
            // screen x 0 to 35, and columns 0 to 91 go to screen x 36 to 127.
            splitX = 136 - srcX;
            drawMapBuffer(srcX, srcY, splitX, 104, 0, 0);
            drawMapBuffer(0, srcY, srcEndX, 104, splitX, 0);
        } else if (fitsX) {
            splitY = 112 - srcY;
            drawMapBuffer(srcX, srcY, 128, splitY, 0, 0);
            drawMapBuffer(srcX, 0, 128, srcEndY, 0, splitY);
        } else {
            splitX = 136 - srcX;
            splitY = 112 - srcY;
            drawMapBuffer(srcX, srcY, splitX, splitY, 0, 0);
            drawMapBuffer(0, srcY, srcEndX, splitY, splitX, 0);
            drawMapBuffer(srcX, 0, splitX, srcEndY, 0, splitY);
            drawMapBuffer(0, 0, srcEndX, srcEndY, splitX, splitY);
        }
    }

    /**
     * Draws map tiles over an inclusive tile range into mapImage. Map coordinates wrap by map
     * size, and buffer positions wrap by 17 columns and 14 rows.
     */
    protected static final void drawTiles(final int startX, final int startY, final int endX, final int endY) {
        for (int ty = startY; ty <= endY; ++ty) {
            for (int tx = startX; tx <= endX; ++tx) {
                final byte val = mapTiles[ty % mapHeight * mapWidth + tx % mapWidth];
                final int sx = (tx % 17 << 3);
                final int sy = (ty % 14 << 3);
                // The low 7 bits choose the tile in the sheet, and the high bit is passed to
                // getFlipFlags.
                final int tile = val & 0x7F;
                final int flags = GameCanvas.getFlipFlags((val & 0x80) != 0x0, false);
                // Example: with 16 tiles per row, tile 37 sits at sheet pixel (40, 16).
                final int spx = tile % tilesPerRow << 3;
                final int spy = tile / tilesPerRow << 3;
                // The 8x8 clip lets the whole sheet be drawn shifted, so that only the chosen tile
                // shows.
                mapGraphics.setClip(sx, sy, 8, 8);
                if (flags == 0) {
                    GameCanvas.drawSpriteAt(mapGraphics, tileSheet, sx - spx, sy - spy);
                } else {
                    GameCanvas.drawSpriteClipped(mapGraphics, tileSheet, spx, spy, flags, sx, sy);
                }
            }
        }
    }

    /**
     * Copies one rectangle of the buffer: it clips to the destination and draws the whole buffer
     * shifted so (srcX, srcY) lands on (dstX, dstY). Nothing is drawn without a screen.
     */
    protected static final void drawMapBuffer(final int srcX, final int srcY, final int srcW, final int srcH, final int dstX, final int dstY) {
        if (GameCanvas.screen != null) {
            GameCanvas.screen.setClip(dstX, dstY, srcW, srcH);
            GameCanvas.screen.drawImage(mapImage, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves the camera toward the focus unit, or toward the minimum corner when there is none,
     * then keeps it within map bounds.
     */
    static final void clampCamera(final boolean smooth) {
        int targetY;
        int targetX;
        if (focusEntity == null) {
            targetX = minX;
            targetY = minY;
        } else {
            // Unit positions carry 8 fractional bits. Example: posX 200<<8 with offset 32 gives
            // target 200 - 64 = 136.
            targetX = (focusEntity.posX >> 8) - (128 * cameraOffsetX >> 6);
            targetY = (focusEntity.posY >> 8) - (104 * cameraOffsetY >> 6);
        }
        // In smooth mode each axis moves at most 8 pixels per call, so one frame exposes at most
        // one new tile column or row.
        if (smooth) {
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
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX > maxX) {
            targetX = maxX;
        }
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY > maxY) {
            targetY = maxY;
        }
        cameraX = targetX;
        cameraY = targetY;
    }

    /**
     * Changing focus moves the camera at once and redraws every visible tile into the buffer,
     * because the old contents no longer match. Setting the same unit again does nothing.
     */
    public static final void setFocus(final Unit e) {
        if (focusEntity == e) {
            return;
        }
        focusEntity = e;
        clampCamera(false);
        loadLeft = cameraX >> 3;
        loadTop = cameraY >> 3;
        loadRight = cameraX + 128 >> 3;
        loadBottom = cameraY + 104 >> 3;
        drawTiles(loadLeft, loadTop, loadRight, loadBottom);
    }

    public static final void setCameraOffset(final byte x, final byte y) {
        cameraOffsetX = x;
        cameraOffsetY = y;
    }

    /**
     * x and y carry 8 fractional bits. threshold widens the view by that many pixels on each side.
     */
    static final boolean isInView(final int x, final int y, final int threshold) {
        final int px = x >> 8;
        final int py;
        if ((py = y >> 8) < cameraY + 104 + threshold && py >= cameraY - threshold && px < cameraX + 128 + threshold && px >= cameraX - threshold) {
            return true;
        }
        return false;
    }

    public static final boolean isSmallType(final int type) {
        if (type >= 1 && type <= 8) {
            return true;
        }
        return false;
    }

    /**
     * Same low-7-bit tile index that drawTiles takes from a map byte.
     */
    public static final int getTileIndex(final int type) {
        return type & 127;
    }

    public static final boolean isLargeType(final int type) {
        if (type >= 9 && type <= 20) {
            return true;
        }
        return false;
    }

    /**
     * Snaps the point to a cell centre and maps it to a tileFlags index. Each overlay cell is 6
     * units square and has two slots, and the second slot is chosen when the snapped y is 5 mod 6.
     */
    public static final int toTileIndex(final int x, final int y) {
        final int snapped = packCoords(x, y);
        final int tileX = snapped >> 16;
        final int tileY = snapped & 0xFFFF;
        // Shift binds after addition. Example: (5, 8) with overlayWidth 10 gives (0 + 1*10) << 1 =
        // 20, and 8 % 6 is 2, so the index stays 20.
        int index = tileX / 6 + tileY / 6 * overlayWidth << 1;
        if (tileY % 6 == 5) {
            ++index;
        }
        return index;
    }

    /**
     * Any point outside the flag grid reads as 30.
     */
    public static final int getTileFlags(final int x, final int y) {
        final int index;
        if ((index = toTileIndex(x, y)) < 0 || index >= tileFlagCount) {
            return 30;
        }
        return tileFlags[index];
    }

    // Snaps a point to its grid cell center, packed as (x << 16) + y; -1 if no valid center.
    public static final int packCoords(final int x, final int y) {
        // Valid centres have both coordinates equal to 2 mod 3. Each branch picks a nearby
        // candidate from x mod 3 and y mod 3. Example: (3, 4) fails the first test, the second
        // gives (2, 5), which is a valid centre.
        if (x % 3 == 2 && x % 3 == y % 3) {
            return (x << 16) + y;
        }
        int snapped;
        if (x % 3 == 0) {
            if ((x + 2) % 3 == y % 3) {
                snapped = (x + 2 << 16) + y;
            } else if ((x - 1) % 3 == (y + 1) % 3) {
                snapped = (x - 1 << 16) + (y + 1);
            } else {
                snapped = (x - 1 << 16) + (y - 1);
            }
        } else if (x % 3 == 1) {
            if ((x - 2) % 3 == y % 3) {
                snapped = (x - 2 << 16) + y;
            } else if ((x + 1) % 3 == (y + 1) % 3) {
                snapped = (x + 1 << 16) + (y + 1);
            } else {
                snapped = (x + 1 << 16) + (y - 1);
            }
        } else if (x % 3 == y % 3) {
            snapped = (x << 16) + y;
        } else if (x % 3 == (y - 2) % 3) {
            snapped = (x << 16) + (y - 2);
        } else {
            snapped = (x << 16) + (y + 2);
        }
        // With negative inputs Java's % is negative, no candidate passes this check, and the
        // result is -1. The y half must fit in 16 bits for callers' & 0xFFFF to read it back.
        if ((snapped >> 16) % 3 == 2 && (snapped >> 16) % 3 == (snapped & 0xFFFF) % 3) {
            return snapped;
        }
        return -1;
    }

    /**
     * Finds which cell of a staggered grid holds a point. The distance is measured as |dx| + 2|dy|
     * from the centre of the aligned 4x2 block. Within 2, the point is an even-numbered cell;
     * otherwise it is an odd cell of the shifted grid. Result is packed as (cellX << 16) + cellY.
     */
    public static final int toGridCell(int x, int y) {
        // Example: (5, 3) lies 1 from centre (6, 3) and gives cell (2, 2). (4, 2) lies 1 + 2 = 3
        // away, so it becomes odd cell (1, 1).
        if (Math.abs(x - ((x & 0xFFFC) + 2)) + Math.abs(y - ((y & 0xFFFE) + 1) << 1) <= 2) {
            x = (x >> 2 << 1 << 16) + (y >> 1 << 1);
        } else {
            // the point belongs to the staggered cell row/column
            x -= 2;
            y--;
            if (x < 0 || y < 0) {
                return -1;
            }
            x = 1 + (x >> 2 << 1) << 16;
            y = 1 + (y >> 1 << 1);
            x += y;
        }
        return x;
    }

    /**
     * Inverse of toGridCell: cell (cx, cy) has its centre at pixel (2cx + 2, cy + 1). Cell (2, 2)
     * maps to (6, 3), and cell (1, 1) maps to (4, 2).
     */
    public static final int cellCenter(int x, int y) {
        x = (x << 2 >> 1) + 2 << 16;
        y = (y << 1 >> 1) + 1;
        return x + y;
    }

    /**
     * Snaps to a cell centre, then steps 3 units diagonally. Bit 1 of dir picks -x and bit 8 picks
     * -y; otherwise each axis goes +3.
     */
    public static final int offsetCoordsPacked(final int x, final int y, final int dir) {
        final int snapped = packCoords(x, y);
        final int snappedX = snapped >> 16;
        final int snappedY = snapped & 0xFFFF;
        int rx;
        if ((dir & 0x1) != 0x0) {
            rx = snappedX - 3;
        } else {
            rx = snappedX + 3;
        }
        int ry;
        if ((dir & 0x8) != 0x0) {
            ry = snappedY - 3;
        } else {
            ry = snappedY + 3;
        }
        return (rx << 16) + ry;
    }

    /**
     * Same direction bits as offsetCoordsPacked, but a 1-unit step from the raw point, with no
     * snapping.
     */
    public static final int offsetCoords(int x, int y, final int dir) {
        if ((dir & 0x1) != 0x0) {
            --x;
        } else {
            ++x;
        }
        if ((dir & 0x8) != 0x0) {
            --y;
        } else {
            ++y;
        }
        return (x << 16) + y;
    }

    /**
     * Marks tile flags around a point. Radius 0 marks three cells along one diagonal; directions 9
     * and 6 use the (+3, -3) diagonal, and the others use (+3, +3).
     */
    public static final void setRegionFlag(final int x, final int y, final int flag, final int radius, final int direction) {
        if (radius == 0) {
            if (direction == 9 || direction == 6) {
                setFlagAt(x, y, flag);
                setFlagAt(x + 3, y - 3, flag);
                setFlagAt(x - 3, y + 3, flag);
            } else {
                setFlagAt(x, y, flag);
                setFlagAt(x + 3, y + 3, flag);
                setFlagAt(x - 3, y - 3, flag);
            }
            return;
        }
        // Points are (x + 3(j - k), y + 3(j + k)), a diamond of (2r+1)^2 cells. Radius 1 reaches
        // (x, y-6), (x+6, y), (x, y+6) and (x-6, y).
        for (int j = -radius; j <= radius; ++j) {
            final int yy = y + j * 3;
            final int xx = x + j * 3;
            for (int k = -radius; k <= radius; ++k) {
                final int index;
                if ((index = toTileIndex(xx - k * 3, yy + k * 3)) >= 0 && index < tileFlagCount) {
                    // Example: flag 2 ORs in 640, that is bit 7 plus 2 << 8. Because of the OR,
                    // flags from overlapping regions combine.
                    tileFlags[index] |= (flag << 8) + 128;
                }
            }
        }
    }

    /**
     * Marks a single cell. Out-of-range points are skipped.
     */
    public static final void setFlagAt(final int x, final int y, final int flag) {
        final int index;
        if ((index = toTileIndex(x, y)) >= 0 && index < tileFlagCount) {
            tileFlags[index] |= (flag << 8) + 128;
        }
    }

    /**
     * Covers the same cells as setRegionFlag with the same radius and direction.
     */
    public static final void clearRegionFlag(final int x, final int y, final int radius, final int direction) {
        if (radius == 0) {
            if (direction == 9 || direction == 6) {
                clearFlagAt(x, y);
                clearFlagAt(x + 3, y - 3);
                clearFlagAt(x - 3, y + 3);
            } else {
                clearFlagAt(x, y);
                clearFlagAt(x + 3, y + 3);
                clearFlagAt(x - 3, y - 3);
            }
            return;
        }
        for (int j = -radius; j <= radius; ++j) {
            final int yy = y + j * 3;
            final int xx = x + j * 3;
            for (int k = -radius; k <= radius; ++k) {
                final int index;
                if ((index = toTileIndex(xx - k * 3, yy + k * 3)) >= 0 && index < tileFlagCount) {
                    // Keeping only the low 7 bits removes the marker and every flag value at once,
                    // whichever region set them.
                    tileFlags[index] &= 127;
                }
            }
        }
    }

    /**
     * Clears the marker and flag bits of a single cell. Out-of-range points are skipped.
     */
    public static final void clearFlagAt(final int x, final int y) {
        final int index;
        if ((index = toTileIndex(x, y)) >= 0 && index < tileFlagCount) {
            tileFlags[index] &= (short) 127;
        }
    }
}
