import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runners.MethodSorters;

/* The gameplay issue's jobs past level 0: the cheat skips from level 3 up to level 12's final event. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaterLevelsTest {
  /**
   * Tests run in name order, and each one plays on from where the one before left off. So ba_ runs
   * between b_ and c_, and d_ runs before e_.
   */
  @Rule
  public TestWatcher watcher = Levels.WATCHER;

  @BeforeClass
  public static void start() throws Exception {
    Handset.start();
    Levels.playWithCheat(3);
  }

  static void skipLevel() throws Exception {
    int level = Handset.num("GameMain", "levelIndex");
    // On levels 5 and 10 a dialog must be closed before the pause menu opens while timeLimit is
    // still -1, the value it has before the timer starts.
    if ((level == 5 || level == 10) && ((Long) Handset.get("GameMain", "timeLimit")).longValue() == -1L) {
      Handset.waitFor("GameMain", "dialogOpen", Boolean.TRUE, 5000);
      Handset.press(Handset.SOFT_RIGHT);
    }
    Handset.press(Handset.SOFT_LEFT);
    Handset.waitFor("GameMain", "paused", Boolean.TRUE, 2000);
    // The item that skips the level is three steps right of the pause menu's first item.
    for (int i = 0; i < 3; i++)
      Handset.press(Handset.RIGHT);
    Handset.press(Handset.SELECT);
    // Waiting for the level index rather than a fixed time, so a slow level load is still caught.
    Handset.waitFor("GameMain", "levelIndex", level + 1, 8000);
    Levels.awaitSpotlight();
  }

  @Test
  public void a_laterLevelsOpenWithTheSpotlight() throws Exception {
    // Once the spotlight is over, hintTimer is back at -1.
    assertEquals(-1, Handset.num("GameMain", "hintTimer"));
    assertEquals(3, Handset.num("GameMain", "targetsLeft"));
  }

  @Test
  public void b_theQuestMarkBlinksAndItsDialogScrolls() throws Exception {
    Handset.waitFor("GameMain", "questPending", Boolean.TRUE, 15000);
    Handset.press(Handset.SOFT_RIGHT);
    Handset.waitFor("GameMain", "dialogOpen", Boolean.TRUE, 1000);
    assertTrue(((String) Handset.get("GameData", "dialogText")).startsWith("The roof"));
    Handset.hold(Handset.DOWN, 10);
    // After ten frames down the scroll is below 0. Nineteen frames up must then stop it at 0 and
    // not carry it past.
    assertTrue(Handset.num("GameData", "textScroll") < 0);
    Handset.hold(Handset.UP, 19);
    assertEquals(0, Handset.num("GameData", "textScroll"));
    Handset.press(Handset.SOFT_RIGHT);
    Handset.waitFor("GameMain", "dialogOpen", Boolean.FALSE, 1000);
  }

  @Test
  public void ba_theWeaponUpgradeRaisesTheDamage() throws Exception {
    Levels.truce();
    Handset.set("GameMain", "flags", Short.valueOf((short) (Handset.num("GameMain", "flags") | 4 | 16 | 32)));
    int power = Handset.num("GameMain", "attackPower");
    // Standing on the pickup is enough to collect it; no key is needed.
    Levels.teleport(Levels.find(138), 0, 0);
    Handset.waitFor("GameMain", "upgradesFound", 1, 5000);
    assertEquals(power + 7, Handset.num("GameMain", "attackPower"));
    assertTrue(((String) Handset.get("GameData", "dialogText")).startsWith("A better gun"));
    Handset.press(Handset.SOFT_RIGHT);
    Handset.waitFor("GameMain", "dialogOpen", Boolean.FALSE, 1000);
    // truce left the cooldown at 30000. c_ needs the enemies to attack again, so it is reset here.
    Handset.set("GameMain", "damageCooldown", Short.valueOf((short) 0));
  }

  @Test
  public void c_enemiesNoticeTurnShootAndThrow() throws Exception {
    int[] enemy = Levels.find(60);
    Levels.walkTo(enemy, -96, 0);
    int shown = 200;
    for (int i = 0; i < 1000 && Levels.count("frame", 29) == 0; i++) {
      // Keeps the lowest displayed health seen, sampled once a frame.
      shown = Math.min(shown, Handset.num("GameMain", "displayedHealth"));
      Handset.frames(1);
    }
    assertTrue(Levels.count("frame", 29) > 0);
    assertTrue(Handset.num("GameMain", "hitsTaken") > 0);
    assertTrue(shown < 200);
  }

  @Test
  public void e_holdingStarAfterTheCheatFillsTheInventory() throws Exception {
    Levels.truce();
    // Held for 177 frames, long enough for the star cheat to take effect.
    Handset.hold(Handset.STAR, 177);
    assertEquals(3, Handset.num("GameMain", "flags") & 3);
    assertEquals(100, Handset.num("GameMain", "ammo"));
    assertEquals(15, Handset.num("GameMain", "grenades"));
    assertEquals(5, Handset.num("GameMain", "blueCards"));
    assertTrue((Boolean) Handset.get("GameMain", "mapUnlocked"));
  }

  @Test
  public void d_theStatusPanelTurnsToTheObjectives() throws Exception {
    Handset.press(Handset.SOFT_RIGHT);
    assertTrue((Boolean) Handset.get("GameMain", "panelOpen"));
    Handset.press(Handset.STAR);
    assertTrue((Boolean) Handset.get("GameMain", "panelObjectives"));
    Handset.press(Handset.SOFT_RIGHT);
    assertFalse((Boolean) Handset.get("GameMain", "panelOpen"));
  }

  @Test
  public void f_thePauseMenuShowsTheMapAndContinues() throws Exception {
    Handset.press(Handset.SOFT_LEFT);
    Handset.waitFor("GameData", "menuId", 9, 2000);
    assertTrue((Boolean) Handset.get("GameMain", "mapVisible"));
    assertNotNull(Handset.get("GameMain", "minimapImage"));
    Handset.press(Handset.RIGHT);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameData", "menuId", 2, 2000);
    Handset.press(Handset.SOFT_RIGHT);
    Handset.waitFor("GameData", "menuId", 9, 2000);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameMain", "paused", Boolean.FALSE, 2000);
    assertFalse((Boolean) Handset.get("GameMain", "mapVisible"));
  }

  @Test
  public void g_theTimerOfLevelFiveStandsStillWhilePaused() throws Exception {
    // Setup started at level 3, so two skips reach level 5.
    skipLevel();
    skipLevel();
    /* the cut-scene ends in the dialog that starts the timer */
    Handset.waitFor("GameMain", "dialogOpen", Boolean.TRUE, 5000);
    assertFalse((Boolean) Handset.get("GameMain", "letterbox"));
    assertTrue(((String) Handset.get("GameData", "dialogText")).startsWith("The timer"));
    Handset.press(Handset.SOFT_RIGHT);
    Handset.waitFor("GameMain", "dialogOpen", Boolean.FALSE, 1000);
    long limit = ((Long) Handset.get("GameMain", "timeLimit")).longValue();
    // timeLimit is a clock time, and here it lies more than 400 s ahead.
    assertTrue(limit > System.currentTimeMillis() + 400000L);
    Handset.press(Handset.SOFT_LEFT);
    Handset.waitFor("GameMain", "paused", Boolean.TRUE, 2000);
    /* the timer runs by the clock */
    Thread.sleep(2000);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameMain", "paused", Boolean.FALSE, 2000);
    // Resuming must move the deadline on by at least the 2 s spent paused.
    assertTrue(((Long) Handset.get("GameMain", "timeLimit")).longValue() >= limit + 2000L);
  }

  @Test
  public void h_timedDialogsCloseThemselves() throws Exception {
    // Level 5 to level 6.
    skipLevel();
    Levels.truce();
    Handset.set("GameMain", "flags", Short.valueOf((short) (Handset.num("GameMain", "flags") | 4 | 16 | 32)));
    Levels.teleport(Levels.find(37), 0, 0);
    Handset.waitFor("GameMain", "hasPass", Boolean.TRUE, 5000);
    assertTrue((Boolean) Handset.get("GameData", "dialogActive"));
    Handset.waitFor("GameMain", "dialogOpen", Boolean.FALSE, 5000);
  }

  @Test
  public void i_levelTwelvesFinalEventWaitsForItsTargetThenEndsTheGame() throws Exception {
    while (Handset.num("GameMain", "levelIndex") < 12)
      skipLevel();
    Levels.truce();
    Levels.teleport(Levels.find(84), 0, 20);
    // Popup 46 is the refusal the exit gives in LevelZeroTest.j_ while a target is left.
    Handset.waitFor("GameMain", "popupText", 46, 3000);
    assertEquals(0, Handset.num("GameMain", "phase"));
    Levels.walkTo(Levels.find(70), 0, 12);
    Levels.useWithPound();
    assertEquals(0, Handset.num("GameMain", "targetsLeft"));
    Levels.teleport(Levels.find(84), 0, 20);
    Handset.waitFor("GameMain", "phase", 6, 8000);
    Handset.waitFor("GameMain", "state", 6, 8000);
    Handset.waitFor("GameMain", "mainState", 4, 10000);
    byte[] ratings = (byte[]) Handset.get("GameData", "levelRatings");
    // 70 is the rating with no objective met, as ProgressTest.e_ shows.
    assertTrue(ratings[12] >= 70);
  }
}
