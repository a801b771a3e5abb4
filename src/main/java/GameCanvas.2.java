/*
 * Runs a Nokia full-screen canvas as a game loop on its own thread. The constructor fills the
 * frame tables, stat arrays and menu strings, then starts run, which repaints about every 139 ms
 * for as long as the static paused flag stays true. Each repaint goes through paintScreen, which
 * picks a screen by state and uses nextState as a step or sub-screen index within it. Menu code
 * reads key codes from pendingKey and consumes each one by writing 8888 back. From the title menu
 * the player can load saved data, page through text screens with paintTextPage, or call initTables
 * and loadLevel to start a new game.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Holds the number of 16-pixel tile columns that cover the screen width, which is 8 for the
     * 128-pixel width set in the constructor.
     */
    public static int cameraX;
    public static int cameraY;
    public static int tileMarginX;
    public static int tileMarginY;
    /**
     * run keeps looping while this is true, and title step 5 sets it false. When the loop ends,
     * run destroys the MIDlet.
     */
    public static boolean paused;
    private static Font gameFont;
    public int index;
    public Image tileImage;
    public Image backgroundImage;
    public Image backgroundImage2;
    public Image hpBarImage;
    public Image overlayImage;
    public Image effectImage;
    public Image backgroundImage3;
    public Image headImage;
    public Image bloodImage;
    /**
     * Chooses what paintScreen draws: 0 is the splash, 1 is the title menu, and 2 and 3 go to
     * drawScreen and paintPhase.
     */
    public int state = 0;
    /**
     * Holds the step within the current state. paintSplash advances it once per frame, the title
     * menu sets it to the chosen entry plus one, and hideNotify rewrites it for states 2 and 3.
     */
    public int nextState = 0;
    public boolean battleStarted = false;
    public boolean paused2 = false;
    /**
     * Menus treat -1 as cursor up and -2 as cursor down. They treat -6 and 53 as select, and
     * paintTextPage also accepts -5 as select and -7 as back.
     */
    public int pendingKey = 0;
    public short mapWidth = 0;
    public short mapHeight = 0;
    public MapObject[] mapObjects = null;
    /**
     * Indexes mapObjects for the object drawn on top when battleStarted is set. It starts at -1,
     * so it must be set before battleStarted becomes true.
     */
    public byte activePanel = -1;
    public int[][] frameBounds;
    public int[][] frameOffsets;
    public byte[][] animFrames;
    public int[][] enemyFrames;
    public int[][] itemFrames;
    public short playerX;
    public short playerY;
    public byte baseX;
    public byte baseY;
    public byte actionPending;
    public byte animFrame2;
    public byte facing;
    public int[] eventFlags;
    public byte[] itemFlags;
    public short[][] unitStats;
    public int[] characterExp;
    public String[] unitNames;
    public String[][] equipNames;
    public short[][] itemCounts;
    public String[][] itemNames2;
    public short[][] cardData;
    /**
     * Records the time in ms just after each frame's sleep in run. The next frame's delay is
     * measured from it.
     */
    public long goldTotal;
    /**
     * run reuses this as the sleep time it computes for the current frame.
     */
    public long expTotal;
    public boolean fastMode;
    public int savedKey;
    public long splashStart;
    public byte menuCursor;
    public String[] mainMenuItems;
    /**
     * paintTextPage uses this as the zero-based page number of the text being shown.
     */
    public int enemyCount;
    public byte equipSlot;
    public String[] itemNames;
    public byte equipSlot2;
    public boolean isShopOpen;
    public byte dialogIndex;
    public String[] menuLabels;
    public int anchorX;
    public int actionCount;
    public short hpBonus;
    public short mpBonus;
    public short selectedUnit;
    public short defBonus2;
    public byte cursorRow;
    public byte cursorCol;
    public byte defaultTarget;
    public byte cursorRow2;
    public byte cursorCol2;
    public byte colorIndex;
    public byte animSpeed;
    public String[] menuItems;
    public byte bodyPart;
    public byte[] equipTable;
    public byte[][] actionLog;
    public byte currentDialog;
    public byte attackType;
    public short[][] enemyStats2;
    public short[][] slotPositions;
    public byte battleMode;
    public byte cursor;
    public byte counter;
    public byte flag;
    public byte autoMode;
    public int animFrame3;
    public byte difficulty;
    public String[] actionNames;
    public short loadPhase;
    public byte[] resistances;
    public String dialogText;
    public int charsPerLine;

  /**
   * Resets the three unitStats rows, the characterExp values, the item counts and itemFlags to
   * their new-game values. Title step 6 calls it before loadLevel, and it needs the arrays the
   * constructor allocates.
   */
  private void initTables() {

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
    unitStats[0][23] = 1;
    unitStats[0][24] = 0;
    unitStats[0][25] = 0;
    unitStats[0][26] = 6;
    unitStats[0][27] = 10;
    unitStats[0][28] = 18;
    unitStats[0][29] = 25;
    unitStats[0][30] = 40;
    unitStats[0][31] = 60;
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
    characterExp[0] = 0;
    characterExp[1] = 0;
    characterExp[2] = 0;
    // Clears the count in column 0 of all 70 item rows. Rows 46 to 69 get column 1 set to 1, while
    // column 1 of rows 0 to 45 is left unchanged.
    for (index = 0; index < itemCounts.length; index++) {
      itemCounts[index][0] = 0;
      if (index > 45) {
        itemCounts[index][1] = 1;
      }
    }
    itemCounts[45][0] = 1;

    // The bound of 200 equals the length of itemFlags as allocated in the constructor.
    for (index = 0; index < 200; index++) {
      itemFlags[index] = 0;
    }
    // starting inventory
    itemCounts[0][0] = 20;
    itemCounts[3][0] = 10;
    itemCounts[12][0] = 1;
    itemCounts[13][0] = 1;
    itemCounts[16][0] = 1;
    itemCounts[19][0] = 2;
    itemCounts[24][0] = 3;
  }

    public GameCanvas() {
        // Each non-empty row holds six ints. Rows given as new int[0] have no entries, so any code
        // that indexes them would throw.
        frameBounds = new int[][]{new int[0], new int[0], new int[0], new int[6], {-33, -19, 0, -3, 37, 9}, {0, -26, 0, -6, 17, 12}, {0, -26, 0, -26, 21, 32}, {-23, -26, 0, -8, 21, 13}, {0, -26, 0, -6, 16, 12}, {-16, -26, 0, -6, 20, 12}, {0, -26, 0, -9, 22, 15}, {-22, -26, 0, -9, 26, 15}, {-82, -30, 0, -16, 44, 22}};
        frameOffsets = new int[][]{new int[0], new int[0], new int[0], {0, -25, 0, -25, 33, 25}, {-33, -19, 0, -19, 37, 16}, {0, -26, 0, -26, 17, 20}, new int[6], {-23, -26, 0, -26, 21, 18}, {0, -26, 0, -26, 16, 20}, {-16, -26, 0, -26, 20, 20}, {0, -26, 0, -26, 22, 17}, {-22, -26, 0, -26, 26, 17}, {-82, -30, 0, -30, 44, 14}};
        animFrames = new byte[][]{{17, 6}, {26, 7}, {29, 6}, {26, 7}};
        enemyFrames = new int[][]{{0, -31, 0, -9, 17, 15}, new int[6], new int[6], {-17, -31, 0, -31, 26, 37}, {-64, -31, 0, -31, 26, 37}, {-113, -31, 0, -31, 38, 37}, {4, -31, 4, -31, 17, 37}, {-45, -31, 0, -31, 17, 37}, {-92, -31, 0, -31, 20, 37}, {-151, -31, 0, -16, 18, 22}};
        itemFrames = new int[][]{{0, -31, 0, -31, 17, 22}, {-45, -31, 0, -31, 17, 37}, {-92, -31, 0, -31, 20, 37}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
        playerX = 0;
        playerY = 0;
        baseX = 0;
        baseY = 0;
        actionPending = 1;
        animFrame2 = 4;
        facing = 0;
        eventFlags = new int[50];
        itemFlags = new byte[200];
        unitStats = new short[3][32];
        characterExp = new int[3];
        unitNames = new String[3];
        equipNames = new String[3][6];
        itemCounts = new short[70][2];
        itemNames2 = new String[46][2];
        cardData = new short[12][11];
        expTotal = 0L;
        fastMode = false;
        menuCursor = 0;
        mainMenuItems = new String[]{"开始游戏", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"};
        enemyCount = 0;
        equipSlot = 0;
        itemNames = new String[]{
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
        equipSlot2 = 0;
        isShopOpen = false;
        dialogIndex = 0;
        menuLabels = new String[]{"返回游戏", "保存进度", "读取进度", "游戏帮助", "回主菜单"};
        anchorX = 0;
        actionCount = 0;
        hpBonus = 0;
        mpBonus = 0;
        selectedUnit = 0;
        defBonus2 = 0;
        cursorRow = 0;
        cursorCol = 0;
        defaultTarget = 0;
        cursorRow2 = 0;
        cursorCol2 = 0;
        colorIndex = 0;
        animSpeed = 0;
        menuItems = new String[]{"身", "手", "足"};
        bodyPart = 0;
        equipTable = new byte[6];
        actionLog = new byte[3][2];
        currentDialog = 0;
        attackType = 0;
        enemyStats2 = new short[3][6];
        slotPositions = new short[][]{{97, 36}, {82, 63}, {98, 80}, {10, 36}, {30, 57}, {11, 75}};
        battleMode = 0;
        cursor = 0;
        counter = 0;
        flag = -1;
        autoMode = 0;
        animFrame3 = 0;
        difficulty = 0;
        actionNames = new String[]{"攻击", "物品", "魔法", "重置"};
        loadPhase = 0;
        resistances = new byte[3];
        dialogText = "";
        charsPerLine = 7;
        paused = true;
        // 8888 marks "no key pending"
        pendingKey = 8888;
        mapWidth = 0;
        mapHeight = 0;
        playerX = 3;
        playerY = 3;
        baseX = 0;
        baseY = 0;
        actionPending = 1;
        animFrame2 = 1;
        facing = 0;
        screenHeight = 128;
        screenWidth = 128;
        // number of 16px tiles needed to cover the screen, rounded up
        cameraY = screenHeight % 16 == 0 ? screenHeight / 16 : screenHeight / 16 + 1;

        // With the width of 128, 128 % 16 is 0, so this gives 8. A width of 130 would give 9.
        cameraX = screenWidth % 16 == 0 ? screenWidth / 16 : screenWidth / 16 + 1;

        tileMarginX = 4;
        tileMarginY = 4;
        gameFont = createFont();
        // The thread is started last because run reads the fields and tables set above straight
        // away.
        new Thread(this).start();
    }

    /**
     * Builds the small plain system font that paintScreen sets before every frame.
     */
    private static Font createFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final void paint(Graphics graphics) {
        paintScreen(graphics);
    }

    public final void run() {
      initGameData();
      state = 0;
      nextState = 0;
      while (paused) {
        try {
          flushFrame();
          // sleep for the rest of a 139 ms frame, at least 20 ms
          expTotal = 139L - (System.currentTimeMillis() - goldTotal);
          // Example: a frame ending 40 ms after the last wake-up sleeps 99 ms, and one that took
          // 150 ms gives -11, which becomes 20. The first frame also gets 20, because goldTotal
          // starts at 0.
          if (expTotal <= 0L) expTotal = 20L;
          // fastMode ignores the computed delay and always sleeps 80 ms.
          Thread.sleep(fastMode ? 80L : expTotal);
          goldTotal = System.currentTimeMillis();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      if (GameMidlet.instance != null) {
        GameMidlet.instance.destroyApp(true);
      }
    }

    /**
     * Called when the canvas is hidden. It moves states 2 and 3 to fixed steps and drops any
     * waiting key, so a key pressed before hiding does not act when the canvas is shown again.
     */
    public final void hideNotify() {
        if (state == 2) {
          nextState = 2;
        } else if (state == 3) {
          nextState = 1;
        }
        pendingKey = 8888;
    }

    /**
     * serviceRepaints blocks until the requested paint has run, so each loop iteration finishes
     * drawing before the frame delay is computed.
     */
    private void flushFrame() {
        repaint();
        serviceRepaints();
    }

    private void paintScreen(Graphics graphics) {
        graphics.setFont(gameFont);
        // While paused2 is set, the key is held in savedKey so that the screen drawn below cannot
        // consume it. It is then handed to handleKey and drawDialog.
        if (paused2) {
          savedKey = pendingKey;
          pendingKey = 8888;
        }
        switch (state) {
          case 0:   paintSplash(graphics);
            break;
          case 1:    paintTitle(graphics);
            break;
          case 2: drawScreen(graphics);
            break;

          case 3: paintPhase(graphics);
            break;
        }
        if (battleStarted) {
          // Draws the active map object over whichever screen was just drawn.
          mapObjects[activePanel].draw(this, graphics);
        }
        if (paused2) {
          // The saved key is put back only if there was one, so any key stored in pendingKey
          // during drawing is kept.
          if (savedKey != 8888) {
            pendingKey = savedKey;
          }
          handleKey();
          drawDialog(graphics);
          savedKey = 8888;
        }
    }

    private void paintSplash(Graphics graphics) {
        // The post-increment moves this one step per frame. Step 0 draws the logo, step 1 draws
        // nothing, and step 2 loads images and switches to the title. Any later value does
        // nothing.
        switch (nextState++) {
        case 0:
          try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            effectImage = Image.createImage("/logo1.png");
            // Centres the logo; subtraction binds tighter than the shift. For example, a
            // 60-pixel-wide logo on the 128-pixel screen lands at x 34. Anchor 20 is TOP|LEFT.
            graphics.drawImage(effectImage, screenWidth - effectImage.getWidth()   >> 1, screenHeight - effectImage.getHeight()  >> 1, 20);

            splashStart = System.currentTimeMillis();
        } catch (Exception ex) {}
            return;

        case 1: return;

        case 2:
          try {
            // The logo image is released and collected before the five sprite images are loaded,
            // which keeps peak memory lower.
            effectImage = null;
            System.gc();
            hpBarImage = loadImage("role.png", "/c.d");
            overlayImage = loadImage("npc.png", "/c.d");
            headImage = loadImage("head.png", "/c.d");
            bloodImage = loadImage("blood.png", "/c.d");
            backgroundImage2 = loadImage("5.png", "/c.d");
            System.gc();
            state = 1;
            nextState = 0;
            menuCursor = 0;
            // keep the logo on screen for at least three seconds
            if (3000L - (System.currentTimeMillis() - splashStart) > 0L) {
              Thread.sleep(3000L - (System.currentTimeMillis() - splashStart));
            }
          } catch (Exception ex) {}
            return;
        }
    }

    private void paintTitle(Graphics graphics) {
        // Step 0 draws the menu and reads keys. Steps 1 to 5 are the five menu entries in order,
        // and step 6 is the new-game setup reached from step 1.
        switch (nextState) {
        case 0:
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(658750);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          try {
            // The title image is loaded once and cached here. Step 1 drops it before a new game
            // begins.
            if (backgroundImage3 == null) {
              backgroundImage3 = loadImage("title.png", "/b.d");
            }
            
          } catch (Exception ex) {}
          graphics.drawImage(backgroundImage3, 0, 0, 20);
          for (index = 0; index < 5; index++) {
            graphics.setColor(232, 220, 192);
            if (index == menuCursor) {
              graphics.setColor(196, 122, 79);
            }
            // Entries are drawn 12 pixels apart starting at y 62, and the entry at menuCursor is
            // drawn in the highlight colour.
            graphics.drawString(mainMenuItems[index], 41, 62 + index * 12, 20);
          }
          switch (pendingKey) {
          case -6:case 53:
            nextState = menuCursor + 1;
            pendingKey = 8888;
            break;

          case -2:
            // The cursor wraps around: down from entry 4 goes to 0, and up from 0 goes to 4.
            menuCursor = (byte)(menuCursor < 4 ? menuCursor + 1 : 0);
            pendingKey = 8888;
            break;

          case -1:
            menuCursor = (byte)(menuCursor > 0 ? menuCursor - 1 : 4);
            pendingKey = 8888;
            break;
          }
          return;

        case 1:
          nextState = 6;
          backgroundImage3 = null;
          System.gc();
          return;

        case 2:
          // When loadProgress returns 0, the title menu is shown again.
          if (0 == loadProgress()) {
            nextState = 0;
          }
          return;

        case 3:
          // A non-zero result means the player pressed back on the text screen, so the title menu
          // is shown again.
          if (paintTextPage(graphics, introText) != 0) {
            nextState = 0;
          }
          return;

        case 4:
          if (paintTextPage(graphics, contactText) != 0) {
            nextState = 0;
          }
          return;

        case 5:
          // Clearing paused makes run leave its loop after this frame.
          paused = false;
          return;

        case 6:
          // Starts a new game with fresh tables, the player at (10, 12) and level 1.
          initTables();
          playerX = 10;
          playerY = 12;
          loadLevel(1);
          animFrame2 = 4;
          return;
        }
    }

    /**
     * Draws one page of text and handles paging keys. It returns 1 when the player backs out and 0
     * otherwise, and keeps the page number in enemyCount across frames.
     */
    private byte paintTextPage(Graphics graphics, String text) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(14079667);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      int lines = 0;
      int col = 0;
      int pos;
      // skip the lines of the pages before the current one (6 lines per page)
      for (pos = 0; pos < text.length() && lines / 6 < enemyCount; pos++) {
        if (text.charAt(pos) == '&') col = 0;
        if (++col >= 8 || text.charAt(pos) == '\n') {
          lines++;
          col = 0;
        }
      }
      // If the skip loop ran to the end of the text, the page is past the last one, so the page
      // number is stepped back for the next frame.
      if (pos < text.length()) {
        drawWrappedText(graphics, text, 7, 4, pos, 6, 8);
      } else {
        enemyCount--;
      }
      switch (pendingKey) {
      // Back resets the page to 0 so the text opens on its first page next time.
      case -7:
        pendingKey = 8888;
        enemyCount = 0;
        return 1;
      case -6:case -5:case -2:case 53:
        // Paging forward only happens while text remains past this page. Paging back stops at page
        // 0.
        if (pos < text.length()) {
          enemyCount++;
        }
        break;
      case -1:
        if (enemyCount > 0) {
          enemyCount--;
        }
        break;
      }
      // Any other key is thrown away too, so keys never pile up while this screen is open.
      pendingKey = 8888;
      // Texts are matched by reference, which works only when callers pass these same String
      // fields. contactText drops the page-turn button from page 2 on, and the other texts drop it
      // from page 5 on.
      if (text == storyText) {
        paintPageButtons(graphics, "翻页", "跳过");
      } else if (text == contactText) {
        if (enemyCount >= 2) {
          paintPageButtons(graphics, "", "返回");
        } else {
          paintPageButtons(graphics, "翻页", "返回");
        }
      } else {
        if (enemyCount >= 5) {
          paintPageButtons(graphics, "", "返回");
        } else {
          paintPageButtons(graphics, "翻页", "返回");
        }
      }
      return 0;
    }

    /**
     * Draws the two soft-key buttons in the bottom corners. An empty label skips its panel, and
     * drawing the empty string shows nothing.
     */
    private void paintPageButtons(Graphics graphics, String left, String right) {
      if (left.length() != 0) drawPanel(graphics, -1, screenHeight - 20, 37, 21, 10053171, true);
      if (right.length() != 0) drawPanel(graphics, screenWidth - 35, screenHeight - 20, 36, 21, 10053171, true);
      graphics.setColor(255, 255, 231);
      graphics.drawString(left, 5, screenHeight - 17, 20);
      graphics.drawString(right, screenWidth - 29, screenHeight - 17, 20);
    }

}
