import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the MIDlet in MicroEmulator's headless launcher and plays it like a user. */
public final class Handset {
  /**
   * The negative codes are the device's special keys. STAR and POUND are the character codes of
   * '*' and '#', as keys() passes digits by their character codes.
   */
  public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26, SOFT_LEFT = -1,
    SOFT_RIGHT = -4, STAR = 42, POUND = 35;

  /**
   * The MIDlet's classes come from the emulator's own class loader, so every reflective lookup has
   * to go through it.
   */
  private static ClassLoader loader;

  /**
   * Runs once per JVM. Later test classes share the same emulator and find the game as the earlier
   * ones left it.
   */
  public static synchronized void start() throws Exception {
    if (loader != null)
      return;
    Headless.main(new String[] { "--device", "org/microemu/device/resizable/siemens.xml", "--appclasspath",
      "target/classes", "--propertiesjad", "target/DieHard.jad", "DieHard" });
    // This can only run after Headless.main has returned with the MIDlet started.
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    // Allows up to a minute for start-up to reach mainState 4, then lets 16 frames pass before any
    // key is sent.
    waitFor("GameMain", "mainState", 4, 60000);
    frames(16);
  }

  public static Class type(String name) throws Exception {
    return loader.loadClass(name);
  }

  private static Field field(String type, String name) throws Exception {
    Field f = type(type).getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  public static Object get(String type, String name) throws Exception {
    return field(type, name).get(null);
  }

  public static int num(String type, String name) throws Exception {
    return ((Number) get(type, name)).intValue();
  }

  public static void set(String type, String name, Object value) throws Exception {
    field(type, name).set(null, value);
  }

  /* calls a static method of the MIDlet's, private ones too */
  public static Object call(String type, String name, Object... args) throws Exception {
    java.lang.reflect.Method[] methods = type(type).getDeclaredMethods();
    for (int i = 0; i < methods.length; i++)
      if (methods[i].getName().equals(name) && methods[i].getParameterCount() == args.length) {
        methods[i].setAccessible(true);
        return methods[i].invoke(null, args);
      }
    throw new NoSuchMethodException(name);
  }

  /* a field of an object of the MIDlet, such as an Actor */
  public static Object of(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  public static void put(Object owner, String name, Object value) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(owner, value);
  }

  /* waits until the static field holds the value; fails once the time has passed both by the clock and in the
     game's frames of 31 ms, or ten times over by the clock */
  public static void waitFor(String type, String name, Object value, long millis) throws Exception {
    long start = System.currentTimeMillis();
    int frames = 0, last = num("GameScreen", "totalFrames");
    while (true) {
      Object now = get(type, name);
      // Numbers compare by int value, so a Byte or Short field matches an Integer expectation.
      // Anything else goes by equals.
      if (now instanceof Number && value instanceof Number
        ? ((Number) now).intValue() == ((Number) value).intValue() : value.equals(now))
        return;
      int at = num("GameScreen", "totalFrames");
      // A drop in totalFrames is taken as a restart and counts the new value itself. For example,
      // last 100 and now 5 counts 5 frames.
      frames += at >= last ? at - last : at;
      last = at;
      long spent = System.currentTimeMillis() - start;
      // With millis 2000 this fails after 2 s once 65 frames have passed (65 * 31 = 2015), or
      // after 20 s whatever the frames.
      if (spent > millis && frames * 31L > millis || spent > 10 * millis)
        throw new AssertionError(type + "." + name + " is " + now + ", not " + value);
      Thread.sleep(20);
    }
  }

  /* waits until the game has run the frames, or until none has come for ten seconds */
  public static void frames(int count) throws Exception {
    await(count, null, 0);
  }

  /* the same, or less: until the game has taken the key's bit out of GameScreen's field */
  private static void await(int count, String field, int bit) throws Exception {
    int last = num("GameScreen", "totalFrames");
    long quiet = System.currentTimeMillis() + 10000;
    // This never throws. It stops when count runs out, when the bit has been cleared, or after ten
    // seconds without a new frame.
    while (count > 0 && (field == null || (num("GameScreen", field) & bit) != 0) && System.currentTimeMillis() < quiet) {
      Thread.sleep(2);
      int at = num("GameScreen", "totalFrames");
      if (at != last) {
        // Several frames can pass between polls, so count may go below zero.
        count -= at >= last ? at - last : at;
        last = at;
        quiet = System.currentTimeMillis() + 10000;
      }
    }
  }

  /* a press lasts one frame: a key still held when a level starts would act in it */
  public static void press(int key) throws Exception {
    down(key);
    // The release is sent right after the game has read the press, so the key is down for one
    // frame only.
    send(key, "keysReleased");
  }

  public static void hold(int key, int frames) throws Exception {
    down(key);
    frames(frames);
    up(key);
  }

  public static void down(int key) throws Exception {
    frames(1);
    send(key, "keysPressed");
  }

  public static void up(int key) throws Exception {
    frames(1);
    send(key, "keysReleased");
  }

  /* sets the key's bit as GameScreen.keyPressed and keyReleased do, but without the canvas's lock that they and
     updateKeys take, so a few milliseconds after the game has read its keys. Then waits until the game has read
     the key, at most eight frames (the splash screens read no keys) */
  private static void send(int key, String field) throws Exception {
    Thread.sleep(3);
    int bit = 1 << ((Integer) call("GameScreen", "keyToIndex", Integer.valueOf(key))).intValue();
    set("GameScreen", field, Integer.valueOf(num("GameScreen", field) | bit));
    await(8, field, bit);
  }

  /* the cheat code on the title menu */
  public static void cheat() throws Exception {
    set("GameData", "bonusUnlocked", Boolean.FALSE);
    keys("39626483");
    // The flag is cleared first so that this check shows the code was taken now and not in an
    // earlier run.
    if (!(Boolean) get("GameData", "bonusUnlocked"))
      throw new AssertionError("the cheat code was not taken");
  }

  public static void keys(String digits) throws Exception {
    for (int i = 0; i < digits.length(); i++)
      press(digits.charAt(i));
  }
}
