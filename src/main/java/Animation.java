/*
 * Loads one animation from a binary stream and draws its frames. read fills the tables in stream
 * order: a four-byte hitbox, sprite regions, frames made of four-byte part commands, then cells of
 * byte pairs with a mask byte and 16-bit offsets. draw looks up each command of one frame in the
 * region table, mirrors it when asked, clips it to a 130x106 area and renders it from the image at
 * spriteId. read must run before frameAt or draw.
 */
import java.io.DataInputStream;

/**
 * Sprite sheet parts, frames and cells read from one stream; parts are drawn from the image at
 * spriteId.
 */
public class Animation
{
    int spriteId;
    /**
     * Four entries per region (x, y, width, height in the sprite image), each read as an unsigned
     * byte.
     */
    short[] regionCoords;
    byte[] hitbox;
    /**
     * Each command is four bytes: region index, flags (bit 0 mirrors horizontally, bit 1
     * vertically), then signed x and y offsets from the anchor.
     */
    byte[][] frameCommands;
    /**
     * Byte pairs per cell; frameAt reads the first byte of a pair as a frame index.
     */
    byte[][] frameTimes;
    byte[] frameCounts;
    byte[] motionMask;
    short[] motion;
    
    public void read(final DataInputStream inputStream) throws Exception {
        this.spriteId = GameCanvas.readUShort(inputStream);
        inputStream.readFully(this.hitbox = new byte[4]);
        final int regionCount = GameCanvas.readUShort(inputStream);
        this.regionCoords = new short[regionCount * 4];
        int i = 0;
        int index = 0;
        while (i < regionCount) {
            this.regionCoords[index++] = (short)(inputStream.read() & 0xFF);
            this.regionCoords[index++] = (short)(inputStream.read() & 0xFF);
            this.regionCoords[index++] = (short)(inputStream.read() & 0xFF);
            this.regionCoords[index++] = (short)(inputStream.read() & 0xFF);
            ++i;
        }
        final int frameCount = GameCanvas.readUShort(inputStream);
        this.frameCommands = new byte[frameCount][];
        for (int j = 0; j < frameCount; ++j) {
            // Two header bytes per frame are read and dropped so the command bytes stay aligned.
            GameCanvas.readUByte(inputStream);
            GameCanvas.readUByte(inputStream);
            final int commandCount = GameCanvas.readUByte(inputStream);
            this.frameCommands[j] = new byte[commandCount * 4];
            inputStream.readFully(this.frameCommands[j], 0, commandCount * 4);
        }
        final int cellCount = GameCanvas.readUShort(inputStream);
        this.frameCounts = new byte[cellCount];
        this.frameTimes = new byte[cellCount][];
        this.motionMask = new byte[cellCount];
        this.motion = new short[cellCount * 4];
        for (int k = 0; k < cellCount; ++k) {
            final int blockLength = GameCanvas.readUByte(inputStream);
            final int cellLength = GameCanvas.readUByte(inputStream);
            this.frameCounts[k] = (byte)cellLength;
            this.frameTimes[k] = new byte[cellLength * 2];
            inputStream.readFully(this.frameTimes[k], 0, cellLength * 2);
            this.motionMask[k] = (byte)GameCanvas.readUByte(inputStream);
            // remaining bytes of the block are 16-bit offsets
            final int offsetCount = (blockLength - 1 - cellLength * 2 - 1) / 2;
            for (int l = 0; l < offsetCount; ++l) {
                // Big-endian: the first byte is the high byte, and the short cast keeps the sign.
                this.motion[k * 4 + l] = (short)(inputStream.read() << 8 | inputStream.read() & 0xFF);
            }
        }
    }
    
    public int frameAt(final int cell, final int index) {
        // The shift picks the first byte of a pair; index 3 reads byte 6.
        return this.frameTimes[cell][index << 1] & 0xFF;
    }
    
    public void draw(final int x, final int y, final boolean flip, final int frame) {
        final byte[] commands = this.frameCommands[frame];
        for (int i = 0; i < commands.length; i += 4) {
            final int regionOffset = (commands[i] & 0xFF) * 4;
            final int flags = commands[i + 1] & 0xFF;
            final short regionX = this.regionCoords[regionOffset];
            final short regionY = this.regionCoords[regionOffset + 1];
            final short regionWidth = this.regionCoords[regionOffset + 2];
            final short regionHeight = this.regionCoords[regionOffset + 3];
            final boolean flipX = flip ^ ((flags & 0x1) != 0x0);
            final boolean flipY = (flags & 0x2) != 0x0;
            // When the whole animation is flipped, the part's x offset is mirrored around x.
            final int anchorX = flip ? (x - commands[i + 2]) : (x + commands[i + 2]);
            final int anchorY = y + commands[i + 3];
            // A mirrored part is moved back by its width so that the anchor becomes its right or
            // bottom edge.
            final int drawX = anchorX - (flipX ? regionWidth : 0);
            int drawY = anchorY - (flipY ? regionHeight : 0);
            final int transform = GameCanvas.getFlipFlags(flipX, flipY);
            // skip parts outside the 130x106 view area
            if (drawY > 106 || drawY + regionHeight < 0 || drawX > 130 || drawX + regionWidth < 0) {
                continue;
            }
            // Only the vertical edges are clipped; for example, drawY 100 with height 20 gives a
            // clip height of 6.
            if (drawY + regionHeight > 106) {
                GameCanvas.screen.setClip(drawX, drawY, regionWidth, 106 - drawY);
            }
            else if (drawY < 0) {
                GameCanvas.screen.setClip(drawX, 0, regionWidth, regionHeight + drawY);
            }
            else {
                GameCanvas.screen.setClip(drawX, drawY, regionWidth, regionHeight);
            }
            if (transform == 0) {
                // Offsets the whole image so that the region lands at drawX, drawY; the clip set
                // above hides the rest.
                GameCanvas.drawSprite(this.spriteId, drawX - regionX, drawY - regionY);
            }
            else {
                GameCanvas.drawSpriteFlipped(this.spriteId, regionX, regionY, regionWidth, regionHeight, transform, drawX, drawY);
            }
        }
    }
}
