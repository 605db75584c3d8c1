/*
 * Checks the run rules in GameLogic on level 2 with real key presses: trick points and the crash
 * penalty, obstacle hits and the blink after them, sponsor scoring, wheeling and bench slides, and
 * pushing and braking.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of a run, on level 2, whose first obstacles lie a little way ahead of the start. */
public class RunRulesTest extends GameHarness {
  static void level2(int goal) throws Exception {
    start(false);
    put("levelProgress", 1, 1);
    freeTour(2, goal);
  }

  /** Crouches, ollies and presses the trick key in the air; waits until the board is down. */
  static void ollieWith(int trickKey) throws Exception {
    // The 300 ms hold crouches and charges. The release pops an ollie with velocity 6 plus the
    // charge.
    hold('5', 300);
    waitFor("in the air", () -> num("phase") == 1 || num("phase") == 2);
    press(trickKey);
    waitFor("down again", () -> num("phase") == -1 && !(Boolean) get("jumping"));
  }

  @Test
  public void landedTrickScoresAndOneUnfinishedAtTouchDownCrashesWithAPenalty() throws Exception {
    level2(0);
    hold('5', 300);
    waitFor("in the air", () -> num("phase") == 1);
    // Without pushing, speed stays 0, so the airtime term (progress - lapStart) / 4 is 0 and the
    // flip's 100 is the whole score.
    press('2');
    assertEquals("the flip sprite", 8, num("charIndex"));
    assertTrue("points build while it lasts", num("comboTimer") > 0);
    waitFor("banked", () -> num("score") == 100);
    hold('5', 300);
    waitFor("coming down", () -> num("phase") == 1 && num("velocity") < 0 && num("jumpHeight") < 30);
    // Below 30 px and falling at least 1 px a frame, the board lands within eight frames, before
    // the 360 flip's 10 frames end, so it crashes.
    press('9');
    expect("phase", 5);
    assertEquals("the crash sprite", 3, num("charIndex"));
    assertTrue(num("flashChar") >= 0 && num("speed") == 0 && num("paused") == 1);
    // crash banks -50, which leaves 100 - 50.
    waitFor("the penalty", () -> num("score") == 50);
    waitFor("back on the board", 3000, () -> num("phase") == -1);
  }

  @Test
  public void hittingAnObstacleCrashesOnceThenRollsOn() throws Exception {
    level2(0);
    down('6');
    waitFor("the box at 260", () -> num("phase") == 5);
    // The box at 260 is type 14 with width 10, so the hit comes while progress is between 260 and
    // 270.
    assertTrue(num("progress") >= 260 && num("progress") <= 270);
    up('6');
    Thread.sleep(700);
    press('0');
    expect("gameState", 2);
    press('5');
    expect("gameState", 1);
    assertTrue("the blink goes on where the pause found it",
        System.currentTimeMillis() - (Long) get("pauseMark") >= 700);
    down('6');
    waitFor("up again", 3000, () -> num("phase") == -1);
    // crashRow stops the same box from crashing the skater again while still over it.
    waitFor("past the box", () -> num("progress") > 280);
    up('6');
    assertEquals(-1, num("phase"));
  }

  @Test
  public void sponsorRunScoresOnlyTheSponsorTrick() throws Exception {
    level2(1);
    ollieWith('2');
    // worth zeroes the flip and the airtime points, so the grab alone gives exactly 80.
    assertEquals("a flip is not the sponsor's grab", 0, num("score"));
    ollieWith('1');
    waitFor("the grab banked", () -> num("score") == 80);
  }

  @Test
  public void wheelingAndASlideOnABenchScore() throws Exception {
    level2(0);
    hold('6', 400);
    down('2');
    waitFor("wheeling", () -> num("phase") == 6);
    Thread.sleep(800);
    up('2');
    waitFor("wheeling banked", () -> num("score") > 10);
    int wheeled = num("score");
    ride(0, () -> num("progress") > 340);
    down('6');
    down('5');
    waitFor("near the bench at 420", () -> num("progress") >= 380);
    up('5');
    waitFor("sliding", () -> num("phase") == 7);
    up('6');
    // Wheeling earns scrollDelta each frame and sliding earns three times that. Both are banked
    // when they end.
    waitFor("the slide banked", () -> num("score") > wheeled + 20);
  }

  @Test
  public void pushingSpeedsUpAndBrakingStops() throws Exception {
    level2(0);
    hold('6', 1200);
    // Adding 8 a frame from 0 reaches the 120 cap after 15 frames. Braking at 12 a frame takes 10
    // frames to get back to 0.
    assertEquals(120, num("speed"));
    hold('4', 1000);
    assertEquals(0, num("speed"));
  }
}
