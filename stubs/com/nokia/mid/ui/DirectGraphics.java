// Stand-in for the Nokia UI API, which no registry serves: draws flipped and rotated images and
// reads and writes 4444 pixels through MIDP 2.0 (pixels are read from the image the host paints on:
// MicroEmulator's Graphics hands it out by getImage(), reached by reflection as the MIDlet's class
// loader keeps its own copy of the host's types).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

  // MIDP transforms without and with a mirror, by clockwise quarter turns
  static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
  static final int[] MIRROR_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

  Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  // manipulation: 0x2000 flip horizontal, 0x4000 flip vertical, plus 90/180/270 degrees counter-clockwise
  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    boolean flipV = (manipulation & 0x4000) != 0;
    boolean mirror = ((manipulation & 0x2000) != 0) != flipV;
    int ccw = (manipulation & 0x1ff) / 90 + (flipV ? 2 : 0);
    int cw = (4 - (ccw & 3)) & 3;
    int transform = mirror ? MIRROR_TURNS[cw] : TURNS[cw];
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }

  // format 4444: one short per pixel, 0xARGB
  public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
    int[] rgb = new int[width * height];
    try {
      ((Image) g.getClass().getMethod("getImage").invoke(g)).getRGB(rgb, 0, width, x, y, width, height);
    } catch (Exception e) {
      throw new IllegalStateException(e.toString());
    }
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int p = rgb[row * width + col];
        pixels[offset + row * scanlength + col] = (short) (((p >>> 16) & 0xf000) | ((p >> 12) & 0xf00) | ((p >> 8) & 0xf0) | ((p >> 4) & 0xf));
      }
    }
  }

  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
    int[] rgb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int p = pixels[offset + row * scanlength + col];
        int argb = ((p & 0xf000) << 12) | ((p & 0xf00) << 8) | ((p & 0xf0) << 4) | (p & 0xf);
        rgb[row * width + col] = argb | (argb << 4);
      }
    }
    g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
  }

}
