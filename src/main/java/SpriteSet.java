/*
 * Reads a sprite sheet description from a stream, then draws frames by clipping tile rectangles
 * out of the canvas's image bank. Load fills the tile table, per-frame command lists and region
 * tables that drawFrame and regionIdAt later index, so load must run first.
 */
import java.io.DataInputStream;

public class SpriteSet {

  int  imageIndex;
  short[]  palette;
  byte[]  header;
  byte[][]  frameCommands;
  byte[][]  regionData;
  byte[]  regionSizes;
  byte[]  regionFlags;
  short[]  regionExtras;

  public void load(DataInputStream is) throws Exception {
    this.imageIndex = is.readUnsignedShort();
    this.header = new byte[4];
    is.read(this.header);

    int palCount = is.readUnsignedShort();
    // Each tile takes four slots, source x, source y, width and height, each 0 to 255.
    this.palette = new short[palCount * 4];
    for (int i = 0; i < palCount; ++i) {
      this.palette[i * 4]     = (short)(is.readByte() & 0xFF);
      this.palette[i * 4 + 1] = (short)(is.readByte() & 0xFF);
      this.palette[i * 4 + 2] = (short)(is.readByte() & 0xFF);
      this.palette[i * 4 + 3] = (short)(is.readByte() & 0xFF);
    }

    int frameCount = is.readUnsignedShort();
    this.frameCommands = new byte[frameCount][];
    for (int i = 0; i < frameCount; ++i) {
      is.readUnsignedByte();          // frame tag byte 0, skipped
      is.readUnsignedByte();          // frame tag byte 1, skipped
      int cmdCount = is.readUnsignedByte();
      // Each command is four bytes: tile index, flag bits, then signed x and y offsets from the
      // anchor.
      this.frameCommands[i] = new byte[cmdCount * 4];
      is.read(this.frameCommands[i], 0, cmdCount * 4);
    }

    int regionCount = is.readUnsignedShort();
    this.regionSizes = new byte[regionCount];
    this.regionData = new byte[regionCount][];
    this.regionFlags = new byte[regionCount];
    this.regionExtras = new short[regionCount * 4];

    for (int i = 0; i < regionCount; ++i) {
      int entrySize = is.readUnsignedByte();
      int dataSize = is.readUnsignedByte();
      this.regionSizes[i] = (byte)dataSize;
      this.regionData[i] = new byte[dataSize * 2];
      is.read(this.regionData[i], 0, dataSize * 2);
      this.regionFlags[i] = (byte)is.readUnsignedByte();
      // entrySize counts the size byte, the pairs and the flag byte; for entrySize 9 and dataSize
      // 2 this gives (9-1-4-1)/2 = 1 extra short.
      int remaining = (entrySize - 1 - dataSize * 2 - 1) / 2;
      for (int j = 0; j < remaining; ++j) {
        this.regionExtras[i * 4 + j] = is.readShort();
      }
    }

  }


  /**
   * Returns the first byte of the pos-th two-byte pair, unsigned.
   */
  public int regionIdAt(int index, int pos) {
    return this.regionData[index][pos << 1] & 0xFF;
  }


  public void drawFrame(int destX, int destY, boolean flipX, int frame) {
    int tileIdx = 0;
    byte[] cmds = this.frameCommands[frame];
    int cmdIdx = 0;

    while (cmdIdx < cmds.length) {
      int base_ = (cmds[cmdIdx] & 0xFF) * 4;
      int flags = cmds[cmdIdx + 1] & 0xFF;
      int srcX = this.palette[base_];
      int srcY = this.palette[base_ + 1];
      int tileW = this.palette[base_ + 2];
      int tileH = this.palette[base_ + 3];
      // Flag bit 0 inverts the horizontal mirroring set by flipX; bit 1 mirrors vertically.
      boolean mirrorX = flipX ^ (flags & 1) != 0;
      boolean mirrorY = false ^ (flags & 2) != 0;
      int drawX = destX;
      int drawY = destY;
      // Negating the offset mirrors the part's placement around destX.
      if (flipX) {
        drawX = destX - cmds[cmdIdx + 2];
      } else {
        drawX = destX + cmds[cmdIdx + 2];
      }

      drawY += cmds[cmdIdx + 3];
      // A mirrored tile extends left or up from its anchor: destX 50, offset 10, flipX and tileW
      // 16 give drawX 40 and renderX 24.
      int renderX = drawX - (mirrorX?tileW:0);
      int renderY = drawY - (mirrorY?tileH:0);
                        int flipMode = GameCanvas.buttonBits(mirrorX, mirrorY);
      cmdIdx += 4;
      // Tiles wholly outside 128 columns and rows 0 to 143 are skipped.
      if (renderY <= 143 && renderY + tileH >= 0 && renderX <= 128 && renderX + tileW >= 0) {
        // Clip to the play area: renderY 135 with tileH 16 gives a clip height of 8.
        if (renderY + tileH > 143) {
          GameCanvas.screenGraphics.setClip(renderX, renderY, tileW, 143 - renderY);
        } else if (renderY < 0) {
          GameCanvas.screenGraphics.setClip(renderX, 0, tileW, tileH + renderY);
        } else {
          GameCanvas.screenGraphics.setClip(renderX, renderY, tileW, tileH);
        }

        // The whole sheet is drawn shifted by the tile's source position with top-left anchoring,
        // so only the clipped tile shows.
        if (flipMode == 0) {
          GameCanvas.screenGraphics.drawImage(GameCanvas.imageBank[this.imageIndex][0], renderX - srcX, renderY - srcY, 20);
        } else if (flipMode == 2) {
          int mirroredX = srcX;
          // Here the tile's x is measured from the right edge, image width minus srcX minus tileW.
          GameCanvas.screenGraphics.drawImage(GameCanvas.mutableImages[this.imageIndex], renderX - (GameCanvas.mutableImages[this.imageIndex].getWidth()-mirroredX-tileW), renderY - srcY, 20);
        } else {
          GameCanvas.drawImageRegion(this.imageIndex, 0, srcX, srcY, tileW, tileH, flipMode, renderX, renderY);
        }
      }
    }

    // Black 15-pixel bars at the top and bottom cover tiles drawn outside the play area.
    if (GameCanvas.hudVisible && GameCanvas.screenId != 6 && GameCanvas.screenId != 15 && GameCanvas.screenId != 19 && GameCanvas.screenId != 24) {
      GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
      GameCanvas.screenGraphics.setColor(0);
      GameCanvas.screenGraphics.fillRect(0, 0, 128, 15);
      GameCanvas.screenGraphics.fillRect(0, 145, 128, 15);
      if (GameCanvas.screenId == 15) {
        GameCanvas.drawBackArrow();
      }
    }
  }
}
