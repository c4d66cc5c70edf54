/* Starts levels from the title menu and moves the player about them, as the gameplay tests need. */
public final class Levels {
  /* New Game for level 0; later levels through Continue, as if they had been reached */
  public static void playLevel(int level) throws Exception {
    if (level > 0) {
      Handset.set("GameData", "savedValue", Byte.valueOf((byte) level));
      Handset.set("GameData", "finished", Boolean.TRUE);
      Handset.set("GameMain", "lives", Byte.valueOf((byte) 3));
      Handset.call("GameData", "enterMenu", Integer.valueOf(0));
    }
    Handset.press(Handset.SELECT);
    if (level > 0) {
      Handset.waitFor("GameData", "menuId", 10, 2000);
      Handset.press(Handset.SELECT);
    }
    Handset.waitFor("GameMain", "mainState", 5, 5000);
    Handset.waitFor("GameMain", "levelIndex", level, 1000);
    Handset.waitFor("GameMain", "hintTimer", -1, 10000);
  }

  /* the place of the first map entry of the type */
  public static int[] find(int type) throws Exception {
    byte[] header = (byte[]) Handset.get("TileMap", "animHeader");
    byte[][] frames = (byte[][]) Handset.get("TileMap", "animFrames");
    for (int anim = 0; anim < frames.length; anim++)
      for (int fr = 0; fr < frames[anim].length; fr += 3)
        if ((frames[anim][fr + 1] & 0xff) == type)
          return new int[] { (header[anim * 2] << 4) + 8, (frames[anim][fr] << 4) + 8 };
    throw new AssertionError("no entry of type " + type);
  }

  public static Object player() throws Exception {
    return Handset.get("GameMain", "actorPlayer");
  }

  /* puts the player beside a place and lets the view follow him there */
  public static void walkTo(int[] place, int dx, int dy) throws Exception {
    Object player = player();
    Handset.put(player, "xFixed", Integer.valueOf(place[0] + dx << 8));
    Handset.put(player, "yFixed", Integer.valueOf(place[1] + dy << 8));
    Handset.put(player, "posX", Integer.valueOf(place[0] + dx));
    Handset.put(player, "posY", Integer.valueOf(place[1] + dy));
    Thread.sleep(1500);
  }

  /* holds # at the object the player touches, closing the one-time hint about it first */
  public static void useWithPound() throws Exception {
    long end = System.currentTimeMillis() + 1500;
    while (System.currentTimeMillis() < end && !(Boolean) Handset.get("GameMain", "menuOpen"))
      Thread.sleep(20);
    if ((Boolean) Handset.get("GameMain", "menuOpen"))
      Handset.press(Handset.SOFT_RIGHT);
    Handset.hold(Handset.POUND, 4500);
  }
}
