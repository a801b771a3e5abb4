/*
 * Drives the game through its title screens on a Game harness by key presses and frame steps, then
 * checks the canvas fields. Judging by the asserts, gameState 0 is the splash, 1 the title, 2 the
 * map, and 3 is where hiding leads to the battle menu. Tests share statics such as
 * BattleCanvas.running and GameMidlet.instance, so the exit test waits until the loop has stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Splash, title menu, continue, help and about pages, exit, and hiding the game. */
public class TitleTest {

    @Test
    public void splashLoadsImagesAndHandsOverToTitle() {
        Game game = new Game();
        long start = System.currentTimeMillis();
        // One frame keeps the splash up. The next two frames pass its hold, with 1400 ms allowed
        // against the 1.5 s hold.
        game.frames(1);
        assertEquals(0, game.canvas.gameState);
        game.frames(2);
        assertEquals(1, game.canvas.gameState);
        assertEquals(0, game.canvas.subState);
        assertTrue("the splash holds 1.5 s", System.currentTimeMillis() - start >= 1400);
        assertNotNull(game.canvas.walkerImage);
        assertNotNull(game.canvas.swordImage);
        assertNotNull(game.canvas.magicImage3);
        // The title picture and small background load one frame after the switch to the title, not
        // during the splash.
        game.frames(1);
        assertNotNull("the title picture", game.canvas.titleImage);
        assertNotNull(game.canvas.bgSmallImage);
    }

    @Test
    public void menuWrapsAndNewGameStartsOnMapOne() {
        Game game = new Game().title();
        // Up from entry 0 wraps to 4, so the menu has five entries. Down from 4 wraps back to 0.
        game.press(-1);
        assertEquals(4, game.canvas.menuSel);
        game.press(-2);
        assertEquals(0, game.canvas.menuSel);
        game.press(-2);
        game.press(-2);
        assertEquals(2, game.canvas.menuSel);
        // Two ups go from 2 back to entry 0, the new-game entry.
        game.press(-1);
        game.press(-1);

        // Plants values a new game must reset: unit stat back to 1, first item count to 20, the
        // others to 0.
        game.canvas.unitStats[0][1] = 9;
        game.canvas.unitStats[1][0] = 1;
        game.canvas.itemCounts[0][0] = 1;
        game.canvas.itemCounts[40][0] = 3;
        game.canvas.flagBytes[7] = 1;
        game.press(53);
        game.frames(2);
        assertEquals(2, game.canvas.gameState);
        assertEquals(3, game.canvas.subState);
        assertEquals(1, game.canvas.unitStats[0][1]);
        assertEquals(0, game.canvas.unitStats[1][0]);
        assertEquals(20, game.canvas.itemCounts[0][0]);
        assertEquals(0, game.canvas.itemCounts[40][0]);
        assertEquals(0, game.canvas.flagBytes[7]);

        // subState 4 shows the stage name from questNames[stageIndex - 1] in a box. The pixel at x
        // 5 stays black.
        game.frames(2);
        assertEquals("the curtain", 4, game.canvas.subState);
        assertEquals("小屋", game.canvas.questNames[game.canvas.stageIndex - 1]);
        assertEquals("the name box", 0xD6D6B3, game.pixel(40, 98));
        assertEquals(0, game.pixel(5, 100));
        // After the curtain, map one is loaded with the player at column 10, row 12.
        game.frames(9);
        assertEquals(0, game.canvas.subState);
        assertEquals(1, game.canvas.stageIndex);
        assertEquals(10, game.canvas.playerCol);
        assertEquals(12, game.canvas.playerRow);
        assertEquals(20, game.canvas.mapWidth);
        assertEquals(5, game.canvas.eventCount);
    }

    @Test
    public void continueLoadsASavedGame() {
        Game game = new Game().title();
        // One down selects entry 1, continue. With no save it shows the no-progress message and
        // stays on the title.
        game.press(-2);
        game.press(53);
        game.frames(1);
        assertTrue(game.canvas.messageShown);
        assertEquals("没有进度", game.canvas.messageText);
        assertEquals(0, game.canvas.subState);
        assertEquals(1, game.canvas.gameState);

        game.canvas.stageIndex = 2;
        game.canvas.playerCol = 10;
        game.canvas.playerRow = 16;
        game.canvas.unitStats[0][1] = 7;
        // The values are changed after saving, so the asserts after loading prove they came from
        // the save.
        assertEquals(Boolean.TRUE, game.call("saveProgress"));
        game.canvas.unitStats[0][1] = 1;
        game.canvas.stageIndex = 1;
        game.closeMessage();
        // The selection is still on continue after closing the message, so pressing again loads
        // the save.
        game.press(53);
        game.frames(1);
        assertEquals(2, game.canvas.gameState);
        assertEquals(3, game.canvas.subState);
        game.frames(11);
        assertEquals(2, game.canvas.stageIndex);
        assertEquals(7, game.canvas.unitStats[0][1]);
        assertEquals(16, game.canvas.playerRow);
        assertEquals(20, game.canvas.mapWidth);
    }

    @Test
    public void helpAndAboutPagesTurnAndReturn() {
        Game game = new Game().title();
        game.press(-2);
        game.press(-2);
        // Entry 2 opens the help pages as subState 3. Down turns forward and up turns back, never
        // below page 0.
        game.press(53);
        game.frames(1);
        assertEquals(3, game.canvas.subState);
        game.press(-2);
        assertEquals(1, game.canvas.textPage);
        game.press(-1);
        game.press(-1);
        assertEquals("not before the first page", 0, game.canvas.textPage);
        // Thirty presses of key 53 reach the last page. One more press must not pass it.
        for (int i = 0; i < 30; i++) {
            game.press(53);
        }
        game.frames(1);
        int last = game.canvas.textPage;
        game.press(53);
        game.frames(1);
        assertEquals("no page past the end", last, game.canvas.textPage);
        // Key -7 returns to the title and resets textPage to 0.
        game.press(-7);
        assertEquals(0, game.canvas.subState);
        assertEquals(0, game.canvas.textPage);

        // From entry 2, one down reaches entry 3, the about pages as subState 4. There key -6
        // turns forward.
        game.press(-2);
        game.press(53);
        game.frames(1);
        assertEquals(4, game.canvas.subState);
        game.press(-6);
        assertEquals(1, game.canvas.textPage);
        game.press(-7);
        assertEquals(0, game.canvas.subState);
        assertEquals(1, game.canvas.gameState);
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        Game game = new Game().title();
        // Up from entry 0 wraps to entry 4, exit.
        game.press(-1);
        game.press(53);
        game.frames(1);
        assertFalse(BattleCanvas.running);
        // Waits up to 100 × 10 ms for the midlet to clear its instance.
        for (int i = 0; i < 100 && GameMidlet.instance != null; i++) {
            Game.pause(10);
        }
        assertNull(GameMidlet.instance);
        // Every canvas thread of this JVM has left its loop before the next test starts one.
        Game.pause(400);
    }

    @Test
    public void hidingTheGameGoesToItsResumeStepAndDropsTheKey() {
        Game game = new Game().newGame();
        // A key is held when the game is hidden. hideNotify drops it, leaving keyCode at 8888.
        game.canvas.keyPressed(-1);
        game.canvas.hideNotify();
        assertEquals("the in-game menu", 2, game.canvas.subState);
        assertEquals(8888, game.canvas.keyCode);
        // From subState 4 of gameState 3, hiding goes to the battle menu, subState 1.
        game.canvas.gameState = 3;
        game.canvas.subState = 4;
        game.canvas.hideNotify();
        assertEquals("the battle menu", 1, game.canvas.subState);
    }
}
