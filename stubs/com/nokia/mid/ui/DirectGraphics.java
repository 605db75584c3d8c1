package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws the one
 * pixel format the game passes (-1): one bit a pixel, 1 black and 0 white, eight pixels a byte
 * down a column with the top pixel in the lowest bit. Offset and scanlength count pixels, so
 * pixel (x, y) of the area is pixel offset + y * scanlength + x of the source, whose column is
 * that number modulo scanlength. The mask has the same layout; 1 is opaque, and no mask draws
 * every pixel. Only the part inside the Graphics clip is drawn.
 */
public class DirectGraphics {
  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  public void drawPixels(byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y,
      int width, int height, int manipulation, int format) {
    int left = Math.max(x, graphics.getClipX());
    int top = Math.max(y, graphics.getClipY());
    int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
    int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
    if (right <= left || bottom <= top) {
      return;
    }
    int[] argb = new int[(right - left) * (bottom - top)];
    for (int row = top; row < bottom; row++) {
      for (int col = left; col < right; col++) {
        int pixel = offset + (row - y) * scanlength + col - x;
        int index = pixel / scanlength / 8 * scanlength + pixel % scanlength;
        int bit = 1 << (pixel / scanlength % 8);
        if (mask == null || (mask[index] & bit) != 0) {
          argb[(row - top) * (right - left) + col - left] =
              (pixels[index] & bit) != 0 ? 0xFF000000 : 0xFFFFFFFF;
        }
      }
    }
    // drawRGB ignores the clip on this host, so the visible part goes through an image.
    graphics.drawImage(Image.createRGBImage(argb, right - left, bottom - top, true), left, top,
        Graphics.TOP | Graphics.LEFT);
  }
}
