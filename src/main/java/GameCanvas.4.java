/*
 * Renders the hero equipment and skill menus and the tile map, and moves the player one 16-pixel
 * tile at a time, starting random battles on arrival. Each menu method both paints and handles the
 * key held in pendingKey, then stores 8888 so that key is not handled again. Several methods share
 * the index and subIndex fields as loop counters. A finished step either triggers the map object
 * on the new tile or, when rollChance succeeds, sets up a battle in a fixed order:
 * resetCombatSlots, then addUnit for each enemy, then reset, which sorts the turn order once the
 * enemy slots are filled.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Equipment, skill and map screens of the game canvas, with the movement and battle-setup helpers
// they rely on. The remaining members of the class live in its other parts.
public final class GameCanvas
        extends FullCanvas
        implements Runnable {

    /**
     * Screen size in pixels; the menus and panels reset their clip to this full area.
     */
    public static int screenWidth;

    public static int screenHeight;

    public static int cameraX;

    public static int cameraY;

    /**
     * Horizontal threshold in getMoveState, compared with the player's column minus anchorX.
     */
    public static int frameCount;

    /**
     * Vertical counterpart of frameCount, compared with the player's row minus actionCount.
     */
    public static int gameStage;

    /**
     * Loop counters shared across methods; findItemSlot and countItems overwrite subIndex, and the
     * battle setup methods write both.
     */
    public int index;

    public int subIndex;

    public int count;

    /**
     * Scratch value: the id of an equipped or listed item on the equipment menu, and a random
     * keyBuffer position in updateMovement.
     */
    public int equippedId;

    public int scratchValue;

    /**
     * Tile sheets in 16-pixel cells laid out tilesPerRow cells wide; tileImage draws baseLayer and
     * overlayImage draws eventLayout.
     */
    public Image tileImage;

    public Image overlayImage;

    public Image sheetImage;

    /**
     * Sheet holding the hero portraits; each menu clips it to 30x30 and shifts it according to
     * selectedUnit.
     */
    public Image headImage;

    /**
     * Screen mode. On the menus, state 2 makes the back key set closeFlag and shows no confirm
     * button on the skill screen; state 3 shows one, and reset sets 3.
     */
    public int state = 0;

    public int nextState = 0;

    /**
     * Key code waiting to be handled; 8888 matches no case, so it means nothing is pending.
     */
    public int pendingKey = 0;

    public int currentLevel;

    public short mapWidth = 0;

    public short mapHeight = 0;

    /**
     * Map layers indexed [column][row]; a base tile number below 0 draws black.
     */
    public byte[][] baseLayer = null;

    /**
     * A value of 2 hides the overlay tile of that cell.
     */
    public byte[][] collisionLayer = null;

    public byte[][] eventLayout = null;

    /**
     * Enemy ids that random encounters pick from; only the first armorType entries are used.
     */
    public byte[] keyBuffer = new byte[5];

    /**
     * Passed to rollChance after each completed step that triggers no object.
     */
    public short encounterCounter = 0;

    public byte armorType;

    public int tilesPerRow;

    /**
     * Objects on the map, indexed by the result of findSpawn.
     */
    public MapObject[] mapObjects = null;

    public byte activePanel = -1;

    /**
     * Player position in tiles.
     */
    public short playerX;

    public short playerY;

    /**
     * Pixel offset of the step in progress, rising by 4 per frame and set back to 0 when the step
     * ends.
     */
    public byte baseX;

    public byte baseY;

    /**
     * 2 while a step is running, 1 once a step has ended.
     */
    public byte actionPending;

    /**
     * Walking direction: 1 down, 2 up, 3 right, 4 left.
     */
    public byte animFrame2;

    /**
     * Frame count inside a step, 0 to 3; new input is read only at 0.
     */
    public byte facing;

    /**
     * Per-hero rows. Column 0 above 0 puts the hero in the turn order, and 2 and 3 are HP and MP,
     * capped by 4 and 5. Column 8 is speed, 20-22 hold worn item ids, 23-25 hold skills and 26-28
     * their costs.
     */
    public short[][] unitStats;

    public String[] unitNames;

    public String[][] heroDescs;

    /**
     * Per item id: column 0 is the quantity owned, column 1 is the amount the item adds in
     * applyItemStats.
     */
    public short[][] itemCounts;

    public String[][] itemNames2;

    /**
     * Per enemy id, four values that addUnit copies into an enemy slot; the fourth becomes the
     * speed used for the turn order.
     */
    public short[][] cardData;

    public byte closeFlag;

    /**
     * Horizontal scroll counter in tiles, changed only when getMoveState reports 1; actionCount is
     * the vertical one, changed on 3.
     */
    public int anchorX;

    public int actionCount;

    /**
     * agilityBase to mpBonus serve drawMap as scratch: the cell being drawn and its running pixel
     * position.
     */
    public short agilityBase;

    public short magicBase;

    public short hpBonus;

    public short mpBonus;

    /**
     * Also drawMap scratch: the sheet column and row of the current tile.
     */
    public int battleRound;

    public int enemyHp;

    /**
     * First column and row drawn by drawMap.
     */
    public short atkBonus;

    public short defBonus;

    /**
     * Exclusive column and row bounds of drawMap; getMoveState also checks them against the map
     * size.
     */
    public short endCol;

    public short endRow;

    /**
     * Pixel position of the first drawn cell.
     */
    public short cursorX;

    public short critRate;

    public short selectedUnit;

    public byte index_2;

    /**
     * Equipment menu cursor: cursorRow2 is the slot row 0-2, and equipSlot2 is 0 while picking a
     * slot and 1 while picking an item. colorIndex scrolls the item list, and animSpeed is the
     * highlighted list row, 0 or 1.
     */
    public byte cursorRow2;

    public byte equipSlot2;

    public byte colorIndex;

    public byte animSpeed;

    public String[] menuItems;

    public byte skillCursor;

    /**
     * Turn order of up to six entries: 0-2 are heroes and 10-12 are enemy slots; currentDialog
     * holds how many entries are used.
     */
    public byte[] dialogBytes;

    public byte[][] actionLog;

    public byte currentDialog;

    /**
     * Three enemy slots: column 0 is the id and columns 1-4 are copied from cardData. Column 1
     * above 0 puts the enemy in the turn order, and column 4 is its speed.
     */
    public short[][] enemyStats2;

    public byte introStep;

    /**
     * Shared generator for encounter size and enemy picks.
     */
    public static Random random = new Random();

    /**
     * Paints three equipment slots for selectedUnit plus a two-row list of owned items, then
     * handles keys. In mode 0 of equipSlot2, confirm only switches to mode 1. In mode 1, confirm
     * swaps equipment and returns every cursor to the top.
     */
    private void drawEquipScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(79, 73, 62);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawPanel(g, 0, 0, screenWidth, screenHeight, 0xffffcc, true);
        drawPanel(g, 3, 3, screenWidth - 3 * 2, 30, 0xffffcc, true);
        drawPanel(g, 3, 33, screenWidth - 3 * 2, 43, 0xffffcc, true);
        drawPanel(g, 3, 76, screenWidth - 3 * 2, 50, 0xffffcc, true);
        // Clip to a 30x30 box and shift the portrait sheet so only the selected hero's face shows.
        g.setClip(3, 3, 30, 30);
        switch (selectedUnit) {
            case 0:
                g.drawImage(headImage, 3 * 1, 3, 20);
                break;

            case 1:
                g.drawImage(headImage, -19 * 3, 3, 20);
                break;

            case 2:
                g.drawImage(headImage, -9 * 3, 3, 20);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(79, 73, 62);
        g.drawString(unitNames[selectedUnit], screenWidth / 2, 13, 1 | 16);

        for (index = 0; index < 3; index++)
        {
            g.setColor(79, 73, 62);
            if (index == cursorRow2) {
                g.setColor(0x996633);
            }
            g.drawString(menuItems[index], 5, 36 + 13 * index, 4 | 16);
            // Columns 20-22 hold the ids worn in the three slots; zero or less shows the fixed
            // placeholder text.
            equippedId = unitStats[selectedUnit][20 + index];
            if (equippedId <= 0) {
                g.drawString("\u65E0", 25, 36 + 13 * index, 4 | 16);
            } else {
                g.drawString(itemNames2[equippedId][0], 25, 36 + 13 * index, 4 | 16);
                g.drawString(itemNames2[equippedId][1], 75, 36 + 13 * index, 4 | 16);
            }
        }

        short short0 = 78;
        // Only two list rows fit. findItemSlot turns the scroll position into the id of the n-th
        // owned item from 12 to 45, so colorIndex 3 shows the fourth and fifth owned items.
        for (index = 0; index < 2; index++) {
            g.setColor(79, 73, 62);
            equippedId = findItemSlot(colorIndex + index, 12, 0x2d);
            if (equippedId < 0) {
                break;
            }
            // Ids above 34 are shown as entry 45, which ends the list without a quantity.
            if (equippedId > 34) {
                equippedId = 45;
            }
            if (index == animSpeed && equipSlot2 == 1) {
                g.setColor(0x996633);
            }
            g.drawString(itemNames2[equippedId][0], 5, short0, 4 | 16);
            g.drawString(itemNames2[equippedId][1], 55, short0, 4 | 16);
            if (equippedId == 45) {
                break;
            }
            g.drawString(String.valueOf(itemCounts[equippedId][0]), 0x73, short0 + 1, 8 | 16);
            short0 += 13;
        }

        paintPageButtons(g, "\u786E\u5B9A", "\u8FD4\u56DE");
        switch (pendingKey) {
            // Back: state 2 sets closeFlag, otherwise nextState becomes 1; all cursors reset
            // either way.
            case -7:
                if (state == 2) {
                    closeFlag = 1;
                } else {
                    nextState = 1;
                }
                cursorRow2 = equipSlot2 = colorIndex = animSpeed = 0;
                break;

            case -6:
            case 53: // '5'
                if (equipSlot2 == 1) {
                    String s1 = unitNames[selectedUnit];
                    equippedId = unitStats[selectedUnit][20 + cursorRow2];
                    // The selection scans only ids 12-34. Finding nothing gives 45, which this
                    // block treats as taking the slot's item off without putting another on.
                    count = findItemSlot(colorIndex + animSpeed, 12, 0x22);
                    if (count < 0) {
                        count = 45;
                    }
                    // Heroes 1 and 2 refuse item 12 and every id from 28 up. The message joins the
                    // hero name and the item name, and setting both ids to -1 makes the swap steps
                    // below do nothing.
                    if (selectedUnit == 1 && count == 12 || selectedUnit == 2 && count == 12 || (selectedUnit == 1 || selectedUnit == 2) && count >= 28) {
                        if (count != 45) {
                            s1 = (new StringBuffer(String.valueOf(s1))).append("\u4E0D\u80FD\u88C5\u5907").append(itemNames2[count][0]).toString();
                            count = -1;
                            equippedId = -1;
                        }
                    } else if ((count < 19 || count > 23) && count != 0x1d && count != 32 && count != 33 || cursorRow2 != 0) {
                        if ((count < 12 || count > 18) && count != 28 && count != 31 || cursorRow2 != 1) {
                            if ((count < 24 || count > 27) && count != 30 && count != 34 || cursorRow2 != 2) {
                                if (count != 45) {
                                    s1 = (new StringBuffer(String.valueOf(itemNames2[count][0]))).append("\u4E0D\u80FD\u88C5\u5728\u6B64\u4F4D\u7F6E\uFF01").toString();
                                    count = -1;
                                    equippedId = -1;
                                }
                            }
                        }
                    }
                    // The worn item comes off before the new one goes on: its effect is undone
                    // with -1, one unit returns to stock and the slot is cleared. Example: hero 0
                    // wearing 14 in row 1 picks 28, so 14 goes back to stock, 28 is applied and
                    // taken from stock.
                    if (equippedId >= 12) {
                        applyItemEffect((byte) selectedUnit, (byte) unitStats[selectedUnit][20 + cursorRow2], (byte) -1);
                        itemCounts[unitStats[selectedUnit][20 + cursorRow2]][0]++;
                        s1 = (new StringBuffer(String.valueOf(s1))).append("\u5378\u4E0B").append(itemNames2[unitStats[selectedUnit][20 + cursorRow2]][0]).append("\n").toString();
                        unitStats[selectedUnit][20 + cursorRow2] = 0;
                    }
                    if (count >= 12 && count != 0x2d) {
                        applyItemEffect((byte) selectedUnit, (byte) count, (byte) 1);
                        itemCounts[count][0]--;
                        unitStats[selectedUnit][20 + cursorRow2] = (short) count;
                        s1 = (new StringBuffer(String.valueOf(s1))).append("\u88C5\u5907\u4E0A").append(itemNames2[count][0]).toString();
                    }
                    // With nothing worn and nothing chosen the message is emptied, and showText
                    // runs only for messages longer than two characters.
                    if (equippedId <= 0 && count == 45) {
                        s1 = "";
                    }
                    if (s1.length() > 2) {
                        showText(s1, -1);
                    }
                    cursorRow2 = equipSlot2 = colorIndex = animSpeed = 0;
                } else if (equipSlot2 == 0) {
                    equipSlot2 = 1;
                }
                break;

            case -4:
            case -3:
                updateCharCursor();
                break;

            case -2:
                switch (equipSlot2) {
                    case 0:
                        if (cursorRow2 < 2)
                            cursorRow2++;
                        break;
                    case 1:
                        // Down moves the highlight to row 1 if a next owned item exists; otherwise
                        // it scrolls by one while the item at the current position exists.
                        if (animSpeed < 1 && findItemSlot(colorIndex + animSpeed + 1, 12, 0x22) >= 0)
                            animSpeed++;
                        else if (findItemSlot(colorIndex + animSpeed, 12, 0x22) >= 0)
                            colorIndex++;
                        break;
                }
                break;

            case -1:
                switch (equipSlot2) {
                    case 0:
                        if (cursorRow2 > 0)
                            cursorRow2--;
                        break;
                    case 1:
                        if (animSpeed > 0)
                            animSpeed--;
                        else if (findItemSlot(colorIndex - 1, 12, 0x22) >= 0)
                            colorIndex--;
                        break;
                }
                break;

            default:
                break;
        }
        pendingKey = 8888;
    }

    // Uses a consumable: items 0-2 restore HP, 3-5 restore MP (both capped), 6-11 raise a stat.
    private void applyItemStats(byte itemId, byte unitId) {
        // Column 1 of itemCounts is the amount. Example: an amount of 50 on a hero at 180 of 200
        // HP gives 230, which the cap below cuts to 200.
        if (itemId >= 0 && itemId <= 2) {
            unitStats[unitId][2] += itemCounts[itemId][1];
        }
        if (itemId >= 3 && itemId <= 5) {
            unitStats[unitId][3] += itemCounts[itemId][1];
        }
        if (unitStats[unitId][2] > unitStats[unitId][4]) {
            unitStats[unitId][2] = unitStats[unitId][4];
        }
        if (unitStats[unitId][3] > unitStats[unitId][5]) {
            unitStats[unitId][3] = unitStats[unitId][5];
        }
        if (itemId >= 6 && itemId <= 11) {
            // Column itemId - 2 is raised, so item 6 raises column 4 and item 11 raises column 9.
            unitStats[unitId][itemId - 2] += itemCounts[itemId][1];
        }
    }

    /**
     * Paints the selected hero's learned skills with the highlighted skill's description, then
     * handles keys. Names come from even entries of heroDescs and descriptions from the odd entry
     * after each name.
     */
    private void drawSkillScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(79, 73, 62);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawPanel(g, 2, 22, 122, 102, 0xffffcc, true);
        drawPanel(g, 4, 24, 118, 56, 0xffffcc, true);
        drawPanel(g, 4, 82, 118, 40, 0xffffcc, true);
        drawPanel(g, 23, 1, 86, 34, 0xffffcc, true);
        drawPanel(g, 25, 3, 82, 30, 0xffffcc, true);
        if (state == 2) {
            paintPageButtons(g, "", "\u8FD4\u56DE");
        } else if (state == 3) {
            paintPageButtons(g, "\u786E\u5B9A", "\u8FD4\u56DE");
        }
        g.setClip(25, 3, 30, 30);
        switch (selectedUnit) {
            case 0:
                g.drawImage(headImage, 25, 3, 20);
                break;

            case 1:
                g.drawImage(headImage, -35, 3, 20);
                break;

            case 2:
                g.drawImage(headImage, -5, 3, 20);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(79, 73, 62);
        g.drawString(unitNames[selectedUnit], 61, 11, 4 | 16);
        short short0 = 37;
        // Only slots with a positive value are listed, each 14 pixels below the last, so unlearned
        // slots leave no gap.
        for (index = 0; index < 3; index++) {
            g.setColor(79, 73, 62);
            if (unitStats[selectedUnit][23 + index] > 0) {
                if (skillCursor == index) {
                    // The cursor's skill description is wrapped into the lower panel, and its name
                    // is then drawn in red.
                    drawWrappedText(g, heroDescs[selectedUnit][1 + (skillCursor << 1)], 10, 89, 0, 2, 9);
                    g.setColor(16711680);
                }
                g.drawString(heroDescs[selectedUnit][index << 1], 14, short0, 4 | 16);
                short0 += 14;
            }
        }

        switch (pendingKey) {
            case -7:
                skillCursor = 0;
                if (state == 2) {
                    closeFlag = 1;
                } else {
                    nextState = 1;
                }
                break;

            case -6:
            case 53: // '5'
                index_2 = (byte) (23 + skillCursor);
                // Confirm needs a state other than 2 and a learned skill. MP in column 3 must
                // reach the cost in the skill's column + 3, otherwise a message shows and the key
                // is consumed. Example: MP 5 against cost 8 is refused, while MP 8 sets nextState
                // 4.
                if (state != 2 && unitStats[selectedUnit][index_2] > 0) {
                    if (unitStats[selectedUnit][3] < unitStats[selectedUnit][index_2 + 3]) {
                        showText("\u7CBE\u529B\u4E0D\u8DB3", -1);
                        pendingKey = 8888;
                        return;
                    }
                    nextState = 4;
                    skillCursor = 0;
                    break;
                }
                // A confirm that is ignored returns without storing 8888 in pendingKey.
                return;

            case -4:
            case -3:
                updateCharCursor();
                break;

            case -2:
                // Down stops at the first unlearned slot after the cursor.
                if (skillCursor < 2 && unitStats[selectedUnit][23 + skillCursor + 1] > 0) {
                    skillCursor++;
                }
                break;

            case -1:
                if (skillCursor > 0)
                    skillCursor--;
                break;

            default:
                break;
        }
        pendingKey = 8888;
    }

    /**
     * Returns the id of the idx-th owned item, counting from 0, between itemId and mappedIdx
     * inclusive; it returns -1 when idx is negative or fewer items are owned. Example: quantities
     * 0, 2, 0, 1 for ids 12-15 with idx 1 give 15.
     */
    private int findItemSlot(int idx, int itemId, int mappedIdx) {
        int i1 = 0;
        if (idx < 0) {
            return -1;
        }
        for (subIndex = itemId; subIndex <= mappedIdx; subIndex++) {
            if (i1 == idx && itemCounts[subIndex][0] > 0) {
                return subIndex;
            }
            if (itemCounts[subIndex][0] > 0) {
                i1++;
            }
        }

        return -1;
    }

    /**
     * Counts ids from i to j inclusive that have a positive quantity, using subIndex as the loop
     * variable.
     */
    private int countItems(int i, int j) {
        int k = 0;
        for (subIndex = i; subIndex <= j; subIndex++) {
            if (itemCounts[subIndex][0] > 0) {
                k++;
            }
        }

        return k;
    }

    /**
     * Fills a rectangle; with a border it draws a tan outline with light 4-pixel ticks at each
     * corner, otherwise a red outline. The clip is reset to the full screen first, so callers must
     * clip again afterwards.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height, int fillColor, boolean withBorder) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        if (withBorder) {
            g.setColor(184, 174, 149);
            g.drawRect(x, y, width, height);
            g.setColor(255, 255, 231);
            g.drawLine(x, y, x + 4, y);
            g.drawLine(x, y, x, y + 4);
            g.drawLine(x, y + height, x + 4, y + height);
            g.drawLine(x, y + height, x, (y + height) - 4);
            g.drawLine(x + width, y, (x + width) - 4, y);
            g.drawLine(x + width, y, x + width, y + 4);
            g.drawLine(x + width, y + height, (x + width) - 4, y + height);
            g.drawLine(x + width, y + height, x + width, (y + height) - 4);
        } else {
            g.setColor(0xff0000);
            g.drawRect(x, y, width, height);
        }
    }

    // Returns 1 (horizontal) or 3 (vertical) when the view scrolls along with the player,
    // 0 or 2 when it stays in place, -1 for no direction.
    private int getMoveState()
    {
        // actionCount and anchorX are compared through the player's tile minus that counter
        // against gameStage + 1 or frameCount + 1. Moving down or right, endRow or endCol past the
        // map edge also keeps the view still.
        switch (animFrame2) {
            case 1: // '\001'
                if (endRow > mapHeight || actionCount < 0 && playerY - actionCount < gameStage + 1) {
                    return 2;
                } else {
                    return 3;
                }
            case 2: // '\002'
                if (actionCount < 0 || playerY - actionCount > gameStage + 1) {
                    return 2;
                } else {
                    return 3;
                }
            case 3: // '\003'
                if (anchorX < 0 && playerX - anchorX < frameCount + 1 || endCol > mapWidth) {
                    return 0;
                } else {
                    return 1;
                }
            case 4: // '\004'
                if (anchorX < 0 || playerX - anchorX > frameCount + 1) {
                    return 0;
                } else {
                    return 1;
                }
            default:
                return -1;
        }
    }

    /**
     * Draws 16-pixel cells from column atkBonus to endCol and from row defBonus to endRow,
     * starting at pixel cursorX, critRate.
     */
    private void drawMap(Graphics g)
    {
        // When getMoveState reports a still view, the start offset on that axis is set to -16.
        if (getMoveState() == 0) {
            cursorX = -16;
        }
        if (getMoveState() == 2) {
            critRate = -16;
        }
        hpBonus = cursorX;
        mpBonus = critRate;
        for (magicBase = defBonus; magicBase < endRow; magicBase++) {
            for (agilityBase = atkBonus; agilityBase < endCol; agilityBase++) {
                g.setClip(hpBonus, mpBonus, 16, 16);
                // Cells outside the map are filled black, so the drawn range may extend past the
                // edges.
                if (agilityBase < 0 || magicBase < 0 || agilityBase >= mapWidth || magicBase >= mapHeight) {
                    g.setColor(0);
                    g.fillRect(hpBonus, mpBonus, 16, 16);
                } else {
                    // A tile number maps to row number / tilesPerRow with the remainder as column;
                    // drawing the sheet shifted by those times 16 places that cell in the 16x16
                    // clip. Example: tilesPerRow 8 and tile 19 give row 2, column 3, so the sheet
                    // is drawn 48 left and 32 up.
                    enemyHp = baseLayer[agilityBase][magicBase] / tilesPerRow;
                    battleRound = baseLayer[agilityBase][magicBase] - enemyHp * tilesPerRow;
                    if (baseLayer[agilityBase][magicBase] >= 0) {
                        g.drawImage(tileImage, hpBonus - (battleRound << 4), mpBonus - (enemyHp << 4), 20);
                    } else {
                        g.setColor(0);
                        g.fillRect(hpBonus, mpBonus, 16, 16);
                    }
                    // Overlay tiles are drawn over the base the same way, except on cells whose
                    // collision value is 2.
                    if (eventLayout[agilityBase][magicBase] >= 0 && collisionLayer[agilityBase][magicBase] != 2) {
                        enemyHp = eventLayout[agilityBase][magicBase] / tilesPerRow;
                        battleRound = eventLayout[agilityBase][magicBase] - enemyHp * tilesPerRow;
                        g.drawImage(overlayImage, hpBonus - (battleRound << 4), mpBonus - (enemyHp << 4), 20);
                    }
                }
                hpBonus += 16;
            }

            hpBonus = cursorX;
            mpBonus += 16;
        }

    }

    /**
     * Runs once per frame. While actionPending is 2, the offset moves 4 pixels along animFrame2;
     * on the fourth frame the 16-pixel step ends, the player's tile changes, and the scroll
     * counter moves only if getMoveState says the view follows.
     */
    private void updateMovement()
    {
        if (actionPending == 2) {
            facing++;
            switch (animFrame2) {
                case 1: // '\001'
                    baseY += 4;
                    break;

                case 2: // '\002'
                    baseY -= 4;
                    break;

                case 3: // '\003'
                    baseX += 4;
                    break;

                case 4: // '\004'
                    baseX -= 4;
                    break;
            }
            if (facing >= 4) {
                facing = 0;
                actionPending = 1;
                baseX = 0;
                switch (animFrame2) {
                    case 1: // '\001'
                        if (getMoveState() == 3) {
                            actionCount++;
                        }
                        playerY++;
                        baseY = 0;
                        break;

                    case 2: // '\002'
                        if (getMoveState() == 3) {
                            actionCount--;
                        }
                        playerY--;
                        baseY = 0;
                        break;

                    case 3: // '\003'
                        if (getMoveState() == 1) {
                            anchorX++;
                        }
                        playerX++;
                        baseX = 0;
                        break;

                    case 4: // '\004'
                        if (getMoveState() == 1) {
                            anchorX--;
                        }
                        playerX--;
                        baseX = 0;
                        break;
                }
                // An object on the new tile (mode 1) is checked before the encounter roll, so such
                // a tile never starts a random battle.
                activePanel = findSpawn(playerX, playerY, 1);
                if (activePanel != -1) {
                    mapObjects[activePanel].trigger(this, null);
                }
                else if (rollChance(encounterCounter))
                {
                    // random encounter: pick one to three enemies from this map's list
                    count = Math.abs(random.nextInt()) % (currentLevel != 2 && currentLevel != 3 ? 3 : 2) + 1;
                    // The count is 1-3 enemies, or 1-2 on levels 2 and 3. Slots are cleared first,
                    // each enemy id comes from a random keyBuffer position below armorType, and
                    // reset then builds the turn order.
                    resetCombatSlots();
                    for (index = 0; index < count; index++) {
                        equippedId = Math.abs(random.nextInt()) % armorType;
                        addUnit(keyBuffer[equippedId]);
                    }
                    reset();
                    return;
                }
            }
        }
        if (facing == 0) {
            // Direction keys set the facing even when the target is blocked, and a step starts
            // only if isWalkable allows it; these keys do not store 8888.
            switch (pendingKey) {
                case -4:
                    if (isWalkable(playerX + 1, playerY)) {
                        baseX = 0;
                        actionPending = 2;
                    }
                    animFrame2 = 3;
                    break;

                case -3:
                    if (isWalkable(playerX - 1, playerY)) {
                        baseX = 0;
                        actionPending = 2;
                    }
                    animFrame2 = 4;
                    break;

                case -2:
                    if (isWalkable(playerX, playerY + 1)) {
                        baseY = 0;
                        actionPending = 2;
                    }
                    animFrame2 = 1;
                    break;

                case -1:
                    if (isWalkable(playerX, playerY - 1)) {
                        baseY = 0;
                        actionPending = 2;
                    }
                    animFrame2 = 2;
                    break;

                case 53: // '5'
                    // interact with the tile the player is facing
                    short targetX = playerX;
                    // Key 5 looks at the tile next to the player in the facing direction and
                    // triggers any object there with mode 0, then consumes the key.
                    short targetY = playerY;
                    switch (animFrame2) {
                        case 1: // '\001'
                            targetY++;
                            break;

                        case 2: // '\002'
                            targetY--;
                            break;

                        case 3: // '\003'
                            targetX++;
                            break;

                        case 4: // '\004'
                            targetX--;
                            break;
                    }
                    activePanel = findSpawn(targetX, targetY, 0);
                    if (activePanel != -1) {
                        mapObjects[activePanel].trigger(this, null);
                    }
                    pendingKey = 8888;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Zeroes the six-entry turn order, the 3x2 actionLog and all columns of the three enemy slots,
     * which leaves every slot free for addUnit.
     */
    public final void resetCombatSlots()
    {
        for (index = 0; index < 6; index++) {
            dialogBytes[index] = 0;
        }
        for (index = 0; index < 3; index++) {
            for (subIndex = 0; subIndex < 2; subIndex++) {
                actionLog[index][subIndex] = 0;
            }
        }
        for (index = 0; index < 3; index++) {
            for (subIndex = 0; subIndex < 6; subIndex++) {
                enemyStats2[index][subIndex] = 0;
            }
        }
    }

    /**
     * Puts the enemy id in the first slot whose column 0 is below 3 and copies cardData[id][0..3]
     * into columns 1-4. If all three slots hold ids of 3 or more, nothing is added.
     */
    public final void addUnit(int id) {
        for (index = 0; index < 3; index++) {
            if (enemyStats2[index][0] < 3) {
                enemyStats2[index][0] = (short) id;
                for (subIndex = 1; subIndex < 5; subIndex++) {
                    enemyStats2[index][subIndex] = cardData[id][subIndex - 1];
                }
                return;
            }
        }

    }

    // Builds the turn order (heroes as 0-2, enemies as 10-12) and sorts it by speed.
    private void sortByPriority(int i)
    {
        // With i at 0 the list is rebuilt with heroes first and enemies after, and currentDialog
        // holds the count. A nonzero i keeps the entries before i and re-sorts only the rest.
        if (i == 0)
        {
            for (index = subIndex = 0; index < 3; index++) {
                if (unitStats[index][0] > 0) {
                    dialogBytes[subIndex++] = (byte) index;
                }
            }

            for (index = 0; index < 3; index++) {
                if (enemyStats2[index][1] > 0) {
                    dialogBytes[subIndex++] = (byte) (index + 10);
                }
            }
            currentDialog = (byte) subIndex;
        }
        // Every pair in the range is compared and swapped when the second is slower, which leaves
        // the fastest first. Example: speeds 1, 3, 2 end as 3, 2, 1; equal speeds are not swapped
        // with each other.
        for (index = i; index < currentDialog; index++) {
            for (subIndex = i; subIndex < currentDialog; subIndex++) {
                short speedA;
                short speedB;
                if (dialogBytes[index] < 3) {
                    speedA = unitStats[dialogBytes[index]][8];
                } else {
                    speedA = enemyStats2[dialogBytes[index] - 10][4];
                }
                if (dialogBytes[subIndex] < 3) {
                    speedB = unitStats[dialogBytes[subIndex]][8];
                } else {
                    speedB = enemyStats2[dialogBytes[subIndex] - 10][4];
                }
                if (speedB < speedA) {
                    byte swap = dialogBytes[index];
                    dialogBytes[index] = dialogBytes[subIndex];
                    dialogBytes[subIndex] = (byte) swap;
                }
            }
        }
    }

    /**
     * Must run after the addUnit calls, since sortByPriority(0) reads the filled enemy slots.
     */
    public final void reset() {
        sortByPriority(0);
        selectedUnit = 0;
        state = 3;
        nextState = 0;
        introStep = 0;
    }
}
