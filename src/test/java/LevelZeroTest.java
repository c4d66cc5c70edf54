/*
 * Plays level 0 in one emulator session, from New Game to the exit that takes the game to level 1.
 * The tests run in name order, and each starts where the one before left the player, his inventory
 * and the map. Keys go in through Handset's presses, holds and frame waits, and Levels moves the
 * player with teleport and walkTo. The game's static fields are read and overwritten by
 * reflection, so tests that change damageCooldown, ammo or grenades affect the ones after them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The gameplay issue's jobs on level 0, played from New Game to its exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelZeroTest {
  /**
   * The watcher is shared with the other test classes, so a failure here prints the same GameMain
   * counters and actor fields.
   */
  @org.junit.Rule
  public org.junit.rules.TestWatcher watcher = Levels.WATCHER;

  /**
   * Handset.start returns at once when another class has already started the emulator;
   * playLevel(0) then presses SELECT for New Game.
   */
  @BeforeClass
  public static void start() throws Exception {
    Handset.start();
    Levels.playLevel(0);
  }

  @Test
  public void a_newGameShowsTheFirstHint() throws Exception {
    Handset.waitFor("GameMain", "popupText", 28, 3000);
    // The game starts with 3 lives and 25 rounds; c_ and d_ measure ammo against this 25.
    assertEquals(3, Handset.num("GameMain", "lives"));
    assertEquals(25, Handset.num("GameMain", "ammo"));
  }

  @Test
  public void b_movesInEightDirectionsAndWallsStopHim() throws Exception {
    // Holding '3' must raise posX and lower posY, and the camera follows upward. LEFT held for 65
    // frames must end at the wall, at posX 16 + 5. The second check ten frames later shows he is
    // stopped there, not just slow.
    int x = Levels.player("posX");
    int y = Levels.player("posY");
    int cameraY = Handset.num("TileMap", "cameraY");
    Handset.hold('3', 16);
    assertEquals(1, Levels.player("direction"));
    assertTrue(Levels.player("posX") > x && Levels.player("posY") < y);
    assertTrue(Handset.num("TileMap", "cameraY") < cameraY);
    Handset.hold(Handset.LEFT, 65);
    assertEquals(6, Levels.player("direction"));
    assertEquals(16 + 5, Levels.player("posX"));
    Handset.frames(10);
    assertEquals(16 + 5, Levels.player("posX"));
  }

  @Test
  public void ba_anEnemyShootsIntoTheWallBetweenThem() throws Exception {
    // A cooldown of 0 lets the enemies fire again. The loop gives them up to 300 frames to leave
    // an actor with frame 27, the same wall mark that c_ checks after its own shots.
    Handset.set("GameMain", "damageCooldown", Short.valueOf((short) 0));
    /* below the enemy, across the middle wall */
    Levels.teleport(Levels.find(61), 0, 80);
    for (int i = 0; i < 300 && Levels.count("frame", 27) == 0; i++)
      Handset.frames(1);
    assertTrue(Levels.count("frame", 27) > 0);
  }

  @Test
  public void c_shootingAimsAtTheNearestEnemyAndMarksWalls() throws Exception {
    // The truce keeps him from being hit while he stands 40 below entry 61. He faces up, and
    // SELECT is held until the lock-on and then the kill. Beside entry 14, a burst facing down
    // finds no target, marks the wall and still uses ammo.
    Levels.truce();
    Levels.walkTo(Levels.find(61), 0, 40);
    Handset.hold(Handset.UP, 5);
    Handset.down(Handset.SELECT);
    Handset.waitFor("GameMain", "aiming", Boolean.TRUE, 1000);
    for (int i = 0; i < 64 && Handset.get("GameMain", "targetActor") == null; i++)
      Handset.frames(1);
    assertNotNull(Handset.get("GameMain", "targetActor"));
    Handset.waitFor("GameMain", "enemiesKilled", 1, 3000);
    Handset.up(Handset.SELECT);
    assertTrue(Handset.num("GameMain", "ammo") < 25);
    // The ammo is taken after the kill, so the second burst's use is measured on its own.
    int ammo = Handset.num("GameMain", "ammo");
    Levels.walkTo(Levels.find(14), 0, 0);
    Handset.hold(Handset.DOWN, 2);
    Handset.hold(Handset.SELECT, 10);
    assertNull(Handset.get("GameMain", "targetActor"));
    assertTrue(Levels.count("frame", 27) > 0);
    assertTrue(Handset.num("GameMain", "ammo") < ammo);
  }

  @Test
  public void d_withoutAmmoTheDialogComesOnce() throws Exception {
    // With ammo at 0, the first SELECT opens the "Out of ammo" dialog and SOFT_RIGHT closes it.
    // The second SELECT must not open it again. The ammo is set back to 25 for the later tests.
    Handset.set("GameMain", "ammo", Short.valueOf((short) 0));
    Handset.frames(25);
    Handset.press(Handset.SELECT);
    Handset.waitFor("GameMain", "dialogOpen", Boolean.TRUE, 1000);
    assertTrue(((String) Handset.get("GameData", "dialogText")).startsWith("Out of ammo"));
    Handset.press(Handset.SOFT_RIGHT);
    Handset.waitFor("GameMain", "dialogOpen", Boolean.FALSE, 1000);
    Handset.press(Handset.SELECT);
    Handset.frames(10);
    assertFalse((Boolean) Handset.get("GameMain", "dialogOpen"));
    Handset.set("GameMain", "ammo", Short.valueOf((short) 25));
  }

  @Test
  public void e_grenadesChargeAimThrowAndExplode() throws Exception {
    // Holding '0' for 29 frames turns the player into kind 5, and a single press turns him back to
    // kind 0. While he is kind 5, RIGHT moves targetX. The throw leaves 1 grenade and one actor
    // with frame 29, and a kill follows.
    Handset.set("GameMain", "grenades", Byte.valueOf((byte) 2));
    Levels.truce();
    Levels.walkTo(Levels.find(60), 0, 48);
    Handset.hold(Handset.UP, 5);
    Handset.hold('0', 29);
    assertEquals(5, Levels.player("kind"));
    Handset.press('0');
    assertEquals(0, Levels.player("kind"));
    Handset.hold('0', 29);
    assertEquals(5, Levels.player("kind"));
    int x = Handset.num("GameMain", "targetX");
    Handset.hold(Handset.RIGHT, 10);
    assertTrue(Handset.num("GameMain", "targetX") > x);
    Handset.hold(Handset.LEFT, 10);
    int kills = Handset.num("GameMain", "enemiesKilled");
    Handset.press(Handset.SELECT);
    Handset.frames(6);
    assertEquals(1, Handset.num("GameMain", "grenades"));
    assertEquals(1, Levels.count("frame", 29));
    Handset.waitFor("GameMain", "enemiesKilled", kills + 1, 3000);
    /* the blasts die down before he can be hurt again */
    Handset.frames(32);
    // The second grenade is aimed at his own position with the cooldown cleared. After 48 frames
    // his health must be exactly 60 lower, for example 150 becomes 90.
    int health = Levels.player("health");
    Handset.set("GameMain", "damageCooldown", Short.valueOf((short) 0));
    Handset.hold('0', 29);
    Handset.set("GameMain", "targetX", Integer.valueOf(Levels.player("posX")));
    Handset.set("GameMain", "targetY", Integer.valueOf(Levels.player("posY")));
    Handset.press(Handset.SELECT);
    Handset.frames(48);
    assertEquals(health - 60, Levels.player("health"));
    assertEquals(0, Handset.num("GameMain", "grenades"));
    /* the explosion ends the throw: the view is back on the player */
    assertEquals(-1, Handset.num("GameMain", "throwX"));
  }

  @Test
  public void ea_aGrenadeGoesOffWhenEveryActorSlotIsTaken() throws Exception {
    Handset.set("GameMain", "grenades", Byte.valueOf((byte) 1));
    Levels.truce();
    // The game is paused, and spawnActor is called until it returns null, which fills every actor
    // slot. Freeing one filler leaves a single slot, taken by the grenade. The first SELECT
    // resumes the game and the second throws.
    Handset.hold('0', 29);
    Handset.press(Handset.SOFT_LEFT);
    Handset.waitFor("GameMain", "paused", Boolean.TRUE, 2000);
    java.util.ArrayList fillers = new java.util.ArrayList();
    Object filler;
    while ((filler = Handset.call("TileMap", "spawnActor", 0, Levels.player("posX"), Levels.player("posY"), -1, -1,
      false)) != null)
      fillers.add(filler);
    /* the last slot is the grenade's */
    Handset.put(fillers.remove(0), "active", Boolean.FALSE);
    // The finally block frees every filler even when an assertion fails, so the later tests have
    // actor slots again.
    try {
      Handset.press(Handset.SELECT);
      Handset.waitFor("GameMain", "paused", Boolean.FALSE, 2000);
      Handset.press(Handset.SELECT);
      Handset.frames(6);
      assertEquals(0, Handset.num("GameMain", "grenades"));
      Handset.waitFor("GameMain", "throwX", -1, 3000);
    } finally {
      for (int i = 0; i < fillers.size(); i++)
        Handset.put(fillers.get(i), "active", Boolean.FALSE);
    }
  }

  @Test
  public void eb_theViewIsDrawnWhileABlastHangsOverTheTopLeftCorner() throws Exception {
    Handset.set("GameMain", "grenades", Byte.valueOf((byte) 1));
    Levels.truce();
    // The player is placed and the grenade aimed at (21, 21), near the map's origin, so its blasts
    // spread past the top-left edge of the view.
    Levels.walkTo(new int[] { 21, 21 }, 0, 0);
    Handset.hold('0', 29);
    Handset.set("GameMain", "targetX", Integer.valueOf(21));
    Handset.set("GameMain", "targetY", Integer.valueOf(21));
    Handset.press(Handset.SELECT);
    for (int i = 0; i < 64 && !blastInTheCorner(); i++)
      Handset.frames(1);
    /* each drawing of the view calms the explosion's shake */
    int shake = Handset.num("TileMap", "shakeTimer");
    Handset.frames(4);
    assertTrue(Handset.num("TileMap", "shakeTimer") < shake);
  }

  /* a blast sprite partly left of or above the view, which stands at the map's origin */
  static boolean blastInTheCorner() throws Exception {
    // Index 0 is skipped, as in Levels.count. A blast at (10, 20) counts, one at (20, 20) does
    // not, and one at (40, 10) counts because y < 16.
    Object[] actors = (Object[]) Handset.get("TileMap", "actors");
    for (int i = 1; i < actors.length; i++) {
      int x = ((Number) Handset.of(actors[i], "posX")).intValue(), y = ((Number) Handset.of(actors[i], "posY")).intValue();
      if ((Boolean) Handset.of(actors[i], "active") && ((Number) Handset.of(actors[i], "frame")).intValue() == 28
        && (x < 16 && y < 32 || y < 16))
        return true;
    }
    return false;
  }

  @Test
  public void f_theDoorAsksForABlueKeycard() throws Exception {
    // Without a keycard, pushing up at the door brings popup 40, and he stays below the door's y.
    int[] door = Levels.find(20);
    Levels.walkTo(door, 0, 14);
    Handset.hold(Handset.UP, 16);
    assertEquals(40, Handset.num("GameMain", "popupText"));
    assertTrue(Levels.player("posY") > door[1]);
  }

  @Test
  public void g_eachPickupChangesWhatTheHudShows() throws Exception {
    int[] slots = (int[]) Handset.get("GameData", "slotState");
    // His health is set to 100 so that the medikit's 150 shows the gain. Each teleport onto a
    // pickup is followed by a wait on its counter: +25 ammo, +2 grenades, lives from 3 to 4, and
    // one blue card. SOFT_RIGHT closes the keycard dialog so that h_ can move.
    Handset.put(Levels.player(), "health", Short.valueOf((short) 100));
    Levels.truce();
    Handset.set("GameMain", "flags", Short.valueOf((short) (Handset.num("GameMain", "flags") | 4 | 16 | 32)));
    Levels.teleport(Levels.find(32), 0, 0);
    Handset.waitFor("GameMain", "medikitsFound", 1, 5000);
    assertEquals(150, Levels.player("health"));
    assertTrue(slots[0] != 4);
    int ammo = Handset.num("GameMain", "ammo");
    Levels.teleport(Levels.find(35), 0, 0);
    Handset.waitFor("GameMain", "ammo", ammo + 25, 5000);
    assertEquals(1, Handset.num("GameMain", "clipsFound"));
    assertTrue(slots[2] != 4);
    int grenades = Handset.num("GameMain", "grenades");
    Levels.teleport(Levels.find(34), 0, 0);
    Handset.waitFor("GameMain", "grenades", grenades + 2, 5000);
    assertEquals(1, Handset.num("GameMain", "grenadePacksFound"));
    assertTrue(slots[1] != 4);
    Levels.teleport(Levels.find(36), 0, 0);
    Handset.waitFor("GameMain", "lives", 4, 5000);
    assertTrue(slots[4] != 4);
    Levels.teleport(Levels.find(38), 0, 0);
    Handset.waitFor("GameMain", "blueCards", 1, 5000);
    assertTrue(((String) Handset.get("GameData", "dialogText")).startsWith("A blue keycard"));
    Handset.press(Handset.SOFT_RIGHT);
    Handset.waitFor("GameMain", "dialogOpen", Boolean.FALSE, 1000);
  }

  @Test
  public void h_withTheKeycardTheDoorOpens() throws Exception {
    // With the card from g_, the same push brings popup 30, and no active actor with frame 18 is
    // left.
    Levels.walkTo(Levels.find(20), 0, 14);
    Handset.hold(Handset.UP, 10);
    assertEquals(30, Handset.num("GameMain", "popupText"));
    assertEquals(0, Levels.count("frame", 18));
  }

  @Test
  public void i_holdingPoundAtATargetCountsItDown() throws Exception {
    // The first entry 70 brings targetsLeft from 2 to 1 but leaves flag bit 2 clear. j_ sees that
    // bit set once the second target is done.
    assertEquals(2, Handset.num("GameMain", "targetsLeft"));
    Levels.walkTo(Levels.find(70), 0, 12);
    Levels.useWithPound();
    assertEquals(1, Handset.num("GameMain", "targetsLeft"));
    assertEquals(74, Handset.num("GameMain", "popupText"));
    assertEquals(0, Handset.num("GameMain", "flags") & 2);
  }

  @Test
  public void ia_theRandomCrateGivesOneOfItsOutcomes() throws Exception {
    // The crate's outcome is random, so any one of the four signs passes, but one frame-43 actor
    // must always be gone.
    Levels.walkTo(Levels.find(72), 0, 12);
    int crates = Levels.count("frame", 43);
    int enemies = Levels.count("kind", 17);
    int ammo = Handset.num("GameMain", "ammo");
    int items = Handset.num("GameMain", "medikitsFound");
    Levels.useWithPound();
    assertEquals(crates - 1, Levels.count("frame", 43));
    /* a message, an enemy, or a clip or medikit that he picks up at once */
    assertTrue(Handset.num("GameMain", "popupText") == 45 || Levels.count("kind", 17) > enemies
      || Handset.num("GameMain", "ammo") > ammo || Handset.num("GameMain", "medikitsFound") > items);
  }

  @Test
  public void j_theExitRefusesUntilTheTargetsAreDone() throws Exception {

    // The exit refuses with popup 46 while a target remains. find(70, 1) is the second target.
    // After it, the exit loads level 1, rates level 0 at least 70, and saves progress.
    Levels.walkTo(Levels.find(48), 0, 14);
    Handset.hold(Handset.UP, 10);
    assertEquals(46, Handset.num("GameMain", "popupText"));
    Levels.walkTo(Levels.find(70, 1), 0, 12);
    Levels.useWithPound();
    assertEquals(0, Handset.num("GameMain", "targetsLeft"));
    assertEquals(2, Handset.num("GameMain", "flags") & 2);
    Levels.walkTo(Levels.find(48), 0, 14);
    Handset.hold(Handset.UP, 10);
    Handset.waitFor("GameMain", "levelIndex", 1, 8000);
    byte[] ratings = (byte[]) Handset.get("GameData", "levelRatings");
    assertTrue(ratings[0] >= 70);
    assertEquals(1, Handset.num("GameData", "savedValue"));
    assertTrue((Boolean) Handset.get("GameData", "hasProgress"));
  }
}
