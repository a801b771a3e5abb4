/*
 * Holds the state of a tile-based role-playing game on a Nokia full-screen canvas, along with the
 * routines that fill its data tables, persist progress and take key input. initGameData writes
 * hero names, skill texts, item names with their effect values, rows of stat numbers and a
 * cumulative 50-entry table into arrays that must already be allocated. saveProgress and
 * loadProgress write and read one record-store record in a fixed field order, and a successful
 * load hands the restored level to loadLevel. loadImage pulls one named image out of a packed
 * resource file. keyPressed and keyReleased only leave a code in pendingKey. The index and
 * subIndex fields are shared loop counters, so these methods overwrite each other's values.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * FullCanvas from the Nokia UI library lets the game draw over the whole display, soft-key area
 * included.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static int screenWidth;            // 屏幕宽度
    public static int screenHeight;          // 屏幕高度
    public static int cameraX;
    public static int cameraY;
    public static int frameCount;
    public static int gameStage;
    public static boolean paused;

    private static Font gameFont;

    /**
     * Loop counter shared by initGameData, saveProgress and loadProgress; after any of them
     * returns it holds that loop's end bound, so it must not carry a value across those calls.
     */
    public int index;
    public int subIndex;
    public int count;
    /**
     * initGameData also uses this field as the running step while building eventFlags, so after
     * that call it holds the last step rather than an item id.
     */
    public int equippedId;
    public int lastChoice;

    public Image tileImage;
    public Image backgroundImage;
    public Image backgroundImage2;
    public Image hpBarImage;
    public Image overlayImage;
    public Image effectImage;
    public Image backgroundImage3;
    public Image headImage;
    public Image bloodImage;

    public int state = 0;
    public int nextState = 0;
    public boolean battleStarted = false;
    public boolean paused2 = false;
    /**
     * Written by keyPressed with the raw key code and by keyReleased with 8888; a newer write
     * replaces any value not yet read.
     */
    public int pendingKey = 0;

    // 游戏简介
    public String introText = "游戏简介\n少年维克多目睹家园巨变。参加了骑士团，并结识了圣骑士兰德多，两人相见投缘结为好友。此时骑士城被敌军军重重围困，维克多冒死突围寻来援军.后他参加了圣骑士团，此时传来教皇被困消息，维克多与好友圣骑士兰德多一起解救出教皇。\n规则介绍\n本作中加入了具有附加属性的装备和任务物品，和各具特色的魔法特技，大大增加了游戏可玩性\n操作说明\n左软键 系统菜单\n右软键 游戏菜单\n数字键5 确定\n数字键2  上\n数字键8  下\n数字键4  左\n数字键6  右";
    // 关于
    public String contactText = "关于 :\n示例科技有限公司客服电话:\n000-&00000000\n信箱:\njava&service@game&studio.example\n公司网站:\nwww.&game&studio.example\n手机直接登录:\nwap.&game&studio.example\n下载更多精彩游戏";
    // 剧情介绍
    public String storyText = "剧情介绍 :游戏是以十七世纪的战祸连绵欧洲为故事背景的情景类游戏，骑士城少年维克多目睹家园巨变，暗中练习武艺，准备跟随乔治侯爵参加战斗，报效国家。可是，在乔治爵士花园里遇到美丽的女骑士凯瑟林时萌生了做一名骑士的愿望。维克多参加了骑士团，在多次和叛军作战中，他勇敢坚决，一天，维克多接受命令回骑士城送信，在街上他遇到圣骑士兰德多，两人相见投缘结为好友。此时骑士城因叛徒出卖而被叛军重重围困，维克多冒死突围寻来援军，因此解决骑士城被困危机。他因表现卓越参加了圣骑士团，此时传来教皇被困消息，维克多与好友圣骑士兰德多一起参加了十字军第三次东征、一路上建功无数，东征军攻占维京帝国首都，解救了那里的人民，维克多遇到了让他念念不忘的凯瑟林，两人感情更进一步。东征军回到圣城，维克多解救出教皇，他的英明果敢赢得了女骑士凯瑟林的芳心。";

    public int currentLevel;
    public byte keyState = 0;
    public byte lastKey = 0;
    public byte[][] groundTiles;
    public byte[][] decorTiles;
    public short mapWidth = 0;
    public short mapHeight = 0;
    public byte[][] baseLayer = null;
    public byte[][] collisionLayer = null;
    public byte[][] eventLayout = null;
    public byte[] keyBuffer = new byte[5];
    public byte strongCount;
    public short encounterCounter = 0;
    public byte armorType;
    public int unitCount;
    public MapObject[] mapObjects = null;
    public byte activePanel = -1;
    public byte spawnCount = 0;
    /**
     * Has 25 rows: rows 0 to 2 are empty arrays and rows 3 to 24 hold two numbers each, so
     * indexing a pair from the first three rows would throw.
     */
    public byte[][] tileSizes = {new byte[0], new byte[0], new byte[0], {33, 7}, {38, 7}, {17, 7}, {25, 11}, {24, 7}, {25, 7},
            {25, 7}, {24, 7}, {25, 7}, {32, 6}, {28, 6}, {32, 11}, {32, 11}, {51, 9}, {28, 6}, {28, 6}, {24, 6},
            {24, 6}, {29, 8}, {23, 8}, {33, 8}, {70, 7}};
    public int[][] frameBounds;
    public int[][] frameOffsets;
    public byte[][] animFrames;
    public int[][] enemyStats;
    public int[][] itemStats;
    public short playerX;
    public short playerY;
    public byte baseX;
    public byte baseY;
    public byte actionPending;
    public byte animFrame2;
    public byte facing;
    public int[] eventFlags;
    public byte[] byteValues;
    public short[][] shortGrid;
    public int[] intValues;

    public String[] unitNames;
    public String[][] heroDescs;     // [hero][2*level] = skill name, [2*level+1] = description
    public short[][] itemCounts;     // [item][1] = effect value
    public String[][] itemNames2;    // [item][0] = name, [item][1] = description
    public short[][] cardData;
    public long goldTotal;
    public long expTotal;

    public boolean waiting;
    public int waitTicks;
    public long lastTickTime;
    public byte menuIndex;
    public String[] menuItems;
    public int menuOffset;
    public byte menuCursor;
    public byte menuPage;
    public String[] subMenuItems;
    public byte subMenuCursor;
    public boolean subMenuOpen;
    public byte optionCursor;
    public String[] optionItems;
    public int panelX;
    public int panelY;
    public short viewLeft;
    public short viewTop;
    public short viewRight;
    public short viewBottom;
    public int targetX;
    public int targetY;
    public short boxLeft;
    public short boxTop;
    public short boxWidth;
    public short boxHeight;
    public short textLeft;
    public short textTop;
    public short textWidth;
    public short textHeight;
    public int selectedItem;
    public byte battleTurn;
    public byte battlePhase;
    public byte battleTarget;
    public byte battleAction;
    public byte battleResult;
    public byte attackerIndex;
    public byte defenderIndex;
    public String[] battleMessages;
    public byte messageIndex;
    public byte[] battleOrder;
    public byte[][] battleUnits;
    public byte enemyCount;
    public byte enemyIndex;
    public short[][] enemyPositions;
    public short[][] enemyStatus;
    public byte effectFrame;
    public byte effectType;
    public byte effectTimer;
    public byte shakeTimer;
    public byte flashTimer;
    public short damageValue;
    public byte damageTimer;
    public byte damageTarget;

    public static Random random = new Random();

    public int animFrame3;

    public int loadTime;

    public byte difficulty;
    public String[] actionNames;
    public int spriteX;
    public int spriteY;

    public int endTick;

    public short loadPhase;
    public byte[] resistances;

    public String dialogText;
    public int dialogPos;
    public int speakerIndex;
    public int charsPerLine;

    /**
     * Only fills arrays; unitNames needs at least 3 slots, each heroDescs row at least 6,
     * itemNames2 at least 46 rows, itemCounts at least 28 rows, cardData at least 12 rows of 11
     * and eventFlags at least 50, or an index exception is thrown. Item slots 5, 28 to 34 and 41
     * to 44 and cardData rows 0 to 2 are not set here.
     */
    private void initGameData() {
        unitNames[0] = "维克多";
        // Each hero row is read in pairs: entry 2*level is the skill name and 2*level+1 its text,
        // for levels 0, 1 and 2.
        heroDescs[0][0] = "羽姆勒维萨初级";
        heroDescs[0][1] = "具有一定的杀伤力";
        heroDescs[0][2] = "羽姆勒维萨中级";
        heroDescs[0][3] = "能给敌人造成重创";
        heroDescs[0][4] = "羽姆勒维萨高级";
        heroDescs[0][5] = "杀伤力极高，很耗精力";

        unitNames[1] = "凯瑟林";
        heroDescs[1][0] = "维萨奇诺亚初级";
        heroDescs[1][1] = "具有一定的杀伤力";
        heroDescs[1][2] = "维萨奇诺亚中级";
        heroDescs[1][3] = "能给敌人造成重创";
        heroDescs[1][4] = "维萨奇诺亚高级";
        heroDescs[1][5] = "杀伤力极高，很耗精力";

        unitNames[2] = "兰德多";
        heroDescs[2][0] = "凝恩伯初级";
        heroDescs[2][1] = "具有一定的杀伤力";
        heroDescs[2][2] = "凝恩伯中级";
        heroDescs[2][3] = "能给敌人造成重创";
        heroDescs[2][4] = "凝恩伯高级";
        heroDescs[2][5] = "杀伤力极高，很耗精力";
        // Column 1 of itemCounts gets the same number that the description string shows, e.g. 15
        // for the first item whose text says +15.
        itemNames2[0][0] = "圣橄榄"; itemNames2[0][1] = "体力+15"; itemCounts[0][1] = 15;
        itemNames2[1][0] = "凝恩露"; itemNames2[1][1] = "体力+40"; itemCounts[1][1] = 40;
        itemNames2[2][0] = "金麟角"; itemNames2[2][1] = "体力+99"; itemCounts[2][1] = 99;
        itemNames2[3][0] = "耶和华"; itemNames2[3][1] = "精力+20"; itemCounts[3][1] = 20;
        itemNames2[4][0] = "红玛瑙"; itemNames2[4][1] = "精力+50"; itemCounts[4][1] = 50;
        itemNames2[6][0] = "伯拉果"; itemNames2[6][1] = "体力上限+4"; itemCounts[6][1] = 4;
        itemNames2[7][0] = "蒺青藜"; itemNames2[7][1] = "精力上限+4"; itemCounts[7][1] = 4;
        itemNames2[8][0] = "诺生草"; itemNames2[8][1] = "攻击力+2"; itemCounts[8][1] = 2;
        itemNames2[9][0] = "挪亚果"; itemNames2[9][1] = "防御力+2"; itemCounts[9][1] = 2;
        itemNames2[10][0] = "雅弗叶"; itemNames2[10][1] = "敏捷+2"; itemCounts[10][1] = 2;
        itemNames2[11][0] = "神晓枝"; itemNames2[11][1] = "魔法+2"; itemCounts[11][1] = 2;
        itemNames2[12][0] = "长剑"; itemNames2[12][1] = "攻击力1"; itemCounts[12][1] = 1;
        itemNames2[13][0] = "骑士剑"; itemNames2[13][1] = "攻击力1"; itemCounts[13][1] = 1;
        itemNames2[14][0] = "斩剑"; itemNames2[14][1] = "攻击力15"; itemCounts[14][1] = 15;
        itemNames2[15][0] = "大剑"; itemNames2[15][1] = "攻击力40"; itemCounts[15][1] = 40;
        itemNames2[16][0] = "焰形剑"; itemNames2[16][1] = "攻击力1"; itemCounts[16][1] = 1;
        itemNames2[17][0] = "笼手剑"; itemNames2[17][1] = "攻击力20"; itemCounts[17][1] = 20;
        itemNames2[18][0] = "阵剑"; itemNames2[18][1] = "攻击力50"; itemCounts[18][1] = 50;
        itemNames2[19][0] = "皮甲"; itemNames2[19][1] = "防御1"; itemCounts[19][1] = 1;
        itemNames2[20][0] = "札甲"; itemNames2[20][1] = "防御5"; itemCounts[20][1] = 5;
        itemNames2[21][0] = "环甲"; itemNames2[21][1] = "防御14"; itemCounts[21][1] = 14;
        itemNames2[22][0] = "锁子甲"; itemNames2[22][1] = "防御35"; itemCounts[22][1] = 35;
        itemNames2[23][0] = "胸甲"; itemNames2[23][1] = "防御48"; itemCounts[23][1] = 48;
        itemNames2[24][0] = "皮靴"; itemNames2[24][1] = "敏捷1"; itemCounts[24][1] = 1;
        itemNames2[25][0] = "牛头靴"; itemNames2[25][1] = "敏捷6"; itemCounts[25][1] = 6;
        itemNames2[26][0] = "重甲靴"; itemNames2[26][1] = "敏捷16"; itemCounts[26][1] = 16;
        itemNames2[27][0] = "骑士鞋"; itemNames2[27][1] = "敏捷32"; itemCounts[27][1] = 32;
        // Items 35 to 45 get names and texts but no effect value in itemCounts.
        itemNames2[35][0] = "骑士勋章"; itemNames2[35][1] = "骑士团团徽";
        itemNames2[36][0] = "圣骑士勋章"; itemNames2[36][1] = "圣骑士团团徽";
        itemNames2[37][0] = "兵粮"; itemNames2[37][1] = itemNames2[37][0];
        itemNames2[38][0] = "钥匙"; itemNames2[38][1] = itemNames2[38][0];
        itemNames2[39][0] = "信"; itemNames2[39][1] = "送给乔治侯爵的";
        itemNames2[40][0] = "信"; itemNames2[40][1] = "送信去圣城";
        itemNames2[45][0] = "卸载装备"; itemNames2[45][1] = "";

        // Each row sets columns 0 to 10 of one cardData entry; rows 3 through 11 are filled, one
        // statement line per row.
        cardData[3][0] = 3; cardData[3][1] = 3; cardData[3][2] = 1; cardData[3][3] = 2; cardData[3][4] = 1; cardData[3][5] = 11; cardData[3][6] = 20; cardData[3][7] = 0; cardData[3][8] = 400; cardData[3][9] = 1; cardData[3][10] = 120;
        cardData[4][0] = 5; cardData[4][1] = 7; cardData[4][2] = 2; cardData[4][3] = 1; cardData[4][4] = 2; cardData[4][5] = 11; cardData[4][6] = 20; cardData[4][7] = 0; cardData[4][8] = 400; cardData[4][9] = 1; cardData[4][10] = 120;
        cardData[5][0] = 7; cardData[5][1] = 8; cardData[5][2] = 8; cardData[5][3] = 8; cardData[5][4] = 3; cardData[5][5] = 3; cardData[5][6] = 250; cardData[5][7] = 0; cardData[5][8] = 350; cardData[5][9] = 2; cardData[5][10] = 120;
        cardData[6][0] = 12; cardData[6][1] = 5; cardData[6][2] = 12; cardData[6][3] = 11; cardData[6][4] = 4; cardData[6][5] = 6; cardData[6][6] = 15; cardData[6][7] = 3; cardData[6][8] = 400; cardData[6][9] = 2; cardData[6][10] = 124;
        cardData[7][0] = 20; cardData[7][1] = 8; cardData[7][2] = 14; cardData[7][3] = 10; cardData[7][4] = 5; cardData[7][5] = 7; cardData[7][6] = 15; cardData[7][7] = 0; cardData[7][8] = 450; cardData[7][9] = 2; cardData[7][10] = 300;
        cardData[8][0] = 30; cardData[8][1] = 25; cardData[8][2] = 16; cardData[8][3] = 14; cardData[8][4] = 6; cardData[8][5] = 7; cardData[8][6] = 20; cardData[8][7] = 1; cardData[8][8] = 400; cardData[8][9] = 3; cardData[8][10] = 126;
        cardData[9][0] = 40; cardData[9][1] = 30; cardData[9][2] = 20; cardData[9][3] = 18; cardData[9][4] = 7; cardData[9][5] = 8; cardData[9][6] = 15; cardData[9][7] = 1; cardData[9][8] = 300; cardData[9][9] = 3; cardData[9][10] = 130;
        cardData[10][0] = 10; cardData[10][1] = 11; cardData[10][2] = 8; cardData[10][3] = 7; cardData[10][4] = 4; cardData[10][5] = 2; cardData[10][6] = 350; cardData[10][7] = 4; cardData[10][8] = 350; cardData[10][9] = 5; cardData[10][10] = 128;
        cardData[11][0] = 60; cardData[11][1] = 40; cardData[11][2] = 30; cardData[11][3] = 25; cardData[11][4] = 8; cardData[11][5] = 9; cardData[11][6] = 15; cardData[11][7] = 2; cardData[11][8] = 300; cardData[11][9] = 4; cardData[11][10] = 134;
        // Cumulative table of 50 entries: each step adds 20% more than the previous step.
        eventFlags[0] = 16;
        // equippedId is scratch here: it starts at the first entry and carries the size of the
        // latest step.
        equippedId = eventFlags[0];
        for (index = 1; index < 50; index++) {
            // Integer division truncates the added fifth: 16 gives 16+32/10=19, then 19+38/10=22,
            // then 22+44/10=26, so eventFlags starts 16, 35, 57, 83. Growth is a little under 20%
            // while steps are small, and after 49 steps the totals are still far below int
            // overflow.
            equippedId += (equippedId * 2) / 10;
            eventFlags[index] = eventFlags[index - 1] + equippedId;
        }
    }

    /**
     * Serializes the progress fields into memory, then stores them as record 1 of the store;
     * returns false on any exception.
     */
    private boolean saveProgress()
    {
        //保存进度
        try
        {
            // The whole save is built in a byte array first so the record store is touched by a
            // single addRecord or setRecord call.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            // Format must stay in step with loadProgress: level and position as single bytes, per
            // unit its stats then exp, item counts, then item flags. These are cut to the low 8
            // bits and read back unsigned, so they round-trip in 0..255.
            dataOutputStream.writeByte(this.currentLevel);
            dataOutputStream.writeByte(this.playerX);
            dataOutputStream.writeByte(this.playerY);

            // Every row is written with the length of row 0, so the stats table is treated as
            // rectangular; loadProgress reads it the same way.
            for(this.index = 0; this.index < this.unitStats.length; this.index++)
            {
                for (this.subIndex = 0; subIndex < this.unitStats[0].length; subIndex++)
                {
                    dataOutputStream.writeShort(unitStats[index][subIndex]);
                }
                // Each unit's experience follows its stats as a full 4-byte int, so no truncation
                // applies to it.
                dataOutputStream.writeInt(characterExp[index]);
            }
            for(this.index = 0; this.index < this.itemCounts.length; this.index++)
            {
                dataOutputStream.writeShort(this.itemCounts[this.index][0]);
                // Column 1 is saved only for items above index 45; for lower items it is not
                // stored, and for the ones initGameData fills it comes from that table after a
                // load.
                if(this.index > 45)	dataOutputStream.writeShort(this.itemCounts[this.index][1]);
            }
            for(index = 0; index < this.itemFlags.length; index++)
            {
                dataOutputStream.writeByte(this.itemFlags[index]);
            }

            byte[] dataBuffer = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();

            // The second argument creates the store if it does not exist yet.
            RecordStore recordStore = RecordStore.openRecordStore("sunx_zsf", true);
            try
            {
                // In a fresh store the first added record gets id 1, which is the id later saves
                // overwrite and loadProgress reads.
                if (recordStore.getNumRecords() <= 0)
                {
                    recordStore.addRecord(dataBuffer, 0, dataBuffer.length);
                }
                else
                {
                    recordStore.setRecord(1, dataBuffer, 0, dataBuffer.length);
                }
            }
            finally
            {
                // Runs whether or not the write succeeded, so a failed write still releases the
                // store before the catch returns false.
                recordStore.closeRecordStore();
            }
            System.gc();
            return true;
        }
        catch(Exception e)
        {
            // Nothing in memory was changed by the save, so a failure leaves game state as it was.
            return false;
        }
    }

    //读取存档，成功返回1，没有存档或出错返回0
    private byte loadProgress()
    {
        try
        {
            RecordStore recordStore;
            // Opening with create set to true turns a missing store into an empty one, which takes
            // the no-save branch instead of throwing.
            if ((recordStore = RecordStore.openRecordStore("sunx_zsf", true)).getNumRecords() > 0)
            {
                // The record bytes are copied out and the store closed before parsing begins.
                byte[] dataBuffer = recordStore.getRecord(1);
                recordStore.closeRecordStore();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(dataBuffer);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                this.currentLevel = dataInputStream.readUnsignedByte();
                this.playerX = (short) dataInputStream.readUnsignedByte();
                this.playerY = (short) dataInputStream.readUnsignedByte();

                // Read order and widths must mirror saveProgress exactly; any mismatch shifts
                // every later field.
                for (this.index = 0; index < unitStats.length; index++)
                {
                    for (this.subIndex = 0; subIndex < this.unitStats[0].length; subIndex++)
                    {
                        this.unitStats[index][this.subIndex] = dataInputStream.readShort();
                    }
                    this.characterExp[this.index] = dataInputStream.readInt();
                }
                for (this.index = 0; index < this.itemCounts.length; index++)
                {
                    this.itemCounts[this.index][0] = dataInputStream.readShort();
                    // Mirrors the save rule: only items above index 45 have column 1 stored.
                    if (this.index > 45)
                    {
                        this.itemCounts[this.index][1] = dataInputStream.readShort();
                    }
                }
                for (this.index = 0; index < this.itemFlags.length; index++)
                {
                    this.itemFlags[this.index] = dataInputStream.readByte();
                }

                dataInputStream.close();
                byteArrayInputStream.close();
                System.gc();
                // loadPhase is reset before loadLevel runs, and the call comes after every field
                // is read, so it sees the restored level and position.
                this.loadPhase = 0;
                this.loadLevel(currentLevel);
                return 1;
            }
            else
            {
                recordStore.closeRecordStore();
                // dialogText is reset before showText displays the no-save message.
                this.dialogText = "";
                this.showText("没有进度", -1);
                return 0;
            }
        }
        catch(Exception e)
        {
            // A read error returns 0, as an empty store does. Fields read before the error keep
            // their new values.
            return 0;
        }
    }

    // 从资源包中按名称取出图片，找不到时返回null
    private static Image loadImage(String name,String fileName)
    {
        Image image = null;
        DataInputStream dataInputStream = null;
        try
        {
            // Any failure to open or read the pack, a missing resource included, ends in the catch
            // and yields null.
            InputStream inputStream = GameMidlet.instance.getClass().getResourceAsStream(fileName);
            dataInputStream = new DataInputStream(inputStream);
            dataInputStream.skipBytes(4);
            // Read as a signed byte, so a count above 127 comes out negative, the loop never runs
            // and null is returned.
            byte count = dataInputStream.readByte();
            byte[] fileNameInIoZip = null;
            int m = 0;
            int i;
            for (i = 0; i< count; i++)
            {
                // Also signed, so a name longer than 127 bytes gives a negative array size and
                // lands in the catch.
                int nameLength = dataInputStream.readByte();
                fileNameInIoZip = new byte[nameLength];
                dataInputStream.readFully(fileNameInIoZip, 0, fileNameInIoZip.length);
                String imageFileNamei = new String(fileNameInIoZip, "ISO8859_1");
                m = dataInputStream.readInt();
                // On a match the loop breaks with m holding this entry's data length and the
                // stream positioned at the start of that data.
                if (imageFileNamei.equals(name))
                {
                    break;
                }
                // Skipping m bytes moves the stream to the next entry's name length.
                dataInputStream.skipBytes(m);
            }
            // Reaching count means no name matched.
            if (i >= count)
            {
                return null;
            }
            byte[] byteArray = new byte[m];
            dataInputStream.readFully(byteArray,0,byteArray.length);
            // Bytes that do not decode as an image throw and are turned into null by the catch.
            image = Image.createImage(byteArray,0,byteArray.length);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            // Closes the stream on every path; errors from close are ignored so they cannot
            // replace the result.
            try
            {
                if (dataInputStream != null) dataInputStream.close();
            }
            catch (Exception e)
            {
            }
        }
        return image;
    }

    /**
     * Stores only the latest press; an earlier code not yet read is overwritten.
     */
    public final void keyPressed(int keyCode)
    {
        pendingKey = keyCode;
    }

    public final void keyReleased(int keyCode)
    {
        // Acts only when state is 2, nextState is 0 and paused2 is false; in any other case a
        // release leaves pendingKey as it was.
        if(this.state == 2 && this.nextState == 0 && !paused2)
        {
            switch(keyCode)
            {
                // These four negative codes are FullCanvas's arrow-key codes; releasing one
                // replaces the pending code with 8888, while other keys are ignored.
                case -1:
                case -2:
                case -3:
                case -4:
                    this.pendingKey = 8888;
                    break;
            }
        }
    }
}
