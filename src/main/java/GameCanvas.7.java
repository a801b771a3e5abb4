/*
 * Loads and draws a tile-based game screen on a Nokia full-screen canvas: it reads a level's map
 * grid, collision and overlay layers and its event objects from a resource, reads a background
 * layout from an archive, and renders tiles, the player sprite, character slots, a status panel, a
 * menu and a paged dialog. loadLevel works in two calls: with pzCounter at zero it unloads the old
 * level, sets the state fields and returns, and a later call does the reading. Many methods reuse
 * the fields index, subIndex, partIndex, drawX and drawY as loop variables, so they must not run
 * inside one another's loops over the same field. Dialog text is queued by showText, paged by
 * handleKey and drawn by drawDialog until no page is left.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Screen size in pixels; the draw methods use it to reset the clip to the whole screen.
     */
    public static int scrW;
    public static int scrH;
    /**
     * View size in tiles, used by loadLevel when it keeps the view's first column and row inside
     * the map.
     */
    public static int wCache;
    public static int hCache;
    /**
     * Subtracted from the player's tile position to get the view's first column and row.
     */
    public static int cameraX;
    public static int cameraY;
    public int index;
    public int subIndex;
    public int readCount;
    public int tempValue;
    public int textLength;
    public Image imgTile;
    public Image imgBg;
    public Image imgGameBg;
    public Image imgKey;
    public Image imgTileEffect;
    public Image imgEffect;
    public Image imgShadow;
    public Image imgHeadIcon;
    public Image imgBlood;
    /**
     * Both are set by loadLevel: 2 and 3 in the unload call, 1 and 0 when it is called with level
     * 4.
     */
    public int flipState = 0;
    public int nextState = 0;
    public boolean initialized = false;
    public boolean showDialog = false;
    /**
     * Last key code; handleKey and loadLevel set it to 8888, which no case in handleKey matches.
     */
    public int prevKeyCode = 0;
    public int currentMapId;
    public byte tileCols = 0;
    public byte tileRows = 0;
    public byte[][] groundTiles;
    public byte[][] decorTiles;
    public short mapWidth = 0;
    public short mapHeight = 0;
    /**
     * All three layers are indexed [column][row] and sized mapWidth by mapHeight. A collision
     * value of 1 blocks walking, and 2 marks cells whose overlay tile is drawn over the player.
     */
    public byte[][] mapData = null;
    public byte[][] collisionData = null;
    public byte[][] overlayData = null;
    /**
     * Five bytes read for each level; equipCount counts the entries that are 3 or more, and entry
     * 0 picks the enemy image.
     */
    public byte[] playerEquip = new byte[5];
    public byte equipCount;
    /**
     * Ten times the byte read from the map file.
     */
    public short mapScrollCounter = 0;
    public byte mapArchiveType;
    public int countTile;
    public MapObject[] gameEvents = null;
    public byte mapEventCount = 0;
    public int[][] charFrameRects;
    public int[][] charFrameSrcPos;
    public byte[][] charHideRect;
    public int[][] charInfo;
    public int[][] charMonsterInfo;
    public short px;
    public short py;
    public byte px_0x;
    public byte pz_0x;
    public byte actionType;
    public byte playerAniFrame;
    public byte dir;
    /**
     * Rows are indexed by slot; drawStats shows entries 2 and 4 as one current/max pair and 3 and
     * 5 as the other, and drawCharacterSlot treats entry 2 at zero or below as down.
     */
    public short[][] playerState;
    public int sx_0x;
    public int sy_0x;
    public short tileCol;
    public short tileRow;
    public short drawX;
    public short drawY;
    public int srcCol;
    public int srcRow;
    public short viewStartCol;
    public short viewStartRow;
    public short viewEndCol;
    public short viewEndRow;
    public short viewOffsetX;
    public short viewOffsetY;
    public short playerDirIndex;
    public byte statusByte;
    public int animFrame;
    public int partIndex;
    public byte curSelAnim;
    public String[] curSelAnimStrs;
    public int playerDrawX;
    public int playerDrawY;
    public int frameOffset;
    /**
     * Zero means the next loadLevel call unloads; 1 means it loads.
     */
    public short pzCounter;
    /**
     * Holds the three bytes of the last decoded map cell so that a run can repeat it; it needs at
     * least three entries.
     */
    public byte[] tileBuffer;
    public String UIText;
    public int textPage;
    public int headIndex;
    public int lineChars;

    /**
     * The portrait strip holds 30-pixel-wide heads; drawing the strip further left under the 30 by
     * 30 clip at (3, 94) exposes a different head. Case 1 draws at -57, showing strip pixels 60 to
     * 89, and case 2 at -27 shows 30 to 59. Any other playerDirIndex draws no head. Two text lines
     * follow, each a current/max pair taken from playerState for that slot.
     */
    private void drawStats(Graphics g) {
        drawPanel(g, 1, 92, 125, 34, 16777164, true);
        drawPanel(g, 3, 94, 121, 30, 16777164, true);
        // The whole-screen clip is replaced at once by the portrait clip on the next line.
        g.setClip(0, 0, scrW, scrH);
        g.setClip(3, 94, 30, 30);
        switch (playerDirIndex) {
            case 0:
                g.drawImage(this.imgHeadIcon, 3, 94, 20);
                break;
            case 1:
                g.drawImage(this.imgHeadIcon, -57, 94, 20);
                break;
            case 2:
                g.drawImage(this.imgHeadIcon, -27, 94, 20);
                break;
        }
        g.setClip(0, 0, scrW, scrH);
        g.setColor(79, 73, 62);
        g.drawString(new StringBuffer("体力    ").append(String.valueOf(this.playerState[playerDirIndex][2])).append("/").append(String.valueOf(this.playerState[playerDirIndex][4])).toString(), 40, 97, 20);
        g.drawString(new StringBuffer("精力    ").append(String.valueOf(this.playerState[playerDirIndex][3])).append("/").append(String.valueOf(this.playerState[playerDirIndex][5])).toString(), 40, 110, 20);
    }

    /**
     * Draws the whole layout grid from the screen origin with no scrolling, one 16 by 16 clipped
     * cell at a time, and the decor layer over the ground layer.
     */
    private void drawMap2(Graphics g) {
        this.drawX = 0;
        this.drawY = 0;
        for (this.tileRow = 0; this.tileRow < this.tileRows; this.tileRow++) {
            for (this.tileCol = 0; this.tileCol < this.tileCols; this.tileCol++) {
                g.setClip(this.drawX, this.drawY, 16, 16);
                // A tile number is split into a row and a column of the tile sheet, which has
                // countTile tiles per row. With countTile 8 and tile 19, srcRow is 2 and srcCol is
                // 3, so the sheet is drawn 48 pixels left and 32 pixels up.
                this.srcRow = this.groundTiles[this.tileCol][this.tileRow] / this.countTile;
                this.srcCol = this.groundTiles[this.tileCol][this.tileRow] - this.srcRow * this.countTile;
                g.drawImage(this.imgTile, this.drawX - (this.srcCol << 4), this.drawY - (this.srcRow << 4), 20);
                // A negative decor value means the cell has no decor tile.
                if (this.decorTiles[this.tileCol][this.tileRow] >= 0) {
                    this.srcRow = this.decorTiles[this.tileCol][this.tileRow] / this.countTile;
                    this.srcCol = this.decorTiles[this.tileCol][this.tileRow] - this.srcRow * this.countTile;
                    g.drawImage(this.imgTileEffect, this.drawX - (this.srcCol << 4), this.drawY - (this.srcRow << 4), 20);
                }
                this.drawX += 16;
            }
            this.drawX = 0;
            this.drawY += 16;
        }
    }

    /**
     * Slots below 3 take their ellipse width from charHideRect by charType, with slot 2 and type 2
     * using type 1's width; other slots use tileSizes. Slot 3's ellipse sits 7 pixels lower than
     * the sprite's y.
     */
    private void drawCharacterSlot(Graphics g, int x, int y, int slotId, int charType, int state, int selectionState) {
        byte w = 0;
        if (slotId < 3) {
            w = this.charHideRect[charType][0];
            if (slotId == 2 && charType == 2) {
                w = this.charHideRect[1][0];
            }
        } else {
            w = this.tileSizes[slotId][0];
        }

        byte w2 = w;
        int drawY = slotId == 3 ? y + 7 : y;
        drawSelectionRing(g, x, drawY, slotId, selectionState, w);
        if (slotId < 3) {
            // A party member is drawn in full while entry 2 of its playerState row is above zero,
            // or when selectionState is -1; otherwise only the parts in charInfo[9] are drawn.
            // Rows are picked as charType * 3 + slotId, so type 1 in slot 2 uses row 5.
            if (this.playerState[slotId][2] > 0 || selectionState == -1) {
                drawPartsImage(g, this.imgGameBg, this.charInfo[charType * 3 + slotId], this.charMonsterInfo[charType * 3 + slotId], x, y);
            } else {
                drawPartsImage(g, this.imgGameBg, this.charInfo[9], null, x, y);
            }
        } else {
            drawPartsImage(g, this.imgBg, this.charFrameRects[slotId], this.charFrameSrcPos[slotId], x, y);
            if (charType > 0) {
                g.setClip(0, 0, scrW, scrH);
                // Anchor 36 is BOTTOM|LEFT, so the image's bottom-left corner is placed at half
                // the ellipse width and 2 pixels below y.
                g.drawImage(this.imgBlood, x + (w2 >> 1), y + 2, 36);
            }
        }
        g.setClip(0, 0, scrW, scrH);
    }

    /**
     * Second-group parts are shifted down by animFrame / 3 pixels, so animFrame 7 lowers them by
     * 2. A final group of fewer than six values is skipped by the partIndex + 6 <= length test.
     */
    private void drawPartsImage(Graphics g, Image img, int[] drawInfo, int[] params, int x, int y) {
        // each part is six values: draw x, draw y, clip x, clip y, clip width, clip height
        if (drawInfo != null) {
            for (this.partIndex = 0; this.partIndex + 6 <= drawInfo.length; this.partIndex += 6) {
                g.setClip(x + drawInfo[this.partIndex + 2], y + drawInfo[this.partIndex + 3], drawInfo[this.partIndex + 4], drawInfo[this.partIndex + 5]);
                g.drawImage(img, x + drawInfo[this.partIndex + 0], y + drawInfo[this.partIndex + 1], 20);
            }
        }

        if (params != null) {
            for (this.partIndex = 0; this.partIndex + 6 <= params.length; this.partIndex += 6) {
                g.setClip(x + params[this.partIndex + 2], y + params[this.partIndex + 3] + (animFrame / 3), params[this.partIndex + 4], params[this.partIndex + 5]);
                g.drawImage(img, x + params[this.partIndex + 0], y + params[this.partIndex + 1] + (animFrame / 3), 20);
            }
        }
    }

    /**
     * State 4 draws nothing; states 1 to 3 choose a colour, and any positive state fills a wider
     * ellipse first. For x 50 and baseWidth 20 that ellipse spans 45 to 75 and y - 4 to y + 9,
     * leaving a 5-pixel margin on each side of the base ellipse, which spans 50 to 70 and y to y +
     * 7.
     */
    private void drawSelectionRing(Graphics g, int x, int y, int slotId, int state, int baseWidth) {
        g.setClip(0, 0, scrW, scrH);
        switch (state) {
            case 1:
                g.setColor(16776960);
                break;
            case 2:
                g.setColor(255, 90, 0);
                break;
            case 3:
                g.setColor(100, 180, 255);
                break;
            case 4:
                return;
        }

        if (state > 0) {
            g.fillArc(x - 5, y - 4, baseWidth + 10, 13, 0, 360);
        }

        // Ellipse colour depends on the current map
        switch (currentMapId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 8:
            case 11:
            case 14:
                g.setColor(4609103);
                break;
            case 4:
            case 5:
            case 12:
            case 13:
                g.setColor(0);
                break;
            case 6:
            case 7:
                g.setColor(5654571);
                break;
        }

        // Draw the ellipse under the character
        g.fillArc(x, y, baseWidth, 7, 0, 360);
    }

    /**
     * Lists curSelAnimStrs 13 pixels apart from y 24, colouring the entry at curSelAnim
     * differently from the rest.
     */
    private void drawMenu2(Graphics g) {
        g.setClip(0, 0, scrW, scrH);
        drawPanel(g, 45, 19, 46, 63, 5327165, true);
        drawPanel(g, 47, 21, 42, 59, 1060933, true);
        for (this.index = 0; this.index < this.curSelAnimStrs.length; this.index++) {
            g.setColor(16777215);
            if (this.index == this.curSelAnim) {
                g.setColor(16711680);
            }
            g.drawString(this.curSelAnimStrs[this.index], 56, 24 + this.index * 13, 20);
        }
    }

    /**
     * Every event is tested, so when more than one matches the position, direction and isActive,
     * the highest index wins; -1 means no match.
     */
    private byte findSpawn(int curX, int curY, int hitDir) {
        byte j = -1;

        for (this.index = 0; this.index < this.mapEventCount; this.index++) {
            if (gameEvents[this.index] != null && gameEvents[this.index].x == curX && gameEvents[this.index].y == curY && gameEvents[this.index].direction == hitDir && gameEvents[this.index].isActive(this)) {
                j = (byte) this.index;
            }
        }
        return j;
    }

    /**
     * Positions outside the map are never walkable; inside it only collision value 1 blocks, so
     * overlay cells marked 2 can be walked on.
     */
    private boolean isWalkable(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            if (collisionData[x][y] == 1) {
                return false;
            }
            return true;
        }
        return false;

    }

    private void drawWorld(Graphics g) {
        // The player's screen position is its tile offset from the view start, less one tile,
        // times 16, raised 11 pixels so the 30-pixel-high sprite stands on its tile. With px 5 and
        // viewStartCol 2 this gives x 32.
        this.playerDrawX = (this.px - this.viewStartCol - 1) << 4;
        this.playerDrawY = ((this.py - this.viewStartRow - 1) << 4) - 11;

        // Move state 0 adds the horizontal sub-tile offset and state 2 the vertical one, so the
        // sprite slides between tiles.
        if (getMoveState() == 0) {
            this.playerDrawX += px_0x;
        }

        if (getMoveState() == 2) {
            this.playerDrawY += pz_0x;
        }

        g.setClip(this.playerDrawX, this.playerDrawY, 16, 30);

        // Each animation frame takes three 16-pixel columns of the sheet, 48 pixels in all;
        // direction 1 uses the second column, 3 the third, and 0 and 2 the first. Frame 2 with
        // direction 3 gives an offset of 48 + 32 = 80. An actionType other than 1 or 2 leaves
        // imgSprite null and draws nothing.
        this.frameOffset = (this.playerAniFrame - 1) * 16 * 3;
        Image imgSprite = null;
        int offsetX = 0;

        switch (this.actionType) {
            case 1:
                imgSprite = this.imgKey;
                offsetX = this.frameOffset;
                break;
            case 2:
                switch (this.dir) {
                    case 0:
                        imgSprite = this.imgKey;
                        offsetX = this.frameOffset;
                        break;
                    case 1:
                        imgSprite = this.imgKey;
                        offsetX = this.frameOffset + 16;
                        break;
                    case 2:
                        imgSprite = this.imgKey;
                        offsetX = this.frameOffset;
                        break;
                    case 3:
                        imgSprite = this.imgKey;
                        offsetX = this.frameOffset + 32;
                        break;
                }
                break;
        }
        if (imgSprite != null) {
            g.drawImage(imgSprite, this.playerDrawX - offsetX, this.playerDrawY, 20);
        }

        // overlay tiles that are drawn above the player
        this.drawX = this.viewOffsetX;
        this.drawY = this.viewOffsetY;
        for (this.tileRow = this.viewStartRow; this.tileRow < this.viewEndRow; this.tileRow++) {
            for (this.tileCol = this.viewStartCol; this.tileCol < this.viewEndCol; this.tileCol++) {
                // Cells outside the map are skipped, but drawX still advances, so the cells inside
                // stay in place on screen.
                if (this.tileCol >= 0 && this.tileRow >= 0 && this.tileCol < mapWidth && this.tileRow < mapHeight) {
                    g.setClip(this.drawX, this.drawY, 16, 16);
                    if (overlayData[this.tileCol][this.tileRow] >= 0 && collisionData[this.tileCol][this.tileRow] == 2) {
                        // The overlay sheet is split at 8 tiles per row, not countTile; tile 21
                        // gives row 2 and column 5.
                        this.srcRow = overlayData[this.tileCol][this.tileRow] >> 3;
                        this.srcCol = overlayData[this.tileCol][this.tileRow] - (this.srcRow << 3);
                        g.drawImage(this.imgTileEffect, this.drawX - (this.srcCol << 4), this.drawY - (this.srcRow << 4), 20);
                    }
                }
                this.drawX += 16;
            }
            this.drawX = this.viewOffsetX;
            this.drawY += 16;
        }
    }

    /**
     * The layout arrays groundTiles and decorTiles and the tile sheet imgTile are kept.
     */
    public final void unloadLevel() {
        this.mapData = null;
        this.collisionData = null;
        this.overlayData = null;
        this.drawX = 0;
        this.drawY = 0;
        this.imgBg = null;
        this.gameEvents = null;
        this.imgShadow = null;
        System.gc();
    }

    /**
     * The file name is zero-padded below 10: level 7 reads map07.dat and level 12 reads map12.dat.
     * Every exception is swallowed, so a short or broken file leaves the arrays filled only up to
     * where reading stopped.
     */
    public final void loadLevel(int level) {
        if (this.pzCounter == 0) {
            unloadLevel();
            currentMapId = level;
            flipState = 2;
            nextState = 3;
            pzCounter = 1;
            return;
        }

        if (level == 4) {
            this.prevKeyCode = 8888;
            flipState = 1;
            nextState = 0;
            pzCounter = 0;
            return;
        }

        if (this.imgTile == null) {
            try {
                this.imgTile = loadImage("picmap.png", "/b.d");
            } catch (Exception e) {
            }
            this.countTile = this.imgTile.getWidth() / 16;
        }
        try {
            InputStream is;
            DataInputStream dis;
            String cid = (level < 10 ? new StringBuffer("map0") : new StringBuffer("map")).append(level).append(".dat").toString();
            is = GameApp.instance.getClass().getResourceAsStream(cid);
            dis = new DataInputStream(is);
            this.mapWidth = dis.readByte();
            // Sizes are stored as unsigned bytes: a read of -56 becomes 200.
            if (this.mapWidth < 0) {
                this.mapWidth += 256;
            }
            this.mapHeight = dis.readByte();
            if (this.mapHeight < 0) {
                this.mapHeight += 256;
            }
            this.mapData = new byte[this.mapWidth][this.mapHeight];
            this.collisionData = new byte[this.mapWidth][this.mapHeight];
            this.overlayData = new byte[this.mapWidth][this.mapHeight];
            short counterTile = 0;
            for (this.index = 0; this.index < this.mapWidth; this.index++) {

                for (this.subIndex = 0; this.subIndex < this.mapHeight; this.subIndex++) {
                    // Cells are read column by column, rows fastest, and a run's counter carries
                    // over into the next column. A -2 marker with count 3 writes the previous
                    // cell's three bytes into this cell and the next two.
                    if (counterTile > 0) {
                        counterTile--;
                    } else {

                        byte v;

                        v = dis.readByte();
                        // -2 starts a run: the previous cell repeats the given number of times
                        if (v == -2) {
                            counterTile = (short) (dis.readShort() - 1);
                        } else {
                            tileBuffer[0] = v;
                            tileBuffer[1] = dis.readByte();
                            tileBuffer[2] = dis.readByte();
                        }
                    }
                    this.mapData[this.index][this.subIndex] = this.tileBuffer[0];
                    this.collisionData[this.index][this.subIndex] = this.tileBuffer[1];
                    this.overlayData[this.index][this.subIndex] = this.tileBuffer[2];
                }
            }
            this.mapArchiveType = dis.readByte();
            this.mapScrollCounter = (short) (dis.readByte() * 10);

            this.index = 0;
            this.equipCount = 0;
            while (this.index < 5) {
                this.playerEquip[this.index] = dis.readByte();
                if (this.playerEquip[this.index] >= 3) {
                    this.equipCount++;
                }
                this.index++;
            }
            // Each event record holds: a direction byte; three ints for event id, x and y; then
            // byte-counted lists of int pairs, texts (int length, UTF-8 bytes, int head), value
            // pairs and five-int records; an int triple; a flag byte that adds a second triple
            // when it is 1; and a final int.
            this.mapEventCount = dis.readByte();

            this.gameEvents = new MapObject[this.mapEventCount];
            for (this.index = 0; this.index < this.mapEventCount; this.index++) {
                MapObject stuff = new MapObject();
                stuff.direction = dis.readByte();
                stuff.eventId = dis.readInt();
                stuff.x = dis.readInt();
                stuff.y = dis.readInt();
                this.readCount = dis.readByte();
                stuff.firstPairs = new short[this.readCount][2];
                for (this.subIndex = 0; this.subIndex < this.readCount; this.subIndex++) {
                    stuff.addFirstPair(dis.readInt(), dis.readInt());
                }
                this.readCount = dis.readByte();
                stuff.secondPairs = new short[this.readCount][2];
                for (this.subIndex = 0; this.subIndex < this.readCount; this.subIndex++) {
                    stuff.addSecondPair(dis.readInt(), dis.readInt());
                }
                this.readCount = dis.readByte();
                stuff.texts = new String[this.readCount];
                stuff.textHeads = new byte[this.readCount];
                for (this.subIndex = 0; this.subIndex < this.readCount; this.subIndex++) {
                    this.textLength = dis.readInt();
                    byte[] chars = new byte[this.textLength];
                    dis.readFully(chars, 0, this.textLength);
                    stuff.addText(new String(chars, "UTF-8"), dis.readInt());
                }
                this.readCount = dis.readByte();
                stuff.valueKeys = new short[this.readCount];
                stuff.values = new short[this.readCount];
                for (this.subIndex = 0; this.subIndex < this.readCount; this.subIndex++) {
                    stuff.addValue(dis.readInt(), dis.readInt());
                }
                this.readCount = dis.readByte();
                stuff.records = new byte[this.readCount][5];
                for (this.subIndex = 0; this.subIndex < this.readCount; this.subIndex++) {
                    stuff.addRecord(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
                }
                stuff.setPrimaryTriple(dis.readInt(), dis.readInt(), dis.readInt());
                this.readCount = dis.readByte();
                if (this.readCount == 1) {
                    stuff.setOptionalTriple(dis.readInt(), dis.readInt(), dis.readInt());
                }
                stuff.finalValue = dis.readInt();
                stuff.init(this);
                this.gameEvents[this.index] = stuff;
            }
            dis.close();
        } catch (Exception e2) {
        }

        // The enemy image follows the first equip byte: below 5 gives 0.png, 5 gives 1, 6 and 7
        // give 2, 8 and 9 give 3, 10 and 11 give 4.
        if ((this.equipCount) > 0) {
            if (playerEquip[0] < 5) {
                this.index = 0;
            } else if (playerEquip[0] < 6) {
                this.index = 1;
            } else if (playerEquip[0] < 8) {
                this.index = 2;
            } else if (playerEquip[0] < 10) {
                this.index = 3;
            } else if (playerEquip[0] < 12) {
                this.index = 4;
            }
            try {
                this.imgBg = loadImage(new StringBuffer(String.valueOf(this.index)).append(".png").toString(), "/e.d");
            } catch (Exception e3) {
                System.out.println("no enemy photo");
            }
        }

        // Levels 1 to 15 all use layout 1; for any other level groundTiles keeps the layout loaded
        // before.
        switch (level) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                loadLayout(1);
                break;
        }

        this.px_0x = 0;
        this.pz_0x = 0;
        this.actionType = 1;
        this.dir = 0;
        this.prevKeyCode = 8888;
        // The view's first column leaves cameraX + 1 tiles left of the player. If the view starts
        // left of column -1 it is held at -1; if it also overruns the right edge, the map is
        // narrower than the view and the view is shifted left by half the overflow. With mapWidth
        // 10, wCache 12, px 3 and cameraX 6, sx_0x is -4, is held at -1, and then becomes -1 - (14
        // - 10) / 2 = -3. Otherwise an overrun aligns the view to the right edge.
        this.sx_0x = this.px - cameraX - 1;
        this.sy_0x = this.py - cameraY - 1;
        // keep the view inside the map
        this.index = 0;
        if (this.sx_0x <= -1) {
            this.sx_0x = -1;
            this.index = 1;
        }
        if (this.sx_0x + wCache + 2 > this.mapWidth - 1) {
            if (this.index == 1) {
                this.sx_0x = this.sx_0x - (wCache + 2 - this.mapWidth) / 2;
            } else {
                this.sx_0x = this.mapWidth - (wCache + 1);
            }
        }
        this.index = 0;
        if (this.sy_0x <= -1) {
            this.sy_0x = -1;
            this.index = 1;
        }
        // The row test uses >=, so it also applies when the view's last row lands exactly on the
        // map's last row.
        if (this.sy_0x + hCache + 2 >= this.mapHeight - 1) {
            if (this.index == 1) {
                this.sy_0x = this.sy_0x - (hCache + 2 - this.mapHeight) / 2;
            } else {
                this.sy_0x = this.mapHeight - (hCache + 1);
            }
        }
        System.gc();

        // Reset so that the next loadLevel call unloads again.
        this.pzCounter = 0;
    }

    /**
     * The archive /c1.d has a 4-byte header, an entry count byte, then entries each made of a
     * name-length byte, an ISO-8859-1 name, an int data size and the data; layout 1 is found under
     * the name 1.cb.
     */
    private void loadLayout(int mapId) {
        this.groundTiles = null;
        DataInputStream dis = null;

        try {
            InputStream is;
            String cid = new StringBuffer(String.valueOf(mapId)).append(".cb").toString();
            is = GameApp.instance.getClass().getResourceAsStream("/c1.d");
            dis = new DataInputStream(is);
            dis.skipBytes(4);
            int j = dis.readByte(); // number of entries in the archive
            // skip entries until the one named after the layout
            for (int i = 0; i < j; i++) {
                System.gc();
                byte[] entryName = new byte[dis.readByte()];
                dis.readFully(entryName, 0, entryName.length);
                String name = new String(entryName, "ISO8859_1");
                int entryDataSize = dis.readInt(); // size of the entry's data
                if (name.equals(cid)) {
                    break;
                }
                dis.skipBytes(entryDataSize);
            }
            this.tileCols = dis.readByte();
            this.tileRows = dis.readByte();
            System.gc();
            this.groundTiles = new byte[this.tileCols][this.tileRows];
            this.decorTiles = new byte[this.tileCols][this.tileRows];
            short counterTile = 0;
            for (this.index = 0; this.index < this.tileCols; this.index++) {

                // Uses the same run coding as the map file, but keeps only the first and third
                // byte of each cell; the middle byte is read and dropped. Here the sizes are
                // signed bytes, with no unsigned correction.
                for (this.subIndex = 0; this.subIndex < this.tileRows; this.subIndex++) {
                    if (counterTile > 0) {
                        counterTile--;
                    } else {

                        byte v;

                        v = dis.readByte();
                        // -2 starts a run: the previous cell repeats the given number of times
                        if (v == -2) {
                            counterTile = (short) (dis.readShort() - 1);
                        } else {
                            tileBuffer[0] = v;
                            tileBuffer[1] = dis.readByte();
                            tileBuffer[2] = dis.readByte();
                        }
                    }
                    this.groundTiles[this.index][this.subIndex] = this.tileBuffer[0];
                    this.decorTiles[this.index][this.subIndex] = this.tileBuffer[2];
                }
            }
        } catch (Exception e2) {
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (Exception e3) {
            }
        }

        System.gc();
    }

    /**
     * Text is appended to any text still queued, so several calls form one dialog, and it restarts
     * at the first page.
     */
    public final void showText(String content, int headIndex) {
        this.UIText = new StringBuffer(String.valueOf(this.UIText)).append(content).toString();
        this.headIndex = headIndex;
        this.showDialog = true;
        this.textPage = 0;
    }

    /**
     * Key codes -6, -2 and 53 advance one page and -1 goes back one, not below zero; the key is
     * then consumed.
     */
    private void handleKey() {
        switch (this.prevKeyCode) {
            case -6:
            case -2:
            case 53:
                this.textPage = this.textPage + 1;
                break;

            case -1:

                if (this.textPage > 0) {
                    this.textPage = this.textPage - 1;
                }
                break;
        }
        this.prevKeyCode = 8888;
    }

    /**
     * headIndex 0 to 9 shows a 30-pixel portrait from the strip, for example index 2 at x -57. A
     * negative headIndex draws no portrait and leaves 9 characters per line instead of 7.
     */
    private void drawDialog(Graphics g) {
        g.setClip(0, 0, scrW, scrH);
        drawPanel(g, 1, 92, 125, 34, 16777164, true);
        drawPanel(g, 3, 94, 121, 30, 16777164, true);
        if (this.headIndex >= 0 && this.headIndex <= 9) {
            g.setClip(3, 94, 30, 30);
            g.drawImage(this.imgHeadIcon, 3 - (this.headIndex * 30), 94, 20);
        }
        if (this.headIndex < 0) {
            this.lineChars = 9;
        } else {
            this.lineChars = 7;
        }
        g.setClip(0, 0, scrW, scrH);
        int selIndex = 0;
        int pos = 0;
        int i;
        // skip the text of the pages already shown, two lines per page
        for (i = 0; i < this.UIText.length() && selIndex / 2 < this.textPage; i++) {
            pos++;
            if (pos >= this.lineChars || this.UIText.charAt(i) == '\n') {
                selIndex++;
                pos = 0;
            }
        }
        // Once the skipped pages reach the end of the text, the dialog is closed and its text
        // cleared.
        if (i < this.UIText.length()) {
            if (this.headIndex >= 0) {
                drawWrappedText(g, this.UIText, 35, 96, i, 2, this.lineChars);
                return;
            } else {
                drawWrappedText(g, this.UIText, 9, 96, i, 2, this.lineChars);
                return;
            }
        }
        this.textPage = 0;
        this.UIText = "";
        this.showDialog = false;
    }

    /**
     * Newlines and ampersands are not drawn. A line is drawn after maxChars counted characters, at
     * a newline, or at the last character. An ampersand resets the count, so the line it is on can
     * hold more characters. Lines are 15 pixels apart, and anchor 0 means TOP|LEFT.
     */
    private static void drawWrappedText(Graphics g, String text, int x, int y, int pos, int maxRows, int maxChars) {
        String temp = "";
        int counter = 0;
        int pos2 = 0;
        g.setColor(0);
        for (int i = pos; i < text.length() && counter < maxRows; i++) {
            if (text.charAt(i) != '\n' && text.charAt(i) != '&') {
                temp = new StringBuffer(String.valueOf(temp)).append(text.charAt(i)).toString();
            }
            pos2++;
            if (pos2 >= maxChars || text.charAt(i) == '\n' || i >= text.length() - 1) {
                g.drawString(temp, x, y + 0 + (counter * 15), 0);
                counter++;
                pos2 = 0;
                temp = "";
            }
            if (text.charAt(i) == '&') {
                pos2 = 0;
            }
        }
    }

}
