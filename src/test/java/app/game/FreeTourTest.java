package app.game;

import static org.junit.Assert.assertEquals;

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
}
