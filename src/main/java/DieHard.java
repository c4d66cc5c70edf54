/*
 * MIDlet entry point: the first startApp builds the GameScreen and starts a thread running
 * GameMain.run, while later calls only show the screen again. When GameMain.run returns, the
 * screen is paused and the MIDlet destroys itself.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DieHard extends MIDlet implements Runnable {
  private Thread gameThread;
  private static boolean started = false;
  public static GameScreen canvas;

  public final void startApp() {
    if (!started) {
      canvas = new GameScreen(this);
      started = true;
      gameThread = new Thread(this);
      gameThread.start();
    } else
      Display.getDisplay(this).setCurrent(canvas);
  }

  final void exitApp() {
    notifyDestroyed();
  }

  protected final void pauseApp() {
  }

  protected final void destroyApp(boolean unconditional) {
  }

  public final void run() {
    GameMain.run();
    canvas.pauseGame();
    canvas = null;
    exitApp();
  }
}
