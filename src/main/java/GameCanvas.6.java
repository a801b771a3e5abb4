/*
 * Runs a turn-based battle on a full-screen canvas, with heroes and enemies held as short arrays
 * indexed by column. advanceTurn records each hero's chosen target and item, skipping heroes that
 * are absent or at zero HP. Once every hero has chosen, it resets the action counters and sets
 * nextState to 5. applySkill resolves one action, changing HP, MP or enemy stats and moving
 * attackType on, while drawUnitAttack plays a three-frame strike through drawEffect.
 * getBattleState reports a wipe or a win, settleBattle hands out experience, drops, level-ups and
 * training, and paintBattleScene draws the field and switches state from battleMode. Loop counters
 * such as index, subIndex and count are fields, so any method that uses them overwrites a caller's
 * loop on them.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public
final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Screen size is shared statically; paintBattleScene and drawEffect's modes 3 and 4 reset the
     * clip to the full screen with it.
     */
    public static int screenWidth,
            screenHeight,
            cameraX,
            cameraY;

    //通用循环变量与临时值
    public int index, subIndex,
            count, equippedId, lastChoice;

    public Image backgroundImage3, headImage, bloodImage;

    //程序状态
    public int state = 0,
            nextState = 0;

    //标记：是否已初始化场景
    public boolean battleStarted = false;

    //是否暂停等操作
    public boolean paused2 = false;

    //升级所需经验
    public int[] eventFlags;

    /**
     * Per-unit rows as read here: [0] presence (above 0 means in the party; settleBattle sets 1, a
     * revive sets 2), [1] level, [2] and [3] current HP and MP, [4] and [5] their maximums, [4] to
     * [9] growing by [10] to [15] on level-up, [20] to [22] training slots holding skill ids from
     * 28, [24] and [25] learned-skill flags, and [26] to [28] MP costs read as [reward + 3].
     */
    public short[][] unitStats;
    /**
     * Accumulated experience per hero; settleBattle compares it with eventFlags[level - 1] to
     * decide a level-up.
     */
    public int[] characterExp;
    /**
     * Hero names used in settlement messages.
     */
    public String[] unitNames;

    //技能
    public String[][] heroDescs;

    /**
     * Rows 0 to 19 are consumable items that advanceTurn decrements when chosen; upgradeSkill
     * keeps training progress and level in rows from 46 and reads stat bonuses from rows from 28.
     */
    public short[][] itemCounts;	//物品两个参数[0]数量[1]等级
    /**
     * Looked up by the same row ids as itemCounts, with [0] as the display name; upgradeSkill
     * reads skill names from rows from 28.
     */
    public String[][] itemNames2;
    /**
     * Per enemy type, indexed by enemyStats2[..][0]: [4] experience reward, [5] with chance [6]
     * and [7] with chance [8] as item drops in per mille, [10] a per-mille chance rolled in
     * applySkill after an enemy hit.
     */
    public short[][] cardData;

    /**
     * advanceTurn moves it to the next hero able to act and resets it to 0 once all have chosen;
     * paintBattleScene highlights it.
     */
    public short selectedUnit;	//当前选中的角色
    /**
     * -1 means the trained skill grants no stat bonus.
     */
    public int bonusSlot;	//修炼加成的属性下标

    /**
     * One row per hero, where advanceTurn stores [0] the target and [1] the item number.
     */
    public byte[][] actionLog;
    /**
     * Index of the action being resolved; applySkill and drawUnitAttack add one to move on, and
     * advanceTurn resets it to 0 when resolution starts.
     */
    public byte attackType;
    /**
     * Per enemy column: [0] the type id into cardData, [1] HP (down at 0), [2] to [4] stats that
     * skill 1 lowers and floors at 0.
     */
    public short[][] enemyStats2;
    /**
     * Rows 0 to 2 are hero slots and 3 to 5 enemy slots, with [0] as x and [1] as y.
     */
    public short[][] slotPositions;	//全部站位，角色，敌人
    /**
     * 1 is victory and 2 a party wipe for settleBattle and paintBattleScene; other values add no
     * message and change no state there.
     */
    public byte battleMode;
    /**
     * Frame counter of a strike; drawUnitAttack steps it through 1 to 3, and applySkill and
     * advanceTurn reset it to 0.
     */
    public byte actionStep;
    /**
     * Amount applySkill subtracts from HP or a stat; the drain skill also heals a quarter of it.
     */
    public short attackPower;
    /**
     * Set to -1 after each resolved enemy hit, after each finished strike animation and when
     * resolution starts.
     */
    public byte flag;
    /**
     * applySkill sets it to 1 when a target drops to 0 HP; drawUnitAttack and advanceTurn clear it
     * to 0.
     */
    public byte autoMode;

    //随机因子
    public static Random random = new Random();

    //本场战斗的修炼点数
    public int trainingGain;

    /**
     * 结算一次行动的效果
     */
    private void applySkill(int technique, int target, int reward) {
        // reward -1 is a normal attack, 0 to 19 an item and 23 and above a skill; anything below
        // -1 means an enemy attacks hero row target.
        if (reward >= -1) {
            if (reward == -1) {
                enemyStats2[target][1] -= attackPower;
            }
            // Skills switch on technique, which also indexes the acting hero's unitStats row for
            // the drain heal and the MP cost.
            if (reward >= 23) {
                switch (technique) {
                    case 0:
                        enemyStats2[target][1] -= attackPower;
                        break;
                    case 1:
                        // Skill 1 lowers one enemy stat: 23 lowers column [4], 24 column [3] and
                        // 25 column [2], each floored at 0.
                        switch (reward) {
                            case 23:
                                enemyStats2[target][4] -= attackPower;
                                if (enemyStats2[target][4] < 0) {
                                    enemyStats2[target][4] = 0;
                                }
                                // After column [4] changes, sortByPriority is passed attackType +
                                // 1, the index of the next action.
                                sortByPriority(attackType + 1);
                                break;
                            case 24:
                                enemyStats2[target][3] -= attackPower;
                                if (enemyStats2[target][3] < 0) {
                                    enemyStats2[target][3] = 0;
                                }
                                break;
                            case 25:
                                enemyStats2[target][2] -= attackPower;
                                if (enemyStats2[target][2] < 0) {
                                    enemyStats2[target][2] = 0;
                                }
                                break;
                        }
                        break;
                    case 2:
                        // Reward 23 deals plain damage, while higher rewards heal a quarter of the
                        // damage actually dealt, capped at max HP [4]. With 40 enemy HP left and
                        // attackPower 60, the hero gains 40 >> 2 = 10, not 15.
                        if (reward > 23) {
                            // 吸血
                            if (enemyStats2[target][1] - attackPower >= 0) {
                                unitStats[technique][2] += attackPower >> 2;
                            } else {
                                unitStats[technique][2] += enemyStats2[target][1] >> 2;
                            }
                            if (unitStats[technique][2] > unitStats[technique][4]) {
                                unitStats[technique][2] = unitStats[technique][4];
                            }
                        }
                        enemyStats2[target][1] -= attackPower;
                        break;
                }
				/* 所有技能均需消耗mp */
                unitStats[technique][3] -= unitStats[technique][reward + 3];
            }

            // lastChoice records whether the hero was already at 0 HP, so a rise above 0 after
            // applyItemStats marks a revive with status 2.
            if (reward >= 0 && reward <= 19) {
                /* 记下使用物品前目标是否已倒下 */
                lastChoice = 0;
                if (unitStats[target][2] == 0) {
                    lastChoice = 1;
                }

                applyItemStats((byte) reward, (byte) target);
                if (unitStats[target][2] > 0 && lastChoice == 1) {
                    unitStats[target][0] = 2;
                }

            }

            /* 死亡 */
            if (enemyStats2[target][1] <= 0 && (reward < 0 || reward > 19)) {
                enemyStats2[target][1] = 0;
                autoMode = 1;
            } else if (reward == -1) {
                // A normal attack that did not kill gets a per-mille chance of leaving attackType
                // unchanged. It is 250 when slot [22] holds 27, or itemCounts[52][1] *
                // itemCounts[34][1] when it holds 34 (5 and 3 give 15), capped at 800; with 0 the
                // roll always fails and attackType advances.
                index = 0;
                if (unitStats[technique][22] == 27) {
                    index = 250;
                }
                if (unitStats[technique][22] == 34) {
                    index += itemCounts[52][1] * itemCounts[34][1];
                }
                if (index > 800) {
                    index = 800;
                }
                if (!rollChance(index)) {
                    attackType++;
                }
            } else {
                // Items, and skills whose target survives, always advance to the next action.
                attackType++;
            }

        } else // 敌人攻击角色
        {
            // A knocked-out hero is floored at 0 HP and sets autoMode without advancing
            // attackType.
            unitStats[target][2] -= attackPower;
            if (unitStats[target][2] <= 0) {
                unitStats[target][2] = 0;
                autoMode = 1;
            } else {
                // The roll uses column [10] of the enemy type found in enemyStats2 row target; a
                // success leaves attackType unchanged.
                if (!rollChance(cardData[enemyStats2[target][0]][10])) {
                    attackType++; //下次行动
                }
                flag = -1;
            }
        }
        /* 初始化 攻击、技能共用*/
        actionStep = 0;
    }

    /**
     * Adds levelGain training points to the skill id stored in unitStats[character][skillSlot]; id
     * 28 maps to offset 0 and progress row 46. At 20 points the skill level rises and progress
     * returns to 0, dropping any excess. Ids 28 to 31 then add itemCounts[id][1] to stats [6] to
     * [9], id 32 adds it to [4], and other ids add nothing. Example: id 30 at 18 points with gain
     * 3 reaches 21, levels up and raises stat [8]. Returns the skill name plus the level-up text,
     * or "" when no level was gained.
     */
    private String upgradeSkill(int character, int skillSlot, int levelGain) {
        lastChoice = unitStats[character][skillSlot] - 28;

        itemCounts[lastChoice + 46][0] += levelGain;
        if (itemCounts[lastChoice + 46][0] >= 20) {
            itemCounts[lastChoice + 46][1]++;
            itemCounts[lastChoice + 46][0] = 0;
            bonusSlot = -1;

            switch (lastChoice + 28) {
                case 28:
                case 29:
                case 30:
                case 31:
                    bonusSlot = 6 + lastChoice;
                    break;
                case 32:
                    bonusSlot = 4;
                    break;
            }
            if (bonusSlot >= 0) {
                unitStats[character][bonusSlot] += itemCounts[lastChoice + 28][1];
            }
            return itemNames2[lastChoice + 28][0] + "升级！";
        } else {
            return "";
        }
    }

    //绘制一次普攻的动画
    private void drawUnitAttack(int mode, int target, Graphics graphics) {
        // Modes 0 to 2 are hero columns striking enemy target; otherwise mode 10 to 12 is an enemy
        // column striking hero target (mode 11 means slot 4 and enemy row 1).
        if (mode < 3) {
            // The attacking hero is drawn with equippedId as its sprite id.
            drawCharacterSlot(graphics, slotPositions[mode][0], slotPositions[mode][1], equippedId, 0, 0, 0);
            target += 3;	//攻击对象
            // The target is drawn only on the first frame.
            if (actionStep == 0) {
                drawCharacterSlot(graphics, slotPositions[target][0], slotPositions[target][1],
                        enemyStats2[target - 3][0], 0, 0, 0);
            }
        } else {
            int enemySlot = mode - 10 + 3;
            drawCharacterSlot(graphics, slotPositions[enemySlot][0], slotPositions[enemySlot][1], enemyStats2[enemySlot - 3][0], 0, 0, 0);

            if (actionStep == 0) {
                drawCharacterSlot(graphics, slotPositions[target][0], slotPositions[target][1], target,
                        0, 0, -1);
            }
        }

        // Each call draws one frame and pre-increments actionStep, so three calls run frames 1 to
        // 3. The mode 2 slash moves from 10 below the target's y to 40 above it.
        switch (++actionStep) {
            case 1:
                drawEffect(graphics, 1, slotPositions[target][0] + 7, slotPositions[target][1] + 10, 2);
                break;
            case 2:
                drawEffect(graphics, 2, slotPositions[target][0] + 7, slotPositions[target][1] - 20, 2);
                break;
            case 3:
                drawEffect(graphics, 2, slotPositions[target][0] + 7, slotPositions[target][1] - 40, 2);

                // After the last frame, the counters reset and attackType moves to the next
                // action.
                autoMode = 0;
                actionStep = 0;
                attackType++;
                flag = -1;
                break;
        }
    }

    /**
     * 动画绘制，攻击效果图的绘制
     *
     */
    private void drawEffect(Graphics graphics, int effectType, int x, int y, int mode) {
        // Mode 0 draws stacked orange-to-red ellipse outlines, each type lower and wider, from
        // type 1 at y-39 to type 5 at y-8; effect types not listed draw nothing in any mode.
        if (mode == 0) {
            switch (effectType) {
                case 1:
                    graphics.setColor(0xF3CB0C);
                    graphics.drawArc(x + 10, y - 39, 10, 3, 0, 360);

                    graphics.drawArc(x + 11, y - 39, 9, 2, 0, 360);
                    break;
                case 2:
                    graphics.setColor(0xF4A30B);
                    graphics.drawArc(x + 5, y - 34, 20, 7, 120, 300);
                    graphics.drawArc(x + 6, y - 34, 18, 6, 120, 300);

                    graphics.drawArc(x + 7, y - 34, 16, 5, 120, 300);
                    break;
                case 3:
                    graphics.setColor(0xFB5404);
                    graphics.drawArc(x + 3, y - 26, 24, 7, 120, 300);
                    graphics.drawArc(x + 4, y - 26, 22, 6, 120, 300);

                    graphics.drawArc(x + 5, y - 26, 20, 5, 120, 300);
                    break;
                case 4:
                    graphics.setColor(0xFB5404);
                    graphics.drawArc(x + 1, y - 17, 29, 8, 120, 300);
                    graphics.drawArc(x + 2, y - 17, 27, 7, 120, 300);

                    graphics.drawArc(x + 3, y - 17, 25, 6, 120, 300);
                    break;
                case 5:
                    graphics.setColor(0xFD0F02);
                    graphics.drawArc(x, y - 8, 31, 8, 120, 300);
                    graphics.drawArc(x + 1, y - 8, 29, 7, 120, 300);

                    graphics.drawArc(x + 2, y - 7, 27, 5, 120, 300);

                    break;
            }
        }
        if (mode == 1)
        {
            // Types 1 and 2 are pushed down 8 and 4 pixels, and the next switch falls through.
            // Type 3 therefore draws three bars, type 2 two and type 1 one, and for type 1 that
            // single bar lands at y-14.
            switch (effectType) {
                case 1:
                    y += 8;
                    break;
                case 2:
                    y += 4;
                    break;
            }

            // 层数由多到少依次落下
            switch (effectType) {
                case 3:
                    graphics.setColor(0x0080D8);
                    graphics.fillArc(x, y - 6, 27, 6, 0, 290);

                    graphics.setColor(0x7BC8FE);
                    graphics.fillArc(x + 2, y - 4, 24, 3, 0, 360);

                    graphics.setColor(0xffffff);
                    graphics.drawLine(x + 3, y - 3, x + 3 + 16, y - 3);
                case 2:
                    graphics.setColor(0x0080D8);
                    graphics.fillArc(x, y - 6 - 8, 27, 6, 0, 290);
                    graphics.setColor(0x7BC8FE);
                    graphics.fillArc(x - 6, y - 4 - 8, 24, 3, 0, 360);
                    graphics.setColor(0xffffff);
                    graphics.drawLine(x + 3, y - 3 - 8, x + 3 + 16, y - 3 - 8);
                case 1:
                    graphics.setColor(0x0080D8);
                    graphics.fillArc(x, y - 6 - 16, 27, 6, 0, 290);
                    graphics.setColor(0x7BC8FE);
                    graphics.fillArc(x + 2, y - 4 - 16, 24, 3, 0, 360);

                    graphics.setColor(0xffffff);
                    graphics.drawLine(x + 3, y - 3 - 16, x + 3 + 16, y - 3 - 16);
                    break;
            }
        }

        // The red slash used by drawUnitAttack: type 1 is curved strokes lifted 4 pixels, and type
        // 2 is a vertical blade ending at y.
        if (mode == 2) {
            switch (effectType) {
                case 1:
                    y -= 4;
                    graphics.setColor(0xFF0000);
                    graphics.drawArc(x + 1, y - 34, 10, 35, 260, 190);
                    graphics.drawArc(x + 1, y - 35, 9, 35, 260, 190);

                    graphics.drawArc(x, y - 35, 9, 34, 260, 190);
                    graphics.setColor(0x760000);
                    graphics.drawArc(x, y - 34, 8, 32, 240, 190);
                    graphics.drawArc(x, y - 34, 7, 31, 240, 190);

                    graphics.drawArc(x, y - 34, 7, 30, 240, 190);
                    graphics.drawArc(x, y - 34, 7, 29, 240, 190);
                    break;
                case 2:
                    graphics.setColor(0xFF0000);
                    graphics.drawLine(x, y - 21, x, y - 3);
                    graphics.drawLine(x + 1, y - 25, x + 1, y);
                    graphics.drawLine(x + 2, y - 21, x + 2, y - 3);
                    graphics.fillArc(x, y - 24, 3, 24, 0, 360);

                    graphics.setColor(0x760000);
                    graphics.drawLine(x + 1, y - 21, x + 1, y - 4);
                    break;
            }
        }

        // Uses the same falling, fall-through layout as mode 1, with line-and-dot shapes, then
        // resets the clip to the whole screen.
        if (mode == 3) {
            switch (effectType) {
                case 1:
                    y += 8;
                    break;
                case 2:
                    y += 4;
                    break;
            }
            switch (effectType) {
                case 3:
                    graphics.setColor(0x0080D8);
                    graphics.drawLine(x, y - 6, x + 16, y - 16 - 6);
                    graphics.setColor(0x7D2B4A);
                    graphics.fillArc(x, y - 4, 10, 5, 0, 360);
                    graphics.setColor(0xffffff);
                    graphics.drawLine(x + 3, y - 3, x + 3 + 16, y - 3);

                case 2:
                    graphics.setColor(0x0080D8);
                    graphics.drawLine(x + 3, y - 6 - 8, x + 16, y - 16 - 6);
                    graphics.setColor(0x7D2B4A);
                    graphics.fillArc(x - 6, y - 4 - 8, 10, 5, 0, 360);
                    graphics.setColor(0xffffff);
                    graphics.drawLine(x + 3, y - 3 - 8, x + 3 + 8, y - 3 - 8);

                case 1:
                    graphics.setColor(0x0080D8);
                    graphics.drawLine(x, y - 6 - 16, x + 16, y - 16 - 6);
                    graphics.setColor(0x7D2B4A);
                    graphics.fillArc(x + 3, y - 4 - 16, 10, 5, 0, 360);
                    graphics.setColor(0xffffff);
                    graphics.drawLine(x + 3, y - 3 - 16, x + 3 + 16, y - 3 - 16);
                    break;
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        // Uses the same layout again, with three overlapping green-to-white dots per layer.
        if (mode == 4) {
            switch (effectType) {
                case 1:
                    y += 8;
                    break;
                case 2:
                    y += 4;
                    break;
            }

            switch (effectType) {
                case 3:
                    graphics.setColor(0x44BC39);
                    graphics.fillArc(x, y - 4, 8, 8, 0, 360);
                    graphics.setColor(0x61FC54);
                    graphics.fillArc(x + 2, y - 4, 8, 8, 0, 360);
                    graphics.setColor(0xF3F3F3);
                    graphics.fillArc(x + 4, y - 4, 8, 8, 0, 360);

                case 2:
                    graphics.setColor(0x44C639);
                    graphics.fillArc(x - 3, y - 4 - 8, 8, 8, 0, 360);
                    graphics.setColor(0x61FC54);
                    graphics.fillArc(x - 1, y - 4 - 8, 8, 8, 0, 360);
                    graphics.setColor(0xF3F3F3);
                    graphics.fillArc(x + 1, y - 4 - 8, 8, 8, 0, 360);

                case 1:
                    graphics.setColor(0x44BC39);
                    graphics.fillArc(x, y - 4 - 16, 8, 8, 0, 360);
                    graphics.setColor(0x61FC54);
                    graphics.fillArc(x + 2, y - 4 - 16 + 2, 8, 8, 0, 360);
                    graphics.setColor(0xF3F3F3);
                    graphics.fillArc(x + 4, y - 4 - 16 + 2, 8, 8, 0, 360);
                    break;
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * 角色全灭返回2，敌人全灭返回1，否则返回0。
     *
     */
    private byte getBattleState() {
        //主角
        count = -1;
        // The scan stops at the first hero with presence and HP above 0. Heroes are checked first,
        // so if both sides are down the result is 2.
        for (index = 0; index < 3; index++) {
            if (unitStats[index][0] > 0 && unitStats[index][2] > 0) {
                count = index;
                break;
            }
        }
        if (count == -1) {
            return 2; //死亡
        }

        //敌人
        count = -1;
        // Enemies only need HP above 0; an empty column counts as down.
        for (index = 0; index < 3; index++) {
            if (enemyStats2[index][1] > 0) {
                count = index;
                break;
            }
        }
        if (count == -1) {
            return 1; //获胜
        }

        return 0; //无结果
    }

    //以千分比概率判定
    private static boolean rollChance(int chance) {
        // nextInt() % 1000 lies in -999..999, so the absolute value is 0..999. A chance of 250
        // passes about a quarter of the time, 0 or less never passes, and 1000 or more always
        // passes. Because the remainder is taken first, Math.abs never sees Integer.MIN_VALUE.
        return Math.abs(random.nextInt() % 1000) < chance;
    }

    /**
     * 战斗结算
     *
     */
    private void settleBattle() {
        // Only battleMode 1 and 2 add text; any other value shows an empty message.
        String message = "";

        switch (battleMode) {
            case 1: //获胜
                String victoryText = message + "战斗获胜！";
                // The loop's update also increments trainingGain, so it always ends at 3, which is
                // the training gain passed to upgradeSkill below.
                equippedId = 0; //总经验值
                for (index = 0, trainingGain = 0; index < 3; index++, trainingGain++) {
                    // Columns with type 0 give nothing. Every other enemy adds its experience and
                    // drops at most one item, with the first drop tried before the second.
                    if (enemyStats2[index][0] > 0) {
                        equippedId += cardData[enemyStats2[index][0]][4];

                        // 道具
                        if (rollChance(cardData[enemyStats2[index][0]][6])) {
                            victoryText = victoryText + "获得"
                                + itemNames2[cardData[enemyStats2[index][0]][5]][0] + "，";
                            itemCounts[cardData[enemyStats2[index][0]][5]][0]++;
                        } else if (rollChance(cardData[enemyStats2[index][0]][8])) {
                            victoryText = victoryText + "获得"
                                + itemNames2[cardData[enemyStats2[index][0]][7]][0] + "，";
                            itemCounts[cardData[enemyStats2[index][0]][7]][0]++;
                        }
                    }
                }
                message = victoryText + "得到" + equippedId + "点经验值！";

                // Only heroes present and alive at the end receive experience, and their status is
                // reset to 1.
                for (index = 0; index < 3; index++) {
                    //加经验
                    if (unitStats[index][0] > 0 && unitStats[index][2] > 0) {
                        unitStats[index][0] = 1;
                        characterExp[index] += equippedId; //经验值
                        // At most one level is gained per battle, even when experience passes
                        // several thresholds. Levels stop at 50, and the threshold index level - 1
                        // needs a level of at least 1.
                        if (unitStats[index][1] < 50 && characterExp[index] >= eventFlags[unitStats[index][1] - 1]) {
                            unitStats[index][1]++;
                            for (subIndex = 4; subIndex < 10; subIndex++) {
                                // 属性增长
                                unitStats[index][subIndex] += unitStats[index][subIndex + 6];
                            }
                            // 当前值回满
                            for (subIndex = 2; subIndex < 4; subIndex++) {
                                // HP and MP are refilled from [4] and [5] after growth, so the
                                // refill includes the new points.
                                unitStats[index][subIndex] = unitStats[index][subIndex + 2];
                            }
                            message += unitNames[index] + "等级上升至"
                                    + unitStats[index][1] + "级！";
                            // Only levels 5 and 14 pass this test. Level 5 sets flag [24] and
                            // names heroDescs[index][0]; level 14 sets [25] and names
                            // heroDescs[index][8], since (14/5 - 1) << 3 = 8.
                            if (unitStats[index][1] % 9 == 5 && unitStats[index][1] < 15) {
                                unitStats[index][24 + unitStats[index][1] / 9] = 1;
                                message += unitNames[index]
                                        + "学会"
                                        + heroDescs[index][(unitStats[index][1] / 5 - 1) << 3]
                                        + "！";
                            }
                        }
                    }
                }

                /* 修炼 */
                for (index = 20; index < 23; index++) {
                    // Only hero 0's slots 20 to 22 train, and only when they hold a skill id of 28
                    // or higher.
                    if (unitStats[0][index] >= 28) {
                        message += upgradeSkill(0, index, trainingGain);
                    }
                }
                break;

            case 2: //全灭
                message += "一切都结束了。";
                break;
        }
        // Both outcomes lead to state 7, with the combined text passed to showText.
        nextState = 7;
        showText(message, -1);
    }

    /**
     * Draws the map and stats, then present heroes in slots 0 to 2 (the selected one highlighted)
     * and living enemies in slots 3 to 5.
     */
    private void paintBattleScene(Graphics graphics) {
        drawMap2(graphics);
        drawStats(graphics);
        for (index = 0; index < 3; index++) {
            if (unitStats[index][0] > 0) {
                drawCharacterSlot(graphics, slotPositions[index][0], slotPositions[index][1],
                        index, 0, 0, (selectedUnit == index) ? 1 : 0);
            }
        }
        for (index = 0; index < 3; index++) {
            if (enemyStats2[index][1] > 0) {
                drawCharacterSlot(graphics, slotPositions[index + 3][0], slotPositions[index + 3][1],
                        enemyStats2[index][0], 0, 0, 0);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A line covers every even row across the whole screen, and its grey level equals the
        // row's y, so the lines are black at the top and lighter lower down.
        for (index = 0; index < (screenHeight >> 1); index++) {
            graphics.setColor(index << 1, index << 1, index << 1);
            graphics.drawLine(0, index << 1, screenWidth, index << 1);
        }

        // While paused2 is false, a victory moves to state 2. A wipe unloads the level, returns to
        // state 1 and clears battleStarted.
        if (!paused2) {
            switch (battleMode) {
                case 1: //获胜
                    state = 2;
                    nextState = 0;
                    break;
                case 2: //全灭
                    unloadLevel();
                    state = 1;
                    nextState = 0;
                    battleStarted = false;
                    break;
            }
        }

    }

    /**
     * 设定动作并转移至动作演出
     *
     */
    private void advanceTurn(byte actionType, byte itemNo, byte target) {
        // A nonnegative actionType stores that hero's target and item and sets nextState 1. A
        // negative one becomes -1, so the scan below begins at hero 0.
        if (actionType >= 0) {
            nextState = 1;
            actionLog[actionType][0] = target;
            actionLog[actionType][1] = itemNo;
        } else {
            actionType = -1;
        }
        // 查找下一个可行动的角色
        short nextActorID = actionType;
        // The scan starts at the hero after actionType and looks for one that is present and has
        // HP; after hero 0, with hero 1 at 0 HP, hero 2 is selected.
        do {
            nextActorID++;
        } while (nextActorID < 3
                && (unitStats[nextActorID][0] <= 0
                || unitStats[nextActorID][2] <= 0));

        //所有角色行动完毕
        selectedUnit = nextActorID;
        // When no hero is left to choose, selection returns to 0, nextState 5 replaces 1, and the
        // counters used while resolving actions are reset.
        if (selectedUnit >= 3) {
            selectedUnit = 0;
            nextState = 5;
            attackType = 0;
            actionStep = 0;
            flag = -1;
            autoMode = 0;
        }
        // Items 0 to 19 are used up when chosen, before applySkill resolves them.
        if (itemNo >= 0 && itemNo < 20) {
            itemCounts[itemNo][0]--;
        }

    }

}
