/* Starts levels from the title menu and moves the player about them, as the gameplay tests need. */
public final class Levels {
  /* New Game for level 0; later levels through Continue, as if they had been reached */
  public static void playLevel(int level) throws Exception {
    // Later levels are reached through Continue. Saved progress is faked here, and menu 0 is
    // entered again so the title shows it.
    if (level > 0) {
      Handset.set("GameData", "savedValue", Byte.valueOf((byte) level));
      Handset.set("GameData", "hasProgress", Boolean.TRUE);
      Handset.set("GameMain", "lives", Byte.valueOf((byte) 3));
      Handset.call("GameData", "enterMenu", Integer.valueOf(0));
    }
    Handset.press(Handset.SELECT);
    if (level > 0) {
      // Menu 10 is Continue's list of levels.
      Handset.waitFor("GameData", "menuId", 10, 2000);
      Handset.press(Handset.SELECT);
    }
    Handset.waitFor("GameMain", "mainState", 5, 5000);
    Handset.waitFor("GameMain", "levelIndex", level, 1000);
    awaitSpotlight();
  }

  /* the cheat code on the title menu, the selection back on its first item, then the level */
  public static void playWithCheat(int level) throws Exception {
    Handset.cheat();
    for (int i = 0; i < 5; i++)
      Handset.press(Handset.LEFT);
    playLevel(level);
  }

  /* levels from 2 on open with the spotlight; the player moves once it is over */
  public static void awaitSpotlight() throws Exception {
    // On levels above 1, waits up to 64 frames for the spotlight to start (hintTimer leaves -1)
    // before waiting for it to end.
    for (int i = 0; i < 64 && Handset.num("GameMain", "levelIndex") > 1 && Handset.num("GameMain", "hintTimer") == -1; i++)
      Handset.frames(1);
    Handset.waitFor("GameMain", "hintTimer", -1, 10000);
    Handset.frames(6);
  }

  public static int[] find(int type) throws Exception {
    return find(type, 0);
  }

  /* the place of the map's nth entry of the type */
  public static int[] find(int type, int nth) throws Exception {
    // objectColumns holds two bytes per column, and the first is its tile column. Each column has
    // entries of three bytes: tile row, type, and a third not read here.
    byte[] header = (byte[]) Handset.get("TileMap", "objectColumns");
    byte[][] frames = (byte[][]) Handset.get("TileMap", "columnEntries");
    for (int anim = 0; anim < frames.length; anim++)
      for (int fr = 0; fr < frames[anim].length; fr += 3)
        if ((frames[anim][fr + 1] & 0xff) == type && nth-- == 0)
          return new int[] { (header[anim * 2] << 4) + 8, (frames[anim][fr] << 4) + 8 };
    throw new AssertionError("no entry of type " + type);
  }

  /* how many active actors have the field at the value */
  public static int count(String field, int value) throws Exception {
    Object[] actors = (Object[]) Handset.get("TileMap", "actors");
    int n = 0;
    // Slot 0 is left out of the count.
    for (int i = 1; i < actors.length; i++)
      if ((Boolean) Handset.of(actors[i], "active") && ((Number) Handset.of(actors[i], field)).intValue() == value)
        n++;
    return n;
  }

  /* the player and the active actors, printed when a test fails */
  public static final org.junit.rules.TestWatcher WATCHER = new org.junit.rules.TestWatcher() {
    protected void failed(Throwable e, org.junit.runner.Description d) {
      try {
        StringBuffer b = new StringBuffer(d.getMethodName());
        String[] statics = { "mainState", "levelIndex", "phase", "flags", "ammo", "grenades", "lives", "popupText",
          "dialogOpen", "targetsLeft", "puzzlesLeft", "clipsFound", "grenadePacksFound", "medikitsFound", "enemiesKilled" };
        for (int i = 0; i < statics.length; i++)
          b.append(" " + statics[i] + "=" + Handset.get("GameMain", statics[i]));
        b.append(" dialog=" + Handset.get("GameData", "dialogText"));
        Object[] actors = (Object[]) Handset.get("TileMap", "actors");
        String[] fields = { "posX", "posY", "kind", "health", "frame", "flags", "direction" };
        // Unlike count, this prints slot 0 too, and it copes with a null actors array.
        for (int i = 0; actors != null && i < actors.length; i++)
          if ((Boolean) Handset.of(actors[i], "active")) {
            b.append("\n  actor " + i);
            for (int f = 0; f < fields.length; f++)
              b.append(" " + fields[f] + "=" + Handset.of(actors[i], fields[f]));
          }
        System.err.println(b);
      } catch (Exception ex) {
        System.err.println(ex);
      }
    }
  };

  /* keeps the enemies from shooting: they wait for the player's damage cooldown */
  public static void truce() throws Exception {
    // 30000 fits in the short field, whose maximum is 32767.
    Handset.set("GameMain", "damageCooldown", Short.valueOf((short) 30000));
  }

  /* a number field of the player's actor */
  public static int player(String field) throws Exception {
    return ((Number) Handset.of(player(), field)).intValue();
  }

  public static Object player() throws Exception {
    return Handset.get("GameMain", "actorPlayer");
  }

  /* puts the player beside a place */
  public static void teleport(int[] place, int dx, int dy) throws Exception {
    Object player = player();
    // + binds before <<, so this is (place + dx) << 8: a fixed-point value with 8 fraction bits,
    // e.g. 56 becomes 14336. The fixed and whole-pixel positions are set together so they agree.
    Handset.put(player, "xFixed", Integer.valueOf(place[0] + dx << 8));
    Handset.put(player, "yFixed", Integer.valueOf(place[1] + dy << 8));
    Handset.put(player, "posX", Integer.valueOf(place[0] + dx));
    Handset.put(player, "posY", Integer.valueOf(place[1] + dy));
  }

  /* puts the player beside a place and lets the view follow him there */
  public static void walkTo(int[] place, int dx, int dy) throws Exception {
    teleport(place, dx, dy);
    int waits = 0;
    do
      Handset.frames(10);
    // At most 16 rounds of 10 frames for the view to reach its target. Ten more frames then let it
    // settle.
    while ((Handset.num("TileMap", "cameraX") != Handset.num("TileMap", "targetX")
      || Handset.num("TileMap", "cameraY") != Handset.num("TileMap", "targetY")) && ++waits < 16);
    Handset.frames(10);
  }

  /* holds # at the object the player touches, closing the one-time hint about it first */
  public static void useWithPound() throws Exception {
    // Up to 48 frames for the one-time hint dialog. The dialog does not always come.
    for (int i = 0; i < 48 && !(Boolean) Handset.get("GameMain", "dialogOpen"); i++)
      Handset.frames(1);
    if ((Boolean) Handset.get("GameMain", "dialogOpen"))
      Handset.press(Handset.SOFT_RIGHT);
    // 145 frames of # completes the use.
    Handset.hold(Handset.POUND, 145);
  }
}
