import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleCanvas extends FullCanvas implements Runnable {
    public boolean running = true;
    public Player soundPlayer;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * rowIndex, foundIndex, currentIndex and fadeLevel also serve as scratch values in several
     * methods, so any of these calls can overwrite them.
     */
    public int rowIndex;
    public int foundIndex;
    public int actorSprite;
    public int currentIndex;
    public Image bgImage;
    public Image enemyImage;
    public Image attackImage;
    public Image auxImageB;
    public short[][] unitStats;
    public short[][] itemCounts;
    public String[][] itemNames2;
    public short[][] classStats;
    public int fadeLevel;
    public byte actionIndex;
    public short[][] battleTable;
    public short[][] positions;
    public byte animStep2;
    public short damage;
    public byte targetRow;
    public byte isAuto;
    public static Random random = new Random();
    
    private void processAction(int action, int AT, int DF) {
        // DF below -1 applies damage to party row AT; in every other case AT is an enemy row of
        // battleTable.
        if (DF < -1) {
            unitStats[AT][2] -= damage;
            if (unitStats[AT][2] > 0) {
                // A party unit that survives rolls its class value from column 10; only a failed
                // roll advances actionIndex.
                if (!rollChance(classStats[battleTable[AT][0]][10])) {
                    actionIndex++;
                }
                targetRow = -1;
            } else {
                unitStats[AT][2] = 0;
                isAuto = 1;
            }
        } else {
            if (DF == -1) {
                battleTable[AT][1] -= damage;
            }
            if (DF > 22) {
                switch (action) {
                    case 0:
                        battleTable[AT][1] -= damage;
                        break;
                    case 1:
                        switch (DF) {
                            case 23:
                                battleTable[AT][4] -= damage;
                                if (battleTable[AT][4] < 0) {
                                    battleTable[AT][4] = 0;
                                }
                                sortGuards(actionIndex + 1);
                                break;
                            case 24:
                                battleTable[AT][3] -= damage;
                                if (battleTable[AT][3] < 0) {
                                    battleTable[AT][3] = 0;
                                }
                                break;
                            case 25:
                                battleTable[AT][2] -= damage;
                                if (battleTable[AT][2] < 0) {
                                    battleTable[AT][2] = 0;
                                }
                        }
                        break;
                    case 2:
                        if (DF > 23) {
                            // The heal is worked out before the damage is taken off, so it is
                            // capped by what the enemy has left: damage 40 against 30 left heals
                            // 30>>2 = 7, not 10.
                            if (battleTable[AT][1] - damage >= 0) {
                                unitStats[action][2] += (damage >> 2);
                            } else {
                                unitStats[action][2] += (battleTable[AT][1] >> 2);
                            }
                            if (unitStats[action][2] > unitStats[action][4]) {
                                unitStats[action][2] = unitStats[action][4];
                            }
                        }
                        battleTable[AT][1] -= damage;
                }
                // action also serves as the acting unit's row here, and DF+3 picks the column
                // taken off column 3; every action with DF above 22 pays this.
                unitStats[action][3] -= unitStats[action][DF + 3];
            }
            // currentIndex records whether the target stood at 0 before addItemStat, so a unit
            // raised above 0 by the item gets state 2 in column 0.
            if (DF >= 0 && DF <= 19) {
                currentIndex = 0;
                if (unitStats[AT][2] == 0) {
                    currentIndex = 1;
                }
                addItemStat((byte) DF, (byte) AT);
                if (unitStats[AT][2] > 0 && currentIndex == 1) {
                    unitStats[AT][0] = 2;
                }
            }
            // DF 0 to 19 never ends the fight here; any other DF that leaves the enemy at 0 or
            // below pins it at 0 and sets isAuto.
            if (battleTable[AT][1] <= 0 && (DF < 0 || DF > 19)) {
                battleTable[AT][1] = 0;
                isAuto = 1;
            } else if (DF == -1) {
                rowIndex = 0;
                // Chance of not advancing after a plain hit: 250 when column 22 holds 27, or the
                // product of two itemCounts levels when it holds 34, capped at 800.
                if (unitStats[action][22] == 27) {
                    rowIndex = 250;
                }
                if (unitStats[action][22] == 34) {
                    rowIndex += itemCounts[52][1] * itemCounts[34][1];
                }
                if (rowIndex > 800) {
                    rowIndex = 800;
                }
                if (!rollChance(rowIndex)) {
                    actionIndex++;
                }
            } else {
                actionIndex++;
            }
        }
        // Every outcome restarts the unit animation at step 0.
        animStep2 = 0;
    }
    
    private String addExperience(int player, int statIndex, int value) {
        currentIndex = unitStats[player][statIndex];
        currentIndex -= 28;
        // Stat codes start at 28. Code 30 gives offset 2, so its counter is itemCounts row 48 and
        // a level-up raises unitStats column 8.
        itemCounts[currentIndex + 46][0] += value;
        // Twenty points make a level. The counter restarts at 0, so points over 20 are dropped.
        if (itemCounts[currentIndex + 46][0] >= 20) {
            itemCounts[currentIndex + 46][1]++;
            itemCounts[currentIndex + 46][0] = 0;
            // fadeLevel is borrowed as the target column; -1 leaves the stats unchanged for codes
            // other than 28 to 32.
            fadeLevel = -1;
            switch (currentIndex + 28) {
                case 28:
                case 29:
                case 30:
                case 31:
                    fadeLevel = 6 + currentIndex;
                    break;
                case 32:
                    fadeLevel = 4;
                    break;
            }
            if (fadeLevel >= 0) {
                // The amount added is the level held in row offset+28.
                unitStats[player][fadeLevel] += itemCounts[currentIndex + 28][1];
            }
            return new StringBuffer(String.valueOf(itemNames2[currentIndex + 28][0])).append("升级！").toString();
        }
        // An empty string means no level-up this time.
        return "";
    }
    
    private void drawUnit(int anchor, int row, Graphics graphics) {
        if (anchor < 3) {
            drawSprite(graphics, positions[anchor][0], positions[anchor][1], actorSprite, 0, 0, 0);
            // Shifting by 3 skips the three party rows in positions.
            row += 3;
            if (animStep2 == 0) {
                drawSprite(graphics, positions[row][0], positions[row][1], battleTable[row - 3][0], 0, 0, 0);
            }
        } else {
            // Anchors from 10 up are enemies: anchor 11 draws enemy 1 at position row 4.
            drawSprite(graphics, positions[anchor - 10 + 3][0], positions[anchor - 10 + 3][1], battleTable[anchor - 10][0], 0, 0, 0);
            if (animStep2 == 0) {
                drawSprite(graphics, positions[row][0], positions[row][1], row, 0, 0, -1);
            }
        }
        // One call per frame. Steps 1 to 3 raise the effect from +10 to -40 pixels, and step 3
        // ends the animation and advances actionIndex.
        animStep2++;
        switch (animStep2) {
            case 1:
                drawEffect(graphics, 1, positions[row][0] + 7, positions[row][1] + 10, 2);
                break;
            case 2:
                drawEffect(graphics, 2, positions[row][0] + 7, positions[row][1] - 20, 2);
                break;
            case 3:
                drawEffect(graphics, 2, positions[row][0] + 7, positions[row][1] - 40, 2);
                isAuto = 0;
                animStep2 = 0;
                actionIndex++;
                targetRow = -1;
                break;
        }
    }
    
    private void drawEffect(Graphics graphics, int type, int x, int y, int state) {
        if (state == 0) {
            switch (type) {
                case 1:
                    graphics.setColor(243, 203, 12);
                    graphics.drawArc(x + 10, y - 39, 10, 3, 0, 360);
                    graphics.drawArc(x + 11, y - 39, 9, 2, 0, 360);
                    break;
                case 2:
                    graphics.setColor(244, 163, 11);
                    graphics.drawArc(x + 5, y - 34, 20, 7, 120, 300);
                    graphics.drawArc(x + 6, y - 34, 18, 6, 120, 300);
                    graphics.drawArc(x + 7, y - 34, 16, 5, 120, 300);
                    break;
                case 3:
                    graphics.setColor(251, 84, 4);
                    graphics.drawArc(x + 3, y - 26, 24, 7, 120, 300);
                    graphics.drawArc(x + 4, y - 26, 22, 6, 120, 300);
                    graphics.drawArc(x + 5, y - 26, 20, 5, 120, 300);
                    break;
                case 4:
                    graphics.setColor(251, 84, 4);
                    graphics.drawArc(x + 1, y - 17, 29, 8, 120, 300);
                    graphics.drawArc(x + 2, y - 17, 27, 7, 120, 300);
                    graphics.drawArc(x + 3, y - 17, 25, 6, 120, 300);
                    break;
                case 5:
                    graphics.setColor(253, 15, 2);
                    graphics.drawArc(x, y - 8, 31, 8, 120, 300);
                    graphics.drawArc(x + 1, y - 8, 29, 7, 120, 300);
                    graphics.drawArc(x + 2, y - 7, 27, 5, 120, 300);
                    break;
            }
        }
        if (state == 1) {
            switch (type) {
                case 1:
                    // Smaller stacks move down. The top ring lands at y-14 for type 1 and y-18 for
                    // type 2, against y-22 for type 3.
                    y += 8;
                    break;
                case 2:
                    y += 4;
                    break;
            }
            // higher types draw the lower rings first, then fall through to the upper ones
            switch (type) {
                case 3:
                    graphics.setColor(0, 128, 216);
                    graphics.fillArc(x, y - 6, 27, 6, 0, 290);
                    graphics.setColor(123, 200, 254);
                    graphics.fillArc(x + 2, y - 4, 24, 3, 0, 360);
                    graphics.setColor(16777215);
                    graphics.drawLine(x + 3, y - 3, x + 3 + 16, y - 3);
                case 2:
                    graphics.setColor(0, 128, 216);
                    graphics.fillArc(x, y - 6 - 8, 27, 6, 0, 290);
                    graphics.setColor(123, 200, 254);
                    graphics.fillArc(x - 6, y - 4 - 8, 24, 3, 0, 360);
                    graphics.setColor(16777215);
                    graphics.drawLine(x + 3, y - 3 - 8, x + 3 + 16, y - 3 - 8);
                case 1:
                    graphics.setColor(0, 128, 216);
                    graphics.fillArc(x, y - 6 - 16, 27, 6, 0, 290);
                    graphics.setColor(123, 200, 254);
                    graphics.fillArc(x + 2, y - 4 - 16, 24, 3, 0, 360);
                    graphics.setColor(16777215);
                    graphics.drawLine(x + 3, y - 3 - 16, x + 3 + 16, y - 3 - 16);
                    break;
            }
        }
        if (state == 2) {
            switch (type) {
                case 1:
                    y -= 4;
                    graphics.setColor(255, 0, 0);
                    graphics.drawArc(x + 1, y - 34, 10, 35, 260, 190);
                    graphics.drawArc(x + 1, y - 35, 9, 35, 260, 190);
                    graphics.drawArc(x, y - 35, 9, 34, 260, 190);
                    graphics.setColor(118, 0, 0);
                    graphics.drawArc(x, y - 34, 8, 32, 240, 190);
                    graphics.drawArc(x, y - 34, 7, 31, 240, 190);
                    graphics.drawArc(x, y - 34, 7, 30, 240, 190);
                    graphics.drawArc(x, y - 34, 7, 29, 240, 190);
                    break;
                case 2:
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(x, y - 21, x, y - 3);
                    graphics.drawLine(x + 1, y - 25, x + 1, y - 0);
                    graphics.drawLine(x + 2, y - 21, x + 2, y - 3);
                    
                    graphics.fillArc(x, y - 24, 3, 24, 0, 360);
                    graphics.setColor(118, 0, 0);
                    graphics.drawLine(x + 1, y - 21, x + 1, y - 4);
                    break;
            }
        }
        if (state == 3) {
            int drawX = x;
            int drawY = y;
            // animStep2 counts from 1, so frame is 0 on the first step.
            byte frame = (byte) (animStep2 - 1);
            // each type also plays the frames of the smaller types
            switch (type) {
                case 3:
                    // The columns start three frames apart: type 1 plays frames 0 to 4, type 2
                    // frames 3 to 7, and type 3 frames 6 to 10.
                    graphics.setClip(drawX - 10, drawY + 6 - 35, 20, 35);
                    if (frame > 5 && frame < 11) {
                        // Each cell is 20 pixels wide. The clip shows one cell, and the image
                        // slides left by 20 per frame to expose the next. Anchor 20 is TOP|LEFT.
                        graphics.drawImage(attackImage, (drawX - 10) - (frame - 6) * 20, (drawY + 6) - 35, 20);
                    }
                    
                case 2:
                    graphics.setClip(drawX + 3, drawY + 6 - 35, 20, 35);
                    if (frame > 2 && frame < 8) {
                        graphics.drawImage(attackImage, (drawX + 3) - (frame - 3) * 20, (drawY + 6) - 35, 20);
                    }
                    
                case 1:
                    graphics.setClip(drawX + 18, drawY + 6 - 35, 20, 35);
                    if (frame < 5) {
                        graphics.drawImage(attackImage, (drawX + 18) - frame * 20, (drawY + 6) - 35, 20);
                    }
                    break;
            }
            // The full-screen clip is restored so that later drawing is not cut to the last cell.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (state == 4) {
            int drawX = x;
            int drawY = y;
            byte frame = (byte) (animStep2 - 1);
            // each type also plays the frames of the smaller types
            switch (type) {
                case 3:
                    graphics.setClip(drawX - 10, drawY + 6 - 38, 32, 38);
                    if (frame > 5 && frame < 10) {
                        graphics.drawImage(auxImageB, (drawX - 10) - (frame - 6) * 32, (drawY + 6) - 38, 20);
                    } else if (frame == 10) {
                        // Frame 10 shows cell 3 again, so the last cell is held for one extra
                        // step. Frames 7 and 4 do the same below.
                        graphics.drawImage(auxImageB, (drawX - 10) - (frame - 7) * 32, (drawY + 6) - 38, 20);
                    }
                case 2:
                    graphics.setClip(drawX + 3, drawY + 6 - 38, 32, 38);
                    if (frame > 2 && frame < 7) {
                        graphics.drawImage(auxImageB, (drawX + 3) - (frame - 3) * 32, (drawY + 6) - 38, 20);
                    } else if (frame == 7) {
                        graphics.drawImage(auxImageB, (drawX + 3) - (frame - 4) * 32, (drawY + 6) - 38, 20);
                    }
                case 1:
                    graphics.setClip(drawX + 18, drawY + 6 - 38, 32, 38);
                    if (frame < 4) {
                        graphics.drawImage(auxImageB, (drawX + 18) - frame * 32, (drawY + 6) - 38, 20);
                    } else if (frame == 4) {
                        graphics.drawImage(auxImageB, (drawX + 18) - (frame - 1) * 32, (drawY + 6) - 38, 20);
                    }
                    break;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }
    
    // 2 when no party unit can still fight, 1 when every enemy is down, else 0
    private byte checkBattleResult() {
        rowIndex = 0;
        foundIndex = -1;
        while (rowIndex < 3) {
            if (unitStats[rowIndex][0] > 0 && unitStats[rowIndex][2] > 0) {
                foundIndex = rowIndex;
                break;
            }
            rowIndex++;
        }
        if (foundIndex == -1) {
            return 2;
        }
        rowIndex = 0;
        foundIndex = -1;
        while (rowIndex < 3) {
            if (battleTable[rowIndex][1] > 0) {
                foundIndex = rowIndex;
                break;
            }
            rowIndex++;
        }
        if (foundIndex == -1) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Chance is in thousandths, since the roll runs 0 to 999: 250 succeeds about a quarter of the
     * time, 0 or less never, 1000 or more always.
     */
    private static boolean rollChance(int chance) {
        return Math.abs(random.nextInt() % 1000) < chance;
    }
}
