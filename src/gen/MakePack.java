/*
 * Builds every resource the game loads and writes it under the output directory. main calls the
 * writers in a fixed order; most of them register bytes through add into the parallel names and
 * datas lists, and save writes loose files straight to disk. writePack must run last, because it
 * concatenates everything registered into numbered bin files and the res-head.bin index. Scripts
 * assembles label bytecode and the obj.bin type table, and Levels builds each map's walls, objects
 * and spawn points, adding each tile sheet only once by checking names. FRAMES, IMAGE_NAMES and
 * SHEET_COLOURS are tied to one another by sheet index.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import javax.imageio.ImageIO;

/*
 * Writes the game's data into src/main/resources: the packed resources
 * (res-head.bin, bin0...) and the files read from the jar root. Art is flat
 * placeholder blocks, one colour a sheet; text and digits are rendered from a
 * standard font; music is silent.
 * Run from the project's root: java src/gen/MakePack.java
 */
public final class MakePack {
  /**
   * writePack fills each bin up to this size and does not align resources, so one resource may
   * begin near the end of a bin and continue in the next.
   */
  static final int BIN_SIZE = 32768;
  /**
   * Output directory, always ending in "/" because every writer joins it straight to a file name.
   */
  static String out = "src/main/resources/";
  /**
   * names and datas run in parallel: entry i of each belongs to the same resource, and their order
   * is the order of bytes in the bins.
   */
  static ArrayList names = new ArrayList();
  static ArrayList datas = new ArrayList();
  /**
   * The bitmap font, the digit strip and the puzzle clock are all drawn with this font, so glyph
   * widths and the small.fnt spec follow whatever face AWT resolves on the building machine.
   */
  static Font font = new Font("DejaVu Sans", Font.PLAIN, 9);

  /**
   * The position in this array is the text's id, since writeTexts writes one entry per line; the
   * empty entries keep later ids in place.
   */
  static final String[] TEXTS = {
    /* 0 */ "Stay sharp.",
    "TIME IS UP!",
    "Quiet tonight.",
    "Did you hear that?",
    "Check the stairs.",
    "Nobody around.",
    "Keep moving.",
    "Almost there.",
    "Watch your back.",
    "Hold # to open doors and to use objects.",
    /* 10 */ "Find the exit.",
    "Search the rooms.",
    "Look for supplies.",
    "Stay out of sight.",
    "Over there!",
    "Stop him!",
    "Cover me!",
    "He is here!",
    "Doors ahead.",
    "Check the map.",
    /* 20 */ "Clear the floor.",
    "Careful now.",
    "Listen.",
    "Hurry.",
    "Not dead yet.",
    "Still standing.",
    "Back on my feet.",
    "That one hurt.",
    "Arrows move, 5 shoots, hold 0 for a grenade.",
    "Used a key.",
    /* 30 */ "Blue card accepted.",
    "Red card accepted.",
    "Pass accepted.",
    "Nothing here.",
    "Empty.",
    "Locked tight.",
    "A dead end.",
    "It will not move.",
    "Too heavy.",
    "Locked. I need a key.",
    /* 40 */ "It needs a blue keycard.",
    "It needs a red keycard.",
    "My blue card is not enough.",
    "My red card is not enough.",
    "I need a security pass.",
    "Nothing useful here.",
    "Not yet. The job is not done.",
    "A bomb!",
    "",
    "New Game",
    /* 50 */ "Quit",
    "Main Menu",
    "Continue",
    "",
    "",
    "",
    "Options",
    "OK",
    "Close",
    "Yes",
    /* 60 */ "No",
    "Radio",
    "Back",
    "",
    "McClane",
    "Radio",
    "Police",
    "Hold # beside a door or an object until the bar is full.",
    "Here is a spare key. It opens one locked door.",
    "Keep your head down and find the stairs.",
    /* 70 */ "The timer is running. You have seven minutes!",
    "I raised the level of your red card.",
    "A blue keycard. It opens blue doors.",
    "A red keycard. It opens red doors.",
    "One more done!",
    "Good work. Head for the exit.",
    "The floor is clear.",
    "Locked doors ask for a key, a keycard or a pass. The status panel shows what you carry.",
    "Hold # at objects to search or use them.",
    "Find the hostages and free them.",
    /* 80 */ "All free. Get to the exit.",
    "Stay low and watch the stairs.",
    "A floor plan! The pause menu now shows the map.",
    "Take this key.",
    "Your blue card is upgraded.",
    "Your red card is upgraded.",
    "There are bombs on this floor. Defuse them.",
    "Floor clear. Move on.",
    "A better gun: more damage, less armour.",
    "About",
    /* 90 */ "Die Hard|An action game for a 132 x 176 handset.|Thirteen floors, one way out.|",
    "Music",
    "Sound",
    "Help",
    "Arrows or 2 4 6 8 move, 1 3 7 9 diagonally. 5 or the centre key shoots while held. Hold 0 to aim a grenade, move the cursor, 5 throws, 0 cancels. Hold # to open doors and use objects. Left soft key: pause and map. Right soft key: status panel, * turns its page. In the bomb puzzle 1 to 9 turn the pipes.",
    "Paused",
    "On",
    "Off",
    "Back",
    "Select",
    /* 100 */ "Keycards",
    "Bombs  Targets",
    "",
    "An action game",
    "Loading...",
    "Thanks for playing",
    "DIE HARD",
    "See you soon",
    "A locked office. Search it.",
    "Time is up! Try again.",
    /* 110 */ "Skip Level",
    "Start a new game?",
    "GAME OVER",
    "Five minutes left. Move!",
    "Find the hostages before it is too late.",
    "All hostages are safe.",
    "More of them upstairs.",
    "The roof is close now. The stairs are guarded, so take the service corridor, keep your head down and watch every door on the way up.",
    "Out of ammo! Find more clips.",
    "Floor",
    /* 120 */ "Garage",
    "Training",
    "Objectives",
    "A security pass.",
    "No alarm raised",
    "Ammo clips found",
    "Medikits found",
    "Grenade packs found",
    "Bonus Puzzle",
    "Weapon upgrade found",
    /* 130 */ "Not hit once",
    "Enemies killed",
    "* shows the objectives",
    "Well done!",
    "Best",
    "Solved!",
    "Time",
    "Loading...",
    "The bomb went off!" };

  /* frame id, sheet, width, height, origin x, origin y */
  static final int[][] FRAMES = {
    { 0, 0, 12, 5, 6, 2 },
    { 1, 1, 10, 10, 5, 5 }, { 2, 1, 6, 10, 3, 5 }, { 3, 1, 8, 8, 4, 4 }, { 4, 1, 10, 6, 5, 3 },
    { 5, 1, 12, 12, 6, 6 }, { 6, 1, 12, 8, 6, 4 }, { 7, 1, 8, 12, 4, 6 }, { 8, 1, 12, 6, 6, 3 },
    { 9, 2, 60, 6, 0, 0 }, { 10, 2, 12, 12, 0, 0 }, { 11, 2, 12, 12, 0, 0 }, { 12, 2, 12, 12, 0, 0 },
    { 13, 2, 12, 12, 0, 0 }, { 14, 2, 12, 12, 0, 0 }, { 15, 2, 12, 12, 0, 0 }, { 16, 2, 8, 12, 0, 0 },
    { 17, 1, 14, 6, 7, 3 }, { 18, 24, 32, 16, 16, 8 }, { 19, 2, 12, 12, 0, 0 }, { 20, 46, 32, 16, 16, 8 },
    { 21, 2, 12, 12, 0, 0 }, { 22, 44, 12, 12, 6, 6 }, { 23, 2, 12, 12, 0, 0 }, { 24, 33, 10, 10, 5, 5 },
    { 25, 33, 14, 14, 7, 7 }, { 26, 33, 6, 6, 3, 18 }, { 27, 33, 4, 4, 2, 2 }, { 28, 33, 32, 32, 16, 16 },
    { 29, 33, 6, 6, 3, 3 }, { 30, 33, 6, 6, 3, 12 }, { 31, 8, 12, 16, 6, 16 }, { 32, 16, 12, 6, 6, 3 },
    { 33, 45, 20, 10, 10, 8 }, { 34, 25, 12, 16, 6, 16 }, { 35, 47, 20, 10, 10, 8 },
    { 36, 2, 28, 28, 0, 0 }, { 37, 2, 28, 28, 0, 0 }, { 38, 2, 28, 28, 0, 0 }, { 39, 16, 12, 6, 6, 3 },
    { 40, 25, 16, 20, 8, 20 }, { 41, 6, 12, 16, 6, 12 }, { 42, 43, 16, 16, 8, 8 }, { 43, 7, 16, 12, 8, 6 },
    { 44, 44, 6, 6, 3, 3 }, { 45, 44, 16, 16, 8, 8 }, { 46, 44, 4, 4, 2, 2 },
    { 47, 3, 6, 8, 0, 0 }, { 48, 3, 6, 8, 0, 0 }, { 49, 3, 6, 8, 0, 0 }, { 50, 3, 6, 8, 0, 0 },
    { 51, 3, 6, 8, 0, 0 }, { 52, 3, 6, 8, 0, 0 }, { 53, 3, 6, 8, 0, 0 }, { 54, 3, 6, 8, 0, 0 },
    { 55, 3, 6, 8, 0, 0 }, { 56, 3, 6, 8, 0, 0 }, { 57, 3, 6, 8, 0, 0 },
    { 58, 4, 16, 8, 0, 0 }, { 59, 4, 20, 6, 0, 0 }, { 60, 4, 40, 8, 0, 0 }, { 61, 4, 20, 6, 0, 0 },
    { 62, 4, 12, 12, 0, 0 }, { 63, 4, 16, 1, 0, 0 }, { 64, 4, 8, 8, 0, 0 }, { 65, 5, 8, 8, 0, 0 },
    { 66, 4, 8, 8, 0, 0 }, { 67, 5, 8, 8, 0, 0 }, { 68, 42, 22, 21, 0, 0 }, { 174, 43, 22, 21, 0, 0 },
    { 177, 4, 3, 13, 1, 0 }, { 178, 4, 13, 3, 0, 1 }, { 179, 5, 3, 13, 1, 0 }, { 180, 5, 13, 3, 0, 1 },
    { 181, 3, 3, 13, 1, 0 }, { 182, 3, 13, 3, 0, 1 } };

  /* sheets that hold directional frames: the frame's sheet and the four after it */
  static final int[] DIRECTIONAL = { 8, 16, 25, 33 };

  /**
   * The index here is the sheet number used by FRAMES, DIRECTIONAL and SHEET_COLOURS; only sheets
   * that end up with frames get files, and "_" and ":" are dropped from file names but kept in
   * core.lst.
   */
  static final String[] IMAGE_NAMES = { "shadow", "pickups", "faces",
    "subgame1", "subgame2", "subgame3", "hostages", "van2", "bruceu",
    "_bruceur", "brucer", "_brucedr", "bruced", "*brucedl", "*brucel",
    "*bruceul", "legsu", "_legsur", "legsr", "_legsdr", "legsd", "*legsdl",
    "*legsl", "*legsul", "door", "enemyu", "_enemyur", "enemyr", "_enemydr",
    "enemyd", "*spare", "*spare", "*spare", ":fxu", "_fxur", ":fxr", "_fxdr",
    ":fxd", "*fxdl", "*fxl", "*fxul", "title", "titlehi", "pictures",
    "props", "bdie", "liftdoor", "edie", "carpet01", "floor01",
    "floor02", "floor03", "outside", "tops01", "tops02", "walls01", "walls03",
    "walls04", "shelves", "concretefloor", "concretefloor2", "garageexit", "van",
    "lobby01", "toilet", "scenery", "office", "lift", "construct" };

  /**
   * Entry s colours sheet s; the zeros stand at sheets 13-15, 21-23, 30-32 and 38-40, which no
   * frame reaches, and the list ends at 47, the highest sheet FRAMES and its directional copies
   * use.
   */
  static final int[] SHEET_COLOURS = { 0x303030, 0x20c040, 0x4060c0, 0xffffff, 0x909090, 0xffd020,
    0xe0a080, 0x806040, 0x3050d0, 0x3050d0, 0x3050d0, 0x3050d0, 0x3050d0, 0, 0, 0, 0x203070, 0x203070,
    0x203070, 0x203070, 0x203070, 0, 0, 0, 0x8b5a2b, 0xc03030, 0xc03030, 0xc03030, 0xc03030, 0xc03030,
    0, 0, 0, 0xffa020, 0xffa020, 0xffa020, 0xffa020, 0xffa020, 0, 0, 0, 0x601818, 0x182848, 0xa0a0ff,
    0xff4040, 0x3050d0, 0x40d0d0, 0xc03030 };

  /* floor and wall tile sheets of each level */
  static final String[][] LEVEL_SHEETS = { { "concretefloor", "walls01" }, { "concretefloor2", "garageexit" },
    { "lobby01", "walls03" }, { "carpet01", "walls04" }, { "office", "shelves" }, { "floor01", "walls01" },
    { "floor02", "tops01" }, { "toilet", "walls03" }, { "floor03", "tops02" }, { "carpet01", "lift" },
    { "concretefloor", "construct" }, { "office", "walls04" }, { "outside", "scenery" } };
  /**
   * One row per level, floor colour then wall colour; a sheet name shared by several levels is
   * drawn once, in the colour of the first level that names it.
   */
  static final int[][] TILE_COLOURS = { { 0x505050, 0x202020 }, { 0x404048, 0x605030 }, { 0x6a5a40, 0x2a2a3a },
    { 0x502828, 0x383828 }, { 0x485848, 0x603818 }, { 0x586058, 0x202020 }, { 0x605848, 0x283038 },
    { 0x7890a0, 0x2a2a3a }, { 0x585040, 0x302838 }, { 0x502828, 0x505060 }, { 0x505050, 0x706020 },
    { 0x485848, 0x383828 }, { 0x304830, 0x206020 } };

  /**
   * Scripts and Levels add to the same lists, so they must run before writePack, which packs only
   * what is registered when it runs.
   */
  public static void main(String[] args) throws Exception {
    // An optional first argument replaces the output directory.
    if (args.length > 0)
      out = args[0] + "/";
    writeTexts();
    writeFont();
    writeNumbers();
    writeArt();
    writeFrames();
    Scripts.write();
    Levels.write();
    writeMusic();
    writePack();
  }

  /**
   * Names are not checked here, so each caller must keep them unique; writeMap looks a tile sheet
   * up in names before adding it.
   */
  static void add(String name, byte[] data) {
    names.add(name);
    datas.add(data);
  }

  /**
   * Loose files go straight to the output directory and never enter the bins; an existing file is
   * overwritten.
   */
  static void save(String name, byte[] data) throws Exception {
    FileOutputStream os = new FileOutputStream(out + name);
    os.write(data);
    os.close();
  }

  static byte[] png(BufferedImage image) throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    ImageIO.write(image, "png", os);
    return os.toByteArray();
  }

  /**
   * An opaque single-colour image, used for every placeholder sheet and tile.
   */
  static BufferedImage block(int w, int h, int colour) {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(colour));
    g.fillRect(0, 0, w, h);
    return image;
  }

  /**
   * Draws onto a transparent canvas: x = (w - text width) / 2 centres the text across, and y = (h
   * + ascent - descent) / 2 sets the baseline so the ascent-to-descent box sits in the middle; for
   * a 6-pixel cell and a 5-pixel digit, x is 0 after integer division.
   */
  static BufferedImage textImage(String text, int w, int h, Font f, int colour) {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setFont(f);
    g.setColor(new Color(colour));
    FontMetrics fm = g.getFontMetrics();
    g.drawString(text, (w - fm.stringWidth(text)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
    return image;
  }

  static void writeTexts() throws Exception {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < TEXTS.length; i++)
      buf.append(TEXTS[i]).append("\r\n");
    // Each entry ends in CRLF, so the reader finds text n after n line breaks; every character in
    // TEXTS is plain ASCII, which Latin-1 encodes as is.
    save("tx", buf.toString().getBytes("ISO-8859-1"));
  }

  /* '{' and '}' stand for the ticks of the objectives page */
  static String glyph(char c) {
    // small.fnt still lists '{' and '}' under their own characters, so text holding them shows the
    // marks, and their advances are measured on the marks.
    return c == '{' ? "\u2713" : c == '}' ? "\u2717" : String.valueOf(c);
  }

  /**
   * small.fnt begins with "small", then "cell,space", then one "char,x,y,advance" line per glyph
   * whose box in sfont.png starts at (x, y) and is cell pixels tall; both files go into the pack.
   */
  static void writeFont() throws Exception {
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    FontMetrics fm = probe.createGraphics().getFontMetrics(font);
    // Line height: the font's ascent plus descent, plus one pixel between rows.
    int cell = fm.getAscent() + fm.getDescent() + 1;
    // The space is never drawn; only its advance, one pixel wider than the font's, goes into the
    // header.
    int space = fm.charWidth(' ') + 1;
    int width = 128;
    // The sheet is 128 pixels wide and eight rows tall, so the 93 drawn glyphs must wrap into at
    // most eight rows.
    BufferedImage sheet = new BufferedImage(width, cell * 8, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = sheet.createGraphics();
    g.setFont(font);
    g.setColor(Color.WHITE);
    StringBuffer spec = new StringBuffer("small\n" + cell + "," + space + "\n");
    int x = 0;
    int y = 0;
    // Every printable ASCII character after the space, except '|', which gets no glyph.
    for (char c = 33; c < 127; c++) {
      if (c == '|')
        continue;
      // One pixel of gap after each glyph is counted in its advance.
      int advance = fm.stringWidth(glyph(c)) + 1;
      // Wraps early enough to keep space + 2 pixels free at the right edge; with a 3-pixel space,
      // a glyph that would end past x 123 moves to the next row.
      if (x + advance > width - space - 2) {
        x = 0;
        y += cell;
      }
      // drawString takes the baseline, so adding the ascent puts the glyph's top at row y.
      g.drawString(glyph(c), x, y + fm.getAscent());
      // For ',' the line starts ",,", the first comma being the character; the other fields follow
      // as for any glyph.
      spec.append(c == ',' ? "," : String.valueOf(c)).append(",").append(x).append(",").append(y)
        .append(",").append(advance).append("\n");
      x += advance;
    }
    add("sfont.png", png(sheet));
    add("small.fnt", spec.toString().getBytes("ISO-8859-1"));
  }

  /**
   * A 6 x 88 strip of eleven 8-row cells: digits 0 to 9, then '-' as cell 10, each at y = d x 8,
   * so '7' starts at row 56.
   */
  static void writeNumbers() throws Exception {
    BufferedImage image = new BufferedImage(6, 8 * 11, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    for (int d = 0; d < 11; d++)
      g.drawImage(textImage(d < 10 ? "" + d : "-", 6, 8, font, 0xffffff), 0, d * 8, null);
    add("numbers.png", png(image));
  }

  /**
   * logo.png and titlede.png are saved loose, and the rest go into the pack. title.png takes sheet
   * 41's colour, the "title" entry of IMAGE_NAMES; FRAMES puts no frame on sheet 41, so
   * writeFrames adds no second title.png.
   */
  static void writeArt() throws Exception {
    BufferedImage logo = textImage("DIE HARD", 120, 24, new Font("DejaVu Sans", Font.BOLD, 18), 0xe02020);
    save("logo.png", png(logo));
    save("titlede.png", png(block(80, 1, 0xe02020)));
    add("fox.png", png(block(64, 40, 0xd07020)));
    add("mos.png", png(block(64, 40, 0x2050a0)));
    add("dm.png", png(block(64, 40, 0x208040)));
    add("title.png", png(block(60, 80, SHEET_COLOURS[41])));
  }

  /**
   * Produces frames.bin, which maps each frame id to a sheet and an entry index; then, for every
   * sheet holding entries, a .fr table of six-byte entries and a placeholder image large enough to
   * cover them; and finally core.lst naming the sheets.
   */
  static void writeFrames() throws Exception {
    // Room for ids 0 to 182, the highest id in FRAMES; an id missing from FRAMES keeps both of its
    // bytes at 0.
    int frameCount = 183;
    byte[] frames = new byte[frameCount * 2];
    ArrayList[] entries = new ArrayList[IMAGE_NAMES.length];
    for (int i = 0; i < entries.length; i++)
      entries[i] = new ArrayList();
    for (int i = 0; i < FRAMES.length; i++) {
      int[] f = FRAMES[i];
      // Two bytes per id: the sheet, then the entry's position on that sheet counted before adding
      // it, so frame 2, the second frame on sheet 1, gets index 1.
      frames[f[0] * 2] = (byte) f[1];
      frames[f[0] * 2 + 1] = (byte) entries[f[1]].size();
      // Entry layout is x, y, width, height, origin x, origin y; x and y start at 0, so most
      // frames of a sheet share its top-left corner.
      int[] entry = { 0, 0, f[2], f[3], f[4], f[5] };
      // Frames 47 to 57 sit in a row six pixels apart, matching the eleven clock cells drawn for
      // sheet 3; frame 52 gets x 30.
      if (f[0] >= 47 && f[0] <= 57)
        entry[0] = (f[0] - 47) * 6;
      // Frames 181 and 182 get x 66 and 79, inside the white bar drawn at x 66 for sheet 3.
      if (f[0] >= 181)
        entry[0] = 66 + (f[0] - 181) * 13;
      entries[f[1]].add(entry);
      // A frame on a directional sheet is also added to the four sheets after it. No FRAMES row
      // names those four directly, so each copy has the same index as on the base sheet, and
      // frames.bin's index holds for every facing.
      for (int d = 0; d < DIRECTIONAL.length; d++)
        if (DIRECTIONAL[d] == f[1])
          for (int s = 1; s < 5; s++)
            entries[f[1] + s].add(entry);
    }
    add("frames.bin", frames);
    StringBuffer core = new StringBuffer();
    // Sheets without entries are skipped and produce no .fr, no .png and no core.lst line.
    for (int s = 0; s < IMAGE_NAMES.length; s++) {
      if (entries[s].isEmpty())
        continue;
      // "_bruceur" becomes bruceur.fr and bruceur.png, while core.lst below keeps the raw name.
      String name = IMAGE_NAMES[s].replace("_", "").replace(":", "");
      byte[] table = new byte[entries[s].size() * 6];
      // Image size is the largest x + width and y + height over the entries, at least 1; sheet 3
      // reaches 92 x 13 through frame 182 at x 79 with width 13.
      int w = 1;
      int h = 1;
      for (int e = 0; e < entries[s].size(); e++) {
        int[] entry = (int[]) entries[s].get(e);
        // Each value is stored in one byte, so every coordinate and size must stay below 256.
        for (int k = 0; k < 6; k++)
          table[e * 6 + k] = (byte) entry[k];
        w = Math.max(w, entry[0] + entry[2]);
        h = Math.max(h, entry[1] + entry[3]);
      }
      add(name + ".fr", table);
      BufferedImage image = block(w, h, SHEET_COLOURS[s]);
      // Sheet 3 is redrawn on a transparent canvas: cell 0 holds ':' and cell d holds digit d - 1,
      // so frame 47 shows ':' and frame 48 shows '0'.
      if (s == 3) {
        /* the puzzle's clock digits */
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int d = 0; d < 11; d++)
          g.drawImage(textImage(d == 0 ? ":" : "" + (d - 1), 6, 8, font, 0xffffff), d * 6, 0, null);
        g.setColor(Color.WHITE);
        g.fillRect(66, 0, 26, 13);
      }
      add(name + ".png", png(image));
      // Sheets 2, 3, 4, 5 and 42 are held back here and appended after the loop in a fixed order,
      // each as a line with the name and a line with "0".
      if (s != 2 && s != 3 && s != 4 && s != 5 && s != 42)
        core.append(IMAGE_NAMES[s]).append("\r\n0\r\n");
    }
    // All five of these sheets receive frames, so their .png files are in the pack.
    core.append("faces\r\n0\r\nsubgame1\r\n0\r\nsubgame2\r\n0\r\nsubgame3\r\n0\r\ntitlehi\r\n0\r\n");
    add("core.lst", core.toString().getBytes("ISO-8859-1"));
  }

  /* a silent MIDI file and a silent WAV */
  static void writeMusic() throws Exception {
    // A format-0 header with one track and 96 ticks per quarter note, then a track whose only
    // event is end-of-track, so each tune plays nothing.
    byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0,
      (byte) 0xff, 0x2f, 0 };
    // All six sound files are saved loose with the same bytes.
    String[] files = { "title.mid", "pistol.mid", "explosion.mid", "item.mid", "move.mid", "open.mid" };
    for (int i = 0; i < files.length; i++)
      save(files[i], midi);
    // 800 samples at 8000 Hz is a tenth of a second.
    int samples = 800;
    ByteArrayOutputStream wav = new ByteArrayOutputStream();
    wav.write("RIFF".getBytes());
    // The RIFF size counts everything after this field: 36 header bytes plus the data.
    int32(wav, 36 + samples);
    wav.write("WAVEfmt ".getBytes());
    int32(wav, 16);
    // PCM format 1, one channel.
    wav.write(new byte[] { 1, 0, 1, 0 });
    int32(wav, 8000);
    // The byte rate equals the sample rate because each sample is one byte.
    int32(wav, 8000);
    // Block align 1 and 8 bits per sample.
    wav.write(new byte[] { 1, 0, 8, 0 });
    wav.write("data".getBytes());
    int32(wav, samples);
    // Eight-bit PCM is unsigned, so 128 is the silent midpoint.
    for (int i = 0; i < samples; i++)
      wav.write(128);
    save("4.wav", wav.toByteArray());
  }

  /**
   * Little-endian, low byte first: 8000 is 0x1F40 and comes out as 40 1F 00 00.
   */
  static void int32(ByteArrayOutputStream os, int value) {
    for (int i = 0; i < 4; i++)
      os.write(value >> (i * 8) & 0xff);
  }

  /* res-head.bin: bin size, count, then name, size, bin, offset of each resource */
  static void writePack() throws Exception {
    // All resources are concatenated in add order; each one's place is its start offset, split
    // into a bin number and an offset within that bin.
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    StringBuffer head = new StringBuffer();
    head.append(BIN_SIZE).append("\r\n").append(names.size()).append("\r\n");
    for (int i = 0; i < names.size(); i++) {
      byte[] data = (byte[]) datas.get(i);
      // A resource starting at byte 40000 is recorded as bin 1, offset 7232.
      head.append(names.get(i)).append("\r\n").append(data.length).append("\r\n")
        .append(all.size() / BIN_SIZE).append("\r\n").append(all.size() % BIN_SIZE).append("\r\n");
      all.write(data);
    }
    byte[] bytes = all.toByteArray();
    // Deletes bin files from an earlier run first, so a smaller pack leaves no stale
    // higher-numbered bin behind.
    File[] old = new File(out).listFiles();
    for (int i = 0; i < old.length; i++)
      if (old[i].getName().matches("bin[0-9]+"))
        old[i].delete();
    // Cuts the stream into BIN_SIZE pieces with a shorter last one: 70000 bytes give bin0 and bin1
    // of 32768 bytes and bin2 of 4464.
    for (int b = 0; b * BIN_SIZE < bytes.length; b++) {
      byte[] bin = new byte[Math.min(BIN_SIZE, bytes.length - b * BIN_SIZE)];
      System.arraycopy(bytes, b * BIN_SIZE, bin, 0, bin.length);
      save("bin" + b, bin);
    }
    // The header is written last, after every bin.
    save("res-head.bin", head.toString().getBytes("ISO-8859-1"));
  }
}

/* The three scripts in ScriptRunner's format and obj.bin, the spawnable types. */
final class Scripts {
  /**
   * Maps mark names to byte positions, cleared at each asm call so every label may reuse names
   * such as "w".
   */
  static HashMap marks = new HashMap();

  /* ints are bytes; ":x" marks a place, ">x" is the relative jump to it */
  static byte[] asm(Object[] ops) {
    // Works in two passes. The first gives every ":" mark the position of the next byte and counts
    // one byte for every other op; the second writes ints as bytes and each ">" jump as the mark's
    // position minus the jump byte's own position. In o(":w", 183, 172, ">w", 179, 2), w is 0 and
    // the jump sits at 2, so it is stored as -2.
    marks.clear();
    int pos = 0;
    for (int i = 0; i < ops.length; i++) {
      if (ops[i] instanceof String && ((String) ops[i]).startsWith(":"))
        marks.put(((String) ops[i]).substring(1), Integer.valueOf(pos));
      else
        pos++;
    }
    byte[] code = new byte[pos];
    pos = 0;
    for (int i = 0; i < ops.length; i++) {
      if (ops[i] instanceof Integer)
        code[pos++] = (byte) ((Integer) ops[i]).intValue();
      else if (((String) ops[i]).startsWith(">")) {
        code[pos] = (byte) (((Integer) marks.get(((String) ops[i]).substring(1))).intValue() - pos);
        pos++;
      }
    }
    return code;
  }

  /**
   * Varargs shorthand that builds one label's op list.
   */
  static Object[] o(Object... ops) {
    return ops;
  }

  /* a label that is never started: it only waits */
  static byte[] file(Object[][] labels) {
    // The file holds the label count, then each label's length and bytes; os.write keeps only the
    // low byte of each, so a file may hold at most 255 labels and a label at most 255 bytes.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    os.write(labels.length);
    for (int i = 0; i < labels.length; i++) {
      // A null label gets o(183, 179, i), with its own index as the last byte, e.g. 183, 179, 6
      // for label 6.
      byte[] code = asm(labels[i] != null ? labels[i] : o(183, 179, i));
      os.write(code.length);
      os.write(code, 0, code.length);
    }
    return os.toByteArray();
  }

  /**
   * Builds bruce.scr, objects.scr and baddies.scr, registering each through MakePack.add, then the
   * obj.bin type table.
   */
  static void write() {
    // Labels 6, 10 and 11 stay null and get the default from file.
    Object[][] bruce = new Object[13][];
    bruce[0] = o(194, 201, -5, 5, -8, 2, 203, 31, 179, 0);
    bruce[1] = o(31, 179, 1);
    bruce[2] = o(194, 31, 179, 2);
    /* variant 1: fire now, 2: may stop, 3: stopping (set by GameMain), 4: done */
    bruce[3] = o(194, 173, 145, 31, 31, 31, 31, 146, 31, 31, 31, 31, 177, ">stop", 179, 3, ":stop", 148, ":w", 31, 169,
      ">w");
    bruce[4] = o(194, 31, 179, 4);
    bruce[5] = o(194, 144, 31, 31, 31, 145, ":w", 31, 169, ">w");
    bruce[7] = o(249, 32, 183, 179, 7);
    bruce[8] = o(249, 32, 183, 179, 8);
    /* hit: variant 1 when it is over; a dead player lies still, then action 31 revives him */
    bruce[9] = o(194, 144, 31, 31, 31, 31, 145, 31, 31, 31, 31, 170, 50, ":d", 33, 33, 33, 33, 172, ">d", 220, 31,
      179, 0);
    bruce[12] = o(194, 33, 179, 12);
    MakePack.add("bruce.scr", file(bruce));

    // Every label except 14 is filled below; label 14 gets the default.
    Object[][] objects = new Object[30][];
    objects[0] = o(":w", 183, 172, ">w", 179, 2);
    /* a grenade flies, then goes off as the code's explosion: action 12 */
    objects[1] = o(201, -3, 3, -3, 3, 203, 170, 24, ":f", 29, 220, 6, 172, ">f", 220, 12, 206);
    objects[2] = o(162, 16, 194, 201, -16, 16, -16, 16, 203, 218, 2, 28, 28, 28, 28, 28, 28, 28, 28, 206);
    objects[3] = o(203, 26, 26, 206);
    objects[4] = o(203, 170, 20, ":w", 27, 172, ">w", 206);
    objects[5] = o(203, 30, 30, 30, 30, 206);
    // Objects 6 to 15 share one script and differ only in the byte after 203, taken from this
    // list; k = 8 is skipped, which leaves label 14.
    int[] pickupFrames = { 1, 2, 3, 4, 5, 6, 7, 8, 0, 17 };
    for (int k = 0; k < pickupFrames.length; k++)
      if (k != 8)
        objects[6 + k] = o(201, -7, 7, -7, 7, 203, pickupFrames[k], 223, 220, 0, 206);
    objects[16] = o(201, -16, 16, -8, 8, 203, ":t", 18, 223, 220, 8, 207, 177, ">open", 169, ">t", ":open", 206);
    objects[17] = o(201, -8, 8, -16, 16, 203, ":t", 18, 223, 220, 9, 207, 177, ">open", 169, ">t", ":open", 206);
    objects[18] = o(201, -16, 16, -8, 8, 203, ":t", 20, 223, 220, 17, 207, 177, ">open", 169, ">t", ":open", 220,
      20, ":i", 20, 169, ">i");
    // Objects 19 to 22 differ only in the byte after the four bounds.
    int[] holdFrames = { 41, 42, 43, 22 };
    for (int k = 0; k < holdFrames.length; k++)
      objects[19 + k] = o(201, -8, 8, -8, 8, holdFrames[k], ":a", 220, 7, 183, 169, ">a");
    objects[23] = o(201, -8, 8, -8, 8, 223, 220, 18, 206);
    objects[24] = o(201, -8, 8, -8, 8, 223, 220, 19, 206);
    objects[25] = o(201, -8, 8, -8, 8, 223, 220, 3, 206);
    objects[26] = o(201, -8, 8, -8, 8, 223, 220, 4, 206);
    objects[27] = o(201, -8, 8, -8, 8, 203, 45, 223, 220, 33, 218, 6, ":i", 45, 169, ">i");
    /* level 12's final event refuses as an exit does until the level is done */
    objects[28] = o(201, -16, 16, -16, 16, 203, ":t", 45, 223, 220, 17, 207, 177, ">open", 169, ">t", ":open", 220,
      41, ":i", 45, 169, ">i");
    objects[29] = o(219, 220, 28, 170, 60, ":w", 183, 172, ">w", 214, 220, 29, 206);
    MakePack.add("objects.scr", file(objects));

    // Only labels 4, 5, 7, 10 to 14, 20, 51 and 52 are written; the other 42 get the default.
    Object[][] baddies = new Object[53][];
    baddies[4] = o(":d", 35, 169, ">d");
    baddies[5] = o(194, 34, 34, 34, 179, 11);
    baddies[7] = o(249, 39, 183, 179, 7);
    baddies[10] = o(162, 17, 243, 40, 201, -5, 5, -8, 2, 203, 232, 1, 0, 179, 11);
    /* patrol between the spawn points nearby until the player is in view */
    baddies[11] = o(241, 170, 40, ":p", 233, 177, ">eng", 34, 172, ">p", 179, 11, ":eng", 179, 13);
    /* wait until the player can be seen */
    baddies[12] = o(233, 177, ">eng", 234, 177, ">turn", 34, 179, 12, ":turn", 170, 30, ":t", 34, 172, ">t", 242,
      ":eng", 179, 13);
    // Both ">throw" jumps go forward to the same mark, so their stored offsets differ by their
    // positions.
    baddies[13] = o(194, 253, 2, 0, 242, 220, 11, 170, 30, ":w", 34, 172, ">w", 220, 35, 177, ">throw", 242, 170,
      60, ":v", 34, 172, ">v", 220, 35, 177, ">throw", 179, 11, ":throw", 220, 34, 34, 34, 179, 11);
    baddies[14] = o(162, 17, 243, 40, 201, -5, 5, -8, 2, 203, 232, 1, 0, 179, 12);
    baddies[20] = o(162, 20, 220, 21, 201, -6, 6, -10, 2, 203, 232, 1, 0, 179, 11);
    baddies[51] = o(194, 34, 34, 179, 11);
    baddies[52] = o(":d", 35, 169, ">d");
    MakePack.add("baddies.scr", file(baddies));

    /* state, action, face label, direction, flags, script file, spawn offset, actionParam */
    short[][] types = new short[160][];
    types[8] = row(-1, 5, 1, 0, 0);
    types[9] = row(-1, 4, 1, 0, 0);
    types[10] = row(-1, 0, 1, 0, 0);
    types[11] = row(-1, 1, 1, 0x4000, 0);
    types[12] = row(-1, 3, 1, 0, 0);
    int[] obstacleParams = { 0, 1, 2, 9, 15, 4 };
    // Types 16 to 27 come in pairs: the state alternates between 16 and 17 with k & 1, and k >> 1
    // picks the param, so k = 5 gives type 21 with state 17 and param 2.
    for (int k = 0; k < 12; k++)
      types[16 + k] = row(16 + (k & 1), -1, 1, 0x1000, obstacleParams[k >> 1]);
    // Types 32 to 39 take actions 6 to 13 and params 0 to 7.
    for (int k = 0; k < 8; k++)
      types[32 + k] = row(-1, 6 + k, 1, 0x1000, k);
    types[138] = row(-1, 15, 1, 0x1000, 9);
    types[104] = row(-1, 8, 1, 0x1000, 2);
    types[42] = row(-1, 9, 1, 0x1000, 3);
    types[43] = row(-1, 6, 1, 0x1000, 0);
    types[48] = row(18, -1, 1, 0x1000, 0);
    types[60] = row(10, 15, 2, 0x5089, 0);
    // Type 40 shares the same array as type 60; it is not a copy.
    types[40] = types[60];
    types[61] = row(14, 15, 2, 0x5089, 0);
    types[62] = row(20, 15, 2, 0x5089, 0);
    int[] holdParams = { 0, -1, -2, -3, 42 };
    // The state is 19 + min(k, 2 + (k & 1)): k 0 to 3 give 19 to 22, and k = 4 gives 21 again, so
    // type 74 has state 21 and param 42.
    for (int k = 0; k < holdParams.length; k++)
      types[70 + k] = row(19 + Math.min(k, 2 + (k & 1)), -1, 1, 0x1000, holdParams[k]);
    types[80] = row(23, -1, 1, 0x1000, 0);
    types[81] = row(24, -1, 1, 0x1000, 0);
    types[82] = row(25, -1, 1, 0x1000, 26);
    types[83] = row(27, -1, 1, 0x1000, 0);
    types[84] = row(28, -1, 1, 0x1000, 0);
    types[85] = row(29, -1, 1, 0, 0);
    types[86] = row(26, -1, 1, 0x1000, 1);
    // Sixteen bytes per type, eight shorts each written low byte first. A type without a row gets
    // state -1, action -1, face -1, direction 0, flags 0, file 0, 0x0808 and param 0, so -1
    // becomes FF FF.
    byte[] bin = new byte[types.length * 16];
    for (int t = 0; t < types.length; t++) {
      short[] r = types[t] != null ? types[t] : row(-1, -1, 0, 0, 0);
      for (int k = 0; k < 8; k++) {
        bin[t * 16 + k * 2] = (byte) r[k];
        bin[t * 16 + k * 2 + 1] = (byte) (r[k] >> 8);
      }
    }
    MakePack.add("obj.bin", bin);
  }

  /**
   * Fills the eight fields listed above: the face label is always -1, direction is 4 for script
   * file 2 and 0 otherwise, and the spawn offset is always 0x0808.
   */
  static short[] row(int state, int action, int file, int flags, int param) {
    return new short[] { (short) state, (short) action, -1, (short) (file == 2 ? 4 : 0), (short) flags,
      (short) file, 0x0808, (short) param };
  }
}

/* The thirteen maps m0 ... m12 in TileMap.loadMap's format, with their tile sheets. */
final class Levels {
  /**
   * A 20 x 26 map whose row 13 is a wall split by a two-tile gap at x 9 and 10, giving an upper
   * room in rows 1 to 12 and a lower room in rows 14 to 24.
   */
  static final int W = 20;
  static final int H = 26;
  /* rows of void below the room: the view draws 13 rows from the camera's and must not leave the map */
  static final int PAD = 7;
  /* targets and bombs, as GameMain.levelParams counts them */
  static final int[] TARGETS = { 2, 0, 2, 3, 2, 10, 1, 2, 2, 6, 0, 6, 1 };
  /**
   * Bombs alternate lower and upper rooms, starting in the lower room; targets alternate the other
   * way.
   */
  static final int[] BOMBS = { 0, 1, 2, 1, 4, 0, 1, 1, 3, 5, 10, 3, 0 };
  /* enemies, ammo clips, grenade packs, medikits, weapon upgrades: enough for GameMain.requiredTable */
  static final int[][] SUPPLIES = { { 2, 1, 1, 1, 0 }, { 2, 3, 2, 1, 0 }, { 7, 2, 1, 1, 0 }, { 2, 1, 3, 3, 1 },
    { 5, 2, 3, 1, 0 }, { 2, 1, 2, 1, 0 }, { 10, 4, 1, 1, 1 }, { 2, 2, 2, 1, 0 }, { 6, 2, 1, 4, 0 },
    { 12, 3, 1, 1, 0 }, { 2, 2, 1, 1, 0 }, { 10, 4, 1, 1, 0 }, { 2, 1, 1, 1, 0 } };
  /* the obstacle in the gap of the middle wall, and the pickup it asks for (0: none) */
  static final int[] GAP_DOOR = { 20, 16, 18, 22, 20, 16, 24, 26, 18, 16, 16, 24, 16 };
  /**
   * The item goes to the lower room, the same half as the thing put at (2, 22).
   */
  static final int[] GAP_ITEM = { 38, 0, 33, 0, 0, 0, 37, 0, 33, 0, 0, 37, 0 };

  /**
   * tiles and things hold the level being built and are shared by write, put, place and writeMap;
   * write resets them, and the two counters, for each level.
   */
  static byte[] tiles;
  static ArrayList things;
  /**
   * Count the candidate places already tried in each room, so place never retries one.
   */
  static int nextUpper;
  static int nextLower;

  /**
   * Per level: walls, fixed things, spawn points, then the placed items in a fixed order, then
   * writeMap; the order matters because each place call avoids everything put before it.
   */
  static void write() throws Exception {
    for (int level = 0; level < 13; level++) {
      tiles = new byte[W * H];
      things = new ArrayList();
      nextUpper = 0;
      nextLower = 0;
      // Tile 1 marks a wall: the border, and row 13 except its gap.
      for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++)
          if (x == 0 || y == 0 || x == W - 1 || y == H - 1 || (y == 13 && x != 9 && x != 10))
            tiles[y * W + x] = 1;
      // Fixed things come first, so later placements keep clear of them; the gap obstacle sits in
      // the wall gap itself.
      put(2, 22, 14);
      put(10, 13, GAP_DOOR[level]);
      put(10, 2, level == 12 ? 84 : 48);
      // Grid points at x 3, 8, 13 and y 4, 9, 14, 19; none of them is a wall, so every level lists
      // all twelve as points of kind 1.
      for (int y = 4; y < H - 2; y += 5)
        for (int x = 3; x < W - 2; x += 5)
          spawnPoint(x, y);
      if (level == 0) {
        put(6, 14, 80);
        put(12, 21, 81);
        put(5, 9, 82);
      }
      if (level == 5 || level == 10)
        put(4, 20, 85);
      if (GAP_ITEM[level] != 0)
        place(false, GAP_ITEM[level]);
      place(false, 72);
      for (int i = 0; i < TARGETS[level]; i++)
        place(i % 2 == 0, 70);
      for (int i = 0; i < BOMBS[level]; i++)
        place(i % 2 == 1, 73);
      int[] supplies = SUPPLIES[level];
      // Enemies all go to the upper room, alternating types 60 and 61, except level 12's first,
      // which is type 62.
      for (int i = 0; i < supplies[0]; i++)
        place(true, level == 12 && i == 0 ? 62 : 60 + (i & 1));
      for (int i = 0; i < supplies[1]; i++)
        place(i % 2 == 0, 35);
      for (int i = 0; i < supplies[2]; i++)
        place(false, 34);
      for (int i = 0; i < supplies[3]; i++)
        place(i % 2 == 1, 32);
      for (int i = 0; i < supplies[4]; i++)
        place(true, 138);
      // Levels 0, 4, 8 and 12 get type 36.
      if (level % 4 == 0)
        place(false, 36);
      if (level == 9)
        place(true, 83);
      writeMap(level);
    }
  }

  /**
   * Spawn points of the level being built; writeMap writes and then clears them, so each map lists
   * only its own.
   */
  static ArrayList points = new ArrayList();

  static void spawnPoint(int x, int y) {
    if (tiles[y * W + x] == 0)
      points.add(new int[] { 1, x, y });
  }

  static void put(int x, int y, int type) {
    things.add(new int[] { x, y, type });
  }

  /* the next free place of the upper or the lower room, scattered over its rows and columns */
  static void place(boolean upper, int type) {
    while (true) {
      int k = upper ? nextUpper++ : nextLower++;
      // Candidate k lies at x = 3 + 5k mod 14 and y = base + (k / 14 + 3k) mod 8; in the upper
      // room, k = 0 gives (3, 3) and k = 1 gives (8, 6).
      int x = 3 + (k * 5) % 14;
      int y = (upper ? 3 : 15) + (k / 14 + k * 3) % 8;
      // Counting steps as |dx| + |dy|, a place is taken only if it is more than 3 steps from (2,
      // 22) and more than 1 step from every thing.
      boolean free = Math.abs(x - 2) + Math.abs(y - 22) > 3;
      for (int i = 0; i < things.size() && free; i++) {
        int[] t = (int[]) things.get(i);
        free = Math.abs(t[0] - x) + Math.abs(t[1] - y) > 1;
      }
      if (free) {
        put(x, y, type);
        return;
      }
    }
  }

  /**
   * Map layout: the sheet count; each sheet's name and "0" on CRLF lines; the width and the height
   * with padding; the tile bytes and padding rows; the spawn-entry columns; the spawn points; and
   * a wall bitmap.
   */
  static void writeMap(int level) throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    String[] sheets = MakePack.LEVEL_SHEETS[level];
    os.write(2);
    for (int s = 0; s < 2; s++) {
      os.write((sheets[s] + "\r\n0\r\n").getBytes("ISO-8859-1"));
      // Each tile sheet is added once, as a 16 x 16 block and a one-byte .col, both under the
      // sheet's name.
      if (!MakePack.names.contains(sheets[s] + ".png")) {
        MakePack.add(sheets[s] + ".png", MakePack.png(MakePack.block(16, 16, MakePack.TILE_COLOURS[level][s])));
        MakePack.add(sheets[s] + ".col", new byte[1]);
      }
    }
    os.write(W);
    // 26 + 7 = 33 rows.
    os.write(H + PAD);
    os.write(tiles, 0, tiles.length);
    // 255 fills the 140 padding bytes below the room.
    for (int i = 0; i < W * PAD; i++)
      os.write(255);
    /* the map's columns of spawn entries, ordered by x, each ordered by y */
    ArrayList columns = new ArrayList();
    for (int x = 0; x < W; x++) {
      ArrayList column = new ArrayList();
      // y is the outer loop and things the inner, so a column comes out ordered by y, with things
      // on one cell in insertion order.
      for (int y = 0; y < H; y++)
        for (int i = 0; i < things.size(); i++) {
          int[] t = (int[]) things.get(i);
          if (t[0] == x && t[1] == y)
            column.add(t);
        }
      if (!column.isEmpty())
        columns.add(column);
    }
    // The column count, then x and entry count per column, then, per column, each entry's y and
    // type; type 138 fits as the unsigned byte 138.
    os.write(columns.size());
    for (int c = 0; c < columns.size(); c++) {
      ArrayList column = (ArrayList) columns.get(c);
      os.write(((int[]) column.get(0))[0]);
      os.write(column.size());
    }
    for (int c = 0; c < columns.size(); c++) {
      ArrayList column = (ArrayList) columns.get(c);
      for (int i = 0; i < column.size(); i++) {
        int[] t = (int[]) column.get(i);
        os.write(t[1]);
        os.write(t[2]);
      }
    }
    // Each point is three bytes: kind, x, y.
    os.write(points.size());
    for (int i = 0; i < points.size(); i++) {
      int[] p = (int[]) points.get(i);
      os.write(p[0]);
      os.write(p[1]);
      os.write(p[2]);
    }
    points.clear();
    // One bit per tile over all 33 rows: 660 tiles need 82.5 bytes, so 82 + 1. Tile i sets bit i %
    // 8 of byte i >> 3, so tile 20, the wall at (0, 1), sets bit 4 of byte 2; the padding rows are
    // not in tiles, so their bits stay 0.
    byte[] blocks = new byte[(W * (H + PAD) >> 3) + 1];
    for (int i = 0; i < tiles.length; i++)
      if (tiles[i] == 1)
        blocks[i >> 3] |= 1 << (i % 8);
    os.write(blocks, 0, blocks.length);
    MakePack.add("m" + level, os.toByteArray());
  }
}
