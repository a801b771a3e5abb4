/*
 * Drives whole battles through the Game helper. Each test reaches the command menu either by an
 * event ambush or by a forced random encounter on map 2, pins BattleCanvas.random to a fixed roll,
 * and edits hero and enemy tables directly. It then picks commands with choose and runs the round
 * with playRound. The random field is static and shared by every test in the JVM, so the @After
 * hook replaces it after each test. Assertions read what the round leaves in the canvas: enemy and
 * hero stats, item counts, the action order and the message text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.After;
import org.junit.Test;

/** Battles: how they start, the five commands, winning and losing. */
public class BattleTest {

    /** A random source that always rolls the given number. */
    static Random rolling(final int value) {
        // Only the no-argument nextInt() is overridden, so the fixed value reaches only code that
        // draws through that method. RulesTest shows that a roll of 999 fails rollChance(999) and
        // passes rollChance(1000).
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /**
     * The roll source is a static field, so without this reset a fixed roll would leak into
     * whichever test runs next.
     */
    @After
    public void freshRandom() {
        BattleCanvas.random = new Random();
    }

    /** Map 2's ambush, through the slide-in to the command menu. */
    static Game ambush() {
        Game game = new Game().newGame();
        game.load(2, 10, 12);
        // A zero chance keeps random encounters from starting on the walk, so the battle comes
        // only from the event met by stepping up.
        game.canvas.encounterChance = 0;
        game.step(-1);
        game.closeDialogs();
        game.frames(10);
        return game;
    }

    /** A random encounter on map 2, through the slide-in to the command menu. */
    static Game encounter() {
        Game game = new Game().newGame();
        game.load(2, 10, 12);
        // Marks party member 1 as joined, so the command menu later passes from hero 0 to member
        // 1. A chance of 1000 makes the next step always start an encounter.
        game.canvas.unitStats[1][0] = 1;
        game.canvas.encounterChance = 1000;
        game.step(-2);
        game.frames(10);
        return game;
    }

    /** Moves down the command menu to an entry and confirms it. */
    static void choose(Game game, int entry) {
        // Stops as soon as battleSel matches, with at most five presses. The assertion then
        // catches a menu that never reached the entry.
        for (int i = 0; i < 5 && game.canvas.battleSel != entry; i++) {
            game.press(-2);
        }
        assertEquals(entry, game.canvas.battleSel);
        game.press(53);
    }

    /**
     * Advances frames until the round ends, which is one of three cases: back at the command menu
     * (subState 1), at the result message (subState 7), or out of battle state 3. The 200-frame
     * cap keeps a stuck round from hanging the test.
     */
    static void playRound(Game game) {
        for (int i = 0; i < 200 && game.canvas.gameState == 3 && game.canvas.subState != 1 && game.canvas.subState != 7; i++) {
            game.frames(1);
        }
    }

    @Test
    public void anEventBattleStartsAfterItsMessages() {
        Game game = ambush();
        assertEquals(3, game.canvas.gameState);
        assertEquals(1, game.canvas.subState);
        assertEquals(4, game.canvas.enemySlots[0][0]);
        assertEquals(3, game.canvas.enemySlots[1][0]);
        assertEquals(5, game.canvas.enemySlots[0][1]);
        assertEquals("hero 0 is fastest", 0, game.canvas.actionQueue[0]);
        // The action queue is built before the menu opens, so its order and length can be checked
        // before any command is given.
        assertEquals(4, game.canvas.actionCount);
    }

    @Test
    public void aRandomEncounterStartsABattleWithTheMapsEnemies() {
        Game game = encounter();
        assertEquals(3, game.canvas.gameState);
        assertFalse(game.canvas.noEscape);
        int type = game.canvas.enemySlots[0][0];
        assertTrue(type == 3 || type == 4);
    }

    @Test
    public void attackDamagesTheTargetAndAWonBattleGivesExperienceDropsAndALevel() {
        Game game = ambush();
        // Roll 150 fixes every draw, so damage and the post-win drops repeat exactly.
        BattleCanvas.random = rolling(150);
        // Enemy 0 gets 8 hit points and the other two none, leaving enemy 0 as the only one
        // standing.
        game.canvas.enemySlots[0][1] = 8;
        game.canvas.enemySlots[1][1] = 0;
        game.canvas.enemySlots[2][1] = 0;
        game.canvas.heroExp[0] = 15;
        choose(game, 0);
        assertEquals(4, game.canvas.subState);
        game.press(53);
        assertEquals(5, game.canvas.subState);
        assertEquals(10, game.canvas.heroCommands[0][0]);
        assertEquals(-1, game.canvas.heroCommands[0][1]);
        playRound(game);
        // Enemy 0 starts at 8, and an attack of 5 less a defence of 2 deals 3, leaving 5. Hero 0
        // goes from 30 to 29.
        assertEquals("5 attack less 2 defence", 5, game.canvas.enemySlots[0][1]);
        assertEquals("the enemy's least damage", 29, game.canvas.unitStats[0][2]);
        assertEquals(1, game.canvas.subState);

        // One hit point lets the next attack win the battle.
        game.canvas.enemySlots[0][1] = 1;
        choose(game, 0);
        game.press(53);
        playRound(game);
        assertEquals(7, game.canvas.subState);
        // 15 starting experience plus 9, 6 and 6 from the three enemies gives 36. That lifts hero
        // 0 to level 2, and the new maximum of 34 also refills current hit points.
        assertEquals(15 + 9 + 6 + 6, game.canvas.heroExp[0]);
        assertEquals(2, game.canvas.unitStats[0][1]);
        assertEquals(34, game.canvas.unitStats[0][4]);
        assertEquals("refilled to the new maximum", 34, game.canvas.unitStats[0][2]);
        // Item 0 starts at 20 in a new game, so 23 means one drop from each of three enemies.
        assertEquals("each enemy drops its second item", 23, game.canvas.itemCounts[0][0]);
        assertEquals(0, game.canvas.itemCounts[11][0]);
        assertTrue(game.canvas.messageText.startsWith("战斗获胜！获得圣橄榄"));
        game.closeMessage();
        game.frames(1);
        // After the result message closes, one frame returns to the map (state 2). The ambush
        // event's remaining script then runs and rewrites the map's encounter table.
        assertEquals(2, game.canvas.gameState);
        game.closeDialogs();
        assertEquals("the ambush's encounter changes", 2, game.canvas.encounterEnemyCount);
        assertEquals(80, game.canvas.encounterChance);
        assertEquals(4, game.canvas.encounterEnemies[0]);
    }

    @Test
    public void aLostBattleReturnsToTheTitle() {
        Game game = ambush();
        BattleCanvas.random = rolling(150);
        // With one hit point left, the enemy's least damage of 1 brings hero 0 to 0 during the
        // round.
        game.canvas.unitStats[0][2] = 1;
        choose(game, 0);
        game.press(53);
        playRound(game);
        assertEquals(0, game.canvas.unitStats[0][2]);
        assertEquals(7, game.canvas.subState);
        assertEquals("一切都结束了。", game.canvas.messageText);
        game.closeMessage();
        game.frames(1);
        // Losing ends in title state 1 with no event script left running.
        assertEquals(1, game.canvas.gameState);
        assertEquals(0, game.canvas.subState);
        assertFalse(game.canvas.scriptRunning);
    }

    @Test
    public void anItemIsTakenAtChoiceAndUsedInTheRound() {
        Game game = ambush();
        BattleCanvas.random = rolling(999);
        game.canvas.unitStats[0][2] = 10;
        // Zeroing column 2 of every enemy leaves each hit at the least damage of 1, so hero 0's
        // hit points show the item's effect plainly.
        game.canvas.enemySlots[0][2] = 0;
        game.canvas.enemySlots[1][2] = 0;
        game.canvas.enemySlots[2][2] = 0;
        choose(game, 1);
        assertEquals(2, game.canvas.subState);
        game.press(53);
        assertEquals(4, game.canvas.subState);
        assertEquals(1, game.canvas.chosenCommand);
        game.press(53);
        // The item leaves the stock as soon as the target is confirmed, before the round runs;
        // this is what lets reset refund it later.
        assertEquals(19, game.canvas.itemCounts[0][0]);
        assertEquals(0, game.canvas.heroCommands[0][1]);
        playRound(game);
        assertEquals("10 + 15, then 1 from each enemy", 22, game.canvas.unitStats[0][2]);
    }

    @Test
    public void aSkillCostsEnergyAndHitsHarder() {
        Game game = ambush();
        BattleCanvas.random = rolling(999);
        // 50 hit points keep enemy 0 alive, so its remaining 45 shows the skill dealt 5.
        game.canvas.enemySlots[0][1] = 50;
        choose(game, 2);
        assertEquals(3, game.canvas.subState);
        game.press(53);
        assertEquals(4, game.canvas.subState);
        assertEquals(2, game.canvas.chosenCommand);
        game.press(53);
        assertEquals(23, game.canvas.heroCommands[0][1]);
        playRound(game);
        assertEquals("25 * 5 / 20 less 2 >> 1", 45, game.canvas.enemySlots[0][1]);
        // The skill cost 6 of hero 0's 30 energy.
        assertEquals(24, game.canvas.unitStats[0][3]);

        // With only 2 energy the skill is refused. The message appears and the menu stays on the
        // skill list (subState 3) instead of moving on to target selection.
        game.canvas.unitStats[0][3] = 2;
        choose(game, 2);
        game.press(53);
        assertEquals("精力不足", game.canvas.messageText);
        assertEquals(3, game.canvas.subState);
    }

    @Test
    public void escapeSucceedsOrShowsItsFailure() {
        Game game = encounter();
        // Roll 999 makes the escape fail. RulesTest finds 403 failing as well, while 402 passes.
        BattleCanvas.random = rolling(999);
        choose(game, 3);
        assertEquals(1, game.canvas.subState);
        assertTrue(game.canvas.noEscape);
        assertFalse(game.canvas.escaped);
        game.frames(1);
        assertEquals("逃跑失败!", 0x336633, game.pixel(6, 130));
        // A fresh encounter is needed because the failed escape set noEscape for the first battle.
        game = encounter();
        BattleCanvas.random = rolling(402);
        choose(game, 3);
        assertTrue(game.canvas.escaped);
        assertEquals(2, game.canvas.gameState);
        assertEquals(0, game.canvas.subState);
    }

    @Test
    public void resetTakesBackTheLastChoiceAndRefundsOnlyItems() {
        Game game = encounter();
        // Item 0 on its default target completes hero 0's choice, so activeUnit moves to member 1,
        // who joined in encounter().
        choose(game, 1);
        game.press(53);
        game.press(53);
        assertEquals(1, game.canvas.activeUnit);
        assertEquals(19, game.canvas.itemCounts[0][0]);
        // Reset takes back the last hero's choice and returns item 0 to the stock, 19 back to 20.
        choose(game, 4);
        assertEquals(0, game.canvas.activeUnit);
        assertEquals(20, game.canvas.itemCounts[0][0]);

        choose(game, 2);
        game.press(53);
        game.press(53);
        assertEquals(1, game.canvas.activeUnit);
        assertEquals(23, game.canvas.heroCommands[0][1]);
        choose(game, 4);
        assertEquals(0, game.canvas.activeUnit);
        assertEquals("a skill refunds no item", 0, game.canvas.itemCounts[23][0]);

        // Roll 999 makes this escape fail too.
        BattleCanvas.random = rolling(999);
        choose(game, 3);
        assertTrue("a failed escape bars further escapes", game.canvas.noEscape);
        choose(game, 1);
        game.press(53);
        game.press(53);
        assertEquals(1, game.canvas.activeUnit);
        choose(game, 3);
        assertEquals("while escape is barred, entry 3 is 重置", 0, game.canvas.activeUnit);
        // The item taken before the barred-escape reset is refunded in the same way.
        assertEquals(20, game.canvas.itemCounts[0][0]);
        assertEquals(1, game.canvas.subState);
    }
}
