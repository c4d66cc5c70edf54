import java.lang.reflect.Method;

/* Solves the bomb puzzle's board with the game's own lighting rules, then turns the cells with keys 1-9. */
public final class Puzzle {
  private static Method method(String name) throws Exception {
    Method[] methods = Handset.type("GameMain").getDeclaredMethods();
    for (int i = 0; i < methods.length; i++)
      if (methods[i].getName().equals(name)) {
        methods[i].setAccessible(true);
        return methods[i];
      }
    throw new NoSuchMethodException(name);
  }

  /* lights the board as the frames do, from the lit cells it has; whether it stays solved */
  public static boolean lightAndCheck() throws Exception {
    Method update = method("updateCell");
    Method solved = method("checkSolved");
    boolean stays = true;
    for (int pass = 0; pass < 9; pass++) {
      for (int c = 0; c < 9; c++)
        update.invoke(null, Short.valueOf((short) c));
      // Only the last three passes count, so a board that is solved only for a moment while the
      // light spreads is rejected.
      if (pass >= 6)
        stays &= ((Boolean) solved.invoke(null)).booleanValue();
    }
    return stays;
  }

  /* the cell states that solve the board, or null */
  public static byte[] solution() throws Exception {
    byte[] cells = (byte[]) Handset.get("GameMain", "cellStates");
    byte[] start = cells.clone();
    int total = 1;
    for (int i = 0; i < 9; i++)
      total *= start[i] < 4 ? 4 : 2;
    byte[] found = null;
    for (int n = 0; n < total && found == null; n++) {
      // Resets the whole array, lit flags included, so lighting from the previous try cannot carry
      // over.
      System.arraycopy(start, 0, cells, 0, start.length);
      int rest = n;
      for (int i = 0; i < 9; i++) {
        int options = start[i] < 4 ? 4 : 2;
        // n is read as a mixed-radix number with cell 0 lowest: with four options each, n = 6 sets
        // cell 0 to 2 and cell 1 to 1.
        cells[i] = (byte) ((start[i] < 4 ? 0 : 4) + rest % options);
        rest /= options;
      }
      if (lightAndCheck())
        found = java.util.Arrays.copyOf(cells, 9);
    }
    System.arraycopy(start, 0, cells, 0, start.length);
    return found;
  }

  /* pauses the game while the board is searched, generating a new board when one has no solution;
     searches again from where the board stands when the turned cells did not count */
  public static void solveWithKeys() throws Exception {
    int collected = Handset.num("GameMain", "collected");
    for (int attempt = 0; attempt < 3; attempt++) {
      Handset.set("GameMain", "paused", Boolean.TRUE);
      Handset.frames(2);
      byte[] target = solution();
      while (target == null) {
        Handset.call("GameMain", "generatePuzzle");
        target = solution();
      }
      byte[] cells = ((byte[]) Handset.get("GameMain", "cellStates")).clone();
      Handset.set("GameMain", "paused", Boolean.FALSE);
      for (int i = 0; i < 9; i++) {
        // Rotating cells need (target - current + 4) % 4 presses, so 3 to 1 takes 2; cells at 4 or
        // 5 take one press only when they differ.
        int presses = cells[i] < 4 ? (target[i] - cells[i] + 4) % 4 : target[i] != cells[i] ? 1 : 0;
        for (int p = 0; p < presses && Handset.num("GameMain", "collected") == collected; p++)
          Handset.press('1' + i);
      }
      for (int i = 0; i < 64 && Handset.num("GameMain", "collected") == collected; i++)
        Handset.frames(1);
      if (Handset.num("GameMain", "collected") != collected)
        return;
    }
  }
}
