/*
 * Renders and drives the field view and menu screens of a full-screen canvas game. drawScreen
 * dispatches on nextState to the field view, the party sub-screens, the pause menu, a two-step
 * level transition or a text page. Each draw method both paints and reacts to pendingKey, the
 * single buffered key code, and then stores 8888 in it so that a key acts once. closeFlag picks
 * the party sub-screen, and selectedUnit, defBonus2, cursorRow and cursorCol keep selections
 * between frames. The list views read the unitStats and itemCounts tables, and applyItemEffect
 * adds item bonuses into unitStats.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Width used for every full-screen clip and fill, and to place centred and right-aligned text.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Added to atkBonus in drawBackdrop to form endCol; cameraY forms endRow the same way.
     */
    public static int cameraX;

    public static int cameraY;

    public static int areaWidth;

    public static int areaHeight;

    public static boolean globalFlag;

    public int index;

    public int innerIndex;

    public int loopCount;

    public int equippedId;

    public int scratchValue;

    public Image mapImage;

    public Image spriteImage;

    public Image uiImage;

    public Image headImage;

    /**
     * Value 2 makes confirm in the item list use the item on selectedUnit; pause-menu option 4
     * sets it to 1.
     */
    public int state = 0;

    /**
     * Top-level screen selector read by drawScreen: 0 field, 1 party sub-screens, 2 pause menu, 3
     * and 4 level transition, 5 text page.
     */
    public int nextState = 0;

    public boolean battleStarted = false;

    public boolean paused2 = false;

    /**
     * Key code waiting to be handled; each screen's handler overwrites it with 8888 once it has
     * acted.
     */
    public int pendingKey = 0;

    public int currentLevel;

    public byte baseX;

    public byte baseY;

    /**
     * Soft-key codes in pendingKey open the party screen or the pause menu from the field only
     * while this is 1.
     */
    public byte actionPending;

    /**
     * Row per unit 0–2; column 0 equal to 1 marks a unit as listed and selectable, 1 is shown as
     * level, 2/4 and 3/5 as current/max pairs, and 6–9 as the four stats of the equip panel.
     */
    public short[][] unitStats;

    /** character experience 每个角色的经验值*/
    public int[] characterExp;

    public String[] unitNames;

    /** 每个物品的数量 */
    public short[][] itemCounts;

    /** 物品名称*/
    public String[][] itemNames2;

    /**
     * Selects the party sub-screen drawn by drawSubScreen; 0 is the character list.
     */
    public byte closeFlag;

    /**
     * Frame counter of the opening transition, run from 0 until it reaches 10.
     */
    public byte animFrame;

    public String[] itemNames;

    /**
     * Counts frames of the save toast in drawMenu; the toast shows while it is below 3.
     */
    public byte equipSlot;

    /**
     * Set when saveProgress returns true, which starts the save toast.
     */
    public boolean isShopOpen;

    /**
     * Highlighted pause-menu row, kept in 0–4 with wrap-around.
     */
    public byte dialogIndex;

    public String[] menuLabels;

    public int anchorX;

    public int actionCount;

    /**
     * drawBackdrop stores the offset -baseX-16, narrowed to a byte, here and copies it into
     * cursorX.
     */
    public short hpBonus;

    public short mpBonus;

    public short atkBonus;

    public short defBonus;

    public short endCol;

    public short endRow;

    public short cursorX;

    public short critRate;

    public short selectedUnit;

    /**
     * Highlighted tab row 0–2 of the equip panel; confirm turns it into the next closeFlag.
     */
    public short defBonus2;

    /**
     * Stat column chosen for the secondary bonus in applyItemEffect; -1 means no secondary bonus.
     */
    public int bonusSlot;

    /**
     * Scroll offset of the item list: the entry at position cursorRow + cursorCol is the
     * highlighted one.
     */
    public byte cursorRow;

    /**
     * Highlighted row among the up to four visible item rows, kept in 0–3.
     */
    public byte cursorCol;

    /**
     * Item index looked up when confirm is pressed in the item list.
     */
    public byte defaultTarget;

    /**
     * Main rendering dispatch — selects UI layout by nextState.
     */
    private void drawScreen(Graphics graphics) {
        // Each case paints one frame; cases 3, 4 and 5 also move nextState on, so repeated calls
        // advance the transition and text page.
        switch (nextState) {
            case 0: {
                // Movement and soft keys are polled only on the field and only when neither
                // paused2 nor battleStarted is set; the backdrop is drawn in every case.
                if (!paused2 && !battleStarted) {
                    updateMovement();
                    if (actionPending == 1) {
                        switch (pendingKey) {
                            // Opens the party screen on the character list with unit 0 selected,
                            // and consumes the key.
                            case -7:
                                this.nextState = 1;
                                this.closeFlag = 0;
                                this.pendingKey = 8888;
                                this.selectedUnit = (short) 0;
                                break;
                            case -6:
                                this.nextState = 2;
                                this.closeFlag = 0;
                                this.pendingKey = 8888;
                                break;
                        }
                    }
                }
                drawBackdrop(graphics);
                break;
            }
            case 1: {
                drawSubScreen(graphics);
                break;
            }
            case 2: {
                drawBackdrop(graphics);
                drawMenu(graphics);
                break;
            }
            // Paints one black frame, then switches to state 4 with animFrame 0 so the next frame
            // starts the reveal.
            case 3: {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.nextState = 4;
                this.animFrame = 0;
                break;
            }
            case 4: {
                // Loading only at frame 0 runs loadLevel once per transition, even though state 4
                // lasts ten frames.
                if (this.animFrame == 0) {
                    loadLevel(this.currentLevel);
                }
                drawBackdrop(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                // Two black halves slide apart by screenWidth/20 pixels per frame; with width 128
                // the step is 6, so at frame 9 the left half spans -54 to 10 and the right half
                // starts at 118.
                graphics.fillRect(0 - (screenWidth / 20) * this.animFrame, 0, screenWidth >> 1,
                        screenHeight);
                graphics.fillRect((screenWidth >> 1) + (screenWidth / 20) * this.animFrame, 0,
                        screenWidth >> 1, screenHeight);
                this.animFrame = (byte) (this.animFrame + 1);
                // After ten frames the field is shown again.
                if (this.animFrame >= 10) {
                    this.nextState = 0;
                }
                break;
            }
            case 5: {
                // A non-zero result from paintTextPage ends the page and returns to the pause
                // menu.
                if (paintTextPage(graphics, this.introText) != 0) {
                    this.nextState = 2;
                }
                break;
            }
        }
        // The level-name box is drawn over both transition states; itemNames is read at
        // currentLevel - 1, so levels count from 1 and currentLevel must be at least 1.
        if ((this.nextState == 3) || (this.nextState == 4)) {
            drawPanel(graphics, (screenWidth >> 1) - 45, 54, 89, 30, 6246455, true);
            drawPanel(graphics, (screenWidth >> 1) - 43, 55, 85, 26, 14079667, true);
            graphics.setColor(0);
            graphics.drawString(this.itemNames[this.currentLevel - 1], screenWidth >> 1, 58, 17);
        }
    }


    /**
     * Pause menu options.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(208, 202, 179);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Loops with the shared field index, so index holds 5 after the menu is drawn.
        for (index = 0; index < 5; ++index) {
            graphics.setColor(0);
            if (index == dialogIndex) {
                graphics.setColor(16777164);
            }
            graphics.drawString(menuLabels[index], 40, 31 + (15 * index), 20);
        }

        // save success toast
        if (isShopOpen && (equipSlot < 3)) {
            drawPanel(graphics, 1, 92, 125, 34, 5327165, true);
            drawPanel(graphics, 3, 94, 121, 30, 1060933, true);
            graphics.setColor(16777215);
            graphics.drawString("保存成功", 9, 96, 20);
            ++equipSlot;
        } else {
            isShopOpen = false;
            equipSlot = 0;
        }

        switch (pendingKey) {
            case -7:
                nextState = 0;
                break;
            case -6:
            // The number-5 key confirms the same way as key code -6.
            case KEY_NUM5:
                switch (dialogIndex) {
                    case 0:
                        nextState = 0;
                        break;
                    case 1:
                        // The toast starts only when saving reports success; a failed save changes
                        // nothing visible.
                        if (saveProgress()) {
                            isShopOpen = true;
                        }
                        break;
                    case 2:
                        loadProgress();
                        break;
                    case 3:
                        nextState = 5;
                        break;
                    case 4:
                        // Leaves the level, sets state to 1 and resets nextState to 0.
                        unloadLevel();
                        state = 1;
                        nextState = 0;
                        break;
                }
                break;
            case -2:
                // Down wraps from the last row 4 to row 0; the up branch wraps from 0 to 4.
                dialogIndex = (byte) ((dialogIndex + 1) % 5);
                break;
            case -1:
                if (dialogIndex == 0) {
                    dialogIndex = 4;
                } else {
                    --dialogIndex;
                }
                break;
        }
        pendingKey = 8888;
    }

    private void drawBackdrop(Graphics graphics) {
        // The byte cast keeps only the low eight bits; for example baseX 0 gives -16.
        this.hpBonus = (byte) ((-baseX) - 16);
        this.mpBonus = (byte) ((-baseY) - 16);
        this.cursorX = this.hpBonus;
        this.critRate = this.mpBonus;
        this.atkBonus = (short) anchorX;
        this.defBonus = (short) actionCount;
        // Derives the last map column and row as the visible size plus camera position plus a
        // two-tile margin.
        this.endCol = (short) (this.atkBonus + cameraX + 2);
        this.endRow = (short) (this.defBonus + cameraY + 2);
        // The map is painted before the world layer so that the world layer draws on top.
        drawMap(graphics);
        drawWorld(graphics);
    }

    private void drawSubScreen(Graphics graphics) {
        switch (closeFlag) {
            case 0:
                drawCharacterList(graphics);
                break;
            case 1:
                drawEquipPanel(graphics);
                break;
            case 2:
                drawEquipScreen(graphics);
                break;
            case 3:
            // Closing codes 3 and 4 both show the item list.
            case 4:
                drawItemList(graphics);
                break;
            case 5:
                drawSkillScreen(graphics);
                break;
        }
    }

    /**
     * Key code -3 cycles units 0→2→1→0 and -4 cycles 0→1→2→0, skipping units whose column 0 is not
     * 1; unit 0 is always a valid target. For example, with unit 1 absent, -4 moves 0→2 and 2→0.
     */
    private void updateCharCursor() {
        switch (pendingKey) {
            case -3:
                switch (selectedUnit) {
                    case 0:
                        if (unitStats[2][0] == 1) {
                            selectedUnit = 2;
                        } else if (unitStats[1][0] == 1) {
                            selectedUnit = 1;
                        }
                        break;
                    case 1:
                        selectedUnit = 0;
                        break;
                    case 2:
                        if (unitStats[1][0] == 1) {
                            selectedUnit = 1;
                        } else {
                            selectedUnit = 0;
                        }
                        break;
                }
                break;
            case -4:
                switch (selectedUnit) {
                    case 0:
                        if (unitStats[1][0] == 1) {
                            selectedUnit = 1;
                        } else if (unitStats[2][0] == 1) {
                            selectedUnit = 2;
                        }
                        break;
                    case 1:
                        if (unitStats[2][0] == 1) {
                            selectedUnit = 2;
                        } else {
                            selectedUnit = 0;
                        }
                        break;
                    case 2:
                        selectedUnit = 0;
                        break;
                }
                break;
        }
    }

    private void drawCharacterList(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(208, 202, 179);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = 3;
        // Three 30-pixel panels placed 34 pixels apart from y 3; the selected panel gets a filled
        // highlight instead of the flag passed to drawPanel.
        for (index = 0; index < 3; ++index) {
            int panelColor = 5327165;
            drawPanel(graphics, 8, y, 112, 30, panelColor, selectedUnit != index);
            if (selectedUnit == index) {
                graphics.setColor(10053171);
                graphics.fillRect(8, y + 1, 111, 29);
            }
            graphics.setColor(79, 73, 62);
            if (unitStats[index][0] == 1) {
                // headImage is a strip of 30-pixel portraits, and each unit is clipped to its own
                // cell: unit 0 at strip offset 0, unit 2 at 30 and unit 1 at 60.
                graphics.setClip(8, y, 30, 30);
                switch (index) {
                    case 0:
                        graphics.drawImage(this.headImage, 8, y, 20);
                        break;
                    case 1:
                        graphics.drawImage(this.headImage, -52, y, 20);
                        break;
                    case 2:
                        graphics.drawImage(this.headImage, -22, y, 20);
                        break;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(232, 220, 192);
                // Shows the current/max pairs from stat columns 2/4 and 3/5.
                graphics.drawString("体力   " + unitStats[index][2] + "/" + unitStats[index][4],
                        40, y + 3, 20);
                graphics.drawString("精力   " + unitStats[index][3] + "/" + unitStats[index][5],
                        40, y + 17, 20);
            }
            y += 34;
        }

        paintPageButtons(graphics, "确定", "返回");

        switch (pendingKey) {
            case -6:
            case KEY_NUM5:
                // Confirm opens the equip panel for selectedUnit.
                closeFlag = 1;
                break;
            case -7:
                nextState = 0;
                break;
            // Uses the same skip-absent cycling as updateCharCursor, with -2 matching -4 and -1
            // matching -3.
            case -2:
                switch (selectedUnit) {
                    case 0:
                        if (unitStats[1][0] == 1) {
                            selectedUnit = 1;
                        } else if (unitStats[2][0] == 1) {
                            selectedUnit = 2;
                        }
                        break;
                    case 1:
                        if (unitStats[2][0] == 1) {
                            selectedUnit = 2;
                        } else {
                            selectedUnit = 0;
                        }
                        break;
                    case 2:
                        selectedUnit = 0;
                        break;
                }
                break;
            case -1:
                switch (selectedUnit) {
                    case 0:
                        if (unitStats[2][0] == 1) {
                            selectedUnit = 2;
                        } else if (unitStats[1][0] == 1) {
                            selectedUnit = 1;
                        }
                        break;
                    case 1:
                        selectedUnit = 0;
                        break;
                    case 2:
                        if (unitStats[1][0] == 1) {
                            selectedUnit = 1;
                        } else {
                            selectedUnit = 0;
                        }
                        break;
                }
                break;
        }
        pendingKey = 8888;
    }

    private void drawEquipPanel(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(79, 73, 62);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawPanel(graphics, 13, 22, 112, 103, 16777164, true);
        drawPanel(graphics, 15, 24, 108, 99, 16777164, true);
        drawPanel(graphics, 23, 1, 86, 34, 16777164, true);
        drawPanel(graphics, 25, 3, 82, 30, 16777164, true);

        for (index = 0; index < 3; ++index) {
            // The flag passed to drawPanel is false only for the highlighted tab, defBonus2.
            drawPanel(graphics, 5, 39 + (22 * index), 30, 18, 16777164, index != this.defBonus2);
            drawPanel(graphics, 6, 40 + (22 * index), 28, 16, 16777164, index != this.defBonus2);
        }
        graphics.setColor(79, 73, 62);
        graphics.drawString("装备", 9, 42, 20);
        graphics.drawString("物品", 9, 64, 20);
        graphics.drawString("武功", 9, 87, 20);

        // Uses the same portrait strip offsets as the character list: unit 1 is 60 pixels right of
        // unit 0 and unit 2 is 30.
        graphics.setClip(25, 3, 30, 30);
        switch (selectedUnit) {
            case 0:
                graphics.drawImage(this.headImage, 25, 3, 20);
                break;
            case 1:
                graphics.drawImage(this.headImage, -35, 3, 20);
                break;
            case 2:
                graphics.drawImage(this.headImage, -5, 3, 20);
                break;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.setColor(79, 73, 62);
        graphics.drawString(this.unitNames[selectedUnit], 63, 10, 20);
        graphics.drawString("等级", 38, 39, 20);
        graphics.drawString("经验", 38, 53, 20);
        graphics.drawString("攻击", 38, 67, 20);
        graphics.drawString("防御", 38, 81, 20);
        graphics.drawString("敏捷", 38, 95, 20);
        graphics.drawString("武术", 38, 109, 20);

        // Anchor 24 is TOP|RIGHT, so values end at screenWidth - 37; labels use 20, TOP|LEFT.
        graphics.drawString("" + unitStats[selectedUnit][1], screenWidth - 37, 41, 24);
        graphics.drawString("" + characterExp[selectedUnit], screenWidth - 37, 55, 24);
        graphics.drawString("" + unitStats[selectedUnit][6], screenWidth - 37, 69, 24);
        graphics.drawString("" + unitStats[selectedUnit][7], screenWidth - 37, 83, 24);
        graphics.drawString("" + unitStats[selectedUnit][8], screenWidth - 37, 97, 24);
        graphics.drawString("" + unitStats[selectedUnit][9], screenWidth - 37, 111, 24);

        paintPageButtons(graphics, "确定", "返回");

        switch (pendingKey) {
            case -6:
            case KEY_NUM5:
                // Tab 0 opens closeFlag 2, tab 1 the item list (3) and tab 2 closeFlag 5.
                switch (this.defBonus2) {
                    case 0:
                        closeFlag = 2;
                        break;
                    case 1:
                        closeFlag = 3;
                        break;
                    case 2:
                        closeFlag = 5;
                        break;
                }
                break;
            case -7:
                closeFlag = 0;
                break;
            case -2:
                // Down cycles tabs 0→1→2→0; the -1 branch cycles the other way.
                switch (this.defBonus2) {
                    case 0:
                        this.defBonus2 = 1;
                        break;
                    case 1:
                        this.defBonus2 = 2;
                        break;
                    case 2:
                        this.defBonus2 = 0;
                        break;
                }
                break;
            case -1:
                switch (this.defBonus2) {
                    case 0:
                        this.defBonus2 = 2;
                        break;
                    case 1:
                        this.defBonus2 = 0;
                        break;
                    case 2:
                        this.defBonus2 = 1;
                        break;
                }
                break;
        }
        pendingKey = 8888;
    }


    private void drawItemList(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(79, 73, 62);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawPanel(graphics, 2, 2, 122, 122, 16777164, true);
        drawPanel(graphics, 4, 4, 118, 80, 16777164, true);
        drawPanel(graphics, 4, 86, 118, 36, 16777164, true);

        int y = 8;
        for (index = 0; index < 4; ++index) {
            // A list position is first looked up among items 0–11; when that gives a negative
            // result, the position minus countItems(0, 11) is looked up among items 35–39. If
            // countItems(0, 11) is 3, position 4 becomes 1 in the second range.
            this.equippedId = findItemSlot(cursorRow + index, 0, 11);
            if (this.equippedId < 0) {
                this.equippedId = (cursorRow + index) - countItems(0, 11);
                this.equippedId = findItemSlot(this.equippedId, 35, 39);
                if (this.equippedId < 0) {
                    // The first position found in neither range ends the list, so fewer than four
                    // rows may show.
                    break;
                }
            }
            graphics.setColor(79, 73, 62);
            if (index == cursorCol) {
                // Only the highlighted row fills the description box; items 35 and above show a
                // fixed text instead of column 1 of itemNames2.
                drawWrappedText(graphics,
                        this.equippedId >= 35 ? "<任务物品>\n" : this.itemNames2[this.equippedId][1], 8, 88, 0, 3, 8);
                graphics.setColor(10053171);
            }
            graphics.drawString(this.itemNames2[this.equippedId][0], 8, y, 20);
            graphics.drawString("" + itemCounts[this.equippedId][0], 108, y + 2, 24);
            y += 18;
        }

        paintPageButtons(graphics, "确定", "返回");

        switch (pendingKey) {
            case -6:
            case KEY_NUM5:
                // Confirm looks only in items 0–11, so a highlighted entry from 35–39 ends the
                // method here.
                this.defaultTarget = (byte) findItemSlot(cursorRow + cursorCol, 0, 11);
                if (this.defaultTarget < 0) {
                    return;
                }
                if (state == 2) {
                    // Uses the item on selectedUnit and takes one from its count.
                    applyItemStats(this.defaultTarget, (byte) selectedUnit);
                    short[] itemRow = itemCounts[this.defaultTarget];
                    itemRow[0] = (short) (itemRow[0] - 1);
                    showText(unitNames[selectedUnit] + "使用了一个" +
                            itemNames2[this.defaultTarget][0], -1);
                } else {
                    nextState = 4;
                    // Outside state 2 the screen goes to state 4 and the cursor returns to the top
                    // if this was the last one of the item.
                    if (itemCounts[this.defaultTarget][0] - 1 <= 0) {
                        cursorRow = 0;
                        cursorCol = 0;
                    }
                }
                // Once the count reaches zero the entry leaves the list, so the cursor returns to
                // the top.
                if (itemCounts[this.defaultTarget][0] <= 0) {
                    cursorRow = 0;
                    cursorCol = 0;
                    break;
                }
                break;
            case -7:
                // In state 2 back returns to the equip panel; otherwise it returns to the party
                // screen with closeFlag unchanged.
                if (state == 2) {
                    closeFlag = 1;
                } else {
                    nextState = 1;
                }
                cursorRow = 0;
                cursorCol = 0;
                break;
            case -4:
            // Left and right change the unit that items will be used on.
            case -3:
                updateCharCursor();
                break;
            case -2:
                // Down moves the highlight while it is above row 3 and the next entry is in 0–11;
                // otherwise it scrolls by one if the next entry exists in either range. An entry
                // from 35–39 is therefore always reached by scrolling.
                if ((cursorCol < 3) && (findItemSlot(cursorRow + cursorCol + 1, 0, 11) >= 0)) {
                    ++cursorCol;
                    break;
                }
                if (findItemSlot(cursorRow + cursorCol + 1, 0, 11) < 0) {
                    this.equippedId = (cursorRow + cursorCol + 1) - countItems(0, 11);
                    this.equippedId = findItemSlot(this.equippedId, 35, 39);
                    if (this.equippedId < 0) {
                        break;
                    }
                }
                ++cursorRow;
                break;
            case -1:
                if (cursorCol > 0) {
                    --cursorCol;
                    break;
                }
                // Up at the top row scrolls back only when the previous position has an entry in
                // either range.
                if (findItemSlot(cursorRow - 1, 0, 11) < 0) {
                    this.equippedId = (cursorRow - 1) - countItems(0, 11);
                    this.equippedId = findItemSlot(this.equippedId, 35, 39);
                    if (this.equippedId < 0) {
                        break;
                    }
                }
                --cursorRow;
                break;
        }
        pendingKey = 8888;
    }

    /**
     * Applies {@code amount} times an item's stat bonuses to a unit.
     */
    private void applyItemEffect(byte unit, byte item, byte amount) {
        // Items 12–18 add column 1 times amount to stat 6, items 19–23 to stat 7 and items 24–27
        // to stat 8; a negative amount subtracts the same totals.
        if ((item >= 12) && (item <= 18)) {
            short[] stats = unitStats[unit];
            stats[6] = (short) (stats[6] + (itemCounts[item][1] * amount));
        }
        if ((item >= 19) && (item <= 23)) {
            short[] stats = unitStats[unit];
            stats[7] = (short) (stats[7] + (itemCounts[item][1] * amount));
        }
        if ((item >= 24) && (item <= 27)) {
            short[] stats = unitStats[unit];
            stats[8] = (short) (stats[8] + (itemCounts[item][1] * amount));
        }
        this.bonusSlot = -1;
        // Some items also give a secondary bonus, and this picks its stat column: 9, 8 or 7.
        switch (item) {
            case 13:
            case 14:
            case 15:
            case 22:
            case 26:
                this.bonusSlot = 9;
                break;
            case 16:
            case 17:
            case 18:
            case 23:
                this.bonusSlot = 8;
                break;
            case 25:
                this.bonusSlot = 7;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                // Items 28–31 raise stats 6–9 in order, scaled by column 1 of item + 18; for
                // example, item 28 reads item 46 and item 31 reads item 49.
                unitStats[unit][(6 + item) - 28] = (short)
                        (unitStats[unit][(6 + item) - 28] +
                                (itemCounts[item][1] * itemCounts[(46 + item) - 28][1] * amount));
                break;
            case 32:
                // Item 32 raises stat 4, scaled by item 50.
                unitStats[unit][4] = (short)
                        (unitStats[unit][4] + (itemCounts[item][1] * itemCounts[(46 + item) - 28][1] * amount));
                break;
        }
        if (this.bonusSlot >= 0) {
            short[] stats = unitStats[unit];
            int slot = this.bonusSlot;
            // The secondary bonus is half column 1 plus one; for example, item 13 with value 5 and
            // amount 1 adds 5 to stat 6 and 3 to stat 9. Sums are cast to short and wrap past
            // 32767.
            stats[slot] = (short) (stats[slot] + (((itemCounts[item][1] / 2) + 1) * amount));
        }
    }

}
