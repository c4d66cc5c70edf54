/*
 * Draws text from one glyph sheet image, using per-character metrics parsed from a text resource
 * whose fields are separated by commas and newlines. The constructor loads the resource into the
 * static buffer and reads it token by token, filling position and advance tables indexed by
 * character code 0–255. The two line methods split text at '|' and pass each line to drawText,
 * which clips the sheet around one glyph at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  public int cellHeight;
  public int spaceWidth;
  /**
   * Sheet coordinates of each glyph's top-left corner, indexed by character code; codes of 256 and
   * above are drawn and measured as a space.
   */
  public int[] glyphX;
  public int[] glyphY;
  public int[] glyphAdvance;
  public Image sheet;
  public int sheetWidth;
  /**
   * Parser cursor and buffer, used only while a constructor runs; the buffer is nulled when it
   * finishes.
   */
  public static int dataPos;
  public static byte[] data;
  private static int clipX;
  private static int clipY;
  private static int clipW;
  private static int clipH;
  private static char curChar;

  public BitmapFont(String spec, Image sheetImage) {
    glyphX = new int[256];
    glyphY = new int[256];
    glyphAdvance = new int[256];
    data = GameData.readResource(spec);
    GameMain.introTarget++;
    dataPos = 0;
    sheet = sheetImage;

    // The first token is discarded, then come cell height and space width, then records of
    // character, x, y and advance, e.g. "A,10,0,6" puts 'A' at (10,0) with a 6-pixel advance.
    readToken();
    sheetWidth = sheetImage.getWidth();
    cellHeight = readInt();
    spaceWidth = readInt();
    while (dataPos < data.length) {
      char ch = readToken().charAt(0);
      glyphX[ch] = readInt();
      glyphY[ch] = readInt();
      glyphAdvance[ch] = readInt();
    }
    GameMain.introTarget++;
    // Space always gets a spaceWidth-wide cell at the sheet's top right, one pixel in from the
    // edge, overriding any space record in the data.
    glyphX[32] = sheetWidth - spaceWidth - 1;
    glyphY[32] = 0;
    glyphAdvance[32] = spaceWidth;

    data = null;
    System.gc();
  }

  private String readToken() {
    // A comma glyph appears as two commas: the first is the character and the second its
    // separator, so both are consumed.
    if (data[dataPos] == 44 && data[dataPos + 1] == 44) {
      dataPos += 2;
      return ",";
    }
    int end;
    for (end = dataPos; end < data.length && (data[end] != 44) && (data[end] != 10);) {
      end++;
    }

    // Trimming drops whitespace such as a carriage return before the newline; the cursor then
    // steps over the separator.
    String token = new String(data, dataPos, end - dataPos).trim();
    dataPos = end + 1;
    return token;
  }

  private int readInt() {
    return Integer.parseInt(readToken());
  }

  public final int drawLines(Graphics graphics, String text, int x, int y, int reserved, int minY, int maxY) {
    int index = 0;
    int lineStart = 0;
    int lineEnd = 0;
    int length = text.length();
    // A line ends at '|' or at the last character, and that end becomes the next line's start, so
    // later lines begin with the '|' that drawText skips: "AB|CD" draws "AB" then "|CD".
    while (index < length) {
      curChar = text.charAt(index);
      if (index == length - 1) {
        lineStart = lineEnd;
        lineEnd = index + 1;
        curChar = ' ';
      } else if (curChar == '|') {
        lineStart = lineEnd;
        lineEnd = index;
        curChar = ' ';
      }
      if (curChar >= 256) {
        curChar = ' ';
      }
      if (lineStart != lineEnd) {
        // Lines outside minY up to maxY less one step are not drawn but still advance y, so the
        // returned y counts every line.
        if (y >= minY && y <= maxY - (getLineHeight() + 2)) {
          drawText(graphics, text.substring(lineStart, lineEnd), x, y, 0);
        }
        y += getLineHeight() + 2;
        index = lineEnd;
      } else {
        index++;
      }
    }
    return y;
  }

  public final int drawCenteredLines(Graphics graphics, String text, int x, int y, int reserved, int minY, int maxY) {
    int index = 0;
    int lineStart = 0;
    int lineEnd = 0;
    int length = text.length();
    while (index < length) {
      curChar = text.charAt(index);
      if (index == length - 1) {
        lineStart = lineEnd;
        lineEnd = index + 1;
        curChar = ' ';
      } else if (curChar == '|') {
        lineStart = lineEnd;
        lineEnd = index;
        curChar = ' ';
      }
      if (curChar >= 256) {
        curChar = ' ';
      }
      if (lineStart != lineEnd) {
        if (y >= minY && y <= maxY - (getLineHeight() + 2)) {
          drawText(graphics, text.substring(lineStart, lineEnd), x - (measureWidth(text.substring(lineStart, lineEnd)) >> 1), y, 0);
        }
        y += getLineHeight() + 2;
        index = lineEnd;
      } else {
        index++;
      }
    }
    return y;
  }

  public final int drawText(Graphics graphics, String text, int x, int y, int reserved) {
    clipX = graphics.getClipX();
    clipY = graphics.getClipY();
    clipW = graphics.getClipWidth();
    clipH = graphics.getClipHeight();
    // Text starting below or right of the clip draws nothing and returns -1 instead of a width.
    if (y > clipY + clipH) {
      return -1;
    }
    if (x > clipX + clipW) {
      return -1;
    }
    int startX = x;
    int length = text.length();
    for (int idx = 0; idx < length && x <= clipX + clipW; idx++) {
      char ch;
      if ((ch = text.charAt(idx)) == '|') {
        continue;
      }
      if (ch >= 256) {
        ch = ' ';
      }
      // A space at the start moves x back and then forward by its advance, so leading spaces take
      // no room.
      if (ch == ' ' && x == startX) {
        x -= glyphAdvance[ch];
      }
      else if (y < 0) {
        // For a glyph partly above the screen, the clip starts at row 0 and is shortened by the
        // hidden part.
        graphics.setClip(x, 0, glyphAdvance[ch], cellHeight + y);
        // The whole sheet is drawn offset so the glyph's cell lands at (x, y); anchor 20 is
        // TOP|LEFT.
        graphics.drawImage(sheet, x - glyphX[ch], y - glyphY[ch], 20);
      }
      else {
        graphics.setClip(x, y, glyphAdvance[ch], cellHeight);
        graphics.drawImage(sheet, x - glyphX[ch], y - glyphY[ch], 20);
      }
      graphics.setClip(clipX, clipY, clipW, clipH);
      x += glyphAdvance[ch];
    }
    graphics.setClip(clipX, clipY, clipW, clipH);
    // Pixels advanced; this stops growing once x passes the clip's right edge.
    return x - startX;
  }

  public final int getLineHeight() {
    // The line methods add 2 back, so lines sit exactly cellHeight apart.
    return cellHeight - 2;
  }

  public final int measureWidth(String text) {
    int width = 0;
    for (int i = 0; i < text.length(); i++) {
      curChar = text.charAt(i);
      if (curChar >= 256) {
        curChar = ' ';
      }
      width += glyphAdvance[curChar];
    }
    return width;
  }

  public final int measureSubstring(String text, int start, int count) {
    // count is a number of characters after start, not an end index.
    return measureWidth(text.substring(start, start + count));
  }
}
