import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Battle screen on a full-screen canvas. Each call to drawUnits or runTurn draws one frame, and
 * action animations advance one step per call through animStep2.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
    public boolean running = true;
    public Player bgmPlayer;
    /**
     * Shared loop counter, also reused as the skill animation length in runTurn.
     */
    public int rowIndex;
    public int cameraY2;
    public int aliveCount;
    public int tileCount;
    public Image bgImage;
    public Image itemImage;
    public Image cursorImage2;
    public Image bgMiddleImage;
    public Image titleImage;
    public int subState = 0;
    public int keyCode = 0;
    public short[][] unitStats;
    public short[][] itemCounts;
    public short[][] classStats;
    public short cellX;
    public short cellY;
    public short activeUnit;
    public byte chosenItem;
    /**
     * Turn order for the round: values below 3 are party rows, and 10 and up are 10 + enemy row.
     */
    public byte[] actionQueue;
    public byte[][] linkMap;
    public byte actionCount;
    public byte actionIndex;
    public short[][] battleTable;
    /**
     * Rows 0..2 are party screen positions, and rows 3..5 are enemy positions.
     */
    public short[][] positions;
    public byte battleState;
    /**
     * 0..2 selects a party row, and 10..12 an enemy row.
     */
    public byte cursor;
    public byte dayPhase;
    public byte animStep2;
    public short damage;
    public byte selectedTarget;
    public byte isAuto;
    public static Random random = new Random();

    /**
     * Command-phase frame: draws both sides with highlights and handles one key.
     */
    private void drawUnits(Graphics graphics) {
        this.drawMapTiles(graphics);
        this.drawStatusPanel(graphics);
        this.rowIndex = 0;
        while (this.rowIndex < 3) {
            if (this.unitStats[this.rowIndex][0] > 0) {
                // Phases 0 and 2 highlight the acting member with style 1; phase 1 highlights the
                // member under the cursor with style 3.
                switch (this.dayPhase) {
                    case 0:
                    case 2: {
                        this.drawUnit(graphics, this.positions[this.rowIndex][0], this.positions[this.rowIndex][1], this.rowIndex, 0, 0, this.rowIndex == this.activeUnit ? 1 : 0);
                        break;
                    }
                    case 1: {
                        this.drawUnit(graphics, this.positions[this.rowIndex][0], this.positions[this.rowIndex][1], this.rowIndex, 0, 0, this.rowIndex == this.cursor ? 3 : 0);
                    }
                }
            }
            ++this.rowIndex;
        }
        this.rowIndex = 0;
        while (this.rowIndex < 3) {
            // An enemy shows only while both its type and column 1 are above zero.
            if (this.battleTable[this.rowIndex][0] > 0 && this.battleTable[this.rowIndex][1] > 0) {
                switch (this.dayPhase) {
                    case 0:
                    case 2: {
                        // Style 2 marks the enemy under the cursor; cursor 10..12 maps to enemy
                        // rows 0..2.
                        this.drawUnit(graphics, this.positions[this.rowIndex + 3][0], this.positions[this.rowIndex + 3][1], this.battleTable[this.rowIndex][0], 0, 0, this.rowIndex == this.cursor - 10 ? 2 : 0);
                        break;
                    }
                    case 1: {
                        this.drawUnit(graphics, this.positions[this.rowIndex + 3][0], this.positions[this.rowIndex + 3][1], this.battleTable[this.rowIndex][0], 0, 0, 0);
                    }
                }
            }
            ++this.rowIndex;
        }
        // soft keys and the 5 key confirm or leave, up and down move the cursor
        switch (this.keyCode) {
            case -7: {
                this.subState = 1;
                break;
            }
            case 53:
            case -6: {
                switch (this.dayPhase) {
                    case 0: {
                        // Phase 0 passes -1 as the item, and phases 1 and 2 pass chosenItem.
                        // tileCount is only a scratch value here.
                        this.tileCount = -1;
                        break;
                    }
                    case 1: 
                    case 2: {
                        this.tileCount = this.chosenItem;
                    }
                }
                this.advanceTurn((byte)this.activeUnit, (byte)this.tileCount, this.cursor);
                break;
            }
            // Up moves to the nearest living row above and can skip one empty row. On a top row, 0
            // or 10, it stays put.
            case -1: {
                switch (this.cursor) {
                    case 1: {
                        if (this.unitStats[0][0] > 0) {
                            --this.cursor;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.unitStats[1][0] > 0) {
                            --this.cursor;
                            break;
                        }
                        if (this.unitStats[0][0] > 0) {
                            this.cursor = (byte)(this.cursor - 2);
                        }
                        break;
                    }
                    case 11: {
                        if (this.battleTable[0][1] > 0) {
                            --this.cursor;
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (this.battleTable[1][1] > 0) {
                            --this.cursor;
                            break;
                        }
                        if (this.battleTable[0][1] > 0) {
                            this.cursor = (byte)(this.cursor - 2);
                        }
                    }
                }
                break;
            }
            // Down mirrors up; on row 2 or 12 it stays put.
            case -2: {
                switch (this.cursor) {
                    case 0: {
                        if (this.unitStats[1][0] > 0) {
                            ++this.cursor;
                            break;
                        }
                        if (this.unitStats[2][0] > 0) {
                            this.cursor = (byte)(this.cursor + 2);
                        }
                        break;
                    }
                    case 1: {
                        if (this.unitStats[2][0] > 0) {
                            ++this.cursor;
                            break;
                        }
                        break;
                    }
                    case 10: {
                        if (this.battleTable[1][1] > 0) {
                            ++this.cursor;
                            break;
                        }
                        if (this.battleTable[2][1] > 0) {
                            this.cursor = (byte)(this.cursor + 2);
                        }
                        break;
                    }
                    case 11: {
                        if (this.battleTable[2][1] > 0) {
                            ++this.cursor;
                        }
                    }
                }
            }
        }
        // 8888 matches no key case, so each press is handled only once.
        this.keyCode = 8888;
    }

    private void runTurn(Graphics graphics) {
        // The round is over once every queued action has played.
        if (this.actionIndex >= this.actionCount) {
            // Drops any key pressed while the round played.
            this.keyCode = 8888;
            this.actionIndex = 0;
            this.subState = 0;
            this.activeUnit = 0;
            this.battleState = this.checkBattleResult();
            // Results 1 and 2 end the battle; any other value starts a new round.
            if (this.battleState == 1 || this.battleState == 2) {
                this.subState = 6;
                return;
            }
            // Regeneration for member 0 when column 20 holds 33. It adds the product of two item
            // amounts to column 2, capped at column 4. Example: 5 * 2 = 10 on 95 with a cap of 100
            // gives 100.
            if (this.unitStats[0][20] == 33) {
                this.unitStats[0][2] += this.itemCounts[33][1] * this.itemCounts[51][1];
                if (this.unitStats[0][2] > this.unitStats[0][4]) {
                    this.unitStats[0][2] = this.unitStats[0][4];
                }
            }
            return;
        }
        this.tileCount = this.actionQueue[this.actionIndex];
        if (this.tileCount < 3) {
            this.cameraY2 = this.linkMap[this.tileCount][0] - 10;
            // A member with column 2 at or below zero, or with state 2, is put back to state 1 and
            // loses this action without animating.
            if (this.unitStats[this.tileCount][2] <= 0 || this.unitStats[this.tileCount][0] == 2) {
                this.unitStats[this.tileCount][0] = 1;
                ++this.actionIndex;
                return;
            }
            // For a member, linkMap column 0 holds the target as 10 + enemy row. cameraY2 is
            // therefore negative when the target is a party row, and only enemy targets are
            // checked here.
            if (this.isAuto == 0 && this.cameraY2 >= 0) {
                // the chosen enemy is gone: retarget the first one still standing
                if (this.battleTable[this.cameraY2][1] <= 0) {
                    this.rowIndex = 0;
                    this.cameraY2 = -1;
                    while (this.rowIndex < 3) {
                        if (this.battleTable[this.rowIndex][1] > 0) {
                            this.cameraY2 = this.rowIndex;
                            // Stores the new target so the later frames of this action aim at it.
                            this.linkMap[this.tileCount][0] = (byte)(this.cameraY2 + 10);
                            break;
                        }
                        ++this.rowIndex;
                    }
                }
                // No enemy is standing, so the action is skipped and the frame counter is cleared
                // for the next actor.
                if (this.cameraY2 == -1) {
                    this.animStep2 = 0;
                    ++this.actionIndex;
                    return;
                }
            }
        } else {
            this.cameraY2 = -1;
            // An enemy whose column 1 is at or below zero skips its turn unless auto mode is on.
            if (this.isAuto == 0 && this.battleTable[this.tileCount - 10][1] <= 0) {
                ++this.actionIndex;
                return;
            }
        }
        this.drawMapTiles(graphics);
        this.drawStatusPanel(graphics);
        this.rowIndex = 0;
        while (this.rowIndex < 3) {
            // The actor and the current targets are left out here, because the animation frames
            // below draw them in their moving positions.
            if (this.unitStats[this.rowIndex][0] > 0 && this.tileCount != this.rowIndex && this.selectedTarget != this.rowIndex) {
                this.drawUnit(graphics, this.positions[this.rowIndex][0], this.positions[this.rowIndex][1], this.rowIndex, 0, 0, 0);
            }
            ++this.rowIndex;
        }
        this.rowIndex = 0;
        while (this.rowIndex < 3) {
            if (this.battleTable[this.rowIndex][1] > 0 && this.rowIndex != this.cameraY2 && this.tileCount - 10 != this.rowIndex) {
                this.drawUnit(graphics, this.positions[this.rowIndex + 3][0], this.positions[this.rowIndex + 3][1], this.battleTable[this.rowIndex][0], 0, 0, 0);
            }
            ++this.rowIndex;
        }
        // Auto mode hands the whole action to playAutoAction. The target is the member's enemy
        // row, or else the party row the enemy chose.
        if (this.isAuto == 1) {
            this.playAutoAction(this.tileCount, this.cameraY2 == -1 ? (int)this.selectedTarget : this.cameraY2, graphics);
            return;
        }
        if (this.tileCount < 3) {
            ++this.animStep2;
            // Column 1 of linkMap picks the action: -1 is a plain attack, 0..19 an item, and 23
            // and up a skill.
            if (this.linkMap[this.tileCount][1] == -1) {
                switch (this.animStep2) {
                    case 1: {
                        // Attack power less the enemy's column 3, at least 1. For example, 12
                        // against 15 deals 1.
                        this.damage = (short)(this.unitStats[this.tileCount][6] - this.battleTable[this.cameraY2][3]);
                        if (this.damage <= 0) {
                            this.damage = 1;
                        }
                        this.activeUnit = (short)this.tileCount;
                        this.drawUnit(graphics, this.positions[this.cameraY2 + 3][0], this.positions[this.cameraY2 + 3][1], this.battleTable[this.cameraY2][0], 0, 0, 0);
                        this.drawUnit(graphics, this.positions[this.cameraY2 + 3][0] + 20, this.positions[this.cameraY2 + 3][1], this.tileCount, 1, 0, 0);
                        break;
                    }
                    case 2: {
                        this.drawUnit(graphics, this.positions[this.cameraY2 + 3][0] - 7, this.positions[this.cameraY2 + 3][1], this.battleTable[this.cameraY2][0], 0, 0, 0);
                        this.drawUnit(graphics, this.positions[this.cameraY2 + 3][0] + 20, this.positions[this.cameraY2 + 3][1], this.tileCount, 1, 0, 0);
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(this.damage), this.positions[this.cameraY2 + 3][0] + 8, this.positions[this.cameraY2 + 3][1] - 28, 20);
                        break;
                    }
                    case 3: {
                        this.drawUnit(graphics, this.positions[this.cameraY2 + 3][0], this.positions[this.cameraY2 + 3][1], this.battleTable[this.cameraY2][0], 0, 0, 0);
                        this.drawUnit(graphics, this.positions[this.tileCount][0], this.positions[this.tileCount][1], this.tileCount, 0, 0, 0);
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(String.valueOf(this.damage)), this.positions[this.cameraY2 + 3][0] + 8, this.positions[this.cameraY2 + 3][1] - 32, 20);
                        break;
                    }
                    case 4: {
                        this.drawUnit(graphics, this.positions[this.cameraY2 + 3][0], this.positions[this.cameraY2 + 3][1], this.battleTable[this.cameraY2][0], 0, 0, 0);
                        this.drawUnit(graphics, this.positions[this.tileCount][0], this.positions[this.tileCount][1], this.tileCount, 0, 0, 0);
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(String.valueOf(this.damage)), this.positions[this.cameraY2 + 3][0] + 8, this.positions[this.cameraY2 + 3][1] - 36, 20);
                        // The fourth frame applies the attack; -1 marks a plain attack.
                        this.processAction(this.tileCount, this.cameraY2, -1);
                    }
                }
            }
            if (this.linkMap[this.tileCount][1] >= 0 && this.linkMap[this.tileCount][1] <= 19) {
                this.drawUnit(graphics, this.positions[this.tileCount][0], this.positions[this.tileCount][1], this.tileCount, 2, 0, 0);
                // The white dot over the user blinks on even frames.
                if (this.animStep2 % 2 == 0) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillArc(this.positions[this.tileCount][0] - 8, this.positions[this.tileCount][1] - 20, 8, 8, 0, 360);
                }
                switch (this.animStep2) {
                    case 1: {
                        // The amount shown is the item's column 1. linkMap column 0 is used
                        // directly as a positions row here.
                        this.damage = this.itemCounts[this.linkMap[this.tileCount][1]][1];
                        // Each frame draws up to three consecutive effect stages, ending with
                        // stage 5 alone on frame 7.
                        this.drawEffect(graphics, 1, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        break;
                    }
                    case 2: {
                        this.drawEffect(graphics, 1, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        this.drawEffect(graphics, 2, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        break;
                    }
                    case 3: {
                        this.drawEffect(graphics, 1, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        this.drawEffect(graphics, 2, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        this.drawEffect(graphics, 3, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        break;
                    }
                    case 4: {
                        this.drawEffect(graphics, 2, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        this.drawEffect(graphics, 3, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        this.drawEffect(graphics, 4, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        break;
                    }
                    case 5: {
                        this.drawEffect(graphics, 3, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        this.drawEffect(graphics, 4, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        this.drawEffect(graphics, 5, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        break;
                    }
                    case 6: {
                        this.drawEffect(graphics, 4, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        this.drawEffect(graphics, 5, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                        break;
                    }
                    case 7: {
                        this.drawEffect(graphics, 5, this.positions[this.linkMap[this.tileCount][0]][0] - 7 + 4, this.positions[this.linkMap[this.tileCount][0]][1] + 8, 0);
                    }
                }
                if (this.animStep2 > 4) {
                    graphics.setColor(0xFF00FF);
                    // This reads as (animStep2 - 4) << 1, because shift binds looser than minus.
                    // The number sits 36 px up on frame 5 and rises 2 px a frame to 40 on frame 7,
                    // the frame the item is applied.
                    graphics.drawString(String.valueOf(String.valueOf(this.damage)), this.positions[this.linkMap[this.tileCount][0]][0] + 8, this.positions[this.linkMap[this.tileCount][0]][1] - 34 - (this.animStep2 - 4 << 1), 20);
                    if (this.animStep2 >= 7) {
                        this.processAction(this.tileCount, this.linkMap[this.tileCount][0], this.linkMap[this.tileCount][1]);
                    }
                }
            }
            if (this.linkMap[this.tileCount][1] >= 23) {
                if (this.animStep2 == 1) {
                    // Skill damage is set on the first frame only. It is the column at the skill
                    // code plus 6, times column 9, over 20, less half the enemy's column 3, and
                    // never below 4. Code 23 reads column 29. Example: 30 * 10 / 20 = 15, less 9
                    // >> 1 = 4, gives 11.
                    this.damage = (short)(this.unitStats[this.tileCount][this.linkMap[this.tileCount][1] + 6] * this.unitStats[this.tileCount][9] / 20);
                    this.damage -= (short)(this.battleTable[this.cameraY2][3] >> 1);
                    if (this.damage < 4) {
                        this.damage = 4;
                    }
                }
                this.drawUnit(graphics, this.positions[this.tileCount][0], this.positions[this.tileCount][1], this.tileCount, 2, 0, 0);
                if ((this.tileCount == 0 || this.tileCount == 1 || this.tileCount == 2) && this.animStep2 % 2 == 1) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillArc(this.positions[this.tileCount][0] - 8, this.positions[this.tileCount][1] - 20, 8, 8, 0, 360);
                }
                // number of frames the skill animation lasts
                switch (this.tileCount) {
                    case 0: {
                        this.rowIndex = 4;
                        break;
                    }
                    // For members 1 and 2, a skill number other than 1 to 3 leaves rowIndex at 3,
                    // its value after the drawing loops above.
                    case 1: {
                        if (this.linkMap[this.tileCount][1] - 23 + 1 == 1) {
                            this.rowIndex = 5;
                            break;
                        }
                        if (this.linkMap[this.tileCount][1] - 23 + 1 == 2) {
                            this.rowIndex = 8;
                            break;
                        }
                        if (this.linkMap[this.tileCount][1] - 23 + 1 != 3) break;
                        this.rowIndex = 11;
                        break;
                    }
                    case 2: {
                        if (this.linkMap[this.tileCount][1] - 23 + 1 == 1) {
                            this.rowIndex = 5;
                            break;
                        }
                        if (this.linkMap[this.tileCount][1] - 23 + 1 == 2) {
                            this.rowIndex = 8;
                            break;
                        }
                        if (this.linkMap[this.tileCount][1] - 23 + 1 != 3) break;
                        this.rowIndex = 11;
                    }
                }
                // The target jolts 7 px left on every fourth frame within the animation.
                int n = this.animStep2 <= this.rowIndex && this.animStep2 % 4 == 0 ? -7 : 0;
                this.drawUnit(graphics, this.positions[this.cameraY2 + 3][0] + n, this.positions[this.cameraY2 + 3][1], this.battleTable[this.cameraY2][0], 0, 0, 0);
                if (this.animStep2 >= this.rowIndex) {
                    graphics.setColor(0xFF0000);
                    // The number first shows on the last animation frame, 34 px up, and climbs 2
                    // px a frame.
                    graphics.drawString(String.valueOf(String.valueOf(this.damage)), this.positions[this.cameraY2 + 3][0] + 10, this.positions[this.cameraY2 + 3][1] - 32 - (this.animStep2 - (this.rowIndex - 1) << 1), 20);
                }
                if (this.animStep2 <= this.rowIndex) {
                    if (this.tileCount == 0 && this.animStep2 < this.rowIndex) {
                        // Per-frame step of the projectile, moving from 25 px left of member 0
                        // toward the target. Integer division truncates, and a zero step is raised
                        // to 1 so the effect still moves. Example: x 150 and 40 over 4 frames
                        // gives a step of 21, so frame 1 draws at 104.
                        this.cellX = (short)((this.positions[this.tileCount][0] - 25 - this.positions[this.cameraY2 + 3][0]) / this.rowIndex);
                        this.cellY = (short)((this.positions[this.tileCount][1] - this.positions[this.cameraY2 + 3][1]) / this.rowIndex);
                        this.cellX = this.cellX == 0 ? (short)(this.cellX + 1) : this.cellX;
                        this.cellY = this.cellY == 0 ? (short)(this.cellY + 1) : this.cellY;
                        this.drawEffect(graphics, this.linkMap[this.tileCount][1] - 23 + 1, this.positions[this.tileCount][0] - this.animStep2 * this.cellX - 25, this.positions[this.tileCount][1] - this.animStep2 * this.cellY, 1);
                    }
                    if (this.tileCount == 1) {
                        this.drawEffect(graphics, this.linkMap[this.tileCount][1] - 23 + 1, this.positions[this.cameraY2 + 3][0], this.positions[this.cameraY2 + 3][1], 3);
                    }
                    if (this.tileCount == 2) {
                        this.drawEffect(graphics, this.linkMap[this.tileCount][1] - 23 + 1, this.positions[this.cameraY2 + 3][0], this.positions[this.cameraY2 + 3][1], 4);
                    }
                }
                // Keeps the number on screen for two frames past the animation. processAction runs
                // once animStep2 reaches length + 2.
                if (this.animStep2 < this.rowIndex + 2) {
                    return;
                }
                this.processAction(this.tileCount, this.cameraY2, this.linkMap[this.tileCount][1]);
            }
        } else {
            // Enemy entries in the queue are 10 + enemy row, so from here tileCount is the row.
            this.tileCount -= 10;
            ++this.animStep2;
            switch (this.animStep2) {
                case 1: {
                    // pick a random living party member as the enemy's target
                    this.rowIndex = 0;
                    this.aliveCount = 0;
                    while (this.rowIndex < 3) {
                        if (this.unitStats[this.rowIndex][0] > 0 && this.unitStats[this.rowIndex][2] > 0) {
                            ++this.aliveCount;
                        }
                        this.rowIndex = this.rowIndex + 1;
                    }
                    // No member is alive and standing, so the enemy's action is skipped.
                    if (this.aliveCount == 0) {
                        this.selectedTarget = -1;
                        this.animStep2 = 0;
                        ++this.actionIndex;
                        return;
                    }
                    this.rowIndex = 0;
                    // Picks k in 0..alive-1. The walk below stops on the k-th living member
                    // counting from 0, so rowIndex - 1 is its row. With row 0 down and k = 1, the
                    // walk ends at rowIndex 3, giving row 2.
                    this.aliveCount = Math.abs(random.nextInt()) % this.aliveCount;
                    this.selectedTarget = -1;
                    while (this.selectedTarget < this.aliveCount) {
                        if (this.unitStats[this.rowIndex][0] > 0 && this.unitStats[this.rowIndex][2] > 0) {
                            this.selectedTarget++;
                        }
                        this.rowIndex = this.rowIndex + 1;
                    }
                    this.selectedTarget = (byte)(this.rowIndex - 1);
                    // Enemy column 2 less the member's column 7, never below the floor in
                    // classStats column 9 for that enemy's type.
                    this.damage = (short)(this.battleTable[this.tileCount][2] - this.unitStats[this.selectedTarget][7]);
                    if (this.damage <= this.classStats[this.battleTable[this.tileCount][0]][9]) {
                        this.damage = this.classStats[this.battleTable[this.tileCount][0]][9];
                    }
                    // activeUnit marks the struck member while the enemy acts.
                    this.activeUnit = (short)this.selectedTarget;
                    this.drawUnit(graphics, this.positions[this.selectedTarget][0], this.positions[this.selectedTarget][1], this.selectedTarget, 0, 0, 0);
                    // The enemy is drawn 30 px left of the target on frames 1 and 2, and back in
                    // its slot on frames 3 and 4.
                    this.drawUnit(graphics, this.positions[this.selectedTarget][0] - 30, this.positions[this.selectedTarget][1], this.battleTable[this.tileCount][0], 1, 0, 0);
                    break;
                }
                case 2: {
                    this.drawUnit(graphics, this.positions[this.selectedTarget][0] + 7, this.positions[this.selectedTarget][1], this.selectedTarget, 0, 0, 0);
                    this.drawUnit(graphics, this.positions[this.selectedTarget][0] - 30, this.positions[this.selectedTarget][1], this.battleTable[this.tileCount][0], 1, 0, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString(String.valueOf(this.damage), this.positions[this.selectedTarget][0] + 9, this.positions[this.selectedTarget][1] - 30, 20);
                    break;
                }
                case 3: {
                    this.drawUnit(graphics, this.positions[this.selectedTarget][0], this.positions[this.selectedTarget][1], this.selectedTarget, 0, 0, 0);
                    this.drawUnit(graphics, this.positions[this.tileCount + 3][0], this.positions[this.tileCount + 3][1], this.battleTable[this.tileCount][0], 0, 0, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString(String.valueOf(this.damage), this.positions[this.selectedTarget][0] + 9, this.positions[this.selectedTarget][1] - 34, 20);
                    break;
                }
                case 4: {
                    this.drawUnit(graphics, this.positions[this.selectedTarget][0], this.positions[this.selectedTarget][1], this.selectedTarget, 0, 0, 0);
                    this.drawUnit(graphics, this.positions[this.tileCount + 3][0], this.positions[this.tileCount + 3][1], this.battleTable[this.tileCount][0], 0, 0, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString(String.valueOf(this.damage), this.positions[this.selectedTarget][0] + 9, this.positions[this.selectedTarget][1] - 38, 20);
                    // -2 marks an enemy attack for processAction.
                    this.processAction(this.tileCount, this.selectedTarget, -2);
                }
            }
        }
    }

}
