/*
 * Tests the main menu through GameHarness: title loading, moving between rows with wrapping and
 * skipping, the controls, credits, sound and exit rows, keys 9, 3 and 7, and reading the save back
 * on the next start. Record offsets follow GameLogic.save. That is two levelProgress bytes, then
 * for each of six levels two star bytes and two ints, then the sound byte, 63 bytes in all.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuTest extends GameHarness {
  @Test
  public void titleLoadsInStepsThenOpensTheMenuOnNewGame() throws Exception {
    start(false);
    assertEquals(5, num("loadStep"));
    assertEquals(0, num("menuIndex"));
    // Pausing and resuming the MIDlet must keep the same displayable instead of building a new
    // one.
    Object canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    assertSame("resuming keeps the running game", canvas,
        MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    assertEquals(14, state());
  }

  @Test
  public void menuWrapsAndSkipsContinueWithoutProgress() throws Exception {
    start(false);
    // With no stars earned, row 1 is skipped: 6 from row 0 lands on 2, and 2 from row 2 lands on
    // 0.
    press('6');
    expect("menuIndex", 2);
    press('2');
    expect("menuIndex", 0);
    press('4');
    expect("menuIndex", 6);
    press('8');
    expect("menuIndex", 0);
    // One star on level 1 is enough to make row 1 reachable.
    put("starsEarned", 1, 0, 0);
    press('6');
    expect("menuIndex", 1);
  }

  @Test
  public void controlsScreenGoesBackToTheMenu() throws Exception {
    start(false);
    press('6');
    press('6');
    press('5');
    expect("gameState", 13);
    press('5');
    expect("gameState", 14);
  }

  @Test
  public void creditsScreenGoesBackToTheMenu() throws Exception {
    start(false);
    press('4');
    press('4');
    press('5');
    expect("gameState", 23);
    press('0');
    expect("gameState", 14);
  }

  @Test
  public void soundEntryTogglesTheToneAndSavesIt() throws Exception {
    start(false);
    press('4');
    press('4');
    press('4');
    expect("menuIndex", 4);
    int heard = tones.get();
    press('5');
    expect("soundOption", 7);
    // Byte 62 is the last byte, the sound setting, so each toggle is saved at once.
    assertEquals(7, savedRecord()[62]);
    press('5');
    expect("soundOption", 8);
    assertEquals(8, savedRecord()[62]);
    // Only switching on plays a tone, because playSound stays silent while the option is 7.
    assertEquals("only the tone of switching on", heard + 1, tones.get());
  }

  @Test
  public void exitAsksFirstThenSavesAndEnds() throws Exception {
    start(false);
    press('4');
    press('5');
    expect("gameState", 8);
    press(RIGHT_SOFT);
    expect("gameState", 14);
    // Declining exit leaves the freshly emptied store with no record.
    assertEquals(0, MIDletBridge.getRecordStoreManager().openRecordStore("skate", true)
        .getNumRecords());
    press('5');
    expect("gameState", 8);
    press(LEFT_SOFT);
    waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    assertEquals(63, savedRecord().length);
  }

  @Test
  public void keys973StepBackResetAndClearTheSave() throws Exception {
    start(false);
    put("levelProgress", 1, 0);
    put("levelProgress", 3, 1);
    put("starsEarned", 3, 2, 0);
    put("starsEarned", 2, 2, 1);
    put("starsEarned", 3, 0, 0);
    ((int[][]) get("bestScores"))[1][1] = 500;
    press('9');
    waitFor("a level back", () -> at("levelProgress", 1) == 2);
    // Key 9 lowers both levelProgress bytes and level 3's stars by one. Record byte 1 is
    // levelProgress[1].
    assertArrayEquals(new byte[] {0, 2}, (byte[]) get("levelProgress"));
    assertArrayEquals(new byte[] {2, 1}, ((byte[][]) get("starsEarned"))[2]);
    assertEquals(2, savedRecord()[1]);
    press('3');
    waitFor("level 1", () -> at("levelProgress", 1) == 0);
    assertEquals(3, at("starsEarned", 0, 0));
    assertEquals(0, savedRecord()[1]);
    press('7');
    waitFor("stars cleared", () -> at("starsEarned", 0, 0) == 0);
    // Key 7 zeroes stars and best scores. Record byte 2 is starsEarned[0][0].
    assertEquals(0, at("starsEarned", 2, 0) + at("bestScores", 1, 1));
    assertEquals(0, savedRecord()[2]);
  }

  @Test
  public void savedDataIsReadAgainAtTheNextStart() throws Exception {
    start(false);
    put("levelProgress", 1, 0);
    put("levelProgress", 2, 1);
    put("starsEarned", 1, 0, 0);
    put("starsEarned", 1, 0, 1);
    put("starsEarned", 1, 1, 0);
    ((int[][]) get("bestScores"))[1][0] = 420;
    press('4');
    press('4');
    press('4');
    press('5');
    expect("soundOption", 7);
    Object first = loader;
    // start(true) keeps the store, and the new class loader gives fresh statics, so the values
    // below come from init reading the record.
    start(true);
    assertNotSame(first, loader);
    assertArrayEquals(new byte[] {1, 2}, (byte[]) get("levelProgress"));
    assertEquals(1, at("starsEarned", 1, 0));
    assertEquals(420, at("bestScores", 1, 0));
    assertEquals(7, num("soundOption"));
    assertTrue("continue is preselected", num("menuIndex") == 1);
  }
}
