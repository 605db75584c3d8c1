package app.game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.midp.media.audio.PCTone;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Drives the game inside MicroEmulator: starts it as the host does, presses its keys, and reads
 * the game's static fields through the MIDlet's own class loader.
 */
public abstract class GameHarness {
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  /** Tones that reached the host's tone player. */
  static final AtomicInteger tones = new AtomicInteger();
  static ClassLoader loader;

  /** Starts the game, or starts it again with a fresh MIDlet, and waits for the main menu. */
  static void start(boolean keepSave) throws Exception {
    MIDlet old = MIDletBridge.getCurrentMIDlet();
    if (old == null) {
      countTones();
      Headless.main(new String[] {"--appclassloader", "relaxed", "--appclasspath",
          "target/classes", "app.game.GameMidlet"});
    } else {
      if (old.getClass().getClassLoader() == loader && state() != 3) {
        set("gameState", (byte) 3);
        waitFor("the old game ends", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
      }
      if (!keepSave) {
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
      }
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    waitFor("the game starts", () -> MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("app.game.GameMidlet")
        && MIDletBridge.getCurrentMIDlet() != old);
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    waitFor("the main menu", () -> state() == 14);
  }

  /** Replaces the host's tone player with one that counts the tones it is asked to play. */
  static void countTones() throws Exception {
    Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
    Field tone = Class.forName(Manager.class.getName()).getDeclaredField("pcTone");
    unsafe.putObject(unsafe.staticFieldBase(tone), unsafe.staticFieldOffset(tone), new PCTone() {
      public void play(double frequency, double duration, double volume) {
        tones.incrementAndGet();
      }
    });
  }

  static Field field(String name) throws Exception {
    for (String owner : new String[] {"app.game.SkateCanvas", "app.game.GameLogic"}) {
      try {
        Field f = Class.forName(owner, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** A static field of the canvas or of GameLogic, as a number where it is one. */
  static int num(String name) throws Exception {
    Object value = field(name).get(null);
    return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
  }

  static Object get(String name) throws Exception {
    return field(name).get(null);
  }

  static void set(String name, Object value) throws Exception {
    field(name).set(null, value);
  }

  /** An element of a static array, e.g. at("starsEarned", 0, 1). */
  static int at(String name, int... index) throws Exception {
    Object value = get(name);
    for (int i : index) {
      value = Array.get(value, i);
    }
    return ((Number) value).intValue();
  }

  static void put(String name, int value, int... index) throws Exception {
    Object array = get(name);
    for (int i = 0; i < index.length - 1; i++) {
      array = Array.get(array, index[i]);
    }
    Array.setByte(array, index[index.length - 1], (byte) value);
  }

  /** Waits until a static number of the game holds the value. */
  static void expect(String name, int value) throws Exception {
    waitFor(name + " == " + value, () -> num(name) == value);
  }

  static int state() throws Exception {
    return num("gameState");
  }

  /** Presses a key and holds it about as long as a finger does. */
  static void press(int key) throws Exception {
    hold(key, 150);
  }

  static void hold(int key, long millis) throws Exception {
    down(key);
    Thread.sleep(millis);
    up(key);
    Thread.sleep(100);
  }

  static void down(int key) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
  }

  static void up(int key) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
  }

  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    waitFor(what, 10000, condition);
  }

  static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.call()) {
      assertTrue("waited for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Leaves the menu for free tour and starts a run of a level and goal (0 contest). */
  static void freeTour(int level, int goal) throws Exception {
    press('6');
    press('5');
    expect("gameState", 7);
    for (int i = 1; i < level; i++) {
      press('6');
    }
    if (goal == 1) {
      press('8');
    }
    press('5');
    expect("gameState", 12);
    press('5');
    expect("gameState", 1);
  }

  /**
   * Plays as a player does until done: 6 held to push, and over each obstacle ahead an ollie,
   * with the trick key pressed once in the air (0 for none).
   */
  static void ride(int trickKey, Callable<Boolean> done) throws Exception {
    down('6');
    boolean crouched = false;
    while (!done.call()) {
      short[][] table = (short[][]) get("obstacleTable");
      int row = num("obstacleIndex");
      int progress = num("progress");
      while (row < table.length && (table[row][1] < 13 || table[row][0] + 8 < progress)) {
        row++;
      }
      int ahead = row < table.length ? table[row][0] - progress : 1000;
      if (!crouched && num("phase") == -1 && ahead < 60) {
        down('5');
        crouched = true;
      } else if (crouched && ahead <= 24) {
        up('5');
        crouched = false;
        if (trickKey != 0) {
          waitFor("the ollie", () -> num("phase") != 3);
          press(trickKey);
        }
      }
      Thread.sleep(20);
    }
    up('6');
  }

  /** The saved record as the game wrote it. */
  static byte[] savedRecord() throws Exception {
    return MIDletBridge.getRecordStoreManager().openRecordStore("skate", false).getRecord(1);
  }
}
