/*
 * Calls BattleCanvas's rule methods directly on a fresh game, by editing fields and by invoking
 * private methods through Game.call's reflection. The rules covered are saving and loading, event
 * requirements and tile conditions, equipment bonuses, item effects, experience and level-ups,
 * battle outcome and escape rolls, map and layout decoding, message paging, and key folding. Fixed
 * rolls from BattleTest.rolling make random outcomes exact, and the @After hook restores a normal
 * random source.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

    @After
    public void freshRandom() {
        BattleCanvas.random = new Random();
    }

    @Test
    public void theSaveRecordRoundTrips() {
        Game game = new Game().newGame();
        BattleCanvas c = game.canvas;
        // Each value is saved, overwritten, then loaded back. Row 150 and experience 4321 exceed a
        // signed byte, and flag 199 and item 69 sit at high indexes.
        c.stageIndex = 2;
        c.playerCol = 9;
        c.playerRow = 150;
        c.unitStats[1][0] = 1;
        c.unitStats[1][1] = 12;
        c.unitStats[2][31] = 99;
        c.heroExp[1] = 4321;
        c.itemCounts[38][0] = 2;
        c.itemCounts[46][1] = 3;
        c.itemCounts[69][0] = 5;
        c.flagBytes[199] = 7;
        assertEquals(Boolean.TRUE, game.call("saveProgress"));
        c.stageIndex = 1;
        c.unitStats[1][1] = 1;
        c.unitStats[2][31] = 0;
        c.heroExp[1] = 0;
        c.itemCounts[38][0] = 0;
        c.itemCounts[46][1] = 1;
        c.itemCounts[69][0] = 0;
        c.flagBytes[199] = 0;
        // loadProgress answers (byte) 1 here and leaves the map to load over the next frames.
        assertEquals((byte) 1, game.call("loadProgress"));
        assertEquals(2, c.stageIndex);
        assertEquals(9, c.playerCol);
        assertEquals("a row past 127 on a map up to 255 tall", 150, c.playerRow);
        assertEquals(12, c.unitStats[1][1]);
        assertEquals(99, c.unitStats[2][31]);
        assertEquals(4321, c.heroExp[1]);
        assertEquals(2, c.itemCounts[38][0]);
        assertEquals(3, c.itemCounts[46][1]);
        assertEquals(5, c.itemCounts[69][0]);
        assertEquals(7, c.flagBytes[199]);
        assertEquals("the map loads on the next frames", 3, c.subState);
    }

    @Test
    public void eventRequirementsAndConditions() {
        Game game = new Game().newGame();
        BattleCanvas c = game.canvas;
        EventScript script = new EventScript();
        // A script with no requirements array passes.
        assertTrue("no list passes", script.meetsRequirements(c));
        script.requirements = new short[3][2];
        // The list passes only once flag 5 and item 38 are set. Item 38 must reach a count of 2 (1
        // fails, 3 passes), while a code such as 2000 does not hold the list back.
        script.addRequirement(5, 1);
        script.addRequirement(1038, 2);
        script.addRequirement(2000, 9);
        assertFalse(script.meetsRequirements(c));
        c.flagBytes[5] = 1;
        c.itemCounts[38][0] = 1;
        assertFalse("the item count is short", script.meetsRequirements(c));
        c.itemCounts[38][0] = 3;
        assertTrue("other kinds always pass", script.meetsRequirements(c));

        script.tiles = new byte[1][5];
        script.addTile(7, 4, 5, 9, 1);
        // An empty condition array blocks the tile change, unlike a missing requirements list,
        // which passes.
        script.conditions = new short[0][2];
        script.applyTiles(c);
        assertEquals("an empty list changes nothing", 0, c.groundMap[4][5]);
        script.conditions = new short[2][2];
        // Every condition must hold. Flag 8 alone leaves cell [4][5] at 0; once flag 9 is also 2,
        // the tile lands there as ground 7, layer 9, type 1.
        script.addCondition(8, 1);
        script.addCondition(9, 2);
        c.flagBytes[8] = 1;
        script.applyTiles(c);
        assertEquals(0, c.groundMap[4][5]);
        c.flagBytes[9] = 2;
        script.applyTiles(c);
        assertEquals(7, c.groundMap[4][5]);
        assertEquals(9, c.layerMap[4][5]);
        assertEquals(1, c.cellTypeMap[4][5]);
    }

    @Test
    public void equipmentAddsAndRemovesItsBonuses() {
        Game game = new Game().newGame();
        short[] hero = game.canvas.unitStats[0];
        // applyItemStats takes a hero, an item and a sign, with +1 to add and -1 to remove. Item
        // 16 lifts attack to 10, and with its column 1 at 5 adds 5 / 2 + 1 = 3 agility.
        game.canvas.itemCounts[16][1] = 5;
        game.call("applyItemStats", (byte) 0, (byte) 16, (byte) 1);
        assertEquals("weapon attack", 10, hero[6]);
        assertEquals("5 / 2 + 1 agility", 8, hero[8]);
        game.call("applyItemStats", (byte) 0, (byte) 25, (byte) 1);
        assertEquals(8 + game.canvas.itemCounts[25][1], hero[8]);
        assertEquals(5 + game.canvas.itemCounts[25][1] / 2 + 1, hero[7]);
        // Item 28's attack bonus is scaled by item 46's column 1, here 3 times item 28's own
        // column 1.
        game.canvas.itemCounts[46][1] = 3;
        game.call("applyItemStats", (byte) 0, (byte) 28, (byte) 1);
        assertEquals(10 + 3 * game.canvas.itemCounts[28][1], hero[6]);
        // Removing the three items in reverse with -1 returns attack, column 7 and agility to
        // their base of 5.
        game.call("applyItemStats", (byte) 0, (byte) 28, (byte) -1);
        game.call("applyItemStats", (byte) 0, (byte) 25, (byte) -1);
        game.call("applyItemStats", (byte) 0, (byte) 16, (byte) -1);
        assertEquals(5, hero[6]);
        assertEquals(5, hero[7]);
        assertEquals(5, hero[8]);
    }

    @Test
    public void itemEffectsStopAtTheMaximums() {
        Game game = new Game().newGame();
        short[] hero = game.canvas.unitStats[0];
        // Items 2 and 3 restore hit points and energy, each capped at 30. Item 6 raises the
        // maximum to 34 without healing, and item 11 leaves column 9 at 7.
        hero[2] = 25;
        hero[3] = 29;
        game.call("useItem", (byte) 2, (byte) 0);
        assertEquals(30, hero[2]);
        game.call("useItem", (byte) 3, (byte) 0);
        assertEquals(30, hero[3]);
        hero[2] = 10;
        game.call("useItem", (byte) 6, (byte) 0);
        assertEquals("a maximum rises", 34, hero[4]);
        assertEquals(10, hero[2]);
        game.call("useItem", (byte) 11, (byte) 0);
        assertEquals(7, hero[9]);
    }

    @Test
    public void experienceLevelsUpAndLearnsSkills() {
        Game game = new Game().newGame();
        BattleCanvas c = game.canvas;
        // The battle is a win (result 1) over a single type-3 enemy, with hero 0 at level 4 and
        // one point short of expTable[3].
        c.battleResult = 1;
        c.enemySlots[0][0] = 3;
        c.enemySlots[1][0] = 0;
        c.enemySlots[2][0] = 0;
        c.unitStats[0][1] = 4;
        c.heroExp[0] = c.expTable[3] - 1;
        // Member 1 has joined but has 0 hit points, so it stays at 0 experience.
        c.unitStats[1][0] = 1;
        c.unitStats[1][2] = 0;
        BattleCanvas.random = BattleTest.rolling(999);
        game.call("settleBattle");
        // Reaching level 5 marks column 24 learned and appends a message naming skill 2 of hero
        // 0's list.
        assertEquals(5, c.unitStats[0][1]);
        assertEquals(1, c.unitStats[0][24]);
        assertTrue(c.messageText, c.messageText.endsWith("维克多等级上升至5级！维克多学会" + c.skillNames[0][2] + "！"));
        assertEquals("a fallen member gets nothing", 0, c.heroExp[1]);

        c.messageText = "";
        // At level 13 with expTable[12] experience, the level-up marks column 25 learned.
        c.unitStats[0][1] = 13;
        c.heroExp[0] = c.expTable[12];
        game.call("settleBattle");
        assertEquals(1, c.unitStats[0][25]);
        assertTrue(c.messageText, c.messageText.endsWith("学会" + c.skillNames[0][4] + "！"));

        // Item 28 sits in slot 20 and item 46 holds 15. Four points bring it to 19 with an empty
        // result, and three more clear the count and raise item 46's column 1 to 2. The call then
        // returns the upgrade message, and attack rises by 2, item 28's column 1.
        c.unitStats[0][20] = 28;
        c.itemCounts[46][0] = 15;
        c.itemCounts[28][1] = 2;
        assertEquals("", game.call("addItemExperience", 0, 20, 4));
        assertEquals(19, c.itemCounts[46][0]);
        int attack = c.unitStats[0][6];
        assertEquals(c.itemNames[28][0] + "升级！", game.call("addItemExperience", 0, 20, 3));
        assertEquals(0, c.itemCounts[46][0]);
        assertEquals(2, c.itemCounts[46][1]);
        assertEquals(attack + 2, c.unitStats[0][6]);
    }

    @Test
    public void battleResultAndEscapeBounds() {
        Game game = new Game().newGame();
        BattleCanvas c = game.canvas;
        // checkBattleResult gives 0 while any enemy has hit points and 1 when none do. It gives 0
        // again while member 1 stands, even with hero 0 down, and 2 once no member stands.
        c.enemySlots[1][1] = 3;
        assertEquals((byte) 0, game.call("checkBattleResult"));
        c.enemySlots[1][1] = 0;
        assertEquals((byte) 1, game.call("checkBattleResult"));
        c.unitStats[1][0] = 1;
        c.unitStats[1][2] = 5;
        c.unitStats[0][2] = 0;
        c.enemySlots[2][1] = 1;
        assertEquals((byte) 0, game.call("checkBattleResult"));
        c.unitStats[1][2] = 0;
        assertEquals("no member stands", (byte) 2, game.call("checkBattleResult"));

        // At the fresh game's level, 403 fails while 402 (in BattleTest) and -402 pass; at level
        // 300 even 999 passes.
        BattleCanvas.random = BattleTest.rolling(403);
        assertEquals(Boolean.FALSE, game.call("rollEscape"));
        BattleCanvas.random = BattleTest.rolling(-402);
        assertEquals(Boolean.TRUE, game.call("rollEscape"));
        c.unitStats[0][1] = 300;
        BattleCanvas.random = BattleTest.rolling(999);
        assertEquals(Boolean.TRUE, game.call("rollEscape"));
        // rollChance(n) passes only when the roll is below n, so 999 against 999 fails and against
        // 1000 passes.
        assertEquals(Boolean.FALSE, game.call("rollChance", 999));
        assertEquals(Boolean.TRUE, game.call("rollChance", 1000));
    }

    @Test
    public void mapAndPackDecoding() {
        Game game = new Game().newGame();
        BattleCanvas c = game.canvas;
        // Map 1 as a new game decodes it: 16 rows, one encounter enemy at chance 0, five enemy
        // kinds, and a first event of element 1 at column 11 with two messages.
        assertEquals(16, c.mapHeight);
        assertEquals("a run of walls", 1, c.cellTypeMap[0][15]);
        assertEquals(1, c.groundMap[2][7]);
        assertEquals(0, c.groundMap[3][3]);
        assertEquals(0, c.cellTypeMap[16][13]);
        assertEquals(1, c.cellTypeMap[16][14]);
        assertEquals(2, c.cellTypeMap[12][6]);
        assertEquals(12, c.layerMap[12][6]);
        assertEquals(-1, c.layerMap[13][6]);
        assertEquals(1, c.encounterEnemyCount);
        assertEquals(0, c.encounterChance);
        assertEquals(5, c.enemyKinds);
        assertEquals(1, c.events[0].elementId);
        assertEquals(11, c.events[0].col);
        assertEquals(2, c.events[0].messages.length);

        // The battle layout read here is 11 by 13 tiles, with -1 marking a cell without an overlay
        // tile. loadBattleLayout(3) leaves layoutTiles null.
        assertEquals(11, c.layoutCols);
        assertEquals(13, c.layoutRows);
        assertEquals("1.cb, not the 2.cb before it", 2, c.layoutTiles[10][12]);
        assertEquals(20, c.layoutOverlay[10][1]);
        assertEquals(-1, c.layoutOverlay[10][2]);
        game.call("loadBattleLayout", 3);
        assertNull("no such entry", c.layoutTiles);
    }

    @Test
    public void messagesPageTwoLinesAtATime() {
        Game game = new Game().newGame();
        BattleCanvas c = game.canvas;
        // With portrait speaker 0 a line holds 7, so two lines take 14 of the 16 characters and a
        // second page remains. The first confirm keeps the box open, up stays on page 0, and down
        // then confirm closes it and clears the text.
        c.appendMessage("一二三四五六七八九十一二三四五六", 0);
        game.frames(1);
        assertEquals("a portrait leaves 7 a line", 7, c.lineLength);
        game.press(53);
        assertTrue(c.messageShown);
        game.press(-1);
        assertEquals(0, c.messagePage);
        game.press(-2);
        game.press(53);
        assertFalse(c.messageShown);
        assertEquals("", c.messageText);

        // Without a portrait a line holds 9, so all 16 fit on one page and even the left soft key
        // closes it.
        c.appendMessage("一二三四五六七八九十一二三四五六", -1);
        game.frames(1);
        assertEquals(9, c.lineLength);
        game.press(-6);
        assertFalse("one page of 9 and 9", c.messageShown);

        // Each newline ends a line, so three one-character lines need two pages.
        c.appendMessage("一\n二\n三", -1);
        game.frames(1);
        game.press(53);
        assertTrue("a new line ends a line", c.messageShown);
    }

    @Test
    public void keysFoldIntoTheGamesCodes() {
        Game game = new Game();
        BattleCanvas c = game.canvas;
        // The game keys fold into the codes the game uses: arrows into -1 to -4 and fire into 53.
        // The soft keys ±21 and ±22 become -6 and -7, ±20 becomes -5, and other codes such as star
        // pass through.
        int[][] cases = {
            {c.getKeyCode(Canvas.UP), -1}, {c.getKeyCode(Canvas.DOWN), -2},
            {c.getKeyCode(Canvas.LEFT), -3}, {c.getKeyCode(Canvas.RIGHT), -4},
            {c.getKeyCode(Canvas.FIRE), 53},
            {-21, -6}, {21, -6}, {-22, -7}, {22, -7}, {-20, -5}, {20, -5}, {Canvas.KEY_STAR, Canvas.KEY_STAR},
        };
        for (int[] k : cases) {
            c.keyPressed(k[0]);
            assertEquals("key " + k[0], k[1], c.keyCode);
        }
        // Off the map a release leaves keyCode alone; on the map, releasing the arrow sets 8888.
        c.keyPressed(-1);
        c.keyReleased(-1);
        assertEquals("off the map a release keeps the key", -1, c.keyCode);
        game.newGame();
        c.keyPressed(-3);
        c.keyReleased(-3);
        assertEquals(8888, c.keyCode);
    }
}
