import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas. Each panel method below draws one frame and then handles at most one
 * pending key code.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {

    public boolean running = true;
    public static int screenWidth;
    public static int screenHeight;
    public static int cursorTileX;
    public static int cursorTileY;
    public int rowIndex;
    public int cameraY2;
    public int aliveCount;
    public int tileCount;
    public Image enemyImage;
    public Image backgroundImage;
    public Image titleImage;
    public Image cursorImage3;
    public Image cursorImage4;
    public Image cursorImage;
    public int subState = 0;
    public int menuState = 0;
    public int keyCode = 0;
    public short mapWidth = 0;
    public short mapHeight = 0;
    public short cameraCol;
    public short cameraRow;
    public byte animLevel;

    public short[][] unitStats;
    public String[] itemNames;
    public String[][] skillNames;
    public short[][] itemCounts;
    public String[][] itemNames2;
    public byte cursorRow;
    public int lastLeft;
    public int goldGained;
    public short endCellX;
    public short dodgeCount;
    public short activeUnit;
    public byte heroRank;
    public byte attackPhase;
    public byte comboCount;
    public byte battleTurn;
    public int fadeLevel;
    public byte itemCount;
    public byte flashFrames;
    public byte chosenItem;
    public byte critChance;

    /**
     * Equipment screen. attackPhase 0 moves the cursor (heroRank) over the three equip slots.
     * attackPhase 1 picks an owned equipment item for that slot, with battleTurn as the cursor row
     * and comboCount as the scroll offset.
     */
    private void drawEquipPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x574F2F);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawSoftKeys(g, "确定", "返回");
        g.drawImage(backgroundImage, 0, 16, 20);
        drawBox(g, 15, 34, 145, 137, 0x5F5037, true);
        drawBox(g, 17, 36, 141, 63, 0xD6D6B4, true);
        drawBox(g, 17, 101, 141, 68, 0xD6D6B4, true);
        g.drawImage(titleImage, 38, 0, 20);
        // cursorImage3 is a strip of 30-px portraits and the fixed 30x30 clip shows one of them.
        // Drawing at x=74 shows pixels 0..29, x=44 shows 30..59 and x=14 shows 60..89.
        g.setClip(74, 3, 30, 30);
        switch (activeUnit) {
            case 0:
                g.drawImage(cursorImage3, 74, 3, 20);
                break;
            case 1:
                g.drawImage(cursorImage3, 14, 3, 20);
                break;
            case 2:
                g.drawImage(cursorImage3, 44, 3, 20);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            // Same clip trick for the slot icons. With the clip starting at x=17, drawing at 17,
            // -4 or -25 shows image columns 0, 21 or 42.
            g.setClip(17, 36 + 21 * rowIndex, 21, 21);
            switch (rowIndex) {
                case 0:
                    g.drawImage(cursorImage4, 17, 36 + 21 * rowIndex, 20);
                    break;
                case 1:
                    g.drawImage(cursorImage4, -25, 36 + 21 * rowIndex + 2, 20);
                    break;
                case 2:
                    g.drawImage(cursorImage4, -4, 36 + 21 * rowIndex + 2, 20);
                    break;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (rowIndex == heroRank) {
                // The 18x18 clip limits drawing to the first cursor frame. Anchor 20 is TOP|LEFT.
                g.setClip(1, 36 + 21 * rowIndex, 18, 18);
                g.drawImage(cursorImage, 1, 36 + 21 * rowIndex, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            // unitStats[unit][20..22] holds the item id worn in each slot. A value of 0 or less
            // means the slot is empty.
            tileCount = unitStats[activeUnit][20 + rowIndex];
            g.setColor(0);
            if (tileCount <= 0) {
                g.drawString("无", 41, 36 + 21 * rowIndex + 3, 20);
            } else {
                g.drawString(itemNames2[tileCount][0], 41, 36 + 21 * rowIndex + 3, 20);
                g.drawString(itemNames2[tileCount][1], 96, 36 + 21 * rowIndex + 3, 20);
            }
        }

        int yPos = 108;
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            g.setColor(0);
            // Owned items 12..45 in inventory order. Any owned id above 34 is drawn as entry 45,
            // which ends the list and has no count.
            tileCount = findNthItem(comboCount + rowIndex, 12, 45);
            if (tileCount < 0) {
                break;
            }
            if (tileCount > 34) {
                tileCount = 45;
            }
            if (rowIndex == battleTurn && attackPhase == 1) {
                g.setClip(4, yPos, 18, 18);
                g.drawImage(cursorImage, 4, yPos, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            g.drawString(itemNames2[tileCount][0], 22, yPos, 20);
            g.drawString(itemNames2[tileCount][1], 77, yPos, 20);
            if (tileCount == 45) {
                break;
            }
            // Anchor 24 is TOP|RIGHT, so the count is right-aligned at x=157.
            g.drawString(String.valueOf(itemCounts[tileCount][0]), 157, yPos + 1, 24);
            yPos += 18;
        }

        // Nokia codes: -6 and -7 are the left and right soft keys, 53 is key 5, and -1..-4 are up,
        // down, left and right.
        switch (keyCode) {
            case -7:
                if (subState == 2) {
                    cursorRow = 1;
                } else if (subState == 3) {
                    menuState = 1;
                }
                // Backing out resets cursor and scroll, so the screen reopens at the top.
                heroRank = 0;
                attackPhase = 0;
                comboCount = 0;
                battleTurn = 0;
                break;
            case -6:
            case 53:
                switch (attackPhase) {
                    case 0:
                        attackPhase = 1;
                        break;
                    case 1:
                        String msg = itemNames[activeUnit];
                        tileCount = unitStats[activeUnit][20 + heroRank];
                        // Running past the last equipment item selects 45, which unequips without
                        // equipping anything.
                        aliveCount = findNthItem(comboCount + battleTurn, 12, 34);
                        if (aliveCount < 0) {
                            aliveCount = 45;
                        }
                        // the chosen item does not fit the selected equipment slot
                        if (((aliveCount < 19 || aliveCount > 23) && aliveCount != 29 && aliveCount != 32 && aliveCount != 33 || heroRank != 0)
                             && ((aliveCount < 12 || aliveCount > 18) && aliveCount != 28 && aliveCount != 31 || heroRank != 1)
                             && ((aliveCount < 24 || aliveCount > 27) && aliveCount != 30 && aliveCount != 34 || heroRank != 2)
                             && aliveCount != 45) {
                            msg = "" + itemNames2[aliveCount][0] + "不能装在此位置";
                            // Both are set to -1, so the block below neither removes nor equips
                            // anything and only the error text is shown.
                            aliveCount = -1;
                            tileCount = -1;
                        }
                        // The old item has to be removed and returned to the inventory before the
                        // new one takes the same slot. Ids below 12 never sit in a slot.
                        if (tileCount >= 12) {
                            applyItemStats((byte) activeUnit, (byte) unitStats[activeUnit][20 + heroRank], (byte) -1);
                            itemCounts[unitStats[activeUnit][20 + heroRank]][0]++;
                            msg = "" + msg + "卸下" + itemNames2[unitStats[activeUnit][20 + heroRank]][0] + "\n";
                            unitStats[activeUnit][20 + heroRank] = 0;
                        }
                        if (aliveCount >= 12 && aliveCount != 45) {
                            applyItemStats((byte) activeUnit, (byte) aliveCount, (byte) 1);
                            itemCounts[aliveCount][0]--;
                            unitStats[activeUnit][20 + heroRank] = (short) aliveCount;
                            msg = "" + msg + "装备上" + itemNames2[aliveCount][0];
                        }
                        // Unequipping an empty slot produces no message.
                        if (tileCount <= 0 && aliveCount == 45) {
                            msg = "";
                        }
                        if (msg.length() > 2) {
                            appendMessage(msg, -1);
                        }
                        heroRank = 0;
                        attackPhase = 0;
                        comboCount = 0;
                        battleTurn = 0;
                        break;
                }
                break;
            case -4:
            case -3:
                moveHeroSelection();
                break;
            case -2:
                switch (attackPhase) {
                    case 0:
                        if (heroRank < 2) {
                            heroRank++;
                        }
                        break;
                    case 1:
                        // Only rows 0 and 1 take the cursor. Past them the list scrolls, and it
                        // can scroll one row beyond the last equipment item onto entry 45.
                        if (battleTurn < 1 && findNthItem(comboCount + battleTurn + 1, 12, 34) >= 0) {
                            battleTurn++;
                        } else if (findNthItem(comboCount + battleTurn, 12, 34) >= 0) {
                            comboCount++;
                        }
                        break;
                }
                break;
            case -1:
                switch (attackPhase) {
                    case 0:
                        if (heroRank > 0) {
                            heroRank--;
                        }
                        break;
                    case 1:
                        if (battleTurn > 0) {
                            battleTurn--;
                        } else if (findNthItem(comboCount - 1, 12, 34) >= 0) {
                            comboCount--;
                        }
                        break;
                }
                break;
        }
        // Marks the key as consumed. 8888 matches no case, so the key acts only once.
        keyCode = 8888;
    }

    // adds (add = 1) or removes (add = -1) the stat bonuses of an equipment item
    private void applyItemStats(byte heroId, byte itemId, byte add) {
        if (itemId >= 12 && itemId <= 18) {
            unitStats[heroId][6] = (short) (unitStats[heroId][6] + itemCounts[itemId][1] * add);
        }
        if (itemId >= 19 && itemId <= 23) {
            unitStats[heroId][7] = (short) (unitStats[heroId][7] + itemCounts[itemId][1] * add);
        }
        if (itemId >= 24 && itemId <= 27) {
            unitStats[heroId][8] = (short) (unitStats[heroId][8] + itemCounts[itemId][1] * add);
        }
        // fadeLevel is reused here as the index of a secondary stat, where -1 means none.
        fadeLevel = -1;
        switch (itemId) {
            case 16:
            case 17:
            case 18:
            case 23:
                fadeLevel = 8;
                break;
            case 25:
                fadeLevel = 7;
                break;
            case 13:
            case 14:
            case 15:
            case 22:
            case 26:
                fadeLevel = 9;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                // Items 28..31 raise stats 6..9 by their own value times the value of rows 46..49.
                // Removal uses the values current at that moment, so the stat only returns to its
                // old value if those rows are unchanged. Items 33 and 34 change no stat here.
                unitStats[heroId][6 + itemId - 28] = (short) (unitStats[heroId][6 + itemId - 28] + itemCounts[itemId][1] * itemCounts[46 + itemId - 28][1] * add);
                break;
            case 32:
                unitStats[heroId][4] = (short) (unitStats[heroId][4] + itemCounts[itemId][1] * itemCounts[46 + itemId - 28][1] * add);
                break;
        }
        if (fadeLevel >= 0) {
            // The secondary bonus is value/2+1, so a value of 5 gives 3.
            unitStats[heroId][fadeLevel] = (short) (unitStats[heroId][fadeLevel] + (itemCounts[itemId][1] / 2 + 1) * add);
        }
    }

    /**
     * Item screen. Usable items 0..11 are listed first, then quest items 35..39. itemCount is the
     * scroll offset and flashFrames is the cursor row (0..3).
     */
    private void drawItemPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x574F2F);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawSoftKeys(g, "确定", "返回");
        g.drawImage(backgroundImage, 1, 12, 20);
        drawBox(g, 17, 38, 143, 126, 0x5F5037, true);
        drawBox(g, 19, 40, 139, 80, 0xD6D6B3, true);
        drawBox(g, 19, 122, 139, 40, 0xD6D6B3, true);
        g.drawImage(titleImage, 38, 0, 20);
        g.setClip(74, 3, 30, 30);
        switch (activeUnit) {
            case 0:
                g.drawImage(cursorImage3, 74, 3, 20);
                break;
            case 1:
                g.drawImage(cursorImage3, 14, 3, 20);
                break;
            case 2:
                g.drawImage(cursorImage3, 44, 3, 20);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        int yPos = 44;
        for (rowIndex = 0; rowIndex < 4; rowIndex++) {
            tileCount = findNthItem(itemCount + rowIndex, 0, 11);
            if (tileCount < 0) {
                // Past the usable items the combined index continues into the quest items. With 3
                // usable items owned, index 4 is quest item n=1.
                tileCount = itemCount + rowIndex - countItems(0, 11);
                tileCount = findNthItem(tileCount, 35, 39);
                if (tileCount < 0) {
                    break;
                }
            }
            g.setColor(0);
            if (rowIndex == flashFrames) {
                if (tileCount >= 35) {
                    drawWrappedText(g, "<任务物品>\n" + itemNames2[tileCount][1], 22, 124, 0, 2, 8);
                } else {
                    drawWrappedText(g, itemNames2[tileCount][1], 22, 124, 0, 2, 8);
                }
            }
            g.drawString(itemNames2[tileCount][0], 22, yPos, 20);
            g.drawString(String.valueOf(itemCounts[tileCount][0]), 152, yPos, 24);
            if (rowIndex == flashFrames) {
                g.setClip(4, yPos, 18, 18);
                g.drawImage(cursorImage, 4, yPos, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            yPos += 18;
        }

        switch (keyCode) {
            case -7:
                if (subState == 2) {
                    cursorRow = 1;
                } else {
                    menuState = 1;
                }
                itemCount = 0;
                flashFrames = 0;
                break;
            case -6:
            case 53:
                // Only 0..11 can be chosen, so confirming on a quest item does nothing.
                chosenItem = (byte) findNthItem(itemCount + flashFrames, 0, 11);
                if (chosenItem < 0) {
                    return;
                }
                if (subState == 2) {
                    addItemStat(chosenItem, (byte) activeUnit);
                    itemCounts[chosenItem][0]--;
                    appendMessage("" + itemNames[activeUnit] + "使用了一个" + itemNames2[chosenItem][0], -1);
                } else {
                    menuState = 4;
                    // When not in subState 2, using the item is left to menuState 4. The scroll
                    // resets here if this use takes the last one.
                    if (itemCounts[chosenItem][0] - 1 <= 0) {
                        itemCount = 0;
                        flashFrames = 0;
                    }
                }
                if (itemCounts[chosenItem][0] <= 0) {
                    itemCount = 0;
                    flashFrames = 0;
                }
                break;
            case -4:
            case -3:
                moveHeroSelection();
                break;
            case -2:
                // The cursor only moves while usable items follow. Quest items are reached by
                // scrolling alone.
                if (flashFrames < 3 && findNthItem(itemCount + flashFrames + 1, 0, 11) >= 0) {
                    flashFrames++;
                } else if (findNthItem(itemCount + flashFrames + 1, 0, 11) < 0) {
                    tileCount = itemCount + flashFrames + 1 - countItems(0, 11);
                    tileCount = findNthItem(tileCount, 35, 39);
                    if (tileCount < 0) {
                        break;
                    }
                    itemCount++;
                } else {
                    itemCount++;
                }
                break;
            case -1:
                if (flashFrames > 0) {
                    flashFrames--;
                } else if (findNthItem(itemCount - 1, 0, 11) < 0) {
                    tileCount = itemCount - 1 - countItems(0, 11);
                    tileCount = findNthItem(tileCount, 35, 39);
                    if (tileCount < 0) {
                        break;
                    }
                    itemCount--;
                } else {
                    itemCount--;
                }
                break;
        }
        keyCode = 8888;
    }

    /**
     * Items 0..2 restore stat 2 and items 3..5 restore stat 3, capped at stats 4 and 5. Items
     * 6..11 permanently raise stats 4..9, so item 6 raises stat 4.
     */
    private void addItemStat(byte itemId, byte heroId) {
        if (itemId >= 0 && itemId <= 2) {
            unitStats[heroId][2] = (short) (unitStats[heroId][2] + itemCounts[itemId][1]);
        }
        if (itemId >= 3 && itemId <= 5) {
            unitStats[heroId][3] = (short) (unitStats[heroId][3] + itemCounts[itemId][1]);
        }
        // The caps are applied before the permanent raise, so raising a maximum leaves the current
        // value where it is.
        if (unitStats[heroId][2] > unitStats[heroId][4]) {
            unitStats[heroId][2] = unitStats[heroId][4];
        }
        if (unitStats[heroId][3] > unitStats[heroId][5]) {
            unitStats[heroId][3] = unitStats[heroId][5];
        }
        if (itemId >= 6 && itemId <= 11) {
            unitStats[heroId][itemId - 2] = (short) (unitStats[heroId][itemId - 2] + itemCounts[itemId][1]);
        }
    }

    /**
     * Skill screen. unitStats[unit][23..25] greater than 0 marks a learned skill, and 26..28 hold
     * each skill's cost in stat 3. skillNames[unit][2k] is the name and [2k+1] the description.
     */
    private void drawStatPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x5F5037);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (subState == 2) {
            drawSoftKeys(g, "", "返回");
        } else if (subState == 3) {
            drawSoftKeys(g, "确定", "返回");
        }
        g.drawImage(backgroundImage, 1, 12, 20);
        drawBox(g, 17, 38, 143, 126, 0x5F5037, true);
        drawBox(g, 19, 40, 139, 58, 0xD6D6B3, true);
        drawBox(g, 19, 100, 139, 62, 0xD6D6B3, true);
        g.drawImage(titleImage, 38, 0, 20);
        g.setClip(74, 3, 30, 30);
        switch (activeUnit) {
            case 0:
                g.drawImage(cursorImage3, 74, 3, 20);
                break;
            case 1:
                g.drawImage(cursorImage3, 14, 3, 20);
                break;
            case 2:
                g.drawImage(cursorImage3, 44, 3, 20);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        int yPos = 43;
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            g.setColor(0);
            // Unlearned skills are skipped without advancing yPos.
            if (unitStats[activeUnit][23 + rowIndex] <= 0) {
                continue;
            }
            if (critChance == rowIndex) {
                drawWrappedText(g, skillNames[activeUnit][(critChance << 1) + 1], 26, 103, 0, 3, 8);
            }
            g.drawString(skillNames[activeUnit][rowIndex << 1], 26, yPos, 20);
            if (critChance == rowIndex) {
                g.setClip(8, yPos, 18, 18);
                g.drawImage(cursorImage, 8, yPos, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            yPos += 18;
        }

        switch (keyCode) {
            case -7:
                critChance = 0;
                if (subState == 2) {
                    cursorRow = 1;
                } else {
                    menuState = 1;
                }
                break;
            case -6:
            case 53:
                chosenItem = (byte) (23 + critChance);
                // In subState 2 the screen is view-only, which matches the blank left soft key.
                if (subState == 2 || unitStats[activeUnit][chosenItem] <= 0) {
                    return;
                }
                if (unitStats[activeUnit][3] < unitStats[activeUnit][chosenItem + 3]) {
                    appendMessage("精力不足", -1);
                    keyCode = 8888;
                    return;
                }
                menuState = 4;
                critChance = 0;
                break;
            case -4:
            case -3:
                moveHeroSelection();
                break;
            case -2:
                if (critChance < 2 && unitStats[activeUnit][23 + critChance + 1] > 0) {
                    critChance++;
                }
                break;
            case -1:
                if (critChance > 0) {
                    critChance--;
                }
                break;
        }
        keyCode = 8888;
    }

    // index of the n-th owned item (count > 0) within [min, max], or -1
    private int findNthItem(int n, int min, int max) {
        int count = 0;
        if (n < 0) {
            return -1;
        }
        for (cameraY2 = min; cameraY2 <= max; cameraY2++) {
            if (count == n && itemCounts[cameraY2][0] > 0) {
                return cameraY2;
            }
            if (itemCounts[cameraY2][0] > 0) {
                count++;
            }
        }
        return -1;
    }

    // number of owned items within [min, max]
    private int countItems(int min, int max) {
        int count = 0;
        for (cameraY2 = min; cameraY2 <= max; cameraY2++) {
            if (itemCounts[cameraY2][0] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The clip is reset first so an earlier setClip cannot cut the box. drawRect covers w+1 by h+1
     * pixels.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h, int color, boolean border) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (border) {
            // Bordered boxes get a dim outline plus 4-px light corner marks.
            g.setColor(184, 174, 149);
            g.drawRect(x, y, w, h);
            g.setColor(255, 255, 231);
            g.drawLine(x, y, x + 4, y);
            g.drawLine(x, y, x, y + 4);
            g.drawLine(x, y + h, x + 4, y + h);
            g.drawLine(x, y + h, x, y + h - 4);
            g.drawLine(x + w, y, x + w - 4, y);
            g.drawLine(x + w, y, x + w, y + 4);
            g.drawLine(x + w, y + h, x + w - 4, y + h);
            g.drawLine(x + w, y + h, x + w, y + h - 4);
        } else {
            g.setColor(255, 255, 231);
            g.drawRect(x, y, w, h);
        }
    }

    /**
     * Returns 2 or 3 for animLevel 1 and 2, 0 or 1 for animLevel 3 and 4, and -1 for any other
     * value.
     */
    private int resolveAction() {
        int result;
        switch (animLevel) {
            case 1:
                if (dodgeCount <= mapHeight && (goldGained >= 0 || cameraRow - goldGained >= cursorTileY + 1)) {
                    result = 3;
                } else {
                    result = 2;
                }
                break;
            case 2:
                if (goldGained < 0 || cameraRow - goldGained > cursorTileY + 1) {
                    result = 2;
                } else {
                    result = 3;
                }
                break;
            case 3:
                if (lastLeft < 0 && cameraCol - lastLeft < cursorTileX + 1 || endCellX > mapWidth) {
                    result = 0;
                } else {
                    result = 1;
                }
                break;
            case 4:
                if (lastLeft < 0 || cameraCol - lastLeft > cursorTileX + 1) {
                    result = 0;
                } else {
                    result = 1;
                }
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }
}
