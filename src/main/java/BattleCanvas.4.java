import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleCanvas extends FullCanvas implements Runnable {

    /** Sound on/off setting, toggled on the sound screen. */
    public boolean gameRunning = true;

    public Player bgmPlayer;

    public static int screenWidth;
    public static int screenHeight;

    public static int cameraX;
    public static int cameraY;
    public static int cursorTileX;
    public static int cursorTileY;

    public static boolean assetsLoaded;

    /** Map keys are only handled while this is {@link #ACTION_MOVE}. */
    public byte actionFlag;
    public static final int ACTION_MOVE = 1;

    private static Font menuFont;

    public int keyDelay = 0;
    public int subState = 0;
    public static final int SUB_STATE_MAIN = 0;
    public static final int SUB_STATE_STATUS = 1;
    public static final int SUB_STATE_MENU = 2;
    public static final int SUB_STATE_QUEST_INIT = 3;
    public static final int SUB_STATE_BATTLE_ENTER = 4;
    public static final int SUB_STATE_INTRO = 5;
    public static final int SUB_STATE_SOUND = 9;
    public boolean introShown = false;
    public boolean outroShown = false;
    /** Last key code pressed; 8888 means no key is pending. */
    public int keyCode = 0;
    public int difficulty;
    public byte drawXOffset;
    public byte drawYOffset;

    /** Loop index shared by the list screens. */
    public int rowIndex;
    public int tileCount;
    public int titleIndex;
    public int loadCounter;
    public int aliveCount;

    public Image frameImage;
    public Image enemyImage;
    public Image backgroundImage;
    public Image bgMiddleImage;
    public Image titleImage;
    /** Strip holding the party portraits side by side. */
    public Image cursorImage3;
    public Image buttonImage;
    public Image cursorImage;

    /** Experience needed for the next level, indexed by level - 1. */
    public int[] expTable;

    /**
     * Party stats, one row per member. Columns: 0 is 1 when the member has
     * joined, 1 level, 2/4 current/max stamina, 3/5 current/max energy,
     * 6 attack, 7 defense, 8 agility, 9 magic.
     */
    public short[][] unitStats;

    /** Experience points of each party member. */
    public int[] counters;

    /** Current page of the paged text screen. */
    public int sfxIndex;

    /** Page of the party status screen. */
    public byte cursorRow;
    /** Frame counter of the opening curtain. */
    public byte animStep;
    public String[] questNames;
    /** Frames the "saved" notice has been shown. */
    public byte cityIndex;
    /** Whether the "saved" notice is shown. */
    public boolean confirmOpen;

    /** Selected entry of the in-game menu. */
    public byte language;
    /** Labels of the in-game menu. */
    public String[] hintTexts;

    public int lastLeft;
    public int goldGained;

    public short drawX;
    public short drawY;
    public short hpMax;
    public short mpMax;
    public short endCellX;
    public short dodgeCount;
    public short originX;
    public short originY;

    /** Party member selected on the status screens. */
    public short activeUnit;
    /** Selected button on the member detail screen. */
    public short luck;

    /**
     * Draws the current page of a paged text screen and handles page turning.
     * Lines hold up to 10 characters ('&' restarts the count, '\n' ends a line)
     * and a page holds 8 lines. Returns 1 when the right soft key leaves the
     * screen, else 0.
     */
    private byte drawPagedText(Graphics g, String text) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xD6D6B3);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        int lines = 0;
        int column = 0;
        int end;
        // Skip the pages before sfxIndex: each page is 8 lines, so the loop stops with end at the
        // first character of page sfxIndex, or at the text's end if the text has fewer pages. For
        // example, sfxIndex 1 stops once 8 lines are counted.
        for (end = 0; end < text.length() && lines / 8 < sfxIndex; end++) {
            if (text.charAt(end) == '&') {
                column = 0;
            }
            // A line ends after 10 characters or at '\n'. An '&' has already reset column to 0, so
            // it counts as the first character of a new line.
            if (++column >= 10 || text.charAt(end) == '\n') {
                lines++;
                column = 0;
            }
        }
        // Draw at most 8 lines of 10 characters, starting at end, at (7, 4).
        if (end < text.length()) {
            drawWrappedText(g, text, 7, 4, end, 8, 10);
        } else {
            // The page index went past the last page, so step back one. The text of that frame is
            // left undrawn and the next frame shows the last page again.
            sfxIndex--;
        }
        // Key codes used by every screen: -7 right soft key, -6 left soft key, -5 select, -1 up,
        // -2 down, -3 left, -4 right, and 53 is the '5' key. Every path sets keyCode back to 8888,
        // so a press acts once.
        switch (keyCode) {
            case -7:
                keyCode = 8888;
                // Reset so the next paged text opens on its first page.
                sfxIndex = 0;
                return 1;
            case -6:
            case -5:
            case -2:
            case 53:
                if (end < text.length()) {
                    // Only turn forward while the current page had text.
                    sfxIndex++;
                }
                break;
            case -1:
                if (sfxIndex > 0) {
                    sfxIndex--;
                }
                break;
            default:
                break;
        }
        keyCode = 8888;
        // These are reference comparisons, so only the storyText and aboutText instances
        // themselves select these labels. aboutText drops the page-turn label from page 1 on,
        // other texts from page 3 on.
        if (text == storyText) {
            drawSoftKeys(g, "\u7ffb\u9875", "\u8df3\u8fc7");
        } else {
            if (text == aboutText) {
                if (sfxIndex >= 1) {
                    drawSoftKeys(g, "", "\u8fd4\u56de");
                } else {
                    drawSoftKeys(g, "\u7ffb\u9875", "\u8fd4\u56de");
                }
            } else if (sfxIndex >= 3) {
                drawSoftKeys(g, "", "\u8fd4\u56de");
            } else {
                drawSoftKeys(g, "\u7ffb\u9875", "\u8fd4\u56de");
            }
        }
        return 0;
    }

    /**
     * Draws the two soft-key labels at the screen's bottom corners, each on a
     * button image when the label is not empty.
     */
    private void drawSoftKeys(Graphics g, String left, String right) {
        if (left.length() != 0) {
            g.drawImage(buttonImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right.length() != 0) {
            g.drawImage(buttonImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.setColor(0);
        // The precedence of - over >> centres each label on the button image. For example, a
        // button 40 px wide and a label 24 px wide give an offset of (40 - 24) / 2 + 1 = 9 px from
        // the screen edge.
        g.drawString(left, (buttonImage.getWidth() - menuFont.stringWidth(left) >> 1) + 1, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, screenWidth - (buttonImage.getWidth() - menuFont.stringWidth(right) >> 1) + 1, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the screen for the current {@link #subState} and handles its keys:
     * 0 the map (right soft key opens the party status, left soft key the
     * menu), 1 the party status, 2 the menu over the map, 3 and 4 the opening
     * curtain with the quest name, 5 a paged text, 9 the sound setting.
     */
    private void drawCurrentScreen(Graphics g) {
        switch (subState) {
            case SUB_STATE_MAIN:
                // Map keys and music only run when neither the intro nor the outro is showing. The
                // map is still drawn behind them.
                if (!this.outroShown && !this.introShown) {
                    playMusic();
                    updatePlayer();
                    if (actionFlag == ACTION_MOVE) {
                        switch (keyCode) {
                            // The soft keys open the status pages with member 0 selected, or stop
                            // the music and open the menu.
                            case -7:
                                subState = SUB_STATE_STATUS;
                                cursorRow = 0;
                                keyCode = 8888;
                                activeUnit = 0;
                                break;
                            case -6:
                                stopMusic();
                                subState = SUB_STATE_MENU;
                                cursorRow = 0;
                                keyCode = 8888;
                                break;
                            default:
                                break;
                        }
                    }
                }
                drawWorld(g);
                break;
            case SUB_STATE_STATUS:
                drawSubScreen(g);
                break;
            case SUB_STATE_MENU:
                drawWorld(g);
                drawMainMenu(g);
                break;
            case SUB_STATE_QUEST_INIT:
                // Clear to black for one frame, then start the curtain with animStep 0. drawBox
                // then draws the quest name over the black.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                subState = SUB_STATE_BATTLE_ENTER;
                animStep = 0;
                break;
            case SUB_STATE_BATTLE_ENTER:
                if (animStep == 0) {
                    // Load the level only on the curtain's first frame. The later frames just
                    // redraw the loaded map.
                    loadLevel(difficulty);
                }
                drawWorld(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                // Two black halves slide apart over ten frames.
                g.fillRect(0 - screenWidth / 20 * animStep, 0, screenWidth >> 1, screenHeight);
                g.fillRect((screenWidth >> 1) + screenWidth / 20 * animStep, 0, screenWidth >> 1, screenHeight);
                animStep++;
                if (animStep >= 10) {
                    subState = SUB_STATE_MAIN;
                }
                break;
            case SUB_STATE_INTRO:
                // When the paged text is left, control returns to the menu, not to the map.
                if (drawPagedText(g, introText) != 0) {
                    subState = SUB_STATE_MENU;
                }
                break;
            case SUB_STATE_SOUND:
                drawSoundSettings(g);
                break;
            default:
                break;
        }
        if (subState == SUB_STATE_QUEST_INIT || subState == SUB_STATE_BATTLE_ENTER) {
            drawBox(g, (screenWidth >> 1) - 56, 73, 109, 30, 0x5F5037, true);
            drawBox(g, (screenWidth >> 1) - 54, 75, 105, 26, 0xD6D6B3, true);
            g.setColor(0);
            // difficulty is 1-based here: difficulty 1 shows questNames[0].
            g.drawString(questNames[difficulty - 1], screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * In-game menu of six entries: up and down move the cursor, the left soft
     * key or 5 picks the entry (1 saves, 2 loads, 3 opens the paged text,
     * 4 the sound setting), the right soft key returns to the map. After a
     * successful save a notice stays for a few frames.
     */
    private void drawMainMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xD6D6B3);
        g.fillRect(0, 0, screenWidth, screenHeight);
        final int itemHeight = menuFont.getHeight() + 3;
        // The list is centred from hintTexts.length, while the loop always draws 6 entries. The
        // labels array must hold at least 6.
        int baselineY = (screenHeight - hintTexts.length * itemHeight) >> 1;
        for (rowIndex = 0; rowIndex < 6; rowIndex++) {
            g.setColor(0);
            if (rowIndex == language) {
                // Clip to an 18x18 cell 18 px left of the label, so only one frame of the cursor
                // image shows.
                g.setClip((screenWidth - menuFont.stringWidth(hintTexts[rowIndex]) >> 1) - 18, baselineY + rowIndex * itemHeight, 18, 18);
                g.drawImage(cursorImage, (screenWidth - menuFont.stringWidth(hintTexts[rowIndex]) >> 1) - 18, baselineY + rowIndex * itemHeight, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xFF0000);
            }
            g.drawString(hintTexts[rowIndex], (screenWidth - menuFont.stringWidth(hintTexts[rowIndex])) >> 1, baselineY +
                    rowIndex * itemHeight, Graphics.TOP | Graphics.LEFT);
        }
        final Graphics tileGraphics = g;
        // The notice stays for 3 menu frames, counted by cityIndex. Any frame without it resets
        // both the flag and the counter.
        if (confirmOpen && cityIndex < 3) {
            drawBox(tileGraphics, 4, 155, 167, 47, 0x5F5037, true);
            drawBox(tileGraphics, 7, 158, 161, 41, 0xD6D6B3, true);
            tileGraphics.setColor(0);
            tileGraphics.drawString("\u4fdd\u5b58\u6210\u529f", 17, 163, Graphics.TOP | Graphics.LEFT);
            cityIndex++;
        } else {
            confirmOpen = false;
            cityIndex = 0;
        }
        switch (keyCode) {
            case -7:
                subState = SUB_STATE_MAIN;
                break;
            case -6:
            case 53:
                switch (language) {
                    case 0:
                        subState = SUB_STATE_MAIN;
                        break;
                    case 1:
                        // The notice only appears when saveProgress reports success.
                        if (saveProgress()) {
                            confirmOpen = true;
                        }
                        // Save and load clear the key and return at once, so the menu stays open.
                        keyCode = 8888;
                        return;
                    case 2:
                        loadProgress();
                        keyCode = 8888;
                        return;
                    case 3:
                        subState = SUB_STATE_INTRO;
                        break;
                    case 4:
                        subState = SUB_STATE_SOUND;
                        break;
                    case 5:
                        resumeGame();
                        stopMusic();
                        // Set before returning to the map.
                        keyDelay = 1;
                        subState = SUB_STATE_MAIN;
                        break;
                    default:
                        keyCode = 8888;
                        return;
                }
                break;
            case -2:
                // Down and up wrap around the 6 entries: up from entry 0 goes to entry 5.
                language = (byte) ((language + 1) % 6);
                break;
            case -1:
                language = language == 0 ? (byte) 5 : (byte) (language - 1);
                break;
            default:
                break;
        }
        keyCode = 8888;
    }

    /**
     * Sound setting screen: the left soft key switches sound on or off, the
     * right soft key returns to the map.
     */
    private void drawSoundSettings(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xD6D6B3);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.setColor(0);
        drawSoftKeys(g, "\u66f4\u6539", "\u8fd4\u56de");
        g.setColor(0);
        g.drawString("\u58f0\u97f3:", 76, 85, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.gameRunning ? "\u5f00" : "\u5173 ", 124, 85, Graphics.TOP | Graphics.LEFT);
        switch (keyCode) {
            case -7:
                subState = SUB_STATE_MAIN;
                subState = SUB_STATE_MAIN;
                break;
            case -6:
                // Pressing the left soft key toggles the sound setting. It is read back on the
                // next frame for the label.
                this.gameRunning = !this.gameRunning;
                break;
            default:
                return;
        }
        keyCode = 8888;
    }

    /**
     * Updates the per-frame draw offsets and visible range from the scroll
     * position, then draws the map and the layer above it.
     */
    private void drawWorld(Graphics g) {
        // Start drawing one 16-px tile above and left of the scroll offset, so partly visible
        // tiles at the edges are covered. For example, drawXOffset 5 gives drawX -21. The cast to
        // byte keeps the value in the byte range.
        drawX = (byte) (-drawXOffset - 16);
        drawY = (byte) (-drawYOffset - 16);
        originX = drawX;
        originY = drawY;
        hpMax = (short) lastLeft;
        mpMax = (short) goldGained;
        // The last cell is two past the start cell plus the camera position.
        endCellX = (short) (hpMax + cameraX + 2);
        dodgeCount = (short) (mpMax + cameraY + 2);
        drawMap(g);
        drawOverlayLayer(g);
    }

    /**
     * Draws the party status page selected by {@link #cursorRow}.
     */
    private void drawSubScreen(Graphics g) {
        switch (cursorRow) {
            case 0:
                drawHeroList(g);
                break;
            case 1:
                drawHeroDetail(g);
                break;
            case 2:
                drawEquipPanel(g);
                break;
            case 3:
            // Pages 3 and 4 both use the item panel.
            case 4:
                drawItemPanel(g);
                break;
            case 5:
                drawStatPanel(g);
                break;
            default:
                break;
        }
    }

    /**
     * Right (-4) selects the next party member that has joined and left (-3)
     * the previous one, wrapping around; member 0 is always selectable.
     */
    private void moveHeroSelection() {
        switch (keyCode) {
            case -4:
                // From 0, go to 1 if joined, else to 2 if joined, else stay. From 1, go to 2 if
                // joined, else to 0. From 2, always go to 0.
                switch (activeUnit) {
                    case 0:
                        if (unitStats[1][0] == 1) {
                            activeUnit = 1;
                        } else {
                            if (unitStats[2][0] == 1) {
                                activeUnit = 2;
                            }
                            break;
                        }
                        break;
                    case 1:
                        if (unitStats[2][0] == 1) {
                            activeUnit = 2;
                        } else {
                            activeUnit = 0;
                        }
                        break;
                    case 2:
                        activeUnit = 0;
                        break;
                }
                return;
            case -3:
                // This is the mirror order: from 0 try 2 then 1, from 2 try 1 then 0, and from 1
                // always go to 0.
                switch (activeUnit) {
                    case 0:
                        if (unitStats[2][0] == 1) {
                            activeUnit = 2;
                        } else {
                            if (unitStats[1][0] == 1) {
                                activeUnit = 1;
                            }
                            break;
                        }
                        break;
                    case 1:
                        activeUnit = 0;
                        break;
                    case 2:
                        if (unitStats[1][0] == 1) {
                            activeUnit = 1;
                        } else {
                            activeUnit = 0;
                        }
                        break;
                }
                return;
        }
    }

    /**
     * Party list: portrait, stamina and energy of each member that has joined.
     * Up and down move the selection, the left soft key or 5 opens the member's
     * detail page, the right soft key returns to the map.
     */
    private void drawHeroList(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x574F2F);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
        int rowY = 0;
        // Always three rows, 58 px apart. A member that has not joined gets only the row
        // background.
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            g.drawImage(bgMiddleImage, 0, rowY, Graphics.TOP | Graphics.LEFT);
            if (unitStats[rowIndex][0] == 1) {
                // The 30x30 clip cuts one portrait out of the strip. Member 0 sits at strip x 0,
                // member 1 at x 60 and member 2 at x 30, hence the draw positions 28, -32 and -2.
                g.setClip(28, rowY + 12, 30, 30);
                switch (rowIndex) {
                    case 0:
                        g.drawImage(cursorImage3, 28, rowY + 12, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(cursorImage3, -32, rowY + 12, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawImage(cursorImage3, -2, rowY + 12, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (activeUnit == rowIndex) {
                    g.setClip(10, rowY + 12, 18, 18);
                    g.drawImage(cursorImage, 10, rowY + 14, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                g.setColor(0);
                g.drawString("\u4f53\u529b  " + unitStats[rowIndex][2] + "/" + unitStats[rowIndex][4], 63, rowY + 11, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u7cbe\u529b  " + unitStats[rowIndex][3] + "/" + unitStats[rowIndex][5], 63, rowY + 31, Graphics.TOP | Graphics.LEFT);
            }
            rowY += 58;
        }
        switch (keyCode) {
            case -7:
                subState = SUB_STATE_MAIN;
                break;
            case -6:
            case 53:
                cursorRow = 1;
                break;
            // Up and down follow the same joined-member order as moveHeroSelection's right and
            // left.
            case -2:
                switch (activeUnit) {
                    case 0:
                        if (unitStats[1][0] == 1) {
                            activeUnit = 1;
                        } else {
                            if (unitStats[2][0] == 1) {
                                activeUnit = 2;
                            }
                            break;
                        }
                        break;
                    case 1:
                        if (unitStats[2][0] == 1) {
                            activeUnit = 2;
                        } else {
                            activeUnit = 0;
                        }
                        break;
                    case 2:
                        activeUnit = 0;
                        break;
                }
                break;
            case -1:
                switch (activeUnit) {
                    case 0:
                        if (unitStats[2][0] == 1) {
                            activeUnit = 2;
                        } else {
                            if (unitStats[1][0] == 1) {
                                activeUnit = 1;
                            }
                            break;
                        }
                        break;
                    case 1:
                        activeUnit = 0;
                        break;
                    case 2:
                        if (unitStats[1][0] == 1) {
                            activeUnit = 1;
                        } else {
                            activeUnit = 0;
                        }
                        break;
                }
                break;
        }
        keyCode = 8888;
    }

    /**
     * Member detail page: portrait, level, experience and stats, with three
     * buttons below. Left and right move between the buttons, the left soft
     * key or 5 opens the chosen page, the right soft key returns to the list.
     */
    private void drawHeroDetail(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x574F2F);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
        g.drawImage(backgroundImage, 0, 9, Graphics.TOP | Graphics.LEFT);
        g.drawImage(titleImage, 38, 0, Graphics.TOP | Graphics.LEFT);
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            g.drawImage(buttonImage, 21 + rowIndex * 49, 153, Graphics.TOP | Graphics.LEFT);
            if (rowIndex == luck) {
                // The cursor shows in the 18x18 cell just left of the selected button. The buttons
                // are 49 px apart.
                g.setClip(3 + rowIndex * 49, 153, 18, 18);
                g.drawImage(cursorImage, 3 + rowIndex * 49, 153, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        // The portrait window is at x 75, so the strip offsets 0, 60 and 30 give 75, 15 and 45.
        g.setClip(75, 3, 30, 30);
        switch (activeUnit) {
            case 0:
                g.drawImage(cursorImage3, 75, 3, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(cursorImage3, 15, 3, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(cursorImage3, 45, 3, Graphics.TOP | Graphics.LEFT);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawString("\u7b49\u7ea7", 31, 42, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u7ecf\u9a8c", 31, 60, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u653b\u51fb", 31, 78, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u9632\u5fa1", 31, 96, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u654f\u6377", 31, 114, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u9b54\u6cd5", 31, 132, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(unitStats[activeUnit][1]), 132, 42, Graphics.TOP | Graphics.RIGHT);
        // expTable is indexed by level - 1. The level must be at least 1 and no more than the
        // table's length, or this throws.
        g.drawString(new StringBuffer(String.valueOf(String.valueOf(counters[activeUnit]))).append("/").append(expTable[unitStats[activeUnit][1] - 1]).toString(), 132, 60, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(unitStats[activeUnit][6]), 132, 78, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(unitStats[activeUnit][7]), 132, 96, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(unitStats[activeUnit][8]), 132, 114, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(unitStats[activeUnit][9]), 132, 132, Graphics.TOP | Graphics.RIGHT);
        g.drawString("\u88c5\u5907", 26, 156, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u7269\u54c1", 75, 156, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u9b54\u6cd5", 124, 156, Graphics.TOP | Graphics.LEFT);
        switch (keyCode) {
            // Right and left cycle the three buttons with wrap-around.
            case -4:
                switch (luck) {
                    case 0:
                        luck = 1;
                        break;
                    case 1:
                        luck = 2;
                        break;
                    case 2:
                        luck = 0;
                        break;
                }
                keyCode = 8888;
                return;
            case -3:
                switch (luck) {
                    case 0:
                        luck = 2;
                        break;
                    case 1:
                        luck = 0;
                        break;
                    case 2:
                        luck = 1;
                        break;
                }
                keyCode = 8888;
                return;
            case -6:
            case 53:
                // Button 0 opens page 2, button 1 opens page 3 and button 2 opens page 5.
                switch (luck) {
                    case 0:
                        cursorRow = 2;
                        break;
                    case 1:
                        cursorRow = 3;
                        break;
                    case 2:
                        cursorRow = 5;
                        break;
                }
                keyCode = 8888;
                return;
            case -7:
                // The right soft key goes back to the list. The selected member is kept.
                cursorRow = 0;
                break;
        }
        keyCode = 8888;
    }
}
