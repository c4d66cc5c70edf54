/*
 * Drives the game through Handset to check bonus-puzzle mode. start boots once, turns on the cheat
 * and waits for menuId 12; the tests then run in name order, first entering the mode and leaving
 * it, then finishing it to check the best time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* Bonus mode: offered after the cheat code, played against the clock, a better time saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusPuzzleTest {
  @BeforeClass
  public static void start() throws Exception {
    Handset.start();
    Handset.cheat();
    Handset.waitFor("GameData", "menuId", 12, 1000);
  }

  /**
   * Five LEFT presses, then RIGHT and SELECT, reach the bonus entry; the mode runs as level 127.
   */
  static void enterBonus() throws Exception {
    for (int i = 0; i < 5; i++)
      Handset.press(Handset.LEFT);
    Handset.press(Handset.RIGHT);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameMain", "puzzleActive", Boolean.TRUE, 5000);
    assertEquals(127, Handset.num("GameMain", "levelIndex"));
  }

  @Test
  public void a_leftSoftKeyLeavesForTheTitleMenu() throws Exception {
    enterBonus();
    Handset.press(Handset.SOFT_LEFT);
    Handset.waitFor("GameMain", "mainState", 4, 5000);
  }

  @Test
  public void b_aBetterTimeIsSavedAndShown() throws Exception {
    Handset.cheat();
    enterBonus();
    assertEquals(90, Handset.num("GameMain", "bestTime"));
    assertEquals(5, Handset.num("GameMain", "requiredCollect"));
    // After 48 frames the clock must show at least one second.
    Handset.frames(48);
    assertTrue(Handset.num("GameMain", "puzzleTime") >= 1);
    for (int collected = 1; collected <= 5; collected++) {
      Puzzle.solveWithKeys();
      Handset.waitFor("GameMain", "collected", collected, 3000);
      // The flash must end before the next solve; after the fifth, the mode ends instead.
      if (collected < 5)
        Handset.waitFor("GameMain", "flashCounter", 0, 3000);
    }
    Handset.waitFor("GameMain", "mainState", 4, 10000);
    int best = Handset.num("GameMain", "bestMinutes") * 60 + Handset.num("GameMain", "bestSeconds");
    assertTrue(best < 90);
    // 1:30 is the 90-second default seen above, so the check passes only if loadRecord brings back
    // the saved time.
    Handset.set("GameMain", "bestSeconds", Byte.valueOf((byte) 30));
    Handset.set("GameMain", "bestMinutes", Byte.valueOf((byte) 1));
    Handset.call("GameData", "loadRecord");
    assertEquals(best, Handset.num("GameMain", "bestMinutes") * 60 + Handset.num("GameMain", "bestSeconds"));
    Handset.cheat();
    enterBonus();
    assertEquals(best, Handset.num("GameMain", "bestTime"));
  }
}
