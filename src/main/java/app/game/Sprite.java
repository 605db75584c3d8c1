/*
 * Holds one bitmap with an optional mask, reads it through GameMidlet's shared stream helpers and
 * draws it with Nokia DirectGraphics drawPixels. The constructors use the stream differently. One
 * opens a resource only once for the whole class and never closes it, so later sprites read the
 * records that follow in that file. Another opens a stream or continues one, as the caller
 * chooses. The form taking an int reads 16-bit little-endian header fields and closes the stream
 * itself.
 */
package app.game;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Sprite {
  byte[] pixels;
  byte[] mask;
  int width;
  int height;
  int bitDepth;
  static boolean resourceOpened = false;
  GameMidlet owner;

  Sprite() {
    width = 0;
    height = 0;
  }

  Sprite(String path, boolean hasMask) {
    // Because the flag is static, only the first sprite built this way opens its path; later ones
    // ignore their path and read on from the current position.
    if (!resourceOpened) {
      GameMidlet.openResource(path);
      resourceOpened = true;
    }
    width = GameMidlet.readUnsignedByte();
    height = GameMidlet.readUnsignedByte();
    bitDepth = GameMidlet.readUnsignedByte();
    // The data size is width times height times bits per pixel, divided by eight, so a 16 by 16
    // one-bit image takes 32 bytes.
    pixels = GameMidlet.readBlock(width * height * bitDepth / 8);
    if (hasMask) {
      GameMidlet.readUnsignedByte();
      mask = GameMidlet.readBlock(width * height * bitDepth / 8);
    } else {
      mask = null;
    }
  }

  /**
   * Shares the other sprite's arrays rather than copying them.
   */
  void copyFrom(Sprite other) {
    pixels = other.pixels;
    mask = other.mask;
    width = other.width;
    height = other.height;
    bitDepth = other.bitDepth;
  }

  Sprite(String path, boolean hasMask, int flag) {
    GameMidlet.openResource(path);
    GameMidlet.readUnsignedByte();
    width = GameMidlet.readUnsignedByte() + (GameMidlet.readUnsignedByte() << 8);
    height = GameMidlet.readUnsignedByte() + (GameMidlet.readUnsignedByte() << 8);
    int size = GameMidlet.readUnsignedByte() + (GameMidlet.readUnsignedByte() << 8);
    pixels = GameMidlet.readBlock(size);
    mask = GameMidlet.readBlock(size);
    GameMidlet.closeResource();
  }

  Sprite(boolean skipOpen, String path, boolean hasMask) {
    if (!skipOpen)
      GameMidlet.openResource(path);
    width = GameMidlet.readUnsignedByte();
    height = GameMidlet.readUnsignedByte();
    bitDepth = GameMidlet.readUnsignedByte();
    pixels = GameMidlet.readBlock(width * height * bitDepth / 8);
    if (hasMask) {
      GameMidlet.readUnsignedByte();
      mask = GameMidlet.readBlock(width * height * bitDepth / 8);
    } else {
      mask = null;
    }
  }

  // Draws one frame, clipping it against the left and top edges.
  void drawFrame(Graphics graphics, int x, int y, int frame) {
    int offset = frame * width * height;
    int srcX = x;
    int srcY = y;
    int visibleWidth = width;
    int visibleHeight = height;
    if (srcX < 0) {
      if (srcX <= -visibleWidth)
        return;
      // Frames are stacked vertically, width times height apart. With width 16 and x = -5, the
      // first five columns are skipped and 11 are drawn starting at column 0.
      offset -= srcX;
      visibleWidth += srcX;
      srcX = 0;
    }
    if (srcY < 0) {
      if (srcY <= -visibleHeight)
        return;
      offset -= srcY * width;
      visibleHeight += srcY;
      srcY = 0;
    }
    DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, mask, offset, width, srcX, srcY,
        visibleWidth, visibleHeight, 0, -1);
  }

  void drawRegion(Graphics graphics, int x, int y, int base, int row, int w, int h) {
    DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, mask, base + row * width, width, x, y,
        w, h, 0, -1);
  }
}
