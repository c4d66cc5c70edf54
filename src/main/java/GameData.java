/*
 * Loads and holds the game's shared resources and front-end state as static data: text lines, a
 * resource index that maps names to byte ranges spread across numbered bin files, images with
 * per-frame clipping tables, a digit strip, a bitmap font and audio players, plus a saved-progress
 * record. initGame runs the loading steps in a fixed order and releaseAll drops them again. The
 * rest draws and drives the on-screen UI: wrapped-text dialogs with scroll arrows and soft-key
 * labels, sliding status slots, a pause panel and a table-driven menu whose pages and actions come
 * from menuTable. Resource reads share one set of stream fields, so they cannot interleave.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameData {
  /**
   * Text lines by number, 139 entries read from the tx resource; several are rewrapped with '|'
   * line breaks during initGame.
   */
  public static String[] texts;

  /**
   * Size in bytes of each numbered bin file; a resource that runs past this many bytes continues
   * at offset 0 of the next bin.
   */
  private static int binSize;

  private static int resourceCount;

  /**
   * Parallel arrays indexed by resource number, filled by openResourceIndex: byte length, bin file
   * number and start offset within that bin.
   */
  private static int[] resourceSizes;

  private static int[] resourceBinIds;

  private static int[] resourceOffsets;

  private static String[] resourceNames;

  /**
   * Read cursor shared by openResource and readResource: the open bin stream, the position reached
   * in it and which bin file it is.
   */
  private static InputStream binStream;

  private static int binPos;

  private static int resourceIndex;

  private static int binIndex;

  public static boolean bonusUnlocked = false;

  public static boolean hasProgress = false;

  /**
   * musicOff and hintsOn hold 0 or 1; the menu flips them with 1 - value and also adds them to 96
   * to pick a state text.
   */
  public static int musicOff = 0;

  public static int level = 0;

  public static int hintsOn = 0;

  /**
   * Highest level index reached; loadRecord copies it into GameMain.levelIndex, and enterMenu(10)
   * offers levels 0 up to this value.
   */
  public static byte savedValue = 0;

  /**
   * One percentage byte for each of 13 levels, stored in record bytes 20 to 32 and shown on the
   * level-select page.
   */
  public static byte[] levelRatings;

  public static Random random = new Random();

  /**
   * Image names by slot index; frameData and frameTables refer to these indices. A leading '*'
   * marks a slot that loadImage never fills, while '_' and ':' are stripped to form the file name,
   * so '_bruceur' loads 'bruceur.png'. Direction sets such as bruceu to bruced fill five
   * consecutive slots that drawFrame picks from by direction.
   */
  private static final String[] imageNames = { "shadow", "pickups", "faces",
    "subgame1", "subgame2", "subgame3", "hostages", "van2", "bruceu",
    "_bruceur", "brucer", "_brucedr", "bruced", "*brucedl", "*brucel",
    "*bruceul", "legsu", "_legsur", "legsr", "_legsdr", "legsd", "*legsdl",
    "*legsl", "*legsul", "door", "enemyu", "_enemyur", "enemyr", "_enemydr",
    "enemyd", "*spare", "*spare", "*spare", ":fxu", "_fxur", ":fxr", "_fxdr",
    ":fxd", "*fxdl", "*fxl", "*fxul", "title", "titlehi", "pictures",
    "props", "bdie", "liftdoor", "edie","carpet01","floor01",
    "floor02","floor03","outside","tops01","tops02","walls01","walls03",
    "walls04","shelves","concretefloor","concretefloor2","garageexit","van",
    "lobby01","toilet","scenery","office","lift", "construct"};

  public static final int NAME_COUNT;

  /**
   * Per-slot image cache: the decoded image, its width, the flag it was loaded with, and whether
   * releaseImage must keep it.
   */
  public static Image[] images;

  public static int[] imageWidths;

  public static byte[] imageFlags;

  public static boolean[] imageLocked;

  /**
   * Two bytes per frame id: the first image slot of the frame's set and the record number inside
   * that slot's frame table.
   */
  public static byte[] frameData;

  /**
   * Per image slot, a table of 6-byte frame records: x and y of the frame inside the image, width,
   * height, and the origin point placed at the draw position.
   */
  public static byte[][] frameTables;

  /**
   * Scratch values of the last decoded frame record, overwritten by drawFrame, getFrameWidth and
   * getFrameHeight.
   */
  private static byte frameDx;

  private static byte frameDy;

  private static byte frameW;

  private static byte frameH;

  private static byte frameOriginX;

  private static byte frameOriginY;

  private static byte frameIndex;

  private static int frameOffset;

  private static int drawX;

  private static int drawY;

  /**
   * Lookup table for the CRC-32 carried by PNG chunks, built by buildCrcTable before any PNG is
   * patched.
   */
  private static int[] crcTable;

  /**
   * Bytes of the PNG being loaded; validatePng stores the palette chunk's data offset, length and
   * entry count in the fields below for setPaletteEntry and fixPngCrc.
   */
  private static byte[] pngData;

  private static int pngChunkOffset;

  private static int pngChunkLength;

  private static int paletteSize;

  /**
   * Vertical strip of 11 equal cells; cell d holds digit d, and digitHeight is one cell's height.
   */
  private static Image numberImage;

  private static int digitWidth;

  private static int digitHeight;

  /**
   * One Player per musicFiles entry; an entry stays null when creating it failed.
   */
  public static Player[] players;

  /**
   * Playback queue: currentMusic is the track last started, nextMusic the one to start once it
   * stops, and queuedMusic one more behind; -1 marks an empty place.
   */
  public static int currentMusic;

  public static int nextMusic;

  public static int queuedMusic;

  /**
   * Two bytes per musicFiles entry: player type (0 MIDI, 1 WAV) and the level passed to
   * VolumeControl. Entry 4 reads bytes 8 and 9, type 1 and level 60.
   */
  public static byte[] musicSettings = { 0, 20, 0, 50, 0, 50, 0, 50, 1, 60, 0,
    50, 0, 60 };

  public static final String[] musicFiles = { "title.mid", "pistol.mid",
    "explosion.mid", "item.mid", "4.wav", "move.mid", "open.mid" };

  /**
   * Wrapped text of the open dialog; null means no dialog, and showDialog does nothing while it is
   * set.
   */
  public static String dialogText = null;

  public static int dialogWidth;

  public static int dialogHeight;

  public static int dialogX;

  public static int dialogY;

  /**
   * Vertical text offset in pixels, 0 or negative; scrollDialog moves it by lineHeight.
   */
  public static int textScroll = 0;

  /**
   * Horizontal text indent, and the 36-pixel column reserved for an icon (0 when the dialog has
   * none).
   */
  public static int textOffset;

  public static int iconOffset;

  /**
   * When set, the dialog closes itself after counting past scrollLimit frames, and soft-key labels
   * and arrows are not drawn.
   */
  public static boolean dialogActive;

  public static Image fontImage;

  public static BitmapFont font;

  /**
   * Text index of the dialog title and frame id of its icon, both -1 when the quest row has none.
   */
  public static int titleIndex;

  public static int iconIndex;

  public static int scrollCounter;

  public static int scrollLimit;

  /**
   * Indices into GameMain.actionLabels for the two soft keys, -1 when a key does nothing.
   */
  public static int leftAction;

  public static int rightAction;

  public static boolean dialogCanUp;

  public static boolean dialogCanDown;

  /**
   * Font line height plus 2, the step used by scrollDialog.
   */
  private static int lineHeight;

  /**
   * Status slot arrays, 7 entries each from initSlots: position, state (0 sliding in, 3 shown, 1
   * sliding out, 4 hidden, 2 blinking before sliding out), frame timer, icon, shown value and
   * slide speed.
   */
  public static int[] slotX;

  public static int[] slotY;

  public static int[] slotState;

  public static int[] slotTimer;

  public static int[] slotIcon;

  public static int[] slotValue;

  public static int[] slotSpeedArr;

  public static String menuText;

  /**
   * menuId is the current menuTable row; menuKind and menuStyle copy its first two entries and
   * itemCount is the number of (text, target) pairs after them.
   */
  public static int menuId;

  public static int menuKind;

  public static int menuStyle;

  public static int itemCount;

  public static int menuTextX;

  public static int menuTextY;

  public static int boxX;

  public static int boxY;

  public static int boxWidth;

  public static int boxHeight;

  /**
   * Pixel scroll of a style-201 page, 0 or negative.
   */
  public static int scrollOffset;

  public static int rowHeight;

  /**
   * Array index of the selected pair's target inside the menuTable row (3 for the first pair), and
   * the pair number itself; both are -1 on text pages.
   */
  public static int selectedItem;

  public static int selectedIndex;

  /**
   * Count of pages entered through activateItem; the back key only acts while it is above 0, or on
   * page 8.
   */
  public static int menuDepth;

  public static boolean menuCanUp;

  public static boolean menuCanDown;

  /**
   * Menu pages. Each row is a title text index, a style (200 picks one item at a time with left
   * and right, 201 shows scrolling text) and then (text index, target) pairs. A target below 100
   * is another row, 100 to 199 an action for runMenuAction; on style 201 rows the third entry is
   * the text shown. Row 10 is rebuilt by enterMenu.
   */
  public static final int[][] menuTable = {
    { 51, 200, 49, 102, 56, 2, 93, 4, 89, 3, 50, 103 },
    { 51, 200, 52, 10, 49, 102, 56, 2, 93, 4, 89, 3, 50, 103 },
    { 56, 200, 91, 109 }, { 89, 201, 90 }, { 93, 201, 94 }, { 91, 201, 91 },
    { 92, 201, 92 }, { 95, 200, 52, 108, 56, 2, 50, 103 },
    { 1000, 200, 1000, 112 },
    { 95, 200, 52, 108, 56, 2, 50, 103, 110, 113 },
    { 52, 200, 1001, 111 },
    { 51, 200, 52, 10, 49, 102, 128, 114, 56, 2, 93, 4, 89, 3, 50, 103 },
    { 51, 200, 49, 102, 128, 114, 56, 2, 93, 4, 89, 3, 50, 103 } };

  private static int panelX;

  private static int panelY;

  /**
   * Frame counter shared by all slots for the blink of state 2.
   */
  private static int blinkCounter;

  static {
    NAME_COUNT = imageNames.length;

    }

  /**
   * Steps run in dependency order: texts first, the resource index before any readResource,
   * resetState before loadRecord because loadRecord copies into levelRatings, and loadRecord
   * before saveRecord so stored values are written back or a first record is created. Wrapping
   * waits until the font exists. Each finished step bumps GameMain.introTarget.
   */
  public static final void initGame() {
    System.out.println("init");
    applyBuildTexts();
    GameMain.introTarget++;
    openResourceIndex("/res-head.bin");
    GameMain.introTarget++;
    loadFont();
    GameMain.introTarget++;
    TileMap.loadObjTable();
    resetState();
    GameMain.introTarget++;
    loadRecord();
    GameMain.introTarget++;
    saveRecord();
    GameMain.introTarget++;
    loadNumbers();
    GameMain.introTarget++;
    loadGraphics();
    GameMain.introTarget++;
    loadMusic();
    // Texts 0 to 47 are rewrapped to 88 pixels, and texts 132 and 122 to the widths drawPanel
    // draws them at.
    for (int i = 0; i < 48; i++) {
      texts[i] = wrapText(texts[i], font, 88);
    }
    texts[132] = wrapText(texts[132], font, 68);
    texts[122] = wrapText(texts[122], font, 80);
  }

  /**
   * After this, initGame has to run again before images, the index, audio or digits are used.
   */
  public static final void releaseAll() {
    freeImages();
    clearResourceIndex();
    freeMusic();
    freeNumbers();
  }

  /**
   * Loads all texts, then appends to text 90 a 'v', the MIDlet-Version application property and
   * three '|' breaks, and turns every '5' in text 9 into '7'.
   */
  public static final void applyBuildTexts() {
    loadStrings("tx");
    StringBuffer buf = new StringBuffer();
    texts[90] = buf.append(texts[90]).append(
      "v").append(GameScreen.midlet.getAppProperty("MIDlet-Version")).append(
      "|||").toString();
    System.out.println("red text");
    buf = new StringBuffer(texts[9]);
    for (int i = 0; i < buf.length(); i++) {
      char ch = texts[9].charAt(i);
      if (ch == '5')
        buf.setCharAt(i, '7');
    }
    texts[9] = buf.toString();
  }

  /**
   * Reads exactly 139 CR LF terminated lines from the named class-path resource. Returns false
   * when it is missing or a read fails, leaving texts as a fresh array holding only the lines read
   * so far.
   */
  private static boolean loadStrings(String name) {
    texts = new String[139];
    InputStream is = null;
    try {
      if ((is = name.getClass().getResourceAsStream(
        new StringBuffer().append("/").append(name).toString())) == null)
        return false;
      for (int i = 0; i < 139; i++)
        texts[i] = readLine(is);
      is.close();
      System.gc();
    } catch (Exception e) {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ioe) {
          /* empty */
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Collects bytes up to a carriage return (13) as chars, one byte per char, then skips one more
   * byte, the line feed of a CR LF pair; "go\r\n" gives "go".
   */
  public static final String readLine(InputStream is) throws Exception {
    int read = 0;
    String s = "";
    do {
      read = is.read();
      if (read != 13) {
        s = new StringBuffer().append(s).append((char) read).toString();
      }
    } while (read != 13);
    is.skip(1L);
    return s;
  }

  /**
   * Inserts '|' line breaks so each line measures under width in the given font. From lineStart it
   * scans ahead: at each space it remembers the position as lastBreak until the text so far is too
   * wide, then turns lastBreak into '|'; an existing '|' that fits ends the line early. A '|' is
   * appended before and after scanning, so with room for "aa bb" only, "aa bb cc" becomes "aa
   * bb|cc||".
   */
  public static final String wrapText(String text, BitmapFont font, int width) {
    int lastBreak = 0;
    int pos = 0;
    StringBuffer oldText = new StringBuffer(text);
    oldText.append('|');
    for (int lineStart = 0; lineStart < oldText.length(); lineStart = lastBreak) {
      while (true) {
        // Inside a word only an existing break that fits can end the line.
        if (pos < oldText.length() && oldText.charAt(pos) != ' ') {
          if (oldText.charAt(pos) == '|'
            && font.measureSubstring(oldText.toString(), lineStart, pos
              - lineStart) < width) {
            lastBreak = pos;
            break;
          }
        } else {
          // At a space or past the end: stop when the line is too wide or the text is used up,
          // breaking at the last space that still fitted.
          if (font.measureSubstring(oldText.toString(), lineStart, pos
            - lineStart) >= width
            || pos >= oldText.length()) {
            oldText.setCharAt(lastBreak, '|');
            break;
          }
          lastBreak = pos;
        }
        pos++;
      }
      // The next line starts just after the break character.
      lastBreak++;
      pos = lastBreak;
    }
    oldText.append('|');
    return oldText.toString();
  }

  /**
   * Same line format as readLine but over a byte array from pos; callers advance pos by the length
   * plus 2 to pass the CR LF.
   */
  public static final String readLineAt(byte[] s, int pos) {
    StringBuffer buf = new StringBuffer("");
    while (s[pos] != 13)
      buf.append((char) s[pos++]);
    return buf.toString();
  }

  /**
   * The header resource holds CR LF terminated decimal lines: the bin size, the entry count, then
   * per entry its name, byte length, bin number and offset. Exceptions are ignored, and a missing
   * header leaves the previous arrays in place.
   */
  public static final void openResourceIndex(String name) {
    try {
      InputStream is;
      if ((is = GameScreen.midlet.getClass().getResourceAsStream(
        name)) != null) {
        int i = 0;
        binSize = readInt(is);
        resourceCount = readInt(is);
        resourceNames = new String[resourceCount];
        resourceSizes = new int[resourceCount];
        resourceBinIds = new int[resourceCount];
        resourceOffsets = new int[resourceCount];
        for (i = 0; i < resourceCount; i++) {
          resourceNames[i] = readLine(is);
          resourceSizes[i] = readInt(is);
          resourceBinIds[i] = readInt(is);
          resourceOffsets[i] = readInt(is);
        }
        is.close();
      }
      System.gc();
    } catch (Exception e) {
      /* empty */
    }
  }

  public static final void clearResourceIndex() {
    resourceNames = null;
    resourceSizes = null;
    resourceBinIds = null;
    resourceOffsets = null;
  }

  /**
   * Parses ASCII digits up to a CR, then consumes the line feed: "250\r\n" gives ((2*10)+5)*10+0 =
   * 250.
   */
  private static int readInt(InputStream is) throws Exception {
    int value = 0;
    int read = 0;
    do {
      read = is.read();
      if (read != 13)
        value = value * 10 + read - 48;
    } while (read != 13);
    is.read();
    return value;
  }

  /**
   * Linear search by exact name; -1 when absent.
   */
  private static int findResourceIndex(String name) {
    int i;
    for (i = 0; i < resourceCount; i++) {
      if (resourceNames[i] != null && name.equals(resourceNames[i]))
        return i;
    }
    return -1;
  }

  /**
   * Returns the whole resource as one array, following it across bin files. The first chunk is
   * limited to what is left in the current bin; when a chunk is used up and bytes remain, the next
   * numbered bin is opened from its start. With bin size 1000, offset 900 and length 250 it reads
   * 100 bytes from one bin and 150 from the next. On an exception it returns buf as it stands,
   * which is null when openResource throws, as for an unknown name.
   */
  public static final byte[] readResource(String name) {
    byte[] buf = null;
    try {
      buf = new byte[openResource(name)];
      int remaining = buf.length;
      int chunk = remaining <= binSize - binPos ? remaining : binSize - binPos;
      int offset = 0;
      do {
        // read may return fewer bytes than asked, so the loop carries on with the rest of the
        // chunk.
        int read = binStream.read(buf, offset, chunk);
        offset += read;
        chunk -= read;
        remaining -= read;
        if (chunk <= 0) {
          // The current bin is closed at every chunk end, including the last one.
          closeBinStream();
          // The resource continues in the next bin file
          if (remaining > 0) {
            binIndex++;
            binStream = GameScreen.midlet.getClass()
              .getResourceAsStream(
                new StringBuffer().append("/bin").append(binIndex)
                  .toString());
            binPos = 0;
            chunk = remaining < binSize ? remaining : binSize;
          } else
            return buf;
        }
      } while (true);
    } catch (Exception e) {
      return buf;
    }
  }

  /**
   * Opens the bin holding the named resource and skips byte by byte to its offset, leaving
   * binStream, binPos and binIndex set for readResource. Returns the resource length; the caller
   * reads from binStream and closes it.
   */
  public static final int openResource(String name) throws Exception {
    resourceIndex = findResourceIndex(name);
    binStream = GameScreen.midlet.getClass().getResourceAsStream(
      new StringBuffer().append("/bin").append(
        resourceBinIds[resourceIndex]).toString());
    binIndex = resourceBinIds[resourceIndex];
    if (binStream != null) {
      for (int i = 0; i < resourceOffsets[resourceIndex]; i++)
        binStream.read();
      binPos = resourceOffsets[resourceIndex];
    }
    return resourceSizes[resourceIndex];
  }

  public static final void closeBinStream() throws Exception {
    if (binStream != null) {
      binStream.close();
      binStream = null;
    }
    System.gc();
  }

  /**
   * Defaults used before any record exists; levelRatings is reallocated here, so this must run
   * before loadRecord.
   */
  public static final void resetState() {
    GameMain.bestMinutes = 1;
    GameMain.bestSeconds = 30;
    bonusUnlocked = false;
    hasProgress = false;
    savedValue = 0;
    musicOff = 0;
    level = 0;
    hintsOn = 1;
    GameMain.levelIndex = 0;
    levelRatings = new byte[13];
  }

  /**
   * Reads record 1 of the fixed record store, creating the store if missing. The 33 bytes hold: 0
   * progress flag, 1 music off, 2 level, 3 hints, 4-5 GameMain.flags, 6 saved level, 7-9 attack
   * power, armor and grenades, 10-11 ammo, 12 lives, 13 pass, 14-15 card counts, 16 event flag, 17
   * bonus, 18-19 best time, 20-32 level ratings. With no records the defaults stay; false when
   * opening or reading fails.
   */
  public static final boolean loadRecord() {
    int recordCount = 0;
    RecordStore rs = null;
    byte[] data = new byte[33];
    try {
      rs = RecordStore.openRecordStore("-DM-DieHard-", true);
      recordCount = rs.getNumRecords();
    } catch (Exception e) {
      return false;
    }
    if (recordCount != 0) {
      try {
        rs.getRecord(1, data, 0);
      } catch (Exception e) {
        return false;
      }
      hasProgress = data[0] == 1;
      musicOff = data[1];
      level = data[2];
      hintsOn = data[3];
      // Two-byte fields are big-endian; masking with 0xff stops a negative low byte from
      // sign-extending over the high byte, so bytes 1 and 44 give 300.
      GameMain.flags = (short) ((data[4] & 0xff) << 8 | data[5] & 0xff);
      GameMain.levelIndex = savedValue = data[6];
      GameMain.attackPower = data[7];
      GameMain.armor = data[8];
      GameMain.grenades = data[9];
      GameMain.ammo = (short) ((data[10] & 0xff) << 8 | data[11] & 0xff);
      GameMain.lives = data[12];
      GameMain.hasPass = data[13] != 0;
      GameMain.blueCards = data[14];
      GameMain.redCards = data[15];
      GameMain.gameEventDone = data[16] != 0;
      bonusUnlocked = data[17] != 0;
      bonusUnlocked = false;
      GameMain.bestMinutes = data[18];
      GameMain.bestSeconds = data[19];
      System.arraycopy(data, 20, levelRatings, 0, levelRatings.length);
    }
    try {
      if (rs != null)
        rs.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Writes the same 33-byte layout that loadRecord reads. Record 1 is replaced when the store
   * holds exactly one record, otherwise a new record is added; ammo 300 is stored as bytes 1 and
   * 44.
   */
  public static final boolean saveRecord() {
    byte[] data = new byte[33];
    data[0] = hasProgress ? (byte) 1 : (byte) 0;
    data[1] = (byte) musicOff;
    data[2] = (byte) level;
    data[3] = (byte) hintsOn;
    data[4] = (byte) (GameMain.flags >> 8 & 0xff);
    data[5] = (byte) (GameMain.flags & 0xff);
    data[6] = savedValue;
    data[7] = GameMain.attackPower;
    data[8] = GameMain.armor;
    data[9] = GameMain.grenades;
    data[10] = (byte) (GameMain.ammo >> 8 & 0xff);
    data[11] = (byte) (GameMain.ammo & 0xff);
    data[12] = GameMain.lives;
    data[13] = GameMain.hasPass ? (byte) 1 : (byte) 0;
    data[14] = GameMain.blueCards;
    data[15] = GameMain.redCards;
    data[16] = GameMain.gameEventDone ? (byte) 1 : (byte) 0;
    bonusUnlocked = false;
    data[17] = bonusUnlocked ? (byte) 1 : (byte) 0;
    data[18] = GameMain.bestMinutes;
    data[19] = GameMain.bestSeconds;
    System.arraycopy(levelRatings, 0, data, 20, levelRatings.length);
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("-DM-DieHard-", true);
      if (rs.getNumRecords() == 1) {
        rs.setRecord(1, data, 0, data.length);
      } else
        rs.addRecord(data, 0, data.length);
    } catch (Exception e) {
      return false;
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Exception ex)
      { /* empty */
      }
    }
    return true;
  }

  /**
   * Result lies in min to max - 1: randomRange(2, 5) takes nextInt() % 3, which is -2 to 2, abs
   * gives 0 to 2, plus 2 gives 2 to 4. Equal bounds return min before the remainder, which would
   * divide by zero.
   */
  public static final int randomRange(int min, int max) {
    if ((max - min) == 0)
      return min;
    return Math.abs(random.nextInt() % (max - min)) + min;
  }

  /**
   * The CRC table and the per-slot arrays must exist before loadFrames and loadCoreList use them.
   */
  public static final void loadGraphics() {
    GameMain.introTarget++;
    buildCrcTable();
    images = new Image[NAME_COUNT];
    imageWidths = new int[NAME_COUNT];
    imageLocked = new boolean[NAME_COUNT];
    imageFlags = new byte[NAME_COUNT];
    GameMain.introTarget++;
    loadFrames();
    GameMain.introTarget++;
    loadCoreList("core.lst");
  }

  public static final int findImageIndex(String name) {
    return getImageIndex(name, (byte) 0);
  }

  /**
   * A cached slot is returned only when its image is present and was loaded with the same flag;
   * otherwise loadImage decides.
   */
  public static final int getImageIndex(String name, byte flag) {
    for (int i = 0; i < NAME_COUNT; i++) {
      if (imageNames[i].compareTo(name) == 0 && images[i] != null
        && imageFlags[i] == flag)
        return i;
    }
    return loadImage(name, flag);
  }

  /**
   * Finds the slot by exact name and decodes name.png into it when the slot is empty or holds a
   * different flag. Returns the slot after a load or for a locked image, and -1 otherwise,
   * including for '*' names, unknown names, missing PNG bytes and decode failures.
   */
  public static final int loadImage(String name, byte flag) {
    if (name.charAt(0) == '*')
      return -1;
    int i = 0;
    while (i < imageNames.length
      && imageNames[i].compareTo(name) != 0) {
      i++;
    }
    if (i == imageNames.length)
      return -1;
    if (images[i] != null && imageLocked[i])
      return i;
    if (images[i] == null || imageFlags[i] != flag) {
      images[i] = null;
      // Prefix characters only mark the slot; the file name is the rest.
      if (name.charAt(0) == '_')
        name = name.substring(1);
      if (name.charAt(0) == ':')
        name = name.substring(1);
      try {
        pngData = null;
        loadPng(name, 0);
        imageLocked[i] = false;
        if (pngData == null)
          return -1;
        images[i] = Image.createImage(pngData, 0, pngData.length);
        imageWidths[i] = images[i].getWidth();
        // The stored flag is 0 after every load, since loadPng is called with type 0.
        imageFlags[i] = (byte) 0;
        return i;
      } catch (Exception e) {
        images[i] = null;
        return -1;
      }
    }
    return -1;
  }

  /**
   * The list is pairs of CR LF terminated lines, an image name and a decimal flag, each image
   * loaded in order; pos steps over each line plus its two-byte CR LF.
   */
  public static final void loadCoreList(String name) {
    int pos = 0;
    byte[] buf = readResource(name);
    while (pos < buf.length) {
      String imageName = readLineAt(buf, pos);
      String s2;
      pos += imageName.length() + 2;
      pos += (s2 = readLineAt(buf, pos)).length() + 2;
      loadImage(imageName, Byte.parseByte(s2));
      GameMain.introTarget++;
    }
  }

  public static final void releaseByName(String name) {
    for (int i = 0; i < NAME_COUNT; i++) {
      if (imageNames[i].compareTo(name) == 0) {
        releaseImage(i);
        return;
      }
    }
  }

  /**
   * Locked slots keep their image; the garbage collector is asked to run either way.
   */
  public static final void releaseImage(int index) {
    if (!imageLocked[index])
      images[index] = null;
    System.gc();
  }

  /**
   * Matches the slot by reference, not by name.
   */
  public static final void releaseImageRef(Image img) {
    for (int i = 0; i < NAME_COUNT; i++) {
      if (images[i] == img) {
        releaseImage(i);
        return;
      }
    }
  }

  public static final void freeImages() {
    images = null;
    imageWidths = null;
    frameTables = null;
    frameData = null;
  }

  /**
   * Reads the frame id table, then for each slot the table named after the slot with any '_' or
   * ':' prefix removed and '.fr' added. A '*' slot keeps the star in the name it looks up; any
   * name the index lacks leaves a null table.
   */
  public static final void loadFrames() {
    frameData = readResource("frames.bin");
    frameTables = new byte[imageNames.length][];
    for (int i = 0; i < imageNames.length; i++) {
      if (imageNames[i].charAt(0) == '_')
        frameTables[i] = readResource(new StringBuffer().append(
          imageNames[i].substring(1)).append(".fr").toString());
      else if (imageNames[i].charAt(0) == ':')
        frameTables[i] = readResource(new StringBuffer().append(
          imageNames[i].substring(1)).append(".fr").toString());
      else
        frameTables[i] = readResource(new StringBuffer().append(
          imageNames[i]).append(".fr").toString());
    }
  }

  /**
   * Draws one frame of a sprite set facing a direction. frameData gives the set's first slot and
   * record number; directions 0-4 select consecutive slots, and 5, 6, 7 reuse slots 3, 2, 1. The
   * clip is the frame's width and height at x, y minus its origin, cut at the left and top edges,
   * and the image is shifted so its region at (dx, dy) lands in that box. Anchor 20 is TOP | LEFT.
   */
  public static final void drawFrame(Graphics g, int frameId, int direction, int x,
    int y) {
    // Frame id 7 reads frameData bytes 14 and 15; record r starts at byte 6r of the table.
    frameIndex = frameData[frameId << 1];
    frameOffset = frameData[(frameId << 1) + 1] * 6;
    if (direction > 4)
      direction = 8 - direction;
    frameDx = frameTables[frameIndex + direction][frameOffset++];
    frameDy = frameTables[frameIndex + direction][frameOffset++];
    frameW = frameTables[frameIndex + direction][frameOffset++];
    frameH = frameTables[frameIndex + direction][frameOffset++];
    frameOriginX = frameTables[frameIndex + direction][frameOffset++];
    frameOriginY = frameTables[frameIndex + direction][frameOffset];
    // The screen clip is set first because clipRect below only narrows the current clip.
    if (GameMain.mainState == 5)
      GameScreen.resetScreenClip(g);
    else
      GameScreen.setScreenClip(g);
    drawX = x - frameOriginX;
    drawY = y - frameOriginY;
    if (drawX < 0) {
      frameW += drawX;
      drawX = 0;
    }
    if (drawY < 0) {
      frameH += drawY;
      drawY = 0;
    }
    if (drawX + frameW < 0 || drawY + frameH < 0)
      return;
    g.clipRect(drawX, drawY, frameW, frameH);
    g.drawImage(images[frameIndex + direction],
      x - (frameDx + frameOriginX), y - (frameDy + frameOriginY), 20);
  }

  /**
   * Width from the direction 0 table, with no clipping applied.
   */
  public static final int getFrameWidth(int frameId) {
    frameIndex = frameData[frameId << 1];
    frameOffset = frameData[(frameId << 1) + 1] * 6;
    return frameTables[frameIndex][frameOffset + 2];
  }

  /**
   * Height from the direction 0 table, with no clipping applied.
   */
  public static final int getFrameHeight(int frameId) {
    frameIndex = frameData[frameId << 1];
    frameOffset = frameData[(frameId << 1) + 1] * 6;
    return frameTables[frameIndex][frameOffset + 3];
  }

  /**
   * Standard reflected CRC-32 table with polynomial 0xEDB88320, as used by PNG: each byte value is
   * shifted right eight times, xoring the polynomial whenever the bit shifted out is set.
   */
  private static void buildCrcTable() {
    crcTable = new int[256];
    for (int i = 0; i < 256; i++) {
      int crc = i;
      for (int bit = 0; bit < 8; bit++) {
        if ((crc & 1) != 0)
          crc = 0xedb88320 ^ crc >>> 1;
        else
          crc >>>= 1;
      }
      crcTable[i] = crc;
    }
  }

  /**
   * Reads name.png into pngData. With a nonzero type it also reads name.p plus the type number,
   * RGB triples that overwrite palette entries in order, then recomputes the palette chunk's CRC
   * so it matches the new contents. Errors there are printed and pngData keeps the changes made so
   * far.
   */
  private static void loadPng(String name, int type) {
    pngData = null;
    pngData = readResource(name + ".png");
    if (type != 0) {
      // Replace the palette entries and recompute the palette chunk CRC
      try {
        validatePng();
        byte[] buf = readResource(name + ".p" + type);
        for (int i = 0; i < buf.length; i += 3) {
          setPaletteEntry(i / 3, buf[i], buf[i + 1], buf[i + 2]);
        }
        fixPngCrc(pngChunkOffset, pngChunkLength);
      } catch (Exception ex) {
        System.out.println(new StringBuffer().append("fook:").append(ex)
          .toString());
      }
    }
  }

  /**
   * offset and length describe a chunk's data; stepping back 4 bytes takes in the chunk type, as
   * the PNG CRC covers type and data. The inverted result is written big-endian into the 4 bytes
   * after the data.
   */
  private static void fixPngCrc(int offset, int length) {
    int crc = -1;
    offset -= 4;
    length += 4;
    for (int i = 0; i < length; i++)
      crc = crcTable[(crc ^ pngData[offset + i]) & 0xff] ^ crc >>> 8;
    crc = ~crc;
    pngData[offset + length + 0] = (byte) (crc >>> 24 & 0xff);
    pngData[offset + length + 1] = (byte) (crc >>> 16 & 0xff);
    pngData[offset + length + 2] = (byte) (crc >>> 8 & 0xff);
    pngData[offset + length + 3] = (byte) (crc & 0xff);
  }

  /**
   * Checks the 8-byte PNG signature, that the first chunk is IHDR and that its colour type at byte
   * 25 is 3 (palette-indexed), then walks all chunks looking for PLTE. Throws when a check fails,
   * when a PLTE length is not a multiple of 3 or when no palette offset has been recorded.
   */
  private static void validatePng() throws Exception {
    if (pngData == null)
      throw new Exception();
    if (pngData[0] != -119)
      throw new Exception();
    if (pngData[1] != 80)
      throw new Exception();
    if (pngData[2] != 78)
      throw new Exception();
    if (pngData[3] != 71)
      throw new Exception();
    if (pngData[4] != 13)
      throw new Exception();
    if (pngData[5] != 10)
      throw new Exception();
    if (pngData[6] != 26)
      throw new Exception();
    if (pngData[7] != 10)
      throw new Exception();
    int chunkLength = ((pngData[8] & 0xff) << 24 | (pngData[9] & 0xff) << 16
      | (pngData[10] & 0xff) << 8 | pngData[11] & 0xff);
    int chunkType = ((pngData[12] & 0xff) << 24 | (pngData[13] & 0xff) << 16
      | (pngData[14] & 0xff) << 8 | pngData[15] & 0xff);
    // IHDR
    if (chunkType != 1229472850)
      throw new Exception();
    if (pngData[25] != 3)
      throw new Exception();
    // 16 passes the signature and the IHDR length and type; chunkLength + 4 passes the IHDR data
    // and its CRC. Each later chunk is likewise length, type, data and CRC.
    int pos = 16 + (chunkLength + 4);
    while (pos < pngData.length) {
      chunkLength = ((pngData[pos++] & 0xff) << 24 | (pngData[pos++] & 0xff) << 16
        | (pngData[pos++] & 0xff) << 8 | pngData[pos++] & 0xff);
      chunkType = ((pngData[pos++] & 0xff) << 24
        | (pngData[pos++] & 0xff) << 16
        | (pngData[pos++] & 0xff) << 8 | pngData[pos++] & 0xff);
      // PLTE
      if (chunkType == 1347179589) {
        pngChunkOffset = pos;
        pngChunkLength = chunkLength;
        paletteSize = chunkLength / 3;
        if (paletteSize * 3 != chunkLength)
          throw new Exception();
      }
      pos += chunkLength + 4;
    }
    if (pngChunkOffset == 0)
      throw new Exception();
  }

  /**
   * Entry i starts 3i bytes into the palette data (i + 2i), so entry 2 starts at offset 6; indices
   * past the palette are ignored.
   */
  public static final void setPaletteEntry(int i, int r, int g, int b) {
    if (i < paletteSize) {
      i = i + (pngChunkOffset + (i << 1));
      pngData[i++] = (byte) r;
      pngData[i++] = (byte) g;
      pngData[i] = (byte) b;
    }
  }

  /**
   * The strip holds 11 cells stacked vertically; its full width is one digit.
   */
  public static final void loadNumbers() {
    byte[] buf = readResource("numbers.png");
    numberImage = Image.createImage(buf, 0, buf.length);
    digitWidth = numberImage.getWidth();
    digitHeight = numberImage.getHeight() / 11;
  }

  public static final void freeNumbers() {
    numberImage = null;
  }

  /**
   * Draws digits right to left: x is first moved to the last digit's cell, then each digit is
   * drawn through a one-cell clip with the strip shifted up by digit times the cell height.
   * Numbers above 99 start 4 pixels further left, so 123 with 5-pixel cells at x 20 draws 3 at 26,
   * 2 at 21 and 1 at 16. The clip is left on the last cell.
   */
  public static final void drawNumber(Graphics graphics, int x, int y,
    int number) {
    if (number > 99)
      x -= 4;
    if (number > 9) {
      if (number < 100)
        x += digitWidth;
      else if (number < 1000)
        x += digitWidth + digitWidth;
      else
        x += digitWidth + digitWidth + digitWidth;
    }
    // A do-while so that 0 still draws one digit.
    do {
      int digit = number % 10;
      graphics.setClip(x, y, digitWidth, digitHeight);
      graphics.drawImage(numberImage, x, y - digit * digitHeight, 20);
      x -= digitWidth;
      number /= 10;
    } while (number != 0);
  }

  /**
   * Creates and prefetches one player per file, WAV or MIDI by the type byte in musicSettings,
   * then applies its volume. Failures are swallowed and leave a null entry, and setVolume on that
   * entry fails inside its own try and does nothing.
   */
  public static final void loadMusic() {
    byte type = 0;
    currentMusic = -1;
    players = new Player[musicFiles.length];
    for (int i = 0; i < musicFiles.length; i++) {
      if ((type = musicSettings[i << 1]) == 1) {
        try {
          InputStream is = musicFiles.getClass()
            .getResourceAsStream(
              new StringBuffer().append("/")
                .append(musicFiles[i]).toString());
          players[i] = Manager.createPlayer(is, "audio/x-wav");
          players[i].prefetch();
        } catch (Exception e) {
          /* empty */
        }
      } else if (type == 0) {
        try {
          InputStream is = musicFiles.getClass()
            .getResourceAsStream(
              new StringBuffer().append("/")
                .append(musicFiles[i]).toString());
          players[i] = Manager.createPlayer(is, "audio/midi");
          players[i].prefetch();
        } catch (Exception e) {
          /* empty */
        }
      }
      setVolume(players[i], musicSettings[(i << 1) + 1]);
    }
  }

  /**
   * Players without a VolumeControl are left unchanged.
   */
  public static final void setVolume(Player player, int level) {
    try {
      VolumeControl control = (VolumeControl) player
        .getControl("VolumeControl");
      if (control == null)
        return;
      control.setLevel(level);
    } catch (Exception e) {
      /* empty */
    }
  }

  /**
   * Advances the queue by at most one track: nextMusic starts only when nothing has played yet or
   * the current player is back in PREFETCHED, the state a started player returns to once it stops
   * or reaches its end. queuedMusic then moves up to next.
   */
  public static final void playQueuedMusic() {
    if (nextMusic != -1
      && (currentMusic == -1 || (currentMusic != -1 && (players[currentMusic]
        .getState()) == Player.PREFETCHED))) {
      try {
        players[nextMusic].start();
      } catch (Exception e) {
        /* empty */
      }
      currentMusic = nextMusic;
      nextMusic = queuedMusic;
      queuedMusic = -1;
    }
  }

  /**
   * Ignored while music is off. Fills nextMusic first, then queuedMusic; track 4 instead replaces
   * nextMusic when only that place is taken. When both places are taken the track is dropped.
   */
  public static final void queueMusic(int track) {
    if (musicOff == 0) {
      if (nextMusic == -1) {
        nextMusic = track;
      } else if (queuedMusic == -1) {
        if (track == 4) {
          nextMusic = track;
        } else if (track != 5 || queuedMusic != track)
          queuedMusic = track;
      }
    }
  }

  /**
   * Stops every player and empties the queue; currentMusic keeps its value.
   */
  public static final void stopMusic() {
    if (players != null) {
      for (int i = 0; i < players.length; i++) {
        try {
          players[i].stop();
        } catch (Exception ex)
        { /* empty */
        }
      }
    }
    nextMusic = -1;
    queuedMusic = -1;
  }

  /**
   * Closing releases each player's resources; loadMusic must run again before any playback.
   */
  public static final void freeMusic() {
    if (players != null) {
      for (int i = 0; i < players.length; i++) {
        try {
          players[i].close();
        } catch (Exception ex)
        { /* empty */
        }
      }
    }
    players = null;
  }

  public static final void loadFont() {
    byte[] buf = readResource("sfont.png");
    fontImage = Image.createImage(buf, 0, buf.length);
    font = new BitmapFont("small.fnt", fontImage);
    lineHeight = font.getLineHeight() + 2;
  }

  /**
   * Clearing dialogText lets the next showDialog open a new dialog; held keys are cleared only
   * when the dialog was not self-closing.
   */
  public static final void closeDialog() {
    dialogText = null;
    GameMain.dialogOpen = false;
    textScroll = 0;
    if (!dialogActive)
      GameScreen.clearAllKeys();
  }

  public static final void setDialogActive(boolean flag, int limit) {
    dialogActive = flag;
    scrollCounter = 0;
    scrollLimit = limit;
  }

  /**
   * Counts '|' breaks; text from wrapText ends in two of them, so "aa bb|cc||" counts 3.
   */
  public static final int countLines(String text) {
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '|')
        count++;
    }
    return count;
  }

  /**
   * Opens a dialog from a GameMain.questTable row: column 0 gives the icon frame (plus 36) and
   * title text (plus 64) or -1 for none, column 1 the text, columns 2 and 3 the soft-key actions
   * and column 4 a self-close frame limit. Text wraps to width minus both indents minus the icon
   * column, so width 120, indent 6 with an icon gives 72. With fitHeight the height is (breaks +
   * 1) times line height plus 4.
   */
  public static final void showDialog(int questIndex, int width, int fixedHeight,
    int textIndentX, boolean fitHeight) {

    if (dialogText == null) {
      GameScreen.clearAllKeys();
      dialogActive = false;
      GameMain.dialogOpen = true;
      if (GameMain.questTable[questIndex][0] != -1) {
        iconIndex = GameMain.questTable[questIndex][0] + 36;
        titleIndex = GameMain.questTable[questIndex][0] + 64;
        iconOffset = 36;
      } else {
        iconIndex = -1;
        titleIndex = -1;
        iconOffset = 0;
      }
      dialogWidth = width;
      textOffset = textIndentX;
      dialogText = wrapText(
        texts[GameMain.questTable[questIndex][1] & 0xff], font, width
          - (textIndentX + textIndentX) - iconOffset);
      if (fitHeight)
        dialogHeight = (countLines(dialogText) + 1)
          * (font.getLineHeight() + 4);
      else
        dialogHeight = fixedHeight;
      dialogCanUp = false;
      dialogCanDown = false;
      // A self-closing dialog gets no soft-key actions.
      if (GameMain.questTable[questIndex][4] != 0) {
        setDialogActive(true, GameMain.questTable[questIndex][4]);
        leftAction = -1;
        rightAction = -1;
        return;
      }
      leftAction = GameMain.questTable[questIndex][2];
      rightAction = GameMain.questTable[questIndex][3];
    }
  }

  public static final void showDialogDefault(int questIndex, int width, int fixedHeight,
    int textIndentX) {
    showDialog(questIndex, width, fixedHeight, textIndentX, false);
  }

  /**
   * Direction 0 scrolls up only while the text is shifted; any other value scrolls down only when
   * drawDialog found text below the box.
   */
  public static final void scrollDialog(byte direction) {
    if (direction == 0) {
      if (textScroll < 0)
        textScroll += lineHeight;
    } else if (dialogCanDown)
      textScroll -= lineHeight;
  }

  /**
   * Choice 0 is the left key and 1 the right; a key without an action does nothing.
   */
  public static final void chooseDialogAction(byte choice) {
    int action = -1;
    if (choice == 0 && leftAction != -1)
      action = leftAction;
    if (choice == 1 && rightAction != -1)
      action = rightAction;
    if (action != -1)
      GameMain.handleDialogAction(action);
  }

  /**
   * Draws the open dialog centred at x 66 and y 77 of the 132 by 176 screen, text clipped to the
   * box by BitmapFont.drawLines, and sets dialogCanUp and dialogCanDown for scrollDialog. A
   * self-closing dialog counts one per call and closes once the count passes scrollLimit, so limit
   * 60 closes on the 62nd call.
   */
  public static final void drawDialog(Graphics graphics, int x, int y,
    byte mode) {
    int titleHeight = 0;
    int height = dialogHeight;
    dialogX = x;
    dialogY = y;
    if (dialogActive) {
      if (scrollCounter > scrollLimit) {
        scrollCounter = 0;
        closeDialog();
        return;
      }
      scrollCounter++;
    }
    if (titleIndex != -1) {
      // A title adds a 16-pixel band above the text.
      titleHeight = 16;
      height = dialogHeight + 16;
      dialogY -= 16;
    }
    dialogX = 66 - (dialogWidth >> 1);
    dialogY = 88 - (dialogHeight >> 1) - 11;
    graphics.setColor(2236962);
    graphics.fillRect(dialogX, dialogY, dialogWidth, height);
    graphics.setColor(13421772);
    graphics.drawRect(dialogX, dialogY, dialogWidth, height);
    int bottom = font.drawLines(graphics, dialogText, dialogX + textOffset
      + iconOffset, dialogY + 9 + titleHeight + textScroll, dialogX
      + textOffset + iconOffset, dialogY + 9 + titleHeight, dialogY + height
      - (9 + (font.getLineHeight() - 2)));
    menuCanDown = false;
    menuCanUp = false;
    // The value returned by drawLines is compared with the bottom margin to decide whether a down
    // arrow is needed.
    if (bottom >= dialogY + height - (9 - (font.getLineHeight() - 2)))
      dialogCanDown = true;
    else
      dialogCanDown = false;
    // Title layout: a vertical rule after the icon column, a rule under the title, then the title
    // text and icon; drawFrame narrows the clip, so it is reset afterwards.
    if (titleIndex != -1) {
      graphics.setColor(13421772);
      graphics.drawLine(dialogX + iconOffset, dialogY, dialogX + iconOffset,
        dialogY + height);
      graphics.drawLine(dialogX + iconOffset, dialogY + titleHeight, dialogX
        + iconOffset + (dialogWidth - iconOffset), dialogY + titleHeight);
      font.drawText(graphics, texts[titleIndex], dialogX + iconOffset
        + textOffset, dialogY + 2, 0);
      if (iconIndex != -1) {
        drawFrame(graphics, iconIndex, 0, dialogX + 3, dialogY + 3);
        GameScreen.setScreenClip(graphics);
      }
    }
    if (textScroll == 0)
      dialogCanUp = false;
    if (textScroll < 0)
      dialogCanUp = true;
    if (dialogCanUp)
      drawTriangle(graphics, 0, 8, dialogX + (dialogWidth >> 1)
        + (iconOffset >> 1), dialogY + titleHeight, 13421772);
    if (dialogCanDown)
      drawTriangle(graphics, 1, 8, dialogX + (dialogWidth >> 1)
        + (iconOffset >> 1), dialogY + titleHeight + dialogHeight, 13421772);
    if (leftAction != -1) {
      drawLeftLabel(graphics, GameMain.actionLabels[leftAction]);
    }
    if (rightAction != -1 && !dialogActive) {
      drawRightLabel(graphics, GameMain.actionLabels[rightAction]);
    }
  }

  /**
   * Right soft-key box, 56 by 11 at the bottom right with its text centred; hidden while a
   * self-closing dialog is up.
   */
  public static final void drawRightLabel(Graphics g, int index) {
    if (!dialogActive) {
      GameScreen.resetScreenClip(g);
      g.setColor(2236962);
      g.fillRect(76, 165, 56, 11);
      g.setColor(13421772);
      g.drawRect(76, 165, 56, 11);
      font.drawText(g, texts[index],
        76 + (56 - font.measureWidth(texts[index]) >> 1), 167, 0);
    }
  }

  /**
   * Left soft-key box at the bottom left, the same size as the right one; hidden while a
   * self-closing dialog is up.
   */
  public static final void drawLeftLabel(Graphics g, int index) {
    if (!dialogActive) {
      GameScreen.resetScreenClip(g);
      g.setColor(2236962);
      g.fillRect(0, 165, 56, 11);
      g.setColor(13421772);
      g.drawRect(0, 165, 56, 11);
      font.drawText(g, texts[index],
        0 + (56 - font.measureWidth(texts[index])) >> 1, 167, 0);
    }
  }

  /**
   * Draws a filled arrow: dir 0 points up, 1 down, 2 left, 3 right. Each row is 2 pixels longer or
   * shorter than the last and shifts by one pixel to stay centred, so size 8 gives spans of 0, 2,
   * 4, 6 and 8. Nothing is drawn while dialogActive is set.
   */
  public static final void drawTriangle(Graphics g, int dir, int size, int x,
    int y, int color) {
    if (!dialogActive) {
      g.setColor(color);
      int i = size >> 1;
      switch (dir) {
        case 0:
          int yy = y + 2;
          for (int ii = 0; ii <= size; ii += 2) {
            g.drawLine(x, yy, x + ii, yy);
            --x; ++yy;
          }
          break;
        case 1:
          x = x - i;
          yy = y - size;
          for (int ii = size; ii >= 0; ii -= 2) {
            g.drawLine(x, yy, x + ii, yy);
            ++x; ++yy;
          }
          break;
        case 2:
          yy = y + (i);
          for (int ii = 0; ii <= size; ii += 2) {
            g.drawLine(x, yy, x, yy + ii);
            ++x; --yy;
          }
          break;
        case 3:
          yy = y;
          for (int ii = size; ii >= 0; ii -= 2) {
            g.drawLine(x, yy, x, yy + ii);
            ++x; ++yy;
          }
          break;
      }
    }
  }

  /**
   * Restarts a slot that is hidden, sliding out or blinking (states 4, 1, 2); slots sliding in or
   * shown keep going. Slot 0 always slides up again from x 4, y 178. Other slots reappear at x 100
   * in state 2 when animation is set, so they blink and then slide out, otherwise they slide in
   * from x 134.
   */
  public static final void resetSlot(int slot, boolean animation) {
    if (slotState[slot] != 0 && slotState[slot] != 3) {
      slotY[slot] = 144 - (slot * 20);
      slotX[slot] = 134;
      blinkCounter = 0;
      if (animation) {
        if (slot == 0) {
          slotState[slot] = 0;
        } else {
          slotX[slot] = 100;
          slotState[slot] = 2;
        }
      } else
        slotState[slot] = 0;
      if (slot == 0) {
        slotX[slot] = 4;
        slotY[slot] = 178;
      }
    }
  }

  /**
   * Advances and draws slots 0 to 5 once per call. Slot 0 moves vertically between y 178 and just
   * above the bottom edge; the others move between x 132 and 100, speeding up one pixel per frame
   * to 4 when entering. A shown slot stays 90 frames, slot 0 only counting once
   * GameMain.displayedHealth equals the player's health, then slides out. Slots in state 4 or at x
   * 132 or more are not drawn.
   */
  public static final void drawSlots(Graphics g) {
    slotIcon[0] = 9;
    slotValue[0] = GameMain.actorPlayer.health;
    slotIcon[1] = 10;
    slotValue[1] = GameMain.grenades;
    slotIcon[2] = 11;
    slotValue[2] = GameMain.ammo;
    slotIcon[3] = 12;
    slotValue[3] = GameMain.doorKeys;
    slotIcon[4] = 13;
    slotValue[4] = GameMain.lives;
    slotIcon[5] = 14;
    slotValue[5] = GameMain.ammo;
    slotIcon[6] = 15;
    slotValue[6] = GameMain.ammo;
    for (int i = 0; i < 6; i++) {
      if (slotState[i] == 0) {
        if (i == 0) {
          if (slotY[i] > (176 - (getFrameHeight(9) + 2)))
            slotY[i] -= 4;
          else {
            slotY[i] = 176 - (getFrameHeight(9) + 2);
            slotState[i] = 3;
          }
        } else {
          if (slotSpeedArr[i] < 4) {
            ++slotSpeedArr[i];
          }
          if (slotX[i] > 100)
            slotX[i] -= slotSpeedArr[i];
          else {
            slotSpeedArr[i] = 4;
            slotState[i] = 3;
          }
        }
      }
      // Sliding out pauses while GameMain.panelOpen is set; a slot becomes hidden at x 132 or y
      // 178.
      if (slotState[i] == 1) {
        if (!GameMain.panelOpen) {
          if (slotSpeedArr[i] > 4) {
            slotSpeedArr[i]--;
          }
          if (i == 0) {
            if (slotY[i] < 178)
              slotY[i] += 4;
            else {
              slotY[i] = 178;
              slotSpeedArr[i] = 4;
              slotState[i] = 4;
            }
          } else {
            if (slotX[i] < 132)
              slotX[i] += slotSpeedArr[i];
            else {
              slotSpeedArr[i] = 2;
              slotState[i] = 4;
            }
          }
        }
      }
      // State 2 waits 90 frames before sliding out.
      if (slotState[i] == 2) {
        if (slotTimer[i] < 90)
          slotTimer[i]++;
        else {
          slotTimer[i] = 0;
          slotState[i] = 1;
        }
      }
      if (slotState[i] == 3) {
        if (i == 0)
          GameMain.changeHealth(0);
        if (i != 0 || GameMain.displayedHealth == GameMain.actorPlayer.health) {
          if (slotTimer[i] < 90)
            slotTimer[i]++;
          else {
            slotTimer[i] = 0;
            slotState[i] = 1;
          }
        }
      }
      if (slotState[i] == 4 || slotX[i] >= 132)
        continue;
      // In state 2 the first 20 frames show value + 1, then the value blinks: drawn while
      // blinkCounter is 0 to 3, skipped at 4 to 8, so 4 frames in every 9.
      if (slotState[i] == 2) {
        if (slotTimer[i] < 20) {
          GameMain.drawIconValue(g, slotX[i], slotY[i], slotValue[i] + 1,
            slotIcon[i]);
        } else {
          int value = slotValue[i];
          if (blinkCounter < 8) {
            if (blinkCounter < 4) {
              GameMain.drawIconValue(g, slotX[i], slotY[i], value, slotIcon[i]);
              blinkCounter += 1;
            } else
              blinkCounter += 1;
          } else
            blinkCounter = 0;
        }
      } else {
        // Slot 0 shows only frame 9, without a number.
        if (i != 0)
          GameMain.drawIconValue(g, slotX[i], slotY[i], slotValue[i], slotIcon[i]);
        else
          drawFrame(g, 9, 0, slotX[i], slotY[i]);
      }
    }
  }

  /**
   * Seven slots start hidden at x 132, stacked 20 pixels apart upward from y 144.
   */
  public static final void initSlots() {
    slotX = new int[7];
    slotY = new int[7];
    slotState = new int[7];
    slotTimer = new int[7];
    slotIcon = new int[7];
    slotValue = new int[7];
    slotSpeedArr = new int[7];
    panelX = 24;
    panelY = 24;
    for (int i = 0; i < slotX.length; i++) {
      slotX[i] = 132;
      slotY[i] = 144 - (20 * i);
      slotState[i] = 4;
      slotIcon[i] = 0;
      slotValue[i] = 0;
      slotTimer[i] = 0;
      slotSpeedArr[i] = 2;
    }
  }

  public static final void drawStatus(Graphics g) {
    drawSlots(g);
  }

  /**
   * Draws the pause panel at (8, 8): either card, puzzle and target counts with their captions, or
   * the objectives text followed by the three GameMain.describeRequirement results wrapped to 78
   * pixels. Each translate is undone in reverse, so the Graphics origin ends where it started; the
   * right soft key shows text 58.
   */
  public static final void drawPanel(Graphics graphics) {
    panelX = 8;
    panelY = 8;
    graphics.setColor(2236962);
    graphics.fillRect(panelX, panelY, 84, 128);
    graphics.setColor(13421772);
    graphics.drawRect(panelX, panelY, 84, 128);
    graphics.drawRect(panelX + 2, panelY + 2, 80, 124);
    graphics.translate(panelX + 8, panelY);
    if (!GameMain.panelObjectives) {
      graphics.translate(-4, -2);
      GameMain.drawIconValue(graphics, 0, 60, GameMain.blueCards, 21);
      GameMain.drawIconValue(graphics, 44, 60, GameMain.redCards, 23);
      GameMain.drawIconValue(graphics, 0, 20, GameMain.puzzlesLeft, 14);
      GameMain.drawIconValue(graphics, 44, 20, GameMain.targetsLeft, 15);
      GameMain.drawIconValue(graphics, 0, 80, -1, 19);
      GameScreen.setScreenClip(graphics);
      font.drawText(graphics, texts[101], 0, 20 - (font.getLineHeight() + 4), 0);
      font.drawText(graphics, texts[100], 0, 60 - (font.getLineHeight() + 4), 0);
      GameScreen.setScreenClip(graphics);
      font.drawLines(graphics, texts[132], 0, 96, 0, 0, 144);
      graphics.translate(4, 2);
    } else {
      graphics.translate(-2, 2);
      GameScreen.setScreenClip(graphics);
      font.drawLines(graphics, texts[122], 0, 0, 0, 0, 100);
      String s = GameMain.describeRequirement(GameMain.requiredA)
        + "|"
        + GameMain.describeRequirement(GameMain.requiredB)
        + "|"
        + GameMain.describeRequirement(GameMain.requiredC);
      s = wrapText(s, font, 78);
      font.drawLines(graphics, s, 0, 24, 0, 0, 128);
      graphics.translate(2, -2);
    }
    graphics.translate(-(panelX + 8), -panelY);
    drawRightLabel(graphics, 58);
  }

  /**
   * Opens the top page and sets the layout of text pages; loading "title" here fills images[41]
   * for drawBackground.
   */
  public static final void startTitle() {
    enterMenu(0);
    menuDepth = 0;
    rowHeight = font.getLineHeight() + 4;
    boxX = 4;
    boxY = 12;
    boxWidth = 90;
    boxHeight = 90;
    menuTextX = 12;
    menuTextY = 12;
    findImageIndex("title");
  }

  /**
   * Switches to a menuTable row and resets scrolling and selection. Page 0 resolves to row 0, 1,
   * 11 or 12 by hasProgress and bonusUnlocked, and page 7 to row 9 when GameMain.cheatUnlocked is
   * set. Style 201 rows wrap their text and select nothing; others select the first pair.
   */
  public static final void enterMenu(int pageId) {
    // Page 10 is built on the fly: one (119, level) pair per reachable level, highest first. With
    // savedValue 2 the row becomes {52, 200, 119, 2, 119, 1, 119, 0}.
    if (pageId == 10) {
      menuId = pageId;
      menuKind = menuTable[menuId][0];
      menuStyle = menuTable[menuId][1];
      itemCount = savedValue + 1;
      int levelNumber = savedValue;
      int[] arr = new int[(itemCount + itemCount) + 2];
      arr[0] = menuKind;
      arr[1] = menuStyle;
      for (int index = 2; index < arr.length; index += 2) {
        arr[index] = 119;
        arr[index + 1] = levelNumber;
        levelNumber--;
      }
      // menuTable is final only as a reference; its rows can still be replaced.
      menuTable[menuId] = arr;
      System.gc();
      scrollOffset = 0;
      menuCanUp = false;
      menuCanDown = false;
      selectedItem = 3;
      selectedIndex = 0;
    } else {
      if (pageId == 7) {
        menuDepth = 0;
        if (GameMain.cheatUnlocked)
          pageId = 9;
      }
      menuId = pageId;
      if (menuId == 0) {
        if (hasProgress)
          menuId = bonusUnlocked ? 11 : 1;
        else
          menuId = bonusUnlocked ? 12 : 0;
      }
      menuKind = menuTable[menuId][0];
      menuStyle = menuTable[menuId][1];
      itemCount = (menuTable[menuId].length - 2) >> 1;
      scrollOffset = 0;
      menuCanUp = false;
      menuCanDown = false;
      if (menuStyle == 201) {
        menuText = wrapText(texts[menuTable[menuId][2]], font, boxWidth);
        selectedItem = -1;
        selectedIndex = -1;
      } else {
        selectedItem = 3;
        selectedIndex = 0;
      }
    }
    if (pageId == 7)
      menuDepth = 0;
  }

  /**
   * Clears the screen to black and draws the title image right-aligned 16 pixels down; images[41]
   * must be loaded.
   */
  public static final void drawBackground(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 132, 176);
    graphics.drawImage(images[41], 132 - images[41].getWidth(), 16, 0);
    graphics.setClip(0, 0, 132, 176);
  }

  /**
   * Unpaused, the background is redrawn; paused, the game picture underneath stays. Style 200
   * shows the selected item's text in a band two rows above the bottom with left and right arrows,
   * red normally and white while key 17 or 18 is held; style 201 draws scrolling text with up and
   * down arrows. Soft-key captions follow.
   */
  public static final void drawMenu(Graphics graphics) {
    if (!GameMain.paused) {
      drawBackground(graphics);
      graphics.setClip(0, 0, 132, 176);
    } else {
      graphics.setClip(0, 0, 132, 176);
    }
    int color;
    if (menuStyle == 200) {
      int textIndex = menuTable[menuId][2 + (selectedIndex << 1)];
      graphics.setColor(0);
      graphics
        .fillRect(-2, 176 - (rowHeight << 1), 134, rowHeight << 1);
      graphics.setColor(8947848);
      graphics.drawRect(-2, (176 - (rowHeight << 1)) + 1, 134,
        font.getLineHeight() + 4);
      if (menuId == 8)
        font.drawText(graphics, texts[111], 66
          - (font.measureWidth(texts[111]) >> 1),
          (176 - (rowHeight << 1)) + 2, 0);
      else if (menuId == 10) {
        // On the level page the target is the level number; levels 0 and 1 have their own texts,
        // later ones show text 119 with the number minus 1, followed by the stored percentage and
        // a last character that differs for 100%.
        byte percent = levelRatings[menuTable[menuId][selectedItem]];
        String s;
        if (menuTable[menuId][selectedItem] == 0)
          s = texts[121];
        else if (menuTable[menuId][selectedItem] == 1)
          s = texts[120];
        else
          s = new StringBuffer().append(texts[119]).append(" ").append(
            menuTable[menuId][selectedItem] - 1).toString();
        if (percent == 100)
          s = new StringBuffer().append(s).append(" (100%) {")
            .toString();
        else
          s = new StringBuffer().append(s).append(" (").append(
            new StringBuffer().append(percent).append("%) ").toString())
            .append("}").toString();
        font.drawText(graphics, s, 66 - (font.measureWidth(s) >> 1),
          (176 - (rowHeight << 1)) + 2, 0);
      } else {
        font.drawText(graphics, texts[textIndex], 66
          - (font.measureWidth(texts[textIndex]) >> 1),
          (176 - (rowHeight << 1)) + 2, 0);
      }
      int leftColor = 16711680;
      if (GameScreen.isHeld(17))
        leftColor = 16777215;
      if (selectedIndex > 0)
        drawTriangle(graphics, 2, 8, 2, (176 - (rowHeight << 1)) + 2,
          leftColor);
      int rightColor = 16711680;
      if (GameScreen.isHeld(18))
        rightColor = 16777215;
      if (selectedIndex < itemCount - 1)
        drawTriangle(graphics, 3, 8, 125,
          176 - (rowHeight + rowHeight) + 2, rightColor);
      String s = null;
      // Toggle items show their state as text 96 or 97.
      if (menuTable[menuId][selectedItem] == 109)
        s = texts[96 + musicOff];
      if (menuTable[menuId][selectedItem] == 110)
        s = texts[96 + hintsOn];
      if (s != null)
        font.drawText(graphics, s, 66 - (font.measureWidth(s) >> 1),
          176 - (font.getLineHeight() + 2), 0);
    } else if (menuStyle == 201 && menuText != null) {
      int bottom = font.drawLines(graphics, menuText, menuTextX,
        menuTextY + scrollOffset, boxWidth, boxY, boxY + boxHeight);
      menuCanDown = false;
      menuCanUp = false;
      // Taken together these two tests enable the down arrow only when the returned bottom is at
      // least boxY + boxHeight + 38.
      if (bottom >= boxY + boxHeight - (font.getLineHeight() + 2))
        menuCanDown = true;
      if (bottom < boxY + boxHeight + 38)
        menuCanDown = false;
      if (scrollOffset < 0)
        menuCanUp = true;
      if (menuCanUp) {
        color = 16711680;
        if (GameScreen.isGroupHeld(GameScreen.KEYS_UP))
          color = 16777215;
        drawTriangle(graphics, 0, 5, boxX + (boxWidth >> 1),
          boxY - 8, color);
      }
      if (menuCanDown) {
        color = 16711680;
        if (GameScreen.isGroupHeld(GameScreen.KEYS_DOWN))
          color = 16777215;
        drawTriangle(graphics, 1, 5, boxX + (boxWidth >> 1), boxY
          + boxHeight + 8, color);
      }
      graphics.setColor(8947848);
      graphics.drawLine(-2, 176 - rowHeight, 134, 176 - rowHeight);
    }
    String s = texts[98];
    // Page 8 shows texts 59 and 60 on the two soft keys instead of the usual captions.
    if (menuId == 8) {
      s = texts[59];
      font.drawText(graphics, s, 2, 176 - (font.getLineHeight() + 2), 0);
      s = texts[60];
      font.drawText(graphics, s, 132 - (font.measureWidth(s) + 2),
        176 - (font.getLineHeight() + 2), 0);
      return;
    }
    if (menuDepth > 0 && menuId != 7) {
      font.drawText(graphics, s, 132 - (font.measureWidth(s) + 2),
        176 - (font.getLineHeight() + 2), 0);
    }
    if (menuStyle == 200) {
      s = texts[99];
      font.drawText(graphics, s, 2, 176 - (font.getLineHeight() + 2), 0);
    }
  }

  /**
   * index points at a target in the current row: 0 to 99 enters that page one level deeper, 100 to
   * 199 runs an action, anything else does nothing.
   */
  public static final void activateItem(int index) {
    int target;
    if ((target = menuTable[menuId][index]) >= 0 && target < 100) {
      enterMenu(target);
      menuDepth++;
    }
    if (target >= 100 && target < 200)
      runMenuAction(target);
  }

  /**
   * 102 asks for confirmation on page 8 when progress exists, otherwise clears ratings and starts
   * from level 0 through state 5, saving at once. 103 from a top-level row switches GameMain to
   * state 7, otherwise sets phase 5. 109 and 110 flip music and hints and save, and turning music
   * off also stops it. 104 to 107 do nothing.
   */
  public static final void runMenuAction(int action) {
    switch (action) {
      case 102:
        if (hasProgress)
          enterMenu(8);
        else {
          hasProgress = false;
          for (int i = 0; i < levelRatings.length; i++)
            levelRatings[i] = 0;
          GameMain.levelIndex = 0;
          savedValue = 0;
          GameMain.levelActive = false;
          GameMain.setState(5, 5, false);
          saveRecord();
        }
        break;
      case 103:
        if (menuId == 0 || menuId == 1 || menuId == 11 || menuId == 12) {
          GameMain.levelActive = false;
          GameMain.setState(7, 7, false);
        } else {
          GameMain.phase = 5;
          GameMain.levelActive = false;
        }
        break;
      case 110:
        hintsOn = 1 - hintsOn;
        saveRecord();
        break;
      case 109:
        musicOff = 1 - musicOff;
        if (musicOff == 1) {
          stopMusic();
        }
        saveRecord();
        break;
      case 108:
        GameMain.resume();
        break;
      case 111:
        GameMain.levelActive = false;
        GameMain.setState(5, 5, false);
        break;
      case 112:
        GameMain.levelActive = false;
        break;
      case 113:
        GameMain.resume();
        GameMain.levelActive = false;
        GameMain.phase = 0;
        if (GameMain.levelIndex == 12) {
          GameMain.phase = 5;
          GameMain.levelActive = false;
        }
        break;
      case 114:
        GameMain.levelIndex = 127;
        GameMain.levelActive = false;
        GameMain.setState(5, 5, false);
        break;
      case 107:
      case 104:
      case 105:
      case 106:
    }
  }

  /**
   * Handles one frame of menu input. Up and down scroll text pages by a line while held; left and
   * right move one pair per press within the row, queueing track 5 while paused. Fire or key 12
   * confirms: page 8 wipes progress and starts level 0, page 10 starts the chosen level, other
   * pages activate the selection. Key 13 returns from pages 2, 3, 4, 8 and 10 to the top page, or
   * to page 7 while paused.
   */
  public static final void updateMenu() {
    if (GameScreen.isGroupHeld(GameScreen.KEYS_UP)) {
      if (menuCanUp)
        scrollOffset += font.getLineHeight() + 2;
    } else if (GameScreen.isGroupHeld(GameScreen.KEYS_DOWN)) {
      if (menuCanDown)
        scrollOffset -= font.getLineHeight() + 2;
    }
    if (GameScreen.isGroupPressed(GameScreen.KEYS_LEFT)) {
      // selectedItem 3 is the first pair's target, so it cannot go lower.
      if (selectedItem > 3) {
        if (GameMain.paused)
          queueMusic(5);
        selectedItem -= 2;
        selectedIndex--;
      }
    } else if (GameScreen.isGroupPressed(GameScreen.KEYS_RIGHT)) {
      if (GameMain.paused)
        queueMusic(5);
      // The last target sits at length - 1, so the test stops there.
      if (selectedItem < menuTable[menuId].length - 2) {
        selectedItem += 2;
        selectedIndex++;
      }
    }
    if (GameScreen.isGroupPressed(GameScreen.KEYS_FIRE)
      || GameScreen.isPressed(12)) {
      // Confirmation for starting over: the same reset that action 102 does without progress.
      if (menuId == 8) {
        hasProgress = false;
        for (int i = 0; i < levelRatings.length; i++)
          levelRatings[i] = 0;
        GameMain.levelIndex = 0;
        savedValue = 0;
        GameMain.levelActive = false;
        GameMain.setState(5, 5, false);
        saveRecord();
      } else if (menuId == 10) {
        // On the level page the selected target is the level number.
        GameMain.levelIndex = (byte) menuTable[menuId][selectedItem];
        GameMain.levelActive = false;
        GameMain.setState(5, 5, false);
      } else {
        if (selectedItem > -1) {
          if (GameMain.paused)
            queueMusic(5);
          activateItem(selectedItem);
        }
      }
    }
    if (GameScreen.isPressed(13) && (menuDepth > 0 || menuId == 8)) {
      switch (menuId) {
        case 2:
        case 3:
        case 4:
        case 8:
        case 10:
          if (GameMain.paused) {
            menuDepth = 0;
            enterMenu(7);
          } else {
            menuDepth = 0;
            enterMenu(0);
          }
          break;
        case 0:
        case 1:
        case 5:
        case 6:
        case 7:
        case 9:
        default:
          break;
      }
    }
  }
}
