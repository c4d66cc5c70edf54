/*
 * Plays level 1 in one session, in name order. a_ brings the puzzle up at bomb entry 73, b_ solves
 * it through Puzzle.solveWithKeys, and c_ requests it again and lets its clock run out. d_ pauses
 * the game and checks the lighting rules on boards written straight into cellStates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The bomb puzzle in a level: started at a bomb, played with the keypad, won, then lost against the clock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {
  @org.junit.Rule
  public org.junit.rules.TestWatcher watcher = Levels.WATCHER;

  @BeforeClass
  public static void start() throws Exception {
    Handset.start();
    Levels.playLevel(1);
  }

  @Test
  public void a_holdingPoundAtABombBringsThePuzzleUp() throws Exception {
    // Level 1 has one bomb. The puzzle needs one collection and starts with a clock of 28 to 30
    // that falls within 48 frames.
    assertEquals(1, Handset.num("GameMain", "puzzlesLeft"));
    Levels.walkTo(Levels.find(73), 0, 12);
    Levels.useWithPound();
    Handset.waitFor("GameMain", "puzzleActive", Boolean.TRUE, 3000);
    assertEquals(0, Handset.num("GameMain", "collected"));
    assertEquals(1, Handset.num("GameMain", "requiredCollect"));
    int clock = Handset.num("GameMain", "puzzleTime");
    assertTrue(clock <= 30 && clock >= 28);
    Handset.frames(48);
    assertTrue(Handset.num("GameMain", "puzzleTime") < clock);
  }

  @Test
  public void b_turningTheCellsDefusesIt() throws Exception {
    // Key '5' selects cell index 4, since keys 1 to 9 stand for indices 0 to 8. The solved puzzle
    // closes, leaves no bomb and sets flag bit 1.
    Handset.press('5');
    assertEquals(4, Handset.num("GameMain", "selectedCell"));
    Puzzle.solveWithKeys();
    Handset.waitFor("GameMain", "puzzleActive", Boolean.FALSE, 5000);
    assertEquals(0, Handset.num("GameMain", "puzzlesLeft"));
    assertTrue((Handset.num("GameMain", "flags") & 1) != 0);
  }

  @Test
  public void c_theClockRunningOutBlowsThePlayerUp() throws Exception {
    int lives = Handset.num("GameMain", "lives");
    // Setting puzzleTime to 1 runs the clock out at once. The player must become kind 10, get "The
    // bomb" dialog and lose a life, and the bomb comes back.
    Handset.set("GameMain", "puzzleRequested", Boolean.TRUE);
    Handset.waitFor("GameMain", "puzzleActive", Boolean.TRUE, 2000);
    Handset.set("GameMain", "puzzleTime", Integer.valueOf(1));
    Handset.waitFor("GameMain", "puzzleActive", Boolean.FALSE, 5000);
    assertEquals(10, ((Number) Handset.of(Handset.get("GameMain", "actorPlayer"), "kind")).intValue());
    assertTrue(((String) Handset.get("GameData", "dialogText")).startsWith("The bomb"));
    assertEquals(lives - 1, Handset.num("GameMain", "lives"));
    Handset.waitFor("GameMain", "puzzlesLeft", 1, 10000);
  }

  @Test
  public void d_lightingRules() throws Exception {
    // The pause and two frames stop the game from relighting the board. Cells 0 to 8 hold the
    // pieces, and cells 9 to 17 hold whether each is lit.
    Handset.set("GameMain", "paused", Boolean.TRUE);
    Handset.frames(2);
    byte[] cells = (byte[]) Handset.get("GameMain", "cellStates");
    Handset.set("GameMain", "rowPlan1", Byte.valueOf((byte) 1));
    Handset.set("GameMain", "rowPlan2", Byte.valueOf((byte) 1));
    /* a straight row through the middle: lit from the entry to the exit */
    byte[] board = { 0, 0, 0, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    System.arraycopy(board, 0, cells, 0, 18);
    assertTrue(Puzzle.lightAndCheck());
    for (int i = 0; i < 9; i++)
      assertEquals(i >= 3 && i <= 5, cells[9 + i] == 1);
    /* a break in the middle: the pipe lights up to it, the board does not count */
    cells[4] = 4;
    assertFalse(Puzzle.lightAndCheck());
    assertEquals(1, cells[9 + 3]);
    assertEquals(0, cells[9 + 5]);
    /* the exit row lights but the entry is on another row */
    cells[4] = 5;
    Handset.set("GameMain", "rowPlan1", Byte.valueOf((byte) 0));
    assertFalse(Puzzle.lightAndCheck());
    assertEquals(0, cells[9 + 3]);
    Handset.set("GameMain", "paused", Boolean.FALSE);
  }
}
