/*
 * Plays from one session that entered the cheat code, started level 1 and skipped it, so the first
 * test finds the game on level 2 with level 1 rated. The tests run in name order, each on the
 * state the one before leaves. They kill the player with a life left, then with none, reach the
 * title menu and Continue back to level 1, then save and reload the record, and finally check
 * computeRating with the counters set by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runners.MethodSorters;

/* Death, game over, Continue with its ratings, and progress kept in the record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
  @Rule
  public TestWatcher watcher = Levels.WATCHER;

  @BeforeClass
  public static void start() throws Exception {
    Handset.start();
    Levels.playWithCheat(1);
    LaterLevelsTest.skipLevel();
  }

  /* a grenade thrown at his own feet */
  static void blowHimselfUp() throws Exception {
    // The truce keeps enemies off during the 29-frame hold. The cooldown is cleared only just
    // before the throw, so his own blast can hurt him. Health 10 is below the 60 a blast took in
    // LevelZeroTest.
    Levels.truce();
    Handset.set("GameMain", "grenades", Byte.valueOf((byte) 1));
    Handset.put(Levels.player(), "health", Short.valueOf((short) 10));
    Handset.hold('0', 29);
    Handset.set("GameMain", "targetX", Integer.valueOf(Levels.player("posX")));
    Handset.set("GameMain", "targetY", Integer.valueOf(Levels.player("posY")));
    Handset.set("GameMain", "damageCooldown", Short.valueOf((short) 0));
    Handset.press(Handset.SELECT);
  }

  static boolean dead() throws Exception {
    // Bit 0x40 of the player's flags is taken as dying here; a_ waits for it to clear again.
    return (Levels.player("flags") & 0x40) != 0;
  }

  @Test
  public void a_aDeathWithLivesLeftCostsALife() throws Exception {
    assertEquals(2, Handset.num("GameMain", "levelIndex"));
    assertTrue(((byte[]) Handset.get("GameData", "levelRatings"))[1] >= 70);
    // With lives at 1, this death leaves 0. The loop then waits up to 400 frames for him to come
    // back with 200 health.
    Handset.set("GameMain", "lives", Byte.valueOf((byte) 1));
    blowHimselfUp();
    Handset.frames(48);
    assertTrue(dead());
    assertEquals(0, Handset.num("GameMain", "lives"));
    for (int i = 0; i < 400 && dead(); i++)
      Handset.frames(1);
    assertTrue(!dead());
    assertEquals(200, Levels.player("health"));
  }

  @Test
  public void b_withoutLivesTheGameIsOver() throws Exception {
    // With no lives left, phase 2, state 6 and then mainState 4, the title value that
    // Handset.start waits for, must come in turn.
    blowHimselfUp();
    Handset.waitFor("GameMain", "phase", 2, 3000);
    Handset.waitFor("GameMain", "state", 6, 10000);
    Handset.waitFor("GameMain", "mainState", 4, 10000);
  }

  @Test
  public void c_continueListsTheLevelsWithTheirRatings() throws Exception {
    // Menu 10 is the Continue list that playLevel uses. Its table must hold 2 + 2 * 3 = 8 entries,
    // with 2 at index 3. After RIGHT, the selected entry must be 1, and SELECT starts that level.
    Handset.waitFor("GameData", "menuId", 1, 2000);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameData", "menuId", 10, 2000);
    int[] items = ((int[][]) Handset.get("GameData", "menuTable"))[10];
    assertEquals(2 + 2 * 3, items.length);
    assertEquals(2, items[3]);
    Handset.press(Handset.RIGHT);
    assertEquals(1, items[Handset.num("GameData", "selectedItem")]);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameMain", "mainState", 5, 5000);
    Handset.waitFor("GameMain", "levelIndex", 1, 2000);
  }

  @Test
  public void d_progressSurvivesARestart() throws Exception {
    /* the level reached and its rating were saved when level 1 ended; the inventory as it is now */
    Handset.call("GameData", "saveRecord");
    // The ratings array is fetched before loading, so the check passes only if loadRecord writes
    // into that same array.
    int ammo = Handset.num("GameMain", "ammo");
    Handset.set("GameData", "savedValue", Byte.valueOf((byte) 0));
    Handset.set("GameMain", "ammo", Short.valueOf((short) 0));
    byte[] ratings = (byte[]) Handset.get("GameData", "levelRatings");
    byte rating = ratings[1];
    ratings[1] = 0;
    Handset.call("GameData", "loadRecord");
    assertEquals(2, Handset.num("GameData", "savedValue"));
    assertEquals(rating, ratings[1]);
    assertEquals(ammo, Handset.num("GameMain", "ammo"));
  }

  @Test
  public void e_theRatingAddsTenForEachObjectiveMet() throws Exception {
    // Pausing keeps the counters still. Traced: nothing found gives 70; 3 clips and 2 kills give
    // 90; 2 clips, 2 packs and 2 kills also give 90, so 2 clips fall short; 3 clips then make 100.
    Handset.set("GameMain", "paused", Boolean.TRUE);
    Handset.set("GameMain", "requiredA", Byte.valueOf((byte) 8));
    Handset.set("GameMain", "requiredB", Byte.valueOf((byte) 9));
    Handset.set("GameMain", "requiredC", Byte.valueOf((byte) 7));
    Handset.set("GameMain", "clipsFound", Byte.valueOf((byte) 0));
    Handset.set("GameMain", "grenadePacksFound", Byte.valueOf((byte) 0));
    Handset.set("GameMain", "enemiesKilled", Byte.valueOf((byte) 0));
    assertEquals(70, ((Byte) Handset.call("GameMain", "computeRating")).intValue());
    Handset.set("GameMain", "clipsFound", Byte.valueOf((byte) 3));
    Handset.set("GameMain", "enemiesKilled", Byte.valueOf((byte) 2));
    assertEquals(90, ((Byte) Handset.call("GameMain", "computeRating")).intValue());
    Handset.set("GameMain", "clipsFound", Byte.valueOf((byte) 2));
    Handset.set("GameMain", "grenadePacksFound", Byte.valueOf((byte) 2));
    assertEquals(90, ((Byte) Handset.call("GameMain", "computeRating")).intValue());
    Handset.set("GameMain", "clipsFound", Byte.valueOf((byte) 3));
    assertEquals(100, ((Byte) Handset.call("GameMain", "computeRating")).intValue());
    assertEquals("Ammo clips found|{ 3/3", Handset.call("GameMain", "describeRequirement", Byte.valueOf((byte) 8)));
    Handset.set("GameMain", "paused", Boolean.FALSE);
  }
}
