/*
 * Full-screen canvas that forwards painting to GameMain, paces frames at about 31 ms and turns key
 * events into per-frame key states. keyPressed and keyReleased run on the event thread and only OR
 * bits into keysPressed and keysReleased under the canvas lock. updateKeys, called once per frame,
 * takes and clears those masks under the same lock and folds them into keyState. The query methods
 * read keyState, where bit 2 means newly pressed this frame and bit 4 means held.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

  public long prevTime;
  public long frameTime;
  public long nextFrameTime;
  /**
   * Cycles 0–31, while totalFrames keeps counting.
   */
  public static int frameIndex;
  public static int totalFrames;
  public static MIDlet midlet;
  public static int keysPressed;
  public static int keysReleased;
  public static int[] keyState;
  public static boolean visible;

  /**
   * Each key slot is one bit of the int event masks, so this must stay at or below 32.
   */
  public static int KEY_COUNT = 23;

  /**
   * Groups list key slots; the diagonal number keys 1, 3, 7 and 9 belong to two groups each.
   */
  public static final int[] KEYS_UP = { 1, 2, 3, 15 };
  public static final int[] KEYS_DOWN = { 7, 8, 9, 16 };
  public static final int[] KEYS_LEFT = { 1, 4, 7, 17 };
  public static final int[] KEYS_RIGHT = { 3, 6, 9, 18 };
  public static final int[] KEYS_FIRE = { 5, 19 };

  public boolean running;
  public static Graphics graphics;

  public GameScreen(MIDlet midletInstance) {
    // false keeps key events reaching keyPressed and keyReleased; graphics is the canvas's
    // off-screen buffer.
    super( false );
    setFullScreenMode( true );

    midlet = midletInstance;
    keyState = new int[KEY_COUNT];

    visible = true;
    Display.getDisplay( midlet ).setCurrent( this );
    graphics = getGraphics();
  }

  public final void repaintNow() {
    repaint();
    serviceRepaints();
  }

  public final void paint(Graphics graphics) {
    if (visible) {
      GameMain.paint(graphics);
    }
  }

  public final void pauseGame() {
    hideNotify();
  }

  protected final void showNotify() {
    visible = true;
    if (GameMain.paused) {
      GameMain.resume();
    }
  }

  protected final void hideNotify() {
    System.gc();
    visible = false;
    // In mainState 5, hiding pauses the game and clears every direction key, so none reads as held
    // after returning.
    if (GameMain.mainState == 5) {
      GameMain.pause();
      releaseKeys(KEYS_DOWN);
      releaseKeys(KEYS_UP);
      releaseKeys(KEYS_RIGHT);
      releaseKeys(KEYS_LEFT);
    }
    if ((isGroupHeld(KEYS_UP) || isGroupHeld(KEYS_DOWN) || isGroupHeld(KEYS_LEFT) || isGroupHeld(KEYS_RIGHT)) && isHeld(11)) {
      keyState[11] = 0;
    }
  }

  public final void waitFrame() {
    prevTime = frameTime;
    frameTime = System.currentTimeMillis();
    try {
      // Waits until the scheduled time, then schedules the next frame 31 ms later; if already
      // late, the schedule restarts from now with no wait. E.g. next 1000, now 990: waits 10 ms,
      // next 1031; now 1040: next 1071.
      if (nextFrameTime > frameTime) {
        synchronized (this) {
          wait(nextFrameTime - frameTime);
          nextFrameTime += 31L;
        }
      } else {
        nextFrameTime = frameTime + 31L;
        Thread.yield();
      }
    } catch (InterruptedException ex) {}
    frameIndex++;
    totalFrames++;
    if (frameIndex == 32) {
      frameIndex = 0;
    }
  }

  public final void run() {
    running = true;
    while (running) {
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(50L);
      } catch (Exception ex) {
      }
    }
  }

  public static final void setScreenClip(Graphics graphics) {
    // Both helpers set a fixed 132×176 clip, not one taken from the canvas size.
    graphics.setClip(0, 0, 132, 176);
  }

  public static final void resetScreenClip(Graphics graphics) {
    graphics.setClip(0, 0, 132, 176);
  }

  public static final synchronized int keyToIndex(int keyCode) {
    // Number keys '0'–'9' (codes 48–57) map to slots 0–9, '*' to 10 and '#' to 11; the negative
    // codes take 12–22, and unknown codes give -1 and are ignored.
    switch (keyCode) {
      case -1:
      return 12;

      case -4:
      return 13;

      case -10:
      return 14;

      case -59:
      return 15;

      case -60:
      return 16;

      case -61:
      return 17;

      case -62:
      return 18;

      case -26:
      return 19;

      case -8:
      return 20;

      case -50:
      return 21;

      case -11:
      return 22;

      case 49:
      return 1;

      case 51:
      return 3;

      case 57:
      return 9;

      case 55:
      return 7;

      case 42:
      return 10;

      case 48:
      return 0;

      case 35:
      return 11;

      case 53:
      return 5;

      case 52:
      return 4;

      case 54:
      return 6;

      case 56:
      return 8;

      case 50:
      return 2;
    }
    return -1;
  }

  protected final synchronized void keyPressed(int keyCode) {
    int index;
    if ((index = keyToIndex(keyCode)) != -1) {
      keysPressed |= 1 << index;
    }
  }

  protected final synchronized void keyReleased(int keyCode) {
    int index;
    if ((index = keyToIndex(keyCode)) != -1) {
      keysReleased |= 1 << index;
    }
  }

  protected static final void updateKeys() {
    int bit = 1;
    int pressed;
    int released;
    // Locks the same canvas object as the synchronized event handlers, so no bit set between the
    // read and the clear is lost.
    synchronized (DieHard.canvas) {
      pressed = keysPressed;
      released = keysReleased;
      // a key pressed and released within one frame is released in the next
      keysReleased &= keysPressed;
      keysPressed = 0;
    }
    for (int idx = 0; idx < KEY_COUNT; idx++) {
      // If the key was also pressed, the release waits. Otherwise a key newly pressed (6) drops to
      // held (4), and a press of a key not held becomes 6, so holding a key reads 6 once, then 4
      // each frame until released to 0.
      if ((released & ~pressed & bit) != 0) {
        keyState[idx] = 0;
      } else {
        if ((keyState[idx] & 2) != 0) {
          keyState[idx] = 4;
        }
        if ((pressed & bit) != 0 && (keyState[idx] & 4) == 0) {
          keyState[idx] = 6;
        }
      }
      bit <<= 1;
    }
    // A newly pressed direction clears every key of the opposite group, including diagonals shared
    // with it.
    if (isGroupPressed(KEYS_UP)) {
      releaseKeys(KEYS_DOWN);
    }
    if (isGroupPressed(KEYS_DOWN)) {
      releaseKeys(KEYS_UP);
    }
    if (isGroupPressed(KEYS_LEFT)) {
      releaseKeys(KEYS_RIGHT);
    }
    if (isGroupPressed(KEYS_RIGHT)) {
      releaseKeys(KEYS_LEFT);
    }
    // '#' (slot 11) is dropped while any direction is held.
    if ((isGroupHeld(KEYS_UP) || isGroupHeld(KEYS_DOWN) || isGroupHeld(KEYS_LEFT) || isGroupHeld(KEYS_RIGHT)) && isHeld(11)) {
      keyState[11] = 0;
    }
  }

  /**
   * Changes keyState only; bits still pending in the event masks apply on the next updateKeys.
   */
  public static final void releaseKeys(int[] codes) {
    for (int idx = 0; idx < codes.length; idx++) {
      keyState[codes[idx]] = 0;
    }
  }

  public static final void clearAllKeys() {
    for (int idx = 0; idx < KEY_COUNT; idx++) {
      keyState[idx] = 0;
    }
    keysReleased = 0;
    keysPressed = 0;
  }

  /**
   * True if any key in the group has bit 4, which is also set on its first frame.
   */
  public static final boolean isGroupHeld(int[] codes) {
    for (int idx = 0; idx < codes.length; idx++) {
      if ((keyState[codes[idx]] & 4) != 0) {
        return true;
      }
    }
    return false;
  }

  public static final boolean isHeld(int keyIndex) {
    if ((keyState[keyIndex] & 4) != 0) {
      return true;
    }
    return false;
  }

  /**
   * True only on the frame a key in the group went down.
   */
  public static final boolean isGroupPressed(int[] codes) {
    for (int idx = 0; idx < codes.length; idx++) {
      if ((keyState[codes[idx]] & 2) != 0) {
        return true;
      }
    }
    return false;
  }

  public static final boolean isPressed(int keyIndex) {
    if ((keyState[keyIndex] & 2) != 0) {
      return true;
    }
    return false;
  }
}
