/*
 * Drives the game by key presses and reads its fields to check the story flow: winning and losing
 * a run, continuing from saved progress, and resetting saved data before a new game. Each test
 * starts the game, may seed levelProgress and starsEarned, then steps between screens, asserting
 * gameState after each key. cardToLivePlay is the shared path from a level card into play and
 * returns the opening text for callers to inspect. Saved results are checked both in the fields
 * and in the third byte of savedRecord.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest extends GameHarness {
  /**
   * From the level card into live play: "go" on the card, a key on the waiting screen, then the
   * opening dialog is typed and waits for a key.
   */
  static String cardToLivePlay() throws Exception {
    expect("gameState", 18);
    press('5');
    expect("gameState", 25);
    press('5');
    expect("gameState", 1);
    // The opening dialog is typed out over time, so the test polls until subState reaches 3
    // instead of asserting at once.
    waitFor("the opening dialog typed", () -> num("subState") == 3);
    String opening = (String) get("currentText");
    press('5');
    expect("subState", -2);
    return opening;
  }

  @Test
  public void newGameWinsTheContestBooksAStarAndContinuesToTheSponsorGoal() throws Exception {
    start(false);
    press('5');
    expect("gameState", 18);
    assertTrue(((String) get("currentText")).startsWith("The contest"));
    assertTrue("the target is filled in", cardToLivePlay().contains("300*points"));
    // Rides key '2' until subState leaves -2, the value cardToLivePlay waited for on entering
    // play.
    ride('2', () -> num("subState") != -2);
    assertEquals("the win sign", 1, num("endingKind"));
    waitFor("the ending typed", 15000, () -> num("subState") == 8);
    // Winning the first level sets its progress entry to 1 and leaves the second at 0.
    assertArrayEquals(new byte[] {1, 0}, (byte[]) get("levelProgress"));
    assertEquals(1, at("starsEarned", 0, 0));
    assertEquals("saved", 1, savedRecord()[2]);
    press('5');
    expect("gameState", 19);
    press('5');
    expect("gameState", 18);
    assertEquals("the sponsor goal", 1, at("selection", 3));
    assertTrue(((String) get("currentText")).contains("2"));
  }

  @Test
  public void lostRunShowsTheLossBooksNothingAndRetries() throws Exception {
    start(false);
    // Seeds progress and stars so the loss can be shown to book nothing: starsEarned[1][0] must
    // still read 2 afterwards.
    put("levelProgress", 1, 1);
    put("starsEarned", 1, 0, 0);
    put("starsEarned", 1, 0, 1);
    put("starsEarned", 2, 1, 0);
    press('6');
    press('5');
    cardToLivePlay();
    // Rides key 0 instead of '2'; this run is expected to end with endingKind 2.
    ride(0, () -> num("subState") != -2);
    assertEquals("the loss sign", 2, num("endingKind"));
    waitFor("the ending typed", 15000, () -> num("subState") == 8);
    assertEquals(2, at("starsEarned", 1, 0));
    assertArrayEquals(new byte[] {0, 1}, (byte[]) get("levelProgress"));
    press('5');
    expect("gameState", 19);
    press('5');
    expect("gameState", 18);
    assertEquals(2, num("levelNumber"));
  }

  @Test
  public void continueStartsTheSavedLevelAndGoal() throws Exception {
    start(false);
    put("levelProgress", 1, 0);
    put("levelProgress", 2, 1);
    put("starsEarned", 1, 0, 0);
    press('6');
    expect("menuIndex", 1);
    press('5');
    expect("gameState", 18);
    assertEquals(3, num("levelNumber"));
    assertEquals(2, num("stageId"));
    assertEquals(2, at("selection", 2));
    assertEquals(1, at("selection", 3));
    assertTrue("a slide card", at("cardInfo", 3) >= 10 && at("cardInfo", 3) <= 13);
  }

  @Test
  public void newGameWithSavedProgressAsksToResetFirst() throws Exception {
    start(false);
    put("levelProgress", 1, 0);
    put("starsEarned", 1, 0, 0);
    press('5');
    expect("gameState", 19);
    press('5');
    expect("gameState", 14);
    assertEquals("no keeps the data", 1, at("starsEarned", 0, 0));
    press('5');
    expect("gameState", 19);
    // Unlike the first pass, where '5' alone returned to gameState 14 with the stars kept, '8'
    // first moves resetChoice to 46.
    press('8');
    expect("resetChoice", 46);
    press('5');
    expect("gameState", 14);
    // Neither entry was seeded negative, so the sum is 0 only when both were cleared.
    assertEquals(0, at("starsEarned", 0, 0) + at("levelProgress", 0));
    assertEquals("saved", 0, savedRecord()[2]);
    press('5');
    expect("gameState", 18);
  }
}
