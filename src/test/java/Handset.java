import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the MIDlet in MicroEmulator's headless launcher and plays it like a user. */
public final class Handset {
  public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26, SOFT_LEFT = -1,
    SOFT_RIGHT = -4, STAR = 42, POUND = 35;

  private static ClassLoader loader;

  public static synchronized void start() throws Exception {
    if (loader != null)
      return;
    Headless.main(new String[] { "--device", "org/microemu/device/resizable/siemens.xml", "--appclasspath",
      "target/classes", "--propertiesjad", "target/DieHard.jad", "DieHard" });
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    waitFor("GameMain", "mainState", 4, 60000);
    Thread.sleep(500);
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

  /* waits until the static field holds the value; fails after the timeout */
  public static void waitFor(String type, String name, Object value, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (true) {
      Object now = get(type, name);
      if (now instanceof Number && value instanceof Number
        ? ((Number) now).intValue() == ((Number) value).intValue() : value.equals(now))
        return;
      if (System.currentTimeMillis() > end)
        throw new AssertionError(type + "." + name + " is " + now + ", not " + value);
      Thread.sleep(20);
    }
  }

  public static void press(int key) throws Exception {
    hold(key, 150);
  }

  public static void hold(int key, long millis) throws Exception {
    down(key);
    Thread.sleep(millis);
    up(key);
  }

  public static void down(int key) throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
  }

  public static void up(int key) throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    Thread.sleep(100);
  }

  /* the cheat code on the title menu; a key lost to a slow frame starts it over after a neutral 0 */
  public static void cheat() throws Exception {
    for (int i = 0; i < 3; i++) {
      set("GameData", "saveFlag", Boolean.FALSE);
      press('0');
      keys("39626483");
      if ((Boolean) get("GameData", "saveFlag"))
        return;
    }
    throw new AssertionError("the cheat code was not taken");
  }

  public static void keys(String digits) throws Exception {
    for (int i = 0; i < digits.length(); i++)
      press(digits.charAt(i));
  }
}
