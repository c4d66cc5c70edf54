/*
 * Drives one running MIDlet through its title menu, settings, help and about screens, an unlock
 * sequence, a new game, the pause menu and exit. Handset sends key presses and reads or sets named
 * fields of GameMain and GameData. Each test starts where the previous one left the game, so the
 * alphabetical method order is required and a test run alone will fail. Tests go back to menu 0
 * before the next one runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The build issue's jobs, in the order a user meets them, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
  /**
   * The MIDlet is started once for the whole class, so the state built up by one test carries over
   * to the next.
   */
  @BeforeClass
  public static void start() throws Exception {
    Handset.start();
  }

  @Test
  public void a_introLoadsThenShowsTheTitleMenu() throws Exception {
    assertEquals(4, Handset.num("GameMain", "mainState"));
    assertEquals(0, Handset.num("GameData", "menuId"));
    assertTrue(Handset.num("GameMain", "introProgress") > 0);
    // Indexes 49 and 138 confirm that the whole text table loaded, not only the start of it.
    String[] texts = (String[]) Handset.get("GameData", "texts");
    assertEquals("New Game", texts[49]);
    assertEquals("The bomb went off!", texts[138]);
  }

  @Test
  public void b_leftAndRightChooseAnItem() throws Exception {
    Handset.press(Handset.RIGHT);
    assertEquals(1, Handset.num("GameData", "selectedIndex"));
    Handset.press(Handset.RIGHT);
    Handset.press(Handset.LEFT);
    assertEquals(1, Handset.num("GameData", "selectedIndex"));
    // Pressing LEFT twice from index 1 ends at 0, not at a wrapped index, so the selection stops
    // at the first item.
    Handset.press(Handset.LEFT);
    Handset.press(Handset.LEFT);
    assertEquals(0, Handset.num("GameData", "selectedIndex"));
  }

  @Test
  public void c_musicOptionTogglesAndIsSaved() throws Exception {
    // Selects item 1 from index 0, where test b left the cursor.
    Handset.press(Handset.RIGHT);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameData", "menuId", 2, 2000);
    int before = Handset.num("GameData", "musicOff");
    Handset.press(Handset.SELECT);
    assertEquals(1 - before, Handset.num("GameData", "musicOff"));
    // With the value reset in memory, only the stored record can bring the toggled value back:
    // before 0, toggle gives 1, reset gives 0, loadRecord gives 1 again.
    Handset.set("GameData", "musicOff", Integer.valueOf(before));
    // invoke(null) works only because loadRecord is static.
    Handset.type("GameData").getMethod("loadRecord").invoke(null);
    assertEquals(1 - before, Handset.num("GameData", "musicOff"));
    Handset.press(Handset.SOFT_RIGHT);
    Handset.waitFor("GameData", "menuId", 0, 2000);
  }

  @Test
  public void d_helpAndAboutScrollAndGoBack() throws Exception {
    Handset.press(Handset.RIGHT);
    Handset.press(Handset.RIGHT);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameData", "menuId", 4, 2000);
    // A few frames must pass before menuCanDown reflects text longer than the screen.
    Handset.frames(6);
    assertTrue((Boolean) Handset.get("GameData", "menuCanDown"));
    // Holding DOWN moves the text up, so scrollOffset goes below zero.
    Handset.hold(Handset.DOWN, 10);
    assertTrue(Handset.num("GameData", "scrollOffset") < 0);
    Handset.press(Handset.SOFT_RIGHT);
    Handset.waitFor("GameData", "menuId", 0, 2000);
    for (int i = 0; i < 3; i++)
      Handset.press(Handset.RIGHT);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameData", "menuId", 3, 2000);
    assertTrue(((String) Handset.get("GameData", "menuText")).contains("v1.0.0"));
    Handset.press(Handset.SOFT_RIGHT);
    Handset.waitFor("GameData", "menuId", 0, 2000);
  }

  @Test
  public void e_cheatCodeUnlocks() throws Exception {
    assertFalse((Boolean) Handset.get("GameMain", "cheatUnlocked"));
    Handset.cheat();
    assertTrue((Boolean) Handset.get("GameMain", "cheatUnlocked"));
    assertEquals(12, Handset.num("GameData", "menuId"));
    // The five LEFT presses move the cursor back to the first item, so test f's SELECT picks it.
    for (int i = 0; i < 5; i++)
      Handset.press(Handset.LEFT);
  }

  @Test
  public void f_newGameAsksOnceALevelWasFinished() throws Exception {
    // Setting hasProgress forces the confirmation path, menu 8, instead of an immediate start.
    Handset.set("GameData", "hasProgress", Boolean.TRUE);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameData", "menuId", 8, 2000);
    Handset.press(Handset.SOFT_RIGHT);
    Handset.waitFor("GameData", "menuId", 11, 2000);
    Handset.press(Handset.RIGHT);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameData", "menuId", 8, 2000);
    Handset.press(Handset.SELECT);
    // The new game starts at level 0 and clears hasProgress.
    Handset.waitFor("GameMain", "mainState", 5, 5000);
    assertEquals(0, Handset.num("GameMain", "levelIndex"));
    assertFalse((Boolean) Handset.get("GameData", "hasProgress"));
  }

  @Test
  public void g_quitFromThePauseMenuThenExit() throws Exception {
    // Waits for the hint timer to run out and its popup to appear before pausing with the left
    // soft key.
    Handset.waitFor("GameMain", "hintTimer", -1, 10000);
    Handset.waitFor("GameMain", "popupText", 28, 1000);
    Handset.press(Handset.SOFT_LEFT);
    Handset.waitFor("GameData", "menuId", 9, 2000);
    Handset.press(Handset.RIGHT);
    Handset.press(Handset.RIGHT);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameMain", "mainState", 4, 5000);
    for (int i = 0; i < 6; i++)
      Handset.press(Handset.RIGHT);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameMain", "state", 7, 3000);
    long start = System.currentTimeMillis();
    Handset.waitFor("GameMain", "running", Boolean.FALSE, 8000);
    // Exit must take more than four seconds after state 7 is reached before running turns false.
    assertTrue(System.currentTimeMillis() - start > 4000);
  }
}
