/*
 * Plays free tour from start to finish through GameHarness: picking a level and goal, runs that
 * end by distance or by score, and every row of the pause menu. Each test calls start(false), so
 * it begins with an empty save.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FreeTourTest extends GameHarness {
  @Test
  public void levelSelectLocksLaterLevelsAndBriefsTheChosenGoal() throws Exception {
    start(false);
    ((int[][]) get("bestScores"))[0][1] = 345;
    press('6');
    press('5');
    expect("gameState", 7);
    press('6');
    expect("levelNumber", 2);
    int heard = tones.get();
    // Level 2 is still locked on a fresh save. The only sign that the choice was refused is one
    // more counted tone, while the state stays 7.
    press('5');
    waitFor("the error tone", () -> tones.get() == heard + 1);
    assertEquals("level 2 is locked", 7, state());
    press('4');
    press('8');
    expect("selectRowY", 35);
    press('5');
    expect("gameState", 12);
    assertEquals(1, at("selection", 3));
    assertEquals(345, at("bestScores", at("selection", 2), 1));
    press(LEFT_SOFT);
    expect("gameState", 7);
  }

  @Test
  public void runOnADistanceStageEndsOnTheResultScreen() throws Exception {
    start(false);
    // levelProgress[1] = 1 unlocks level 2, which plays on stage 1.
    put("levelProgress", 1, 1);
    freeTour(2, 0);
    assertEquals(1, num("stageId"));
    ride('2', () -> state() != 1);
    assertEquals(5, state());
    // resetGame starts progress at 19, so the bound is measured from that starting point.
    assertTrue("past the end", num("progress") >= 19 + 1619 + 40);
    assertTrue(num("score") > 0);
    assertEquals(num("score"), at("bestScores", 1, 0));
    press('5');
    expect("gameState", 7);
  }

  @Test
  public void levelOneEndsAtItsTargetScore() throws Exception {
    start(false);
    freeTour(1, 0);
    assertEquals(4, num("stageId"));
    ride('2', () -> state() != 1);
    assertEquals(5, state());
    // 300 is targetScores[0][0], level 1's first contest target.
    assertTrue(num("score") >= 300);
  }

  @Test
  public void pauseMenuResumesShowsControlsSwitchesSoundExitsAndQuitsToMenu() throws Exception {
    start(false);
    put("levelProgress", 1, 1);
    freeTour(2, 0);
    long live = System.currentTimeMillis() - (Long) get("lastActiveTime");
    press('0');
    expect("gameState", 2);
    Thread.sleep(2500);
    press('5');
    expect("gameState", 1);
    // The 2.5 s spent paused must not count as live time, so lastActiveTime has to move forward by
    // the length of the pause.
    assertTrue("the pause is not live time", System.currentTimeMillis()
        - (Long) get("lastActiveTime") - live < 2000);
    press(RIGHT_SOFT);
    expect("gameState", 2);
    press('6');
    press('6');
    press('5');
    expect("gameState", 13);
    press('5');
    expect("gameState", 2);
    press('6');
    press('5');
    expect("soundOption", 7);
    int heard = tones.get();
    press('4');
    press('4');
    press('4');
    press('5');
    expect("gameState", 1);
    assertEquals("no tone with sound off", heard, tones.get());
    press('0');
    // The expected row 3 after two presses of 2 implies that the menu reopens at row 0 and that
    // moving up wraps past the last row.
    press('2');
    press('2');
    expect("pauseIndex", 3);
    press('5');
    expect("soundOption", 8);
    assertEquals(heard + 1, tones.get());
    press('6');
    press('5');
    expect("gameState", 8);
    press('5');
    expect("gameState", 2);
    press('4');
    press('4');
    press('4');
    expect("pauseIndex", 1);
    press('5');
    expect("gameState", 14);
  }
}
