import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleCanvas extends FullCanvas implements Runnable {
   public boolean running = true;
   public Player player;
   public static int screenWidth;
   public static int screenHeight;
   private static Font font;
   /**
    * Loops use index, subIndex and scanIndex as shared fields. A method that loops on the same
    * field changes the counter of any loop it is called from.
    */
   public int index;
   public int subIndex;
   public int counter;
   public int expGained;
   public Image tileImg;
   public Image enemyImg;
   public Image heroImg;
   public Image walkerImg;
   public Image overlayTileImg;
   public Image bgImg;
   public Image bgMiddleImg;
   public Image titleImg;
   public Image faceImg;
   public Image markerImg;
   public int state = 0;
   public int subState = 0;
   public boolean inBattle = false;
   public boolean dialogOpen = false;
   public byte bgCols = 0;
   public byte bgRows = 0;
   public byte[][] bgTiles;
   public byte[][] bgOverlay;
   public short mapWidth = 0;
   public short mapHeight = 0;
   public byte[][] mapTiles = null;
   // 1 = blocked, 2 = overlay tile drawn above the walker
   public byte[][] walkableMap = null;
   public byte[][] overlayMap = null;
   public int tilesPerRow;
   public EventScript[] actors = null;
   public byte actorCount = 0;
   public int[][] enemyFrames;
   public int[][] enemyBobFrames;
   public byte[][] heroShadowWidths;
   public int[][] heroFrames;
   public int[][] heroBobFrames;
   public short playerCol;
   public short playerRow;
   public byte stepOffsetX;
   public byte stepOffsetY;
   public byte walkerMode;
   public byte walkerFrame;
   public byte walkerDirection;
   public int[] levelExp;
   public short[][] heroStats;
   public int[] heroExp;
   public String[] heroNames;
   public String[][] skillNames;
   public short[][] itemStock;
   public String[][] itemNames;
   public short[][] enemyData;
   public short tileCol;
   public short tileRow;
   public short drawX;
   public short drawY;
   public int srcCol;
   public int srcRow;
   public short viewCol;
   public short viewRow;
   public short viewEndCol;
   public short viewEndRow;
   public short viewX;
   public short viewY;
   public short activeHero;
   public byte[][] heroCommands;
   public byte roundPhase;
   public short[][] enemySlots;
   public short[][] battlePositions;
   public byte battleResult;
   public byte actionStep;
   public byte actingUnit;
   public byte actionTimer;
   public int bobCounter;
   public int scanIndex;
   public byte menuSelection;
   public int walkerX;
   public int walkerY;
   public int walkerFrameX;

   private void settleBattle() {
      String text = "";
      switch (battleResult) {
      case 1:
         String loot = new StringBuffer(String.valueOf(text)).append("战斗获胜！").toString();
         expGained = 0;
         index = 0;

         // collect experience and possible item drops of every enemy slot
         for (scanIndex = 0; index < 3; scanIndex++) {
            if (enemySlots[index][0] > 0) {
               expGained += enemyData[enemySlots[index][0]][4];
               // A second drop is rolled only when the first fails, so each enemy yields at most
               // one item. Columns 4..8 of enemyData hold experience, item, chance, item, chance.
               if (roll(enemyData[enemySlots[index][0]][6])) {
                  loot = new StringBuffer(String.valueOf(loot)).append("获得").append(itemNames[enemyData[enemySlots[index][0]][5]][0]).append("，").toString();
                  itemStock[enemyData[enemySlots[index][0]][5]][0]++;
               } else if (roll(enemyData[enemySlots[index][0]][8])) {
                  loot = new StringBuffer(String.valueOf(loot)).append("获得").append(itemNames[enemyData[enemySlots[index][0]][7]][0]).append("，").toString();
                  itemStock[enemyData[enemySlots[index][0]][7]][0]++;
               }
            }

            index++;
         }

         text = new StringBuffer(String.valueOf(loot)).append("得到").append(expGained).append("点经验值！").toString();

         for (index = 0; index < 3; index++) {
            // Only heroes that are present and still have 体力 share the experience.
            if (heroStats[index][0] > 0 && heroStats[index][2] > 0) {
               heroStats[index][0] = 1;
               heroExp[index] += expGained;
               // The threshold for the current level sits at levelExp[level-1], so at most one
               // level is gained per battle, and level 50 is the cap.
               if (heroStats[index][1] < 50 && heroExp[index] >= levelExp[heroStats[index][1] - 1]) {
                  heroStats[index][1]++;

                  // Stats 4..9 grow by the matching values in 10..15. This must run before the
                  // refill below so that current 体力 and 精力 (2, 3) are set to the new maximums (4,
                  // 5).
                  for (subIndex = 4; subIndex < 10; subIndex++) {
                     heroStats[index][subIndex] += heroStats[index][subIndex + 6];
                  }

                  for (subIndex = 2; subIndex < 4; subIndex++) {
                     heroStats[index][subIndex] = heroStats[index][subIndex + 2];
                  }

                  text = new StringBuffer(String.valueOf(text)).append(heroNames[index]).append("等级上升至").append(heroStats[index][1]).append("级！").toString();
                  // Only levels 5 and 14 pass this test. Level 5 sets flag slot 24 and names skill
                  // (5/5-1)<<3 = 0, and level 14 sets slot 25 and names skill (14/5-1)<<3 = 8.
                  if (heroStats[index][1] % 9 == 5 && heroStats[index][1] < 15) {
                     heroStats[index][24 + heroStats[index][1] / 9] = 1;
                     text = new StringBuffer(String.valueOf(text)).append(heroNames[index]).append("学会").append(skillNames[index][heroStats[index][1] / 5 - 1 << 3]).append("！").toString();
                  }
               }
            }
         }

         // Status slots 20..22 of hero 0 add a message once they reach 28.
         for (index = 20; index < 23; index++) {
            if (heroStats[0][index] >= 28) {
               text = new StringBuffer(String.valueOf(text)).append(statusMessage(0, index, scanIndex)).toString();
            }
         }

         subState = 7;
         showMessage(text, -1);
         return;
      case 2:
         text = new StringBuffer(String.valueOf(text)).append("一切都结束了。").toString();
         break;
      default:
         break;
      }

      subState = 7;
      showMessage(text, -1);
   }

   private void drawCanvaParts(Graphics graphics) {
      this.drawBattleBackground(graphics);
      this.paintDialog(graphics);

      for (this.index = 0; this.index < 3; ++this.index) {
         if (this.heroStats[this.index][0] > 0) {
            this.drawUnit(graphics, this.battlePositions[this.index][0], this.battlePositions[this.index][1], this.index, 0, 0, this.index == this.activeHero ? 1 : 0);
         }
      }

      for (this.index = 0; this.index < 3; ++this.index) {
         if (this.enemySlots[this.index][1] > 0) {
            // Positions 0..2 belong to heroes and 3..5 to enemies. An enemy is drawn while the
            // second field of its slot is positive.
            this.drawUnit(graphics, this.battlePositions[this.index + 3][0], this.battlePositions[this.index + 3][1], this.enemySlots[this.index][0], 0, 0, 0);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);

      // Horizontal lines on every second row take a grey level equal to their y, e.g. 206 at
      // y=206. Components must stay within 0..255, so this holds only while screenHeight is at
      // most 256.
      for (this.index = 0; this.index < screenHeight >> 1; ++this.index) {
         graphics.setColor(this.index << 1, this.index << 1, this.index << 1);
         graphics.drawLine(0, this.index << 1, screenWidth, this.index << 1);
      }

      // The battle result only takes effect once the message is closed. A win moves to state 2,
      // and a defeat frees the map and returns to state 1.
      if (!this.dialogOpen) {
         switch (this.battleResult) {
         case 1:
            this.state = 2;
            this.subState = 0;
            return;
         case 2:
            this.releaseResources();
            this.state = 1;
            this.subState = 0;
            this.inBattle = false;
            break;
         default:
            break;
         }
      }
   }

   private void evaluateBattleRound(byte heroIndex, byte itemId, byte action) {
      // A negative index starts a new round, so the search below begins at hero 0.
      if (heroIndex < 0) {
         heroIndex = -1;
      } else {
         this.subState = 1;
         this.heroCommands[heroIndex][0] = action;
         this.heroCommands[heroIndex][1] = itemId;
      }

      // advance to the next hero that is present and still alive
      byte next = (byte) (heroIndex + 1);

      while (next < 3 && (this.heroStats[next][0] <= 0 || this.heroStats[next][2] <= 0)) {
         ++next;
      }

      this.activeHero = next;
      // Once no living hero is left to command, subState 5 runs the round and the action
      // sequencing is reset.
      if (this.activeHero >= 3) {
         this.activeHero = 0;
         this.subState = 5;
         this.roundPhase = 0;
         this.actionStep = 0;
         this.actingUnit = -1;
         this.actionTimer = 0;
      }

      // Stock is taken at selection time. Ids outside 0..19, e.g. -1, mean no item.
      if (itemId >= 0 && itemId < 20) {
         --this.itemStock[itemId][0];
      }

   }

   private void paintDialog(Graphics graphics) {
      this.drawPanel(graphics, 4, 155, 167, 47, 6246455, true);
      this.drawPanel(graphics, 7, 158, 161, 41, 14079667, true);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // The 30x30 clip shows one face of the sheet. Offsets 0, 60 and 30 pick heroes 0, 1 and 2.
      graphics.setClip(15, 164, 30, 30);
      switch (this.activeHero) {
      case 0:
         graphics.drawImage(this.faceImg, 15, 164, 20);
         break;
      case 1:
         graphics.drawImage(this.faceImg, -45, 164, 20);
         break;
      case 2:
         graphics.drawImage(this.faceImg, -15, 164, 20);
         break;
      default:
         break;
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      // Slots 2/4 are current and maximum 体力, and 3/5 are current and maximum 精力.
      graphics.drawString(new StringBuffer("体力    ").append(String.valueOf(this.heroStats[this.activeHero][2])).append("/").append(String.valueOf(this.heroStats[this.activeHero][4])).toString(), 55, 162, 20);
      graphics.drawString(new StringBuffer("精力    ").append(String.valueOf(this.heroStats[this.activeHero][3])).append("/").append(String.valueOf(this.heroStats[this.activeHero][5])).toString(), 55, 180, 20);
   }

   private void drawBattleBackground(Graphics graphics) {
      this.drawX = 0;
      this.drawY = 0;

      for (this.tileRow = 0; this.tileRow < this.bgRows; ++this.tileRow) {
         for (this.tileCol = 0; this.tileCol < this.bgCols; ++this.tileCol) {
            graphics.setClip(this.drawX, this.drawY, 16, 16);
            // Tile numbers are laid out tilesPerRow to a row in the sheet. With 8 per row, tile 19
            // is row 2, column 3, and the sheet is drawn at drawX-48, drawY-32 so the 16x16 clip
            // shows only that cell.
            this.srcRow = this.bgTiles[this.tileCol][this.tileRow] / this.tilesPerRow;
            this.srcCol = this.bgTiles[this.tileCol][this.tileRow] - this.srcRow * this.tilesPerRow;
            graphics.drawImage(this.tileImg, this.drawX - (this.srcCol << 4), this.drawY - (this.srcRow << 4), 20);
            if (this.bgOverlay[this.tileCol][this.tileRow] >= 0) {
               this.srcRow = this.bgOverlay[this.tileCol][this.tileRow] / this.tilesPerRow;
               this.srcCol = this.bgOverlay[this.tileCol][this.tileRow] - this.srcRow * this.tilesPerRow;
               graphics.drawImage(this.overlayTileImg, this.drawX - (this.srcCol << 4), this.drawY - (this.srcRow << 4), 20);
            }

            this.drawX += 16;
         }

         this.drawX = 0;
         this.drawY += 16;
      }
   }

   private void drawUnit(Graphics graphics, int x, int y, int unit, int pose, int unused, int ring) {
      byte width;
      if (unit < 3) {
         width = this.heroShadowWidths[pose][0];
         // Hero 2 in pose 2 borrows the pose 1 shadow width.
         if (unit == 2 && pose == 2) {
            width = this.heroShadowWidths[1][0];
         }
      } else {
         width = this.enemyShadowWidths[unit][0];
      }

      if (unit == 3) {
         drawShadow(graphics, x, y + 7, unit, ring, width);
      } else {
         drawShadow(graphics, x, y, unit, ring, width);
      }

      if (unit < 3) {
         // A hero with no 体力 shows frame set 9 without bobbing unless ring is -1.
         if (this.heroStats[unit][2] <= 0 && ring != -1) {
            this.drawFrames(graphics, this.heroImg, this.heroFrames[9], null, x, y);
         } else {
            // Frame sets are grouped three heroes per pose.
            this.drawFrames(graphics, this.heroImg, this.heroFrames[pose * 3 + unit], this.heroBobFrames[pose * 3 + unit], x, y);
         }
      } else {
         this.drawFrames(graphics, this.enemyImg, this.enemyFrames[unit], this.enemyBobFrames[unit], x, y);
         if (pose > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Anchor 36 puts the marker's bottom-left corner at half the shadow width.
            graphics.drawImage(this.markerImg, x + (width >> 1), y + 2, 36);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   // each frame entry holds six ints: image offset x, y, then clip x, y, width, height
   private void drawFrames(Graphics graphics, Image image, int[] frames, int[] bobFrames, int x, int y) {
      if (frames != null) {
         // A trailing entry shorter than six ints is ignored.
         for (this.scanIndex = 0; this.scanIndex + 6 <= frames.length; this.scanIndex += 6) {
            graphics.setClip(x + frames[this.scanIndex + 2], y + frames[this.scanIndex + 3], frames[this.scanIndex + 4], frames[this.scanIndex + 5]);
            graphics.drawImage(image, x + frames[this.scanIndex], y + frames[this.scanIndex + 1], 20);
         }
      }

      if (bobFrames != null) {
         for (this.scanIndex = 0; this.scanIndex + 6 <= bobFrames.length; this.scanIndex += 6) {
            // The bob shifts parts down by bobCounter/3, e.g. 7 gives 2 px.
            graphics.setClip(x + bobFrames[this.scanIndex + 2], y + bobFrames[this.scanIndex + 3] + this.bobCounter / 3, bobFrames[this.scanIndex + 4], bobFrames[this.scanIndex + 5]);
            graphics.drawImage(image, x + bobFrames[this.scanIndex], y + bobFrames[this.scanIndex + 1] + this.bobCounter / 3, 20);
         }
      }
   }

   /**
    * Mode 0 draws a plain shadow, 1..3 add a yellow, orange or light blue ring, and 4 draws
    * nothing.
    */
   private static void drawShadow(Graphics graphics, int x, int y, int unit, int mode, int width) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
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
         // The ring is 5 px wider on each side and starts 4 px higher. Width 20 gives a 30x13
         // ellipse.
         graphics.fillArc(x - 5, y - 4, width + 5 + 5, 13, 0, 360);
      }

      graphics.setColor(0);
      graphics.fillArc(x, y, width, 7, 0, 360);
   }

   private void drawMenu(Graphics graphics, String[] items) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // The last item is shown only while hero 1's first slot is 1.
      int count = this.heroStats[1][0] == 1 ? items.length : items.length - 1;
      // Rows are font height plus 3 px, centred vertically.
      int top = screenHeight - count * (font.getHeight() + 3) >> 1;
      // Panel width comes from items[0] alone, so the first item must be the widest.
      this.drawPanel(graphics, (screenWidth - font.stringWidth(items[0]) >> 1) - 14, top - 6, font.stringWidth(items[0]) + 12 + 13, count * (font.getHeight() + 3) + 3 + 6, 14079667, true);
      this.drawPanel(graphics, (screenWidth - font.stringWidth(items[0]) >> 1) - 14 + 3, top - 3, font.stringWidth(items[0]) + 12 + 7, count * (font.getHeight() + 3) + 3, 14079667, true);

      for (this.index = 0; this.index < count; ++this.index) {
         graphics.setColor(0);
         if (this.index == this.menuSelection) {
            graphics.setColor(16711680);
         }

         graphics.drawString(items[this.index], screenWidth - font.stringWidth(items[this.index]) >> 1, top + this.index * (font.getHeight() + 3), 20);
      }
   }

   /**
    * The last matching active actor wins, and -1 means none.
    */
   private byte findActor(int col, int row, int trigger) {
      byte found = -1;

      for (this.index = 0; this.index < this.actorCount; ++this.index) {
         if (this.actors[this.index] != null && this.actors[this.index].col == col && this.actors[this.index].row == row && this.actors[this.index].trigger == trigger && this.actors[this.index].isActive(this)) {
            found = (byte) this.index;
         }
      }

      return found;
   }

   private boolean isPassable(int col, int row) {
      // Cells outside the map count as blocked.
      return col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight ? this.walkableMap[col][row] != 1 : false;
   }

   private void paintMap(Graphics graphics) {
      // Screen position is one tile left of and above the view offset. The sprite rises 11 px
      // because it is 30 tall on 16 px tiles, e.g. playerCol 10, viewCol 4 gives x = 80.
      this.walkerX = this.playerCol - this.viewCol - 1 << 4;
      this.walkerY = (this.playerRow - this.viewRow - 1 << 4) - 11;
      if (this.currentFacing() == 0) {
         this.walkerX += this.stepOffsetX;
      }

      if (this.currentFacing() == 2) {
         this.walkerY += this.stepOffsetY;
      }

      graphics.setClip(this.walkerX, this.walkerY, 16, 30);
      // Frames start at 1 and each spans three 16 px columns, so frame 2 starts at 48.
      this.walkerFrameX = (this.walkerFrame - 1) * 16 * 3;
      switch (this.walkerMode) {
      case 1:
         graphics.drawImage(this.walkerImg, this.walkerX - this.walkerFrameX, this.walkerY, 20);
         break;
      case 2:
         // Directions 0 and 2 use the block's first column, 1 the second and 3 the third.
         switch (this.walkerDirection) {
         case 0:
            graphics.drawImage(this.walkerImg, this.walkerX - this.walkerFrameX - 0, this.walkerY, 20);
            break;
         case 1:
            graphics.drawImage(this.walkerImg, this.walkerX - this.walkerFrameX - 16, this.walkerY, 20);
            break;
         case 2:
            graphics.drawImage(this.walkerImg, this.walkerX - this.walkerFrameX - 0, this.walkerY, 20);
            break;
         case 3:
            graphics.drawImage(this.walkerImg, this.walkerX - this.walkerFrameX - 32, this.walkerY, 20);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Overlay tiles are drawn after the walker so type-2 cells cover it.
      this.drawX = this.viewX;
      this.drawY = this.viewY;

      for (this.tileRow = this.viewRow; this.tileRow < this.viewEndRow; ++this.tileRow) {
         for (this.tileCol = this.viewCol; this.tileCol < this.viewEndCol; ++this.tileCol) {
            if (this.tileCol >= 0 && this.tileRow >= 0 && this.tileCol < this.mapWidth && this.tileRow < this.mapHeight) {
               graphics.setClip(this.drawX, this.drawY, 16, 16);
               if (this.overlayMap[this.tileCol][this.tileRow] >= 0 && this.walkableMap[this.tileCol][this.tileRow] == 2) {
                  // The overlay sheet here is taken as eight tiles wide whatever tilesPerRow is:
                  // 19 >> 3 = row 2, column 19-16 = 3.
                  this.srcRow = this.overlayMap[this.tileCol][this.tileRow] >> 3;
                  this.srcCol = this.overlayMap[this.tileCol][this.tileRow] - (this.srcRow << 3);
                  graphics.drawImage(this.overlayTileImg, this.drawX - (this.srcCol << 4), this.drawY - (this.srcRow << 4), 20);
               }
            }

            this.drawX += 16;
         }

         this.drawX = this.viewX;
         this.drawY += 16;
      }

   }

   /**
    * Dropping the map, enemy image and actors lets the collector reclaim them before leaving the
    * battle.
    */
   public final void releaseResources() {
      this.mapTiles = null;
      this.walkableMap = null;
      this.overlayMap = null;
      this.drawX = 0;
      this.drawY = 0;
      this.enemyImg = null;
      this.actors = null;
      System.gc();
   }
}
