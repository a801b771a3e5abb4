import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleCanvas extends FullCanvas implements Runnable {

    public boolean running = true;
    public Player bgmPlayer;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public int rowIndex;
    public int cameraY2;
    public int aliveCount;
    public int tileCount;
    public int auxValue;
    public Image bgImage;
    public Image panelImage;
    public Image fontImage;
    public Image iconImage;
    public Image enemyImage;
    public Image faceImage;
    public Image cursorImage;
    public Image menuImage;
    public Image itemImage;
    public Image effectImage;
    public int keyDelay = 0;
    public int subState = 0;    // 子状态：当前游戏阶段的具体状态
    public int keyCode = 0;    // 按键码：玩家输入的按键值
    public int difficulty;
    public short mapWidth = 0;    // 地图宽度：当前关卡地图的宽度
    public short mapHeight = 0;    // 地图高度：当前关卡地图的高度
    public byte[][] saveMap = null;    // 地图底层图块编号
    public byte[][] cellTypeMap = null;    // 格子类型地图：每个格子的类型信息
    public byte[][] layerMap = null;    // 层地图：地图上层图块编号
    public byte[] keyBuffer = new byte[5];
    public short alarmLevel = 0;
    public byte attackMode;
    public int tilesPerRow;
    public EventScript[] actors = null;    // 事件脚本：地图上各种事件的脚本数组
    public byte selectedSkill = -1;    // 当前触发的事件编号，-1表示无
    public short cameraCol;
    public short cameraRow;
    public byte offsetX;    // X轴偏移：移动中角色在X轴上的像素偏移量
    public byte offsetY;    // Y轴偏移：移动中角色在Y轴上的像素偏移量
    public byte actionFlag;    // 动作标志：标记当前动作的状态
    public byte animLevel;    // 朝向：角色当前面向的方向
    public byte accessoryType;    // 计步器：移动一格的帧计数
    public short[][] unitStats;    // 单位状态：各种单位的属性数据
    public short[][] itemCounts;
    public short[][] classStats;    // 守卫数据：守卫单位的属性数据
    public int lastLeft;
    public int goldGained;
    public short cellX;    // X坐标：游戏元素在X轴上的位置
    public short cellY;    // Y坐标：游戏元素在Y轴上的位置
    public short drawX;    // 绘制X坐标
    public short drawY;    // 绘制Y坐标
    public int battleRound;
    public int enemyCount;
    public short hpMax;
    public short mpMax;
    public short endCellX;
    public short dodgeCount;
    public short originX;
    public short originY;
    public short activeUnit;    // 当前激活单位：当前正在行动的单位编号
    public byte[] actionQueue;    // 战斗队列：战斗中的行动顺序队列
    public byte[][] linkMap;
    public byte actionCount;    // 队列大小：行动队列的大小
    public short[][] battleTable;    // 属性数组：各种属性数据的数组
    public short[][] positions;
    public byte equipSlot;    // 淡入淡出级别：屏幕过渡效果的级别
    public boolean alarmed;
    public boolean caught;    // 是否逃跑标志：玩家是否逃跑成功
    public int frameCounter;    // 计数器：逃跑失败提示的显示计时
    public byte cursor;
    public byte dayPhase;
    /** 随机数生成器：游戏中的随机事件使用 */
    public static Random random = new Random();
    public int animFrame;    // 动画帧：当前动画的帧编号
    public byte battleSel;    // 战斗菜单选中项
    public String[] battleMenu;    // 游戏菜单：游戏菜单项列表
    public String[] alarmMessages;

    private void drawMap(Graphics g) {
        // 初始化渲染坐标
        if (this.resolveAction() == 0) {
            originX = -16;
        }
        if (this.resolveAction()== 2) {
            originY = -16;
        }
        this.drawX = this.originX;
        this.drawY = this.originY;
        
        // 遍历地图格子进行渲染
        for (this.cellY = this.mpMax; this.cellY < this.dodgeCount; this.cellY++) {
            for (this.cellX = this.hpMax; this.cellX < this.endCellX; this.cellX++) {
                // 设置裁剪区域并渲染背景
                g.setClip(this.drawX, this.drawY, 16, 16);
                
                if (this.cellX >= 0 && this.cellY >= 0 && this.cellX < this.mapWidth && this.cellY < this.mapHeight) {
                    // 绘制背景层
                    this.enemyCount = this.saveMap[this.cellX][this.cellY] / this.tilesPerRow;
                    this.battleRound = this.saveMap[this.cellX][this.cellY] - this.enemyCount * this.tilesPerRow;
                    
                    // 绘制背景图块或填充黑色
                    if (this.saveMap[this.cellX][this.cellY] >= 0) {
                        g.drawImage(this.bgImage, this.drawX - (this.battleRound << 4),
                                      this.drawY - (this.enemyCount << 4), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(0x000000);
                        g.fillRect(this.drawX, this.drawY, 16, 16);
                    }
                    
                    // 绘制地图层
                    if (this.layerMap[this.cellX][this.cellY] >= 0 && (this.cellTypeMap[this.cellX][this.cellY] != 2)) {
                        this.enemyCount = this.layerMap[this.cellX][this.cellY] / this.tilesPerRow;
                        this.battleRound = this.layerMap[this.cellX][this.cellY] - this.enemyCount * this.tilesPerRow;
                        g.drawImage(this.enemyImage, this.drawX - (this.battleRound << 4), this.drawY - (this.enemyCount << 4),
                                      Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // 超出地图边界，填充黑色
                    g.setColor(0x000000);
                    g.fillRect(this.drawX, this.drawY, 16, 16);
                }
                
                this.drawX += 16;
            }
            this.drawX = this.originX;
            this.drawY += 16;
        }


    }

    /**
     * 更新角色移动
     * 根据玩家当前行动状态和按键处理移动与事件
     */
    private void updatePlayer() {
        if (actionFlag == (byte) 2) {
            // 动作进行中 - 更新角色位置
            accessoryType++;
            // A step lasts four frames of 4 pixels each, 16 pixels in all, which is one tile.
            // animLevel 1 is down, 2 up, 3 right, 4 left.
            switch (animLevel) {
                case 1:
                    offsetY += 4;
                    break;
                case 2:
                    offsetY -= 4;
                    break;
                case 3:
                    offsetX += 4;
                    break;
                case 4:
                    offsetX -= 4;
                    break;
            }
            
            // The cell coordinate moves and the pixel offset is zeroed only after the whole tile
            // is crossed. Until then cameraCol and cameraRow name the starting cell, and the
            // offsets carry the partial move.
            if (accessoryType >= 4) {
                // 动作完成,更新角色所在格子
                accessoryType = 0;
                actionFlag = (byte) 1;
                offsetX = 0;
                switch (animLevel) {
                    case 1:
                        // goldGained follows vertical steps only when resolveAction() is 3;
                        // lastLeft follows horizontal steps only when it is 1.
                        if (resolveAction() == 3) {
                            goldGained++;
                        }
                        cameraRow++;
                        offsetY = 0;
                        break;
                    case 2:
                        if (resolveAction() == 3) {
                            goldGained--;
                        }
                        cameraRow--;
                        offsetY = 0;
                        break;
                    case 3:
                        if (resolveAction() == 1) {
                            lastLeft++;
                        }
                        cameraCol++;
                        offsetX = 0;
                        break;
                    case 4:
                        if (resolveAction() == 1) {
                            lastLeft--;
                        }
                        cameraCol--;
                        offsetX = 0;
                        break;
                }
                
                // 查找新位置的事件
                selectedSkill = findEvent(cameraCol, cameraRow, 1);
                if (selectedSkill != -1) {
                    this.actors[selectedSkill].update(this, null);
                } else if (rollChance(alarmLevel)) {
                    // 随机遇敌
                    aliveCount = Math.abs(random.nextInt())
                            % ((difficulty == 2 || difficulty == 3) ? 2 : 3) + 1;
                    // aliveCount is 1–2 guards on difficulty 2 or 3, otherwise 1–3. resetState
                    // sets alarmed to true, so clearing it has to come after that call.
                    resetState();
                    alarmed = false;
                    for (this.rowIndex = 0; this.rowIndex < aliveCount; this.rowIndex++) {
                        // attackMode must be between 1 and 5: zero divides by zero, and anything
                        // above 5 reads past keyBuffer.
                        tileCount = Math.abs(random.nextInt()) % attackMode;
                        addGuardSlot(keyBuffer[tileCount]);
                    }
                    beginLevel();
                    // Returning skips the input block, so no new step starts on the frame the
                    // battle begins.
                    return;
                }
            }
        }
        
        // Input is read only between steps. A direction key turns the character even when the
        // target cell is blocked; the step starts only when isWalkable allows it.
        if (accessoryType == 0) {
            // 等待输入 - 处理方向键
            switch (keyCode) {
                case -1: // KEY_UP
                    if (isWalkable(cameraCol, cameraRow - 1)) {
                        actionFlag = (byte) 2;
                        offsetY = 0;
                    }
                    animLevel = 2;
                    break;
                case -2: // KEY_DOWN
                    if (isWalkable(cameraCol, cameraRow + 1)) {
                        actionFlag = (byte) 2;
                        offsetY = 0;
                    }
                    animLevel = 1;
                    break;
                case -3: // KEY_LEFT
                    if (isWalkable(cameraCol - 1, cameraRow)) {
                        actionFlag = (byte) 2;
                        offsetX = 0;
                    }
                    animLevel = 4;
                    break;
                case -4: // KEY_RIGHT
                    if (isWalkable(cameraCol + 1, cameraRow)) {
                        actionFlag = (byte) 2;
                        offsetX = 0;
                    }
                    animLevel = 3;
                    break;
                case 53: // 5键
                    // The 5 key inspects the cell in front of the current facing, using findEvent
                    // mode 0.
                    short checkX = cameraCol, checkY = cameraRow;
                    switch (animLevel) {
                        case 1:
                            checkY++;
                            break;
                        case 2:
                            checkY--;
                            break;
                        case 3:
                            checkX++;
                            break;
                        case 4:
                            checkX--;
                            break;
                    }
                    selectedSkill = findEvent(checkX, checkY, 0);
                    if (selectedSkill != -1) {
                        this.actors[selectedSkill].update(this, null);
                    }
                    // 8888 matches no case, so storing it consumes the press and stops it firing
                    // again next frame.
                    keyCode = 8888;
                    break;
            }
        }
    }

    /**
     * 重置战斗数据
     * 清空行动队列和所有敌人属性
     */
    public final void resetState() {
        // Starting a battle marks it alarmed and not caught. The loops assume actionQueue holds 6
        // entries, linkMap 3×2 and battleTable 3×6.
        alarmed = true;
        caught = false;
        for (this.rowIndex = 0; this.rowIndex < 3 * 2; this.rowIndex++) {
            actionQueue[this.rowIndex] = 0;
        }
        for (this.rowIndex = 0; this.rowIndex < 3 * 1; this.rowIndex++) {
            for (this.cameraY2 = 0; this.cameraY2 < 2; this.cameraY2++) {
                linkMap[this.rowIndex][this.cameraY2] = 0;
            }
        }
        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
            for (this.cameraY2 = 0; this.cameraY2 < 5 * 1 + 1; this.cameraY2++) {
                battleTable[this.rowIndex][this.cameraY2] = 0;
            }
        }
    }

    /**
     * 添加敌人槽位
     * 在战斗数组中初始化新敌人
     */
    public final void addGuardSlot(int id) {
        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
            // A row counts as free while its column 0 is below 3. If all three rows are taken, the
            // id is dropped. Columns 1–4 receive classStats[id][0..3], and column 5 keeps the
            // value resetState left.
            if (battleTable[this.rowIndex][0] < 3) {
                battleTable[this.rowIndex][0] = (short) id;
                for (this.cameraY2 = 1; this.cameraY2 < 5; this.cameraY2++) {
                    battleTable[this.rowIndex][this.cameraY2] = classStats[id][this.cameraY2 - 1];
                }
                return;
            }
        }
    }

    /**
     * 排序行动队列
     * @param index 开始排序的位置，为0时重新收集队列
     */
    private void sortGuards(int index) {
        // Index 0 rebuilds the queue from living units only. Party members count when unitStats
        // column 0 is above 0, guards when battleTable column 1 is above 0, so there are at most
        // six entries.
        if (index == 0) {
            // 收集角色单位
            for (this.rowIndex = 0, this.cameraY2 = 0; this.rowIndex < 3; this.rowIndex++) {
                if (unitStats[this.rowIndex][0] > 0) {
                    actionQueue[this.cameraY2++] = (byte) this.rowIndex;
                }
            }
            // 收集守卫单位
            for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
                if (battleTable[this.rowIndex][1] > 0) {
                    // Guard rows are stored as row + 10 so one byte can name either side; readers
                    // subtract 10 again.
                    actionQueue[this.cameraY2++] = (byte) (this.rowIndex + 10);
                }
            }
            actionCount = (byte) this.cameraY2;
        }

        // Every pair from index onward is compared, and a swap happens when the entry scanned by
        // the inner loop is slower. This leaves the queue in descending speed order, so the
        // fastest unit acts first. Example: speeds [3, 7, 5] end as [7, 5, 3]. When index is above
        // 0, entries before it keep their place.
        for (this.rowIndex = index; this.rowIndex < actionCount; this.rowIndex++) {
            for (this.cameraY2 = index; this.cameraY2 < actionCount; this.cameraY2++) {
                // 比较排序值
                int speed1 = actionQueue[this.rowIndex] < 3
                        ? unitStats[actionQueue[this.rowIndex]][8]
                        : battleTable[actionQueue[this.rowIndex] - 10][4];
                int speed2 = actionQueue[this.cameraY2] < 3
                        ? unitStats[actionQueue[this.cameraY2]][8]
                        : battleTable[actionQueue[this.cameraY2] - 10][4];
                if (speed2 < speed1) {
                    // 交换位置
                    byte tmp = actionQueue[this.rowIndex];
                    actionQueue[this.rowIndex] = actionQueue[this.cameraY2];
                    actionQueue[this.cameraY2] = (byte) tmp;
                }
            }
        }
    }

    /**
     * 开始战斗
     * 初始化战斗相关数据
     */
    public final void beginLevel() {
        // The queue must be built before activeUnit indexes it. subState 0 with equipSlot 0 starts
        // the slide-in.
        sortGuards(0);
        activeUnit = 0;
        keyDelay = 3;
        subState = 0;
        equipSlot = 0;
    }

    private void drawState(Graphics g) {
        // animFrame cycles through 0–5.
        animFrame = (animFrame + 1) % 6;
        switch (subState) {
            case 99:
                drawMainMenu(g);
                break;
            case 9:
                drawSoundSettings(g);
                break;
            case 2:
                drawRoomView(g);
                break;
            case 3:
                drawAlertView(g);
                break;

            case 4:
                drawUnits(g);
                break;

            case 5:
                drawActionView(g);
                break;

            case 6:
                settleBattle();
                break;


            case 7:
                paintBattle(g);

                break;

            case 8:
                drawEquipPanel(g);
                break;

            case 0:
                // 战斗场景从下方滑入
                if (equipSlot <= 8) {
                    keyCode = 8888;
                    g.setColor(0x000000);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(0, (8 - equipSlot) * 16);
                    drawScene(g);
                    
                    equipSlot++;
                } else {
                    // advanceTurn runs once, when the slide ends.
                    advanceTurn((byte) -1, (byte) -1, (byte) 0);
                    subState = 1;
                }
                break;
            

            case 1:
                playMusic();
                drawScene(g);
                break;
        }
    }

    private boolean rollEscape() {
        int rate = 0;
        // Escape succeeds when a roll of 0–999 is at most 400 + 2 × stat. For example, stat 50
        // gives 500, a 501-in-1000 chance; a stat of 300 or more always succeeds.
        rate = 400 + unitStats[activeUnit][1] * 2;

        return rate >= (Math.abs(random.nextInt()) % 1000);
    }

    private void drawEscapeFailed(Graphics g) {
        drawBox(g, 4, screenHeight / 2, 80, 30, 0x336633, true);
        g.setColor(0xFF0000);
        g.drawString("逃跑失败!", 10, screenHeight / 2 + 6, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 渲染战斗场景
     * 绘制地图、角色、菜单并处理战斗菜单输入
     */
    private void drawScene(Graphics g) {
        frameCounter++;
        // 绘制地图
        drawMapTiles(g);

        // 逃跑失败提示
        if (alarmed && !caught && frameCounter <= 5) {
            drawEscapeFailed(g);
        }

        // 绘制角色立绘
        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
            if (unitStats[this.rowIndex][0] > 0) {
                drawUnit(g, positions[this.rowIndex][0], positions[this.rowIndex][1], this.rowIndex, 0, 0,
                        this.rowIndex == activeUnit ? 1 : 0);
            }
        }

        // 绘制敌人立绘
        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
            if (battleTable[this.rowIndex][1] > 0) {
                drawUnit(g, positions[this.rowIndex + 3][0], positions[this.rowIndex + 3][1], battleTable[this.rowIndex][0], 0, 0,
                        0);
            }
        }

        // 绘制面板
        drawStatusPanel(g);

        // While alarmed, alarmMessages replaces battleMenu.
        drawMenu(g, !alarmed ? battleMenu : alarmMessages);

        // 处理按键输入
        switch (keyCode) {
            // -6 is FullCanvas.KEY_SOFTKEY1, the left soft key.
            case -6:
                subState = 99;
                prepareMainMenu();
                break;
            case -1:
                // The selection wraps over 0–4 when unit 1 or 2 has column 0 equal to 1 and the
                // battle is not alarmed. It wraps over 0–3 in the two mixed cases, and over 0–2
                // when alarmed without such a unit.
                battleSel--;
                if (unitStats[1][0] == 1 || unitStats[2][0] == 1) {
                    if (!alarmed) {
                        if (battleSel < 0) {
                            battleSel = 4;
                        }
                    } else {
                        if (battleSel < 0) {
                            battleSel = 3;
                        }
                    }
                } else {
                    if (!alarmed) {
                        if (battleSel < 0) {
                            battleSel = 3;
                        }
                    } else {
                        if (battleSel < 0) {
                            battleSel = 2;
                        }
                    }
                }
                break;
            case -2:
                battleSel++;
                if (unitStats[1][0] == 1 || unitStats[2][0] == 1) {
                    if (!alarmed) {
                        if (battleSel > 4) {
                            battleSel = 0;
                        }
                    } else {
                        if (battleSel > 3) {
                            battleSel = 0;
                        }
                    }
                } else {
                    if (!alarmed) {
                        if (battleSel > 3) {
                            battleSel = 0;
                        }
                    } else {
                        if (battleSel > 2) {
                            battleSel = 0;
                        }
                    }
                }
                break;
            case 53:
                switch (battleSel) {
                    case 0:
                        subState = 4;
                        dayPhase = 0;
                        // The cursor defaults to 10, the first guard code, and moves to the first
                        // living guard; with none alive it stays at 10.
                        cursor = 10;
                        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
                            if (battleTable[this.rowIndex][1] > 0) {
                                cursor = (byte) (this.rowIndex + 10);
                                break;
                            }
                        }
                        break;
                    case 1:
                        subState = 2;
                        dayPhase = 1;
                        cursor = 0;
                        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
                            if (unitStats[this.rowIndex][0] > 0) {
                                cursor = (byte) this.rowIndex;
                                break;
                            }
                        }
                        break;
                    case 2:
                        subState = 3;
                        dayPhase = 2;
                        cursor = 10;
                        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
                            if (battleTable[this.rowIndex][1] > 0) {
                                cursor = (byte) (this.rowIndex + 10);
                                break;
                            }
                        }
                        break;
                    case 3:
                        // 逃走
                        alarmed = true;
                        // On success, caught is set and subState 0 replays the slide with keyDelay
                        // 2. On failure, subState stays 1 and the zeroed frameCounter shows the
                        // failure message.
                        if (rollEscape()) {
                            caught = true;
                            keyDelay = 2;
                            subState = 0;
                            frameCounter = 0;
                        } else {
                            caught = false;
                            frameCounter = 0;
                            subState = 1;
                        }
                        battleSel = 0;
                        break;
                    case 4:
                        // tileCount keeps the previous activeUnit. The active unit steps back to
                        // the nearest earlier party member whose columns 0 and 2 are both above 0.
                        // Unit 2 tries 1 before 0, and unit 0 never moves.
                        tileCount = activeUnit;
                        switch (activeUnit) {
                            case 1:
                                if (unitStats[0][0] > 0 && unitStats[0][2] > 0) {
                                    activeUnit--;
                                }
                                break;
                            case 2:
                                if (unitStats[1][0] > 0 && unitStats[1][2] > 0) {
                                    activeUnit--;
                                } else if (unitStats[0][0] > 0 && unitStats[0][2] > 0) {
                                    activeUnit -= 2;
                                }
                                break;
                        }
                        // Only when the unit actually changed and its linkMap column 1 is 0 or
                        // more does the matching itemCounts column 0 go up by one.
                        if (tileCount != activeUnit) {
                            if (linkMap[activeUnit][1] >= 0 && activeUnit < 10 * 2) {
                                itemCounts[linkMap[activeUnit][1]][0]++;
                            }
                        }
                        break;
                }
                break;
            default:
                break;
        }


        // Every key, handled or not, is consumed at the end of the frame.
        keyCode = 8888;
    }

    private void drawRoomView(Graphics g) {
        drawItemPanel(g);
    }

    private void drawAlertView(Graphics g) {
        drawStatPanel(g);
    }

}
