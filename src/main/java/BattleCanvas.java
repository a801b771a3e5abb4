import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * FullCanvas takes the whole display, including the soft key area.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {

    /** 为 true 时才播放背景音乐 */
    public boolean running = true;

    /** 背景音乐播放器 */
    public Player bgmPlayer;

    public static int screenWidth;
    public static int screenHeight;

    public static int cameraX;
    public static int cameraY;

    public static int cursorTileX;
    public static int cursorTileY;
    public static boolean running2;
    private static Font menuFont;
    public int rowIndex;
    public int cameraY2;
    public int aliveCount;
    public int tileCount;
    public int currentIndex;
    public Image bgImage;
    public Image bgImage2;
    public Image guardImage;
    public Image frameImage;
    public Image enemyImage;
    public Image itemImage;
    public Image cursorImage2;
    public Image backgroundImage;
    public Image bgMiddleImage;
    public Image titleImage;
    public Image cursorImage3;
    public Image cursorImage4;
    public Image bloodImage;
    public Image buttonImage;
    public Image cursorImage;
    public Image attackImage;
    public Image auxImageB;

    public int keyDelay = 0;
    public int subState = 0;
    public boolean dialogOpen = false;
    public boolean dialogOpen2 = false;
    public int keyCode = 0;

    public String introText = "游戏简介\n少年维克多目睹家园巨变。参加了骑士团，并结识了圣骑士兰德多，两人相见投缘结为好友。此时骑士城被敌军军重重围困，维克多冒死突围寻来援军.后他参加了圣骑士团，此时传来教皇被困消息，维克多与好友圣骑士兰德多一起解救出教皇。\n规则介绍\n本作中加入了具有附加属性的装备和任务物品，和各具特色的魔法特技，大大增加了游戏可玩性\n操作说明\n左软键 系统菜单\n右软键 游戏菜单\n数字键5 确定\n数字键2  上\n数字键8  下\n数字键4  左\n数字键6  右";

    public String aboutText = "关于 :\n示例游戏有限公司客服电话:\n000-0000&0000\n信箱:\nsupp&ort@exam&ple.example\n公司网站:\nwww.exam&ple.example\n手机直接登录:\nwap.exam&ple.example\n下载更多精彩游戏";

    public String storyText = "剧情介绍 :游戏是以十七世纪的战祸连绵欧洲为故事背景的情景类游戏，骑士城少年维克多目睹家园巨变，暗中练习武艺，准备跟随乔治侯爵参加战斗，报效国家。可是，在乔治爵士花园里遇到美丽的女骑士凯瑟林时萌生了做一名骑士的愿望。维克多参加了骑士团，在多次和叛军作战中，他勇敢坚决，一天，维克多接受命令回骑士城送信，在街上他遇到圣骑士兰德多，两人相见投缘结为好友。此时骑士城因叛徒出卖而被叛军重重围困，维克多冒死突围寻来援军，因此解决骑士城被困危机。他因表现卓越参加了圣骑士团，此时传来教皇被困消息，维克多与好友圣骑士兰德多一起参加了十字军第三次东征、一路上建功无数，东征军攻占维京帝国首都，解救了那里的人民，维克多遇到了让他念念不忘的凯瑟林，两人感情更进一步。东征军回到圣城，维克多解救出教皇，他的英明果敢赢得了女骑士凯瑟林的芳心。";

    public int stageIndex;

    public byte layoutRows = 0;
    public byte layoutCols = 0;
    public byte[][] layoutTiles;
    public byte[][] tileData;

    public short mapWidth = 0;
    public short mapHeight = 0;
    public byte[][] saveMap = null;
    public byte[][] cellTypeMap = null;
    public byte[][] layerMap = null;

    public byte[] keyBuffer = new byte[5];

    public byte enemyKinds;

    public short alarmLevel = 0;
    public byte attackMode;

    public int tilesPerRow;

    public EventScript[] actors = null;

    /**
     * Starts at -1, which is outside any array index, so it must be checked before use as one.
     */
    public byte selectedSkill = -1;

    public byte eventCount = 0;

    /**
     * Entries 0 to 2 are empty arrays, so reading an element for those indexes throws
     * ArrayIndexOutOfBoundsException; every other entry holds exactly two values.
     */
    public byte[][] spriteFrameSizes = {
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

    public int[][] frameBoxesA;
    public int[][] frameBoxesB;
    public byte[][] animData;
    public int[][] attackBoxes;
    public int[][] hitBoxes;

    public short cameraCol;
    public short cameraRow;

    public byte offsetX;
    public byte offsetY;

    public byte actionFlag;

    public byte animLevel;
    public byte accessoryType;

    public int[] expTable;

    public byte[] flagBytes;

    public short[][] unitStats;

    public int[] counters;

    public String[] itemNames;
    public String[][] skillNames;

    public short[][] itemCounts;

    public String[][] itemNames2;

    public short[][] classStats;

    public long lastFrameTime;
    public long lastTime;

    public boolean fastMode;
    public int savedKey;
    public long pauseTime;

    public byte menuSel;

    public int sfxIndex;
    public byte cursorRow;

    public byte animStep;

    public String[] questNames;
    public byte cityIndex;

    public boolean confirmOpen;

    public byte language;

    public String[] hintTexts;

    public int lastLeft;
    public int goldGained;

    public short cellX;
    public short cellY;

    public short drawX;
    public short drawY;

    public int battleRound;

    public int enemyCount;

    public short hpMax;
    public short mpMax;

    public short endCellX;
    public short dodgeCount;

    public short originX;
    public short originY;

    public short activeUnit;

    public short luck;

    public byte heroRank;
    public byte attackPhase;

    public byte comboCount;
    public byte battleTurn;

    public int fadeLevel;

    public byte itemCount;

    public byte flashFrames;

    public byte chosenItem;

    public byte critChance;

    public byte[] actionQueue;

    public byte[][] linkMap;

    public byte actionCount;
    public byte actionIndex;

    public short[][] battleTable;

    public short[][] positions;

    public byte battleState;

    public byte equipSlot;

    public boolean alarmed;

    public boolean caught;

    public int frameCounter;

    public byte cursor;

    public byte dayPhase;

    public byte animStep2;

    public short damage;

    public byte selectedTarget;
    public byte isAuto;

    /**
     * Static, so all instances draw from one shared random sequence.
     */
    public static Random random = new Random();

    public int animFrame;

    public int messageY;

    public byte battleSel;

    public String[] battleMenu;
    public String[] alarmMessages;

    public int screenX;
    public int screenY;

    public int selectedMenuIndex;

    public short enemyHp;

    public byte[] partyHp;

    public String messageText;

    public int messageIndex;
    public int messageSpeaker;
    public int fontSize;

    private void initMusic() {
        try {
            // If the resource is absent or the player cannot be created, bgmPlayer stays null and
            // every later music call fails quietly inside its own catch.
            bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
            // Realizing and prefetching here moves the loading cost out of the first start call.
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            // A loop count of -1 repeats the track without end; it has to be set before start,
            // since a started player rejects the change.
            bgmPlayer.setLoopCount(-1);
        } catch (Exception e) {
            // 音乐加载失败时忽略
        }
    }

    private void playMusic() {
        // The running flag only gates starting playback; stopMusic ignores it, so clearing the
        // flag does not silence a track already playing.
        if (running) {
            try {
                // On a null or unusable player this throws, and the catch turns the call into a
                // no-op.
                bgmPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    private void stopMusic() {
        try {
            // Same rule as playMusic: a null player is absorbed by the catch, so this is safe to
            // call before initMusic has succeeded.
            bgmPlayer.stop();
        } catch (Exception e) {
        }
    }

}
