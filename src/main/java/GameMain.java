/*
 * Runs the game as one static state machine. run() loops on mainState through the logo, two splash
 * screens, the title menu, level play, a result screen and a closing screen; for each screen it
 * loads that screen's image, waits on the canvas frame clock and repaints. paint() draws according
 * to the separate state field, which setState changes together with mainState and the
 * needFirstPaint gate. In a level, each frame reads keys, advances countdowns, quests, player
 * input and the tile map, then paints. The player's inventory, the per-level statistics read by
 * computeRating, and a 3x3 pipe-rotating puzzle are all kept in static fields that other classes
 * also read and write; the puzzle's cellStates array is shared by its lighting, solving and
 * drawing methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain {
  /**
   * Set when checkCheatCode sees the full pressSequence. updatePlayer counts a long hold of key 10
   * toward the bonus grant only while this is true.
   */
  public static boolean cheatUnlocked = false;
  private static GameScreen canvas;
  public static boolean running;
  public static boolean levelActive;
  public static boolean needFirstPaint;
  public static boolean screenCleared;
  public static boolean paused;
  public static boolean letterbox;
  public static boolean mapVisible;
  public static boolean puzzleRequested;
  public static boolean effectActive;
  public static boolean showLoading;
  /**
   * Bit set built from the flagBitN masks. flagBit1 marks all puzzles done and flagBit2 all
   * targets done, and updateQuest waits for both. flagBit64 records that the out-of-ammo dialog
   * was shown, and flagBit8 is set by dialog action 6. flagBit128 and flagBit256 are cleared at
   * each level load.
   */
  public static short flags;
  /**
   * Drives the run() loop, while state below picks what paint() draws. Both usually change
   * together through setState, but passing -1 for either leaves it as it is.
   */
  public static int mainState;
  public static int state;
  public static int introTarget;
  /**
   * Rises by one per state-0 paint until it reaches introTarget, and sets how much of the logo is
   * revealed. run() zeroes both at start.
   */
  private static int introProgress = 0;
  public static Image logoImage;
  public static Image titleImage;
  public static Image mosImage;
  public static Image dmImage;
  public static Image foxImage;
  public static Image minimapImage;
  /**
   * healthBarWidth is the full bar width, read once from GameData.frameTables. changeHealth
   * rewrites the entry at [healthBarImage][healthBarWidthPos] with a width scaled to
   * displayedHealth, so the bar is drawn by resizing that frame.
   */
  public static byte healthBarWidth;
  public static byte healthBarImage;
  public static byte healthBarWidthPos;
  /**
   * Countdown in frames. The level loop ends the level on the frame it drops from 1 to 0, and
   * while it is nonzero updatePlayer skips movement and actions.
   */
  public static int timerTicks;
  public static int spawnX;
  public static int spawnY;
  public static int hintTimer;
  public static int displayValue;
  /**
   * Wall-clock deadline in milliseconds, or -1 for no limit. Pausing and the objectives panel push
   * it forward by the time they were open, so time does not run out while play is stopped.
   */
  public static long timeLimit;
  public static long pauseStart;
  /**
   * Outcome code examined after the level loop ends: 0 advances, 1 and 4 replay the level, 2, 3
   * and 6 go to the result screen, 5 returns to the title and 7 leaves puzzle mode.
   */
  public static int phase;
  public static int levelTimer;
  public static short popupTimer;
  public static short popupText;
  public static Actor popupTarget;
  public static Actor cameraTarget;
  /**
   * Single-bit masks for flags. They are declared as non-final fields, but the code here only
   * reads them.
   */
  public static short flagBit1 = 1;
  public static short flagBit2 = 2;
  public static short flagBit4 = 4;
  public static short flagBit8 = 8;
  public static short flagBit16 = 16;
  public static short flagBit32 = 32;
  public static short flagBit64 = 64;
  public static short flagBit128 = 128;
  public static short flagBit256 = 256;
  // key sequence that unlocks the cheat
  public static final byte[] pressSequence = { 3, 9, 6, 2, 6, 4, 8, 3 };
  /**
   * Index of the next expected entry in pressSequence; a wrong key puts it back to 0.
   */
  private static byte pressCount = 0;
  /**
   * Flipped once per level frame. Outside the puzzle, paint runs only on frames where it is false,
   * and drawPuzzle reads it before clearing dirtyBoard.
   */
  private static boolean blinkState = false;
  public static byte levelIndex;
  public static byte attackPower;
  public static byte armor;
  public static byte savedAttackPower;
  public static byte savedArmor;
  public static short displayedHealth;
  public static short damageCooldown;
  public static byte puzzlesLeft;
  public static byte targetsLeft;
  public static byte doorKeys;
  public static byte grenades;
  public static short ammo;
  public static byte lives;
  public static byte chargeCounter;
  public static byte blueCards;
  public static byte savedBlueCards;
  public static byte redCards;
  public static byte savedRedCards;
  public static short actionCooldown;
  public static boolean hasPass;
  public static boolean gameEventDone;
  public static boolean mapUnlocked;
  public static short shotsFired;
  public static byte clipsFound;
  public static byte grenadePacksFound;
  public static byte medikitsFound;
  public static byte upgradesFound;
  public static byte alarmsRaised;
  public static byte enemiesKilled;
  public static byte hitsTaken;
  public static boolean questPending;
  public static short questId;
  public static byte dialogDelay;
  public static byte delayedDialogId;
  public static boolean showBar;
  public static boolean aiming;
  public static int barValue;
  public static int barMax;
  public static Actor actorPlayer = null;
  /**
   * Four bytes per level, read by resetLevel at levelIndex*4 as targets, puzzles, blue cards and
   * red cards.
   */
  private static final byte[] levelParams;
  /**
   * Frames key 10 has been held since it was last pressed; it is reset on each press and on each
   * release.
   */
  private static int cheatHoldFrames;
  public static int targetX;
  public static int targetY;
  public static int cursorX;
  public static int cursorY;
  public static int throwX;
  public static int throwY;
  public static boolean targetBlocked;
  public static Actor targetActor;
  static boolean dialogOpen;
  static boolean panelOpen;
  static boolean panelObjectives;
  private static int boardWidth;
  private static int boardHeight;
  private static int cellSize;
  private static int gridPadding;
  private static int puzzleTime;
  private static int boardX;
  private static int boardY;
  private static int flashCounter;
  private static int blinkFrame;
  private static int sideWidth;
  private static int barX;
  private static int barW;
  private static int columnCountLeft;
  private static int columnCountMiddle;
  private static int columnCountRight;
  public static int collected;
  public static int requiredCollect;
  public static int bestTime;
  public static boolean puzzleActive;
  public static byte bestMinutes;
  public static byte bestSeconds;
  private static short selectedCell;
  // cells 0..8 hold the pipe type, cells 9..17 whether the cell is lit
  private static byte[] cellStates;
  /**
   * Rows 0 to 2 where the pipe enters on the left (rowPlan1) and must leave on the right
   * (rowPlan2). drawConnector and the blinking row markers show them, and updateCell and
   * checkSolved test against them.
   */
  private static byte rowPlan1;
  private static byte rowPlan2;
  /**
   * Five x,y pairs rebuilt for each cell by drawCell (centre, top, bottom, right and left edge
   * points) and read by drawEdge and drawConnector.
   */
  private static int[] edgePoints;
  /**
   * Top-left pixel of each column and row of cells, set by startPuzzle.
   */
  private static int[] gridX;
  private static int[] gridY;
  /**
   * Eight layouts of eight entries each. generatePuzzle picks an even column and reads that entry
   * and the next one as the entry and exit rows.
   */
  private static int[][] pattern;
  /**
   * Wall-clock time of the next one-second puzzle clock step. Each step moves it forward 1000 ms,
   * and startPuzzle and resume reset it.
   */
  private static long nextSecondTick;
  static int blinkCounter;
  /**
   * When true, drawPuzzle also repaints the static board frame. Each solved layout sets it again,
   * so the board is redrawn.
   */
  static boolean dirtyBoard;
  public static final byte[] actionLabels;
  public static byte[][] questTable;
  private static byte questStep;
  private static short questTimer;
  /**
   * Two quest dialog ids per level: the first is offered after the opening delay, the second after
   * both objective flags are set. -1 means no dialog.
   */
  private static final byte[] questIds;
  /**
   * Column heights in 8.8 fixed point for drawCurtain. Null means the curtain has not started, and
   * drawCurtain will then create and seed both arrays.
   */
  public static int[] snowY;
  public static short[] snowSpeed;
  public static byte requiredA;
  public static byte requiredB;
  public static byte requiredC;
  public static byte requiredCount;
  /**
   * One to three requirement codes per level for isRequirementMet, loaded into requiredA to
   * requiredC by loadRequirements.
   */
  public static final byte[][] requiredTable;

  static {
    levelParams = new byte[] { 2, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 3, 1, 2, 2, 2, 4, 3, 2, 10, 0, 3, 2, 1, 1, 3, 2, 2, 1, 3, 3,
      2, 3, 4, 3, 6, 5, 4, 4, 0, 10, 5, 5, 6, 3, 5, 5, 1, 0, 6, 6 };
    dialogOpen = false;
    panelOpen = false;
    panelObjectives = false;
    columnCountLeft = 0;
    columnCountMiddle = 0;
    columnCountRight = 0;
    puzzleActive = false;
    // Selection starts on the centre cell, the one turned by key 5.
    selectedCell = 4;
    cellStates = new byte[] { 0, 1, 2, 3, 4, 5, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    pattern = new int[][] { { 0, 1, 1, 1, 2, 0, 2, 2 }, { 0, 2, 1, 1, 2, 2, 2, 2 }, { 0, 0, 0, 2, 1, 1, 2, 1 },
      { 0, 0, 1, 1, 1, 2, 2, 0 }, { 0, 2, 1, 1, 2, 1, 2, 1 }, { 0, 0, 1, 1, 1, 2, 1, 2 }, { 0, 1, 1, 1, 2, 0, 2, 2 },
      { 0, 2, 1, 1, 1, 0, 2, 2 } };
    nextSecondTick = 0L;
    blinkCounter = 0;
    dirtyBoard = true;
    actionLabels = new byte[] { 57, 58, 59, 60, 62, 58, 57, 58, 58, 57, 57, 57, 57, 57, 58, 57 };
    questTable = new byte[][] { { -1, 67, -1, 1, 0 }, { 1, 68, -1, 5, 0 }, { 0, 69, -1, 0, 0 }, { 1, 71, -1, 8, 0 },
      { -1, 39, -1, 0, 48 }, { -1, 40, -1, 0, 48 }, { -1, 41, -1, 0, 48 }, { -1, 42, -1, 0, 48 }, { -1, 43, -1, 0, 48 },
      { -1, 44, -1, 0, 48 }, { -1, 123, -1, 0, 48 }, { -1, 45, -1, 0, 48 }, { -1, 72, -1, 0, 0 }, { -1, 73, -1, 0, 0 },
      { -1, 74, -1, 6, 0 }, { -1, -1, -1, -1, 0 }, { -1, -118, -1, -1, 0 }, { 0, 75, -1, 0, 0 }, { 0, 76, -1, 0, 0 },
      { 0, 108, -1, 0, 0 }, { -1, 77, -1, 1, 0 }, { -1, 78, -1, 1, 0 }, { 0, 79, -1, 0, 0 }, { 0, 80, -1, 0, 0 },
      { -1, 46, -1, 0, 48 }, { 1, 81, -1, 0, 0 }, { 1, 82, -1, 9, 0 }, { 0, 86, -1, 0, 0 }, { 0, 87, -1, 0, 0 },
      { 1, 83, -1, 10, 0 }, { 1, 84, -1, 11, 0 }, { 1, 85, -1, 12, 0 }, { -1, 88, -1, 0, 0 }, { 2, 81, -1, 0, 0 },
      { 0, 70, -1, 13, 0 }, { -1, 109, -1, 14, 0 }, { 0, 113, -1, 15, 0 }, { 0, 114, -1, 0, 0 }, { 0, 115, -1, 0, 0 },
      { 0, 116, -1, 0, 0 }, { 0, 117, -1, 0, 0 }, { -1, 118, -1, 0, 0 } };
    questIds = new byte[] { -1, 17, 22, 23, 27, 28, 40, 37, 39, 28, -1, 19, 40, 37, 39, 28, 40, 37, 39, 28, -1, 28, 39, 38,
      -1, -1 };
    requiredTable = new byte[][] { { 7 }, { 8, 9, 7 }, { 11 }, { 4, 10, 12 }, { 10, 13 }, { 9, 16 }, { 5, 18, 4 }, { 9, 17, 19 }, { 14, 15, 20 },
      { 21 }, { 17, 15 }, { 5, 18, 19 }, { 19 } };
  }

  /**
   * Runs until running goes false. Every case ends with continue, so the next screen is whatever
   * setState stored in mainState during that case.
   */
  public static final void run() {
    showLoading = false;
    canvas = DieHard.canvas;
    running = true;
    setState(0, 0, false);
    while (running) {
      switch (mainState) {
      case 0: {
        try {
          // A failed load is swallowed and leaves the image null; paint checks titleImage for null
          // before drawing it.
          logoImage = Image.createImage("/logo.png");
          titleImage = Image.createImage("/titlede.png");
        } catch (Exception ex) {}
        needFirstPaint = true;
        introTarget = 0;
        introProgress = 0;
        Thread thread;
        (thread = new Thread(canvas)).setPriority(Thread.MAX_PRIORITY);
        thread.start();
        GameData.initGame();
        Actor.loadResources();
        // Finds the health bar's width entry: the frame id comes from frameData[18], and the
        // position is frameData[19]*6+2 in that frame's table, so frameData[19] = 3 gives position
        // 20. The width read there is kept as the full-health width.
        healthBarImage = GameData.frameData[18];
        healthBarWidthPos = (byte)(GameData.frameData[19] * 6 + 2);
        healthBarWidth = GameData.frameTables[healthBarImage][healthBarWidthPos];
        setState(1, 1, false);
        canvas.running = false;
        while (thread.isAlive()) {}
        continue;
      }
      case 1:
      case 7: {
        byte[] data;
        // States 1 and 7 share the fox screen. State 7 holds it for 5 s and then stops the loop to
        // quit; state 1 holds it for 3 s and moves on to the first splash.
        foxImage = Image.createImage(data = GameData.readResource("fox.png"), 0, data.length);
        long waitTime;
        if (mainState == 7) {
          waitTime = System.currentTimeMillis() + 5000L;
        } else {
          waitTime = System.currentTimeMillis() + 3000L;
        }
        needFirstPaint = true;
        // Compares canvas.frameTime with a System.currentTimeMillis deadline and repaints each
        // frame, so the screen stays up for the wall-clock duration whatever the frame rate.
        while (canvas.frameTime < waitTime) {
          canvas.waitFrame();
          canvas.repaintNow();
        }
        // Drops the image and requests a collection before the next screen loads its own image.
        foxImage = null;
        if (mainState == 7) {
          levelActive = false;
          running = false;
        } else {
          setState(2, 2, false);
        }
        System.gc();
        continue;
      }
      case 2: {
        byte[] data;
        mosImage = Image.createImage(data = GameData.readResource("mos.png"), 0, data.length);
        long waitTime = System.currentTimeMillis() + 2000L;
        // The earlier setState(2, ...) ran with force false, which blocked painting. Now that the
        // image is loaded, -1 keeps mainState and true lets paint draw again.
        setState(-1, 2, true);
        while (canvas.frameTime < waitTime) {
          canvas.waitFrame();
          canvas.repaintNow();
        }
        setState(3, 3, false);
        mosImage = null;
        System.gc();
        continue;
      }
      case 3: {
        byte[] data;
        dmImage = Image.createImage(data = GameData.readResource("dm.png"), 0, data.length);
        long waitTime = System.currentTimeMillis() + 2000L;
        setState(-1, 3, true);
        while (canvas.frameTime < waitTime) {
          canvas.waitFrame();
          canvas.repaintNow();
        }
        setState(4, 4, false);
        dmImage = null;
        System.gc();
        continue;
      }
      case 4:
        levelActive = true;
        needFirstPaint = true;
        GameData.startTitle();
        GameData.enterMenu(0);
        GameData.stopMusic();
        GameData.queueMusic(0);
        // Loops while levelActive stays true and skips frames while the screen is hidden.
        // checkCheatCode runs before updateKeys, so it sees the key state left from the previous
        // frame.
        while (levelActive) {
          if (GameScreen.visible) {
            checkCheatCode();
            canvas.waitFrame();
            GameScreen.updateKeys();
            GameData.updateMenu();
            GameData.playQueuedMusic();
            canvas.repaintNow();
          }
        }
        // Paints the loading banner once, before the title resources are released and the level
        // loads.
        showLoading = true;
        canvas.repaintNow();
        showLoading = false;
        GameData.releaseByName("title");
        GameData.stopMusic();
        continue;
      case 5:
        // Level 127 is the stand-alone puzzle mode. No map or player is loaded, and the puzzle
        // starts on the first frame through puzzleRequested.
        if (levelIndex == 127) {
          puzzleRequested = true;
          levelActive = true;
        } else {
          TileMap.loadLevel(levelIndex);
          if (levelIndex == 0) {
            // Level 0 starts a new game, so the carried inventory returns to its defaults before
            // resetLevel snapshots it.
            resetGame();
          } else if (levelIndex == 1) {
            redCards = 1;
          }
          popupTimer = 0;
          popupText = 0;
          popupTarget = null;
          cameraTarget = null;
          // Clears only these two bits. The other bits survive the level change, apart from bits 1
          // and 2, which resetLevel recomputes.
          flags &= ~(flagBit128 | flagBit256);
          // Must follow TileMap.loadLevel, because resetLevel takes the player from
          // TileMap.actors[0].
          resetLevel();
          if (levelIndex == 0) {
            // On level 0, hintTimer counts down in updatePlayer and shows popup text 28 when it
            // reaches -1.
            hintTimer = 50;
          }
        }
        setState(5, 5, false);
        // Both start disabled. handleDialogAction cases 13 and 15 set a deadline, and a passed
        // deadline on level 5 starts levelTimer.
        timeLimit = -1L;
        levelTimer = -1;
        while (levelActive) {
          try {
            // While hidden, the loop sleeps 100 ms per pass; the continue inside the try still
            // returns to the while test.
            if (!GameScreen.visible) {
              try {
                Thread.sleep(100L);
                continue;
              } catch (Exception ex) {
                continue;
              }
            }
            canvas.waitFrame();
            GameScreen.updateKeys();
            if (!paused) {
              // When the countdown reaches zero the loop breaks straight out, so that frame is
              // neither updated nor painted.
              if (timerTicks > 0) {
                if (--timerTicks == 0) {
                  levelActive = false;
                  break;
                }
                // During phases 3 and 4, the countdown spawns an explosion every 32 ticks (when
                // the low five bits are zero). The spot is random, within 64 px left or right of
                // the player and up to 64 px below.
                if ((phase == 3 || phase == 4) && (timerTicks & 0x1F) == 0) {
                  TileMap.spawnExplosion(actorPlayer.posX + GameData.randomRange(-64, 64), actorPlayer.posY + GameData.randomRange(0, 64));
                }
              }
              // The deadline is checked only while no countdown runs. On level 5 it starts the
              // 50-step levelTimer once; on level 10 it kills the player unless the actor has flag
              // 0x40.
              if (timerTicks == 0 && timeLimit != -1L && timeLimit < System.currentTimeMillis()) {
                if (levelIndex == 5) {
                  if (levelTimer == -1) {
                    levelTimer = 50;
                  }
                } else if (levelIndex == 10 && (actorPlayer.flags & 0x40) == 0) {
                  actorPlayer.setState((byte)10);
                  actorPlayer.health = 0;
                }
              }
              // Requests from handleDialogAction or from level 127 are consumed before
              // updatePlayer, so the puzzle already takes input in this same frame.
              if (puzzleRequested) {
                puzzleRequested = false;
                startPuzzle();
              }
              if (!panelOpen) {
                updateQuest();
              }
              updatePlayer();
              // The map freezes while the objectives panel or the puzzle is up, and while a dialog
              // is open unless GameData.dialogActive is set.
              if ((!dialogOpen || GameData.dialogActive) && !panelOpen && !puzzleActive) {
                TileMap.update();
              }
            } else {
              // While paused, only the pause menu runs; timers, quests and the player are frozen.
              GameData.updateMenu();
            }
            GameData.playQueuedMusic();
            needFirstPaint = true;
            blinkState = !blinkState;
            // outside the puzzle only every second frame is drawn
            if (blinkState && !puzzleActive) {
              continue;
            }
            paint(GameScreen.graphics);
            DieHard.canvas.flushGraphics();
          } catch (Exception ex) {}
        }
        // Finishing level 0 shows the loading banner while the map is unloaded.
        if (levelIndex == 0) {
          showLoading = true;
          paint(GameScreen.graphics);
          DieHard.canvas.flushGraphics();
          showLoading = false;
        }
        // Puzzle mode loaded no map or player, so there is nothing to release.
        if (levelIndex < 127) {
          popupTarget = null;
          cameraTarget = null;
          GameData.closeDialog();
          TileMap.unload();
          targetActor = null;
          actorPlayer = null;
        }
        // Phase 0 is a win: the best rating for the level is kept, the level index advances and
        // progress is saved.
        if (phase == 0) {
          GameData.hasProgress = true;
          byte rating;
          if ((rating = computeRating()) > GameData.levelRatings[levelIndex]) {
            GameData.levelRatings[levelIndex] = rating;
          }
          levelIndex++;
          System.out.println(levelIndex + " " + GameData.savedValue);
          // Only a level beyond the saved progress goes straight on. Example: with savedValue 3,
          // winning level 2 gives 3, which is stored and played next; replaying level 0 gives 1,
          // so the game returns to the title.
          if (levelIndex >= GameData.savedValue) {
            GameData.savedValue = levelIndex;
            setState(5, 5, false);
          } else {
            paused = false;
            setState(4, 4, true);
          }
          GameData.saveRecord();
        } else if (phase == 1 || phase == 4) {
          if (ammo < 25) {
            ammo = 25;
          }
          setState(5, 5, false);
        } else if (phase == 2 || phase == 3) {
          setState(6, 6, false);
        } else if (phase == 5) {
          paused = false;
          setState(4, 4, true);
        } else if (phase == 6) {
          byte rating;
          if ((rating = computeRating()) > GameData.levelRatings[levelIndex]) {
            GameData.levelRatings[levelIndex] = rating;
          }
          GameData.saveRecord();
          setState(6, 6, false);
        }
        // Every outcome except a win or a puzzle-mode exit restores attack, armour and cards from
        // the copies resetLevel took, so a failed attempt keeps nothing gained during it.
        if (phase != 0 && phase != 7) {
          attackPower = savedAttackPower;
          armor = savedArmor;
          redCards = savedRedCards;
          blueCards = savedBlueCards;
        }
        // Puzzle mode had set levelIndex to 127, so it is put back to the saved progress before
        // returning to the title.
        if (phase == 7) {
          levelIndex = GameData.savedValue;
          GameData.saveRecord();
          GameData.enterMenu(0);
          setState(4, 4, true);
        }
        continue;
      case 6: {
        // The result screen lasts 6 s, and each frame where fire is pressed takes 3 s off, so one
        // press skips half of it.
        long waitTime = System.currentTimeMillis() + 6000L;
        needFirstPaint = true;
        while (canvas.frameTime < waitTime) {
          canvas.waitFrame();
          canvas.repaintNow();
          if (GameScreen.isGroupPressed(GameScreen.KEYS_FIRE)) {
            waitTime -= 3000L;
          }
        }
        paused = false;
        // Dropping the curtain arrays makes drawCurtain start fresh the next time.
        snowSpeed = null;
        snowY = null;
        setState(4, 4, false);
        continue;
      }
      default:
        continue;
      }
    }
    // Reached after state 7 clears running.
    needFirstPaint = false;
    GameData.releaseAll();
  }

  public static final void checkCheatCode() {
    // Counts keys whose keyState entry has bit 0x2 set. The next sequence entry is checked only
    // when at least one such key exists, so frames without one leave the progress as it is.
    int heldCount = 0;
    for (int i = 0; i < GameScreen.keyState.length; i++) {
      if ((GameScreen.keyState[i] & 0x2) != 0) {
        heldCount++;
      }
    }
    if (heldCount != 0) {
      // A frame with such a key but not the expected one resets progress to 0. Example: after 3
      // and 9, pressing 6 makes pressCount 3; pressing any other key starts over.
      if (GameScreen.isPressed(pressSequence[pressCount])) {
        pressCount++;
        if (pressCount == pressSequence.length) {
          GameData.bonusUnlocked = true;
          cheatUnlocked = true;
          GameData.enterMenu(0);
          pressCount = 0;
          return;
        }
      } else {
        pressCount = 0;
      }
    }
  }

  public static final void paint(Graphics g) {
    // The loading banner replaces all other drawing.
    if (showLoading) {
      drawBanner(g, 88);
      return;
    }
    // A setState with force false blocks drawing until needFirstPaint is set again, as the frame
    // loops do.
    if (!needFirstPaint) return;
    switch (state) {
    case 0: {
      g.setColor(-16777216);
      g.fillRect(0, 0, 132, 176);
      GameScreen.setScreenClip(g);
      if (GameData.font != null) {
        GameScreen.setScreenClip(g);
        GameData.font.drawText(g, GameData.texts[103], 132 - GameData.font.measureWidth(GameData.texts[103]) >> 1, 176 - (GameData.font.getLineHeight() << 2), 0);
        GameData.font.drawText(g, GameData.texts[104], 132 - GameData.font.measureWidth(GameData.texts[104]) >> 1, 176 - GameData.font.getLineHeight() * 3, 0);
      }
      // The logo is revealed upward from its bottom edge. h is logoHeight/49 in 8.8 fixed point,
      // so visibleH is logoHeight*introProgress/49. With a 49-px logo, h is 256, and introProgress
      // 10 reveals the bottom 10 px.
      if (introProgress < introTarget) {
        introProgress++;
      }
      int logoHeight = logoImage.getHeight();
      int centerY = 176 - logoHeight >> 1;
      GameScreen.setScreenClip(g);
      // Black bands above and below the logo cover what earlier frames left. They are drawn again
      // after the logo so they stay on top.
      g.setColor(-16777216);
      g.fillRect(0, centerY + logoHeight, 132, 16);
      g.fillRect(0, centerY - logoHeight, 132, logoHeight);
      int h = (logoHeight << 8) / 49;
      int visibleH = h * introProgress >> 8;
      if (visibleH > 2) {
        g.setClip(0, centerY + (logoHeight - visibleH), 132, visibleH);
        g.drawImage(logoImage, 66, centerY, 17);
      }
      GameScreen.setScreenClip(g);
      g.setColor(-16777216);
      g.fillRect(0, centerY + logoHeight, 132, 16);
      g.fillRect(0, centerY - logoHeight, 132, logoHeight);
      GameScreen.setScreenClip(g);
      if (titleImage != null) {
        g.drawImage(titleImage, 66, centerY + logoHeight + 8, 17);
        return;
      }
      break;
    }
    case 1:
      GameScreen.setScreenClip(g);
      g.setColor(-16777216);
      g.fillRect(0, 0, 132, 176);
      g.drawImage(foxImage, 66, 72, 3);
      GameData.font.drawText(g, GameData.texts[103], 132 - GameData.font.measureWidth(GameData.texts[103]) >> 1, 176 - (GameData.font.getLineHeight() << 2), 0);
      GameData.font.drawText(g, GameData.texts[104], 132 - GameData.font.measureWidth(GameData.texts[104]) >> 1, 176 - GameData.font.getLineHeight() * 3, 0);
      break;
    case 2:
      g.setColor(16777215);
      g.fillRect(0, 0, 132, 176);
      g.drawImage(mosImage, 66, 88, 3);
      break;
    case 3:
      g.setColor(16777215);
      g.fillRect(0, 0, 132, 176);
      g.drawImage(dmImage, 66, 88, 3);
      break;
    case 4:
      GameData.drawMenu(g);
      // Without a title image, the logo is drawn lower, in the space the title image would take.
      if (titleImage == null) {
        g.setClip(0, 117, 132, logoImage.getHeight());
        g.drawImage(logoImage, 66, 117, 17);
      } else {
        g.setClip(0, 104, 132, logoImage.getHeight());
        g.drawImage(logoImage, 66, 105, 17);
        GameScreen.setScreenClip(g);
        g.drawImage(titleImage, 66, 120 + (logoImage.getHeight() >> 1) - 1, 17);
      }
      GameScreen.setScreenClip(g);
      GameData.font.drawText(g, GameData.texts[103], 132 - GameData.font.measureWidth(GameData.texts[103]) >> 1, 176 - ((GameData.font.getLineHeight() << 2) + 6), 0);
      break;
    case 5:
      // The first paint after each setState only clears the whole screen; screenCleared then lets
      // later paints draw the level.
      if (!screenCleared) {
        GameScreen.setScreenClip(g);
        g.setColor(-16777216);
        g.fillRect(0, 0, 132, 176);
        screenCleared = true;
        return;
      }
      GameScreen.setScreenClip(g);
      g.setColor(-16777216);
      g.fillRect(0, 0, 132, 15);
      g.fillRect(0, 161, 132, 15);
      GameScreen.resetScreenClip(g);
      if (!paused) {
        if (timerTicks == 1) {
          g.setColor(-16777216);
          g.fillRect(0, 0, 132, 176);
        }
        if (!puzzleActive) {
          GameScreen.resetScreenClip(g);
          TileMap.draw(g);
        } else {
          drawPuzzle(g);
        }
        GameScreen.resetScreenClip(g);
        if (levelIndex < 127) {
          if (showBar) {
            // The progress bar is 50 px wide and 7 px high, centred under the player in screen
            // coordinates.
            drawBar(g, actorPlayer.posX - TileMap.cameraX - 25, actorPlayer.posY - TileMap.cameraY + 8, 50, 7, barValue, barMax);
          }
          GameScreen.resetScreenClip(g);
          if (dialogOpen) GameData.drawDialog(g, 16, 58, (byte)0);
          if (panelOpen && !dialogOpen) GameData.drawPanel(g);
          GameData.drawStatus(g);
          // While a quest dialog waits, GameData.dialogActive is cleared on each paint. An
          // indicator frame blinks, shown when bit 2 of totalFrames is clear: four frames on, four
          // off.
          if (questPending && !dialogOpen) {
            GameData.dialogActive = false;
            GameData.drawRightLabel(g, 61);
            if ((GameScreen.totalFrames & 4) == 0) {
              GameData.drawFrame(g, 16, 0, 132 - (GameData.getFrameWidth(16) + 16), 16);
            }
          }
          if (aiming) {
            drawTargetCursor(g);
          }
          if (timeLimit != -1L && !panelOpen) {
            // Whole seconds left before the deadline, floored at 0.
            displayValue = (int)(timeLimit - System.currentTimeMillis()) / 1000;
            if (displayValue < 0) displayValue = 0;
            drawTime(g, displayValue, 50, 0);
          }
        }
      } else {
        GameData.drawMenu(g);
      }
      if (levelIndex < 127) {
        // popupTimer counts paints, so a popup from showPopup lasts 48 painted frames; its text is
        // centred 48 px above its target.
        if (popupTimer > 0 && !panelOpen) {
          GameScreen.resetScreenClip(g);
          popupTimer--;
          GameData.font.drawCenteredLines(g, GameData.texts[popupText], popupTarget.posX - TileMap.cameraX, popupTarget.posY - TileMap.cameraY - 48, 0, 0, 176);
        }
        // levelTimer also counts paints: its text shows while the value is above 10, and dialog 35
        // opens when it reaches 0.
        if (levelTimer > 0) {
          if (levelTimer > 10) {
            GameScreen.resetScreenClip(g);
            GameData.font.drawText(g, GameData.texts[1], 16, 16, 0);
          }
          if (--levelTimer == 0) {
            GameData.showDialogDefault(35, 128, 72, 5);
          }
        }
        if (mapVisible && minimapImage != null) {
          g.drawImage(minimapImage, 66, 88, 3);
        }
        // On levels other than 0, the spotlight opens as hintTimer runs from 0 to 79, with radius
        // hintTimer-16 clamped at 0. hintTimer then becomes -1, and updatePlayer ignores input
        // until that happens. In phase 0, a running countdown instead draws a spotlight that
        // shrinks with timerTicks.
        if (hintTimer > -1 && hintTimer < 80 && levelIndex != 0) {
          drawSpotlight(g, hintTimer - 16);
          if (++hintTimer == 80) hintTimer = -1;
        } else {
          if (levelIndex != 0) hintTimer = -1;
          if (timerTicks != 0 && phase == 0) drawSpotlight(g, timerTicks - 32);
        }
        if (letterbox) {
          GameScreen.resetScreenClip(g);
          g.setColor(-16777216);
          g.fillRect(0, 0, 132, 16);
          g.fillRect(0, 160, 132, 176);
        }
        // The curtain is drawn last so it covers everything else in the frame.
        if (effectActive) {
          drawCurtain(g);
          return;
        }
      }
      break;
    case 6: {
      GameScreen.resetScreenClip(g);
      if (effectActive) drawCurtain(g);
      // Phase 6 shows text 133 centred; any other phase shows text 112, two lines higher.
      displayValue = phase == 6 ? 133 : 112;
      int textY = 88;
      if (displayValue == 112) textY = 88 - (GameData.font.getLineHeight() << 1);
      GameData.font.drawText(g, GameData.texts[displayValue], 132 - GameData.font.measureWidth(GameData.texts[displayValue]) >> 1, textY, 0);
      break;
    }
    case 7:
      GameScreen.setScreenClip(g);
      g.setColor(-16777216);
      g.fillRect(0, 0, 132, 176);
      g.drawImage(foxImage, 66, 72, 3);
      GameData.font.drawText(g, GameData.texts[105], 132 - GameData.font.measureWidth(GameData.texts[105]) >> 1, 176 - (GameData.font.getLineHeight() << 2), 0);
      GameData.font.drawText(g, GameData.texts[106], 132 - GameData.font.measureWidth(GameData.texts[106]) >> 1, 176 - GameData.font.getLineHeight() * 3, 0);
      GameData.font.drawText(g, GameData.texts[107], 132 - GameData.font.measureWidth(GameData.texts[107]) >> 1, 176 - (GameData.font.getLineHeight() << 1), 0);
      break;
    default:
      break;
    }
  }

  private static void drawBanner(Graphics g, int y) {
    // Draws text 137 centred on a black band between two red lines starting at y.
    GameScreen.resetScreenClip(g);
    g.setColor(-16777216);
    g.fillRect(0, y + 2, 132, GameData.font.getLineHeight() + 2);
    g.setColor(-65536);
    g.drawLine(0, y + 1, 132, y);
    g.drawLine(0, y + GameData.font.getLineHeight() + 3, 132, y + GameData.font.getLineHeight() + 3);
    GameData.font.drawText(g, GameData.texts[137], 132 - GameData.font.measureWidth(GameData.texts[137]) >> 1, y + 1, 0);
  }

  // darkens everything outside a rectangle that grows with the radius
  private static void drawSpotlight(Graphics g, int radius) {
    // The clear window is 54 px wide and 83 px tall at the spawn point in screen coordinates,
    // widened by twice the radius on every side. Four black rectangles cover what lies above,
    // below, left and right of it. Example: radius 10 leaves x-20 to x+74 open. displayValue
    // serves as scratch and is overwritten.
    int x = spawnX - TileMap.cameraX;
    int y = spawnY - TileMap.cameraY;
    GameScreen.resetScreenClip(g);
    g.setColor(-16777216);
    displayValue = radius;
    if (displayValue < 0) {
      displayValue = 0;
    }
    displayValue <<= 1;
    g.fillRect(0, 0, 132, spawnY - TileMap.cameraY - displayValue);
    g.fillRect(0, y + 83 + displayValue, 132, 176 - (y + 83) - displayValue);
    g.fillRect(0, 0, x - displayValue, 176);
    g.fillRect(x + 54 + displayValue, 0, 132 - (x + 54) - displayValue, 176);
  }

  private static void drawTargetCursor(Graphics g) {
    // Kind 5 is manual throw aiming, and the cursor sits exactly on the chosen point.
    if (actorPlayer.kind == 5) {
      cursorX = targetX;
      cursorY = targetY;
      GameData.drawFrame(g, 25, 0, cursorX - TileMap.cameraX, cursorY - TileMap.cameraY);
      return;
    }
    // Otherwise frame 25 marks a locked target and 24 a plain aim point, and the cursor moves half
    // the remaining distance per paint. Example: cursor 100 and target 120 give 110, then 115.
    // Every fourth frame a randomRange(-2, 8) offset is added to the goal, so the cursor wobbles.
    GameData.drawFrame(g, targetActor == null ? 24 : 25, 0, cursorX - TileMap.cameraX, cursorY - TileMap.cameraY);
    if ((GameScreen.totalFrames & 0x3) == 0) {
      cursorX += targetX + GameData.randomRange(-2, 8) - cursorX >> 1;
      cursorY += targetY + GameData.randomRange(-2, 8) - cursorY >> 1;
      return;
    }
    cursorX += targetX - cursorX >> 1;
    cursorY += targetY - cursorY >> 1;
  }

  public static final void pause() {
    if (!paused) {
      // resume reads pauseStart to move timeLimit forward by the paused time.
      pauseStart = System.currentTimeMillis();
      paused = true;
      GameData.enterMenu(7);
    }
  }

  public static final void resume() {
    if (paused) {
      mapVisible = false;
      paused = false;
      if (timeLimit != -1L) {
        // Shifting the deadline by the paused duration keeps the remaining time as it was at the
        // pause.
        timeLimit += System.currentTimeMillis() - pauseStart;
      }
      // Restarts the puzzle's second so that time spent paused does not tick off several seconds
      // at once.
      nextSecondTick = System.currentTimeMillis() + 1000L;
    }
  }

  public static final void setState(int nextState, int nextAnim, boolean force) {
    // -1 leaves a field unchanged. force becomes needFirstPaint, and screenCleared is reset so
    // state 5 clears the screen on its next paint.
    if (nextAnim != -1) state = nextAnim;
    if (nextState != -1) mainState = nextState;
    needFirstPaint = force;
    screenCleared = false;
  }

  // 0 = up, then clockwise up to 7 = up-left; -1 when no direction is held
  private static byte readDirection() {
    // Vertical keys are tested first, so a diagonal yields 7, 1, 5 or 3 before a plain left or
    // right is considered.
    if (GameScreen.isGroupHeld(GameScreen.KEYS_UP)) {
      if (GameScreen.isGroupHeld(GameScreen.KEYS_LEFT))
        return 7;
      if (GameScreen.isGroupHeld(GameScreen.KEYS_RIGHT))
        return 1;
      return 0;
    }
    if (GameScreen.isGroupHeld(GameScreen.KEYS_DOWN)) {
      if (GameScreen.isGroupHeld(GameScreen.KEYS_LEFT))
        return 5;
      if (GameScreen.isGroupHeld(GameScreen.KEYS_RIGHT))
        return 3;
      return 4;
    }
    if (GameScreen.isGroupHeld(GameScreen.KEYS_LEFT))
      return 6;
    if (GameScreen.isGroupHeld(GameScreen.KEYS_RIGHT))
      return 2;
    return -1;
  }

  // delta 0 only moves the displayed health towards the real value
  public static final void changeHealth(int delta) {
    if (delta == 0) {
      // Each step closes one eighth of the gap plus 1, so the shown value converges and lands
      // exactly on the real one. Example: shown 200 and real 120 give a gap of 80 and a step of
      // 11, leaving 189.
      if (displayedHealth > actorPlayer.health)
        displayedHealth -= (displayedHealth - actorPlayer.health >> 3) + 1;
      else if (displayedHealth < actorPlayer.health)
        displayedHealth += (actorPlayer.health - displayedHealth >> 3) + 1;
      // Scales the full width stored at load: with width 40 and health 100, 100*40/200 = 20 px.
      GameData.frameTables[healthBarImage][healthBarWidthPos] = (byte)(displayedHealth * healthBarWidth / 200);
      return;
    }
    // An actor with flag 0x40 takes no change. Health is clamped to 0..200, and only a result
    // below 0 switches the actor to state 9.
    if ((actorPlayer.flags & 0x40) == 0) {
      actorPlayer.health += delta;
      if (actorPlayer.health < 0) {
        actorPlayer.health = 0;
        actorPlayer.setState((byte)9);
      } else if (actorPlayer.health > 200) {
        actorPlayer.health = 200;
      }
      GameData.resetSlot(0, true);
    }
  }

  private static void resetLevel() {
    // Everything per level is reset here: the statistics feed computeRating, and questStep 0
    // restarts the quest sequence.
    GameScreen.totalFrames = 0;
    actionCooldown = 0;
    shotsFired = 0;
    clipsFound = 0;
    grenadePacksFound = 0;
    medikitsFound = 0;
    upgradesFound = 0;
    enemiesKilled = 0;
    alarmsRaised = 0;
    hitsTaken = 0;
    questStep = 0;
    questTimer = 0;
    damageCooldown = 0;
    Actor.hotspotX = -1;
    puzzleRequested = false;
    paused = false;
    effectActive = false;
    levelActive = true;
    mapVisible = false;
    letterbox = false;
    timerTicks = 0;
    actorPlayer = TileMap.actors[0];
    // displayedHealth copies the health the level loaded with before health is set to 200, so the
    // bar animates from that value up to full.
    displayedHealth = actorPlayer.health;
    cameraTarget = actorPlayer;
    actorPlayer.health = 200;
    doorKeys = 0;
    mapUnlocked = false;
    cheatHoldFrames = 0;
    phase = 0;
    throwX = -1;
    throwY = -1;
    // Reads the level's four-byte group in levelParams. Example: level 1 uses bytes 4 to 7, which
    // are 0, 1, 1, 1, so it has no targets, one puzzle, one blue card and one red card.
    puzzlesLeft = levelParams[(levelIndex << 2) + 1];
    targetsLeft = levelParams[levelIndex << 2];
    blueCards = levelParams[(levelIndex << 2) + 2];
    redCards = levelParams[(levelIndex << 2) + 3];
    // Snapshot taken after the level's cards are set; run() restores from it when the level ends
    // in anything but a win or a puzzle-mode exit.
    savedAttackPower = attackPower;
    savedArmor = armor;
    savedRedCards = redCards;
    savedBlueCards = blueCards;
    // An objective with nothing to do counts as already met, so updateQuest can move past step 2.
    if (puzzlesLeft == 0) {
      flags |= flagBit1;
    } else {
      flags &= ~flagBit1;
    }
    if (targetsLeft == 0) {
      flags |= flagBit2;
    } else {
      flags &= ~flagBit2;
    }
    showBar = false;
    aiming = false;
    barMax = 100;
    barValue = -1;
    questPending = false;
    chargeCounter = 0;
    dialogDelay = -1;
    delayedDialogId = 0;
    loadRequirements();
    hasPass = false;
    if (ammo < 25) {
      ammo = 25;
    }
  }

  public static final void resetGame() {
    // Starting values for a new game, applied on level 0 before resetLevel snapshots them.
    flags = 0;
    attackPower = 25;
    armor = 18;
    ammo = 15;
    lives = 3;
    doorKeys = 0;
    grenades = 0;
    hasPass = false;
    blueCards = 0;
    redCards = 0;
    gameEventDone = false;
  }

  public static final void updateMovement() {
    // Movement is skipped while the progress bar shows and during manual throw aiming (kind 5).
    if (!showBar && actorPlayer.kind != 5) {
      byte dir;
      // With no direction held, kinds 1 and 4 drop back to 0 and 3 and switch animations; other
      // kinds are left unchanged.
      if ((dir = readDirection()) == -1) {
        if (actorPlayer.kind == 1) {
          actorPlayer.overlayAnim.setAnimation((byte)7);
          actorPlayer.actionAnim.setAnimation((byte)0);
          actorPlayer.kind = 0;
          return;
        }
        if (actorPlayer.kind == 4) {
          actorPlayer.overlayAnim.setAnimation((byte)7);
          actorPlayer.kind = 3;
          return;
        }
      } else if (dir == actorPlayer.direction) {
        if (actorPlayer.kind == 0) {
          actorPlayer.overlayAnim.setAnimation((byte)8);
          actorPlayer.actionAnim.setAnimation((byte)1);
          actorPlayer.kind = 1;
          actorPlayer.moveAlongFacing((short)640, (short)480);
          return;
        }
        if (actorPlayer.kind == 3) {
          actorPlayer.overlayAnim.setAnimation((byte)8);
          actorPlayer.kind = 4;
          actorPlayer.moveAlongFacing((short)640, (short)480);
          return;
        }
        if (actorPlayer.kind != 2 && actorPlayer.kind != 7) {
          actorPlayer.moveAlongFacing((short)640, (short)480);
          return;
        }
      } else {
        // A new direction turns the actor unless it is kind 2, and moves it unless it is kind 1 or
        // 2. So kind 1 turns in place for one frame, and the next frame sees a matching direction.
        if (actorPlayer.kind != 2) {
          actorPlayer.direction = dir;
        }
        if (actorPlayer.kind != 1 && actorPlayer.kind != 2) {
          actorPlayer.moveAlongFacing((short)640, (short)480);
        }
      }
    }
  }

  private static void fireShot() {
    // The target is refreshed on every call, even when no shot fires, so the aim follows moving
    // enemies.
    acquireTarget(80);
    // A shot fires only while variant is 1, and setting it back to 0 allows one shot each time it
    // reaches 1. Each shot uses one round and spawns an actor of type 12 at the player, facing the
    // same way.
    if (actorPlayer.variant == 1) {
      shotsFired++;
      GameData.queueMusic(1);
      actorPlayer.variant = 0;
      ammo--;
      GameData.resetSlot(2, false);
      Actor.setHotspot(actorPlayer.posX, actorPlayer.posY);
      Actor shell = TileMap.spawnActor(12, actorPlayer.posX, actorPlayer.posY, -1, -1, false);
      if (shell != null)
        shell.direction = actorPlayer.direction;
      // A locked target takes attackPower through action 14. Otherwise, if the line was blocked,
      // an actor of type 9 spawns 12 px below the hit point, shifted by the player's animation
      // offset.
      if (targetActor != null) {
        targetActor.runAction((byte)14, attackPower, (byte)-1);
        return;
      }
      if (targetBlocked) {
        Actor impact;
        if ((impact = TileMap.spawnActor(9, targetX, targetY + 12, -1, -1, false)) != null) {
          impact.direction = 0;
          actorPlayer.setAnimOffset();
          impact.translate(Actor.animOffsetX, Actor.animOffsetY);
        }
      }
    }
  }

  public static final void updatePlayer() {
    if (puzzleActive) {
      // keys 1-9 pick a cell and turn it: corners in turn, straights into each other
      for (int key = 1; key <= 9; key++) {
        if (GameScreen.isPressed(key)) {
          selectedCell = (short)(key - 1);
          // Corners (types 0 to 3) step to the next corner and wrap from 3 to 0; straights swap
          // through 9 minus the type, so 4 becomes 5 and 5 becomes 4.
          cellStates[selectedCell] = (byte)(cellStates[selectedCell] < 4 ? (cellStates[selectedCell] + 1) % 4 : 9 - cellStates[selectedCell]);
        }
      }
      // Key 12 abandons the puzzle only in puzzle mode, where finishPuzzle then ends that mode.
      if (levelIndex == 127 && GameScreen.isPressed(12)) finishPuzzle();
      return;
    }
    if (actionCooldown > 0) actionCooldown--;
    // Level 0 counts the hint down to a popup; on other levels input waits until paint finishes
    // the spotlight and sets hintTimer to -1.
    if (levelIndex == 0) {
      if (hintTimer >= 0) {
        hintTimer--;
        if (hintTimer == -1)
          showPopup((byte)28);
      }
    } else if (hintTimer != -1) {
      return;
    }

    // A player actor with flag 0x40 gets no input at all.
    if ((actorPlayer.flags & 0x40) == 0) {
      // During letterbox scenes only the camera moves.
      if (letterbox) {
        TileMap.centerOn(cameraTarget);
        return;
      }
      // Once cheatUnlocked is set, holding key 10 for more than 150 frames and releasing it grants
      // both objective flags, the map, five keys, five of each card, 100 rounds and 15 grenades.
      // The count restarts on every press and release.
      if (GameScreen.isPressed(10)) {
        cheatHoldFrames = 0;
      }
      if (GameScreen.isHeld(10)) {
        if (cheatUnlocked) cheatHoldFrames++;
      } else {
        if (cheatHoldFrames > 150) {
          flags |= flagBit1;
          flags |= flagBit2;
          mapUnlocked = true;
          doorKeys = 5;
          blueCards = 5;
          redCards = 5;
          ammo = 100;
          grenades = 15;
        }
        cheatHoldFrames = 0;
      }
      // While the panel is open, key 10 switches its page and key 13 closes it, moving the
      // deadline forward by the time it was open.
      if (panelOpen) {
        if (GameScreen.isPressed(10)) panelObjectives = !panelObjectives;
        if (GameScreen.isPressed(13)) {
          if (timeLimit != -1L) timeLimit += System.currentTimeMillis() - pauseStart;
          panelObjectives = false;
          panelOpen = false;
        }
        return;
      }
      // A waiting dialog takes all input: up and down scroll it, and keys 12 and 13 choose actions
      // 0 and 1.
      if (dialogOpen && !GameData.dialogActive) {
        if (GameScreen.isGroupHeld(GameScreen.KEYS_UP)) {
          GameData.scrollDialog((byte)0);
        } else if (GameScreen.isGroupHeld(GameScreen.KEYS_DOWN)) {
          GameData.scrollDialog((byte)1);
        }
        if (GameScreen.isPressed(12)) GameData.chooseDialogAction((byte)0);
        if (GameScreen.isPressed(13)) GameData.chooseDialogAction((byte)1);
        return;
      }
      // Checked before the panel key below because both use key 13, so a waiting quest dialog
      // takes priority.
      if (questPending && GameScreen.isPressed(13)) {
        questPending = false;
        GameData.showDialogDefault(questId, 128, 72, 5);
        return;
      }
      // Opening the panel records pauseStart, which the close handler above uses to shift the
      // deadline.
      if (GameScreen.isPressed(13)) {
        pauseStart = System.currentTimeMillis();
        panelOpen = true;
        GameData.resetSlot(3, false);
        GameData.resetSlot(4, false);
        GameData.resetSlot(2, false);
        GameData.resetSlot(1, false);
        GameData.resetSlot(0, false);
        return;
      }
      // Key 12 pauses and builds a fresh minimap, which is shown only once mapUnlocked is set.
      if (GameScreen.isPressed(12)) {
        pause();
        minimapImage = null;
        minimapImage = TileMap.buildMinimap();
        if (mapUnlocked) mapVisible = true;
        return;
      }
      // A delayed dialog counts down here and opens delayedDialogId when the delay passes from 0
      // to -1.
      if (dialogDelay >= 0) {
        dialogDelay--;
        if (dialogDelay == -1) GameData.showDialogDefault(delayedDialogId, 128, 72, 5);
      }
      if (damageCooldown > 0) damageCooldown--;
      // During a countdown the player neither moves nor acts.
      if (timerTicks == 0) {
        updateMovement();
        switch (actorPlayer.kind) {
        case 0:
          if (GameScreen.isGroupHeld(GameScreen.KEYS_FIRE)) {
            if (ammo > 0) {
              actorPlayer.setState((byte)3);
              startAiming();
              break;
            }
            // With no ammo, the out-of-ammo dialog is shown once, and flagBit64 keeps it from
            // showing again while that bit stays set.
            if ((flags & flagBit64) == 0) {
              flags |= flagBit64;
              GameData.showDialog(41, 128, 36, 5, true);
            }
            break;
          }
          // Grenade charge: pressing key 0 with grenades in stock starts chargeCounter. Holding it
          // past 16 frames enters manual aiming (state 5); releasing sooner throws at once (state
          // 6) at the automatic target, either the locked enemy or the point 80 px ahead.
          if (chargeCounter != 0) {
            if (GameScreen.isHeld(0)) {
              chargeCounter++;
              if (chargeCounter > 16) {
                actorPlayer.setState((byte)5);
                chargeCounter = 0;
              }
              break;
            }
            actorPlayer.setState((byte)6);
            acquireTarget(80);
            throwX = targetX;
            throwY = targetY;
            chargeCounter = 0;
            break;
          }
          if (GameScreen.isPressed(0) && grenades > 0) {
            chargeCounter++;
          }
          break;
        case 1:
          if (GameScreen.isGroupHeld(GameScreen.KEYS_FIRE)) {
            if (ammo > 0) {
              actorPlayer.setState((byte)4);
              if (!aiming) startAiming();
              acquireTarget(80);
              break;
            }
            if ((flags & flagBit64) == 0) {
              flags |= flagBit64;
              GameData.showDialog(41, 128, 36, 5, true);
            }
          }
          break;
        case 3:
          // Variant 4 leaves the shooting stance for state 0. Releasing fire or running dry in
          // variant 2 moves to variant 3 and sets flag 0x20. Otherwise fireShot runs and the
          // player turns toward a locked target.
          if (actorPlayer.variant == 4) {
            actorPlayer.setState((byte)0);
            break;
          }
          if (actorPlayer.variant == 2 && (!GameScreen.isGroupHeld(GameScreen.KEYS_FIRE) || ammo == 0)) {
            actorPlayer.variant = 3;
            actorPlayer.flags |= 0x20;
          }
          if (actorPlayer.variant != 3) {
            fireShot();
            if (targetActor != null) actorPlayer.faceToward(targetActor);
          }
          break;
        case 4:
          if (actorPlayer.variant == 4) {
            actorPlayer.setState((byte)1);
            break;
          }
          if (actorPlayer.variant == 2 && (!GameScreen.isGroupHeld(GameScreen.KEYS_FIRE) || ammo == 0)) {
            actorPlayer.variant = 3;
            actorPlayer.flags |= 0x20;
          }
          if (actorPlayer.variant != 3) fireShot();
          break;
        case 5:
          // Manual aiming moves the target 4 px per frame, clamped to within 128 px of the player
          // on each axis; fire throws at it and key 0 cancels.
          actorPlayer.faceToward(targetX, targetY);
          if (GameScreen.isGroupPressed(GameScreen.KEYS_FIRE)) {
            actorPlayer.setState((byte)6);
            throwX = targetX;
            throwY = targetY;
            break;
          }
          if (GameScreen.isPressed(0)) {
            chargeCounter = 0;
            actorPlayer.setState((byte)0);
            break;
          }
          if (GameScreen.isGroupHeld(GameScreen.KEYS_LEFT)) {
            targetX -= 4;
            if (targetX < actorPlayer.posX - 128) targetX = actorPlayer.posX - 128;
          }
          if (GameScreen.isGroupHeld(GameScreen.KEYS_RIGHT)) {
            targetX += 4;
            if (targetX > actorPlayer.posX + 128) targetX = actorPlayer.posX + 128;
          }
          if (GameScreen.isGroupHeld(GameScreen.KEYS_UP)) {
            targetY -= 4;
            if (targetY < actorPlayer.posY - 128) targetY = actorPlayer.posY - 128;
          }
          if (GameScreen.isGroupHeld(GameScreen.KEYS_DOWN)) {
            targetY += 4;
            if (targetY > actorPlayer.posY + 128) targetY = actorPlayer.posY + 128;
          }
          break;
        case 6:
          if (actorPlayer.variant == 1) {
            grenades--;
            GameData.resetSlot(1, true);
            Actor grenade = TileMap.spawnActor(11, actorPlayer.posX, actorPlayer.posY, -1, -1, false);
            if (grenade != null) {
              // The grenade crosses the distance in 18 steps, in 8.8 fixed point: a throw 90 px to
              // the right gives 90/18 = 5, shifted to 1280. The division truncates before the
              // shift.
              grenade.velX = grenade.targetVelX = (throwX - actorPlayer.posX) / 18 << 8;
              grenade.velY = grenade.targetVelY = (throwY - actorPlayer.posY) / 18 << 8;
            }
            actorPlayer.setState((byte)0);
          }
          break;
        case 7:
          // On variant 1 the player returns to standing or walking, depending on whether its
          // target velocity is zero.
          if (actorPlayer.variant == 1) {
            if (actorPlayer.targetVelX == 0 && actorPlayer.targetVelY == 0) {
              actorPlayer.setState((byte)0);
              break;
            }
            actorPlayer.setState((byte)1);
          }
          break;
        default:
          break;
        }
        // While aiming, the camera centres halfway between the player and the target. After a
        // throw it uses the throw point instead, and with throwX at -1 it follows cameraTarget.
        if (actorPlayer.kind == 5) {
          TileMap.moveCamera(actorPlayer.posX + targetX >> 1, actorPlayer.posY + targetY >> 1);
          return;
        }
        if (throwX == -1) {
          TileMap.centerOn(cameraTarget);
          return;
        }
        TileMap.moveCamera(actorPlayer.posX + throwX >> 1, actorPlayer.posY + throwY >> 1);
      }
    }
  }

  public static final void startAiming() {
    // The cursor starts on the target so it does not slide in from a stale position.
    acquireTarget(80);
    cursorX = targetX;
    cursorY = targetY;
    aiming = true;
  }

  // picks the nearest visible, targetable actor in range
  public static final void acquireTarget(int range) {
    int minDist = 10000000;
    targetActor = null;
    // The default aim point is range pixels ahead of the player, read back from Actor.spawnX and
    // Actor.spawnY.
    actorPlayer.setSpawnAhead(range);
    targetX = Actor.spawnX;
    targetY = Actor.spawnY;
    // A candidate must be active, carry flag 0x8, be on screen, lack flag 0x40, lie in the view
    // cone and have a clear line.
    for (int index = 0; index < TileMap.actors.length; index++) {
      if (!TileMap.actors[index].active)
        continue;
      if ((TileMap.actors[index].flags & 0x8) == 0) continue;
      if (!TileMap.actors[index].onScreen) continue;
      if ((TileMap.actors[index].flags & 0x40) != 0)
        continue;
      if (!actorPlayer.inViewCone(TileMap.actors[index], 7))
        continue;
      if (!actorPlayer.traceLine(TileMap.actors[index]))
        continue;
      // Squared distance from Actor.toTargetX and Actor.toTargetY as the checks above left them.
      // The strict comparison keeps the first actor found when two are equally near.
      displayValue = Actor.toTargetX * Actor.toTargetX + Actor.toTargetY * Actor.toTargetY;
      if (minDist <= displayValue) continue;
      targetActor = TileMap.actors[index];
      minDist = displayValue;
    }
    // With no actor found, a blocked line moves the aim point to the hit point and sets
    // targetBlocked, which fireShot uses for the impact.
    if (targetActor == null) {
      if (!actorPlayer.traceLine(targetX, targetY)) {
        targetBlocked = true;
        targetX = Actor.hitX;
        targetY = Actor.hitY;
        return;
      }
      targetBlocked = false;
    } else {
      targetBlocked = false;
      targetX = targetActor.posX;
      targetY = targetActor.posY;
    }
  }

  public static final void completeTarget(byte text) {
    // Reaching 0 sets flagBit2, one half of the condition updateQuest waits for.
    targetsLeft--;
    GameData.showDialogDefault(text, 128, 72, 5);
    if (targetsLeft == 0) {
      flags |= flagBit2;
    }
  }

  public static final void drawIconValue(Graphics g, int x, int y, int value, int frame) {
    GameData.drawFrame(g, frame, 0, x, y);
    x += 16;
    // A negative value draws the icon alone.
    if (value >= 0) {
      GameData.drawNumber(g, x, y, value);
    }
  }

  public static final void drawBar(Graphics g, int x, int y, int w, int h, int value, int max) {
    // scale is value/max as a fraction of 256. Example: max 100 and value 50 give 65536/100 = 655,
    // times 50 = 32750, shifted down by 8 = 127, so a 50-px bar fills 127*50>>8 = 24 px.
    int scale = 65536 / max * value >> 8;
    GameScreen.resetScreenClip(g);
    g.setColor(-16777216);
    g.drawRect(x - 1, y - 1, w, h + 1);
    // shifts from red to green as the bar fills
    g.setColor(0xff000020 | 256 - scale << 16 & 0xff0000 | scale << 8 & 0xff00);
    g.fillRect(x, y, scale * w >> 8, h);
  }

  // lays the board out as drawPuzzle draws it: three rows of three cells in the 88 x 104 inner area
  public static final void startPuzzle() {
    boardWidth = 120;
    boardHeight = 104;
    sideWidth = GameData.getFrameWidth(63);
    barW = GameData.getFrameWidth(58);
    boardX = 132 - boardWidth >> 1;
    boardY = 36;
    cellSize = 24;
    gridPadding = (cellSize >> 1) - (GameData.getFrameHeight(66) >> 1);
    gridX = new int[] { boardX + 24, boardX + 52, boardX + 80 };
    gridY = new int[] { boardY + 10, boardY + 42, boardY + 74 };
    edgePoints = new int[10];
    // Puzzle mode needs 5 solutions; levels need 1 + levelIndex/4, so level 6 needs 2. Levels get
    // 30 s per solution (60 s in that example) and count down, while puzzle mode starts at 0 and
    // counts up.
    requiredCollect = levelIndex == 127 ? 5 : 1 + (levelIndex >> 2);
    barX = 66 - (requiredCollect * GameData.getFrameWidth(64) >> 1);
    collected = 0;
    flashCounter = 0;
    blinkCounter = 0;
    columnCountLeft = 0;
    columnCountMiddle = 0;
    columnCountRight = 0;
    selectedCell = 4;
    dirtyBoard = true;
    // The stored best is kept as separate minute and second bytes and combined here; drawPuzzle
    // writes it back when it is beaten.
    bestTime = bestMinutes * 60 + bestSeconds;
    puzzleTime = levelIndex == 127 ? 0 : 30 * requiredCollect;
    nextSecondTick = System.currentTimeMillis() + 1000L;
    generatePuzzle();
    puzzleActive = true;
  }

  public static final void finishPuzzle() {
    // Guarded, so a repeated call does nothing. In a level, enough solutions use up one puzzle and
    // set flagBit1 when none remain, while too few kill the player and show dialog 16. Puzzle mode
    // ends with phase 7 either way.
    if (puzzleActive) {
      puzzleActive = false;
      if (collected >= requiredCollect) {
        if (levelIndex >= 127) {
          phase = 7;
          levelActive = false;
          return;
        }
        puzzlesLeft--;
        if (puzzlesLeft == 0) {
          flags |= flagBit1;
          return;
        }
      } else {
        if (levelIndex == 127) {
          phase = 7;
          levelActive = false;
          return;
        }
        actorPlayer.setState((byte)10);
        actorPlayer.health = 0;
        GameData.showDialogDefault(16, 128, 72, 5);
      }
    }
  }

  private static void generatePuzzle() {
    // Values below 8 take an even column of that pattern row and its neighbour as the entry and
    // exit rows. Example: pattern 2 with column 5 rounds down to 4 and gives rows 1 and 1. Higher
    // values pick both rows at random and place no straight pieces.
    int patternIndex = GameData.randomRange(0, 10);
    int column = GameData.randomRange(0, 7);
    if (patternIndex < 8) {
      if (column % 2 == 1) column--;
      rowPlan1 = (byte)pattern[patternIndex][column];
      rowPlan2 = (byte)pattern[patternIndex][column + 1];
    } else {
      rowPlan1 = (byte)GameData.randomRange(0, 3);
      rowPlan2 = (byte)GameData.randomRange(0, 3);
    }
    // cells that get a straight piece
    int firstStraight;
    int secondStraight;
    switch (patternIndex) {
    case 0:
      firstStraight = 0; secondStraight = 4;
      break;
    case 1:
      firstStraight = 2; secondStraight = 4;
      break;
    case 2:
      firstStraight = 6; secondStraight = 4;
      break;
    case 3:
      firstStraight = 8; secondStraight = 4;
      break;
    case 4:
      firstStraight = 1; secondStraight = 3;
      break;
    case 5:
      firstStraight = 1; secondStraight = 5;
      break;
    case 6:
      firstStraight = 3; secondStraight = 7;
      break;
    case 7:
      firstStraight = 5; secondStraight = 7;
      break;
    case 8:
      firstStraight = -1; secondStraight = -1;
      break;
    default:
      firstStraight = -1; secondStraight = -1;
      break;
    }

    // Cells listed for the pattern get a straight (type 4 or 5) and the rest get a corner; all lit
    // flags are cleared.
    for (int cell = 0; cell < 9; cell++) {
      if (cell != firstStraight && cell != secondStraight) {
        cellStates[cell] = (byte)GameData.randomRange(0, 3);
      } else {
        cellStates[cell] = (byte)GameData.randomRange(4, 5);
      }
      cellStates[cell + 9] = 0;
    }
    // Random layouts re-roll the exit row until it differs from the entry row and the pair is not
    // 0 and 2.
    if (patternIndex > 7) {
      while (rowPlan1 == rowPlan2 || rowPlan1 == 0 && rowPlan2 == 2 || rowPlan1 == 2 && rowPlan2 == 0) {
        rowPlan2 = (byte)GameData.randomRange(0, 3);
      }
    }
  }

  public static final void drawPuzzle(Graphics gfx) {
    short cell = 0;

    // The static frame (top pieces, dark inner area and side rails) is drawn only while dirtyBoard
    // is set. Cells, markers, indicators and the clock are drawn on every call.
    if (dirtyBoard) {
      if (levelIndex == 127) {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 132, 176);
      }
      GameData.drawFrame(gfx, 59, 0, boardX, boardY - GameData.getFrameHeight(59));
      GameData.drawFrame(gfx, 59, 0, boardX + 24, boardY - GameData.getFrameHeight(59));
      GameData.drawFrame(gfx, 61, 0, boardX + boardWidth - GameData.getFrameWidth(61), boardY - GameData.getFrameHeight(61));
      GameData.drawFrame(gfx, 61, 0, boardX + boardWidth - GameData.getFrameWidth(61) - 24, boardY - GameData.getFrameHeight(61));
      GameData.drawFrame(gfx, 60, 0, boardX + (boardWidth >> 1) - (GameData.getFrameWidth(60) >> 1), boardY - GameData.getFrameHeight(60) + 1);

      gfx.setColor(2236962);
      gfx.setClip(boardX + 16, boardY, 88, 104);
      gfx.fillRect(boardX + 16, boardY, 88, 104);
      GameScreen.setScreenClip(gfx);

      for (int rowY = boardY; rowY < boardY + boardHeight; rowY++) {
        GameData.drawFrame(gfx, 63, 0, boardX, rowY);
        GameData.drawFrame(gfx, 63, 0, boardX + boardWidth - sideWidth, rowY);
      }
    }

    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 3; col++) {
        drawCell(gfx, gridX[col], gridY[row], cellSize, cellStates[cell], cellStates[cell + 9], cell);
        cell++;
      }

      // The marker on the entry row switches between frames 66 and 67 with the parity of the
      // current millisecond, so it flickers, while other rows use 66. The right side does the same
      // for the exit row.
      if (rowPlan1 == row) {
        if (System.currentTimeMillis() % 2L == 1L)
          blinkFrame = 66;
        else
          blinkFrame = 67;
      } else {
        blinkFrame = 66;
      }

      if (dirtyBoard) {
        GameData.drawFrame(gfx, 62, 0, boardX + 2 - 2, gridY[row] + gridPadding - 2);
      }

      GameData.drawFrame(gfx, blinkFrame, 0, boardX + 2, gridY[row] + gridPadding);

      if (rowPlan2 == row) {
        if (System.currentTimeMillis() % 2L == 1L)
          blinkFrame = 66;
        else
          blinkFrame = 67;
      } else {
        blinkFrame = 66;
      }

      if (dirtyBoard) {
        GameData.drawFrame(gfx, 62, 0, boardX + boardWidth - sideWidth, gridY[row] + gridPadding - 2);
      }

      GameData.drawFrame(gfx, blinkFrame, 0, boardX + boardWidth - sideWidth + 1, gridY[row] + gridPadding);
    }

    if (dirtyBoard) {
      for (int edgeX = boardX; edgeX < boardX + boardWidth - barW; edgeX += barW) {
        GameData.drawFrame(gfx, 58, 0, edgeX, boardY + boardHeight);
      }
      GameData.drawFrame(gfx, 58, 0, boardX + boardWidth - barW, boardY + boardHeight);
    }

    GameScreen.setScreenClip(gfx);

    // One indicator per required solution. Solved ones are filled, and they show only on even
    // flashCounter values while a solve is flashing.
    for (int i = 0; i < requiredCollect; i++) {
      GameData.drawFrame(gfx, 64, 0, barX + i * GameData.getFrameWidth(64), 149);
      if (collected > i) {
        if (flashCounter > 0) {
          if (flashCounter % 2 == 0)
            GameData.drawFrame(gfx, 65, 0, barX + i * GameData.getFrameWidth(65), 149);
        } else {
          GameData.drawFrame(gfx, 65, 0, barX + i * GameData.getFrameWidth(65), 149);
        }
      }
    }

    GameScreen.setScreenClip(gfx);

    // With time up, the clock blinks with flashCounter. After the last solution it shows for 5 of
    // every 11 blinkCounter steps; otherwise it is drawn steadily.
    if (flashCounter > 0) {
      if (puzzleTime <= 0) {
        if (flashCounter % 2 == 0) {
          drawTime(gfx, puzzleTime, 51, 19);
        }
      } else if (collected >= requiredCollect) {
        if (blinkCounter < 5) {
          drawTime(gfx, puzzleTime, 51, 19);
        }
        if (blinkCounter < 10) {
          blinkCounter++;
        } else {
          blinkCounter = 0;
        }
      } else {
        drawTime(gfx, puzzleTime, 51, 19);
      }
    } else {
      drawTime(gfx, puzzleTime, 51, 19);
    }

    GameScreen.setScreenClip(gfx);

    // A board marked dirty on a frame where blinkState is true is drawn again on the next frame
    // before the flag is cleared.
    if (dirtyBoard && !blinkState) {
      dirtyBoard = false;
    }

    // Puzzle mode draws its own header with the best time and runs its end sequence here, because
    // updatePuzzle calls finishPuzzle only for levels below 127.
    if (levelIndex == 127) {
      GameScreen.setScreenClip(gfx);
      gfx.setColor(6710886);
      gfx.fillRect(2, 2, 130, 16);
      String bestLine = GameData.texts[134] + " " + formatTime(bestTime);
      GameData.font.drawText(gfx, bestLine, 66 - (GameData.font.measureWidth(bestLine) >> 1), 4, 0);

      // After the last solution, flashCounter steps through 0 to 11 showing the new-best or
      // not-best message and 12 to 23 showing the final time. At 24 it stores a new best and
      // finishes.
      if (collected >= requiredCollect) {
        if (flashCounter < 12) {
          GameScreen.setScreenClip(gfx);
          gfx.setColor(6710886);
          gfx.fillRect(20, 60, 92, 40);
          gfx.setColor(16777215);

          if (puzzleTime < bestTime) {
            GameData.font.drawText(gfx, GameData.texts[133], 66 - (GameData.font.measureWidth(GameData.texts[133]) >> 1), 64, 0);
          } else {
            GameData.font.drawText(gfx, GameData.texts[135], 66 - (GameData.font.measureWidth(GameData.texts[135]) >> 1), 64, 0);
          }

          flashCounter++;
        } else if (flashCounter >= 12 && flashCounter < 24) {
          GameScreen.setScreenClip(gfx);
          gfx.setColor(6710886);
          gfx.fillRect(20, 60, 92, 40);
          gfx.setColor(16777215);
          String levelCompleteString = GameData.texts[136] + " " + formatTime(puzzleTime);
          GameData.font.drawText(gfx, levelCompleteString, 66 - (GameData.font.measureWidth(levelCompleteString) >> 1), 70, 0);
          flashCounter++;
        } else if (flashCounter >= 24) {
          flashCounter = 0;
          if (puzzleTime < bestTime) {
            bestTime = puzzleTime;
            bestMinutes = (byte)(bestTime / 60);
            bestSeconds = (byte)(bestTime % 60);
          }
          finishPuzzle();
        }
      }

      GameData.font.drawText(gfx, GameData.texts[50], 2, 176 - GameData.font.getLineHeight(), 0);
    }

    updatePuzzle();
  }

  private static void drawDigit(Graphics g, int index, int x, int y) {
    GameData.drawFrame(g, 48 + index, 0, x, y);
  }

  private static void drawTime(Graphics g, int time, int x, int y) {
    // Draws mm:ss from digit frames 48 onward and separator frame 47, one digit width apart. The
    // tens-of-minutes digit appears when minutes reach 10 or when drawn at y 0. Example: 125 s
    // draws 2:05 in the puzzle and 02:05 in the level HUD.
    byte[] show = new byte[2];
    int w = GameData.getFrameWidth(48);
    int min = time / 60;
    int sec = time % 60;
    for (int i = show.length - 1; i >= 0; i--) {
      show[i] = (byte)(sec % 10);
      sec /= 10;
    }
    if (min >= 10 || y == 0) {
      drawDigit(g, min / 10, x - w, y);
      if (min >= 10)
        min %= 10;
    }
    drawDigit(g, min, x, y);
    GameData.drawFrame(g, 47, 0, x + w, y);
    drawDigit(g, show[0], x + (w + w), y);
    drawDigit(g, show[1], x + w * 3, y);
  }

  private static String formatTime(int totalSeconds) {
    // Only the seconds are zero-padded: 65 gives "1:05".
    int min = totalSeconds / 60;
    int sec = totalSeconds % 60;
    String time = "" + min + ":" + sec;
    if (sec < 10) {
      time = "" + min + ":0" + sec;
    }
    return time;
  }

  private static void drawCell(Graphics g, int cellX, int cellY, int size, byte cellType, byte lit, short index) {
    g.setClip(0, 0, 176, 208);

    // Centre first, then top, bottom, right and left points just outside the cell, used by
    // drawEdge and drawConnector.
    edgePoints[0] = cellX + (size >> 1);
    edgePoints[1] = cellY + (size >> 1);

    edgePoints[2] = cellX + (size >> 1);
    edgePoints[3] = cellY - 1;

    edgePoints[4] = cellX + (size >> 1);
    edgePoints[5] = cellY + size + 1;

    edgePoints[6] = cellX + size + 1;
    edgePoints[7] = cellY + (size >> 1);

    edgePoints[8] = cellX - 1;
    edgePoints[9] = cellY + (size >> 1);

    // The selected cell gets a different background frame.
    if (selectedCell == index) {
      GameData.drawFrame(g, 174, 0, cellX + 2, cellY + 3);
    } else {
      GameData.drawFrame(g, 68, 0, cellX + 2, cellY + 3);
    }

    GameScreen.setScreenClip(g);

    // edges: 0 up, 1 down, 2 right, 3 left
    switch (cellType) {
    case 0:
      drawEdge(g, cellX, cellY, (byte)0, lit);
      drawEdge(g, cellX, cellY, (byte)2, lit);
      break;
    case 1:
      drawEdge(g, cellX, cellY, (byte)1, lit);
      drawEdge(g, cellX, cellY, (byte)2, lit);
      break;
    case 2:
      drawEdge(g, cellX, cellY, (byte)1, lit);
      drawEdge(g, cellX, cellY, (byte)3, lit);
      break;
    case 3:
      drawEdge(g, cellX, cellY, (byte)0, lit);
      drawEdge(g, cellX, cellY, (byte)3, lit);
      break;
    case 4:
      drawEdge(g, cellX, cellY, (byte)0, lit);
      drawEdge(g, cellX, cellY, (byte)1, lit);
      break;
    case 5:
      drawEdge(g, cellX, cellY, (byte)2, lit);
      drawEdge(g, cellX, cellY, (byte)3, lit);
      break;
    default:
      break;
    }

    // A lit left-column cell that opens left gets a connector stub, and a lit right-column cell
    // that opens right likewise; drawConnector draws it only on the planned row.
    if ((index == 0 || index == 3 || index == 6) && isCellLit(index) && opensLeft(index)) {
      drawConnector(g, edgePoints[8], edgePoints[9], index);
    }

    if ((index == 2 || index == 5 || index == 8) && isCellLit(index) && opensRight(index)) {
      drawConnector(g, edgePoints[6], edgePoints[7], index);
    }

    // The label is the number of the key that turns this cell.
    String indexStr = "" + (index + 1);

    GameData.font.drawText(g, indexStr, cellX, cellY, 0);

    g.setClip(0, 0, 176, 208);
  }

  private static void drawConnector(Graphics g, int x, int y, short index) {
    boolean shouldDraw = false;
    int endX = x;

    // Left cells 0, 3 and 6 match rowPlan1 and extend 8 px left; right cells 2, 5 and 8 match
    // rowPlan2 and extend 8 px right.
    switch (index) {
    case 0:
      if (rowPlan1 == 0) {
        shouldDraw = true;
        endX = x - 8;
      }
      break;
    case 2:
      if (rowPlan2 == 0) {
        shouldDraw = true;
        endX = x + 8;
      }
      break;
    case 3:
      if (rowPlan1 == 1) {
        shouldDraw = true;
        endX = x - 8;
      }
      break;
    case 5:
      if (rowPlan2 == 1) {
        shouldDraw = true;
        endX = x + 8;
      }
      break;
    case 6:
      if (rowPlan1 == 2) {
        shouldDraw = true;
        endX = x - 8;
      }
      break;
    case 8:
      if (rowPlan2 == 2) {
        shouldDraw = true;
        endX = x + 8;
      }
      break;
    default:
      shouldDraw = false;
      break;
    }

    if (shouldDraw) {
      g.setColor(6710886);
      g.drawLine(x, y, endX, y);
      g.drawLine(x, y + 2, endX, y + 2);
      g.setColor(13421772);
      g.drawLine(x, y + 1, endX, y + 1);
    }
  }

  private static void drawEdge(Graphics g, int cellX, int cellY, byte edge, byte lit) {
    int drawX = cellX;
    int fromY = cellY;
    int toY = cellY;
    int horizontalFrame = 178;
    int verticalFrame = 177;

    // Lit edges use frames 180 and 179. During a flash with time left, odd flashCounter values
    // switch to 182 and 181, so lit pipes alternate from step to step.
    if (lit > 0) {
      if (flashCounter > 0 && puzzleTime > 0) {
        if (flashCounter % 2 != 0 && flashCounter % 4 != 0) {
          horizontalFrame = 182;
          verticalFrame = 181;
        } else {
          horizontalFrame = 180;
          verticalFrame = 179;
        }
      } else {
        horizontalFrame = 180;
        verticalFrame = 179;
      }
    }

    switch (edge) {
    case 0:
      drawX = edgePoints[0];
      fromY = edgePoints[3];
      toY = edgePoints[1];
      break;
    case 1:
      drawX = edgePoints[0];
      fromY = edgePoints[1];
      toY = edgePoints[5];
      break;
    case 2:
      drawX = edgePoints[0];
      fromY = edgePoints[1];
      toY = edgePoints[1];
      break;
    case 3:
      drawX = edgePoints[8];
      fromY = edgePoints[1];
      toY = edgePoints[1];
      break;
    default:
      break;
    }

    // Edges 2 and 3 have equal start and end rows and use the horizontal frame; edges 0 and 1 use
    // the vertical one.
    if (fromY == toY) {
      GameData.drawFrame(g, horizontalFrame, 0, drawX, fromY);
    } else {
      GameData.drawFrame(g, verticalFrame, 0, drawX, fromY);
    }
    GameScreen.resetScreenClip(g);
  }

  private static void updatePuzzle() {
    // Each frame past the mark moves it on by 1000 ms, so a long stall is worked off at one second
    // per frame.
    if (System.currentTimeMillis() > nextSecondTick) {
      nextSecondTick += 1000L;
      if (levelIndex < 127) {
        if (collected < requiredCollect)
          puzzleTime--;
      } else if (collected < requiredCollect) {
        puzzleTime++;
      }
    }
    // Cells update in index order. A cell may read a neighbour already updated this frame or one
    // still holding last frame's result, so a change can take a few frames to spread.
    for (int i = 0; i < 9; i++) {
      updateCell((short)i);
    }
    // When a level's time reaches 0, flashCounter runs 13 more steps and then finishPuzzle reports
    // a failure.
    if (puzzleTime < 0) {
      puzzleTime = 0;
      return;
    }
    if (puzzleTime == 0 && levelIndex < 127) {
      if (flashCounter > 12) {
        flashCounter = 0;
        finishPuzzle();
        return;
      }
      flashCounter++;
      return;
    }
    // The first solved frame (flashCounter 0) counts one solution. After 13 flash steps, a new
    // layout is generated if more are needed; otherwise a level finishes. Example: with 2
    // required, the first solve brings a new layout and the second ends the puzzle.
    if (checkSolved()) {
      dirtyBoard = true;
      if (flashCounter == 0) collected++;
      if (flashCounter > 12) {
        if (collected < requiredCollect) {
          flashCounter = 0;
          generatePuzzle();
          return;
        }
        if (levelIndex < 127) {
          finishPuzzle();
          return;
        }
      } else {
        flashCounter++;
      }
    }
  }

  private static boolean checkSolved() {
    // The exit cell is the right-column cell on rowPlan2, and it must be lit with an opening to
    // the right. The top row accepts down-right or horizontal, the middle row any right opening,
    // and the bottom row up-right or horizontal.
    if (rowPlan2 == 0) {
      if (isCellLit(2) && (isDownRight(2) || isHorizontal(2))) {
        return true;
      }
    } else if (rowPlan2 == 1) {
      if (isCellLit(5) && opensRight(5)) {
        return true;
      }
    } else if (isCellLit(8) && (isUpRight(8) || isHorizontal(8))) {
      return true;
    }
    return false;
  }

  public static final void setCellLit(int cell) {
    // Counts change only on a real transition, so repeated calls do not skew the per-column
    // totals.
    if (cellStates[cell + 9] == 0) {
      cellStates[cell + 9] = 1;
      if (cell == 0 || cell == 3 || cell == 6) {
        columnCountLeft++;
      }
      if (cell == 1 || cell == 4 || cell == 7) {
        columnCountMiddle++;
      }
      if (cell == 2 || cell == 5 || cell == 8) {
        columnCountRight++;
      }
    }
  }

  public static final void clearCellLit(int cell) {
    if (cellStates[cell + 9] == 1) {
      cellStates[cell + 9] = 0;
      if (cell == 0 || cell == 3 || cell == 6) {
        columnCountLeft--;
      }
      if (cell == 1 || cell == 4 || cell == 7) {
        columnCountMiddle--;
      }
      if (cell == 2 || cell == 5 || cell == 8) {
        columnCountRight--;
      }
    }
  }

  public static final boolean isCellLit(int cell) {
    if (cellStates[cell + 9] == 1) {
      return true;
    }
    return false;
  }

  public static final boolean isUpRight(int cell) {
    if (cellStates[cell] == 0) {
      return true;
    }
    return false;
  }

  public static final boolean isDownRight(int cell) {
    if (cellStates[cell] == 1) {
      return true;
    }
    return false;
  }

  public static final boolean isDownLeft(int cell) {
    if (cellStates[cell] == 2) {
      return true;
    }
    return false;
  }

  public static final boolean isUpLeft(int cell) {
    if (cellStates[cell] == 3) {
      return true;
    }
    return false;
  }

  public static final boolean isHorizontal(int cell) {
    if (cellStates[cell] == 5) {
      return true;
    }
    return false;
  }

  public static final boolean isVertical(int cell) {
    if (cellStates[cell] == 4) {
      return true;
    }
    return false;
  }

  /**
   * The opens* checks group pipe types by the side they reach, matching the edge pairs drawCell
   * draws: up for 0, 3 and 4; down for 1, 2 and 4; right for 0, 1 and 5; left for 2, 3 and 5.
   */
  public static final boolean opensUp(int cell) {
    if (cellStates[cell] != 0 && cellStates[cell] != 3 && cellStates[cell] != 4) {
      return false;
    }
    return true;
  }

  public static final boolean opensDown(int cell) {
    if (cellStates[cell] != 1 && cellStates[cell] != 2 && cellStates[cell] != 4) {
      return false;
    }
    return true;
  }

  public static final boolean opensRight(int cell) {
    if (cellStates[cell] != 0 && cellStates[cell] != 1 && cellStates[cell] != 5) {
      return false;
    }
    return true;
  }

  public static final boolean opensLeft(int cell) {
    if (cellStates[cell] != 3 && cellStates[cell] != 2 && cellStates[cell] != 5) {
      return false;
    }
    return true;
  }

  // whether the pipe reaches into the given column from the entry row
  private static boolean columnConnected(int column) {
    // Column 1 asks whether a lit chain from the entry row reaches the middle column through the
    // left column's shapes. Column 2 needs a lit left cell and a connected column 1, then checks
    // the middle column's shapes. Any other column returns false.
    switch (column) {
    case 1:
      if (rowPlan1 == 0) {
        if (isCellLit(0) && isHorizontal(0)) {
          return true;
        }
        if (isCellLit(0) && isDownLeft(0) && isCellLit(3) && isUpRight(3)) {
          return true;
        }
        if (isCellLit(0) && isDownLeft(0) && isCellLit(3) && opensUp(3) && isCellLit(6) && isUpRight(6)) {
          return true;
        }
        break;
      }
      if (rowPlan1 == 1) {
        if (isCellLit(3) && isHorizontal(3)) {
          return true;
        }
        if (isCellLit(0) && isDownRight(0) && isCellLit(3) && isUpLeft(3)) {
          return true;
        }
        if (isCellLit(3) && isDownLeft(3) && isCellLit(6) && isUpRight(6)) {
          return true;
        }
        break;
      }
      if (isCellLit(6) && isHorizontal(6)) {
        return true;
      }
      if (isCellLit(3) && (isDownRight(3) || isVertical(3)) && isCellLit(6) && isUpLeft(6)) {
        return true;
      }
      break;
    case 2:
      // Each block starts from one left-column cell being lit; the recursive call repeats the
      // column-1 test.
      if (isCellLit(0) && columnConnected(1)) {
        if (isCellLit(1) && isHorizontal(1)) {
          return true;
        }
        if (isCellLit(1) && isDownLeft(1) && isCellLit(4) && isUpRight(4)) {
          return true;
        }
        if (isCellLit(1) && isDownLeft(1) && isCellLit(4) && opensUp(4) && isCellLit(7) && isUpRight(7)) {
          return true;
        }
      }
      if (isCellLit(3) && columnConnected(1)) {
        if (isCellLit(4) && isHorizontal(4)) {
          return true;
        }
        if (isCellLit(1) && isDownRight(1) && isCellLit(4) && isUpLeft(4)) {
          return true;
        }
        if (isCellLit(4) && opensDown(4) && isCellLit(7) && isUpRight(7)) {
          return true;
        }
      }
      if (isCellLit(6) && columnConnected(1)) {
        if (isCellLit(7) && isHorizontal(7)) {
          return true;
        }
        if ((isCellLit(4) && isDownRight(4) || isCellLit(4) && isVertical(4)) && isCellLit(7) && isUpLeft(7)) {
          return true;
        }
      }
      break;
    default:
      break;
    }
    return false;
  }

  private static void updateCell(short index) {
    // Each case lights the cell when a lit neighbour opens toward it and the cell opens back, or,
    // for a left-column cell, when it sits on the entry row and opens left. Otherwise the cell is
    // cleared.
    switch (index) {
    case 0:
      if (isCellLit(3) && opensUp(3)) {
        if (!isDownRight(0) && !isDownLeft(0) && !isVertical(0)) {
          clearCellLit(0);
          return;
        }
        setCellLit(0);
        return;
      }
      if (rowPlan1 == 0) {
        if (opensLeft(0)) {
          setCellLit(0);
          return;
        }
        clearCellLit(0);
        return;
      }
      clearCellLit(0);
      return;
    case 1:
      if (isCellLit(0) && (isDownRight(0) || isHorizontal(0))) {
        if (opensLeft(1) && columnConnected(1)) {
          setCellLit(1);
        } else {
          clearCellLit(1);
        }
      } else if (isCellLit(4) && opensUp(4)) {
        if (opensDown(1) && columnConnected(1)) {
          setCellLit(1);
        } else {
          clearCellLit(1);
        }
      } else {
        clearCellLit(1);
      }
      // Middle cells 1, 4 and 7 are unlit whenever column 1 is not connected, even if a neighbour
      // feeds them. Example: with entry row 0 and cells 0 and 1 both horizontal, both light, since
      // a lit horizontal cell 0 connects column 1.
      if (!columnConnected(1)) {
        clearCellLit(1);
        return;
      }
      break;
    case 2:
      if (isCellLit(1) && opensRight(1)) {
        if (opensLeft(2) && columnConnected(2)) {
          setCellLit(2);
          return;
        }
        clearCellLit(2);
        return;
      }
      if (isCellLit(5) && opensUp(5)) {
        if (opensDown(2) && columnConnected(2)) {
          setCellLit(2);
          return;
        }
        clearCellLit(2);
        return;
      }
      clearCellLit(2);
      return;
    case 3:
      if (isCellLit(6) && opensUp(6)) {
        if (opensDown(3)) {
          setCellLit(3);
          return;
        }
        clearCellLit(3);
        return;
      }
      if (isCellLit(0) && isDownLeft(0) && rowPlan1 == 0) {
        if (opensUp(3)) {
          setCellLit(3);
          return;
        }
        clearCellLit(3);
        return;
      }
      if (rowPlan1 == 1) {
        if (opensLeft(3)) {
          setCellLit(3);
          return;
        }
        clearCellLit(3);
        return;
      }
      clearCellLit(3);
      return;
    case 4:
      if (isCellLit(3) && opensRight(3)) {
        if (opensLeft(4) && columnConnected(1)) {
          setCellLit(4);
        } else {
          clearCellLit(4);
        }
      } else if (isCellLit(7) && opensUp(7)) {
        if (opensDown(4) && columnConnected(1)) {
          setCellLit(4);
        } else {
          clearCellLit(4);
        }
      } else if (isCellLit(0) && isCellLit(1) && isDownLeft(1)) {
        if (opensUp(4) && columnConnected(1)) {
          setCellLit(4);
        } else {
          clearCellLit(4);
        }
      } else {
        clearCellLit(4);
      }
      if (!columnConnected(1)) {
        clearCellLit(4);
        return;
      }
      break;
    case 5:
      if (isCellLit(4) && opensRight(4)) {
        if (opensLeft(5) && columnConnected(2)) {
          setCellLit(5);
          return;
        }
        clearCellLit(5);
        return;
      }
      if (isCellLit(8) && opensUp(8)) {
        if (opensDown(5) && columnConnected(2)) {
          setCellLit(5);
          return;
        }
        clearCellLit(5);
        return;
      }
      if (isCellLit(2) && opensDown(2)) {
        if (opensUp(5) && columnConnected(2)) {
          setCellLit(5);
          return;
        }
        clearCellLit(5);
        return;
      }
      clearCellLit(5);
      return;
    case 6:
      if (isCellLit(0) && isDownLeft(0) && isCellLit(3) && isVertical(3)) {
        if (opensUp(6)) {
          setCellLit(6);
          return;
        }
        clearCellLit(6);
        return;
      }
      if (rowPlan1 == 1) {
        if (isCellLit(3) && isDownLeft(3) && opensUp(6)) {
          setCellLit(6);
          return;
        }
        clearCellLit(6);
        return;
      }
      if (rowPlan1 == 2) {
        if (opensLeft(6)) {
          setCellLit(6);
          return;
        }
        clearCellLit(6);
        return;
      }
      clearCellLit(6);
      return;
    case 7:
      if (isCellLit(6) && (isUpRight(6) || isHorizontal(6))) {
        if (opensLeft(7) && columnConnected(1)) {
          setCellLit(7);
        } else {
          clearCellLit(7);
        }
      } else if (isCellLit(4) && opensDown(4)) {
        if (opensUp(7) && columnConnected(1)) {
          setCellLit(7);
        } else {
          clearCellLit(7);
        }
      } else {
        clearCellLit(7);
      }
      if (!columnConnected(1)) {
        clearCellLit(7);
        return;
      }
      break;
    case 8:
      if (isCellLit(7) && opensRight(7)) {
        if (opensLeft(8) && columnConnected(2)) {
          setCellLit(8);
          return;
        }
        clearCellLit(8);
        return;
      }
      if (isCellLit(5) && opensDown(5)) {
        if (opensUp(8) && columnConnected(2)) {
          setCellLit(8);
          return;
        }
        clearCellLit(8);
        return;
      }
      clearCellLit(8);
      break;
    default:
      break;
    }
  }

  public static final void handleDialogAction(int action) {
    // Dialog action codes: 5 and 10 add a door key, 8 and 12 a red card, and 11 a blue card. 9
    // unlocks the map, 6 requests the puzzle, and 7 and 14 end the level with phase 1. 13 and 15
    // start a 7-minute and a 5-minute deadline. Codes 2 to 4 do nothing.
    switch (action) {
    case 0:
      // keysPressed is overwritten with a fixed value before the dialog closes.
      GameScreen.keysPressed = 1717986918;
      GameData.closeDialog();
      return;
    case 1:
      GameData.closeDialog();
      break;
    case 2:
    case 3:
    case 4:
      break;
    case 5:
    case 10:
      doorKeys++;
      GameData.resetSlot(3, false);
      GameData.closeDialog();
      return;
    case 6:
      flags |= flagBit8;
      puzzleRequested = true;
      GameData.closeDialog();
      return;
    case 7:
    case 14:
      GameData.closeDialog();
      levelActive = false;
      phase = 1;
      return;
    case 8:
      redCards++;
      GameData.closeDialog();
      return;
    case 9:
      GameData.closeDialog();
      mapUnlocked = true;
      return;
    case 11:
      GameData.closeDialog();
      blueCards++;
      return;
    case 12:
      GameData.closeDialog();
      redCards++;
      return;
    case 13:
      GameScreen.keysPressed = 1717986918;
      GameData.closeDialog();
      timeLimit = System.currentTimeMillis() + 420000L;
      return;
    case 15:
      GameScreen.keysPressed = 1717986918;
      GameData.closeDialog();
      timeLimit = System.currentTimeMillis() + 300000L;
    default:
      return;
    }
  }

  private static void updateQuest() {
    // Step 0 arms a 256-frame delay, and step 1 counts it down and offers the level's first quest
    // dialog. Step 2 waits for both objective flags and arms 160 frames, and step 3 counts down
    // and offers the second dialog.
    switch (questStep) {
    case 0:
      questStep++;
      questTimer = 256;
      return;
    case 1:
      // questStep advances even when the level has no first dialog (-1).
      if (--questTimer == 0) {
        questStep++;
        if (questIds[levelIndex << 1] != -1) {
          questPending = true;
          questId = questIds[levelIndex << 1];
          return;
        }
      }
      break;
    case 2:
      if ((flags & (flagBit1 | flagBit2)) == (flagBit1 | flagBit2)) {
        questStep++;
        questTimer = 160;
        return;
      }
      // falls through
    case 3:
      if (--questTimer == 0) {
        questStep++;
        if (questIds[(levelIndex << 1) + 1] != -1) {
          questPending = true;
          questId = questIds[(levelIndex << 1) + 1];
        }
      }
      break;
    default:
      break;
    }
  }

  public static final void drawCurtain(Graphics g) {
    GameScreen.resetScreenClip(g);
    // Eight 16-px columns start at -32768, which is -128 px in 8.8 fixed point, and each grows by
    // its own random speed per call. A column at speed 256 grows 1 px per call and appears after
    // 144 calls, once its height passes the 16 px drawn above the screen.
    if (snowY == null) {
      snowY = new int[8];
      snowSpeed = new short[8];
      for (int i = 0; i < 8; i++) {
        snowY[i] = -32768;
        snowSpeed[i] = (short)GameData.randomRange(192, 768);
      }
    }
    g.setColor(1607401472);
    for (int i = 0; i < 8; i++) {
      snowY[i] += snowSpeed[i];
      g.fillRoundRect(i << 4, -16, 16, snowY[i] >> 8, 8, 8);
    }
  }

  public static final void showPopup(byte id) {
    // Anchors a popup that lasts 48 paints to the player.
    popupTimer = 48;
    popupText = id;
    popupTarget = actorPlayer;
  }

  public static final void loadRequirements() {
    requiredCount = (byte)requiredTable[levelIndex].length;
    // Unused slots stay at -1, which isRequirementMet treats as met.
    requiredC = -1;
    requiredB = -1;
    requiredA = -1;
    if (requiredCount != 0) {
      if (requiredCount >= 1) {
        requiredA = requiredTable[levelIndex][0];
      }
      if (requiredCount >= 2) {
        requiredB = requiredTable[levelIndex][1];
      }
      if (requiredCount == 3) {
        requiredC = requiredTable[levelIndex][2];
      }
    }
  }

  public static final byte computeRating() {
    // Starts at 70. Requirement A raises it to 80, and B and C add 10 each, with unused slots
    // counting as met. Example: level 0 lists only code 7, so 2 kills give 100 and fewer give 90.
    byte rating = 70;
    if (isRequirementMet(requiredA)) rating = 80;
    if (isRequirementMet(requiredB)) {
      rating += 10;
    }
    if (isRequirementMet(requiredC)) rating += 10;
    return rating;
  }

  public static final boolean isRequirementMet(byte requirement) {
    // Each code compares one per-level counter with a threshold; unknown codes, including -1,
    // return true.
    switch (requirement) {
    case 0:
      if (alarmsRaised == 0) return true;
      return false;
    case 1:
      if (hitsTaken == 0) return true;
      return false;
    case 2:
      if (clipsFound >= 5) return true;
      return false;
    case 3:
      if (medikitsFound >= 5) return true;
      return false;
    case 4:
      if (upgradesFound != 0) return true;
      return false;
    case 5:
      if (enemiesKilled >= 10) return true;
      return false;
    case 6:
      if (grenadePacksFound >= 5) return true;
      return false;
    case 7:
      if (enemiesKilled >= 2) return true;
      return false;
    case 8:
      if (clipsFound >= 3) return true;
      return false;
    case 9:
      if (grenadePacksFound >= 2) return true;
      return false;
    case 10:
      if (grenadePacksFound >= 3) return true;
      return false;
    case 11:
      if (enemiesKilled >= 7) return true;
      return false;
    case 12:
      if (medikitsFound >= 3) return true;
      return false;
    case 13:
      if (enemiesKilled >= 5) return true;
      return false;
    case 14:
      if (enemiesKilled >= 6) return true;
      return false;
    case 15:
      if (grenadePacksFound >= 1) return true;
      return false;
    case 16:
      if (clipsFound >= 1) return true;
      return false;
    case 17:
      if (clipsFound >= 2) return true;
      return false;
    case 18:
      if (clipsFound >= 4) return true;
      return false;
    case 19:
      if (medikitsFound >= 1) return true;
      return false;
    case 20:
      if (medikitsFound >= 4) return true;
      return false;
    case 21:
      if (enemiesKilled >= 12) return true;
      return false;
    default:
      return true;
    }
  }

  public static final String describeRequirement(byte requirement) {
    // Each line is the counter's text, a "|" divider, one of two marker characters chosen by
    // isRequirementMet, and, for counted codes, a progress ratio against the same threshold.
    switch (requirement) {
    case 0:
      return GameData.texts[124] + "|" + (isRequirementMet(requirement) ? "{" : "}");
    case 1:
      return GameData.texts[130] + "|" + (isRequirementMet(requirement) ? "{" : "}");
    case 2:
      return GameData.texts[125] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(clipsFound, 5);
    case 3:
      return GameData.texts[126] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(medikitsFound, 5);
    case 4:
      return GameData.texts[129] + "|" + (isRequirementMet(requirement) ? "{" : "}");
    case 5:
      return GameData.texts[131] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(enemiesKilled, 10);
    case 6:
      return GameData.texts[127] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(grenadePacksFound, 5);
    case 7:
      return GameData.texts[131] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(enemiesKilled, 2);
    case 8:
      return GameData.texts[125] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(clipsFound, 3);
    case 9:
      return GameData.texts[127] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(grenadePacksFound, 2);
    case 10:
      return GameData.texts[127] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(grenadePacksFound, 3);
    case 11:
      return GameData.texts[131] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(enemiesKilled, 7);
    case 12:
      return GameData.texts[126] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(medikitsFound, 3);
    case 13:
      return GameData.texts[131] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(enemiesKilled, 5);
    case 14:
      return GameData.texts[131] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(enemiesKilled, 6);
    case 15:
      return GameData.texts[127] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(grenadePacksFound, 1);
    case 16:
      return GameData.texts[125] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(clipsFound, 1);
    case 17:
      return GameData.texts[125] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(clipsFound, 2);
    case 18:
      return GameData.texts[125] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(clipsFound, 4);
    case 19:
      return GameData.texts[126] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(medikitsFound, 1);
    case 20:
      return GameData.texts[126] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(medikitsFound, 4);
    case 21:
      return GameData.texts[131] + "|" + (isRequirementMet(requirement) ? "{" : "}") + " " + formatRatio(enemiesKilled, 12);
    default:
      return "";
    }
  }

  public static final String formatRatio(int value, int max) {
    // Caps the shown count at the maximum: 7 of 5 shows as 5/5.
    if (value > max) return Integer.toString(max) + "/" + Integer.toString(max);
    else return Integer.toString(value) + "/" + Integer.toString(max);
  }
}
