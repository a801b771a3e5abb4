/*
 * Runs a small tile-map role-playing game on one full-screen canvas. A background thread repaints
 * about every 139 ms, and paintScreen dispatches on gameState (0 splash, 1 title menu, 2 walking
 * map, 3 battle) and then on subState, drawing any running event script and the message box on
 * top. keyPressed turns raw codes into a few fixed values in keyCode, and each screen consumes a
 * key by setting keyCode back to 8888. Walking can fire map events or random encounters; these
 * fill enemySlots through resetBattle, addEnemy and startBattle, and the battle then moves through
 * command choice, target choice, animated per-unit turns in runTurn, and settleBattle. Levels load
 * from map resources in a two-call loadLevel sequence, progress goes to and from a record store,
 * and nearly all state lives in shared fields, including loop counters such as rowIndex, subIndex
 * and scratch, so a helper can overwrite values its caller is still using.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's one screen: a full-screen Nokia canvas (FullCanvas takes the whole display, including
 * the soft key area) that also runs its own frame loop as a Runnable. Each frame draws the current
 * screen and then handles at most one pending key code. In battle, each call to drawTargetSelect or
 * runTurn draws one frame, and action animations advance one step per call through actionFrame.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {

    /** 为 true 时才播放背景音乐. Sound on/off setting, toggled on the sound screen. */
    public boolean musicOn = true;

    /** 背景音乐播放器 */
    public Player bgmPlayer;

    /**
     * The constructor sets these to 176 by 208 instead of reading the device size. They are static
     * so the static helpers drawBox and drawShadow can reset their clip to the full screen.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Number of 16-px tiles needed to cover the screen, rounded up. With 176 by 208 this gives 11
     * columns and 13 rows. The map loops draw two more than this so the margin tile and the partly
     * visible edge tile are covered.
     */
    public static int viewCols;
    public static int viewRows;

    /**
     * Column and row inside the view where the walker is kept while the map scrolls. loadLevel
     * subtracts them, plus one, from the player cell to place the view, and scrollMode compares
     * the walker's distance from the view edge against them.
     */
    public static int cursorTileX;
    public static int cursorTileY;
    /**
     * The run loop checks this on every pass. The title menu's exit entry clears it, and once the
     * loop ends run destroys the application.
     */
    public static boolean running;
    /**
     * Set on the Graphics at the start of every paint and used to measure labels when menus and
     * soft-key text are centred.
     */
    private static Font menuFont;
    /**
     * Loop index shared by the list screens.
     * Shared loop counter, also reused as the skill animation length in runTurn.
     * rowIndex, aliveCount, currentIndex and statColumn also serve as scratch values in several
     * methods, so any of these calls can overwrite them.
     * Loops use rowIndex, subIndex and scanIndex as shared fields. A method that loops on the same
     * field changes the counter of any loop it is called from.
     * rowIndex, subIndex and aliveCount are shared scratch counters. loadLevel, loadBattleLayout
     * and the save code all reuse them, so nothing may keep a value in them across those calls.
     */
    public int rowIndex;
    public int subIndex;
    public int aliveCount;
    /**
     * General scratch value. It holds an item id in the equip and item panels, the previous active
     * unit in the battle step-back command, the acting queue entry in runTurn, and the experience
     * total in settleBattle.
     */
    public int scratch;
    /**
     * Also scratch. processAction uses it as a flag for a target that stood at zero,
     * addItemExperience as an item offset from 28, and loadLevel as the byte length of each event
     * message.
     */
    public int currentIndex;
    /**
     * Map tile sheet of 16-px tiles, loaded on the first real level load and kept. tilesPerRow is
     * its width divided by 16.
     */
    public Image tileImage;
    /**
     * Enemy picture for the current level. loadLevel picks it from encounterEnemies[0], and
     * releaseResources drops it again.
     */
    public Image enemyImage;
    /**
     * Party battle sprite sheet. Every member and pose is drawn from it through the clip
     * rectangles listed in heroFrames and heroBobFrames.
     */
    public Image heroImage;
    /**
     * Walker strip. Each facing owns 48 px holding three 16 by 30 frames, and drawWalker picks
     * them.
     */
    public Image walkerImage;
    /**
     * Second tile sheet. It supplies map layer tiles, the overlay tiles drawn over the walker, and
     * the overlay of the battle layout.
     */
    public Image npcImage;
    public Image logoImage;
    public Image titleImage;
    public Image backgroundImage;
    public Image bgMiddleImage;
    public Image bgSmallImage;
    /** Strip holding the party portraits side by side. */
    public Image portraitImage;
    /**
     * Icon strip. The title menu cursor and the three equipment slot icons each show a different
     * clipped region of it.
     */
    public Image swordImage;
    /**
     * Marker drawn beside an enemy that is drawn in an attacking pose.
     */
    public Image bloodImage;
    public Image buttonImage;
    /**
     * Cursor sheet. Every use clips it to 18 by 18, so only its first frame ever shows.
     */
    public Image cursorImage;
    /**
     * Magic animation strip of 20-px-wide cells, used by drawEffect state 3.
     */
    public Image magicImage2;
    /**
     * Magic animation strip of 32-px-wide cells, used by drawEffect state 4.
     */
    public Image magicImage3;

    /**
     * Top-level screen: 0 splash, 1 title menu, 2 walking map, 3 battle. paintScreen switches on
     * it every frame.
     */
    public int gameState = 0;
    /**
     * Its meaning depends on gameState. On the map it takes the SUB_STATE_ constants, and in
     * battle it takes the numbers handled by drawBattle.
     */
    public int subState = 0;    // 子状态：当前游戏阶段的具体状态
    /**
     * While true, paintScreen calls the current event script every frame after the screen is
     * drawn.
     */
    public boolean scriptRunning = false;
    /**
     * While true, the message box is drawn over everything and receives the pending key.
     * drawMessageBox clears it once the reader pages past the end.
     */
    public boolean messageShown = false;
    /** Last key code pressed; 8888 means no key is pending. */
    public int keyCode = 0;    // 按键码：玩家输入的按键值

    /**
     * Page breaks are worked out at display time by drawPagedText, which counts ten characters or
     * a newline as one line and eight lines as one page.
     */
    public String introText = "游戏简介\n少年维克多目睹家园巨变。参加了骑士团，并结识了圣骑士兰德多，两人相见投缘结为好友。此时骑士城被敌军军重重围困，维克多冒死突围寻来援军.后他参加了圣骑士团，此时传来教皇被困消息，维克多与好友圣骑士兰德多一起解救出教皇。\n规则介绍\n本作中加入了具有附加属性的装备和任务物品，和各具特色的魔法特技，大大增加了游戏可玩性\n操作说明\n左软键 系统菜单\n右软键 游戏菜单\n数字键5 确定\n数字键2  上\n数字键8  下\n数字键4  左\n数字键6  右";

    /**
     * drawWrappedText does not draw '&' characters. Each one restarts the line-length count, so it
     * works as a silent break point inside long runs.
     */
    public String aboutText = "关于 :\n示例游戏有限公司客服电话:\n000-0000&0000\n信箱:\nsupp&ort@exam&ple.example\n公司网站:\nwww.exam&ple.example\n手机直接登录:\nwap.exam&ple.example\n下载更多精彩游戏";

    /**
     * drawPagedText compares its text argument to this field by reference to choose its soft-key
     * labels, so callers must pass this same object.
     */
    public String storyText = "剧情介绍 :游戏是以十七世纪的战祸连绵欧洲为故事背景的情景类游戏，骑士城少年维克多目睹家园巨变，暗中练习武艺，准备跟随乔治侯爵参加战斗，报效国家。可是，在乔治爵士花园里遇到美丽的女骑士凯瑟林时萌生了做一名骑士的愿望。维克多参加了骑士团，在多次和叛军作战中，他勇敢坚决，一天，维克多接受命令回骑士城送信，在街上他遇到圣骑士兰德多，两人相见投缘结为好友。此时骑士城因叛徒出卖而被叛军重重围困，维克多冒死突围寻来援军，因此解决骑士城被困危机。他因表现卓越参加了圣骑士团，此时传来教皇被困消息，维克多与好友圣骑士兰德多一起参加了十字军第三次东征、一路上建功无数，东征军攻占维京帝国首都，解救了那里的人民，维克多遇到了让他念念不忘的凯瑟林，两人感情更进一步。东征军回到圣城，维克多解救出教皇，他的英明果敢赢得了女骑士凯瑟林的芳心。";

    /**
     * 1-based level number. It names the map file, indexes questNames after subtracting one, and
     * is saved as a single byte.
     */
    public int stageIndex;

    /**
     * Battle background size in tiles, read from the layout archive by loadBattleLayout.
     */
    public byte layoutCols = 0;
    public byte layoutRows = 0;
    /**
     * Battle background tiles indexed [column][row]. layoutOverlay holds a second layer drawn from
     * npcImage, and a negative value means no overlay.
     */
    public byte[][] layoutTiles;
    public byte[][] layoutOverlay;

    /**
     * Read from the map file as unsigned bytes, so each lies in 0 to 255.
     */
    public short mapWidth = 0;    // 地图宽度：当前关卡地图的宽度
    public short mapHeight = 0;    // 地图高度：当前关卡地图的高度
    /**
     * All three map arrays are indexed [column][row] and sized mapWidth by mapHeight. A negative
     * ground value is drawn as a black cell.
     */
    public byte[][] groundMap = null;    // 地图底层图块编号
    // 1 = blocked, 2 = overlay tile drawn above the walker
    public byte[][] cellTypeMap = null;    // 格子类型地图：每个格子的类型信息
    public byte[][] layerMap = null;    // 层地图：地图上层图块编号

    /**
     * Five enemy ids read from the map file. A random encounter picks among the first
     * encounterEnemyCount of them.
     */
    public byte[] encounterEnemies = new byte[5];

    /**
     * Number of encounterEnemies entries that are 3 or more; ids below 3 are party rows. loadLevel
     * loads an enemy picture only when this is above 0.
     */
    public byte enemyKinds;

    /**
     * Chance per 1000 that rollChance tests after each completed step. loadLevel stores the map
     * byte times ten, so a byte of 5 gives 50, about one encounter in twenty steps.
     */
    public short encounterChance = 0;
    /**
     * Number of leading encounterEnemies entries a random encounter draws from.
     */
    public byte encounterEnemyCount;

    /**
     * Tiles in one row of tileImage. drawMap and drawBattleBackground use it to split a tile
     * number into sheet row and column.
     */
    public int tilesPerRow;

    /**
     * Built per level by loadLevel and dropped by releaseResources. findEvent matches entries by
     * cell and trigger.
     */
    public EventScript[] events = null;    // 事件脚本：地图上各种事件的脚本数组

    /**
     * Set by findEvent. paintScreen runs events[eventIndex] while scriptRunning is set.
     */
    public byte eventIndex = -1;    // 当前触发的事件编号，-1表示无

    /**
     * Number of entries in events, read from the map file.
     */
    public byte eventCount = 0;

    /**
     * Indexed by enemy id. Rows 0 to 2 are empty because ids below 3 are party members. drawUnit
     * uses column 0 as the width of the shadow ellipse under the enemy.
     */
    public byte[][] enemyShadowWidths = {
        new byte[0],
        new byte[0],
        new byte[0],
        {33, 7},
        {38, 7},
        {17, 7},
        {25, 11},
        {24, 7},
        {20, 7},
        {20, 7},
        {24, 7},
        {25, 7},
        {32, 6},
        {28, 6},
        {32, 11},
        {32, 11},
        {51, 9},
        {28, 6},
        {28, 6},
        {24, 6},
        {24, 6},
        {29, 8},
        {23, 8},
        {33, 8},
        {70, 7}
    };

    /**
     * Indexed by enemy id. Each non-empty row holds groups of six ints that drawFrames reads:
     * image offset x and y, then clip x, y, width and height, all relative to the unit's position.
     * A row with several groups draws one enemy in several parts.
     */
    public int[][] enemyFrames = {
            {}, {}, {},
            {0, 0, 0, 0, 0, 0},
            {-33, -19, 0, -3, 37, 9},
            {0, -26, 0, -6, 17, 12},
            {0, -26, 0, -26, 21, 32},
            {-23, -26, 0, -8, 21, 13},
            {0, -26, 0, -6, 16, 12},
            {-16, -26, 0, -6, 20, 12},
            {0, -26, 0, -9, 22, 15},
            {-22, -26, 0, -9, 26, 15},
            {-82, -30, 0, -16, 44, 22},
            {},
            {-41, -8, 2, -8, 30, 15},
            {-41, -8, 2, -8, 30, 15},
            {-7, -19, 36, -3, 13, 8, -51, -19, 9, -3, 10, 8},
            {-37, -23, 0, -7, 28, 10},
            {-37, -23, 0, -7, 28, 10},
            {-39, -41, -2, -14, 27, 18},
            {-39, -41, -2, -14, 27, 18},
            {-7, -35, 3, -9, 26, 13},
            {},
            {-6, -47, 4, -8, 26, 13},
            {-23, -24, 7, -24, 12, 26, -3, -50, -3, -24, 10, 26, -41, -23, -11, -23, 12, 26, -20, -50,
                    -20, -24, 10, 26, -58, -28, -28, -28, 12, 26, -38, -54, -38, -28, 10, 26}
    };
    /**
     * Like enemyFrames, non-empty rows are groups of six values (6, 12 or 24).
     */
    public int[][] enemyBobFrames = {
            {}, {}, {},
            {0, -25, 0, -25, 33, 25},
            {-33, -19, 0, -19, 37, 16},
            {0, -26, 0, -26, 17, 20},
            {0, 0, 0, 0, 0, 0},
            {-23, -26, 0, -26, 21, 18},
            {0, -26, 0, -26, 16, 20},
            {-16, -26, 0, -26, 20, 20},
            {0, -26, 0, -26, 22, 17},
            {-22, -26, 0, -26, 26, 17},
            {-82, -30, 0, -30, 44, 14},
            {-25, -62, -2, -29, 33, 13, 3, -49, 3, -16, 23, 13},
            {10, -41, 10, -24, 18, 16},
            {-11, -41, 7, -24, 24, 16},
            {12, -20, 12, -20, 43, 17, -59, -38, -2, -10, 14, 7},
            {-8, -52, 13, -28, 16, 21},
            {13, -52, 13, -33, 21, 26},
            {1, -33, 1, -33, 37, 19},
            {-36, -30, 1, -30, 27, 16},
            {-18, -46, 18, -20, 6, 11, -12, -56, 24, -19, 6, 10},
            {-8, -31, 10, -31, 12, 26, 0, -57, 0, -31, 10, 26},
            {8, -34, 8, -34, 18, 26},
            {20, -41, 38, -41, 12, 26, 28, -67, 28, -41, 10, 26, -5, -28, 25, -28, 12, 26, 15, -54, 15,
                    -28, 10, 26}
    };
    /**
     * Shadow width per pose, read from column 0: pose 0 standing, 1 attacking, 2 casting. drawUnit
     * uses row 1 for member 2 in pose 2.
     */
    public byte[][] heroShadowWidths = {{17, 6}, {26, 7}, {29, 6}, {26, 7}};
    /**
     * Indexed by pose * 3 + party row, so rows 0 to 2 are standing, 3 to 5 attacking and 6 to 8
     * casting. Row 9 is the fallen frame. An all-zero group has a zero-size clip and draws
     * nothing, which leaves those members to their bob parts.
     */
    public int[][] heroFrames = {
            {0, -31, 0, -9, 17, 15},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {-17, -31, 0, -31, 26, 37},
            {-64, -31, 0, -31, 26, 37},
            {-113, -31, 0, -31, 38, 37},
            {4, -31, 4, -31, 17, 37},
            {-45, -31, 0, -31, 17, 37},
            {-92, -31, 0, -31, 20, 37},
            {-151, -31, 0, -16, 18, 22}
    };
    /**
     * Same index as heroFrames. These parts move with the idle bob. Rows 3 to 8 are empty, so the
     * attack and cast poses do not bob.
     */
    public int[][] heroBobFrames = {
            {0, -31, 0, -31, 17, 22},
            {-45, -31, 0, -31, 17, 37},
            {-92, -31, 0, -31, 20, 37},
            {}, {}, {}, {}, {}, {}
    };

    /**
     * Map cell of the walker. It changes only when a step completes.
     */
    public short playerCol = 0;
    public short playerRow = 0;

    /**
     * During a step it takes 4, 8 and 12, or their negatives, and it returns to 0 when the step
     * completes.
     */
    public byte offsetX = 0;    // X轴偏移：移动中角色在X轴上的像素偏移量
    public byte offsetY = 0;    // Y轴偏移：移动中角色在Y轴上的像素偏移量

    /** Map keys are only handled while this is {@link #ACTION_MOVE}. */
    public byte actionFlag = ACTION_MOVE;    // 动作标志：标记当前动作的状态

    /**
     * Direction keys set it even when the step is blocked. drawWalker picks the walker strip at
     * (facing - 1) * 48.
     */
    public byte facing = 4;    // 朝向：角色当前面向的方向
    /**
     * Frames into the current step, 0 to 3. Input is read only while it is 0.
     */
    public byte stepFrame = 0;    // 计步器：移动一格的帧计数

    /** Experience needed for the next level, indexed by level - 1. */
    public int[] expTable = new int[50];

    /**
     * Saved and loaded with progress and cleared by initStatTables.
     */
    public byte[] flagBytes = new byte[200];

    /**
     * Party stats, one row per member. Columns: 0 is 1 when the member has
     * joined, 1 level, 2/4 current/max stamina, 3/5 current/max energy,
     * 6 attack, 7 defense, 8 agility, 9 magic.
     */
    public short[][] unitStats = new short[3][32];    // 单位状态：各种单位的属性数据

    /** Experience points of each party member. */
    public int[] heroExp = new int[3];

    /**
     * Names indexed by party row, filled by initClassData.
     */
    public String[] heroNames = new String[3];
    /**
     * For each party row, entries 0, 2 and 4 are skill names and 1, 3 and 5 their descriptions.
     * drawSkillPanel reads name rowIndex << 1 and description (skillRow << 1) + 1.
     */
    public String[][] skillNames = new String[3][6];

    /**
     * Column 0 is how many are owned and column 1 the item's strength (restore amount or stat
     * bonus). Rows 46 to 69 are level records for gear 28 to 32, found at row 46 + id - 28: column
     * 0 gathers item experience and column 1 is the level.
     */
    public short[][] itemCounts = new short[70][2];

    /**
     * Column 0 is the name and column 1 the description, indexed by the same item id as
     * itemCounts.
     */
    public String[][] itemNames = new String[46][2];

    /**
     * Per enemy id: 0 stamina, 1 attack, 2 defense, 3 speed (copied into enemySlots columns 1 to
     * 4), 4 experience, 5 and 6 the first drop item and its chance, 7 and 8 the second drop item
     * and its chance, 9 minimum damage dealt, 10 a chance read by processAction. Chances are per
     * 1000.
     */
    public short[][] enemyStats = new short[26][11];    // 守卫数据：守卫单位的属性数据

    /**
     * Moment the previous frame's sleep ended; run measures each frame's work from it.
     */
    public long lastFrameTime;
    public long lastTime = 0L;

    /**
     * When true, the loop sleeps a flat 80 ms instead of topping the frame up to 139 ms.
     */
    public boolean fastMode = false;
    /**
     * While the message box is up, paintScreen parks keyCode here so the screen drawn beneath sees
     * 8888, then hands the key to the message box.
     */
    public int savedKey;    //临时按键记录
    /**
     * Moment the logo was drawn. The loading frame sleeps whatever is left of 1.5 s after it.
     */
    public long logoTime;

    /**
     * Title menu cursor, 0 to 4, wrapping at both ends. Confirming sets subState to menuSel + 1.
     */
    public byte menuSel = 0;    // --- 主菜单 ---

    /** Current page of the paged text screen. */
    public int textPage;
    /** Page of the party status screen. */
    public byte statusPage;

    /** Frame counter of the opening curtain. */
    public byte curtainFrame;

    /**
     * Indexed by stageIndex - 1 for the name shown on the opening curtain, so it covers levels 1
     * to 14.
     */
    public String[] questNames = {
    	    "小屋",
    	    "伯爵府小路",
    	    "伯爵府",
    	    "维克镇",
    	    "野外",
    	    "村屋",
    	    "去圣骑城路",
    	    "圣骑城",
    	    "去圣城路",
    	    "圣城",
    	    "东征路1",
    	    "东征路2",
    	    "东征路3",
    	    "敌方营寨"
    	};
    /** Frames the "saved" notice has been shown. */
    public byte savedNoticeFrames;

    /** Whether the "saved" notice is shown. */
    public boolean savedNoticeShown;

    /** Selected entry of the in-game menu. */
    public byte gameMenuIndex;

    /** Labels of the in-game menu. */
    public String[] gameMenuTexts = {"返回游戏", "保存进度", "读取进度", "游戏帮助", "游戏音乐", "回主菜单"};

    /**
     * Map cell drawn in the view's top-left corner, one tile up and left of the screen edge. It
     * may be negative or run past the map; drawMap then fills those cells black.
     */
    public int scrollCol;
    public int scrollRow;

    /**
     * Loop cells for drawMap and drawWalker. runTurn also reuses them as the per-frame step of
     * member 0's skill projectile.
     */
    public short cellX;    // X坐标：游戏元素在X轴上的位置
    public short cellY;    // Y坐标：游戏元素在Y轴上的位置

    /**
     * Pixel position of the tile being drawn. drawWorld seeds it with one tile of margin.
     */
    public short drawX = 0;    // 绘制X坐标
    public short drawY = 0;    // 绘制Y坐标

    /**
     * Column of the current tile inside its sheet, found from the tile number.
     */
    public int tileCol;

    /**
     * Row of the current tile inside its sheet. The sheet is drawn shifted by column * 16 and row
     * * 16, so the 16-px clip shows exactly that tile.
     */
    public int tileRow;

    /**
     * First map column and row drawn this frame, copied from scrollCol and scrollRow.
     */
    public short viewCol;
    public short viewRow;

    /**
     * Exclusive end of the drawn range: the start plus the view size plus two.
     */
    public short viewEndCol;
    public short viewEndRow;

    /**
     * Pixel x and y of the first drawn tile. drawMap pins one of them to -16 when scrollMode says
     * the walker, not the view, is moving.
     */
    public short originX;
    public short originY;

    /** Party member selected on the status screens. */
    public short activeUnit = 0;    // 当前激活单位：当前正在行动的单位编号

    /** Selected button on the member detail screen. */
    public short detailButton = 0;

    /**
     * equipSlot picks slot 0, 1 or 2, which are unitStats columns 20 to 22. equipPhase is 0 while
     * a slot is being picked and 1 while an item is being picked.
     */
    public byte equipSlot = 0;
    public byte equipPhase = 0;

    /**
     * Position in the equip panel's item list. equipScroll counts owned pieces scrolled past, and
     * equipRow is the cursor inside the visible window.
     */
    public byte equipScroll = 0;
    public byte equipRow = 0;

    /**
     * Scratch column index borrowed by applyItemStats and addItemExperience; -1 means no extra
     * stat.
     */
    public int statColumn;

    /**
     * Owned entries scrolled past in the item list, counting usable items first and then quest
     * items.
     */
    public byte itemScroll = 0;

    /**
     * Cursor row in the item list, 0 to 3.
     */
    public byte itemRow = 0;

    /**
     * Item id picked in the item panel, or 23 + skill row picked in the skill panel.
     * drawTargetSelect passes it to evaluateBattleRound.
     */
    public byte chosenItem = 0;

    /**
     * Cursor row in the skill list, 0 to 2.
     */
    public byte skillRow = 0;

    /**
     * Entries 0 to 2 are party rows and 10 to 12 are enemy rows (10 + enemySlots row).
     * sortActionQueue fills and orders it.
     */
    public byte[] actionQueue = new byte[6];    // 战斗队列：战斗中的行动顺序队列

    /**
     * Per party row: column 0 is the chosen target (party row 0 to 2, or 10 + enemy row), and
     * column 1 is the action: -1 attack, 0 to 19 an item, 23 to 25 a skill.
     */
    public byte[][] heroCommands = new byte[3][2];

    /**
     * actionCount is how many queue entries are in use; actionIndex is the entry runTurn is
     * playing.
     */
    public byte actionCount = 0;    // 队列大小：行动队列的大小
    public byte actionIndex = 0;

    /**
     * Per enemy row: 0 enemy id, 1 stamina, 2 attack, 3 defense, 4 speed. A row counts as alive
     * while column 1 is above 0.
     */
    public short[][] enemySlots = new short[3][6];    // 属性数组：各种属性数据的数组

    /**
     * Screen x and y of each battle position: rows 0 to 2 for party rows and 3 to 5 for enemy rows
     * 0 to 2.
     */
    public short[][] positions = {{121,73},{141,102},{130,140},{15,71},{30,100},{16,135}};

    /**
     * Set by checkBattleResult at the end of a round: 0 ongoing, 1 won, 2 lost.
     */
    public byte battleResult = 0;

    /**
     * Slide-in frame, 0 to 8. The scene is drawn (8 - slideFrame) * 16 px lower, so it starts 128
     * px down and ends in place.
     */
    public byte slideFrame;    // 淡入淡出级别：屏幕过渡效果的级别

    /**
     * While true, the battle menu has no escape entry. resetBattle sets it, and updatePlayer
     * clears it for random encounters.
     */
    public boolean noEscape = false;

    /**
     * Set by a successful escape. Together with noEscape and frameCounter it decides whether the
     * escape failure note shows.
     */
    public boolean escaped = false;    // 是否逃跑标志：玩家是否逃跑成功

    /**
     * drawScene counts it up every frame. The failure note shows while it is 5 or less after being
     * zeroed by a failed escape.
     */
    public int frameCounter = 0;    // 计数器：逃跑失败提示的显示计时

    /**
     * Target cursor: 0 to 2 for party rows or 10 to 12 for enemy rows, the same coding as
     * heroCommands column 0.
     */
    public byte cursor = 0;

    /**
     * Battle command being targeted: 0 attack, 1 item, 2 skill.
     */
    public byte chosenCommand = 0;

    /**
     * Step of the current action animation. Each runTurn frame adds one, and processAction or
     * drawDefeat sets it back to 0.
     */
    public byte actionFrame;

    /**
     * Amount worked out on an action's first frame and shown as a rising number until it is
     * applied.
     */
    public short damage;

    /**
     * Party row an enemy picked as its target, or -1. runTurn leaves that member out of its
     * background pass.
     */
    public byte selectedTarget = -1;
    /**
     * 1 while a defeat animation is playing. runTurn then hands each frame to drawDefeat.
     */
    public byte defeatPending = 0;

    /**
     * Static, so all instances draw from one shared random sequence. 随机数生成器：游戏中的随机事件使用
     */
    public static Random random = new Random();

    /**
     * drawFrames shifts bob parts down by bobFrame / 3, so the 0 to 5 cycle keeps them still for
     * three frames and 1 px lower for three.
     */
    public int bobFrame = 0;    // 动画帧：当前动画的帧编号

    /**
     * Loop index of drawFrames. settleBattle also steps it alongside rowIndex.
     */
    public int scanIndex;

    /**
     * Battle menu cursor. Its wrap limit depends on noEscape and on which members have joined.
     */
    public byte battleSel = 0;    // 战斗菜单选中项

    /**
     * Full command list. Entry 3 tries to escape and entry 4 steps back to the previous member.
     */
    public String[] battleMenu = {"攻击", "物品", "武功", "逃跑", "重置"};    // 游戏菜单：游戏菜单项列表
    /**
     * List shown while escape is barred. Entry 3 here is the step-back command, which drawScene
     * sends to case 4.
     */
    public String[] battleMenuNoEscape = {
			"攻击",
			"物品",
			"武功",
			"重置"
		};

    /**
     * Walker's top-left corner on screen, worked out each frame by drawWalker.
     */
    public int walkerX;
    public int walkerY;

    /**
     * Left offset of the walker's current facing strip inside walkerImage.
     */
    public int walkerFrameX;

    /**
     * 0 makes the next loadLevel call only schedule a load; 1 makes it do the load.
     */
    public short loadScheduled = 0;

    /**
     * Last decoded cell record (ground, type, layer). Run markers repeat it, and both decoders
     * share it.
     */
    public byte[] cellBytes = new byte[3];

    /**
     * Queued dialog text. appendMessage concatenates, so several messages read as one dialog.
     */
    public String messageText = "";

    /**
     * messagePage is the two-line page being shown; messageSpeaker is -1 for no portrait, or a
     * portrait index.
     */
    public int messagePage;
    public int messageSpeaker;
    /**
     * Characters per dialog line: 7 when a portrait takes the left side, otherwise 9.
     */
    public int lineLength = 7;

    public Image coverImage;
    public int mapChoice = 0;
    public byte worldState = 0;
    public byte cursorType = 0;
    public boolean attackPending = false;
    public byte cursorMode = 0;
    public int shopCost = 0;
    public int battleChoice = 0;

    /**
     * actionFlag value for a walker standing still; 2 means a step is in progress.
     */
    public static final int ACTION_MOVE = 1;
    /**
     * subState values of the walking map, handled by drawMapScreen.
     */
    public static final int SUB_STATE_MAIN = 0;
    public static final int SUB_STATE_STATUS = 1;
    public static final int SUB_STATE_MENU = 2;
    public static final int SUB_STATE_QUEST_INIT = 3;
    public static final int SUB_STATE_CURTAIN = 4;
    public static final int SUB_STATE_INTRO = 5;
    public static final int SUB_STATE_SOUND = 9;
    public int titleIndex;
    public int loadCounter;

    public static int centerX;
    public static int centerY;
    public int auxValue;
    public Image panelImage;
    public Image fontImage;
    public Image iconImage;
    public Image faceImage;
    public Image menuImage;
    public Image effectImage;

    public Player player;
    public Image bgImg;
    public Image bgMiddleImg;
    public Image titleImg;

    /**
     * Builds a looping MIDI player from /music.mid. Any exception is swallowed, so bgmPlayer can
     * stay null; playMusic and stopMusic catch whatever their calls throw, which keeps a missing
     * or half-built player from stopping the game.
     */
    private void initMusic() {
        try {
            // The resource is read through the class's resource stream and handed to the media
            // Manager with the MIDI content type.
            bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            // A loop count of -1 makes the player repeat without end.
            bgmPlayer.setLoopCount(-1);
        } catch (Exception e) {
            // 音乐加载失败时忽略
        }
    }

    /**
     * Called every frame on the walking map and in the battle command menu.
     */
    private void playMusic() {
        // The musicOn flag only gates starting playback; stopMusic ignores it, so clearing the
        // flag does not silence a track already playing.
        if (musicOn) {
            try {
                bgmPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called when the canvas is hidden, when the map menu opens, when the game returns to the
     * title and from prepareMainMenu. Exceptions, including those from a missing player, are
     * swallowed.
     */
    private void stopMusic() {
        try {
            bgmPlayer.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Run when the battle screen opens the game menu, so the music stops while the menu is up.
     */
    private void prepareMainMenu() {
        stopMusic();
    }

    /**
     * Order matters here. The fixed tables are filled first, the view sizes are computed from the
     * screen size, and the frame thread starts last so it sees every field already set.
     */
    public BattleCanvas() {
        // Init Parameter
        initClassData();
        initMusic();
        // running must be true before the thread starts, or run() would exit at once.
        running = true;
        // 8888 marks no pending key, the value every screen tests against.
        keyCode = 8888;
        mapWidth = 0;
        mapHeight = 0;
        // Start cell before any level is loaded. The new-game path moves the walker to 10, 12.
        playerCol = 3;
        playerRow = 3;
        offsetX = 0;
        offsetY = 0;
        actionFlag = ACTION_MOVE;
        facing = 1;
        stepFrame = 0;
        // Fixed size instead of the device size, so every layout number in the drawing code
        // assumes a 176 by 208 screen.
        screenHeight = 208;
        screenWidth = 176;
        // Ceiling division: 208 / 16 is exactly 13, while a height of 210 would give 14.
        viewRows = screenHeight % 16 == 0 ? screenHeight / 16
                : screenHeight / 16 + 1;
        viewCols = screenWidth % 16 == 0 ? screenWidth / 16 : screenWidth / 16 + 1;

        // The walker sits 5 columns and 6 rows into the view, near the centre of an 11 by 13 tile
        // screen.
        cursorTileX = 5;
        cursorTileY = 6;
        // Default Font
        menuFont = loadFont();
        // Service Thread
        Thread t = new Thread(this);
        // The new thread runs run(), which owns the frame loop.
        t.start();
    }
    private static Font loadFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * Reached through repaint and serviceRepaints from the loop thread's refreshScreen.
     */
    public final void paint(Graphics graphics) {
        paintScreen(graphics);
    }

	public final void run() {
		// Resets the party, items and flags before the first frame. The title menu's new-game
		// entry does it again.
		initStatTables();
    	gameState=0;
    	subState=0;
        while (running) {
            try {
                refreshScreen();
                // 每帧约139毫秒，不足时最少休眠20毫秒
                lastTime = 139L - (System.currentTimeMillis() - lastFrameTime);
                if (lastTime <= 0L) {
                    lastTime = 20L;
                }
                // fastMode replaces the computed sleep with a flat 80 ms.
                long sleepTime = fastMode ? 80L : lastTime;
                Thread.sleep(sleepTime);
                // The stamp is taken after the sleep, so the next frame's drawing time is what
                // gets subtracted from 139 ms.
                lastFrameTime = System.currentTimeMillis();
            } catch (Exception ex) {
                // The exception is printed and the loop carries on with the next frame.
                ex.printStackTrace();
            }
        }
        // Leaving the loop happens only when running turns false, for example from the Exit menu
        // entry.
        if (GameMidlet.instance != null) {
            GameMidlet.instance.destroyApp(true);
        }
    }

    /**
     * Called by the platform when the canvas is hidden. It also stops the music.
     */
    public final void hideNotify() {
        // When the app is hidden on the map (2) or in a battle (3), subState is set to the in-game
        // menu or to the battle command menu (1), and any pending key is dropped.
        if (gameState == 2) {
            subState = SUB_STATE_MENU;
        } else if (gameState == 3) {
            subState = 1;
        }
        stopMusic();

        keyCode = 8888;
    }

    /**
     * serviceRepaints blocks until paint has run, so each pass of the loop draws exactly one frame
     * before sleeping.
     */
    private void refreshScreen() {
        repaint();
        serviceRepaints();
    }
    /**
     * Draw order is the current screen, then the running event script, then the message box on
     * top.
     */
    private void paintScreen(Graphics g) {
        g.setFont(menuFont);
        // 消息框显示时暂存按键，避免下层画面响应
        if (messageShown) {
            savedKey = keyCode;
            keyCode = 8888;
        }
        switch (gameState) {
        case 0:
            paintSplash(g);
            break;
        case 1: 	//标题画面
            paintTitleMenu(g);
            break;
        case 2:  	//游戏状态，游戏主体,画地图、人物
            drawMapScreen(g);
            break;
        case 3: //主菜单
            drawBattle(g);
            break;
        }
        if (scriptRunning) {
            // Requires eventIndex to point at a valid script whenever scriptRunning is set. Its
            // initial value is -1.
            events[eventIndex].update(this, g);
        }
        if (messageShown) {
            // A parked key goes back into keyCode for advanceMessage; when none was parked,
            // keyCode is left as it is.
            if (savedKey != 8888) {
                keyCode = savedKey;
            }
            // Page turning runs before drawing, so a key shows its effect in the same frame.
            advanceMessage();
            drawMessageBox(g);
            savedKey = 8888;
        }
    }

    /**
     * The switch reads the value before the increment, so successive frames run cases 0, 1 and 2;
     * case 2 then sets subState to 0 for the title.
     */
    private void paintSplash(Graphics g) {
        switch (subState++) {
        case 0: //LOGO
            try {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The logo is loaded here and released in case 2 before the game images are
                // loaded.
                logoImage = Image.createImage("/logo1.png");
                // Shifting right by one halves the spare width and height, which centres the logo.
                g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1,
                		                     (screenHeight - logoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                logoTime=System.currentTimeMillis();
            } catch (Exception e) {
            }
            break;
        case 1: //闪屏停留一帧
            break;
        case 2: //加载图片，闪屏共停留1.5秒
            try {
                logoImage = null;
                // Dropping the logo first frees its memory before the larger sheets are decoded.
                System.gc();
                walkerImage = Image.createImage("/role.png");
                npcImage = Image.createImage("/npc.png");
                portraitImage = Image.createImage("/head.png");
                swordImage = Image.createImage("/sword.png");
                buttonImage = Image.createImage("/button.png");
                cursorImage = Image.createImage("/pointer.png");
                bloodImage = Image.createImage("/blood.png");
                heroImage = Image.createImage("/5.png");
                magicImage2 = Image.createImage("/m2.png");
				magicImage3 = Image.createImage("/m3.png");
                System.gc();
                // The title state is set before the sleep, so the next frame draws the title menu.
                gameState = 1;
                subState = 0;
                menuSel = 0;
                // Example: if loading ends 900 ms after the logo was drawn, the thread sleeps the
                // remaining 600 ms. If loading took longer, there is no sleep.
                if ((1500 - (System.currentTimeMillis() - logoTime))>0) Thread.sleep(1500 - (System.currentTimeMillis() - logoTime));
            } catch (Exception ex1) {

            }
        }
    }

    /**
     * subState 0 draws the menu and reads its keys, 1 to 5 carry out the chosen entry, and 6
     * starts a new game.
     */
    private void paintTitleMenu(Graphics g) {
        switch (subState) {
        case 0:
            // Fill the Background
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            try {
                // Each title image is loaded on first use and kept.
                if (titleImage == null) {
                    titleImage = Image.createImage("/title.png");
                }
                if (backgroundImage == null) {
                    backgroundImage = Image.createImage("/bgb.png");
                }
                if (bgMiddleImage == null) {
                    bgMiddleImage = Image.createImage("/bgm.png");
                }
                if (bgSmallImage == null) {
                    bgSmallImage = Image.createImage("/bgs.png");
                }
            } catch (Exception e) {}
            g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            // Only the selected row draws the icon. The clip is 18 by 21 at x 45 while the image
            // is drawn at x 2, so image columns 43 to 60 show.
            for (rowIndex = 0; rowIndex < 5; rowIndex++) {
                if (rowIndex == menuSel) {
                    g.setClip(45, 101 + rowIndex * 18, 18, 21);
                    g.drawImage(swordImage, 2, 101 + rowIndex * 18, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // 菜单响应上/下/确定
            switch (keyCode) {
            // Up wraps from 0 to 4, and down wraps from 4 to 0.
            case -1:
                if (menuSel > 0) {
                    menuSel--;
                } else {
                	menuSel = 4;
                }
                keyCode = 8888;
                break;
            case -2:
                if (menuSel < 4) {
                    menuSel++;
                } else {
                	menuSel = 0;
                }
                keyCode = 8888;
                break;               
            case -6: //左软件键确定
            case KEY_NUM5:  //5键=Fire
                // Entries map to 1 new game, 2 load, 3 intro text, 4 about text, 5 exit.
                subState = menuSel + 1; //进入下级画面
                keyCode = 8888;
                break;     
            }
            break;
        case 1: //进入故事
            // Moves to case 6 on the next frame.
            subState=6;
            break;
        case 2: //读取进度
            // On success loadLevel has already switched to the map with gameState 2, so only a
            // failure returns to the menu.
            if (loadProgress() == 0) {
                subState = 0;
            }
            break;
        case 3: //游戏简介
            if (drawPagedText(g, introText)!=0){
                subState = 0;
            }
            break;
        case 4: //关于
            if (drawPagedText(g, aboutText)!=0){
                subState = 0;
            }
            break;
        case 5: //退出游戏
        	// Clearing running ends the run loop, which then destroys the MIDlet.
        	running = false;
        	break;
        case 6:
            // A new game clears the party, items and flags, places the walker at cell 10, 12 and
            // schedules level 1. loadLevel's first call sets gameState 2, so this case runs only
            // once; it needs loadScheduled at 0 to take the scheduling path.
            initStatTables();
            playerCol = 10;
            playerRow = 12;
            loadLevel(1);
            facing = 4;
            break;
        }
    }

	/**
	 * Fills the fixed tables. Every array must already be allocated at least this large, or the
	 * first write past its end throws: heroNames 3, skillNames 3 by 6, itemNames 46 rows of 2,
	 * itemCounts 28 rows of 2, enemyStats 25 rows of 11, expTable 50.
	 */
	private void initClassData() {
		// 静态查找表：角色名与技能、道具名与数值、职业数值、经验表
		heroNames[0] = "\u7ef4\u514b\u591a";
        // Member 0's six entries: skill names at even indexes, each followed by its description.
        skillNames[0][0] = "\u7fbd\u59c6\u52d2\u7ef4\u8428\u521d\u7ea7";
        skillNames[0][1] = "\u5177\u6709\u4e00\u5b9a\u7684\u6740\u4f24\u529b";
        skillNames[0][2] = "\u7fbd\u59c6\u52d2\u7ef4\u8428\u4e2d\u7ea7";
        skillNames[0][3] = "\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
        skillNames[0][4] = "\u7fbd\u59c6\u52d2\u7ef4\u8428\u9ad8\u7ea7";
        skillNames[0][5] = "\u6740\u4f24\u529b\u6781\u9ad8\uff0c\u5f88\u8017\u7cbe\u529b";
		heroNames[1] = "\u51ef\u745f\u6797";
        skillNames[1][0] = "\u7ef4\u8428\u5947\u8bfa\u4e9a\u521d\u7ea7";
        skillNames[1][1] = "\u5177\u6709\u4e00\u5b9a\u7684\u6740\u4f24\u529b";
        skillNames[1][2] = "\u7ef4\u8428\u5947\u8bfa\u4e9a\u4e2d\u7ea7";
        skillNames[1][3] = "\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
        skillNames[1][4] = "\u7ef4\u8428\u5947\u8bfa\u4e9a\u9ad8\u7ea7";
        skillNames[1][5] = "\u6740\u4f24\u529b\u6781\u9ad8\uff0c\u5f88\u8017\u7cbe\u529b";
		heroNames[2] = "\u5170\u5fb7\u591a";
        skillNames[2][0] = "\u51dd\u6069\u4f2f\u521d\u7ea7";
        skillNames[2][1] = "\u5177\u6709\u4e00\u5b9a\u7684\u6740\u4f24\u529b";
        skillNames[2][2] = "\u51dd\u6069\u4f2f\u4e2d\u7ea7";
        skillNames[2][3] = "\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
        skillNames[2][4] = "\u51dd\u6069\u4f2f\u9ad8\u7ea7";
        skillNames[2][5] = "\u6740\u4f24\u529b\u6781\u9ad8\uff0c\u5f88\u8017\u7cbe\u529b";
        // Rows 5, 28 to 34 and 41 to 44 of itemNames are not assigned here, so code reading those
        // rows gets whatever the array already held.
        itemNames[0][0] = "\u5723\u6a44\u6984";
        itemNames[0][1] = "\u4f53\u529b+15";
        // Column 1 of itemCounts is the amount useItem applies. Items 0 to 2 restore stamina and 3
        // and 4 restore energy.
        itemCounts[0][1] = 15;
        itemNames[1][0] = "\u51dd\u6069\u9732";
        itemNames[1][1] = "\u4f53\u529b+40";
        itemCounts[1][1] = 40;
        itemNames[2][0] = "\u91d1\u9e9f\u89d2";
        itemNames[2][1] = "\u4f53\u529b+99";
        itemCounts[2][1] = 99;
        itemNames[3][0] = "\u8036\u548c\u534e";
        itemNames[3][1] = "\u7cbe\u529b+20";
        itemCounts[3][1] = 20;
        itemNames[4][0] = "\u7ea2\u739b\u7459";
        itemNames[4][1] = "\u7cbe\u529b+50";
        itemCounts[4][1] = 50;
        // Items 6 to 11 raise a stat for good: useItem adds column 1 to unitStats column itemId -
        // 2.
        itemNames[6][0] = "\u4f2f\u62c9\u679c";
        itemNames[6][1] = "\u4f53\u529b\u4e0a\u9650+4";
        itemCounts[6][1] = 4;
        itemNames[7][0] = "\u84ba\u9752\u85dc";
        itemNames[7][1] = "\u7cbe\u529b\u4e0a\u9650+4";
        itemCounts[7][1] = 4;
        itemNames[8][0] = "\u8bfa\u751f\u8349";
        itemNames[8][1] = "\u653b\u51fb\u529b+2";
        itemCounts[8][1] = 2;
        itemNames[9][0] = "\u632a\u4e9a\u679c";
        itemNames[9][1] = "\u9632\u5fa1\u529b+2";
        itemCounts[9][1] = 2;
        itemNames[10][0] = "\u96c5\u5f17\u53f6";
        itemNames[10][1] = "\u654f\u6377+2";
        itemCounts[10][1] = 2;
        itemNames[11][0] = "\u795e\u6653\u679d";
        itemNames[11][1] = "\u9b54\u6cd5+2";
        itemCounts[11][1] = 2;
        // Items 12 to 18 are weapons. applyItemStats adds column 1 to attack, unitStats column 6;
        // 13 to 18 also give a smaller extra stat.
        itemNames[12][0] = "\u957f\u5251";
        itemNames[12][1] = "\u653b\u51fb\u529b1";
        itemCounts[12][1] = 1;
        itemNames[13][0] = "\u9a91\u58eb\u5251";
        itemNames[13][1] = "\u653b\u51fb\u529b1";
        itemCounts[13][1] = 1;
        itemNames[14][0] = "\u65a9\u5251";
        itemNames[14][1] = "\u653b\u51fb\u529b15";
        itemCounts[14][1] = 15;
        itemNames[15][0] = "\u5927\u5251";
        itemNames[15][1] = "\u653b\u51fb\u529b40";
        itemCounts[15][1] = 40;
        itemNames[16][0] = "\u7130\u5f62\u5251";
        itemNames[16][1] = "\u653b\u51fb\u529b1";
        itemCounts[16][1] = 1;
        itemNames[17][0] = "\u7b3c\u624b\u5251";
        itemNames[17][1] = "\u653b\u51fb\u529b20";
        itemCounts[17][1] = 20;
        itemNames[18][0] = "\u9635\u5251";
        itemNames[18][1] = "\u653b\u51fb\u529b50";
        itemCounts[18][1] = 50;
        // Items 19 to 23 add column 1 to defense, unitStats column 7.
        itemNames[19][0] = "\u76ae\u7532";
        itemNames[19][1] = "\u9632\u5fa11";
        itemCounts[19][1] = 1;
        itemNames[20][0] = "\u672d\u7532";
        itemNames[20][1] = "\u9632\u5fa15";
        itemCounts[20][1] = 5;
        itemNames[21][0] = "\u73af\u7532";
        itemNames[21][1] = "\u9632\u5fa114";
        itemCounts[21][1] = 14;
        itemNames[22][0] = "\u9501\u5b50\u7532";
        itemNames[22][1] = "\u9632\u5fa135";
        itemCounts[22][1] = 35;
        itemNames[23][0] = "\u80f8\u7532";
        itemNames[23][1] = "\u9632\u5fa148";
        itemCounts[23][1] = 48;
        // Items 24 to 27 add column 1 to agility, unitStats column 8.
        itemNames[24][0] = "\u76ae\u9774";
        itemNames[24][1] = "\u654f\u63771";
        itemCounts[24][1] = 1;
        itemNames[25][0] = "\u725b\u5934\u9774";
        itemNames[25][1] = "\u654f\u63776";
        itemCounts[25][1] = 6;
        itemNames[26][0] = "\u91cd\u7532\u9774";
        itemNames[26][1] = "\u654f\u637716";
        itemCounts[26][1] = 16;
        itemNames[27][0] = "\u9a91\u58eb\u978b";
        itemNames[27][1] = "\u654f\u637732";
        itemCounts[27][1] = 32;
        // Items 35 and up are quest items. The item panel lists owned ones from 35 to 39 after the
        // usable items, with an extra heading line in the description.
        itemNames[35][0] = "\u9a91\u58eb\u52cb\u7ae0";
        itemNames[35][1] = "\u9a91\u58eb\u56e2\u56e2\u5fbd";
        itemNames[36][0] = "\u5723\u9a91\u58eb\u52cb\u7ae0";
        itemNames[36][1] = "\u5723\u9a91\u58eb\u56e2\u56e2\u5fbd";
        itemNames[37][0] = "\u5175\u7cae";
        itemNames[37][1] = itemNames[37][0];
        itemNames[38][0] = "\u94a5\u5319";
        itemNames[38][1] = itemNames[38][0];
        itemNames[39][0] = "\u4fe1";
        itemNames[39][1] = "\u9001\u7ed9\u4e54\u6cbb\u4faf\u7235\u7684";
        itemNames[40][0] = "\u4fe1";
        itemNames[40][1] = "\u9001\u4fe1\u53bb\u5723\u57ce";
        // Row 45 is the extra entry at the end of the equip list; picking it only takes off what
        // is worn. initStatTables keeps its count at 1 so it is always listed.
        itemNames[45][0] = "\u5378\u8f7d\u88c5\u5907";
        itemNames[45][1] = "";
        // enemyStats is short, so each value must stay within -32768..32767. The largest here is
        // 9999. Rows 0 to 2 are not set in this method.
        enemyStats[3][0] = 4;
        enemyStats[3][1] = 1;
        enemyStats[3][2] = 2;
        enemyStats[3][3] = 2;
        enemyStats[3][4] = 6;
        enemyStats[3][5] = 11;
        enemyStats[3][6] = 20;
        enemyStats[3][7] = 0;
        enemyStats[3][8] = 400;
        enemyStats[3][9] = 1;
        enemyStats[3][10] = 120;
        enemyStats[4][0] = 5;
        enemyStats[4][1] = 5;
        enemyStats[4][2] = 2;
        enemyStats[4][3] = 1;
        enemyStats[4][4] = 9;
        enemyStats[4][5] = 11;
        enemyStats[4][6] = 20;
        enemyStats[4][7] = 0;
        enemyStats[4][8] = 400;
        enemyStats[4][9] = 1;
        enemyStats[4][10] = 120;
        // Drop item ids in columns 5 and 7 index itemNames and itemCounts directly, so each must
        // name an existing row.
        enemyStats[5][0] = 20;
        enemyStats[5][1] = 7;
        enemyStats[5][2] = 7;
        enemyStats[5][3] = 7;
        enemyStats[5][4] = 12;
        enemyStats[5][5] = 3;
        enemyStats[5][6] = 250;
        enemyStats[5][7] = 0;
        enemyStats[5][8] = 350;
        enemyStats[5][9] = 2;
        enemyStats[5][10] = 120;
        enemyStats[6][0] = 12;
        enemyStats[6][1] = 8;
        enemyStats[6][2] = 7;
        enemyStats[6][3] = 5;
        enemyStats[6][4] = 15;
        enemyStats[6][5] = 6;
        enemyStats[6][6] = 15;
        enemyStats[6][7] = 3;
        enemyStats[6][8] = 400;
        enemyStats[6][9] = 2;
        enemyStats[6][10] = 124;
        enemyStats[7][0] = 65;
        enemyStats[7][1] = 75;
        enemyStats[7][2] = 39;
        enemyStats[7][3] = 30;
        enemyStats[7][4] = 30;
        enemyStats[7][5] = 7;
        enemyStats[7][6] = 15;
        enemyStats[7][7] = 0;
        enemyStats[7][8] = 450;
        enemyStats[7][9] = 2;
        enemyStats[7][10] = 300;
        enemyStats[8][0] = 30;
        enemyStats[8][1] = 25;
        enemyStats[8][2] = 16;
        enemyStats[8][3] = 14;
        enemyStats[8][4] = 19;
        enemyStats[8][5] = 7;
        enemyStats[8][6] = 20;
        enemyStats[8][7] = 1;
        enemyStats[8][8] = 400;
        enemyStats[8][9] = 3;
        enemyStats[8][10] = 126;
        enemyStats[9][0] = 32;
        enemyStats[9][1] = 30;
        enemyStats[9][2] = 16;
        enemyStats[9][3] = 18;
        enemyStats[9][4] = 22;
        enemyStats[9][5] = 8;
        enemyStats[9][6] = 15;
        enemyStats[9][7] = 1;
        enemyStats[9][8] = 300;
        enemyStats[9][9] = 3;
        enemyStats[9][10] = 130;
        enemyStats[10][0] = 300;
        enemyStats[10][1] = 100;
        enemyStats[10][2] = 50;
        enemyStats[10][3] = 7;
        enemyStats[10][4] = 300;
        enemyStats[10][5] = 2;
        enemyStats[10][6] = 350;
        enemyStats[10][7] = 4;
        enemyStats[10][8] = 350;
        enemyStats[10][9] = 5;
        enemyStats[10][10] = 128;
        enemyStats[11][0] = 90;
        enemyStats[11][1] = 70;
        enemyStats[11][2] = 30;
        enemyStats[11][3] = 25;
        enemyStats[11][4] = 28;
        enemyStats[11][5] = 9;
        enemyStats[11][6] = 15;
        enemyStats[11][7] = 2;
        enemyStats[11][8] = 300;
        enemyStats[11][9] = 4;
        enemyStats[11][10] = 134;
        enemyStats[12][0] = 65;
        enemyStats[12][1] = 45;
        enemyStats[12][2] = 36;
        enemyStats[12][3] = 35;
        enemyStats[12][4] = 9;
        enemyStats[12][5] = 1;
        enemyStats[12][6] = 350;
        enemyStats[12][7] = 4;
        enemyStats[12][8] = 350;
        enemyStats[12][9] = 4;
        enemyStats[12][10] = 140;
        enemyStats[13][0] = 90;
        enemyStats[13][1] = 55;
        enemyStats[13][2] = 42;
        enemyStats[13][3] = 38;
        enemyStats[13][4] = 10;
        enemyStats[13][7] = 3;
        enemyStats[13][8] = 400;
        enemyStats[13][5] = 10;
        enemyStats[13][6] = 15;
        enemyStats[13][9] = 4;
        enemyStats[13][10] = 100;
        enemyStats[14][0] = 100;
        enemyStats[14][1] = 66;
        enemyStats[14][2] = 50;
        enemyStats[14][3] = 45;
        enemyStats[14][4] = 11;
        enemyStats[14][5] = 18;
        enemyStats[14][6] = 20;
        enemyStats[14][7] = 2;
        enemyStats[14][8] = 400;
        enemyStats[14][9] = 5;
        enemyStats[14][10] = 100;
        enemyStats[15][0] = 120;
        enemyStats[15][1] = 78;
        enemyStats[15][2] = 55;
        enemyStats[15][3] = 48;
        enemyStats[15][4] = 12;
        enemyStats[15][5] = 18;
        enemyStats[15][7] = 38;
        enemyStats[15][8] = 500;
        enemyStats[15][5] = 12;
        enemyStats[15][6] = 15;
        enemyStats[15][9] = 5;
        enemyStats[15][10] = 100;
        enemyStats[16][0] = 130;
        enemyStats[16][1] = 88;
        enemyStats[16][2] = 66;
        enemyStats[16][3] = 55;
        enemyStats[16][4] = 13;
        enemyStats[16][5] = 39;
        enemyStats[16][6] = 250;
        enemyStats[16][7] = 4;
        enemyStats[16][8] = 300;
        enemyStats[16][9] = 6;
        enemyStats[16][10] = 100;
        enemyStats[17][0] = 150;
        enemyStats[17][1] = 98;
        enemyStats[17][2] = 72;
        enemyStats[17][3] = 58;
        enemyStats[17][4] = 14;
        enemyStats[17][5] = 3;
        enemyStats[17][6] = 300;
        enemyStats[17][7] = 5;
        enemyStats[17][8] = 400;
        enemyStats[17][9] = 6;
        enemyStats[17][10] = 100;
        enemyStats[18][0] = 180;
        enemyStats[18][1] = 106;
        enemyStats[18][2] = 76;
        enemyStats[18][3] = 62;
        enemyStats[18][4] = 15;
        enemyStats[18][5] = 3;
        enemyStats[18][6] = 350;
        enemyStats[18][7] = 11;
        enemyStats[18][8] = 15;
        enemyStats[18][9] = 7;
        enemyStats[18][10] = 100;
        enemyStats[19][0] = 200;
        enemyStats[19][1] = 110;
        enemyStats[19][2] = 80;
        enemyStats[19][3] = 70;
        enemyStats[19][4] = 16;
        enemyStats[19][5] = 3;
        enemyStats[19][6] = 400;
        enemyStats[19][7] = 4;
        enemyStats[19][8] = 400;
        enemyStats[19][9] = 7;
        enemyStats[19][10] = 100;
        enemyStats[20][0] = 210;
        enemyStats[20][1] = 135;
        enemyStats[20][2] = 95;
        enemyStats[20][3] = 79;
        enemyStats[20][4] = 17;
        enemyStats[20][5] = 24;
        enemyStats[20][6] = 30;
        enemyStats[20][7] = 3;
        enemyStats[20][8] = 400;
        enemyStats[20][9] = 8;
        enemyStats[20][10] = 100;
        enemyStats[21][0] = 220;
        enemyStats[21][1] = 155;
        enemyStats[21][2] = 108;
        enemyStats[21][3] = 89;
        enemyStats[21][4] = 18;
        enemyStats[21][5] = 3;
        enemyStats[21][6] = 400;
        enemyStats[21][7] = 5;
        enemyStats[21][8] = 200;
        enemyStats[21][9] = 10;
        enemyStats[21][10] = 100;
        enemyStats[22][0] = 250;
        enemyStats[22][1] = 188;
        enemyStats[22][2] = 138;
        enemyStats[22][3] = 100;
        enemyStats[22][4] = 20;
        enemyStats[22][5] = 23;
        enemyStats[22][6] = 40;
        enemyStats[22][7] = 3;
        enemyStats[22][8] = 300;
        enemyStats[22][9] = 12;
        enemyStats[22][10] = 100;
        enemyStats[23][0] = 1500;
        enemyStats[23][1] = 220;
        enemyStats[23][2] = 150;
        enemyStats[23][3] = 120;
        enemyStats[23][4] = 30;
        enemyStats[23][5] = 3;
        enemyStats[23][6] = 100;
        enemyStats[23][7] = 5;
        enemyStats[23][8] = 800;
        enemyStats[23][9] = 10;
        enemyStats[23][10] = 100;
        // The last entry has 9999 stamina and 1000 experience. Both drop chances are 0, and
        // rollChance(0) never passes, so it drops nothing.
        enemyStats[24][0] = 9999;
        enemyStats[24][1] = 350;
        enemyStats[24][2] = 200;
        enemyStats[24][3] = 130;
        enemyStats[24][4] = 1000;
        enemyStats[24][5] = 0;
        enemyStats[24][6] = 0;
        enemyStats[24][7] = 0;
        enemyStats[24][8] = 0;
        enemyStats[24][9] = 15;
        enemyStats[24][10] = 100;

        //Init EXP levels: each step grows by 20% of the previous step
		expTable[0] = 16;
		// scratch and rowIndex are fields reused as loop scratch. After this method they hold
		// leftovers from the loop.
		scratch = expTable[0];

		// Worked numbers: step 16 becomes 16 + 32 / 10 = 19, giving expTable[1] = 35; then 19 + 38
		// / 10 = 22 gives expTable[2] = 57. Integer division rounds each 20% step down, and the
		// largest entry stays far below the int limit.
		for (rowIndex = 1; rowIndex < 50; rowIndex++) {
			scratch = scratch + ((scratch * 2) / 10);
			expTable[rowIndex] = expTable[(rowIndex - 1)] + scratch;
		}
	}

	/**
	 * Resets new-game state: three 32-column unit rows, the experience points, every item count and the
	 * first 200 flag bytes. Calling it again discards any progress held in these arrays. It only
	 * writes cells that initClassData does not, so the two can run in either order.
	 */
	private void initStatTables() {
		// unitStats columns past 9: 10 to 15 are what each level adds to columns 4 to 9, 20 to 22
		// are the worn item ids of the three slots, 23 to 25 mark skills 1 to 3 as learned, 26 to
		// 28 are their energy costs and 29 to 31 their power.
		unitStats[0][0] = 1;
		unitStats[0][1] = 1;
		unitStats[0][2] = 30;
		unitStats[0][3] = 30;
		unitStats[0][4] = 30;
		unitStats[0][5] = 30;
		unitStats[0][6] = 5;
		unitStats[0][7] = 5;
		unitStats[0][8] = 5;
		unitStats[0][9] = 5;
		unitStats[0][10] = 4;
		unitStats[0][11] = 3;
		unitStats[0][12] = 4;
		unitStats[0][13] = 3;
		unitStats[0][14] = 2;
		unitStats[0][15] = 2;
		unitStats[0][16] = 0;
		unitStats[0][17] = 0;
		unitStats[0][18] = 0;
		unitStats[0][19] = 0;
		unitStats[0][20] = 0;
		unitStats[0][21] = 0;
		unitStats[0][22] = 0;
		// Only the first skill starts learned. settleBattle sets column 24 at level 5 and column
		// 25 at level 14.
		unitStats[0][23] = 1;
		unitStats[0][24] = 0;
		unitStats[0][25] = 0;
		unitStats[0][26] = 6;
		unitStats[0][27] = 10;
		unitStats[0][28] = 18;
		unitStats[0][29] = 25;
		unitStats[0][30] = 40;
		unitStats[0][31] = 60;
		// Members 1 and 2 start with column 0 at 0, so the menus and battles skip them until
		// something sets it to 1.
		unitStats[1][0] = 0;
		unitStats[1][1] = 1;
		unitStats[1][2] = 20;
		unitStats[1][3] = 30;
		unitStats[1][4] = 20;
		unitStats[1][5] = 30;
		unitStats[1][6] = 3;
		unitStats[1][7] = 5;
		unitStats[1][8] = 3;
		unitStats[1][9] = 3;
		unitStats[1][10] = 3;
		unitStats[1][11] = 4;
		unitStats[1][12] = 2;
		unitStats[1][13] = 2;
		unitStats[1][14] = 2;
		unitStats[1][15] = 2;
		unitStats[1][16] = 0;
		unitStats[1][17] = 0;
		unitStats[1][18] = 0;
		unitStats[1][19] = 0;
		unitStats[1][20] = 0;
		unitStats[1][21] = 0;
		unitStats[1][22] = 0;
		unitStats[1][23] = 1;
		unitStats[1][24] = 0;
		unitStats[1][25] = 0;
		unitStats[1][26] = 4;
		unitStats[1][27] = 8;
		unitStats[1][28] = 10;
		unitStats[1][29] = 15;
		unitStats[1][30] = 18;
		unitStats[1][31] = 22;
		unitStats[2][0] = 0;
		unitStats[2][1] = 1;
		unitStats[2][2] = 25;
		unitStats[2][3] = 30;
		unitStats[2][4] = 25;
		unitStats[2][5] = 30;
		unitStats[2][6] = 4;
		unitStats[2][7] = 5;
		unitStats[2][8] = 4;
		unitStats[2][9] = 4;
		unitStats[2][10] = 3;
		unitStats[2][11] = 3;
		unitStats[2][12] = 3;
		unitStats[2][13] = 3;
		unitStats[2][14] = 3;
		unitStats[2][15] = 3;
		unitStats[2][16] = 0;
		unitStats[2][17] = 0;
		unitStats[2][18] = 0;
		unitStats[2][19] = 0;
		unitStats[2][20] = 0;
		unitStats[2][21] = 0;
		unitStats[2][22] = 0;
		unitStats[2][23] = 1;
		unitStats[2][24] = 0;
		unitStats[2][25] = 0;
		unitStats[2][26] = 5;
		unitStats[2][27] = 9;
		unitStats[2][28] = 16;
		unitStats[2][29] = 30;
		unitStats[2][30] = 50;
		unitStats[2][31] = 75;
		// Only the first three experience entries are cleared.
		heroExp[0] = 0;
		heroExp[1] = 0;
		heroExp[2] = 0;
		// Clear item counts; items past index 45 get a default second value of 1
		for (rowIndex = 0; rowIndex < itemCounts.length; rowIndex++) {
			itemCounts[rowIndex][0] = 0;
			if (rowIndex > 45)
				itemCounts[rowIndex][1] = 1;
		}
		// Row 45 always counts 1 so the equip list can show it.
		itemCounts[45][0] = 1;
		// Clears all 200 flags, the full length of flagBytes.
		for (rowIndex = 0; rowIndex < 200; rowIndex++)
			flagBytes[rowIndex] = 0;
		// Starting inventory
		itemCounts[0][0] = 20;
		itemCounts[3][0] = 10;
		itemCounts[12][0] = 1;
		itemCounts[13][0] = 1;
		itemCounts[16][0] = 1;
		itemCounts[19][0] = 2;
		itemCounts[24][0] = 3;
	}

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
        // lines and column count wrapped lines and the position within the current line while
        // earlier pages are skipped.
        int lines = 0;
        int column = 0;
        int end;
        // Skip the pages before textPage: each page is 8 lines, so the loop stops with end at the
        // first character of page textPage, or at the text's end if the text has fewer pages. For
        // example, textPage 1 stops once 8 lines are counted.
        for (end = 0; end < text.length() && lines / 8 < textPage; end++) {
            if (text.charAt(end) == '&') {
                column = 0;
            }
            // Example: ten plain characters close a line, and a newline closes one early. An '&'
            // first sets column to 0, so the count starts again from that character.
            if (++column >= 10 || text.charAt(end) == '\n') {
                lines++;
                column = 0;
            }
        }
        // When end reaches the text's length, the requested page does not exist. textPage steps
        // back one and nothing is drawn this frame, so the next frame draws the last page.
        if (end < text.length()) {
            // Draws up to 8 lines of 10 characters starting at end, at x 7 and y 4, 18 px per
            // line.
            drawWrappedText(g, text, 7, 4, end, 8, 10);
        } else {
            textPage--;
        }
        // -7 leaves and resets the page. The confirm keys and down turn forward only while text
        // remains, and up turns back.
        switch (keyCode) {
            case -7:
                keyCode = 8888;
                textPage = 0;
                return 1;
            case -6:
            case -5:
            case -2:
            case KEY_NUM5:
                if (end < text.length()) {
                    textPage++;
                }
                break;
            case -1:
                if (textPage > 0) {
                    textPage--;
                }
                break;
            default:
                break;
        }
        keyCode = 8888;
        // storyText gets its own labels. The about text hides the forward label from page 1 on,
        // and any other text hides it from page 3 on.
        if (text == storyText) {
            drawSoftKeys(g, "\u7ffb\u9875", "\u8df3\u8fc7");
        } else {
            if (text == aboutText) {
                if (textPage >= 1) {
                    drawSoftKeys(g, "", "\u8fd4\u56de");
                } else {
                    drawSoftKeys(g, "\u7ffb\u9875", "\u8fd4\u56de");
                }
            } else if (textPage >= 3) {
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
        // Minus binds tighter than the shift, so x is (button width - label width) / 2 + 1. A
        // 40-px button with a 24-px label puts the label at x 9.
        g.drawString(left, (buttonImage.getWidth() - menuFont.stringWidth(left) >> 1) + 1, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        // The right label mirrors this from the right edge with a RIGHT anchor.
        g.drawString(right, screenWidth - (buttonImage.getWidth() - menuFont.stringWidth(right) >> 1) + 1, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the screen for the current {@link #subState} and handles its keys:
     * 0 the map (right soft key opens the party status, left soft key the
     * menu), 1 the party status, 2 the menu over the map, 3 and 4 the opening
     * curtain with the quest name, 5 a paged text, 9 the sound setting.
     */
    private void drawMapScreen(Graphics g) {
        switch (subState) {
            case SUB_STATE_MAIN:
                // Walking and the soft keys are handled only while no dialog or script is active;
                // the map is still drawn underneath either way.
                if (!this.messageShown && !this.scriptRunning) {
                    playMusic();
                    updatePlayer();
                    // Soft keys open screens only while the walker stands still, never in
                    // mid-step.
                    if (actionFlag == ACTION_MOVE) {
                        switch (keyCode) {
                            case -7:
                                // The status screen opens on the party list with member 0
                                // selected.
                                subState = SUB_STATE_STATUS;
                                statusPage = 0;
                                keyCode = 8888;
                                activeUnit = 0;
                                break;
                            case -6:
                                stopMusic();
                                // The in-game menu draws over the map each frame.
                                subState = SUB_STATE_MENU;
                                statusPage = 0;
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
                drawStatusPages(g);
                break;
            case SUB_STATE_MENU:
                drawWorld(g);
                drawGameMenu(g);
                break;
            case SUB_STATE_QUEST_INIT:
                // Clear to black for one frame, then start the curtain with curtainFrame 0. drawBox
                // then draws the quest name over the black.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The curtain state starts on the next frame at frame 0.
                subState = SUB_STATE_CURTAIN;
                curtainFrame = 0;
                break;
            case SUB_STATE_CURTAIN:
                if (curtainFrame == 0) {
                    // The curtain's first frame runs the real load that the earlier loadLevel call
                    // scheduled, so the map exists before drawWorld reads it.
                    loadLevel(stageIndex);
                }
                drawWorld(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                // Two black halves slide apart over ten frames.
                g.fillRect(0 - screenWidth / 20 * curtainFrame, 0, screenWidth >> 1, screenHeight);
                g.fillRect((screenWidth >> 1) + screenWidth / 20 * curtainFrame, 0, screenWidth >> 1, screenHeight);
                // With width 176 each half moves 8 px a frame. At curtainFrame 9 each half still
                // covers 16 px at its edge, and then the map state takes over.
                curtainFrame++;
                if (curtainFrame >= 10) {
                    subState = SUB_STATE_MAIN;
                }
                break;
            case SUB_STATE_INTRO:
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
        // The quest name box is drawn in both curtain states, over the black fill or over the
        // sliding halves.
        if (subState == SUB_STATE_QUEST_INIT || subState == SUB_STATE_CURTAIN) {
            drawBox(g, (screenWidth >> 1) - 56, 73, 109, 30, 0x5F5037, true);
            drawBox(g, (screenWidth >> 1) - 54, 75, 105, 26, 0xD6D6B3, true);
            g.setColor(0);
            // stageIndex is 1-based here: stageIndex 1 shows questNames[0].
            g.drawString(questNames[stageIndex - 1], screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * In-game menu of six entries: up and down move the cursor, the left soft
     * key or 5 picks the entry (1 saves, 2 loads, 3 opens the paged text,
     * 4 the sound setting), the right soft key returns to the map. After a
     * successful save a notice stays for a few frames.
     */
    private void drawGameMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xD6D6B3);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Each row is the font height plus 3 px.
        final int itemHeight = menuFont.getHeight() + 3;
        // The list is centred from gameMenuTexts.length, while the loop always draws 6 entries. The
        // labels array must hold at least 6.
        int baselineY = (screenHeight - gameMenuTexts.length * itemHeight) >> 1;
        for (rowIndex = 0; rowIndex < 6; rowIndex++) {
            g.setColor(0);
            if (rowIndex == gameMenuIndex) {
                // The cursor sits 18 px left of the centred label and is clipped to one 18-px
                // frame; the selected label is then drawn red.
                g.setClip((screenWidth - menuFont.stringWidth(gameMenuTexts[rowIndex]) >> 1) - 18, baselineY + rowIndex * itemHeight, 18, 18);
                g.drawImage(cursorImage, (screenWidth - menuFont.stringWidth(gameMenuTexts[rowIndex]) >> 1) - 18, baselineY + rowIndex * itemHeight, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xFF0000);
            }
            g.drawString(gameMenuTexts[rowIndex], (screenWidth - menuFont.stringWidth(gameMenuTexts[rowIndex])) >> 1, baselineY +
                    rowIndex * itemHeight, Graphics.TOP | Graphics.LEFT);
        }
        // The notice stays for 3 menu frames, counted by savedNoticeFrames. Any frame without it resets
        // both the flag and the counter.
        if (savedNoticeShown && savedNoticeFrames < 3) {
            // The notice box covers the bottom strip, where the dialog box also goes.
            drawBox(g, 4, 155, 167, 47, 0x5F5037, true);
            drawBox(g, 7, 158, 161, 41, 0xD6D6B3, true);
            g.setColor(0);
            g.drawString("\u4fdd\u5b58\u6210\u529f", 17, 163, Graphics.TOP | Graphics.LEFT);
            savedNoticeFrames++;
        } else {
            savedNoticeShown = false;
            savedNoticeFrames = 0;
        }
        switch (keyCode) {
            case -7:
                subState = SUB_STATE_MAIN;
                break;
            case -6:
            case KEY_NUM5:
                switch (gameMenuIndex) {
                    case 0:
                        subState = SUB_STATE_MAIN;
                        break;
                    case 1:
                        // A successful save raises the notice. Returning early keeps the menu open
                        // with its cursor in place.
                        if (saveProgress()) {
                            savedNoticeShown = true;
                        }
                        keyCode = 8888;
                        return;
                    case 2:
                        // On success loadLevel has switched to the curtain; on failure a message
                        // shows over the menu.
                        loadProgress();
                        keyCode = 8888;
                        return;
                    case 3:
                        // The help text is shown through the map's paged-text state, which returns
                        // to this menu when closed.
                        subState = SUB_STATE_INTRO;
                        break;
                    case 4:
                        subState = SUB_STATE_SOUND;
                        break;
                    case 5:
                        // Going back to the title frees the map, the enemy picture and the events
                        // before switching state.
                        releaseResources();
                        stopMusic();
                        gameState = 1;
                        subState = SUB_STATE_MAIN;
                        break;
                    default:
                        keyCode = 8888;
                        return;
                }
                break;
            case -2:
                // Down wraps from 5 to 0, and up wraps from 0 to 5.
                gameMenuIndex = (byte) ((gameMenuIndex + 1) % 6);
                break;
            case -1:
                gameMenuIndex = gameMenuIndex == 0 ? (byte) 5 : (byte) (gameMenuIndex - 1);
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
        drawSoftKeys(g, "\u66f4\u6539", "\u8fd4\u56de");
        g.setColor(0);
        g.drawString("\u58f0\u97f3:", 76, 85, Graphics.TOP | Graphics.LEFT);
        // The label shows the current musicOn value.
        g.drawString(this.musicOn ? "\u5f00" : "\u5173 ", 124, 85, Graphics.TOP | Graphics.LEFT);
        switch (keyCode) {
            case -7:
                subState = SUB_STATE_MAIN;
                break;
            case -6:
                // Toggling musicOn only changes whether playMusic starts the player.
                this.musicOn = !this.musicOn;
                break;
            // Any other key returns before keyCode is reset, so that key stays pending.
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
        // tiles at the edges are covered. For example, offsetX 5 gives drawX -21. The cast to
        // byte keeps the value in the byte range.
        drawX = (byte) (-offsetX - 16);
        drawY = (byte) (-offsetY - 16);
        originX = drawX;
        originY = drawY;
        viewCol = (short) scrollCol;
        viewRow = (short) scrollRow;
        // Two extra columns and rows cover the margin tile on the left and the partial tile on the
        // right.
        viewEndCol = (short) (viewCol + viewCols + 2);
        viewEndRow = (short) (viewRow + viewRows + 2);
        drawMap(g);
        drawWalker(g);
    }

    /**
     * Draws the party status page selected by {@link #statusPage}.
     */
    private void drawStatusPages(Graphics g) {
        // statusPage 0 is the list, 1 the detail page, 2 equipment, 3 and 4 items, 5 skills.
        switch (statusPage) {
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
            case 4:
                drawItemPanel(g);
                break;
            case 5:
                drawSkillPanel(g);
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
        // Example: with only member 2 joined, right from 0 goes to 2 and right from 2 back to 0.
        // With neither other member joined, member 0 stays selected.
        switch (keyCode) {
            case -4:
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
        // Each member gets a 58-px band. Only members whose column 0 is 1 show a portrait, cursor
        // and numbers.
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            g.drawImage(bgMiddleImage, 0, rowY, Graphics.TOP | Graphics.LEFT);
            if (unitStats[rowIndex][0] == 1) {
                g.setClip(28, rowY + 12, 30, 30);
                switch (rowIndex) {
                    case 0:
                        // Portraits are 30 px wide in one strip. Drawn at x 28 the clip shows
                        // strip columns 0 to 29, at x -32 columns 60 to 89, and at x -2 columns 30
                        // to 59, so member 1 uses the third portrait and member 2 the second.
                        g.drawImage(portraitImage, 28, rowY + 12, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(portraitImage, -32, rowY + 12, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawImage(portraitImage, -2, rowY + 12, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (activeUnit == rowIndex) {
                    g.setClip(10, rowY + 12, 18, 18);
                    // The image starts 2 px below its clip, so the clip shows its top 16 rows.
                    g.drawImage(cursorImage, 10, rowY + 14, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                g.setColor(0);
                // Current over maximum stamina, then current over maximum energy.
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
            case KEY_NUM5:
                // Confirm opens the detail page of the selected member.
                statusPage = 1;
                break;
            // Down and up follow the same joined-member wrap as moveHeroSelection's right and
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
        g.drawImage(bgSmallImage, 38, 0, Graphics.TOP | Graphics.LEFT);
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            // Three buttons 49 px apart starting at x 21, with the cursor 18 px left of the
            // selected one.
            g.drawImage(buttonImage, 21 + rowIndex * 49, 153, Graphics.TOP | Graphics.LEFT);
            if (rowIndex == detailButton) {
                g.setClip(3 + rowIndex * 49, 153, 18, 18);
                g.drawImage(cursorImage, 3 + rowIndex * 49, 153, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        // Same strip layout in a clip at x 75: drawing at 75 shows portrait 0, at 15 portrait 2
        // and at 45 portrait 1.
        g.setClip(75, 3, 30, 30);
        switch (activeUnit) {
            case 0:
                g.drawImage(portraitImage, 75, 3, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(portraitImage, 15, 3, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(portraitImage, 45, 3, Graphics.TOP | Graphics.LEFT);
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
        // Experience is shown over expTable[level - 1], the total that triggers the next level;
        // level 1 shows a target of 16.
        g.drawString(new StringBuffer(String.valueOf(heroExp[activeUnit])).append("/").append(expTable[unitStats[activeUnit][1] - 1]).toString(), 132, 60, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(unitStats[activeUnit][6]), 132, 78, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(unitStats[activeUnit][7]), 132, 96, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(unitStats[activeUnit][8]), 132, 114, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(unitStats[activeUnit][9]), 132, 132, Graphics.TOP | Graphics.RIGHT);
        g.drawString("\u88c5\u5907", 26, 156, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u7269\u54c1", 75, 156, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u9b54\u6cd5", 124, 156, Graphics.TOP | Graphics.LEFT);
        // Left and right wrap the button cursor over 0 to 2. Confirm opens page 2, 3 or 5, and the
        // right soft key returns to the list.
        switch (keyCode) {
            case -4:
                switch (detailButton) {
                    case 0:
                        detailButton = 1;
                        break;
                    case 1:
                        detailButton = 2;
                        break;
                    case 2:
                        detailButton = 0;
                        break;
                }
                keyCode = 8888;
                return;
            case -3:
                switch (detailButton) {
                    case 0:
                        detailButton = 2;
                        break;
                    case 1:
                        detailButton = 0;
                        break;
                    case 2:
                        detailButton = 1;
                        break;
                }
                keyCode = 8888;
                return;
            case -6:
            case KEY_NUM5:
                switch (detailButton) {
                    case 0:
                        statusPage = 2;
                        break;
                    case 1:
                        statusPage = 3;
                        break;
                    case 2:
                        statusPage = 5;
                        break;
                }
                keyCode = 8888;
                return;
            case -7:
                statusPage = 0;
                break;
        }
        keyCode = 8888;
    }

    /**
     * Equipment screen. equipPhase 0 moves the cursor (equipSlot) over the three equip slots.
     * equipPhase 1 picks an owned equipment item for that slot, with equipRow as the cursor row
     * and equipScroll as the scroll offset.
     */
    private void drawEquipPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x574F2F);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawSoftKeys(g, "确定", "返回");
        g.drawImage(backgroundImage, 0, 16, Graphics.TOP | Graphics.LEFT);
        // Frame box with the slot panel above and the item list below.
        drawBox(g, 15, 34, 145, 137, 0x5F5037, true);
        drawBox(g, 17, 36, 141, 63, 0xD6D6B4, true);
        drawBox(g, 17, 101, 141, 68, 0xD6D6B4, true);
        g.drawImage(bgSmallImage, 38, 0, Graphics.TOP | Graphics.LEFT);
        // portraitImage is a strip of 30-px portraits and the fixed 30x30 clip shows one of them.
        // Drawing at x=74 shows pixels 0..29, x=44 shows 30..59 and x=14 shows 60..89.
        g.setClip(74, 3, 30, 30);
        switch (activeUnit) {
            case 0:
                g.drawImage(portraitImage, 74, 3, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(portraitImage, 14, 3, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(portraitImage, 44, 3, Graphics.TOP | Graphics.LEFT);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        // Upper box: one row per slot, 21 px apart, each with a different part of swordImage as
        // its icon.
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            g.setClip(17, 36 + 21 * rowIndex, 21, 21);
            switch (rowIndex) {
                case 0:
                    g.drawImage(swordImage, 17, 36 + 21 * rowIndex, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawImage(swordImage, -25, 36 + 21 * rowIndex + 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawImage(swordImage, -4, 36 + 21 * rowIndex + 2, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (rowIndex == equipSlot) {
                // The 18x18 clip limits drawing to the first cursor frame.
                g.setClip(1, 36 + 21 * rowIndex, 18, 18);
                g.drawImage(cursorImage, 1, 36 + 21 * rowIndex, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            // Slot contents come from unitStats columns 20 to 22; 0 or below means nothing is
            // worn.
            scratch = unitStats[activeUnit][20 + rowIndex];
            g.setColor(0);
            if (scratch <= 0) {
                g.drawString("无", 41, 36 + 21 * rowIndex + 3, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(itemNames[scratch][0], 41, 36 + 21 * rowIndex + 3, Graphics.TOP | Graphics.LEFT);
                g.drawString(itemNames[scratch][1], 96, 36 + 21 * rowIndex + 3, Graphics.TOP | Graphics.LEFT);
            }
        }

        int yPos = 108;
        // Lower box: up to three owned pieces in ids 12 to 45, starting equipScroll pieces in, 18
        // px apart.
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            g.setColor(0);
            scratch = findNthItem(equipScroll + rowIndex, 12, 45);
            if (scratch < 0) {
                break;
            }
            // Any id past 34 is drawn as row 45, and the list stops after it, so the list always
            // ends with entry 45.
            if (scratch > 34) {
                scratch = 45;
            }
            if (rowIndex == equipRow && equipPhase == 1) {
                g.setClip(4, yPos, 18, 18);
                g.drawImage(cursorImage, 4, yPos, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            g.drawString(itemNames[scratch][0], 22, yPos, Graphics.TOP | Graphics.LEFT);
            g.drawString(itemNames[scratch][1], 77, yPos, Graphics.TOP | Graphics.LEFT);
            if (scratch == 45) {
                break;
            }
            // The count is right-aligned at x=157.
            g.drawString(String.valueOf(itemCounts[scratch][0]), 157, yPos + 1, Graphics.TOP | Graphics.RIGHT);
            yPos += 18;
        }

        switch (keyCode) {
            case -7:
                // Leaving goes back to the detail page on the map or to the battle command menu,
                // and resets all of the panel's cursors.
                if (gameState == 2) {
                    statusPage = 1;
                } else if (gameState == 3) {
                    subState = 1;
                }
                equipSlot = 0;
                equipPhase = 0;
                equipScroll = 0;
                equipRow = 0;
                break;
            case -6:
            case KEY_NUM5:
                switch (equipPhase) {
                    case 0:
                        // The first confirm switches from the slot cursor to the item cursor.
                        equipPhase = 1;
                        break;
                    case 1:
                        String msg = heroNames[activeUnit];
                        scratch = unitStats[activeUnit][20 + equipSlot];
                        // Picking looks only in 12 to 34. The row after the last piece finds
                        // nothing and becomes 45, the same row the list draws as entry 45.
                        aliveCount = findNthItem(equipScroll + equipRow, 12, 34);
                        if (aliveCount < 0) {
                            aliveCount = 45;
                        }
                        // the chosen item does not fit the selected equipment slot
                        if (((aliveCount < 19 || aliveCount > 23) && aliveCount != 29 && aliveCount != 32 && aliveCount != 33 || equipSlot != 0)
                             && ((aliveCount < 12 || aliveCount > 18) && aliveCount != 28 && aliveCount != 31 || equipSlot != 1)
                             && ((aliveCount < 24 || aliveCount > 27) && aliveCount != 30 && aliveCount != 34 || equipSlot != 2)
                             && aliveCount != 45) {
                            // A rejected pick replaces the message, and both ids become -1 so the
                            // steps below neither take off nor put on anything.
                            msg = itemNames[aliveCount][0] + "不能装在此位置";
                            aliveCount = -1;
                            scratch = -1;
                        }
                        // A worn piece, id 12 or more, comes off first: its bonus is reversed, one
                        // goes back to the bag and the slot is cleared. Example: swapping weapon
                        // 14 for 15 removes 15 attack and 8 magic, then adds 40 attack and 21
                        // magic.
                        if (scratch >= 12) {
                            applyItemStats((byte) activeUnit, (byte) unitStats[activeUnit][20 + equipSlot], (byte) -1);
                            itemCounts[unitStats[activeUnit][20 + equipSlot]][0]++;
                            msg = msg + "卸下" + itemNames[unitStats[activeUnit][20 + equipSlot]][0] + "\n";
                            unitStats[activeUnit][20 + equipSlot] = 0;
                        }
                        // Then the chosen piece goes on: its bonus is added, one leaves the bag
                        // and the slot records the id.
                        if (aliveCount >= 12 && aliveCount != 45) {
                            applyItemStats((byte) activeUnit, (byte) aliveCount, (byte) 1);
                            itemCounts[aliveCount][0]--;
                            unitStats[activeUnit][20 + equipSlot] = (short) aliveCount;
                            msg = msg + "装备上" + itemNames[aliveCount][0];
                        }
                        // Choosing entry 45 with an empty slot produces no message at all.
                        if (scratch <= 0 && aliveCount == 45) {
                            msg = "";
                        }
                        if (msg.length() > 2) {
                            appendMessage(msg, -1);
                        }
                        // Every pick, accepted or not, returns the panel to the slot cursor at the
                        // top.
                        equipSlot = 0;
                        equipPhase = 0;
                        equipScroll = 0;
                        equipRow = 0;
                        break;
                }
                break;
            case -4:
            case -3:
                moveHeroSelection();
                break;
            case -2:
                switch (equipPhase) {
                    case 0:
                        if (equipSlot < 2) {
                            equipSlot++;
                        }
                        break;
                    case 1:
                        // Down moves from row 0 to row 1 when another piece exists; otherwise it
                        // scrolls while the current row still names a piece.
                        if (equipRow < 1 && findNthItem(equipScroll + equipRow + 1, 12, 34) >= 0) {
                            equipRow++;
                        } else if (findNthItem(equipScroll + equipRow, 12, 34) >= 0) {
                            equipScroll++;
                        }
                        break;
                }
                break;
            case -1:
                switch (equipPhase) {
                    case 0:
                        if (equipSlot > 0) {
                            equipSlot--;
                        }
                        break;
                    case 1:
                        if (equipRow > 0) {
                            equipRow--;
                        } else if (findNthItem(equipScroll - 1, 12, 34) >= 0) {
                            equipScroll--;
                        }
                        break;
                }
                break;
        }
        keyCode = 8888;
    }

    // adds (add = 1) or removes (add = -1) the stat bonuses of an equipment item
    private void applyItemStats(byte heroId, byte itemId, byte add) {
        // Worked example: item 14 with strength 15 and add 1 adds 15 to attack, then column 9
        // gains 15 / 2 + 1 = 8; add -1 reverses both.
        if (itemId >= 12 && itemId <= 18) {
            unitStats[heroId][6] = (short) (unitStats[heroId][6] + itemCounts[itemId][1] * add);
        }
        if (itemId >= 19 && itemId <= 23) {
            unitStats[heroId][7] = (short) (unitStats[heroId][7] + itemCounts[itemId][1] * add);
        }
        if (itemId >= 24 && itemId <= 27) {
            unitStats[heroId][8] = (short) (unitStats[heroId][8] + itemCounts[itemId][1] * add);
        }
        // statColumn is reused here as the index of a secondary stat, where -1 means none.
        statColumn = -1;
        switch (itemId) {
            case 16:
            case 17:
            case 18:
            case 23:
                statColumn = 8;
                break;
            case 25:
                statColumn = 7;
                break;
            case 13:
            case 14:
            case 15:
            case 22:
            case 26:
                statColumn = 9;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                // Items 28 to 31 scale with their level, kept at row 46 + id - 28. Item 29 at
                // level 2 with strength 3 adds 6 to column 7.
                unitStats[heroId][6 + itemId - 28] = (short) (unitStats[heroId][6 + itemId - 28] + itemCounts[itemId][1] * itemCounts[46 + itemId - 28][1] * add);
                break;
            case 32:
                // Item 32 adds strength times its level, kept at row 50, to maximum stamina.
                unitStats[heroId][4] = (short) (unitStats[heroId][4] + itemCounts[itemId][1] * itemCounts[46 + itemId - 28][1] * add);
                break;
        }
        if (statColumn >= 0) {
            unitStats[heroId][statColumn] = (short) (unitStats[heroId][statColumn] + (itemCounts[itemId][1] / 2 + 1) * add);
        }
    }

    /**
     * Item screen. Usable items 0..11 are listed first, then quest items 35..39. itemScroll is the
     * scroll offset and itemRow is the cursor row (0..3).
     */
    private void drawItemPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x574F2F);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawSoftKeys(g, "确定", "返回");
        g.drawImage(backgroundImage, 1, 12, Graphics.TOP | Graphics.LEFT);
        drawBox(g, 17, 38, 143, 126, 0x5F5037, true);
        drawBox(g, 19, 40, 139, 80, 0xD6D6B3, true);
        drawBox(g, 19, 122, 139, 40, 0xD6D6B3, true);
        g.drawImage(bgSmallImage, 38, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(74, 3, 30, 30);
        switch (activeUnit) {
            case 0:
                g.drawImage(portraitImage, 74, 3, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(portraitImage, 14, 3, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(portraitImage, 44, 3, Graphics.TOP | Graphics.LEFT);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        int yPos = 44;
        // List index itemScroll + rowIndex counts owned usable items 0 to 11 first and then
        // continues into owned quest items 35 to 39. With 3 usable items owned, index 4 is the
        // second owned quest item.
        for (rowIndex = 0; rowIndex < 4; rowIndex++) {
            scratch = findNthItem(itemScroll + rowIndex, 0, 11);
            if (scratch < 0) {
                scratch = itemScroll + rowIndex - countItems(0, 11);
                scratch = findNthItem(scratch, 35, 39);
                if (scratch < 0) {
                    break;
                }
            }
            g.setColor(0);
            // The selected item's description is wrapped into the lower box, two lines of 8
            // characters.
            if (rowIndex == itemRow) {
                if (scratch >= 35) {
                    drawWrappedText(g, "<任务物品>\n" + itemNames[scratch][1], 22, 124, 0, 2, 8);
                } else {
                    drawWrappedText(g, itemNames[scratch][1], 22, 124, 0, 2, 8);
                }
            }
            g.drawString(itemNames[scratch][0], 22, yPos, Graphics.TOP | Graphics.LEFT);
            // The owned count is right-aligned at x 152.
            g.drawString(String.valueOf(itemCounts[scratch][0]), 152, yPos, Graphics.TOP | Graphics.RIGHT);
            if (rowIndex == itemRow) {
                g.setClip(4, yPos, 18, 18);
                g.drawImage(cursorImage, 4, yPos, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            yPos += 18;
        }

        switch (keyCode) {
            case -7:
                if (gameState == 2) {
                    statusPage = 1;
                } else {
                    subState = 1;
                }
                itemScroll = 0;
                itemRow = 0;
                break;
            case -6:
            case KEY_NUM5:
                // Only usable items can be picked. A quest row finds nothing, and the method
                // returns with the key still pending.
                chosenItem = (byte) findNthItem(itemScroll + itemRow, 0, 11);
                if (chosenItem < 0) {
                    return;
                }
                // On the map the item applies to the selected member at once: the stat change, the
                // count drop and the message happen in that order.
                if (gameState == 2) {
                    useItem(chosenItem, (byte) activeUnit);
                    itemCounts[chosenItem][0]--;
                    appendMessage(heroNames[activeUnit] + "使用了一个" + itemNames[chosenItem][0], -1);
                } else {
                    subState = 4;
                    // When not in gameState 2, using the item is left to subState 4. The scroll
                    // resets here if this use takes the last one.
                    if (itemCounts[chosenItem][0] - 1 <= 0) {
                        itemScroll = 0;
                        itemRow = 0;
                    }
                }
                // When the last one is gone the list snaps back to the top.
                if (itemCounts[chosenItem][0] <= 0) {
                    itemScroll = 0;
                    itemRow = 0;
                }
                break;
            case -4:
            case -3:
                moveHeroSelection();
                break;
            case -2:
                // Down moves the cursor while the next usable item exists. Otherwise it scrolls if
                // a quest item follows; up mirrors this.
                if (itemRow < 3 && findNthItem(itemScroll + itemRow + 1, 0, 11) >= 0) {
                    itemRow++;
                } else if (findNthItem(itemScroll + itemRow + 1, 0, 11) < 0) {
                    scratch = itemScroll + itemRow + 1 - countItems(0, 11);
                    scratch = findNthItem(scratch, 35, 39);
                    if (scratch < 0) {
                        break;
                    }
                    itemScroll++;
                } else {
                    itemScroll++;
                }
                break;
            case -1:
                if (itemRow > 0) {
                    itemRow--;
                } else if (findNthItem(itemScroll - 1, 0, 11) < 0) {
                    scratch = itemScroll - 1 - countItems(0, 11);
                    scratch = findNthItem(scratch, 35, 39);
                    if (scratch < 0) {
                        break;
                    }
                    itemScroll--;
                } else {
                    itemScroll--;
                }
                break;
        }
        keyCode = 8888;
    }

    /**
     * Items 0 to 2 add to current stamina and 3 to 5 to current energy, both capped at their
     * maximum. Items 6 to 11 add to column itemId - 2: 6 raises maximum stamina, 7 maximum energy,
     * 8 attack, 9 defense, 10 agility, 11 magic.
     */
    private void useItem(byte itemId, byte heroId) {
        if (itemId >= 0 && itemId <= 2) {
            unitStats[heroId][2] = (short) (unitStats[heroId][2] + itemCounts[itemId][1]);
        }
        if (itemId >= 3 && itemId <= 5) {
            unitStats[heroId][3] = (short) (unitStats[heroId][3] + itemCounts[itemId][1]);
        }
        // The cap runs before any maximum is raised, so an item that raises a maximum leaves the
        // current value as it was.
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

    private void drawSkillPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x5F5037);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // On the map only the back label shows; in battle the confirm label appears too.
        if (gameState == 2) {
            drawSoftKeys(g, "", "返回");
        } else if (gameState == 3) {
            drawSoftKeys(g, "确定", "返回");
        }
        g.drawImage(backgroundImage, 1, 12, Graphics.TOP | Graphics.LEFT);
        drawBox(g, 17, 38, 143, 126, 0x5F5037, true);
        drawBox(g, 19, 40, 139, 58, 0xD6D6B3, true);
        drawBox(g, 19, 100, 139, 62, 0xD6D6B3, true);
        g.drawImage(bgSmallImage, 38, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(74, 3, 30, 30);
        switch (activeUnit) {
            case 0:
                g.drawImage(portraitImage, 74, 3, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(portraitImage, 14, 3, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(portraitImage, 44, 3, Graphics.TOP | Graphics.LEFT);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        int yPos = 43;
        // Only learned skills are drawn (column 23 + row above 0), each 18 px below the previous
        // learned one.
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            g.setColor(0);
            if (unitStats[activeUnit][23 + rowIndex] <= 0) {
                continue;
            }
            if (skillRow == rowIndex) {
                drawWrappedText(g, skillNames[activeUnit][(skillRow << 1) + 1], 26, 103, 0, 3, 8);
            }
            // Names sit at even indexes of skillNames.
            g.drawString(skillNames[activeUnit][rowIndex << 1], 26, yPos, Graphics.TOP | Graphics.LEFT);
            if (skillRow == rowIndex) {
                g.setClip(8, yPos, 18, 18);
                g.drawImage(cursorImage, 8, yPos, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            yPos += 18;
        }

        switch (keyCode) {
            case -7:
                // Leaving resets the cursor and returns to the detail page or the battle menu.
                skillRow = 0;
                if (gameState == 2) {
                    statusPage = 1;
                } else {
                    subState = 1;
                }
                break;
            case -6:
            case KEY_NUM5:
                chosenItem = (byte) (23 + skillRow);
                // In gameState 2 the screen is view-only, which matches the blank left soft key.
                if (gameState == 2 || unitStats[activeUnit][chosenItem] <= 0) {
                    return;
                }
                // Energy, column 3, must be at least the skill's cost in column 26 + skill row.
                if (unitStats[activeUnit][3] < unitStats[activeUnit][chosenItem + 3]) {
                    appendMessage("精力不足", -1);
                    keyCode = 8888;
                    return;
                }
                // In battle a usable skill moves to target choice, with chosenItem holding 23 +
                // skill row.
                subState = 4;
                skillRow = 0;
                break;
            case -4:
            case -3:
                moveHeroSelection();
                break;
            case -2:
                // Down stops at the first skill not yet learned.
                if (skillRow < 2 && unitStats[activeUnit][23 + skillRow + 1] > 0) {
                    skillRow++;
                }
                break;
            case -1:
                if (skillRow > 0) {
                    skillRow--;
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
        // Worked example: with counts above 0 only at 12, 13 and 16, n 0 gives 12, n 2 gives 16
        // and n 3 gives -1. A negative n returns -1 at once.
        for (subIndex = min; subIndex <= max; subIndex++) {
            if (count == n && itemCounts[subIndex][0] > 0) {
                return subIndex;
            }
            if (itemCounts[subIndex][0] > 0) {
                count++;
            }
        }
        return -1;
    }

    // number of owned items within [min, max]
    private int countItems(int min, int max) {
        // Used with findNthItem to turn a list index past the usable items into an index among
        // quest items.
        int count = 0;
        for (subIndex = min; subIndex <= max; subIndex++) {
            if (itemCounts[subIndex][0] > 0) {
                count++;
            }
        }
        return count;
    }

    private static void drawBox(Graphics g, int x, int y, int w, int h, int color, boolean border) {
        // The clip is reset first so a clip left by earlier drawing cannot cut the box.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        // Bordered boxes get a muted outline with 4-px light ticks at each corner; plain boxes get
        // a light outline. drawRect covers w + 1 by h + 1 pixels.
        if (border) {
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
     * Returns 2 or 3 for facing 1 and 2, 0 or 1 for facing 3 and 4, and -1 for any other
     * value.
     */
    private int scrollMode() {
        int result;
        // The result tells whether the view or the walker moves. 1 and 3 mean the scroll follows
        // the step, and 0 and 2 mean the view stays put while the walker's pixel offset is drawn.
        // drawMap, drawWalker and updatePlayer all call it, and its answer depends on the scroll
        // position at the time of the call.
        switch (facing) {
            case 1:
                if (viewEndRow <= mapHeight && (scrollRow >= 0 || playerRow - scrollRow >= cursorTileY + 1)) {
                    result = 3;
                } else {
                    result = 2;
                }
                break;
            case 2:
                if (scrollRow < 0 || playerRow - scrollRow > cursorTileY + 1) {
                    result = 2;
                } else {
                    result = 3;
                }
                break;
            case 3:
                if (scrollCol < 0 && playerCol - scrollCol < cursorTileX + 1 || viewEndCol > mapWidth) {
                    result = 0;
                } else {
                    result = 1;
                }
                break;
            case 4:
                if (scrollCol < 0 || playerCol - scrollCol > cursorTileX + 1) {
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

    private void drawMap(Graphics g) {
        // 初始化渲染坐标
        if (this.scrollMode() == 0) {
            originX = -16;
        }
        if (this.scrollMode()== 2) {
            originY = -16;
        }
        this.drawX = this.originX;
        this.drawY = this.originY;
        
        // 遍历地图格子进行渲染
        for (this.cellY = this.viewRow; this.cellY < this.viewEndRow; this.cellY++) {
            // Row by row, left to right, each cell draws into its own 16 by 16 clip.
            for (this.cellX = this.viewCol; this.cellX < this.viewEndCol; this.cellX++) {
                // 设置裁剪区域并渲染背景
                g.setClip(this.drawX, this.drawY, 16, 16);
                
                if (this.cellX >= 0 && this.cellY >= 0 && this.cellX < this.mapWidth && this.cellY < this.mapHeight) {
                    // 绘制背景层
                    this.tileRow = this.groundMap[this.cellX][this.cellY] / this.tilesPerRow;
                    this.tileCol = this.groundMap[this.cellX][this.cellY] - this.tileRow * this.tilesPerRow;
                    
                    // 绘制背景图块或填充黑色
                    if (this.groundMap[this.cellX][this.cellY] >= 0) {
                        g.drawImage(this.tileImage, this.drawX - (this.tileCol << 4),
                                      this.drawY - (this.tileRow << 4), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(0x000000);
                        g.fillRect(this.drawX, this.drawY, 16, 16);
                    }
                    
                    // 绘制地图层
                    if (this.layerMap[this.cellX][this.cellY] >= 0 && (this.cellTypeMap[this.cellX][this.cellY] != 2)) {
                        this.tileRow = this.layerMap[this.cellX][this.cellY] / this.tilesPerRow;
                        this.tileCol = this.layerMap[this.cellX][this.cellY] - this.tileRow * this.tilesPerRow;
                        g.drawImage(this.npcImage, this.drawX - (this.tileCol << 4), this.drawY - (this.tileRow << 4),
                                      Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // 超出地图边界，填充黑色
                    g.setColor(0x000000);
                    g.fillRect(this.drawX, this.drawY, 16, 16);
                }
                
                // Each cell moves 16 px right, and each new row starts back at the origin 16 px
                // lower.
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
        // actionFlag 2 means a step is playing.
        if (actionFlag == 2) {
            // 动作进行中 - 更新角色位置
            stepFrame++;
            // A step lasts four frames of 4 pixels each, 16 pixels in all, which is one tile.
            // facing 1 is down, 2 up, 3 right, 4 left.
            switch (facing) {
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
            // is crossed. Until then playerCol and playerRow name the starting cell, and the
            // offsets carry the partial move.
            if (stepFrame >= 4) {
                // 动作完成,更新角色所在格子
                stepFrame = 0;
                // The step is over. The walker is standing again, so the input block below can
                // start the next step in this same frame.
                actionFlag = ACTION_MOVE;
                offsetX = 0;
                switch (facing) {
                    case 1:
                        // scrollRow follows vertical steps only when scrollMode() is 3;
                        // scrollCol follows horizontal steps only when it is 1.
                        if (scrollMode() == 3) {
                            scrollRow++;
                        }
                        playerRow++;
                        offsetY = 0;
                        break;
                    case 2:
                        if (scrollMode() == 3) {
                            scrollRow--;
                        }
                        playerRow--;
                        offsetY = 0;
                        break;
                    case 3:
                        if (scrollMode() == 1) {
                            scrollCol++;
                        }
                        playerCol++;
                        offsetX = 0;
                        break;
                    case 4:
                        if (scrollMode() == 1) {
                            scrollCol--;
                        }
                        playerCol--;
                        offsetX = 0;
                        break;
                }
                
                // 查找新位置的事件
                eventIndex = findEvent(playerCol, playerRow, 1);
                if (eventIndex != -1) {
                    this.events[eventIndex].update(this, null);
                } else if (rollChance(encounterChance)) {
                    // 随机遇敌
                    aliveCount = Math.abs(random.nextInt())
                            % ((stageIndex == 2 || stageIndex == 3) ? 2 : 3) + 1;
                    // aliveCount is 1–2 guards on stageIndex 2 or 3, otherwise 1–3. resetBattle
                    // sets noEscape to true, so clearing it has to come after that call.
                    resetBattle();
                    noEscape = false;
                    // The guards go one by one into the free enemy rows.
                    for (this.rowIndex = 0; this.rowIndex < aliveCount; this.rowIndex++) {
                        // encounterEnemyCount must be between 1 and 5: zero divides by zero, and anything
                        // above 5 reads past encounterEnemies.
                        scratch = Math.abs(random.nextInt()) % encounterEnemyCount;
                        addEnemy(encounterEnemies[scratch]);
                    }
                    // The screen is now the battle, so the method returns without reading input.
                    startBattle();
                    return;
                }
            }
        }
        
        // Input is read only between steps. A direction key turns the character even when the
        // target cell is blocked; the step starts only when isPassable allows it.
        if (stepFrame == 0) {
            // 等待输入 - 处理方向键
            switch (keyCode) {
                // Direction keys stay in keyCode until keyReleased clears them, so holding a key
                // walks cell after cell.
                case -1: // KEY_UP
                    if (isPassable(playerCol, playerRow - 1)) {
                        actionFlag = 2;
                        offsetY = 0;
                    }
                    facing = 2;
                    break;
                case -2: // KEY_DOWN
                    if (isPassable(playerCol, playerRow + 1)) {
                        actionFlag = 2;
                        offsetY = 0;
                    }
                    facing = 1;
                    break;
                case -3: // KEY_LEFT
                    if (isPassable(playerCol - 1, playerRow)) {
                        actionFlag = 2;
                        offsetX = 0;
                    }
                    facing = 4;
                    break;
                case -4: // KEY_RIGHT
                    if (isPassable(playerCol + 1, playerRow)) {
                        actionFlag = 2;
                        offsetX = 0;
                    }
                    facing = 3;
                    break;
                case KEY_NUM5: // 5键
                    // 5 looks at the cell in front of the walker and fires a trigger 0 event
                    // there.
                    short checkX = playerCol, checkY = playerRow;
                    switch (facing) {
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
                    eventIndex = findEvent(checkX, checkY, 0);
                    if (eventIndex != -1) {
                        this.events[eventIndex].update(this, null);
                    }
                    // Only the 5 key is consumed here.
                    keyCode = 8888;
                    break;
            }
        }
    }

    /**
     * 重置战斗数据
     * 清空行动队列和所有敌人属性
     */
    public final void resetBattle() {
        // Starting a battle bars escape and clears escaped. The loops assume actionQueue holds 6
        // entries, heroCommands 3×2 and enemySlots 3×6.
        noEscape = true;
        escaped = false;
        for (this.rowIndex = 0; this.rowIndex < 6; this.rowIndex++) {
            actionQueue[this.rowIndex] = 0;
        }
        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
            for (this.subIndex = 0; this.subIndex < 2; this.subIndex++) {
                heroCommands[this.rowIndex][this.subIndex] = 0;
            }
        }
        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
            for (this.subIndex = 0; this.subIndex < 6; this.subIndex++) {
                enemySlots[this.rowIndex][this.subIndex] = 0;
            }
        }
    }

    /**
     * 添加敌人槽位
     * 在战斗数组中初始化新敌人
     */
    public final void addEnemy(int id) {
        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
            // A row counts as free while its column 0 is below 3. If all three rows are taken, the
            // id is dropped. Columns 1–4 receive enemyStats[id][0..3], and column 5 keeps the
            // value resetBattle left.
            if (enemySlots[this.rowIndex][0] < 3) {
                enemySlots[this.rowIndex][0] = (short) id;
                for (this.subIndex = 1; this.subIndex < 5; this.subIndex++) {
                    enemySlots[this.rowIndex][this.subIndex] = enemyStats[id][this.subIndex - 1];
                }
                return;
            }
        }
    }

    /**
     * 排序行动队列
     * @param index 开始排序的位置，为0时重新收集队列
     */
    private void sortActionQueue(int index) {
        // Index 0 rebuilds the queue from living units only. Party members count when unitStats
        // column 0 is above 0, guards when enemySlots column 1 is above 0, so there are at most
        // six entries.
        if (index == 0) {
            // 收集角色单位
            for (this.rowIndex = 0, this.subIndex = 0; this.rowIndex < 3; this.rowIndex++) {
                // Party rows enter in row order, then enemies as 10 + row.
                if (unitStats[this.rowIndex][0] > 0) {
                    actionQueue[this.subIndex++] = (byte) this.rowIndex;
                }
            }
            // 收集守卫单位
            for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
                if (enemySlots[this.rowIndex][1] > 0) {
                    actionQueue[this.subIndex++] = (byte) (this.rowIndex + 10);
                }
            }
            // actionCount is the number of entries collected, 0 to 6.
            actionCount = (byte) this.subIndex;
        }

        // Every pair from index on is compared, and the two are swapped whenever the unit at
        // subIndex is slower than the one at rowIndex. This leaves the queue in descending speed:
        // speeds 3, 1, 2 end as 3, 2, 1, so the fastest acts first. Entries before index stay
        // where they are.
        for (this.rowIndex = index; this.rowIndex < actionCount; this.rowIndex++) {
            for (this.subIndex = index; this.subIndex < actionCount; this.subIndex++) {
                // 比较排序值
                int speed1 = actionQueue[this.rowIndex] < 3
                        ? unitStats[actionQueue[this.rowIndex]][8]
                        : enemySlots[actionQueue[this.rowIndex] - 10][4];
                int speed2 = actionQueue[this.subIndex] < 3
                        ? unitStats[actionQueue[this.subIndex]][8]
                        : enemySlots[actionQueue[this.subIndex] - 10][4];
                if (speed2 < speed1) {
                    // 交换位置
                    byte tmp = actionQueue[this.rowIndex];
                    actionQueue[this.rowIndex] = actionQueue[this.subIndex];
                    actionQueue[this.subIndex] = tmp;
                }
            }
        }
    }

    /**
     * 开始战斗
     * 初始化战斗相关数据
     */
    public final void startBattle() {
        // The queue must be built before activeUnit indexes it. subState 0 with slideFrame 0 starts
        // the slide-in.
        sortActionQueue(0);
        activeUnit = 0;
        gameState = 3;
        subState = 0;
        slideFrame = 0;
    }

    private void drawBattle(Graphics g) {
        // bobFrame cycles through 0–5.
        bobFrame = (bobFrame + 1) % 6;
        // Battle subStates: 0 slide-in, 1 command menu, 2 items, 3 skills, 4 target choice, 5 turn
        // playback, 6 settlement, 7 result, 8 equipment, 9 sound, 99 game menu.
        switch (subState) {
            case 99:
                drawGameMenu(g);
                break;
            case 9:
                drawSoundSettings(g);
                break;
            case 2:
                drawBattleItems(g);
                break;
            case 3:
                drawBattleSkills(g);
                break;

            case 4:
                drawTargetSelect(g);
                break;

            case 5:
                runTurn(g);
                break;

            case 6:
                settleBattle();
                break;


            case 7:
                drawBattleResult(g);

                break;

            case 8:
                drawEquipPanel(g);
                break;

            case 0:
                // 战斗场景从下方滑入
                if (slideFrame <= 8) {
                    // Keys are dropped during the slide.
                    keyCode = 8888;
                    g.setColor(0x000000);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The translate moves everything drawn afterward; slideFrame 0 draws the scene
                    // 128 px low.
                    g.translate(0, (8 - slideFrame) * 16);
                    drawScene(g);
                    
                    slideFrame++;
                } else {
                    // evaluateBattleRound runs once, when the slide ends.
                    evaluateBattleRound((byte) -1, (byte) -1, (byte) 0);
                    subState = 1;
                }
                break;
            

            case 1:
                // Music starts once the command menu shows.
                playMusic();
                drawScene(g);
                break;
        }
    }

    private boolean rollEscape() {
        // Level 10 gives 420, so the escape works when a draw of 0 to 999 is at most 420, a little
        // over 42 percent.
        int rate = 400 + unitStats[activeUnit][1] * 2;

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
        drawBattleBackground(g);

        // 逃跑失败提示
        if (noEscape && !escaped && frameCounter <= 5) {
            drawEscapeFailed(g);
        }

        // 绘制角色立绘
        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
            // Living party members are drawn with a yellow ring under the active one; enemies with
            // stamina left are drawn plain.
            if (unitStats[this.rowIndex][0] > 0) {
                drawUnit(g, positions[this.rowIndex][0], positions[this.rowIndex][1], this.rowIndex, 0, 0,
                        this.rowIndex == activeUnit ? 1 : 0);
            }
        }

        // 绘制敌人立绘
        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
            if (enemySlots[this.rowIndex][1] > 0) {
                drawUnit(g, positions[this.rowIndex + 3][0], positions[this.rowIndex + 3][1], enemySlots[this.rowIndex][0], 0, 0,
                        0);
            }
        }

        // 绘制面板
        drawStatusBox(g);

        // While noEscape is set, battleMenuNoEscape replaces battleMenu.
        drawMenu(g, !noEscape ? battleMenu : battleMenuNoEscape);

        // 处理按键输入
        switch (keyCode) {
            // The left soft key opens the game menu as battle subState 99 and stops the music.
            case -6:
                subState = 99;
                prepareMainMenu();
                break;
            case -1:
                // The selection wraps over 0–4 when unit 1 or 2 has column 0 equal to 1 and the
                // escape is not barred. It wraps over 0–3 in the two mixed cases, and over 0–2
                // when it is barred without such a unit.
                battleSel--;
                if (unitStats[1][0] == 1 || unitStats[2][0] == 1) {
                    if (!noEscape) {
                        if (battleSel < 0) {
                            battleSel = 4;
                        }
                    } else {
                        if (battleSel < 0) {
                            battleSel = 3;
                        }
                    }
                } else {
                    if (!noEscape) {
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
                    if (!noEscape) {
                        if (battleSel > 4) {
                            battleSel = 0;
                        }
                    } else {
                        if (battleSel > 3) {
                            battleSel = 0;
                        }
                    }
                } else {
                    if (!noEscape) {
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
            case KEY_NUM5:
                // While noEscape is set, entry 3 is 重置 and runs the reset case.
                switch (noEscape && battleSel == 3 ? 4 : battleSel) {
                    // Attack starts the cursor on the first living enemy, or on 10 when none is
                    // found.
                    case 0:
                        subState = 4;
                        chosenCommand = 0;
                        cursor = 10;
                        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
                            if (enemySlots[this.rowIndex][1] > 0) {
                                cursor = (byte) (this.rowIndex + 10);
                                break;
                            }
                        }
                        break;
                    // Item opens the item panel with the cursor on the first joined member, ready
                    // for the target choice that follows.
                    case 1:
                        subState = 2;
                        chosenCommand = 1;
                        cursor = 0;
                        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
                            if (unitStats[this.rowIndex][0] > 0) {
                                cursor = (byte) this.rowIndex;
                                break;
                            }
                        }
                        break;
                    // Skill opens the skill panel with the cursor on the first living enemy.
                    case 2:
                        subState = 3;
                        chosenCommand = 2;
                        cursor = 10;
                        for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
                            if (enemySlots[this.rowIndex][1] > 0) {
                                cursor = (byte) (this.rowIndex + 10);
                                break;
                            }
                        }
                        break;
                    case 3:
                        // 逃走
                        noEscape = true;
                        // On success, escaped is set and subState 0 replays the slide with gameState
                        // 2. On failure, subState stays 1 and the zeroed frameCounter shows the
                        // failure message.
                        if (rollEscape()) {
                            escaped = true;
                            gameState = 2;
                            subState = 0;
                            frameCounter = 0;
                        } else {
                            escaped = false;
                            frameCounter = 0;
                            subState = 1;
                        }
                        // The menu cursor returns to the top after any escape attempt.
                        battleSel = 0;
                        break;
                    case 4:
                        // scratch keeps the previous activeUnit. The active unit steps back to
                        // the nearest earlier party member whose columns 0 and 2 are both above 0.
                        // Unit 2 tries 1 before 0, and unit 0 never moves.
                        scratch = activeUnit;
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
                        // Only when the unit actually changed and its heroCommands column 1 names an
                        // item (0 to 19) does the matching itemCounts column 0 go up by one.
                        if (scratch != activeUnit) {
                            if (heroCommands[activeUnit][1] >= 0 && heroCommands[activeUnit][1] < 20) {
                                itemCounts[heroCommands[activeUnit][1]][0]++;
                            }
                        }
                        break;
                }
                break;
            default:
                break;
        }


        // Every key is consumed, handled or not.
        keyCode = 8888;
    }

    private void drawBattleItems(Graphics g) {
        drawItemPanel(g);
    }

    private void drawBattleSkills(Graphics g) {
        drawSkillPanel(g);
    }

    /**
     * Draws the field with selection rings and reads the keys. Ring 1 marks the active member,
     * ring 3 the party cursor for items, and ring 2 the enemy cursor for attacks and skills;
     * confirming stores the choice through evaluateBattleRound.
     */
    private void drawTargetSelect(Graphics graphics) {
        this.drawBattleBackground(graphics);
        this.drawStatusBox(graphics);
        this.rowIndex = 0;
        while (this.rowIndex < 3) {
            if (this.unitStats[this.rowIndex][0] > 0) {
                switch (this.chosenCommand) {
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
            // Enemies are drawn only when a type is set and stamina remains.
            if (this.enemySlots[this.rowIndex][0] > 0 && this.enemySlots[this.rowIndex][1] > 0) {
                switch (this.chosenCommand) {
                    case 0:
                    case 2: {
                        this.drawUnit(graphics, this.positions[this.rowIndex + 3][0], this.positions[this.rowIndex + 3][1], this.enemySlots[this.rowIndex][0], 0, 0, this.rowIndex == this.cursor - 10 ? 2 : 0);
                        break;
                    }
                    case 1: {
                        this.drawUnit(graphics, this.positions[this.rowIndex + 3][0], this.positions[this.rowIndex + 3][1], this.enemySlots[this.rowIndex][0], 0, 0, 0);
                    }
                }
            }
            ++this.rowIndex;
        }
        // soft keys and the 5 key confirm or leave, up and down move the cursor
        switch (this.keyCode) {
            // The right soft key returns to the command menu.
            case -7: {
                this.subState = 1;
                break;
            }
            case KEY_NUM5:
            case -6: {
                switch (this.chosenCommand) {
                    case 0: {
                        // Phase 0 passes -1 as the item, and phases 1 and 2 pass chosenItem.
                        // scratch only carries the item here.
                        this.scratch = -1;
                        break;
                    }
                    case 1: 
                    case 2: {
                        this.scratch = this.chosenItem;
                    }
                }
                // evaluateBattleRound records the command for activeUnit and moves on to the next
                // member or to playback.
                this.evaluateBattleRound((byte)this.activeUnit, (byte)this.scratch, this.cursor);
                break;
            }
            case -1: {
                // Up and down move only within the cursor's own side and skip absent rows. The
                // party side checks column 0 and the enemy side checks column 1.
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
                        if (this.enemySlots[0][1] > 0) {
                            --this.cursor;
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (this.enemySlots[1][1] > 0) {
                            --this.cursor;
                            break;
                        }
                        if (this.enemySlots[0][1] > 0) {
                            this.cursor = (byte)(this.cursor - 2);
                        }
                    }
                }
                break;
            }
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
                        if (this.enemySlots[1][1] > 0) {
                            ++this.cursor;
                            break;
                        }
                        if (this.enemySlots[2][1] > 0) {
                            this.cursor = (byte)(this.cursor + 2);
                        }
                        break;
                    }
                    case 11: {
                        if (this.enemySlots[2][1] > 0) {
                            ++this.cursor;
                        }
                    }
                }
            }
        }
        this.keyCode = 8888;
    }

    private void runTurn(Graphics graphics) {
        // All queued units have acted, so the round ends. The result is checked, and subState 0,
        // with slideFrame already past 8, starts the next round's command choice.
        if (this.actionIndex >= this.actionCount) {
            this.keyCode = 8888;
            this.actionIndex = 0;
            this.subState = 0;
            this.activeUnit = 0;
            this.battleResult = this.checkBattleResult();
            if (this.battleResult == 1 || this.battleResult == 2) {
                this.subState = 6;
                return;
            }
            // Member 0 wearing item 33 in column 20 regains strength times level (row 51) at the
            // end of each round, capped at maximum stamina.
            if (this.unitStats[0][20] == 33) {
                this.unitStats[0][2] += this.itemCounts[33][1] * this.itemCounts[51][1];
                if (this.unitStats[0][2] > this.unitStats[0][4]) {
                    this.unitStats[0][2] = this.unitStats[0][4];
                }
            }
            return;
        }
        // The acting entry: 0 to 2 for a party row, or 10 to 12 for an enemy row.
        this.scratch = this.actionQueue[this.actionIndex];
        if (this.scratch < 3) {
            this.subIndex = this.heroCommands[this.scratch][0] - 10;
            // A fallen member, or one just raised into state 2, loses this turn; state 2 goes back
            // to 1.
            if (this.unitStats[this.scratch][2] <= 0 || this.unitStats[this.scratch][0] == 2) {
                this.unitStats[this.scratch][0] = 1;
                ++this.actionIndex;
                return;
            }
            // For a member, heroCommands column 0 holds the target as 10 + enemy row. subIndex is
            // therefore negative when the target is a party row, and only enemy targets are
            // checked here.
            if (this.defeatPending == 0 && this.subIndex >= 0) {
                // the chosen enemy is gone: retarget the first one still standing
                if (this.enemySlots[this.subIndex][1] <= 0) {
                    // Retargets to the first living enemy row and stores the new target.
                    this.rowIndex = 0;
                    this.subIndex = -1;
                    while (this.rowIndex < 3) {
                        if (this.enemySlots[this.rowIndex][1] > 0) {
                            this.subIndex = this.rowIndex;
                            this.heroCommands[this.scratch][0] = (byte)(this.subIndex + 10);
                            break;
                        }
                        ++this.rowIndex;
                    }
                }
                // With no enemy left, the member's turn is dropped.
                if (this.subIndex == -1) {
                    this.actionFrame = 0;
                    ++this.actionIndex;
                    return;
                }
            }
        } else {
            this.subIndex = -1;
            // An enemy whose column 1 is at or below zero skips its turn unless a defeat is being
            // shown.
            if (this.defeatPending == 0 && this.enemySlots[this.scratch - 10][1] <= 0) {
                ++this.actionIndex;
                return;
            }
        }
        // Background pass: every unit except the actor and its target, which the animation draws
        // itself.
        this.drawBattleBackground(graphics);
        this.drawStatusBox(graphics);
        this.rowIndex = 0;
        while (this.rowIndex < 3) {
            if (this.unitStats[this.rowIndex][0] > 0 && this.scratch != this.rowIndex && this.selectedTarget != this.rowIndex) {
                this.drawUnit(graphics, this.positions[this.rowIndex][0], this.positions[this.rowIndex][1], this.rowIndex, 0, 0, 0);
            }
            ++this.rowIndex;
        }
        this.rowIndex = 0;
        while (this.rowIndex < 3) {
            if (this.enemySlots[this.rowIndex][1] > 0 && this.rowIndex != this.subIndex && this.scratch - 10 != this.rowIndex) {
                this.drawUnit(graphics, this.positions[this.rowIndex + 3][0], this.positions[this.rowIndex + 3][1], this.enemySlots[this.rowIndex][0], 0, 0, 0);
            }
            ++this.rowIndex;
        }
        // A pending defeat hands the whole action to drawDefeat. The target is the member's enemy
        // row, or else the party row the enemy chose.
        if (this.defeatPending == 1) {
            this.drawDefeat(this.scratch, this.subIndex == -1 ? this.selectedTarget : this.subIndex, graphics);
            return;
        }
        if (this.scratch < 3) {
            // Every frame of an action adds one to actionFrame before the branch that matches the
            // command runs.
            ++this.actionFrame;
            // Column 1 of heroCommands picks the action: -1 is a plain attack, 0..19 an item, and 23
            // and up a skill.
            if (this.heroCommands[this.scratch][1] == -1) {
                switch (this.actionFrame) {
                    case 1: {
                        // Attack damage is attack minus the enemy's defense, at least 1: attack 12
                        // against defense 7 gives 5.
                        this.damage = (short)(this.unitStats[this.scratch][6] - this.enemySlots[this.subIndex][3]);
                        if (this.damage <= 0) {
                            this.damage = 1;
                        }
                        // activeUnit follows the actor so the status box shows its numbers.
                        this.activeUnit = (short)this.scratch;
                        this.drawUnit(graphics, this.positions[this.subIndex + 3][0], this.positions[this.subIndex + 3][1], this.enemySlots[this.subIndex][0], 0, 0, 0);
                        // Frame 1: the attacker stands 20 px right of the enemy in pose 1.
                        this.drawUnit(graphics, this.positions[this.subIndex + 3][0] + 20, this.positions[this.subIndex + 3][1], this.scratch, 1, 0, 0);
                        break;
                    }
                    case 2: {
                        // Frame 2: the enemy is pushed 7 px left and the damage appears above it.
                        // Frames 3 and 4 raise the number 4 px a frame with the attacker back in
                        // place.
                        this.drawUnit(graphics, this.positions[this.subIndex + 3][0] - 7, this.positions[this.subIndex + 3][1], this.enemySlots[this.subIndex][0], 0, 0, 0);
                        this.drawUnit(graphics, this.positions[this.subIndex + 3][0] + 20, this.positions[this.subIndex + 3][1], this.scratch, 1, 0, 0);
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(this.damage), this.positions[this.subIndex + 3][0] + 8, this.positions[this.subIndex + 3][1] - 28, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 3: {
                        this.drawUnit(graphics, this.positions[this.subIndex + 3][0], this.positions[this.subIndex + 3][1], this.enemySlots[this.subIndex][0], 0, 0, 0);
                        this.drawUnit(graphics, this.positions[this.scratch][0], this.positions[this.scratch][1], this.scratch, 0, 0, 0);
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(this.damage), this.positions[this.subIndex + 3][0] + 8, this.positions[this.subIndex + 3][1] - 32, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 4: {
                        this.drawUnit(graphics, this.positions[this.subIndex + 3][0], this.positions[this.subIndex + 3][1], this.enemySlots[this.subIndex][0], 0, 0, 0);
                        this.drawUnit(graphics, this.positions[this.scratch][0], this.positions[this.scratch][1], this.scratch, 0, 0, 0);
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(this.damage), this.positions[this.subIndex + 3][0] + 8, this.positions[this.subIndex + 3][1] - 36, Graphics.TOP | Graphics.LEFT);
                        // Frame 4 applies the hit.
                        this.processAction(this.scratch, this.subIndex, -1);
                    }
                }
            }
            // Item use: the member casts in pose 2, a white spark blinks every second frame, and
            // halo effects descend over the target for seven frames.
            if (this.heroCommands[this.scratch][1] >= 0 && this.heroCommands[this.scratch][1] <= 19) {
                this.drawUnit(graphics, this.positions[this.scratch][0], this.positions[this.scratch][1], this.scratch, 2, 0, 0);
                if (this.actionFrame % 2 == 0) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillArc(this.positions[this.scratch][0] - 8, this.positions[this.scratch][1] - 20, 8, 8, 0, 360);
                }
                switch (this.actionFrame) {
                    case 1: {
                        // The amount shown is the item's column 1. heroCommands column 0 is used
                        // directly as a positions row here.
                        this.damage = this.itemCounts[this.heroCommands[this.scratch][1]][1];
                        this.drawEffect(graphics, 1, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        break;
                    }
                    case 2: {
                        this.drawEffect(graphics, 1, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        this.drawEffect(graphics, 2, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        break;
                    }
                    case 3: {
                        this.drawEffect(graphics, 1, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        this.drawEffect(graphics, 2, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        this.drawEffect(graphics, 3, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        break;
                    }
                    case 4: {
                        this.drawEffect(graphics, 2, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        this.drawEffect(graphics, 3, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        this.drawEffect(graphics, 4, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        break;
                    }
                    case 5: {
                        this.drawEffect(graphics, 3, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        this.drawEffect(graphics, 4, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        this.drawEffect(graphics, 5, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        break;
                    }
                    case 6: {
                        this.drawEffect(graphics, 4, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        this.drawEffect(graphics, 5, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                        break;
                    }
                    case 7: {
                        this.drawEffect(graphics, 5, this.positions[this.heroCommands[this.scratch][0]][0] - 7 + 4, this.positions[this.heroCommands[this.scratch][0]][1] + 8, 0);
                    }
                }
                if (this.actionFrame > 4) {
                    graphics.setColor(0xFF00FF);
                    // This reads as (actionFrame - 4) << 1, because shift binds looser than minus.
                    // The number sits 36 px up on frame 5 and rises 2 px a frame to 40 on frame 7,
                    // the frame the item is applied.
                    graphics.drawString(String.valueOf(this.damage), this.positions[this.heroCommands[this.scratch][0]][0] + 8, this.positions[this.heroCommands[this.scratch][0]][1] - 34 - (this.actionFrame - 4 << 1), Graphics.TOP | Graphics.LEFT);
                    if (this.actionFrame >= 7) {
                        // Applied from frame 7 on; processAction resets actionFrame, so it runs
                        // once.
                        this.processAction(this.scratch, this.heroCommands[this.scratch][0], this.heroCommands[this.scratch][1]);
                    }
                }
            }
            if (this.heroCommands[this.scratch][1] >= 23) {
                if (this.actionFrame == 1) {
                    // Skill damage is power (columns 29 to 31) times magic / 20, less half the
                    // enemy's defense, at least 4. Power 40 with magic 10 gives 20, and a defense
                    // of 14 takes off 7, leaving 13.
                    this.damage = (short)(this.unitStats[this.scratch][this.heroCommands[this.scratch][1] + 6] * this.unitStats[this.scratch][9] / 20);
                    this.damage -= (short)(this.enemySlots[this.subIndex][3] >> 1);
                    if (this.damage < 4) {
                        this.damage = 4;
                    }
                }
                this.drawUnit(graphics, this.positions[this.scratch][0], this.positions[this.scratch][1], this.scratch, 2, 0, 0);
                // A spark blinks on odd frames.
                if ((this.scratch == 0 || this.scratch == 1 || this.scratch == 2) && this.actionFrame % 2 == 1) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillArc(this.positions[this.scratch][0] - 8, this.positions[this.scratch][1] - 20, 8, 8, 0, 360);
                }
                // number of frames the skill animation lasts
                switch (this.scratch) {
                    // Member 0 always uses 4 frames. Members 1 and 2 use 5, 8 or 11 for skills 1
                    // to 3, matching the 5, 8 and 11 frames drawEffect plays for types 1 to 3.
                    case 0: {
                        this.rowIndex = 4;
                        break;
                    }
                    case 1: {
                        if (this.heroCommands[this.scratch][1] - 23 + 1 == 1) {
                            this.rowIndex = 5;
                            break;
                        }
                        if (this.heroCommands[this.scratch][1] - 23 + 1 == 2) {
                            this.rowIndex = 8;
                            break;
                        }
                        if (this.heroCommands[this.scratch][1] - 23 + 1 != 3) break;
                        this.rowIndex = 11;
                        break;
                    }
                    case 2: {
                        if (this.heroCommands[this.scratch][1] - 23 + 1 == 1) {
                            this.rowIndex = 5;
                            break;
                        }
                        if (this.heroCommands[this.scratch][1] - 23 + 1 == 2) {
                            this.rowIndex = 8;
                            break;
                        }
                        if (this.heroCommands[this.scratch][1] - 23 + 1 != 3) break;
                        this.rowIndex = 11;
                    }
                }
                // The enemy jolts 7 px left on every fourth frame of the animation.
                int n = this.actionFrame <= this.rowIndex && this.actionFrame % 4 == 0 ? -7 : 0;
                this.drawUnit(graphics, this.positions[this.subIndex + 3][0] + n, this.positions[this.subIndex + 3][1], this.enemySlots[this.subIndex][0], 0, 0, 0);
                // From the last animation frame on, the number rises 2 px a frame.
                if (this.actionFrame >= this.rowIndex) {
                    graphics.setColor(0xFF0000);
                    graphics.drawString(String.valueOf(this.damage), this.positions[this.subIndex + 3][0] + 10, this.positions[this.subIndex + 3][1] - 32 - (this.actionFrame - (this.rowIndex - 1) << 1), Graphics.TOP | Graphics.LEFT);
                }
                if (this.actionFrame <= this.rowIndex) {
                    if (this.scratch == 0 && this.actionFrame < this.rowIndex) {
                        // Member 0's projectile: cellX and cellY are the per-frame steps from a
                        // point 25 px left of the actor to the target, spread over the animation
                        // length. From (121, 73) to (15, 71) over 4 frames, x steps (121 - 25 -
                        // 15) / 4 = 20, and the y step of 0 is forced to 1.
                        this.cellX = (short)((this.positions[this.scratch][0] - 25 - this.positions[this.subIndex + 3][0]) / this.rowIndex);
                        this.cellY = (short)((this.positions[this.scratch][1] - this.positions[this.subIndex + 3][1]) / this.rowIndex);
                        this.cellX = this.cellX == 0 ? (short)(this.cellX + 1) : this.cellX;
                        this.cellY = this.cellY == 0 ? (short)(this.cellY + 1) : this.cellY;
                        this.drawEffect(graphics, this.heroCommands[this.scratch][1] - 23 + 1, this.positions[this.scratch][0] - this.actionFrame * this.cellX - 25, this.positions[this.scratch][1] - this.actionFrame * this.cellY, 1);
                    }
                    // Members 1 and 2 play their sprite effect over the target instead.
                    if (this.scratch == 1) {
                        this.drawEffect(graphics, this.heroCommands[this.scratch][1] - 23 + 1, this.positions[this.subIndex + 3][0], this.positions[this.subIndex + 3][1], 3);
                    }
                    if (this.scratch == 2) {
                        this.drawEffect(graphics, this.heroCommands[this.scratch][1] - 23 + 1, this.positions[this.subIndex + 3][0], this.positions[this.subIndex + 3][1], 4);
                    }
                }
                // Keeps the number on screen for two frames past the animation. processAction runs
                // once actionFrame reaches length + 2.
                if (this.actionFrame < this.rowIndex + 2) {
                    return;
                }
                this.processAction(this.scratch, this.subIndex, this.heroCommands[this.scratch][1]);
            }
        } else {
            // Enemy entries in the queue are 10 + enemy row, so from here scratch is the row.
            this.scratch -= 10;
            ++this.actionFrame;
            switch (this.actionFrame) {
                case 1: {
                    // pick a random living party member as the enemy's target
                    this.rowIndex = 0;
                    // Counts members that have joined and still have stamina.
                    this.aliveCount = 0;
                    while (this.rowIndex < 3) {
                        if (this.unitStats[this.rowIndex][0] > 0 && this.unitStats[this.rowIndex][2] > 0) {
                            ++this.aliveCount;
                        }
                        this.rowIndex = this.rowIndex + 1;
                    }
                    // With nobody left to hit, the enemy's turn is dropped.
                    if (this.aliveCount == 0) {
                        this.selectedTarget = -1;
                        this.actionFrame = 0;
                        ++this.actionIndex;
                        return;
                    }
                    this.rowIndex = 0;
                    this.aliveCount = Math.abs(random.nextInt()) % this.aliveCount;
                    this.selectedTarget = -1;
                    // Walks the rows until the chosen count is reached, and rowIndex - 1 is then
                    // the row. With living rows 0 and 2 and a draw of 1, the walk ends with
                    // rowIndex 3, so row 2 is the target.
                    while (this.selectedTarget < this.aliveCount) {
                        if (this.unitStats[this.rowIndex][0] > 0 && this.unitStats[this.rowIndex][2] > 0) {
                            this.selectedTarget++;
                        }
                        this.rowIndex = this.rowIndex + 1;
                    }
                    this.selectedTarget = (byte)(this.rowIndex - 1);
                    // Enemy column 2 less the member's column 7, never below the floor in
                    // enemyStats column 9 for that enemy's type.
                    this.damage = (short)(this.enemySlots[this.scratch][2] - this.unitStats[this.selectedTarget][7]);
                    if (this.damage <= this.enemyStats[this.enemySlots[this.scratch][0]][9]) {
                        this.damage = this.enemyStats[this.enemySlots[this.scratch][0]][9];
                    }
                    // The status box switches to the target so its stamina is visible as it drops.
                    this.activeUnit = (short)this.selectedTarget;
                    this.drawUnit(graphics, this.positions[this.selectedTarget][0], this.positions[this.selectedTarget][1], this.selectedTarget, 0, 0, 0);
                    // Frame 1: the enemy attacks from 30 px left of the member.
                    this.drawUnit(graphics, this.positions[this.selectedTarget][0] - 30, this.positions[this.selectedTarget][1], this.enemySlots[this.scratch][0], 1, 0, 0);
                    break;
                }
                case 2: {
                    // Frame 2: the member is pushed 7 px right and the damage appears. Frames 3
                    // and 4 raise the number 4 px a frame.
                    this.drawUnit(graphics, this.positions[this.selectedTarget][0] + 7, this.positions[this.selectedTarget][1], this.selectedTarget, 0, 0, 0);
                    this.drawUnit(graphics, this.positions[this.selectedTarget][0] - 30, this.positions[this.selectedTarget][1], this.enemySlots[this.scratch][0], 1, 0, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString(String.valueOf(this.damage), this.positions[this.selectedTarget][0] + 9, this.positions[this.selectedTarget][1] - 30, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 3: {
                    this.drawUnit(graphics, this.positions[this.selectedTarget][0], this.positions[this.selectedTarget][1], this.selectedTarget, 0, 0, 0);
                    this.drawUnit(graphics, this.positions[this.scratch + 3][0], this.positions[this.scratch + 3][1], this.enemySlots[this.scratch][0], 0, 0, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString(String.valueOf(this.damage), this.positions[this.selectedTarget][0] + 9, this.positions[this.selectedTarget][1] - 34, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 4: {
                    this.drawUnit(graphics, this.positions[this.selectedTarget][0], this.positions[this.selectedTarget][1], this.selectedTarget, 0, 0, 0);
                    this.drawUnit(graphics, this.positions[this.scratch + 3][0], this.positions[this.scratch + 3][1], this.enemySlots[this.scratch][0], 0, 0, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString(String.valueOf(this.damage), this.positions[this.selectedTarget][0] + 9, this.positions[this.selectedTarget][1] - 38, Graphics.TOP | Graphics.LEFT);
                    // Frame 4 applies the damage to the party row, with command -2.
                    this.processAction(this.scratch, this.selectedTarget, -2);
                }
            }
        }
    }
    
    private void processAction(int actor, int target, int command) {
        // command below -1 applies damage to party row target; in every other case target is an
        // enemy row of enemySlots.
        if (command < -1) {
            // With stamina still above 0, a roll on column 10 of the enemy type in enemySlots row
            // target decides whether actionIndex advances. When the roll passes, actionIndex
            // stays, so the same queue entry plays again; type 3 has 120, about 12 percent.
            unitStats[target][2] -= damage;
            if (unitStats[target][2] > 0) {
                if (!rollChance(enemyStats[enemySlots[target][0]][10])) {
                    actionIndex++;
                }
                selectedTarget = -1;
            } else {
                // Stamina at or below 0 is pinned to 0 and the defeat animation starts.
                unitStats[target][2] = 0;
                defeatPending = 1;
            }
        } else {
            if (command == -1) {
                enemySlots[target][1] -= damage;
            }
            if (command > 22) {
                // Skills by actor. Member 0 deals plain damage. Member 1's skills 23, 24 and 25
                // lower the enemy's speed, defense and attack (never below 0) instead of its
                // stamina. Member 2 deals damage and, for 24 and 25, heals a quarter of it.
                switch (actor) {
                    case 0:
                        enemySlots[target][1] -= damage;
                        break;
                    case 1:
                        switch (command) {
                            case 23:
                                enemySlots[target][4] -= damage;
                                if (enemySlots[target][4] < 0) {
                                    enemySlots[target][4] = 0;
                                }
                                // After a speed drop, the entries not yet played are sorted again.
                                sortActionQueue(actionIndex + 1);
                                break;
                            case 24:
                                enemySlots[target][3] -= damage;
                                if (enemySlots[target][3] < 0) {
                                    enemySlots[target][3] = 0;
                                }
                                break;
                            case 25:
                                enemySlots[target][2] -= damage;
                                if (enemySlots[target][2] < 0) {
                                    enemySlots[target][2] = 0;
                                }
                        }
                        break;
                    case 2:
                        if (command > 23) {
                            // When the blow would overkill, the heal is a quarter of the stamina
                            // that was left: 20 damage heals 5, but with only 8 stamina left it
                            // heals 2.
                            if (enemySlots[target][1] - damage >= 0) {
                                unitStats[actor][2] += (damage >> 2);
                            } else {
                                unitStats[actor][2] += (enemySlots[target][1] >> 2);
                            }
                            if (unitStats[actor][2] > unitStats[actor][4]) {
                                unitStats[actor][2] = unitStats[actor][4];
                            }
                        }
                        enemySlots[target][1] -= damage;
                }
                // actor is the acting unit's row here, and command+3 picks the column taken off
                // column 3; every action with command above 22 pays this.
                unitStats[actor][3] -= unitStats[actor][command + 3];
            }
            // currentIndex records whether the target stood at 0 before useItem, so a unit
            // raised above 0 by the item gets state 2 in column 0.
            if (command >= 0 && command <= 19) {
                currentIndex = 0;
                if (unitStats[target][2] == 0) {
                    currentIndex = 1;
                }
                useItem((byte) command, (byte) target);
                if (unitStats[target][2] > 0 && currentIndex == 1) {
                    unitStats[target][0] = 2;
                }
            }
            // command 0 to 19 never ends the fight here; any other command that leaves the enemy at 0
            // or below pins it at 0 and sets defeatPending.
            if (enemySlots[target][1] <= 0 && (command < 0 || command > 19)) {
                enemySlots[target][1] = 0;
                defeatPending = 1;
            } else if (command == -1) {
                // After a plain attack the attacker may strike again. Column 22 holding item 27
                // gives 250 per 1000, and item 34 gives strength times level (row 52), capped at
                // 800. A passing roll keeps actionIndex on the same member.
                rowIndex = 0;
                if (unitStats[actor][22] == 27) {
                    rowIndex = 250;
                }
                if (unitStats[actor][22] == 34) {
                    rowIndex += itemCounts[52][1] * itemCounts[34][1];
                }
                if (rowIndex > 800) {
                    rowIndex = 800;
                }
                if (!rollChance(rowIndex)) {
                    actionIndex++;
                }
            } else {
                // Items and skills always end the turn.
                actionIndex++;
            }
        }
        // Resets the animation for the next queue entry.
        actionFrame = 0;
    }
    
    private String addItemExperience(int player, int statIndex, int value) {
        // statIndex is a slot column, 20 to 22, holding an item id of 28 or more; the item's
        // record is row 46 + id - 28.
        currentIndex = unitStats[player][statIndex];
        currentIndex -= 28;
        itemCounts[currentIndex + 46][0] += value;
        // Every 20 points raise the level by one and restart the count. settleBattle passes 3 per
        // win, so 7 wins reach 21 and level up, and the extra point is lost.
        if (itemCounts[currentIndex + 46][0] >= 20) {
            itemCounts[currentIndex + 46][1]++;
            itemCounts[currentIndex + 46][0] = 0;
            // statColumn is borrowed as the target column; -1 leaves the stats unchanged for codes
            // other than 28 to 32.
            statColumn = -1;
            switch (currentIndex + 28) {
                case 28:
                case 29:
                case 30:
                case 31:
                    statColumn = 6 + currentIndex;
                    break;
                case 32:
                    statColumn = 4;
                    break;
            }
            if (statColumn >= 0) {
                // The amount added is the item's own per-level value (its row, column 1), which
                // applyItemStats multiplies by the level when the item is worn or taken off.
                unitStats[player][statColumn] += itemCounts[currentIndex + 28][1];
            }
            // Returns a level-up line for the battle summary, or an empty string.
            return new StringBuffer(String.valueOf(itemNames[currentIndex + 28][0])).append("升级！").toString();
        }
        return "";
    }
    
    private void drawDefeat(int actor, int target, Graphics graphics) {
        // A member defeated an enemy. The target index becomes a position row by adding 3, and the
        // enemy is drawn only on frame 0, so it vanishes while the effect plays.
        if (actor < 3) {
            drawUnit(graphics, positions[actor][0], positions[actor][1], scratch, 0, 0, 0);
            target += 3;
            if (actionFrame == 0) {
                drawUnit(graphics, positions[target][0], positions[target][1], enemySlots[target - 3][0], 0, 0, 0);
            }
        } else {
            // Actors from 10 up are enemies: actor 11 draws enemy 1 at position row 4.
            drawUnit(graphics, positions[actor - 10 + 3][0], positions[actor - 10 + 3][1], enemySlots[actor - 10][0], 0, 0, 0);
            // An enemy felled a member. Ring -1 keeps the member's normal frame on frame 0 instead
            // of the fallen frame.
            if (actionFrame == 0) {
                drawUnit(graphics, positions[target][0], positions[target][1], target, 0, 0, -1);
            }
        }
        actionFrame++;
        // The blood effect rises over three frames, drawn 10 px below, then 20 and 40 px above the
        // target's position. The third frame ends the defeat and moves on to the next queue entry.
        switch (actionFrame) {
            case 1:
                drawEffect(graphics, 1, positions[target][0] + 7, positions[target][1] + 10, 2);
                break;
            case 2:
                drawEffect(graphics, 2, positions[target][0] + 7, positions[target][1] - 20, 2);
                break;
            case 3:
                drawEffect(graphics, 2, positions[target][0] + 7, positions[target][1] - 40, 2);
                defeatPending = 0;
                actionFrame = 0;
                actionIndex++;
                selectedTarget = -1;
                break;
        }
    }
    
    private void drawEffect(Graphics graphics, int type, int x, int y, int state) {
        // State 0 is the item halo. Types 1 to 5 are rings from high above (y - 39) down to y - 8,
        // shading from yellow to red; runTurn draws two or three neighbouring types per frame so
        // the halo moves down.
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
        // State 1 is member 0's projectile. Type n draws n stacked discs 8 px apart, after types 1
        // and 2 are first moved down by 8 and 4 px.
        if (state == 1) {
            switch (type) {
                case 1:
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
        // State 2 is the blood effect used by drawDefeat: type 1 is a curved drip, type 2 a thin
        // streak.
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
        // State 3 plays magicImage2 cells. Type 1 shows frames 0 to 4 in the right slot, type 2
        // adds frames 3 to 7 in the middle slot, and type 3 adds frames 6 to 10 in the left slot,
        // so type n lasts 5, 8 or 11 frames.
        if (state == 3) {
            int drawX = x;
            int drawY = y;
            // actionFrame counts from 1, so frame is 0 on the first step.
            byte frame = (byte) (actionFrame - 1);
            // each type also plays the frames of the smaller types
            switch (type) {
                case 3:
                    graphics.setClip(drawX - 10, drawY + 6 - 35, 20, 35);
                    if (frame > 5 && frame < 11) {
                        // Each cell is 20 pixels wide. The clip shows one cell, and the image
                        // slides left by 20 per frame to expose the next.
                        graphics.drawImage(magicImage2, (drawX - 10) - (frame - 6) * 20, (drawY + 6) - 35, Graphics.TOP | Graphics.LEFT);
                    }
                    
                case 2:
                    graphics.setClip(drawX + 3, drawY + 6 - 35, 20, 35);
                    if (frame > 2 && frame < 8) {
                        graphics.drawImage(magicImage2, (drawX + 3) - (frame - 3) * 20, (drawY + 6) - 35, Graphics.TOP | Graphics.LEFT);
                    }
                    
                case 1:
                    graphics.setClip(drawX + 18, drawY + 6 - 35, 20, 35);
                    if (frame < 5) {
                        graphics.drawImage(magicImage2, (drawX + 18) - frame * 20, (drawY + 6) - 35, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // State 4 does the same with the 32-px cells of magicImage3. Each slot shows four cells
        // and holds the fourth for one more frame, over frames 0 to 4, 3 to 7 and 6 to 10.
        if (state == 4) {
            int drawX = x;
            int drawY = y;
            byte frame = (byte) (actionFrame - 1);
            // each type also plays the frames of the smaller types
            switch (type) {
                case 3:
                    graphics.setClip(drawX - 10, drawY + 6 - 38, 32, 38);
                    if (frame > 5 && frame < 10) {
                        graphics.drawImage(magicImage3, (drawX - 10) - (frame - 6) * 32, (drawY + 6) - 38, Graphics.TOP | Graphics.LEFT);
                    } else if (frame == 10) {
                        graphics.drawImage(magicImage3, (drawX - 10) - (frame - 7) * 32, (drawY + 6) - 38, Graphics.TOP | Graphics.LEFT);
                    }
                case 2:
                    graphics.setClip(drawX + 3, drawY + 6 - 38, 32, 38);
                    if (frame > 2 && frame < 7) {
                        graphics.drawImage(magicImage3, (drawX + 3) - (frame - 3) * 32, (drawY + 6) - 38, Graphics.TOP | Graphics.LEFT);
                    } else if (frame == 7) {
                        graphics.drawImage(magicImage3, (drawX + 3) - (frame - 4) * 32, (drawY + 6) - 38, Graphics.TOP | Graphics.LEFT);
                    }
                case 1:
                    graphics.setClip(drawX + 18, drawY + 6 - 38, 32, 38);
                    if (frame < 4) {
                        graphics.drawImage(magicImage3, (drawX + 18) - frame * 32, (drawY + 6) - 38, Graphics.TOP | Graphics.LEFT);
                    } else if (frame == 4) {
                        graphics.drawImage(magicImage3, (drawX + 18) - (frame - 1) * 32, (drawY + 6) - 38, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }
    
    // 2 when no party unit can still fight, 1 when every enemy is down, else 0
    private byte checkBattleResult() {
        // The party is checked first, so when both sides are down the result is 2.
        rowIndex = 0;
        aliveCount = -1;
        while (rowIndex < 3) {
            if (unitStats[rowIndex][0] > 0 && unitStats[rowIndex][2] > 0) {
                aliveCount = rowIndex;
                break;
            }
            rowIndex++;
        }
        if (aliveCount == -1) {
            return 2;
        }
        rowIndex = 0;
        aliveCount = -1;
        while (rowIndex < 3) {
            if (enemySlots[rowIndex][1] > 0) {
                aliveCount = rowIndex;
                break;
            }
            rowIndex++;
        }
        if (aliveCount == -1) {
            return 1;
        }
        return 0;
    }
    
    private static boolean rollChance(int chance) {
        // Compares a value in 0 to 999 with chance: 120 passes about 12 percent of the time, 0
        // never and 1000 always.
        return Math.abs(random.nextInt() % 1000) < chance;
    }

   private void settleBattle() {
      String text = "";
      switch (battleResult) {
      case 1:
         String loot = new StringBuffer(text).append("战斗获胜！").toString();
         scratch = 0;
         rowIndex = 0;

         // collect experience and possible item drops of every enemy slot
         for (scanIndex = 0; rowIndex < 3; scanIndex++) {
            if (enemySlots[rowIndex][0] > 0) {
               // Experience is summed over every slot that held an enemy, whatever its stamina.
               scratch += enemyStats[enemySlots[rowIndex][0]][4];
               // A second drop is rolled only when the first fails, so each enemy yields at most
               // one item. Columns 4..8 of enemyStats hold experience, item, chance, item, chance.
               if (rollChance(enemyStats[enemySlots[rowIndex][0]][6])) {
                  // The drop's name goes into the summary and one is added to the bag.
                  loot = new StringBuffer(loot).append("获得").append(itemNames[enemyStats[enemySlots[rowIndex][0]][5]][0]).append("，").toString();
                  itemCounts[enemyStats[enemySlots[rowIndex][0]][5]][0]++;
               } else if (rollChance(enemyStats[enemySlots[rowIndex][0]][8])) {
                  loot = new StringBuffer(loot).append("获得").append(itemNames[enemyStats[enemySlots[rowIndex][0]][7]][0]).append("，").toString();
                  itemCounts[enemyStats[enemySlots[rowIndex][0]][7]][0]++;
               }
            }

            rowIndex++;
         }

         text = new StringBuffer(loot).append("得到").append(scratch).append("点经验值！").toString();

         // Only members still standing gain the full sum, and their column 0 is reset to 1.
         for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            if (unitStats[rowIndex][0] > 0 && unitStats[rowIndex][2] > 0) {
               unitStats[rowIndex][0] = 1;
               heroExp[rowIndex] += scratch;
               // The threshold for the current level sits at expTable[level-1], so at most one
               // level is gained per battle, and level 50 is the cap.
               if (unitStats[rowIndex][1] < 50 && heroExp[rowIndex] >= expTable[unitStats[rowIndex][1] - 1]) {
                  unitStats[rowIndex][1]++;

                  // A level-up adds growth columns 10 to 15 to columns 4 to 9. Member 0 at level 1
                  // gains 4 maximum stamina, 3 maximum energy, 4 attack, 3 defense, 2 agility and
                  // 2 magic.
                  for (subIndex = 4; subIndex < 10; subIndex++) {
                     unitStats[rowIndex][subIndex] += unitStats[rowIndex][subIndex + 6];
                  }

                  // Current stamina and energy are refilled to the new maximums.
                  for (subIndex = 2; subIndex < 4; subIndex++) {
                     unitStats[rowIndex][subIndex] = unitStats[rowIndex][subIndex + 2];
                  }

                  text = new StringBuffer(text).append(heroNames[rowIndex]).append("等级上升至").append(unitStats[rowIndex][1]).append("级！").toString();
                  // Only levels 5 and 14 pass this test. Level 5 sets flag slot 24 and names skill
                  // (5/5)<<1 = 2, and level 14 sets slot 25 and names skill (14/5)<<1 = 4.
                  if (unitStats[rowIndex][1] % 9 == 5 && unitStats[rowIndex][1] < 15) {
                     unitStats[rowIndex][24 + unitStats[rowIndex][1] / 9] = 1;
                     text = new StringBuffer(text).append(heroNames[rowIndex]).append("学会").append(skillNames[rowIndex][unitStats[rowIndex][1] / 5 << 1]).append("！").toString();
                  }
               }
            }
         }

         // Only member 0's worn slots earn item experience, and only for gear 28 and up.
         for (rowIndex = 20; rowIndex < 23; rowIndex++) {
            if (unitStats[0][rowIndex] >= 28) {
               text = new StringBuffer(text).append(addItemExperience(0, rowIndex, scanIndex)).toString();
            }
         }

         // The summary goes to the message box, and the result screen waits for the box to close.
         subState = 7;
         appendMessage(text, -1);
         return;
      case 2:
         // A loss shows one closing line before drawBattleResult returns to the title.
         text = new StringBuffer(text).append("一切都结束了。").toString();
         break;
      default:
         break;
      }

      subState = 7;
      appendMessage(text, -1);
   }

   private void drawBattleResult(Graphics graphics) {
      this.drawBattleBackground(graphics);
      this.drawStatusBox(graphics);

      for (this.rowIndex = 0; this.rowIndex < 3; ++this.rowIndex) {
         if (this.unitStats[this.rowIndex][0] > 0) {
            this.drawUnit(graphics, this.positions[this.rowIndex][0], this.positions[this.rowIndex][1], this.rowIndex, 0, 0, this.rowIndex == this.activeUnit ? 1 : 0);
         }
      }

      for (this.rowIndex = 0; this.rowIndex < 3; ++this.rowIndex) {
         if (this.enemySlots[this.rowIndex][1] > 0) {
            this.drawUnit(graphics, this.positions[this.rowIndex + 3][0], this.positions[this.rowIndex + 3][1], this.enemySlots[this.rowIndex][0], 0, 0, 0);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);

      // Shading: every second row of the screen gets a gray line whose brightness grows with y,
      // from 0 at the top to 206 near the bottom.
      for (this.rowIndex = 0; this.rowIndex < screenHeight >> 1; ++this.rowIndex) {
         graphics.setColor(this.rowIndex << 1, this.rowIndex << 1, this.rowIndex << 1);
         graphics.drawLine(0, this.rowIndex << 1, screenWidth, this.rowIndex << 1);
      }

      // The battle result only takes effect once the message is closed. A win moves to gameState
      // 2, and a defeat frees the map and returns to gameState 1.
      if (!this.messageShown) {
         switch (this.battleResult) {
         case 1:
            this.gameState = 2;
            this.subState = SUB_STATE_MAIN;
            return;
         case 2:
            // A loss frees the map, returns to the title menu and stops any event script.
            this.releaseResources();
            this.gameState = 1;
            this.subState = 0;
            this.scriptRunning = false;
            break;
         default:
            break;
         }
      }
   }

   private void evaluateBattleRound(byte heroIndex, byte itemId, byte action) {
      // A heroIndex below 0 only starts a round from the first member. Otherwise the member's
      // target and action are stored and the command menu reopens.
      if (heroIndex < 0) {
         heroIndex = -1;
      } else {
         this.subState = 1;
         this.heroCommands[heroIndex][0] = action;
         this.heroCommands[heroIndex][1] = itemId;
      }

      // advance to the next hero that is present and still alive
      byte next = (byte) (heroIndex + 1);

      // Skips members that have not joined or have no stamina.
      while (next < 3 && (this.unitStats[next][0] <= 0 || this.unitStats[next][2] <= 0)) {
         ++next;
      }

      this.activeUnit = next;
      // Past the last member, the round plays: subState 5 with every playback counter reset.
      if (this.activeUnit >= 3) {
         this.activeUnit = 0;
         this.subState = 5;
         this.actionIndex = 0;
         this.actionFrame = 0;
         this.selectedTarget = -1;
         this.defeatPending = 0;
      }

      // Items leave the bag when chosen, before the turn plays; the step-back command gives one
      // back.
      if (itemId >= 0 && itemId < 20) {
         --this.itemCounts[itemId][0];
      }

   }

   private void drawStatusBox(Graphics graphics) {
      this.drawBox(graphics, 4, 155, 167, 47, 6246455, true);
      this.drawBox(graphics, 7, 158, 161, 41, 14079667, true);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Same 30-px strip as elsewhere: x 15 shows portrait 0, x -45 portrait 2 and x -15 portrait
      // 1.
      graphics.setClip(15, 164, 30, 30);
      switch (this.activeUnit) {
      case 0:
         graphics.drawImage(this.portraitImage, 15, 164, Graphics.TOP | Graphics.LEFT);
         break;
      case 1:
         graphics.drawImage(this.portraitImage, -45, 164, Graphics.TOP | Graphics.LEFT);
         break;
      case 2:
         graphics.drawImage(this.portraitImage, -15, 164, Graphics.TOP | Graphics.LEFT);
         break;
      default:
         break;
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      // Shows the active unit's current and maximum stamina, then its energy.
      graphics.drawString(new StringBuffer("体力    ").append(String.valueOf(this.unitStats[this.activeUnit][2])).append("/").append(String.valueOf(this.unitStats[this.activeUnit][4])).toString(), 55, 162, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(new StringBuffer("精力    ").append(String.valueOf(this.unitStats[this.activeUnit][3])).append("/").append(String.valueOf(this.unitStats[this.activeUnit][5])).toString(), 55, 180, Graphics.TOP | Graphics.LEFT);
   }

   private void drawBattleBackground(Graphics graphics) {
      this.drawX = 0;
      this.drawY = 0;

      // Draws the whole layout grid from the screen's top-left corner, 16 px per cell. Overlay
      // tiles come from npcImage, and negative overlay values are skipped.
      for (this.cellY = 0; this.cellY < this.layoutRows; ++this.cellY) {
         for (this.cellX = 0; this.cellX < this.layoutCols; ++this.cellX) {
            graphics.setClip(this.drawX, this.drawY, 16, 16);
            this.tileRow = this.layoutTiles[this.cellX][this.cellY] / this.tilesPerRow;
            this.tileCol = this.layoutTiles[this.cellX][this.cellY] - this.tileRow * this.tilesPerRow;
            graphics.drawImage(this.tileImage, this.drawX - (this.tileCol << 4), this.drawY - (this.tileRow << 4), Graphics.TOP | Graphics.LEFT);
            if (this.layoutOverlay[this.cellX][this.cellY] >= 0) {
               this.tileRow = this.layoutOverlay[this.cellX][this.cellY] / this.tilesPerRow;
               this.tileCol = this.layoutOverlay[this.cellX][this.cellY] - this.tileRow * this.tilesPerRow;
               graphics.drawImage(this.npcImage, this.drawX - (this.tileCol << 4), this.drawY - (this.tileRow << 4), Graphics.TOP | Graphics.LEFT);
            }

            this.drawX += 16;
         }

         this.drawX = 0;
         this.drawY += 16;
      }
   }

   private void drawUnit(Graphics graphics, int x, int y, int unit, int pose, int unused, int ring) {
      byte width;
      // A unit below 3 is a party row, and 3 or more is an enemy id. Members take the shadow width
      // from their pose row, and enemies from their id row.
      if (unit < 3) {
         width = this.heroShadowWidths[pose][0];
         if (unit == 2 && pose == 2) {
            width = this.heroShadowWidths[1][0];
         }
      } else {
         width = this.enemyShadowWidths[unit][0];
      }

      // Enemy id 3 has its shadow 7 px lower.
      if (unit == 3) {
         drawShadow(graphics, x, y + 7, unit, ring, width);
      } else {
         drawShadow(graphics, x, y, unit, ring, width);
      }

      if (unit < 3) {
         // A member with no stamina shows the fallen frame unless ring is -1.
         if (this.unitStats[unit][2] <= 0 && ring != -1) {
            this.drawFrames(graphics, this.heroImage, this.heroFrames[9], null, x, y);
         } else {
            // Pose 0 stands, 1 attacks and 2 casts; member 1 attacking uses row 4 of both tables.
            this.drawFrames(graphics, this.heroImage, this.heroFrames[pose * 3 + unit], this.heroBobFrames[pose * 3 + unit], x, y);
         }
      } else {
         this.drawFrames(graphics, this.enemyImage, this.enemyFrames[unit], this.enemyBobFrames[unit], x, y);
         if (pose > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The marker's bottom-left corner sits at half the shadow width.
            graphics.drawImage(this.bloodImage, x + (width >> 1), y + 2, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

      // The clip is left at full screen for whatever is drawn next.
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   // each frame entry holds six ints: image offset x, y, then clip x, y, width, height
   private void drawFrames(Graphics graphics, Image image, int[] frames, int[] bobFrames, int x, int y) {
      if (frames != null) {
         for (this.scanIndex = 0; this.scanIndex + 6 <= frames.length; this.scanIndex += 6) {
            graphics.setClip(x + frames[this.scanIndex + 2], y + frames[this.scanIndex + 3], frames[this.scanIndex + 4], frames[this.scanIndex + 5]);
            graphics.drawImage(image, x + frames[this.scanIndex], y + frames[this.scanIndex + 1], Graphics.TOP | Graphics.LEFT);
         }
      }

      if (bobFrames != null) {
         for (this.scanIndex = 0; this.scanIndex + 6 <= bobFrames.length; this.scanIndex += 6) {
            // The bob shifts parts down by bobFrame/3, e.g. 7 gives 2 px.
            graphics.setClip(x + bobFrames[this.scanIndex + 2], y + bobFrames[this.scanIndex + 3] + this.bobFrame / 3, bobFrames[this.scanIndex + 4], bobFrames[this.scanIndex + 5]);
            graphics.drawImage(image, x + bobFrames[this.scanIndex], y + bobFrames[this.scanIndex + 1] + this.bobFrame / 3, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   private static void drawShadow(Graphics graphics, int x, int y, int unit, int mode, int width) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Modes 1 to 3 draw a coloured ring 10 px wider and 13 px tall behind the shadow (1 yellow,
      // 2 orange, 3 light blue). Mode 4 draws nothing at all, and any other mode draws only the
      // black shadow ellipse.
      switch (mode) {
      case 0:
      default:
         break;
      case 1:
         graphics.setColor(16776960);
         break;
      case 2:
         graphics.setColor(255, 90, 0);
         break;
      case 3:
         graphics.setColor(100, 180, 255);
         break;
      case 4:
         return;
      }

      if (mode > 0) {
         graphics.fillArc(x - 5, y - 4, width + 5 + 5, 13, 0, 360);
      }

      graphics.setColor(0);
      graphics.fillArc(x, y, width, 7, 0, 360);
   }

   private void drawMenu(Graphics graphics, String[] items) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Shows every entry when member 1 has joined, otherwise one fewer, dropping the last.
      int count = this.unitStats[1][0] == 1 ? items.length : items.length - 1;
      // Centres the list vertically; the minus binds tighter than the shift.
      int top = screenHeight - count * (menuFont.getHeight() + 3) >> 1;
      // The frame is sized from the first label's width plus margins for the outer and inner
      // boxes.
      this.drawBox(graphics, (screenWidth - menuFont.stringWidth(items[0]) >> 1) - 14, top - 6, menuFont.stringWidth(items[0]) + 12 + 13, count * (menuFont.getHeight() + 3) + 3 + 6, 14079667, true);
      this.drawBox(graphics, (screenWidth - menuFont.stringWidth(items[0]) >> 1) - 14 + 3, top - 3, menuFont.stringWidth(items[0]) + 12 + 7, count * (menuFont.getHeight() + 3) + 3, 14079667, true);

      for (this.rowIndex = 0; this.rowIndex < count; ++this.rowIndex) {
         graphics.setColor(0);
         // The selected entry is drawn red.
         if (this.rowIndex == this.battleSel) {
            graphics.setColor(16711680);
         }

         graphics.drawString(items[this.rowIndex], screenWidth - menuFont.stringWidth(items[this.rowIndex]) >> 1, top + this.rowIndex * (menuFont.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
      }
   }

   private byte findEvent(int col, int row, int trigger) {
      byte found = -1;

      // Later matches overwrite earlier ones, so the highest-numbered match wins. An event matches
      // on cell and trigger and must also pass its own requirement check.
      for (this.rowIndex = 0; this.rowIndex < this.eventCount; ++this.rowIndex) {
         if (this.events[this.rowIndex] != null && this.events[this.rowIndex].col == col && this.events[this.rowIndex].row == row && this.events[this.rowIndex].trigger == trigger && this.events[this.rowIndex].meetsRequirements(this)) {
            found = (byte) this.rowIndex;
         }
      }

      return found;
   }

   private boolean isPassable(int col, int row) {
      // Cells outside the map are never passable; inside it, only cell type 1 blocks.
      return col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight ? this.cellTypeMap[col][row] != 1 : false;
   }

   private void drawWalker(Graphics graphics) {
      // The shift binds looser than the minus: playerCol 10 with viewCol 4 gives (10 - 4 - 1) * 16
      // = 80 px. The y is raised 11 px so the 30-px sprite extends above its 16-px tile.
      this.walkerX = this.playerCol - this.viewCol - 1 << 4;
      this.walkerY = (this.playerRow - this.viewRow - 1 << 4) - 11;
      // When the view does not follow, the step's pixel offset moves the walker itself.
      if (this.scrollMode() == 0) {
         this.walkerX += this.offsetX;
      }

      if (this.scrollMode() == 2) {
         this.walkerY += this.offsetY;
      }

      graphics.setClip(this.walkerX, this.walkerY, 16, 30);
      // Each facing owns three 16-px frames; facing 3 starts at x 96.
      this.walkerFrameX = (this.facing - 1) * 16 * 3;
      switch (this.actionFlag) {
      case ACTION_MOVE:
         graphics.drawImage(this.walkerImage, this.walkerX - this.walkerFrameX, this.walkerY, Graphics.TOP | Graphics.LEFT);
         break;
      case 2:
         // Walking cycles the frames 0, 1, 0, 2 over the four step frames.
         switch (this.stepFrame) {
         case 0:
            graphics.drawImage(this.walkerImage, this.walkerX - this.walkerFrameX - 0, this.walkerY, Graphics.TOP | Graphics.LEFT);
            break;
         case 1:
            graphics.drawImage(this.walkerImage, this.walkerX - this.walkerFrameX - 16, this.walkerY, Graphics.TOP | Graphics.LEFT);
            break;
         case 2:
            graphics.drawImage(this.walkerImage, this.walkerX - this.walkerFrameX - 0, this.walkerY, Graphics.TOP | Graphics.LEFT);
            break;
         case 3:
            graphics.drawImage(this.walkerImage, this.walkerX - this.walkerFrameX - 32, this.walkerY, Graphics.TOP | Graphics.LEFT);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Second pass: overlay tiles of cell type 2 are drawn over the walker. Here the tile number
      // is split with 8 tiles per sheet row.
      this.drawX = this.originX;
      this.drawY = this.originY;

      for (this.cellY = this.viewRow; this.cellY < this.viewEndRow; ++this.cellY) {
         for (this.cellX = this.viewCol; this.cellX < this.viewEndCol; ++this.cellX) {
            if (this.cellX >= 0 && this.cellY >= 0 && this.cellX < this.mapWidth && this.cellY < this.mapHeight) {
               graphics.setClip(this.drawX, this.drawY, 16, 16);
               if (this.layerMap[this.cellX][this.cellY] >= 0 && this.cellTypeMap[this.cellX][this.cellY] == 2) {
                  this.tileRow = this.layerMap[this.cellX][this.cellY] >> 3;
                  this.tileCol = this.layerMap[this.cellX][this.cellY] - (this.tileRow << 3);
                  graphics.drawImage(this.npcImage, this.drawX - (this.tileCol << 4), this.drawY - (this.tileRow << 4), Graphics.TOP | Graphics.LEFT);
               }
            }

            this.drawX += 16;
         }

         this.drawX = this.originX;
         this.drawY += 16;
      }

   }

   /**
    * Dropping the map, enemy image and events lets the collector reclaim them before leaving the
    * battle.
    */
   public final void releaseResources() {
      this.groundMap = null;
      this.cellTypeMap = null;
      this.layerMap = null;
      this.drawX = 0;
      this.drawY = 0;
      this.enemyImage = null;
      this.events = null;
      System.gc();
   }

    /**
     * Loads in two passes. With loadScheduled at 0 the call only frees resources, records the level and
     * switches to state 2/3, so a later call with loadScheduled 1 does the real load. The method ends by
     * setting loadScheduled back to 0.
     */
    public final void loadLevel(int level)
    {
      if (this.loadScheduled == 0)
      {
        releaseResources();
        this.stageIndex = level;
        this.gameState = 2;
        this.subState = SUB_STATE_QUEST_INIT;
        this.loadScheduled = 1;
        return;
      }
      // Level 15 ends the game by returning to the title.
      if (level == 15)
      {
        this.gameState = 1;
        this.subState = 0;
        this.loadScheduled = 0;
        return;
      }
      // From level 11 on, enemy type 6 gets stronger stats, including a minimum damage of 62.
      if (level >= 11)
      {
        this.enemyStats[6][0] = 42;
        this.enemyStats[6][1] = 50;
        this.enemyStats[6][2] = 22;
        this.enemyStats[6][3] = 41;
        this.enemyStats[6][4] = 25;
        this.enemyStats[6][5] = 6;
        this.enemyStats[6][6] = 15;
        this.enemyStats[6][7] = 3;
        this.enemyStats[6][8] = 400;
        this.enemyStats[6][9] = 62;
        this.enemyStats[6][10] = 124;
      }
      // The tile sheet is loaded once and kept across levels.
      if (this.tileImage == null)
      {
        try
        {
          this.tileImage = Image.createImage("/picmap.png");
        }
        catch (Exception ignored)
        {
        }
        this.tilesPerRow = (this.tileImage.getWidth() / 16);
      }
      DataInputStream stream = null;
      try
      {
        // Levels below 10 get a zero pad: level 3 reads map03.dat and level 12 reads map12.dat.
        String fileName = level < 10 ? new StringBuffer().append("map0").append(level).append(".dat").toString() : new StringBuffer().append("map").append(level).append(".dat").toString();
        InputStream resource = GameMidlet.instance.getClass().getResourceAsStream(fileName);
        stream = new DataInputStream(resource);
        // Sizes are unsigned bytes, so a stored -56 becomes 200.
        this.mapWidth = stream.readByte();
        if (this.mapWidth < 0)
          this.mapWidth = ((short)(256 + this.mapWidth));
        this.mapHeight = stream.readByte();
        if (this.mapHeight < 0)
          this.mapHeight = ((short)(256 + this.mapHeight));
        this.groundMap = new byte[this.mapWidth][this.mapHeight];
        this.cellTypeMap = new byte[this.mapWidth][this.mapHeight];
        this.layerMap = new byte[this.mapWidth][this.mapHeight];
        // Cells come column by column, matching the [column][row] arrays. A record is three bytes
        // (ground, type, layer), while a marker of -2 followed by a short n fills n cells, this
        // one included, with the previous record; -2 then 4 repeats the last record in four cells.
        short s = 0;
        for (this.rowIndex = 0; this.rowIndex < this.mapWidth; this.rowIndex++)
        {
          for (this.subIndex = 0; this.subIndex < this.mapHeight; this.subIndex++)
          {
            if (s > 0)
            {
              s = (short)(s - 1);
            }
            else
            {
              byte b = stream.readByte();
              // -2 starts a run that repeats the last cell
              if (b == -2)
              {
                s = stream.readShort();
                s = (short)(s - 1);
              }
              else
              {
                this.cellBytes[0] = b;
                this.cellBytes[1] = stream.readByte();
                this.cellBytes[2] = stream.readByte();
              }
            }
            this.groundMap[this.rowIndex][this.subIndex] = this.cellBytes[0];
            this.cellTypeMap[this.rowIndex][this.subIndex] = this.cellBytes[1];
            this.layerMap[this.rowIndex][this.subIndex] = this.cellBytes[2];
          }
        }

        // After the cells come the enemy count, the encounter chance, five enemy ids and then the
        // event count.
        this.encounterEnemyCount = stream.readByte();
        this.encounterChance = ((short)(stream.readByte() * 10));
        this.enemyKinds = 0;

        for (this.rowIndex = 0; this.rowIndex < 5; this.rowIndex++)
        {
          this.encounterEnemies[this.rowIndex] = stream.readByte();
          // Ids below 3 are party rows and do not count as enemy kinds.
          if (this.encounterEnemies[this.rowIndex] >= 3)
            this.enemyKinds++;
        }
        this.eventCount = stream.readByte();
        this.events = new EventScript[this.eventCount];

        // Each event record holds a trigger byte and id, column and row ints. Then come counted
        // lists, each count one byte, of requirement pairs, condition pairs, messages, action
        // pairs and five-int tile records, followed by three enemy ints, an optional three-int
        // exit behind a flag byte, and the next event id.
        for (this.rowIndex = 0; this.rowIndex < this.eventCount; this.rowIndex++)
        {
          EventScript script = new EventScript();
          script.trigger = stream.readByte();
          script.elementId = stream.readInt();
          script.col = stream.readInt();
          script.row = stream.readInt();
          this.aliveCount = stream.readByte();
          script.requirements = new short[this.aliveCount][2];
          int first;
          for (this.subIndex = 0; this.subIndex < this.aliveCount; this.subIndex++)
          {
            first = stream.readInt();
            int second = stream.readInt();
            script.addRequirement(first, second);
          }
          this.aliveCount = stream.readByte();
          script.conditions = new short[this.aliveCount][2];
          for (this.subIndex = 0; this.subIndex < this.aliveCount; this.subIndex++)
          {
            first = stream.readInt();
            int second = stream.readInt();
            script.addCondition(first, second);
          }
          this.aliveCount = stream.readByte();
          script.messages = new String[this.aliveCount];
          script.messageKinds = new byte[this.aliveCount];
          for (this.subIndex = 0; this.subIndex < this.aliveCount; this.subIndex++)
          {
            // Each message is an int byte length, that many UTF-8 bytes, and an int kind.
            this.currentIndex = stream.readInt();
            byte[] textBytes = new byte[this.currentIndex];
            stream.readFully(textBytes, 0, this.currentIndex);
            script.addMessage(new String(textBytes, "UTF-8"), stream.readInt());
          }
          this.aliveCount = stream.readByte();
          script.actionCodes = new short[this.aliveCount];
          script.actionValues = new short[this.aliveCount];
          for (this.subIndex = 0; this.subIndex < this.aliveCount; this.subIndex++)
          {
            first = stream.readInt();
            int second = stream.readInt();
            script.addAction(first, second);
          }
          this.aliveCount = stream.readByte();
          script.tiles = new byte[this.aliveCount][5];
          for (this.subIndex = 0; this.subIndex < this.aliveCount; this.subIndex++)
          {
            first = stream.readInt();
            int second = stream.readInt();
            int third = stream.readInt();
            int fourth = stream.readInt();
            int fifth = stream.readInt();
            script.addTile(first, second, third, fourth, fifth);
          }
          script.setBattleEnemies(stream.readInt(), stream.readInt(), stream.readInt());
          this.aliveCount = stream.readByte();
          // The exit triple is present only when its flag byte is 1.
          if (this.aliveCount == 1)
            script.setExit(stream.readInt(), stream.readInt(), stream.readInt());
          script.nextEventId = stream.readInt();
          script.applyTiles(this);
          // The script is stored at its file position, which findEvent later returns as its index.
          this.events[this.rowIndex] = script;
        }
        // Any read failure is swallowed, leaving whatever was built before it.
        stream.close();
      }
      catch (Exception ignored)
      {
      }
      if (this.enemyKinds > 0)
      {
        // Maps encounterEnemies[0] to a picture: below 5 gives /0.png, 5 gives /1.png, 6-7 give /2.png,
        // 8-9 give /3.png and 10-11 give /4.png.
        if (this.encounterEnemies[0] < 5)
          this.rowIndex = 0;
        else if (this.encounterEnemies[0] < 6)
          this.rowIndex = 1;
        else if (this.encounterEnemies[0] < 8)
          this.rowIndex = 2;
        else if (this.encounterEnemies[0] < 10)
          this.rowIndex = 3;
        else if (this.encounterEnemies[0] < 12)
          this.rowIndex = 4;
        try
        {
          this.enemyImage = Image.createImage(new StringBuffer().append("/").append(this.rowIndex).append(".png").toString());
        }
        catch (Exception e)
        {
          System.out.println("no enemy photo");
        }

      }

      // Every level from 1 to 14 uses battle layout 1; level 15 has already returned above.
      switch (level)
      {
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
        loadBattleLayout(1);
      }

      // The walker arrives standing still with no pending key.
      this.offsetX = 0;
      this.offsetY = 0;
      this.actionFlag = ACTION_MOVE;
      this.stepFrame = 0;
      this.keyCode = 8888;
      // Puts the view origin so the cursor sits cursorTileX+1 tiles in. It is clamped to -1 at the
      // left edge. If clamped and the view is still wider than the map, the view is centred. With
      // mapWidth 8, viewCols 11 and origin -1, the result is -1 - (13-8)/2 = -3. Otherwise the view
      // is pinned to the right edge at mapWidth-(viewCols+1).
      this.scrollCol = (this.playerCol - BattleCanvas.cursorTileX - 1);
      this.scrollRow = (this.playerRow - BattleCanvas.cursorTileY - 1);
      this.rowIndex = 0;
      if (this.scrollCol <= -1)
      {
        this.scrollCol = -1;
        this.rowIndex = 1;
      }
      if (this.scrollCol + BattleCanvas.viewCols + 2 > this.mapWidth - 1)
        this.scrollCol = (this.rowIndex == 1 ? this.scrollCol - (BattleCanvas.viewCols + 2 - this.mapWidth) / 2 : this.mapWidth - (BattleCanvas.viewCols + 1));
      this.rowIndex = 0;
      if (this.scrollRow <= -1)
      {
        this.scrollRow = -1;
        this.rowIndex = 1;
      }
      // Rows are placed the same way: mapHeight 40, playerRow 12 and cursorTileY 6 give 5, and 5 +
      // 13 + 2 = 20 stays below 39, so 5 is kept.
      if (this.scrollRow + BattleCanvas.viewRows + 2 >= this.mapHeight - 1)
        this.scrollRow = (this.rowIndex == 1 ? this.scrollRow - (BattleCanvas.viewRows + 2 - this.mapHeight) / 2 : this.mapHeight - (BattleCanvas.viewRows + 1));
      System.gc();
      // Cleared last, so the next loadLevel call is a scheduling call again.
      this.loadScheduled = 0;
    }

  private void loadBattleLayout(int filePart)
  {
    DataInputStream stream = null;
    this.layoutTiles = null;
    try
    {
      String entryName = new StringBuffer().append(String.valueOf(filePart)).append(".cb").toString();
      // Archive layout: 4 skipped bytes, an entry count byte, then for each entry a name-length
      // byte, the name in ISO-8859-1, an int size and that many bytes. filePart 1 looks for the
      // entry named 1.cb.
      InputStream resource = GameMidlet.instance.getClass().getResourceAsStream("/c1.d");
      stream = new DataInputStream(resource);
      stream.skipBytes(4);
      int fileCount = stream.readByte();
      for (int m = 0; m < fileCount; m++)
      {
        System.gc();
        byte[] nameBytes = new byte[stream.readByte()];
        stream.readFully(nameBytes, 0, nameBytes.length);
        String fileName = new String(nameBytes, "ISO8859_1");
        int fileSize = stream.readInt();

        if (fileName.equals(entryName))
        {
          break;
        }
        // Entries that do not match are skipped by their size.
        stream.skipBytes(fileSize);
      }
      // The entry begins with its column and row counts, then cells in the same run encoding as
      // the map; the middle type byte is read but not stored.
      this.layoutCols = stream.readByte();
      this.layoutRows = stream.readByte();
      System.gc();
      this.layoutTiles = new byte[this.layoutCols][this.layoutRows];
      this.layoutOverlay = new byte[this.layoutCols][this.layoutRows];
      short s = 0;
      for (this.rowIndex = 0; this.rowIndex < this.layoutCols; this.rowIndex++)
      {
        for (this.subIndex = 0; this.subIndex < this.layoutRows; this.subIndex++)
        {
          if (s > 0)
          {
            s = (short)(s - 1);
          }
          else
          {
            byte b = stream.readByte();
            // -2 starts a run that repeats the last cell
            if (b == -2)
            {
              s = stream.readShort();
              s = (short)(s - 1);
            }
            else
            {
              this.cellBytes[0] = b;
              this.cellBytes[1] = stream.readByte();
              this.cellBytes[2] = stream.readByte();
            }
          }
          this.layoutTiles[this.rowIndex][this.subIndex] = this.cellBytes[0];
          this.layoutOverlay[this.rowIndex][this.subIndex] = this.cellBytes[2];
        }
      }
    }
    catch (Exception ignored)
    {
    }
    finally
    {
      try
      {
        if (stream != null)
          stream.close();
      }
      catch (Exception ignored)
      {
      }
    }
    System.gc();
  }

  public final void appendMessage(String text, int speakerId)
  {
    // Text is appended, so a message raised while another is open continues the same dialog from
    // page 0.
    this.messageText = new StringBuffer().append(this.messageText).append(text).toString();
    // The latest speaker id replaces any earlier one.
    this.messageSpeaker = speakerId;
    this.messageShown = true;
    this.messagePage = 0;
  }

  private void advanceMessage()
  {
    // The left soft key, down and 5 go forward one page, and up goes back. Every key is consumed.
    switch (this.keyCode)
    {
    case -6:
    case -2:
    case KEY_NUM5:
      this.messagePage += 1;
      break;
    case -1:
      if (this.messagePage > 0)
        this.messagePage -= 1;
      break;
    }
    this.keyCode = 8888;
  }

  private void drawMessageBox(Graphics g)
  {
    g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
    drawBox(g, 4, 155, 167, 47, 6246455, true);
    drawBox(g, 7, 158, 161, 41, 14079667, true);
    // Speakers 0 to 11 get a portrait and 7-character lines; any other id gets 9-character lines.
    if ((this.messageSpeaker >= 0) && (this.messageSpeaker <= 11))
    {
      // portraitImage is a strip of 30-pixel portraits. Shifting it left by speaker*30 inside this
      // clip shows portrait number speaker, from 0 to 11.
      g.setClip(15, 164, 30, 30);
      g.drawImage(this.portraitImage, 15 - this.messageSpeaker * 30, 164, Graphics.TOP | Graphics.LEFT);
      this.lineLength = 7;
    }
    else
    {
      this.lineLength = 9;
    }
    g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
    int i = 0;
    int j = 0;
    int k = 0;
    // A page is two lines. This skips messagePage*2 lines using the same break rule as
    // drawWrappedText, so page 1 starts after two wrapped lines. Running off the end closes the
    // dialog.
    while ((k < this.messageText.length()) && (i / 2 < this.messagePage))
    {
      j++;
      if ((j >= this.lineLength) || (this.messageText.charAt(k) == '\n'))
      {
        i++;
        j = 0;
      }
      k++;
    }
    if (k < this.messageText.length())
    {
      // The text starts right of the portrait area, at x 50, for any speaker of 0 or more, and
      // otherwise at x 17.
      if (this.messageSpeaker >= 0)
        drawWrappedText(g, this.messageText, 50, 163, k, 2, this.lineLength);
      else
        drawWrappedText(g, this.messageText, 17, 163, k, 2, this.lineLength);
    }
    else
    {
      // Paging past the end clears the text and closes the box.
      this.messagePage = 0;
      this.messageText = "";
      this.messageShown = false;
    }
  }

  private static void drawWrappedText(Graphics g, String text, int x, int startY, int start, int maxLines, int lineLength)
  {
    String line = "";
    int row = 0;
    int count = 0;
    g.setColor(0);
    // Builds each line one character at a time and draws it once lineLength characters are
    // counted, at a newline or at the text's last character. Lines are 18 px apart, and drawing
    // stops after maxLines.
    while ((start < text.length()) && (row < maxLines))
    {
      if ((text.charAt(start) != '\n') && (text.charAt(start) != '&'))
        line = new StringBuffer().append(line).append(text.charAt(start)).toString();
      count++;
      if ((count >= lineLength) || (text.charAt(start) == '\n') || (start >= text.length() - 1))
      {
        // MIDP treats anchor 0 as top-left.
        g.drawString(line, x, startY + row * 18, 0);
        row++;
        count = 0;
        line = "";
      }
      // '&' is not drawn and restarts the line length count
      if (text.charAt(start) == '&')
        count = 0;
      start++;
    }
  }

  private boolean saveProgress()
  {
    try
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      // The record layout must match loadProgress field for field. stageIndex, playerCol and
      // playerRow are written as single bytes and read back unsigned, so they round-trip in 0..255.
      out.writeByte(this.stageIndex);
      out.writeByte(this.playerCol);
      out.writeByte(this.playerRow);
      // Each member's 32 shorts are followed by its experience int.
      for (this.rowIndex = 0; this.rowIndex < this.unitStats.length; this.rowIndex++)
      {
        for (this.subIndex = 0; this.subIndex < this.unitStats[0].length; this.subIndex++)
          out.writeShort(this.unitStats[this.rowIndex][this.subIndex]);
        out.writeInt(this.heroExp[this.rowIndex]);
      }
      // Item counts are saved for all 70 rows, but column 1 only for the level rows past 45, since
      // initClassData sets the others.
      for (this.rowIndex = 0; this.rowIndex < this.itemCounts.length; this.rowIndex++)
      {
        out.writeShort(this.itemCounts[this.rowIndex][0]);
        if (this.rowIndex > 45)
          out.writeShort(this.itemCounts[this.rowIndex][1]);
      }
      for (this.rowIndex = 0; this.rowIndex < this.flagBytes.length; this.rowIndex++)
        out.writeByte(this.flagBytes[this.rowIndex]);
      // The record is 3 + 3 × (64 + 4) + 140 + 48 + 200 = 595 bytes.
      byte[] data = buffer.toByteArray();
      out.close();
      buffer.close();
      RecordStore store = RecordStore.openRecordStore("sunx_zsf", true);
      try
      {
        // The store holds a single record: the first save adds it, and later saves overwrite
        // record 1.
        if (store.getNumRecords() <= 0)
          store.addRecord(data, 0, data.length);
        else
          store.setRecord(1, data, 0, data.length);
      }
      finally
      {
        store.closeRecordStore();
      }
      System.gc();
      return true;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  /**
   * Returns 0 after showing a no-save message when the store is empty, 1 after restoring, and 0
   * when the record cannot be read.
   */
  private byte loadProgress()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("sunx_zsf", true);
      if (store.getNumRecords() > 0)
      {
        // Reads record 1 in the order saveProgress wrote it.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buffer);
        this.stageIndex = in.readUnsignedByte();
        this.playerCol = (short) in.readUnsignedByte();
        this.playerRow = (short) in.readUnsignedByte();
        for (this.rowIndex = 0; this.rowIndex < this.unitStats.length; this.rowIndex++)
        {
          for (this.subIndex = 0; this.subIndex < this.unitStats[0].length; this.subIndex++)
            this.unitStats[this.rowIndex][this.subIndex] = in.readShort();
          this.heroExp[this.rowIndex] = in.readInt();
        }
        for (this.rowIndex = 0; this.rowIndex < this.itemCounts.length; this.rowIndex++)
        {
          this.itemCounts[this.rowIndex][0] = in.readShort();
          if (this.rowIndex > 45)
            this.itemCounts[this.rowIndex][1] = in.readShort();
        }
        for (this.rowIndex = 0; this.rowIndex < this.flagBytes.length; this.rowIndex++)
          this.flagBytes[this.rowIndex] = in.readByte();
        in.close();
        buffer.close();
        System.gc();
        // Forcing loadScheduled to 0 makes loadLevel only schedule the level; the curtain then
        // carries out the load.
        this.loadScheduled = 0;
        loadLevel(this.stageIndex);
        return 1;
      }
      store.closeRecordStore();
      // The text is cleared first so the notice replaces any queued dialog.
      this.messageText = "";
      appendMessage("没有进度", -1);
      return 0;
    }
    catch (Exception e)
    {
    }
    return 0;
  }

  public final void keyPressed(int key)
  {
    // The raw code is kept unless a mapping below applies.
    this.keyCode = key;
    // Game actions are tried first and become the fixed codes the screens test: -1 up, -2 down, -3
    // left, -4 right, and KEY_NUM5 for fire.
    switch (getGameAction(key))
    {
    case UP:
      this.keyCode = -1;
      return;
    case LEFT:
      this.keyCode = -3;
      return;
    case RIGHT:
      this.keyCode = -4;
      return;
    case DOWN:
      this.keyCode = -2;
      return;
    case FIRE:
      this.keyCode = KEY_NUM5;
      return;
    }
    // Soft-key codes used by different handsets are folded into -7, -6 and -5.
    switch (key)
    {
    case -22:
    case -7:
    case 22:
      this.keyCode = -7;
      return;
    case -21:
    case -6:
    case 21:
      this.keyCode = -6;
      return;
    case -20:
    case -5:
    case 20:
      this.keyCode = -5;
    }
  }

  public final void keyReleased(int key)
  {
    // Releasing a direction on the walking map, with no dialog open, clears keyCode so walking
    // stops; every other release leaves the key pending.
    switch (getGameAction(key))
    {
    case UP:
      key = -1;
      break;
    case LEFT:
      key = -3;
      break;
    case RIGHT:
      key = -4;
      break;
    case DOWN:
      key = -2;
      break;
    }
    if ((this.gameState != 2) || (this.subState != 0) || (this.messageShown))
      return;
    switch (key)
    {
    case -1:
    case -2:
    case -3:
    case -4:
      this.keyCode = 8888;
      return;
    }
  }

}
