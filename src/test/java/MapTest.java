/*
 * Drives walking and scripted events on maps 1 and 2 through key presses and frames. A press
 * starts a step, four frames move the walker one cell, and the view scrolls with it. Confirming
 * while facing an event, or stepping onto a trigger cell, runs an event script whose messages
 * closeDialogs pages through. Tests then read the rewards, flags and tile changes the scripts
 * leave. Reloading a map shows that applyTiles puts flag-driven tile changes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking on the map and the scripted events. */
public class MapTest {

    @Test
    public void anArrowMovesOneCellInFourFrames() {
        Game game = new Game().newGame();
        game.press(-1);
        // The press frame only starts the step (actionFlag 2) and turns the walker; movement
        // begins on the next frame.
        assertEquals(2, game.canvas.actionFlag);
        assertEquals("facing up", 2, game.canvas.facing);
        game.frames(1);
        // Each frame moves 4 pixels: -4, then -12 after two more. On the fourth frame the row
        // changes to 11 and the offset returns to 0 instead of reaching -16.
        assertEquals(-4, game.canvas.offsetY);
        game.frames(2);
        assertEquals(-12, game.canvas.offsetY);
        assertEquals(12, game.canvas.playerRow);
        game.frames(1);
        assertEquals(11, game.canvas.playerRow);
        assertEquals(0, game.canvas.offsetY);
        assertEquals(1, game.canvas.actionFlag);
    }

    @Test
    public void aBlockedCellOnlyTurnsTheWalker() {
        Game game = new Game().newGame();
        game.step(-2);
        assertEquals(13, game.canvas.playerRow);
        game.step(-2);
        assertEquals("the wall below stops the walker", 13, game.canvas.playerRow);
        // Facing codes here are 4 after left, 3 after right and 2 after up. The final up press
        // only turns the walker.
        game.step(-3);
        assertEquals(4, game.canvas.facing);
        game.step(-4);
        assertEquals(3, game.canvas.facing);
        game.press(-1);
        assertEquals(2, game.canvas.facing);
        assertEquals(10, game.canvas.playerCol);
    }

    @Test
    public void theViewFollowsTheWalker() {
        Game game = new Game().newGame();
        // Starting at column 10 with scrollCol 4, the view keeps the walker 6 columns from its
        // left edge: column 11 gives 5 and column 9 gives 3.
        assertEquals(4, game.canvas.scrollCol);
        game.step(-4);
        assertEquals(11, game.canvas.playerCol);
        assertEquals(5, game.canvas.scrollCol);
        game.step(-3);
        game.step(-3);
        assertEquals(3, game.canvas.scrollCol);
        game.step(-1);
        assertEquals("near the bottom edge the view stays", 2, game.canvas.scrollRow);
    }

    @Test
    public void talkingRunsMessagesRewardsFlagsAndATileChange() {
        Game game = new Game().newGame();
        game.step(-1);
        game.step(-1);
        game.press(-4);
        // Column stays 10: the right arrow only turns the walker toward the cell holding the
        // event.
        assertEquals(10, game.canvas.playerCol);
        game.press(53);
        assertTrue(game.canvas.scriptRunning);
        // The script opens its first message on the next frame, with speaker 0.
        game.frames(1);
        assertTrue(game.canvas.messageShown);
        assertEquals(0, game.canvas.messageSpeaker);
        game.closeDialogs();
        assertFalse(game.canvas.scriptRunning);
        // The rewards are one of item 39, two more of item 0 (20 to 22), flag 1 set, and the door
        // cell made walkable (type 0) with its layer tile removed (-1).
        assertEquals(1, game.canvas.itemCounts[39][0]);
        assertEquals(22, game.canvas.itemCounts[0][0]);
        assertEquals(1, game.canvas.flagBytes[1]);
        assertEquals("the door is open", 0, game.canvas.cellTypeMap[10][2]);
        assertEquals(-1, game.canvas.layerMap[10][2]);

        // Talking again shows another line and does not repeat the reward.
        game.press(53);
        game.frames(1);
        assertEquals("路上小心。", game.canvas.messageText);
        game.closeDialogs();
        assertEquals(22, game.canvas.itemCounts[0][0]);
    }

    @Test
    public void steppingOnTriggersRunsItemRequirementsHealAndExit() {
        Game game = new Game().newGame();
        game.place(7, 12);
        // Without item 39 the step left runs nothing. After stepping back and granting item 39,
        // the same step opens the chest.
        game.step(-3);
        assertFalse("no letter, no chest", game.canvas.scriptRunning);
        game.step(-4);
        game.canvas.itemCounts[39][0] = 1;
        game.step(-3);
        game.closeDialogs();
        assertEquals(1, game.canvas.itemCounts[38][0]);
        assertEquals(2, game.canvas.itemCounts[12][0]);
        assertEquals(11, game.canvas.layerMap[5][12]);

        // Low hit points and energy show the trigger right of column 13 refilling both to 30.
        game.canvas.unitStats[0][2] = 1;
        game.canvas.unitStats[0][3] = 2;
        game.place(13, 12);
        game.step(-4);
        game.closeDialogs();
        assertEquals(30, game.canvas.unitStats[0][2]);
        assertEquals(30, game.canvas.unitStats[0][3]);

        game.canvas.flagBytes[1] = 1;
        game.load(1, 10, 3);
        assertEquals("applyTiles keeps the door open", 0, game.canvas.cellTypeMap[10][2]);
        // The step up from column 10, row 3 runs the exit to map 2. stageIndex changes, subState 3
        // runs the curtain for 11 frames, and the walker lands at column 10, row 16 of the 18-row
        // map.
        game.step(-1);
        game.closeDialogs();
        assertEquals(2, game.canvas.stageIndex);
        assertEquals(3, game.canvas.subState);
        game.frames(11);
        assertEquals(0, game.canvas.subState);
        assertEquals(10, game.canvas.playerCol);
        assertEquals(16, game.canvas.playerRow);
        assertEquals(18, game.canvas.mapHeight);
    }

    @Test
    public void partyJoinsThroughAChainedEvent() {
        Game game = new Game().newGame();
        game.load(2, 9, 14);
        // Zero chance keeps random encounters out of the event. A leader at level 5 shows each
        // joiner set one level below.
        game.canvas.encounterChance = 0;
        game.canvas.unitStats[0][1] = 5;
        game.press(-3);
        game.press(53);
        game.closeDialogs();
        assertEquals(1, game.canvas.unitStats[1][0]);
        assertEquals(1, game.canvas.unitStats[2][0]);
        assertEquals("a level below the leader", 4, game.canvas.unitStats[1][1]);
        assertEquals(1, game.canvas.flagBytes[4]);
        assertEquals(2, game.canvas.gameState);
    }

    @Test
    public void guardsSceneAndBackToTitle() {
        Game game = new Game().newGame();
        game.load(2, 10, 8);
        game.canvas.encounterChance = 0;
        game.press(-4);
        game.press(53);
        game.frames(1);
        assertEquals("没有钥匙不能过去。", game.canvas.messageText);
        // Without item 38 the guards refuse. Given one, the same talk consumes it and clears the
        // guard tiles and the blocked cell.
        game.closeDialogs();
        game.canvas.itemCounts[38][0] = 1;
        game.press(53);
        game.closeDialogs();
        assertEquals(0, game.canvas.itemCounts[38][0]);
        assertEquals(-1, game.canvas.layerMap[11][7]);
        assertEquals(-1, game.canvas.layerMap[8][10]);
        assertEquals(0, game.canvas.cellTypeMap[9][5]);
        assertEquals(4, game.canvas.scrollCol);
        game.load(2, 10, 8);
        game.canvas.encounterChance = 0;
        assertEquals("applyTiles keeps the guards gone", -1, game.canvas.layerMap[11][7]);
        assertEquals(-1, game.canvas.layerMap[11][8]);
        assertEquals(-1, game.canvas.layerMap[8][10]);

        // A step right from column 12, row 12 runs an event that ends at the title (state 1).
        game.place(12, 12);
        game.step(-4);
        game.closeDialogs();
        assertEquals(1, game.canvas.gameState);
        assertEquals(0, game.canvas.subState);
    }

    @Test
    public void theEndingReturnsToTheTitle() {
        Game game = new Game().newGame();
        game.load(2, 10, 3);
        game.canvas.encounterChance = 0;
        // The step up from column 10, row 3 on map 2 runs the ending, which sets level 15.
        game.step(-1);
        game.closeDialogs();
        assertEquals(15, game.canvas.stageIndex);
        // Level 15 has no place name and no map: like the emulator's event dispatcher, the
        // device drops a frame that throws.
        for (int i = 0; i < 3; i++) {
            try {
                game.frames(1);
            } catch (RuntimeException dropped) {
                // the next frame goes on
            }
        }
        assertEquals(1, game.canvas.gameState);
        assertEquals(0, game.canvas.subState);
        // A new game from the title starts loading map 1 with its curtain.
        game.press(53);
        game.frames(2);
        assertEquals("a new game loads map 1 through its curtain", 1, game.canvas.stageIndex);
        assertEquals(3, game.canvas.subState);
    }
}
