import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleCanvas extends FullCanvas implements Runnable {
	public boolean running=true;
	public Player bgmPlayer;
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static int MAP_COL;
    public static int MAP_ROW;
    public static int CURSOR_X_INDEX;
    public static int CURSOR_Y_INDEX;
    public static boolean bRun;
    private static Font menuFont;

	public int rowIdx;
	public Image coverImage, guardImage, frameImage, enemyImage, itemImage, mapGrid0,
    	  dotImage1, dotImage2, npcImage, titleImage, bgMiddleImage,
    	  bloodImage, buttonImage, cursorImage, bgImage, lightImage;

    public int keyDelay=0;
	public int subState=0;
	public boolean scriptRunning=false;
	public boolean messageShown=false;
    public int keyCode = 0;
	public short mapWidth=0, mapHeight=0;

    public EventScript[] bhList = null;
    public byte bhIndex = -1;
    /**
     * Each non-empty row holds whole groups of six values (6, 12 or 36). Empty rows keep the
     * indexes aligned.
     */
    public int[][] npcWalkData = {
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
     * Like npcWalkData, non-empty rows are groups of six values (6, 12 or 24).
     */
    public int[][] doorData = {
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
    public byte[][] btLineAry = {{17, 6}, {26, 7}, {29, 6}, {26, 7}};
    public int[][] btLineAry1 = {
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
    public int[][] btLineAry2 = {
            {0, -31, 0, -31, 17, 22},
            {-45, -31, 0, -31, 17, 37},
            {-92, -31, 0, -31, 20, 37},
            {}, {}, {}, {}, {}, {}
    };
    public short mapLeft = 0;
    public short mapTop = 0;
    public byte s2FrameIndex = 0;
    public byte s2FrameTimes = 0;
    public byte s4XianGongTimes = 1;
    public byte s4FrameTimes = 4;
    public byte s4PaoYanTimes = 0;
    public int[] flag2 = new int[50];
    public byte[] flagBytes = new byte[200];
    public short[][] itemData = new short[3][32];
    public int[] enemyFlags = new int[3];
    public String[] toolNames = new String[3];
    public String[][] hpMaxData = new String[3][6];
    public short[][] goldData = new short[70][2];
    public String[][] mpMaxData = new String[46][2];
    public short[][] baseStats = new short[26][11];
    public long lastFrameTime;
    public long lastTime = 0L;
	public boolean fastMode=false;
	public int savedKey; //临时按键记录
	public long pauseTime;
    // --- 主菜单 ---
    public byte mainMenuSel = 0;
    public int mapChoice = 0;
    public byte worldState = 0;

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
    public byte cursorType = 0;
    public boolean attackPending = false;
    public byte cursorMode = 0;
    public String[] gameMenuTexts = {"返回游戏", "保存进度", "读取进度", "游戏帮助", "游戏音乐", "回主菜单"};
    public int shopCost = 0;
    public int battleChoice = 0;

    public short drawX = 0, drawY = 0;
    public short activeUnit = 0;
    public short luck = 0;
    public byte heroRank = 0;
    public byte attackPhase = 0, comboCount = 0;
    public byte battleTurn = 0, itemCount = 0, flashFrames = 0;
    public byte chosenItem = 0, critChance = 0;
    public byte[] actionQueue=new byte[6];
    public byte[][] linkMap=new byte[3][2];
    public byte actionCount = 0, actionIndex = 0;
    public short[][] battleTable=new short[3][6];
	public short[][] positions={{121,73},{141,102},{130,140},{15,71},{30,100},{16,135}};

    public byte battleState=0;
    public boolean alarmed=false, caught=false;
	public int frameCounter=0;
    public byte cursor=0;
    public byte dayPhase = 0;
	public byte selectedTarget=-1, isAuto=0;
	public int animFrame = 0;
	public byte battleSel = 0;
	public String[] battleMenu = {"攻击", "物品", "武功", "逃跑", "重置"};
	public String[] alarmMessages= {
			"攻击",
			"物品",
			"武功",
			"重置"
		};
    public short enemyHp = 0;
    public byte[] partyHp=new byte[3];
    public String messageText = "";
    public int fontSize = 7;

    public BattleCanvas() {
        // Init Parameter
        initGameData();
        // bRun must be true before the thread starts, or run() would exit at once.
        bRun = true;
        keyCode = 8888;
        mapWidth = 0;
        mapHeight = 0;
        mapLeft = 3;
        mapTop = 3;
        s2FrameIndex = 0;
        s2FrameTimes = 0;
        s4XianGongTimes = 1;
        s4FrameTimes = 1;
        s4PaoYanTimes = 0;
        SCREEN_HEIGHT = 208;
        SCREEN_WIDTH = 176;
        // Rounds up so that a partial 16-pixel tile still counts. At 208x176 both divide exactly,
        // giving 13 rows and 11 columns.
        MAP_ROW = SCREEN_HEIGHT % 16 == 0 ? SCREEN_HEIGHT / 16
                : SCREEN_HEIGHT / 16 + 1;
        MAP_COL = SCREEN_WIDTH % 16 == 0 ? SCREEN_WIDTH / 16 : SCREEN_WIDTH / 16 + 1;

        CURSOR_X_INDEX = 5;
        CURSOR_Y_INDEX = 6;
        // Default Font
        menuFont = loadFont();
        // Service Thread
        Thread t = new Thread(this);
        t.start();
    }
    private static Font loadFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public final void paint(Graphics graphics) {
        paintScreen(graphics);
    }

	public final void run() {
		initStatTables();
    	keyDelay=0;
    	subState=0;
        while (bRun) {
            try {
                refreshScreen();
                // 每帧约139毫秒，不足时最少休眠20毫秒
                lastTime = 139L - (System.currentTimeMillis() - lastFrameTime);
                if (lastTime <= 0L) {
                    lastTime = 20L;
                }
                // Fast mode uses a flat 80 ms sleep and ignores how long the frame took.
                long sleepTime = fastMode ? 80L : lastTime;
                Thread.sleep(sleepTime);
                lastFrameTime = System.currentTimeMillis();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Leaving the loop happens only when bRun turns false, for example from the Exit menu
        // entry.
        if (GameMidlet.instance != null) {
            GameMidlet.instance.destroyApp(true);
        }
    }

    public final void hideNotify() {
        // When the app is hidden during play (2) or the in-game menu (3), subState is set to 2 or
        // 1, and any pending key is dropped.
        if (keyDelay == 2) {
            subState = 2;
        } else if (keyDelay == 3) {
            subState = 1;
        }
        stopMusic();

        keyCode = 8888;
    }

    private void refreshScreen() {
        repaint();
        // serviceRepaints blocks until paint has finished, so painting and key handling stay on
        // this loop's frame timing.
        serviceRepaints();
    }
    private void paintScreen(Graphics g) {
        g.setFont(menuFont);
        // 消息框显示时暂存按键，避免下层画面响应
        if (messageShown) {
            // 8888 means "no key". While a message box is up, the key is parked so the screen
            // painted underneath sees nothing. It is restored below only if a real key was
            // pressed.
            savedKey = keyCode;
            keyCode = 8888;
        }
        switch (keyDelay) {
        case 0:
            paintSplash(g);
            break;
        case 1: 	//标题画面
            paintTitleMenu(g);
            break;
        case 2:  	//游戏状态，游戏主体,画地图、人物
            drawCurrentScreen(g);
            break;
        case 3: //主菜单
            drawState(g);
            break;
        }
        if (scriptRunning) {
            // Requires bhIndex to point at a valid script whenever scriptRunning is set. Its
            // initial value is -1.
            bhList[bhIndex].update(this, g);
        }
        if (messageShown) {
            if (savedKey != 8888) {
                keyCode = savedKey;
            }
            advanceMessage();
            drawMessageBox(g);
            savedKey = 8888;
        }
    }

    private void paintSplash(Graphics g) {
        // The post-increment moves the splash on one step per paint. Step 0 draws the logo, step 1
        // holds it for one frame, and step 2 loads images and hands over to the title menu.
        int switchTemp = subState++;
        switch (switchTemp) {
        case 0: //LOGO
            try {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                itemImage = Image.createImage("/logo1.png");
                // Shifting right by one halves the spare width and height, which centres the logo.
                // Anchor 20 is TOP|LEFT.
                g.drawImage(itemImage, (SCREEN_WIDTH - itemImage.getWidth()) >> 1,
                		                     (SCREEN_HEIGHT - itemImage.getHeight()) >> 1,20);
                pauseTime=System.currentTimeMillis();
            } catch (Exception e) {
            }
            break;
        case 1: //闪屏停留一帧
            break;
        case 2: //加载图片，闪屏共停留1.5秒
            try {
                // The logo image is dropped and collected before the ten game images are loaded,
                // to lower peak memory.
                itemImage = null;
                System.gc();
                frameImage = Image.createImage("/role.png");
                enemyImage = Image.createImage("/npc.png");
                titleImage = Image.createImage("/head.png");
                bgMiddleImage = Image.createImage("/sword.png");
                buttonImage = Image.createImage("/button.png");
                cursorImage = Image.createImage("/pointer.png");
                bloodImage = Image.createImage("/blood.png");
                guardImage = Image.createImage("/5.png");
                bgImage = Image.createImage("/m2.png");
				lightImage = Image.createImage("/m3.png");
                System.gc();
                keyDelay = 1;
                subState = 0;
                mainMenuSel = 0;
                // This sleeps only for what is left of 1.5 s since the logo was drawn. For
                // example, if loading took 400 ms, it sleeps 1100 ms.
                if ((1500 - (System.currentTimeMillis() - pauseTime))>0) Thread.sleep(1500 - (System.currentTimeMillis() - pauseTime));
            } catch (Exception ex1) {

            }
        }
    }

    private void paintTitleMenu(Graphics g) {
        switch (subState) {
        case 0:
            // Fill the Background
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(16777215);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(0);
            try {
                // Images are loaded once and kept, so returning to the title menu does not reload
                // them. A load failure is swallowed and leaves the field null.
                if (mapGrid0 == null) {
                    mapGrid0 = Image.createImage("/title.png");
                }
                if (dotImage1 == null) {
                    dotImage1 = Image.createImage("/bgb.png");
                }
                if (dotImage2 == null) {
                    dotImage2 = Image.createImage("/bgm.png");
                }
                if (npcImage == null) {
                    npcImage = Image.createImage("/bgs.png");
                }
            } catch (Exception e) {}
            g.drawImage(mapGrid0, 0, 0, 20);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Only the selected row is drawn. The clip is an 18x21 window at x=45, which shows a
            // slice of the image drawn at x=2. Rows are 18 px apart, so row 2 sits at y=137.
            for (rowIdx = 0; rowIdx < 5; rowIdx++) {
                if (rowIdx == mainMenuSel) {
                    g.setClip(45, 101 + rowIdx * 18, 18, 21);
                    g.drawImage(bgMiddleImage, 2, 101 + rowIdx * 18, 20);
                }
            }
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // 菜单响应上/下/确定
            switch (keyCode) {
            // -1 and -2 are up and down, and they wrap within the five entries 0..4.
            case -1:
                if (mainMenuSel > 0) {
                    mainMenuSel--;
                } else {
                	mainMenuSel = 4;
                }
                keyCode = 8888;
                break;
            case -2:
                if (mainMenuSel < 4) {
                    mainMenuSel++;
                } else {
                	mainMenuSel = 0;
                }
                keyCode = 8888;
                break;               
            case -6: //左软件键确定
            case 53:  //5键=Fire
                // Selections 0..4 map to screen states 1..5.
                subState = mainMenuSel + 1; //进入下级画面
                keyCode = 8888;
                break;     
            }
            break;
        case 1: //进入故事
            // Starting a story goes through state 6, which sets up a new game.
            subState=6;
            break;
        case 2: //读取进度
            // A zero result from loading returns to the title menu.
            if (loadProgress() == 0) {
                subState = 0;
            }
            break;
        case 3: //游戏简介
            // drawPagedText returns non-zero when the reader leaves the text, which goes back to
            // the menu.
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
        	// Clearing bRun ends the run loop, which then destroys the MIDlet.
        	bRun = false;
        	break;
        case 6:
            initNewGame();
            // Level 1 starts with the map offset at 10,12.
            mapLeft = 10;
            mapTop = 12;
            loadLevel(1);
            s4FrameTimes = 4;
            break;
        }
    }

}
