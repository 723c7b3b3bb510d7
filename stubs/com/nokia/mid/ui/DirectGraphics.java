package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the handset maker's DirectGraphics, written from the game's calls on top of MIDP 2
 * Graphics: 4444 ARGB pixels with flips and transparency, ARGB triangles, flipped images.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws width x height pixels of 4444 ARGB at (x, y), mirrored inside that rectangle by the
     * flip bits of manipulation. Only the part inside the clip is converted; it is drawn as an
     * image, which keeps the translation, the clip and the transparency.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int w = right - left;
        int[] rgb = new int[w * (bottom - top)];
        for (int dy = top; dy < bottom; dy++) {
            int sy = (manipulation & FLIP_VERTICAL) != 0 ? y + height - 1 - dy : dy - y;
            for (int dx = left; dx < right; dx++) {
                int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? x + width - 1 - dx : dx - x;
                int p = pixels[offset + sy * scanlength + sx];
                int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
                rgb[(dy - top) * w + dx - left] = a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100
                        | (p & 0xF) * 0x11;
            }
        }
        g.drawImage(Image.createRGBImage(rgb, w, bottom - top, transparency), left, top, Graphics.TOP | Graphics.LEFT);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(color);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if ((manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) == (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
            transform = Sprite.TRANS_ROT180;
        } else if ((manipulation & FLIP_HORIZONTAL) != 0) {
            transform = Sprite.TRANS_MIRROR;
        } else if ((manipulation & FLIP_VERTICAL) != 0) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
