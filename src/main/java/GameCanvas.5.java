/*
 * Drives a three-against-three turn-based battle on a Nokia full-screen canvas, where each paint
 * call both draws one frame and advances the battle by one step. paintPhase dispatches on
 * nextState: a board slide-in, a command menu, target selection, item and skill screens, and a
 * turn animator that plays each actor's action over several frames before calling applySkill. Key
 * input arrives in pendingKey, and each handler resets it to 8888 so one press is acted on only
 * once. Turn order comes from dialogBytes, and the actions chosen at the menu are stored per unit
 * in actionLog. The many shared fields also serve as loop counters between calls, so their values
 * carry over from frame to frame.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each method reads and writes the shared fields directly, so a draw helper that changes index,
 * count or cursor also changes the state seen by its caller.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   public static int screenWidth;
   public static int screenHeight;
   public int state = 0;
   /**
    * Battle phase selected by paintPhase: 0 slide-in, 1 command menu, 2 and 3 item and skill
    * screens, 4 target selection, 5 turn playback, 6 settlement, 7 battle scene, 8 equip screen.
    */
   public int nextState = 0;
   /**
    * Key code of the last press. Handlers reset it to 8888 after reading it, which stands for no
    * pending key.
    */
   public int pendingKey = 0;
   /**
    * One row per party unit 0 to 2. Column 0 above zero means the unit is present. Column 2 at
    * zero or below stops it from acting, and column 4 caps column 2 during round-end regeneration.
    * Column 6 feeds plain attacks, column 7 reduces enemy damage, and column 9 scales skills.
    */
   public short[][] unitStats;
   /**
    * Indexed by item id. Column 0 is incremented when a queued item is given back, and column 1 is
    * read as the amount an item produces.
    */
   public short[][] itemCounts;
   /**
    * Indexed by enemy card id. Column 9 is the least damage that enemy can deal.
    */
   public short[][] cardData;
   public short agilityBase;
   public short magicBase;
   public short selectedUnit;
   /**
    * Value passed to advanceTurn as the action when targeting is confirmed in modes 1 and 2.
    */
   public byte defaultTarget;
   /**
    * Turn order for the round. Values 0 to 2 are party units and 10 to 12 are enemies 0 to 2.
    */
   public byte[] dialogBytes;
   /**
    * Per party unit: column 0 holds the target (an enemy as index+10, otherwise a slot index), and
    * column 1 holds the action, where -1 is a plain attack, 0 to 19 an item, and 23 or more a
    * skill.
    */
   public byte[][] actionLog;
   /**
    * Number of actors in this round's turn order. The round ends once attackType reaches it.
    */
   public byte currentDialog;
   /**
    * Position in dialogBytes of the actor whose action is playing.
    */
   public byte attackType;
   /**
    * One row per enemy: column 0 card id and sprite, column 1 above zero while alive, column 2
    * attack, column 3 defense.
    */
   public short[][] enemyStats2;
   /**
    * Screen positions: rows 0 to 2 for party units, rows 3 to 5 for enemies 0 to 2.
    */
   public short[][] slotPositions;
   public byte battleMode;
   public byte introStep;
   /**
    * Selection during targeting: 0 to 2 pick a party unit, 10 to 12 pick enemy cursor-10.
    */
   public byte cursor;
   /**
    * Targeting mode from the menu: 0 plain attack, 1 item on an ally, 2 skill on an enemy.
    */
   public byte counter;
   /**
    * Frame counter of the current action animation. It is incremented once per paint, and each
    * action type keys its frames off it.
    */
   public byte actionStep;
   public short attackPower;
   /**
    * Party unit chosen by the current enemy attack, or -1 when none was alive.
    */
   public byte flag;
   /**
    * When 1, actions play through drawAutoAttack and dead targets are not skipped or retargeted.
    */
   public byte autoMode;
   public static Random random = new Random();
   public Image backgroundImage;
   public Image backgroundImage2;
   public Image overlayImage;
   public Image effectImage;
   public Image backgroundImage3;
   public Image headImage;
   public Image bloodImage;
   public Image spriteImage;
   /**
    * Shared scratch counters. The loops in drawTurn also use index to hold the projectile length.
    */
   public int index;
   public int subIndex;
   public int count;
   public int animFrame3;
   public int equippedId;
   public int lastChoice;
   /**
    * Highlighted command in the menu, kept in the range 0 to 3 by wrap-around.
    */
   public byte difficulty;

   /**
    * Each call is one frame: it advances a six-step animation counter and then draws and updates
    * the current phase.
    */
   private void paintPhase(Graphics graphics) {
      this.animFrame3 = (this.animFrame3 + 1) % 6;

      switch(this.nextState) {
      case 0:
         // slide the board in from below
         if (this.introStep <= 8) {
            this.pendingKey = 8888;
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.translate(0, (8 - this.introStep) * 16);
            this.drawBoard(graphics);
            ++this.introStep;
         } else {
            this.advanceTurn((byte)-1, (byte)-1, (byte)0);
            this.nextState = 1;
         }
         return;
      case 1:
         this.drawBoard(graphics);
         return;
      case 2:
         this.drawSelectPhase(graphics);
         return;
      case 3:
         this.drawMovePhase(graphics);
         return;
      case 4:
         this.drawTargetPhase(graphics);
         return;
      case 5:
         this.drawTurn(graphics);
         return;
      case 6:
         this.settleBattle();
         return;
      case 7:
         this.paintBattleScene(graphics);
         return;
      case 8: 
         this.drawEquipScreen(graphics);
      default:
      }
   }

   /**
    * Draws the battlefield and the command menu, then handles one key: up and down move the menu,
    * and confirm opens targeting or steps back one unit.
    */
   private void drawBoard(Graphics graphics) {
      this.drawMap2(graphics);
      this.drawStats(graphics);

      for(this.index = 0; this.index < 3; ++this.index) {
         if (this.unitStats[this.index][0] > 0) {
            // The unit whose command is being chosen gets highlight 1.
            this.drawCharacterSlot(graphics, this.slotPositions[this.index][0], this.slotPositions[this.index][1], this.index, 0, 0, this.index == this.selectedUnit ? 1 : 0);
         }
      }

      for(this.index = 0; this.index < 3; ++this.index) {
         if (this.enemyStats2[this.index][1] > 0) {
            this.drawCharacterSlot(graphics, this.slotPositions[this.index + 3][0], this.slotPositions[this.index + 3][1], this.enemyStats2[this.index][0], 0, 0, 0);
         }
      }

      this.drawMenu2(graphics);
      switch(this.pendingKey) {
      // Each confirmed command sets the targeting mode and places the cursor on the first living
      // candidate. If none is alive, it stays at 10 or 0.
      case -6:		// left soft key
      case 53:		// key 5
         switch(this.difficulty) {
         case 0:
            this.nextState = 4;
            this.counter = 0;
            this.cursor = 10;

            for(this.index = 0; this.index < 3; ++this.index) {
               if (this.enemyStats2[this.index][1] > 0) {
                  this.cursor = (byte)(this.index + 10);
                  break;
               }
            }
            break;
         case 1:
            this.nextState = 2;
            this.counter = 1;
            this.cursor = 0;

            for(this.index = 0; this.index < 3; ++this.index) {
               if (this.unitStats[this.index][0] > 0) {
                  this.cursor = (byte)this.index;
                  break;
               }
            }
            break;
         case 2:
            this.nextState = 3;
            this.counter = 2;
            this.cursor = 10;

            for(this.index = 0; this.index < 3; ++this.index) {
               if (this.enemyStats2[this.index][1] > 0) {
                  this.cursor = (byte)(this.index + 10);
                  break;
               }
            }
            break;
         case 3:
            // step back to the previous living unit
            this.equippedId = this.selectedUnit;
            switch(this.selectedUnit) {
            case 1:
               if (this.unitStats[0][0] > 0 && this.unitStats[0][2] > 0) {
                  --this.selectedUnit;
               }
               break;
            case 2:
               if (this.unitStats[1][0] > 0 && this.unitStats[1][2] > 0) {
                  --this.selectedUnit;
               } else if (this.unitStats[0][0] > 0 && this.unitStats[0][2] > 0) {
                  this.selectedUnit = (short)(this.selectedUnit - 2);
               }
            }

            // When the selection moved back, the itemCounts column 0 of the action id recorded for
            // the unit now selected is incremented. Only item ids 0 to 19 count: -1 (no item) and
            // skill ids increment nothing.
            if (this.equippedId != this.selectedUnit && this.actionLog[this.selectedUnit][1] >= 0 && this.actionLog[this.selectedUnit][1] < 20) {
               this.itemCounts[this.actionLog[this.selectedUnit][1]][0]++;
            }
         }
         break;
      case -2:		// down
         // Menu choice wraps: moving down from 3 goes to 0, and moving up from 0 goes to 3.
         ++this.difficulty;
         if (this.difficulty > 3) {
            this.difficulty = 0;
         }
         break;
      case -1:		// up
         --this.difficulty;
         if (this.difficulty < 0) {
            this.difficulty = 3;
         }
      }

      // Clears the key even when it was not handled, so a press never carries into the next frame.
      this.pendingKey = 8888;
   }

   private void drawSelectPhase(Graphics graphics) {
      drawItemList(graphics);
   }

   private void drawMovePhase(Graphics graphics) {
      drawSkillScreen(graphics);
   }

   /**
    * Target selection screen: it highlights the current candidate, moves the cursor over living
    * slots only, and on confirm records the choice through advanceTurn.
    */
   private void drawTargetPhase(Graphics graphics) {
      this.drawMap2(graphics);
      this.drawStats(graphics);

      for(this.index = 0; this.index < 3; ++this.index) {
         if (this.unitStats[this.index][0] > 0) {
            // Modes 0 and 2 pick enemies, so the acting unit gets highlight 1 and the enemy under
            // the cursor gets highlight 2. Mode 1 picks allies, so the ally under the cursor gets
            // highlight 3.
            switch(this.counter) {
            case 0:
            case 2:
               this.drawCharacterSlot(graphics, this.slotPositions[this.index][0], this.slotPositions[this.index][1], this.index, 0, 0, this.index == this.selectedUnit ? 1 : 0);
               break;
            case 1:
               this.drawCharacterSlot(graphics, this.slotPositions[this.index][0], this.slotPositions[this.index][1], this.index, 0, 0, this.index == this.cursor ? 3 : 0);
            }
         }
      }

      for(this.index = 0; this.index < 3; ++this.index) {
         if (this.enemyStats2[this.index][0] > 0 && this.enemyStats2[this.index][1] > 0) {
            switch(this.counter) {
            case 0:
            case 2:
               this.drawCharacterSlot(graphics, this.slotPositions[this.index + 3][0], this.slotPositions[this.index + 3][1], this.enemyStats2[this.index][0], 0, 0, this.index == this.cursor - 10 ? 2 : 0);
               break;
            case 1:
               this.drawCharacterSlot(graphics, this.slotPositions[this.index + 3][0], this.slotPositions[this.index + 3][1], this.enemyStats2[this.index][0], 0, 0, 0);
            }
         }
      }

      switch(this.pendingKey) {
      // Cancel returns to the command menu without recording anything.
      case -7: // right soft key
         this.nextState = 1;
         break;
      case -6: // left soft key
      case 53: // key 5
         // A plain attack records -1 as its action. Items and skills pass defaultTarget.
         // advanceTurn then receives the acting unit, that action and the cursor as the target.
         switch(this.counter) {
         case 0:
            this.equippedId = -1;
            break;
         case 1:
         case 2:
            this.equippedId = this.defaultTarget;
         }

         this.advanceTurn((byte)this.selectedUnit, (byte)this.equippedId, this.cursor);
         break;
      // Down moves to the next living slot in the same group, jumping one dead slot (0 to 2, or 10
      // to 12). It never wraps, so cursor 2 or 12 stays put. Allies count as living by column 0
      // and enemies by column 1.
      case -2:	// down
         switch(this.cursor) {
         case 0:
            if (this.unitStats[1][0] > 0) {
               ++this.cursor;
            } else if (this.unitStats[2][0] > 0) {
               this.cursor = (byte)(this.cursor + 2);
            }
            break;
         case 1:
            if (this.unitStats[2][0] > 0) {
               ++this.cursor;
            }
            break;
         case 10:
            if (this.enemyStats2[1][1] > 0) {
               ++this.cursor;
            } else if (this.enemyStats2[2][1] > 0) {
               this.cursor = (byte)(this.cursor + 2);
            }
            break;
         case 11:
            if (this.enemyStats2[2][1] > 0) {
               ++this.cursor;
            }
         }
      default:
         break;
      // Up mirrors down: it skips one dead slot, and 0 or 10 stays put.
      case -1:	// up
         switch(this.cursor) {
         case 1:
            if (this.unitStats[0][0] > 0) {
               --this.cursor;
            }
            break;
         case 2:
            if (this.unitStats[1][0] > 0) {
               --this.cursor;
            } else if (this.unitStats[0][0] > 0) {
               this.cursor -= 2;
            }
            break;
         case 11:
            if (this.enemyStats2[0][1] > 0) {
               --this.cursor;
            }
            break;
         case 12:
            if (this.enemyStats2[1][1] > 0) {
               --this.cursor;
            } else if (this.enemyStats2[0][1] > 0) {
               this.cursor -= 2;
            }
         }
      }

      this.pendingKey = 8888;
   }

   /**
    * Plays the round one actor at a time. Each call draws one frame of the current actor's action.
    * The action's own code then calls applySkill on its last frame, and actors that cannot act are
    * skipped by incrementing attackType.
    */
   private void drawTurn(Graphics graphics2D) {
      if (this.attackType >= this.currentDialog) {
         // every actor has moved: end of the round
         this.pendingKey = 8888;
         this.attackType = 0;
         this.nextState = 0;
         this.selectedUnit = 0;

         this.battleMode = this.getBattleState();
         if (this.battleMode != 1 && this.battleMode != 2) {
            // When unit 0's column 20 equals 33, its column 2 grows by itemCounts[33][1] *
            // itemCounts[51][1] and is capped at column 4. For example, with 5 * 2 and values 95
            // of 100, it becomes 105 and is clamped to 100.
            if (this.unitStats[0][20] == 33) {
               this.unitStats[0][2] += this.itemCounts[33][1] * this.itemCounts[51][1];
               if (this.unitStats[0][2] > this.unitStats[0][4]) {
                  this.unitStats[0][2] = this.unitStats[0][4];
               }
            }
         } else {
            this.nextState = 6;
         }

      } else {
         // Values below 3 are party units. Any other value is an enemy stored as index+10.
         this.equippedId = this.dialogBytes[this.attackType];
         if (this.equippedId < 3) {
            // Enemy targets are stored as 10 to 12, so subIndex becomes 0 to 2. Ally targets 0 to
            // 2 give -10 to -8, which the check below ignores.
            this.subIndex = this.actionLog[this.equippedId][0] - 10;
            // A unit with column 2 at zero or below, or with column 0 equal to 2, loses this turn,
            // and its column 0 is set to 1.
            if (this.unitStats[this.equippedId][2] <= 0 || this.unitStats[this.equippedId][0] == 2) {
               this.unitStats[this.equippedId][0] = 1;
               this.attackType++;
               return;
            }

            // retarget if the chosen enemy is already down
            if (this.autoMode == 0 && this.subIndex >= 0 && this.enemyStats2[this.subIndex][1] <= 0) {
               this.subIndex = -1;

               for(this.index = 0; this.index < 3; ++this.index) {
                  if (this.enemyStats2[this.index][1] > 0) {
                     this.subIndex = this.index;
                     this.actionLog[this.equippedId][0] = (byte)(this.subIndex + 10);
                     break;
                  }
               }

               if (this.subIndex == -1) {
                  this.actionStep = 0;
                  this.attackType++;
                  return;
               }
            }
         } else {
            this.subIndex = -1;
            if (this.autoMode == 0 && this.enemyStats2[this.equippedId - 10][1] <= 0) {
               this.attackType++;
               return;
            }
         }

         this.drawMap2(graphics2D);
         this.drawStats(graphics2D);

         // Bystanders are drawn at rest. The actor, its target, and the unit in flag are left out
         // because the animation code below draws them at shifted positions.
         for(this.index = 0; this.index < 3; ++this.index) {
            if (this.unitStats[this.index][0] > 0 && this.equippedId != this.index && this.flag != this.index) {
               this.drawCharacterSlot(graphics2D, this.slotPositions[this.index][0], this.slotPositions[this.index][1], this.index, 0, 0, 0);
            }
         }

         for(this.index = 0; this.index < 3; ++this.index) {
            if (this.enemyStats2[this.index][1] > 0 && this.index != this.subIndex && this.equippedId - 10 != this.index) {
               this.drawCharacterSlot(graphics2D, this.slotPositions[this.index + 3][0], this.slotPositions[this.index + 3][1], this.enemyStats2[this.index][0], 0, 0, 0);
            }
         }

         if (this.autoMode == 1) {
            this.drawAutoAttack(this.equippedId, this.subIndex == -1 ? (int)this.flag : this.subIndex, graphics2D);
         } else {
            if (this.equippedId < 3) {
               ++this.actionStep;
               // plain attack
               if (this.actionLog[this.equippedId][1] == -1) {
                  switch(this.actionStep) {
                  case 1:
                     // Damage is attacker column 6 minus enemy column 3, with at least 1. For
                     // example, 12 against 15 gives -3, which becomes 1.
                     this.attackPower = (short)(this.unitStats[this.equippedId][6] - this.enemyStats2[this.subIndex][3]);
                     if (this.attackPower <= 0) {
                        this.attackPower = 1;
                     }

                     this.selectedUnit = (short)this.equippedId;
                     this.drawCharacterSlot(graphics2D, this.slotPositions[this.subIndex + 3][0], this.slotPositions[this.subIndex + 3][1], this.enemyStats2[this.subIndex][0], 0, 0, 0);
                     // Frame 1 places the attacker 20 pixels right of the enemy. Frame 2 knocks
                     // the enemy 7 pixels left. In frames 2 to 4 the number rises 4 pixels per
                     // frame, from 28 to 36 above the slot. Frame 4 applies the hit.
                     this.drawCharacterSlot(graphics2D, this.slotPositions[this.subIndex + 3][0] + 20, this.slotPositions[this.subIndex + 3][1], this.equippedId, 1, 0, 0);
                     break;
                  case 2:
                     this.drawCharacterSlot(graphics2D, this.slotPositions[this.subIndex + 3][0] - 7, this.slotPositions[this.subIndex + 3][1], this.enemyStats2[this.subIndex][0], 0, 0, 0);
                     this.drawCharacterSlot(graphics2D, this.slotPositions[this.subIndex + 3][0] + 20, this.slotPositions[this.subIndex + 3][1], this.equippedId, 1, 0, 0);
                     graphics2D.setColor(16711680);
                     graphics2D.drawString(String.valueOf(this.attackPower), this.slotPositions[this.subIndex + 3][0] + 8, this.slotPositions[this.subIndex + 3][1] - 28, 20);
                     break;
                  case 3:
                     this.drawCharacterSlot(graphics2D, this.slotPositions[this.subIndex + 3][0], this.slotPositions[this.subIndex + 3][1], this.enemyStats2[this.subIndex][0], 0, 0, 0);
                     this.drawCharacterSlot(graphics2D, this.slotPositions[this.equippedId][0], this.slotPositions[this.equippedId][1], this.equippedId, 0, 0, 0);
                     graphics2D.setColor(16711680);
                     graphics2D.drawString(String.valueOf(this.attackPower), this.slotPositions[this.subIndex + 3][0] + 8, this.slotPositions[this.subIndex + 3][1] - 32, 20);
                     break;
                  case 4:
                     this.drawCharacterSlot(graphics2D, this.slotPositions[this.subIndex + 3][0], this.slotPositions[this.subIndex + 3][1], this.enemyStats2[this.subIndex][0], 0, 0, 0);
                     this.drawCharacterSlot(graphics2D, this.slotPositions[this.equippedId][0], this.slotPositions[this.equippedId][1], this.equippedId, 0, 0, 0);
                     graphics2D.setColor(16711680);
                     graphics2D.drawString(String.valueOf(this.attackPower), this.slotPositions[this.subIndex + 3][0] + 8, this.slotPositions[this.subIndex + 3][1] - 36, 20);
                     this.applySkill(this.equippedId, this.subIndex, -1);
                  }
               }

               // item use
               if (this.actionLog[this.equippedId][1] >= 0 && this.actionLog[this.equippedId][1] <= 19) {
                  // The item user is drawn in pose 2, with a small circle blinking on even frames.
                  this.drawCharacterSlot(graphics2D, this.slotPositions[this.equippedId][0], this.slotPositions[this.equippedId][1], this.equippedId, 2, 0, 0);
                  if (this.actionStep % 2 == 0) {
                     graphics2D.setColor(16777215);
                     graphics2D.fillArc(this.slotPositions[this.equippedId][0] - 8, this.slotPositions[this.equippedId][1] - 20, 8, 8, 0, 360);
                  }

                  // Each frame draws up to three consecutive effect frames at the target slot.
                  // Frames 1 and 2 build up to effect frames 1 and 1 to 2. Frames 3 to 5 draw 1 to
                  // 3, 2 to 4 and 3 to 5. Frames 6 and 7 trail off with 4 to 5 and then 5 alone.
                  switch(this.actionStep) {
                  case 1:
                     this.attackPower = this.itemCounts[this.actionLog[this.equippedId][1]][1];
                     this.drawEffect(graphics2D, 1, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     break;
                  case 2:
                     this.drawEffect(graphics2D, 1, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     this.drawEffect(graphics2D, 2, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     break;
                  case 3:
                     this.drawEffect(graphics2D, 1, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     this.drawEffect(graphics2D, 2, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     this.drawEffect(graphics2D, 3, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     break;
                  case 4:
                     this.drawEffect(graphics2D, 2, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     this.drawEffect(graphics2D, 3, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     this.drawEffect(graphics2D, 4, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     break;
                  case 5:
                     this.drawEffect(graphics2D, 3, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     this.drawEffect(graphics2D, 4, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     this.drawEffect(graphics2D, 5, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     break;
                  case 6:
                     this.drawEffect(graphics2D, 4, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     this.drawEffect(graphics2D, 5, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                     break;
                  case 7:
                     this.drawEffect(graphics2D, 5, this.slotPositions[this.actionLog[this.equippedId][0]][0] - 7 + 4, this.slotPositions[this.actionLog[this.equippedId][0]][1] + 8, 0);
                  }

                  // From frame 5 the amount is shown, rising 2 pixels per frame: 36, 38 and 40
                  // above the slot for frames 5 to 7. Frame 7 applies the item to the slot in
                  // actionLog column 0.
                  if (this.actionStep > 4) {
                     graphics2D.setColor(16711935);
                     graphics2D.drawString(String.valueOf(this.attackPower), this.slotPositions[this.actionLog[this.equippedId][0]][0] + 8, this.slotPositions[this.actionLog[this.equippedId][0]][1] - 34 - (this.actionStep - 4 << 1), 20);
                     if (this.actionStep >= 7) {
                        this.applySkill(this.equippedId, this.actionLog[this.equippedId][0], this.actionLog[this.equippedId][1]);
                     }
                  }
               }

               // skill with a projectile flying to the target
               if (this.actionLog[this.equippedId][1] >= 23) {
                  if (this.actionStep == 1) {
                     // Skill power is the actor's column at skill id + 6, times column 9, divided
                     // by 20, minus half the enemy's defense, with at least 4. For example, 30 *
                     // 10 / 20 = 15, and defense 9 >> 1 = 4, so the power is 11.
                     this.attackPower = (short)(this.unitStats[this.equippedId][this.actionLog[this.equippedId][1] + 6] * this.unitStats[this.equippedId][9] / 20);
                     this.attackPower -= (short)(this.enemyStats2[this.subIndex][3] >> 1);
                     if (this.attackPower < 4) {
                        this.attackPower = 4;
                     }
                  }

                  this.drawCharacterSlot(graphics2D, this.slotPositions[this.equippedId][0], this.slotPositions[this.equippedId][1], this.equippedId, 2, 0, 0);
                  if ((this.equippedId == 0 || this.equippedId == 1 || this.equippedId == 2) && this.actionStep % 2 == 1) {
                     graphics2D.setColor(16777215);
                     graphics2D.fillArc(this.slotPositions[this.equippedId][0] - 8, this.slotPositions[this.equippedId][1] - 20, 8, 8, 0, 360);
                  }

                  // The projectile takes 4 frames for each party actor. The cases fall through,
                  // and any other actor keeps the previous index.
                  switch(this.equippedId) {
                  case 0:
                  case 1:
                     this.index = 4;
                  case 2:
                     this.index = 4;
                  }

                  // With a length of 4, the enemy flinches 7 pixels left only on frame 4. The
                  // number appears from that frame, starting 34 above the slot and rising 2 pixels
                  // per frame.
                  if (this.actionStep <= this.index && this.actionStep % 4 == 0) {
                     this.drawCharacterSlot(graphics2D, this.slotPositions[this.subIndex + 3][0] - 7, this.slotPositions[this.subIndex + 3][1], this.enemyStats2[this.subIndex][0], 0, 0, 0);
                  } else {
                     this.drawCharacterSlot(graphics2D, this.slotPositions[this.subIndex + 3][0], this.slotPositions[this.subIndex + 3][1], this.enemyStats2[this.subIndex][0], 0, 0, 0);
                  }

                  if (this.actionStep >= this.index) {
                     graphics2D.setColor(16711680);
                     graphics2D.drawString(String.valueOf(this.attackPower), this.slotPositions[this.subIndex + 3][0] + 10, this.slotPositions[this.subIndex + 3][1] - 32 - (this.actionStep - (this.index - 1) << 1), 20);
                  }

                  if (this.actionStep <= this.index) {
                     if (this.equippedId == 0 && this.actionStep < this.index) {
                        // The per-frame step is the distance from 25 pixels left of the actor to
                        // the enemy, divided by 4, and a zero step becomes 1. For example, actor x
                        // 150 and enemy x 40 give 85 / 4 = 21, so the projectile is drawn at x
                        // 104, 83 and 62 on frames 1 to 3.
                        this.agilityBase = (short)((this.slotPositions[this.equippedId][0] - 25 - this.slotPositions[this.subIndex + 3][0]) / this.index);
                        this.magicBase = (short)((this.slotPositions[this.equippedId][1] - this.slotPositions[this.subIndex + 3][1]) / this.index);
                        this.agilityBase = this.agilityBase == 0 ? (short)(this.agilityBase + 1) : this.agilityBase;
                        this.magicBase = this.magicBase == 0 ? (short)(this.magicBase + 1) : this.magicBase;
                        // The effect frame is skill id - 22. The last argument differs per actor:
                        // 1, 3 or 4.
                        this.drawEffect(graphics2D, this.actionLog[this.equippedId][1] - 23 + 1, this.slotPositions[this.equippedId][0] - this.actionStep * this.agilityBase - 25, this.slotPositions[this.equippedId][1] - this.actionStep * this.magicBase, 1);
                     }

                     if (this.equippedId == 1 && this.actionStep < this.index) {
                        this.agilityBase = (short)((this.slotPositions[this.equippedId][0] - 25 - this.slotPositions[this.subIndex + 3][0]) / this.index);
                        this.magicBase = (short)((this.slotPositions[this.equippedId][1] - this.slotPositions[this.subIndex + 3][1]) / this.index);
                        this.agilityBase = this.agilityBase == 0 ? (short)(this.agilityBase + 1) : this.agilityBase;
                        this.magicBase = this.magicBase == 0 ? (short)(this.magicBase + 1) : this.magicBase;
                        this.drawEffect(graphics2D, this.actionLog[this.equippedId][1] - 23 + 1, this.slotPositions[this.equippedId][0] - this.actionStep * this.agilityBase - 25, this.slotPositions[this.equippedId][1] - this.actionStep * this.magicBase, 3);
                     }

                     if (this.equippedId == 2 && this.actionStep < this.index) {
                        this.agilityBase = (short)((this.slotPositions[this.equippedId][0] - 25 - this.slotPositions[this.subIndex + 3][0]) / this.index);
                        this.magicBase = (short)((this.slotPositions[this.equippedId][1] - this.slotPositions[this.subIndex + 3][1]) / this.index);
                        this.agilityBase = this.agilityBase == 0 ? (short)(this.agilityBase + 1) : this.agilityBase;
                        this.magicBase = this.magicBase == 0 ? (short)(this.magicBase + 1) : this.magicBase;
                        this.drawEffect(graphics2D, this.actionLog[this.equippedId][1] - 23 + 1, this.slotPositions[this.equippedId][0] - this.actionStep * this.agilityBase - 25, this.slotPositions[this.equippedId][1] - this.actionStep * this.magicBase, 4);
                     }
                  }

                  // The skill lands two frames after the projectile arrives, on frame 6 for a
                  // length of 4.
                  if (this.actionStep >= this.index + 2) {
                     this.applySkill(this.equippedId, this.subIndex, this.actionLog[this.equippedId][1]);
                  }
               }
            } else {
               // enemy turn: attack a random living unit
               this.equippedId -= 10;
               ++this.actionStep;
               switch(this.actionStep) {
               case 1:
                  this.index = 0;
                  this.count = 0;
                  // Living targets are units with column 0 and column 2 both above zero. With
                  // none, the enemy's turn is skipped.
                  while (this.index < 3) {
                     if (this.unitStats[this.index][0] > 0 && this.unitStats[this.index][2] > 0) {
                        this.count++;
                     }
                     ++this.index;
                  }

                  if (this.count == 0) {
                     this.flag = (byte)-1;
                     this.actionStep = 0;
                     this.attackType++;
                     return;
                  } else {
                     this.index = 0;
                     // A random rank r from 0 to count-1 is picked, and the loop walks the slots
                     // until the r-th living unit is passed. For example, if unit 0 is down and r
                     // = 1, flag reaches 1 at index 2, index ends at 3, and the target is 3 - 1 =
                     // 2.
                     this.count = Math.abs(random.nextInt()) % this.count;
                     for(this.flag = (byte)-1; this.flag < this.count; ++this.index) {
                        if (this.unitStats[this.index][0] > 0 && this.unitStats[this.index][2] > 0) {
                           this.flag = (byte)(this.flag + 1);
                        }
                     }

                     this.flag = (byte)(this.index - 1);
                     // Damage is enemy attack minus the unit's column 7, raised to the card's
                     // column 9 minimum. For example, 20 - 8 = 12 stays 12, while 20 - 18 = 2
                     // becomes a minimum of 5.
                     this.attackPower = (short)(this.enemyStats2[this.equippedId][2] - this.unitStats[this.flag][7]);
                     if (this.attackPower <= this.cardData[this.enemyStats2[this.equippedId][0]][9]) {
                        this.attackPower = this.cardData[this.enemyStats2[this.equippedId][0]][9];
                     }

                     this.selectedUnit = (short)this.flag;
                     this.drawCharacterSlot(graphics2D, this.slotPositions[this.flag][0], this.slotPositions[this.flag][1], this.flag, 0, 0, 0);
                     this.drawCharacterSlot(graphics2D, this.slotPositions[this.flag][0] - 30, this.slotPositions[this.flag][1], this.enemyStats2[this.equippedId][0], 1, 0, 0);
                  }
                  return;
               case 2:
                  // The enemy stands 30 pixels left of its target. Frame 2 knocks the target 7
                  // pixels right, and the number rises from 30 to 38 above the slot over frames 2
                  // to 4.
                  this.drawCharacterSlot(graphics2D, this.slotPositions[this.flag][0] + 7, this.slotPositions[this.flag][1], this.flag, 0, 0, 0);
                  this.drawCharacterSlot(graphics2D, this.slotPositions[this.flag][0] - 30, this.slotPositions[this.flag][1], this.enemyStats2[this.equippedId][0], 1, 0, 0);
                  graphics2D.setColor(16711680);
                  graphics2D.drawString(String.valueOf(this.attackPower), this.slotPositions[this.flag][0] + 9, this.slotPositions[this.flag][1] - 30, 20);
                  return;
               case 3:
                  this.drawCharacterSlot(graphics2D, this.slotPositions[this.flag][0], this.slotPositions[this.flag][1], this.flag, 0, 0, 0);
                  this.drawCharacterSlot(graphics2D, this.slotPositions[this.equippedId + 3][0], this.slotPositions[this.equippedId + 3][1], this.enemyStats2[this.equippedId][0], 0, 0, 0);
                  graphics2D.setColor(16711680);
                  graphics2D.drawString(String.valueOf(this.attackPower), this.slotPositions[this.flag][0] + 9, this.slotPositions[this.flag][1] - 34, 20);
                  return;
               case 4:
                  this.drawCharacterSlot(graphics2D, this.slotPositions[this.flag][0], this.slotPositions[this.flag][1], this.flag, 0, 0, 0);
                  this.drawCharacterSlot(graphics2D, this.slotPositions[this.equippedId + 3][0], this.slotPositions[this.equippedId + 3][1], this.enemyStats2[this.equippedId][0], 0, 0, 0);
                  graphics2D.setColor(16711680);
                  graphics2D.drawString(String.valueOf(this.attackPower), this.slotPositions[this.flag][0] + 9, this.slotPositions[this.flag][1] - 38, 20);
                  // -2 as the last argument marks an enemy attack on party unit flag.
                  this.applySkill(this.equippedId, this.flag, (byte)-2);
               }
            }
         }
      }
   }

}
