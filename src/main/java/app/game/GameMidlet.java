/*
 * Starts the game by building one SkateCanvas, loading its assets, running it on its own thread
 * and then showing it. It also keeps one shared resource stream with static helpers that open it,
 * read single bytes, little-endian shorts and whole blocks from it, and close it. Callers must
 * open before reading and close when done. The image and tile loaders fill static fields from a
 * header of two one-byte dimensions followed by two bytes per cell.
 */
package app.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  static long VERSION_TIMESTAMP = 21752022L;
  private Display display;
  private SkateCanvas canvas;
  private boolean loaded;

  public GameMidlet() {
    System.gc();
    loaded = false;
  }

  protected void startApp() {
    if (display == null)
      display = Display.getDisplay(this);
    // The flag keeps the canvas and its thread from being created again when startApp runs a
    // second time after a pause.
    if (!loaded) {
      System.gc();
      canvas = new SkateCanvas(this);
      canvas.loadAssets();
      new Thread(canvas).start();
      loaded = true;
    }
    display.setCurrent(canvas);
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {}

  public void onCommand(Command command, Displayable displayable) {}

  /**
   * Only one stream is tracked at a time; opening another replaces the reference without closing
   * the previous one.
   */
  private static InputStream resourceStream = null;
  static byte[] byteBuffer = new byte[1];
  static int readValue;
  static byte[] shortBuffer = new byte[2];

  // Opens a resource relative to the canvas' resource path; the stream is shared by all readers below.
  static void openResource(String path) {
    try {
      resourceStream = path.getClass().getResourceAsStream(SkateCanvas.resourcePath + path);
    } catch (Exception exception) {}
  }

  static void closeResource() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
        resourceStream = null;
      } catch (Exception exception) {}
    }
  }

  static void readInto(byte[] buffer, int count) {
    try {
      new DataInputStream(resourceStream).readFully(buffer, 0, count);
    } catch (Exception exception) {}
  }

  // The allocation is retried once after a collection. If both fail, null is returned.
  static byte[] readBlock(int size) {
    byte[] block = null;
    try {
      block = new byte[size];
    } catch (OutOfMemoryError oom) {
      System.gc();
      try {
        block = new byte[size];
      } catch (OutOfMemoryError oom2) {}
    }
    try {
      new DataInputStream(resourceStream).readFully(block);
    } catch (Exception exception) {}
    return block;
  }

  static int readUnsignedByte() {
    try {
      resourceStream.read(byteBuffer);
    } catch (Exception exception) {}
    // Java bytes are signed, so a byte read as -1 becomes 255 here.
    readValue = byteBuffer[0];
    if (byteBuffer[0] < 0)
      readValue += 256;
    return readValue;
  }

  // Little-endian: low byte first.
  static int readUnsignedShort() {
    try {
      resourceStream.read(shortBuffer);
    } catch (Exception exception) {}
    // Bytes 0xF0, 0x12 give 0x1200 + (-16) = 0x11F0, and the correction below adds 256 to reach
    // 0x12F0.
    readValue = ((shortBuffer[1] & 0xFF) << 8) + shortBuffer[0];
    if (shortBuffer[0] < 0)
      readValue += 256;
    return readValue;
  }

  static int frameCount;
  static int imageWidth;
  static int imageHeight;
  static byte[] imageData;
  static int spriteCount;
  static int tileWidth;
  static int tileHeight;
  static byte[] tileData;

  static void loadImage(String path) {
    openResource(path);
    imageWidth = readUnsignedByte();
    imageHeight = readUnsignedByte();
    // Each dimension comes from a single byte, so it is at most 255; a 10 by 20 image needs 400
    // bytes.
    imageData = new byte[imageWidth * imageHeight * 2];
    readInto(imageData, imageWidth * imageHeight * 2);
    closeResource();
  }

  static void loadTiles(String path) {
    openResource(path);
    tileWidth = readUnsignedByte();
    tileHeight = readUnsignedByte();
    tileData = new byte[tileWidth * tileHeight * 2];
    readInto(tileData, tileWidth * tileHeight * 2);
    closeResource();
  }
}
