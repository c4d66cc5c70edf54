/*
 * Keeps the current level's tile map, camera, object spawning and per-frame sprite list in static
 * fields. loadLevel reads the map through loadMap, builds 48 actors, puts actor 0 on the start
 * tile and snaps the camera onto it. Each frame, update ticks respawn timers, clears the sprite
 * list, spawns map objects near the view, runs the actors and adds foreground tiles that must
 * cover sprites. draw then paints the background from a 160x208 wrap-around tile buffer and walks
 * the depth-sorted sprite list. loadObjTable must run before any spawnActor call, and allocSprites
 * before any addSprite call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {
    /**
     * Tile coordinates of the single entry of type 14, filled in by loadMap and used by loadLevel
     * to place actor 0.
     */
    public static int startTileX;
    public static int startTileY;
    /**
     * One byte per map cell in row-major order, read unsigned as a global tile number; the value
     * 255 is drawn as a filled rectangle instead of a sheet tile.
     */
    public static byte[] tileIndices;
    /**
     * One bit per map cell, cell index y*mapWidthTiles+x, packed eight cells to a byte starting at
     * the low bit.
     */
    public static byte[] blockBits;
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    public static int mapPixelHeight;
    public static int mapPixelWidth;
    public static int sheetCount;
    public static Image[] sheets;
    /**
     * Number of 16-pixel tile columns in each sheet image, used to turn a sheet-local tile number
     * into source coordinates.
     */
    public static int[] sheetCols;
    /**
     * Global tile number of each sheet's first tile; tiles are numbered across sheets in load
     * order.
     */
    public static int[] sheetFirstTile;
    public static int totalTiles;
    /**
     * Maps each global tile number to the index of the sheet that holds it.
     */
    public static int[] tileSheet;
    /**
     * Top-left of the view in map pixels; it eases toward targetX/targetY in moveCamera.
     */
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int spawnCount;
    private static short[] spawnPos;
    private static byte[] spawnType;
    public static int columnCount;
    /**
     * Column headers as pairs of (tile x, entry count), one pair per column; spawnInView stops
     * scanning at the first x past the view, so columns are expected in ascending x.
     */
    public static byte[] objectColumns;
    /**
     * Per column, one triple per entry: tile y, object type, state. State 0 means ready to spawn,
     * 1 means spawned, -1 means gone for good, and values above 1 are a respawn countdown run by
     * tickRespawns.
     */
    public static byte[][] columnEntries;
    /**
     * Per global tile number: bit 32 marks tiles that may be drawn in front of sprites, and the
     * low two bits give how many extra tile rows down that tile's depth line lies.
     */
    public static byte[] tileFlags;
    /**
     * Off-screen tile cache of 10x13 tiles, used as a ring buffer whose origin is (scrollX,
     * scrollY).
     */
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static int lastTileX;
    public static int lastTileY;
    /**
     * Pixel origin of the ring buffer; always a multiple of 16 kept in 0..159 for x and 0..207 for
     * y.
     */
    public static int scrollX;
    public static int scrollY;
    public static int scratchIndex;
    /**
     * When set, the next drawView repaints the whole buffer and resets the ring origin to zero.
     */
    public static boolean fullRedraw;
    private static int tileValue;
    private static int srcX;
    private static int srcY;
    private static int cellIndex;
    private static int camTileX;
    private static int camTileY;
    private static int offX;
    private static int offY;
    private static int sheetIdx;
    private static int clipW;
    private static int clipH;
    private static int colsVisible;
    private static int rowsVisible;
    /**
     * Vertical pixel offset applied to the whole view while shakeTimer counts down.
     */
    private static byte shakeOffset;
    private static byte shakeTimer;
    private static byte dirX;
    private static byte dirY;
    /**
     * The sprite arrays are parallel with 64 slots; slot numbers follow insertion order, while
     * drawing order follows the spriteNext links from spriteHead.
     */
    public static short[] spriteX;
    public static short[] spriteY;
    private static short[] spriteSortY;
    public static byte[] spriteImage;
    public static short[] spriteSrcX;
    public static short[] spriteSrcY;
    public static byte[] spriteW;
    public static byte[] spriteH;
    /**
     * Bit 2 takes the image from the map sheets instead of GameData.images, bit 8 draws it
     * mirrored, and bit 1 without bit 16 asks addAllOverlapTiles to test the sprite against
     * foreground tiles.
     */
    public static byte[] spriteFlags;
    /**
     * Slot index of the next sprite in drawing order; only the first spriteCount links reached
     * from spriteHead are valid.
     */
    public static byte[] spriteNext;
    public static byte spriteCount;
    public static byte spriteHead;
    private static short frameSrcX;
    private static short frameSrcY;
    private static byte frameW;
    private static byte frameH;
    private static byte frameOffX;
    private static byte frameOffY;
    private static byte frameDir;
    private static int frameIdx;
    private static int tileX0;
    private static int tileY0;
    private static int tileSpanX;
    private static int tileSpanY;
    /**
     * Fixed pool of 48 actors; slot 0 is the one loadLevel sets up and positions at the start
     * tile.
     */
    public static Actor[] actors;
    private static int boundsMinX;
    private static int boundsMaxX;
    private static int boundsMinY;
    private static int boundsMaxY;
    private static int nearCountB;
    private static int nearCountA;
    /**
     * Up to five spawn-point types collected by findNearestSpawn; A holds points inside the
     * actor's view cone, B those outside it.
     */
    private static short[] candidatesA = new short[5];
    private static short[] candidatesB = new short[5];
    /**
     * Object type table, eight shorts per type, indexed by type*8 in spawnActor.
     */
    private static short[] objTable;

    /**
     * Level resources are named "m" plus the level number; the map has to be loaded before
     * createActors and the actor setup because the start tile comes from the map data.
     */
    public static final void loadLevel(int level) {
        GameData.initSlots();
        System.gc();
        System.out.println("Load level:" + level);

        loadMap("m" + level);
        createActors();

        actors[0].active = true;
        actors[0].actionAnim.setAnimationAt((byte)0, (byte)0);
        actors[0].overlayAnim = new ScriptRunner(ScriptRunner.MODE_RUN);
        actors[0].overlayAnim.setAnimationAt((byte)7, (byte)0);
        actors[0].engaged = true;
        actors[0].direction = 4;
        actors[0].health = 200;
        actors[0].flags = 20865;
        // Positions are fixed point with eight fraction bits: tile to pixels is <<4, pixels to
        // fixed is <<8, so start tile x 3 gives 48 pixels and xFixed 12288.
        actors[0].xFixed = startTileX << 4 << 8;
        actors[0].yFixed = startTileY << 4 << 8;
        actors[0].posX = actors[0].xFixed >> 8;
        actors[0].posY = actors[0].yFixed >> 8;

        if (level > 1) {
            GameMain.hintTimer = 0;
            GameMain.spawnX = (short)(actors[0].posX - 35);
            GameMain.spawnY = (short)(actors[0].posY - 51);
        } else {
            GameMain.hintTimer = -1;
        }
        // Camera is set straight to the target instead of easing there, so the first frame starts
        // centred on actor 0.
        centerOn(actors[0]);
        cameraX = targetX;
        cameraY = targetY;
        allocSprites();
        // The wide pass spawns every ready entry inside the whole view window, while per-frame
        // updates only look at the window's edges.
        spawnInView(true);
    }

    /**
     * Respawn timers tick first so entries that just became ready can spawn this frame; the sprite
     * list is emptied before actors run so it is rebuilt each frame, and overlap tiles come last
     * because they are tested against sprites already in the list.
     */
    public static final void update() {
        tickRespawns();
        spriteCount = 0;
        spriteHead = 0;
        spawnInView(false);
        updateActors();
        addAllOverlapTiles();
    }

    /**
     * Drops every map, actor and sprite reference; the actor loop expects all 48 slots created by
     * createActors.
     */
    public static final void unload() {
        blockBits = null;
        tileIndices = null;
        sheetCols = null;
        sheetFirstTile = null;
        tileSheet = null;
        spawnType = null;
        spawnPos = null;
        objectColumns = null;
        columnEntries = null;
        tileFlags = null;
        for (int i = 0; i < sheets.length; i++) {
            GameData.releaseImageRef(sheets[i]);
        }
        sheets = null;
        for (int i = 0; i < 48; i++) {
            actors[i].releaseAnims();
        }
        actors = null;
        releaseImages();
        System.gc();
    }

    /**
     * The resource starts with a sheet count byte, then for each sheet two text lines (image name
     * and a numeric id), each skipped as its length plus two bytes. Map size, cells, object
     * columns, spawn points and block bits follow in that order. Any exception ends the method
     * silently, leaving whatever was read so far.
     */
    public static final void loadMap(String mapName) {
        try {
            byte[] bs = GameData.readResource(mapName);
            int pos = 0;
            //load tile images.
            pos++;
            sheetCount = bs[0];
            sheets = new Image[sheetCount];
            sheetCols = new int[sheetCount];
            sheetFirstTile = new int[sheetCount];
            totalTiles = 0;
            for (int sheetIndex = 0; sheetIndex < sheetCount; sheetIndex++) {
                String imageName = GameData.readLineAt(bs, pos);
                pos += imageName.length() + 2;
                String sheetIdText = GameData.readLineAt(bs, pos);
                pos += sheetIdText.length() + 2;
                sheets[sheetIndex] = GameData.images[
                                                     GameData.loadImage(imageName, Byte.parseByte(sheetIdText))];
                // Tiles are 16x16, so a 128-pixel-wide sheet has 8 columns; an 8x4 sheet adds 32
                // tiles and the next sheet's first tile is then 32.
                sheetCols[sheetIndex] = sheets[sheetIndex].getWidth() >> 4;
                sheetFirstTile[sheetIndex] = totalTiles;
                totalTiles +=(sheets[sheetIndex].getHeight() >> 4) *
                        sheetCols[sheetIndex];
            }
            tileSheet = new int[totalTiles];
            int sheet = 0;
            // Walks the global tile numbers once, moving to the next sheet when the index reaches
            // that sheet's first tile.
            for (int idx = 0; idx < totalTiles; idx++) {
                if (sheet < sheetCount - 1 && idx == sheetFirstTile[sheet + 1]) {
                    sheet++;
                }
                tileSheet[idx] = sheet;
            }
            //load map data.
            mapWidthTiles = bs[pos++];
            // Width and height are single signed bytes, so a map is at most 127 tiles on a side.
            mapHeightTiles = bs[pos++];
            mapPixelWidth = mapWidthTiles << 4;
            mapPixelHeight = mapHeightTiles << 4;
            tileIndices = new byte[mapWidthTiles * mapHeightTiles];
            for (int idx = 0; idx < tileIndices.length; idx++) {
                tileIndices[idx] = bs[pos++];
            }
            //load object columns
            columnCount = bs[pos++];
            // Each column header is two bytes in the file, while each entry is two bytes in the
            // file expanded to three in memory by appending a state byte.
            objectColumns = new byte[columnCount << 1];
            columnEntries = new byte[columnCount][];
            int hdr = 0;
            while (hdr < columnCount << 1) {
                objectColumns[hdr++] = bs[pos++]; //tile x
                objectColumns[hdr++] = bs[pos++]; //entry count
            }
            for (int column = 0; column < columnCount; column++) {
                columnEntries[column] = new byte[objectColumns[(column << 1) + 1] * 3];
                int fr = 0;
                while (fr < objectColumns[(column << 1) + 1] * 3) {
                    columnEntries[column][fr++] = bs[pos++];
                    columnEntries[column][fr++] = bs[pos++];
                    // bs[pos-1] is the type byte just copied and bs[pos-2] its tile y.
                    if (bs[pos - 1] == 14) {
                        // type 14 marks the player start tile
                        columnEntries[column][fr++] = 1;

                        startTileX = objectColumns[column << 1];
                        startTileY = bs[pos - 2];
                    } else {
                        columnEntries[column][fr++] = 0;
                    }
                }
            }
            // Read unsigned, so up to 255 spawn points.
            spawnCount = bs[pos++] & 0xff;

            spawnPos = new short[spawnCount << 1];
            spawnType = new byte[spawnCount];
            for (int sp = 0; sp < spawnCount; sp++) {
                spawnType[sp] = bs[pos++];
                // Spawn point coordinates are stored as tiles in the file and converted to pixels
                // here.
                spawnPos[sp << 1] = (short)(bs[pos++] << 4);
                spawnPos[(sp << 1) + 1] = (short)(bs[pos++] << 4);
            }
            // One bit per cell rounded up, plus one byte; reading stops early if the resource ends
            // first, leaving the rest zero.
            blockBits = new byte[(mapWidthTiles * mapHeightTiles >> 3) + 1];
            for (int bi = 0; bi < blockBits.length && pos < bs.length; bi++) {
                blockBits[bi] = bs[pos++];
            }
            tileFlags = new byte[256];
            tileFlags[255] = (byte)192;
            // Second pass over the sheet header lines, starting again after the count byte, to
            // load each sheet's "<name>.col" data into tileFlags at that sheet's first tile
            // number.
            int colPos = 1;
            for (int cs = 0; cs < sheetCount; cs++) {
                String colName = GameData.readLineAt(bs, colPos);
                colPos += colName.length() + 2;
                byte[] colData;
                System.arraycopy(colData = GameData.readResource(colName +
                        ".col"),
                        0, tileFlags, sheetFirstTile[cs], colData.length);
                // Skips the sheet id line so colPos lands on the next sheet's name.
                colPos += GameData.readLineAt(bs, colPos).length() + 2;
            }

            // The buffer is 10x13 tiles, one tile row and column larger than needed for a 132x176
            // view, so a partly scrolled view is always covered.
            buffer = Image.createImage(160, 208);
            bufferGraphics = buffer.getGraphics();
            lastTileX = -1;
            lastTileY = -1;
            scrollX = 0;
            scrollY = 0;
            fullRedraw = true;
        } catch (Exception ex) {
        }
    }

    public static final void draw(Graphics graphics) {
        drawView(graphics, cameraX, cameraY);
    }

    /**
     * Draws the map with viewX/viewY as the top-left pixel, reusing cached tiles and repainting
     * only the row or column that came into view since the last call.
     */
    public static final void drawView(Graphics graphics,
                                      int viewX,
                                      int viewY) {
        // The shake alternates sign and shrinks: timer 31 gives offset (30>>1)=15, timer 30 gives
        // -(29)>>1=-15, and so on down to 0.
        if (shakeTimer > 0) {
            shakeTimer--;
            if ( ( (shakeTimer) & 1) == 1) {
                shakeOffset = (byte)(shakeTimer - 1 >> 1);
            } else {
                shakeOffset = (byte)( -(shakeTimer - 1) >> 1);
            }
        }
        dirX = -1;
        dirY = -1;
        // The translate is undone at the end of the method so later drawing is not shifted.
        graphics.translate(0, -shakeOffset);
        camTileX = viewX >> 4;
        camTileY = viewY >> 4;
        // Negative sub-tile offset: viewX 37 gives camTileX 2 and offX -5.
        offX = -(viewX % 16);
        offY = -(viewY % 16);
        if (fullRedraw) {
            fullRedraw = false;
            lastTileX = camTileX;
            lastTileY = camTileY;
            scrollY = 0;
            scrollX = 0;
            drawTiles(bufferGraphics, 0, 0);
            graphics.drawImage(buffer, offX, offY, 20);
        } else if (camTileX != lastTileX || camTileY != lastTileY) {
            if (lastTileX < camTileX) {
                // Scrolling right moves the ring origin one tile right; the old left column slot
                // becomes the slot for the new right column.
                scrollX += 16;
                if (scrollX >= 160) {
                    scrollX -= 160;
                }
                dirX = 1;
            } else if (lastTileX > camTileX) {
                scrollX -= 16;
                if (scrollX < 0) {
                    scrollX += 160;
                }
                dirX = 0;
            }
            if (lastTileY < camTileY) {
                scrollY += 16;
                if (scrollY >= 208) {
                    scrollY -= 208;
                }
                dirY = 1;
            } else if (lastTileY > camTileY) {
                scrollY -= 16;
                if (scrollY < 0) {
                    scrollY += 208;
                }
                dirY = 0;
            }
            lastTileX = camTileX;
            lastTileY = camTileY;
            // Moving down repaints tile row camTileY+12 into the last buffer row at scrollY+192;
            // moving up repaints row camTileY at the new origin. Wrap past 208 is handled in
            // drawRow.
            if (dirY > -1) {
                drawRow(camTileX, camTileY + 12 * dirY, scrollX,
                        scrollY + 192 * dirY);
            }
            // Drawn after the row so the corner cell of a diagonal move ends up with the column's
            // tile.
            if (dirX > -1) {
                drawColumn(camTileX + 9 * dirX, camTileY, scrollX + 144 * dirX,
                           scrollY);
            }
        }
        // The ring buffer is drawn as four pieces: the part from the origin to the buffer's end at
        // the top-left, then the wrapped left strip to its right, the wrapped top strip below it,
        // and the wrapped corner at the bottom-right. With scrollX 32, pixels 32..159 go at offX
        // and 0..31 at offX+128.
        clipW = 160 - scrollX;
        clipH = 208 - scrollY;
        GameScreen.resetScreenClip(graphics);
        graphics.drawRegion(buffer, scrollX, scrollY, clipW, clipH, Sprite.TRANS_NONE, offX, offY,
                            20);
        graphics.drawRegion(buffer, 0, scrollY, scrollX, clipH, Sprite.TRANS_NONE, offX + clipW,
                            offY, 20);
        graphics.drawRegion(buffer, scrollX, 0, clipW, scrollY, Sprite.TRANS_NONE, offX,
                            clipH + offY, 20);
        graphics.drawRegion(buffer, 0, 0, scrollX, scrollY, Sprite.TRANS_NONE, clipW + offX,
                            clipH + offY, 20);
        drawSprites(graphics);
        graphics.translate(0, shakeOffset);
    }

    /**
     * Paints one map cell into the buffer at (px, py); indices past the map end are ignored.
     */
    public static final void drawTile(int index, int px, int py) {
        if (index < tileIndices.length) {
            bufferGraphics.setClip(px, py, 16, 16);
            tileValue = tileIndices[index] & 0xff;
            if (tileValue != 255) {
                sheetIdx = tileSheet[tileValue];
                scratchIndex = tileValue - sheetFirstTile[sheetIdx];
                // Sheet-local tile number split into row and column: with 8 columns, local tile 19
                // is row 2, column 3, source (48, 32).
                srcY =(scratchIndex / sheetCols[sheetIdx])
                        << 4;
                srcX =(scratchIndex % sheetCols[sheetIdx])
                        << 4;
                bufferGraphics.drawRegion(sheets[sheetIdx], srcX, srcY, 16, 16,
                                          Sprite.TRANS_NONE, px, py, 20);
            } else {
                // Uses the buffer's current colour, which drawTiles sets to black.
                bufferGraphics.fillRect(px, py, 16, 16);
            }
        }
    }

    /**
     * Paints 13 cells down from (tileX, tileY) into the buffer, wrapping the buffer y at 208; the
     * x wrap is done once because callers pass at most scrollX+144.
     */
    public static final void drawColumn(int tileX,
                                        int tileY,
                                        int screenX,
                                        int screenY) {
        if (screenX >= 160) {
            screenX -= 160;
        }
        cellIndex = tileX + tileY * mapWidthTiles;
        for (int r = 0; r < 13; r++) {
            drawTile(cellIndex, screenX, screenY);
            screenY += 16;
            if (screenY >= 208) {
                screenY -= 208;
            }
            cellIndex += mapWidthTiles;
        }
    }

    /**
     * Paints 10 cells across from (tileX, tileY) into the buffer, wrapping the buffer x at 160 per
     * cell and the buffer y once on entry.
     */
    public static final void drawRow(int tileX,
                                     int tileY,
                                     int screenX,
                                     int screenY) {
        if (screenY >= 208) {
            screenY -= 208;
        }
        cellIndex = tileX + tileY * mapWidthTiles;
        for (int c = 0; c < 10; c++) {
            drawTile(cellIndex, screenX, screenY);
            screenX += 16;
            if (screenX >= 160) {
                screenX -= 160;
            }
            cellIndex++;
        }
    }

    /**
     * Paints a whole grid of cells starting at the camera tile, with (startX, startY) as the
     * top-left pixel. For the buffer it tries 11x14 cells over 160x208; for any other target 10x13
     * over 132x176; cells beyond the target's width or height are skipped or clipped.
     */
    public static final void drawTiles(Graphics graphics,
                                       int startX,
                                       int startY) {
        int origX = startX;
        int width;
        int height;
        graphics.setColor( -16777216);
        cellIndex = camTileX + camTileY * mapWidthTiles;
        if (graphics == bufferGraphics) {
            colsVisible = 11;
            rowsVisible = 14;
            width = buffer.getWidth();
            height = buffer.getHeight();
        } else {
            colsVisible = 10;
            rowsVisible = 13;
            width = 132;
            height = 176;
        }
        for (int row = 0; row < rowsVisible; row++) {
            int rowStart = cellIndex;
            // Stops at the first row that starts past the last map cell.
            if (cellIndex >= tileIndices.length) {
                break;
            }
            for (int col = 0; col < colsVisible; col++) {
                // The first row's clip starts at y 0 and the last two rows are clipped to the
                // target height, so cells outside the target area leave it untouched.
                if (row == 0) {
                    graphics.setClip(startX, 0, 16, startY + 16);
                } else if (row >= rowsVisible - 2) {
                    if (startY >= height) {
                        break;
                    }
                    graphics.setClip(startX, startY, 16, height - startY);
                } else {
                    graphics.setClip(startX, startY, 16, 16);
                }
                if (startX > width - 16) {
                    if (startX >= width) {
                        startX += 16;
                        cellIndex++;
                        continue;
                    }
                    graphics.clipRect(startX, startY, width - col, 16);
                }
                tileValue = tileIndices[cellIndex] & 0xff;
                if (tileValue != 255) {
                    sheetIdx = tileSheet[tileValue];
                    scratchIndex = tileValue - sheetFirstTile[sheetIdx];
                    srcY = (scratchIndex / sheetCols[sheetIdx]) << 4;
                    srcX = (scratchIndex % sheetCols[sheetIdx]) << 4;
                    graphics.drawRegion(sheets[sheetIdx], srcX, srcY, 16, 16,
                                        Sprite.TRANS_NONE, startX, startY, 20);
                } else {
                    graphics.fillRect(startX, startY, 16, 16);
                }
                startX += 16;
                cellIndex++;
                continue;
            }
            // Next row starts one map row below this row's first cell, whatever the inner loop
            // skipped.
            startX = origX;
            startY += 16;
            cellIndex = rowStart + mapWidthTiles;
            continue;
        }
    }

    /**
     * Coordinates are not range-checked: an x equal to the width reads the first cell of the next
     * row. Tile (5,2) on a 20-wide map is cell 45, byte 5, bit 5.
     */
    public static final boolean isBlocked(int tileX, int tileY) {
        scratchIndex = tileY * mapWidthTiles + tileX;
        if ( (blockBits[scratchIndex >> 3] &(1 << scratchIndex % 8)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets every cell of a w by h rectangle, one column at a time, restoring tileY before each new
     * column.
     */
    public static final void setBlockRect(int tileX,
                                          int tileY,
                                          int w,
                                          int h) {
        int startY = tileY;
        for (int dx = 0; dx < w; dx++) {
            for (int dy = 0; dy < h; dy++) {
                setBlock(tileX, tileY);
                tileY++;
            }
            tileX++;
            tileY = startY;
        }
    }

    public static final void clearBlockRect(int tileX,
                                            int tileY,
                                            int w,
                                            int h) {
        int startY = tileY;
        for (int dx = 0; dx < w; dx++) {
            for (int dy = 0; dy < h; dy++) {
                clearBlock(tileX, tileY);
                tileY++;
            }
            tileX++;
            tileY = startY;
        }
    }

    /**
     * Same bit layout as isBlocked; the block bits are shared with buildMinimap.
     */
    public static final void setBlock(int tileX, int tileY) {
        scratchIndex = tileY * mapWidthTiles + tileX;
        blockBits[scratchIndex >> 3] |= 1 << scratchIndex % 8;
    }

    public static final void clearBlock(int tileX, int tileY) {
        scratchIndex = tileY * mapWidthTiles + tileX;
        blockBits[scratchIndex >> 3] &= ~(1 << scratchIndex % 8);
    }

    /**
     * Builds a map overview one pixel per tile: blocked cells, then markers for object entries
     * whose state is not -1, then the player position from GameMain.actorPlayer. Blocked cells are
     * filled 2x3 so neighbouring blocks merge; the image has one extra column and two extra rows
     * to hold that overhang.
     */
    public static final Image buildMinimap() {
        Image image =
                Image.createImage(mapWidthTiles + 1, mapHeightTiles + 2);
        Graphics graphics;

        (graphics = image.getGraphics()).setColor( -6250336);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor( -14671840);
        for (int row = 0; row < mapHeightTiles; row++) {
            for (int col = 0; col < mapWidthTiles; col++) {
                if (isBlocked(col, row)) {
                    graphics.fillRect(col, row, 2, 3);
                }
            }
        }
        for (int hdr = 0; hdr < objectColumns.length; hdr += 2) {
            for (int fr = 0; fr < columnEntries[hdr >> 1].length; fr += 3) {
                if (columnEntries[hdr >> 1][fr + 2] != -1) {
                    byte px = objectColumns[hdr], py =
                            columnEntries[hdr >> 1][
                                    fr
                    ];
                    // Each listed type gets its own colour and marker shape around the entry's
                    // tile; types not listed draw nothing.
                    switch (columnEntries[hdr >> 1][fr + 1]) {
                        case 13:
                            graphics.setColor( -16711936);
                            graphics.fillRect(px - 1, py - 2, 2, 4);
                            graphics.fillRect(px - 1, py, 4, 2);
                            break;
                        case 18:
                        case 22:
                        case 20:
                        case 24:
                        case 26:
                            graphics.setColor( -65536);
                            graphics.fillRect(px - 1, py, 2, 3);
                            break;
                        case 19:
                        case 23:
                        case 21:
                        case 25:
                        case 27:
                            graphics.setColor( -65536);
                            graphics.fillRect(px, py - 1, 2, 3);
                            break;
                        case 16:
                            graphics.setColor( -16711936);
                            graphics.fillRect(px - 1, py, 2, 3);
                            break;
                        case 17:
                            graphics.setColor( -16711936);
                            graphics.fillRect(px, py - 1, 2, 3);
                            break;
                        case 36:
                        case 34:
                        case 38:
                        case 32:
                        case 33:
                        case 39:
                        case 37:
                        case 35:
                        case - 118:
                        case - 98:
                        case - 100:
                        case - 99:
                            graphics.setColor( -8421377);
                            graphics.fillRect(px, py, 2, 2);
                            break;
                        case 48:
                            graphics.setColor( -65281);
                            graphics.fillRect(px, py, 2, 2);
                            break;
                    }
                }
            }
        }
        graphics.setColor( -1);
        // Player pixel position divided by 16 gives its tile, drawn one row lower to match the 2x3
        // block fill.
        graphics.fillRect(GameMain.actorPlayer.posX >> 4,
                          (GameMain.actorPlayer.posY >> 4) + 1, 2, 2);
        return image;
    }

    public static final void centerOn(Actor actor) {
        moveCamera(actor.posX, actor.posY);
    }

    /**
     * Targets the view so (posX, posY) sits at the middle of a 132x176 view, clamped to the map,
     * then moves the camera half the remaining distance, at most 4 pixels per axis. Target 100 and
     * camera 80 give (20>>1)=10, limited to 4, so the camera goes to 84. A gap of +1 gives a step
     * of 0, while a gap of -1 gives -1 because of the arithmetic shift.
     */
    public static final void moveCamera(int posX, int posY) {
        targetX = posX - 66;
        targetY = posY - 88;
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        // The upper clamp runs after the lower one, so on a map narrower than 132 pixels the
        // target becomes negative.
        if (targetX > mapPixelWidth - 132) {
            targetX = mapPixelWidth - 132;
        }
        if (targetY > mapPixelHeight - 176) {
            targetY = mapPixelHeight - 176;
        }
        scratchIndex = (targetX - cameraX) >> 1;
        if (scratchIndex > 4) {
            scratchIndex = 4;
        } else if (scratchIndex < -4) {
            scratchIndex = -4;
        }
        cameraX += scratchIndex;
        scratchIndex = (targetY - cameraY) >> 1;
        if (scratchIndex > 4) {
            scratchIndex = 4;
        } else if (scratchIndex < -4) {
            scratchIndex = -4;
        }
        cameraY += scratchIndex;
    }

    /**
     * The shake lasts this many drawView calls, with the offset shrinking as the timer counts
     * down.
     */
    public static final void setShake(int shake) {
        shakeTimer = (byte)shake;
    }

    /**
     * Creates the 64-slot sprite arrays and empties the list; releaseImages drops them again.
     */
    public static final void allocSprites() {
        spriteCount = 0;
        spriteHead = 0;
        spriteX = new short[64];
        spriteY = new short[64];
        spriteSortY = new short[64];
        spriteImage = new byte[64];
        spriteSrcX = new short[64];
        spriteSrcY = new short[64];
        spriteW = new byte[64];
        spriteH = new byte[64];
        spriteFlags = new byte[64];
        spriteNext = new byte[64];
    }

    /**
     * Looks up a frame of an animated object and queues it as a sprite anchored at (x, y).
     * frameData gives a base image and a frame number per object; each frame is six bytes in
     * frameTables[base+dir]: source x and y (unsigned), width, height, and anchor offsets.
     * Directions above 4 reuse the mirrored image for 8-dir, so direction 6 uses table base+2
     * drawn with flag 8. Returns addSprite's result.
     */
    public static final int addFrameSprite(short x,
                                           short y,
                                           short objIndex,
                                           byte dir,
                                           int extra,
                                           byte flags,
                                           boolean mirror) {
        sheetIdx = GameData.frameData[objIndex << 1];
        frameIdx = GameData.frameData[(objIndex << 1) + 1] * 6;
        frameDir = dir;
        if (dir > 4) {
            dir =(byte) (8 - dir);
        }
        // Images 45 and 47 have a single direction table.
        if (sheetIdx == 45 || sheetIdx == 47) {
            dir = 0;
            frameDir = 0;
        }
        frameSrcX =(short) (GameData.frameTables[
                            sheetIdx + dir][frameIdx++] & 0xff);
        frameSrcY =(short) (GameData.frameTables[
                            sheetIdx + dir][frameIdx++] & 0xff);
        frameW = GameData.frameTables[sheetIdx + dir][frameIdx++];
        frameH = GameData.frameTables[sheetIdx + dir][frameIdx++];
        frameOffX = GameData.frameTables[sheetIdx + dir][frameIdx++];
        frameOffY = GameData.frameTables[sheetIdx + dir][frameIdx];
        // When mirrored, the anchor offset is measured from the frame's right edge, so the anchor
        // stays at x after flipping.
        if (frameDir > 4 || mirror) {
            return addSprite((short) (x - (frameW - frameOffX)),
                             (short) (y - frameOffY),
                             y,
                             (byte) (sheetIdx + dir),
                             frameSrcX,
                             frameSrcY,
                             frameW,
                             frameH,
                             extra,
                             (byte) (flags | 8));
        }
        return addSprite((short) (x - frameOffX),
                         (short) (y - frameOffY),
                         y,
                         (byte) (sheetIdx + dir),
                         frameSrcX,
                         frameSrcY,
                         frameW,
                         frameH,
                         extra,
                         flags);
    }

    /**
     * Queues a sprite in the next free slot and links it into the draw list. It returns -1 when
     * all 64 slots are used or the rectangle lies fully outside the 132x176 view; otherwise it
     * returns the list position where the sprite was inserted.
     */
    public static final int addSprite(short x,
                                      short y,
                                      short sortY,
                                      byte image,
                                      short srcX,
                                      short srcY,
                                      byte w,
                                      byte h,
                                      int order,
                                      byte flags) {
        if (spriteCount == 64) {
            return -1;
        }
        if (x >= 132 || x + w < 0 || y >= 176 || y + h < 0) {
            return -1;
        }
        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteSortY[spriteCount] = sortY;
        spriteImage[spriteCount] = image;
        spriteSrcX[spriteCount] = srcX;
        spriteSrcY[spriteCount] = srcY;
        spriteW[spriteCount] = w;
        spriteH[spriteCount] = h;
        spriteFlags[spriteCount] = flags;
        byte cur = spriteHead;
        byte prev = -1;
        int steps = 0;

        // With order -1 the sprite is sorted by sortY, going after all sprites with an equal or
        // smaller value, so ties keep insertion order. Any other order inserts at exactly that
        // list position, with 0 meaning the head.
        if (order == -1) {
            //no offset, find sort position.
            while (steps < spriteCount) {
                if (sortY < spriteSortY[cur]) {
                    break;
                }
                prev = cur;
                cur = spriteNext[cur];
                steps++;
            }
            spriteNext[spriteCount] = cur;
            if (prev != -1) {
                spriteNext[prev] = spriteCount;
            } else {
                spriteHead = spriteCount;
            }
        } else {
            // insert at the given list position
            for (; steps < order; steps++) {
                prev = cur;
                cur = spriteNext[cur];
            }
            if (prev == -1) {
                spriteNext[spriteCount] = spriteHead;
                spriteHead = spriteCount;
            } else {
                spriteNext[spriteCount] = cur;
                spriteNext[prev] = spriteCount;
            }
        }
        spriteCount++;
        return steps;
    }

    /**
     * Walks spriteCount links from spriteHead, so sprites with higher sortY are drawn later and
     * appear in front.
     */
    public static final void drawSprites(Graphics graphics) {
        byte cur = spriteHead;
        for (int i = 0; i < spriteCount; i++) {
            Image image = (spriteFlags[cur] & 2) == 0 ?
                    GameData.images[spriteImage[cur]] :sheets[spriteImage[cur]];
            graphics.setClip(0, 0, 132, 176);
            if ( (spriteFlags[cur] & 8) == 0) {
                graphics.drawRegion(image, spriteSrcX[cur], spriteSrcY[cur],
                                    spriteW[cur],
                                    spriteH[cur], Sprite.TRANS_NONE, spriteX[cur],
                                    spriteY[cur], 20);
            } else {
                graphics.drawRegion(image, spriteSrcX[cur], spriteSrcY[cur],
                                    spriteW[cur],
                                    spriteH[cur], Sprite.TRANS_MIRROR, spriteX[cur],
                                    spriteY[cur], 20);
            }
            cur = spriteNext[cur];
        }
    }

    /**
     * Goes by slot order, not draw order. The tile sprites it adds carry only flag 2, so the loop
     * skips them even though spriteCount grows while it runs.
     */
    public static final void addAllOverlapTiles() {
        for (int i = 0; i < spriteCount; i++) {
            if ( (spriteFlags[i] & 1) != 0 && (spriteFlags[i] & 16) == 0) {
                addOverlapTiles(i);
            }
        }
    }

    /**
     * Finds the map tiles under a sprite's rectangle, edges included: screen x 10, camera x 100
     * and width 20 cover tiles 6 to 8, a span of 3. Each in-map tile with flag 32 whose depth line
     * lies below the sprite's sortY is queued as a tile sprite so it draws in front. Each sprite
     * adds its own copy of a shared tile.
     */
    public static final void addOverlapTiles(int spriteIdx) {
        tileX0 =(spriteX[spriteIdx] + cameraX) >> 4;
        tileY0 =(spriteY[spriteIdx] + cameraY) >> 4;
        tileSpanX =(spriteX[spriteIdx] + cameraX +
                spriteW[spriteIdx]) >> 4;
        tileSpanX = tileSpanX - tileX0 + 1;
        tileSpanY =(spriteY[spriteIdx] + cameraY +
                spriteH[spriteIdx]) >> 4;
        tileSpanY = tileSpanY - tileY0 + 1;
        int cell = tileX0 + tileY0 * mapWidthTiles;
        for (int ty = 0; ty < tileSpanY; ty++) {
            for (int tx = 0; tx < tileSpanX; tx++) {
                if (tileX0 >= 0 && tileY0 >= 0 && tileX0 < mapWidthTiles && tileY0 < mapHeightTiles) {
                    tileValue = tileIndices[cell] & 0xff;
                    //check tiles depth.
                    if ( (tileFlags[tileValue] & 32) != 0) {
                        // Depth line in screen pixels is (tile row plus the flag's extra rows)
                        // times 16 minus cameraY; + binds tighter than << here.
                        if ( ( (tileY0 + (tileFlags[tileValue] & 3) << 4) -
                              cameraY) >
                            spriteSortY[spriteIdx]) {
                            addTileSprite(tileValue, tileX0, tileY0);
                        }
                    }
                }
                tileX0++;
                cell++;
            }
            // Jumps the cell index from just past this span to the start of the span on the next
            // map row.
            cell += mapWidthTiles - tileSpanX;
            tileX0 -= tileSpanX;
            tileY0++;
        }
    }

    /**
     * Queues one map tile as a 16x16 sprite at its screen position. Its sort key is moved down by
     * the tile's extra depth rows so it sorts after sprites that stand above that line.
     */
    public static final void addTileSprite(int tileValue,
                                           int tileX,
                                           int tileY) {
        sheetIdx = tileSheet[tileValue];
        scratchIndex = tileValue - sheetFirstTile[sheetIdx];
        srcY = (scratchIndex / sheetCols[sheetIdx]) << 4;
        srcX = (scratchIndex % sheetCols[sheetIdx]) << 4;
        int px = tileX << 4;
        int py = tileY << 4;
        int sx = px - cameraX;
        int sy = py - cameraY;
        addSprite((short) sx, (short) sy,
                  (short)(sy + ((tileFlags[tileValue] & 3) << 4)),
                  (byte)sheetIdx, (short)srcX, (short)srcY,
                  (byte)16, (byte)16, -1, (byte)2);
    }

    public static final void releaseImages() {
        buffer = null;
        spriteX = null;
        spriteY = null;
        spriteSortY = null;
        spriteImage = null;
        spriteSrcX = null;
        spriteSrcY = null;
        spriteW = null;
        spriteH = null;
        spriteFlags = null;
        spriteNext = null;
    }

    /**
     * Fills every one of the 48 slots, so spawnActor and unload can index any slot without null
     * checks.
     */
    public static final void createActors() {
        actors = new Actor[48];
        for (int i = 0; i < 48; i++) {
            actors[i] = new Actor();
        }
    }

    /**
     * All active actors run update before any runs updateOnScreen, so every actor has moved before
     * the draw-related pass starts.
     */
    public static final void updateActors() {
        for (int i = 0; i < 48; i++) {
            if (actors[i].active) {
                actors[i].update();
            }
        }
        //update player first.
        if ( (GameMain.damageCooldown & 4) == 0) {
            // Actor 0's second pass is skipped while bit 4 of GameMain.damageCooldown is set.
            actors[0].updateOnScreen();
        }
        //update other objects.
        for (int i = 1; i < 48; i++) {
            if (actors[i].active) {
                actors[i].updateOnScreen();
            }
        }
    }

    /**
     * Spawns the ready entries of one column whose tile y lies in [minY, maxY) and marks them
     * spawned. Entries are expected in ascending y. The scan has no length check: running past the
     * array's end throws, and the empty catch ends the scan that way.
     */
    private static void spawnColumn(int column, int minY, int maxY, int x) {
        int fr = 0;
        try {
            while (columnEntries[column][fr] < minY) {
                fr += 3;
            }
            while (columnEntries[column][fr] < maxY) {
                if (columnEntries[column][fr + 2] == 0) {
                    spawnActor(columnEntries[column][fr + 1], x,
                               columnEntries[column][fr],
                               column, fr, true);
                    columnEntries[column][fr + 2] = 1;
                }
                fr += 3;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * For columns already inside the view, spawns only ready entries on the exact top or bottom
     * window row, the rows that can newly come into view as the camera moves vertically.
     */
    private static void spawnColumnEdges(int column, int minY, int maxY, int x) {
        for (int fr = 0; fr < columnEntries[column].length; fr += 3) {
            if (columnEntries[column][fr] > maxY) {
                break;
            }
            if (columnEntries[column][fr] == minY ||
                columnEntries[column][fr] == maxY) {
                if (columnEntries[column][fr + 2] == 0) {
                    spawnActor(columnEntries[column][fr + 1], x,
                               columnEntries[column][fr],
                               column, fr, true);
                    columnEntries[column][fr + 2] = 1;
                }
            }
        }
    }

    /**
     * The window runs from one tile left of the camera tile to 11 tiles right, and from one tile
     * above to 15 below, clamped at the map's top, left and bottom. Camera pixel (40, 100) gives
     * tiles 1..13 across and 5..21 down. With wide set, every column in range is fully scanned;
     * otherwise only the two edge columns are, and interior columns check only their top and
     * bottom rows.
     */
    public static final void spawnInView(boolean wide) {
        int minTileX = cameraX >> 4;
        int minTileY = cameraY >> 4;
        int maxTileX = minTileX + 10 + 1;
        int maxTileY = minTileY + 15;
        if (minTileX != 0) {
            minTileX--;
        }
        if (minTileY != 0) {
            minTileY--;
        }
        if (maxTileY >= mapHeightTiles) {
            maxTileY = mapHeightTiles - 1;
        }
        if (wide) {
            for (int hdr = 0; hdr < (objectColumns.length); hdr += 2) {
                int column = hdr >> 1;
                if (objectColumns[hdr] >= minTileX &&
                    objectColumns[hdr] <= maxTileX) {
                    spawnColumn(column, minTileY, maxTileY, objectColumns[hdr]);
                } else if (objectColumns[hdr] > maxTileX) {
                    break;
                }
            }
        } else {
            for (int hdr = 0; hdr < objectColumns.length; hdr += 2) {
                int column = hdr >> 1;
                if (objectColumns[hdr] == minTileX ||
                    objectColumns[hdr] == maxTileX) {
                    spawnColumn(column, minTileY, maxTileY, objectColumns[hdr]);
                }
                if (objectColumns[hdr] > minTileX &&
                    objectColumns[hdr] < maxTileX) {
                    spawnColumnEdges(column, minTileY, maxTileY, objectColumns[hdr]);
                }
                if (objectColumns[hdr] > maxTileX) {
                    break;
                }
            }
        }
    }

    /**
     * Places a new actor of the given type in the first inactive slot and returns it, or null when
     * all 48 are active. Tile-based spawns take tile coordinates plus the type's pixel offset and
     * remember the map entry so releaseActor can update it; others take pixel coordinates and get
     * -1 links.
     */
    public static final Actor spawnActor(int type, int x, int y, int column,
                                         int entry, boolean tileBased) {
        // These two types never produce an actor.
        if (type == 0x5f || type == 0x60) {
            return null;
        }
        int spawnId = type & 0xFF;
        int base;
        for (int slot = 0; slot < 48; slot++) {
            if (!actors[slot].active) { //find first inactive.
                // objTable row per type: [0] to [2] animation ids for stateAnim, actionAnim and
                // faceAnim (-1 for none), [3] direction, [4] flags, [5] the shared animation
                // argument, [6] pixel offset with x in the high byte and y in the low byte, [7]
                // actionParam.
                base = spawnId << 3;
                actors[slot].active = true;
                actors[slot].flags = objTable[base + 4];
                actors[slot].direction = (byte)objTable[base + 3];
                actors[slot].variant = 0;
                actors[slot].actionParam = (byte)objTable[base + 7];
                if (tileBased) {
                    // Parsed as ((x<<4) + offset) << 8: tile x 3 with offset 8 gives pixel 56 and
                    // fixed 14336.
                    actors[slot].xFixed =(x << 4) + (objTable[base + 6] >> 8) << 8;
                    actors[slot].yFixed =(y << 4) + (objTable[base + 6] & 0xff) << 8;
                    actors[slot].mapColumn = (byte)column; //hold column index.
                    actors[slot].mapEntry = (byte)entry; //hold entry index.
                    actors[slot].mapType =(byte)spawnId;
                } else {
                    actors[slot].xFixed = x << 8;
                    actors[slot].yFixed = y << 8;
                    actors[slot].mapColumn = -1;
                    actors[slot].mapEntry = -1;
                    actors[slot].mapType = -1;
                }
                actors[slot].posX = actors[slot].xFixed >> 8;
                actors[slot].posY = actors[slot].yFixed >> 8;
                if (objTable[base + 0] != -1) {
                    actors[slot].stateAnim.setAnimationAt((byte)
                            objTable[base + 0], (byte)objTable[base + 5]);
                }
                if (objTable[base + 1] != -1) {
                    actors[slot].actionAnim.setAnimationAt((byte)
                            objTable[base + 1], (byte)objTable[base + 5]);
                }
                if (objTable[base + 2] != -1) {
                    actors[slot].faceAnim.setAnimationAt((byte)
                            objTable[base + 2], (byte)objTable[base + 5]);
                }
                // Flag 128 gives the actor the same overlay animation type as actor 0, at a
                // different start argument.
                if ( (actors[slot].flags & 128) != 0) {
                    actors[slot].overlayAnim = new ScriptRunner(ScriptRunner.
                            MODE_RUN);
                    actors[slot].overlayAnim.setAnimationAt((byte)7, (byte)2);
                }
                return actors[slot];
            }
        }
        return null;
    }

    /**
     * Frees an actor and updates its map entry. Flag 256 leaves the actor untouched. Flag 64
     * without flag 4 marks the entry -1 so it never returns and disappears from the minimap. Flag
     * 64 with flag 4 starts a 60-tick respawn countdown. Any other map-linked actor makes its
     * entry ready again at once, so it respawns the next time its tile enters the view edges.
     */
    public static final void releaseActor(Actor actor) {
        if ( (actor.flags & 256) != 0) {
            return;
        }
        if ( (actor.flags & 64) != 0 && (actor.flags & 4) == 0) {
            columnEntries[actor.mapColumn & 0xff][(actor.mapEntry & 0xff) + 2] = -1;
            actor.reset();
            return;
        }
        if (actor.mapColumn != -1) {
            if ( (actor.flags & 64) != 0) {
                columnEntries[actor.mapColumn & 0xff][(actor.mapEntry & 0xff) + 2] = 60; //respawn
            } else {
                columnEntries[actor.mapColumn & 0xff][(actor.mapEntry & 0xff) + 2] = 0;
            }
            // Whatever mapType holds at release becomes the type this entry spawns next time.
            columnEntries[actor.mapColumn & 0xff][(actor.mapEntry & 0xff) + 1] = actor.mapType;
        }
        actor.reset();
    }

    /**
     * Runs only on frames where GameScreen.frameIndex is 0. Counts each state above 1 down, and
     * turns 1 into 0 so the entry is ready; state 1 for a live actor is never reached here. A
     * countdown of 60 becomes ready after 59 ticks.
     */
    private static void tickRespawns() {
        if (GameScreen.frameIndex != 0) {
            return;
        }
        for (int column = 0; column < columnEntries.length; column++) {
            for (int fr = 0; fr < columnEntries[column].length; fr += 3) {
                if (columnEntries[column][fr + 2] > 1) {
                    columnEntries[column][fr + 2]--;
                    if (columnEntries[column][fr + 2] == 1) { //prepare to spawn.
                        columnEntries[column][fr + 2] = 0;
                    }
                }
            }
        }
    }

    /**
     * Sets the actor's target to the first spawn point whose type matches; if none matches, the
     * target is unchanged.
     */
    public static final void placeActor(Actor actor, int type) {
        int typeId = type & 0xFF;
        for (int i = 0; i < spawnType.length; i++) {
            if ( (spawnType[i] & 0xff) == typeId) {
                actor.targetX = spawnPos[i << 1];
                actor.targetY = spawnPos[ (i << 1) + 1];
                return;
            }
        }
    }

    /**
     * Gathers spawn points strictly within 256 pixels on each axis, not at the actor's own
     * position, and with a clear traceLine. Points inside the view cone are preferred; the others
     * are used only when none is inside. Each list keeps the first five found. Because placeActor
     * looks points up by type, a chosen type resolves to the first point of that type in the list,
     * which may differ from the one found here.
     */
    public static final void findNearestSpawn(Actor actor) {
        nearCountB = 0;
        nearCountA = 0;
        boundsMinX = actor.posX - 256;
        boundsMaxX = actor.posX + 256;
        boundsMinY = actor.posY - 256;
        boundsMaxY = actor.posY + 256;
        for (short si = 0; si < spawnCount; si++) {
            if (spawnPos[si << 1] > boundsMinX &&
                spawnPos[si << 1] < boundsMaxX &&
                spawnPos[ (si << 1) + 1] > boundsMinY &&
                spawnPos[ (si << 1) + 1] < boundsMaxY &&
                (actor.posX != spawnPos[si << 1] ||
                 actor.posY != spawnPos[ (si << 1) + 1]) &&
                actor.traceLine(spawnPos[si << 1], spawnPos[ (si << 1) + 1])) {
                if (!actor.inViewCone(spawnPos[si << 1],
                                   spawnPos[ (si << 1) + 1], 16)) {
                    if (nearCountB < candidatesB.length) {
                        candidatesB[nearCountB++] = spawnType[si];
                    }
                    continue;
                }
                if (nearCountA < candidatesA.length) {
                    candidatesA[nearCountA++] = spawnType[si];
                }
            }
        }
        if (nearCountA != 0) {
            placeActor(actor,
                       candidatesA[GameData.randomRange(0, nearCountA)]);
            return;
        }
        if (nearCountB != 0) {
            placeActor(actor,
                       candidatesB[GameData.randomRange(0, nearCountB)]);
            return;
        }
    }

    /**
     * Starts a 32-frame shake and spawns up to nine type-10 actors: one at the centre with
     * loopCount 0, three within 16 pixels and five within 24 pixels, each with a random loop
     * count. Any spawn that finds no free slot is skipped.
     */
    public static final void spawnExplosion(int baseX, int baseY) {
        GameData.queueMusic(2);
        Actor.setHotspot(baseX, baseY);
        setShake(32);
        //with every slot taken no blast is spawned.
        Actor blast = spawnActor(10,baseX,baseY,-1,-1,false);
        if (blast != null) {
            blast.actionAnim.loopCount=0;
        }
        for (int i = 0; i < 3; i++) {
            blast = spawnActor(10, baseX+GameData.randomRange(-16, 16), baseY+ GameData.randomRange(-16, 16),
                       -1, -1, false);
            if (blast != null) {
                blast.actionAnim.loopCount= (byte)GameData.randomRange(3,6);
            }
        }
        for (int i = 0; i < 5; i++) {
            blast = spawnActor(10, baseX+GameData.randomRange(-24, 24), baseY+ GameData.randomRange(-24, 24),
                      -1, -1, false);
            if (blast != null) {
                blast.actionAnim.loopCount=(byte) GameData.randomRange(5,8);
            }
        }
        GameMain.throwX = -1;
        GameMain.throwY = -1;
    }

    /**
     * Reads obj.bin as little-endian 16-bit values: bytes 0x34, 0x12 give 0x1234. Must run before
     * spawnActor reads objTable.
     */
    public static final void loadObjTable() {
        byte[] data = GameData.readResource("obj.bin");
        objTable = new short[data.length >> 1];
        for (int idx = 0; idx < data.length; idx += 2) {
            objTable[idx >> 1] = (short)( (data[
                                           idx + 1] << 8) & 0xff00 | data[idx] &
                                         0xff);
        }
    }

}
