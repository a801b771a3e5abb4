/*
 * Opens the map's in-game menu with the left soft key (-6) and checks its entries. These are the
 * sound toggle and its effect on the background music player, save with its timed notice, load
 * with its curtain, help pages, resume, and return to the title. Each test reaches an entry
 * through pick, which moves down to the entry and confirms it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/** The in-game menu opened with the left soft key on the map. */
public class GameMenuTest {

    static void pick(Game game, int entry) {
        // Up to six presses reach any of the six entries (up from 0 wraps to 5), stopping once
        // gameMenuIndex matches.
        for (int i = 0; i < 6 && game.canvas.gameMenuIndex != entry; i++) {
            game.press(-2);
        }
        game.press(53);
    }

    @Test
    public void musicPlaysOnTheMapOnlyWhileSoundIsOn() {
        Game game = new Game().newGame();
        game.frames(1);
        assertEquals(Player.STARTED, game.canvas.bgmPlayer.getState());
        game.press(-6);
        assertEquals(2, game.canvas.subState);
        // Opening the menu pauses the music, and the player drops back to PREFETCHED.
        assertEquals(Player.PREFETCHED, game.canvas.bgmPlayer.getState());

        pick(game, 4);
        assertEquals(9, game.canvas.subState);
        game.press(-6);
        assertFalse(game.canvas.musicOn);
        game.press(-7);
        assertEquals(0, game.canvas.subState);
        game.frames(2);
        // With sound off, leaving the menu and drawing frames does not restart the player.
        assertEquals(Player.PREFETCHED, game.canvas.bgmPlayer.getState());

        game.press(-6);
        pick(game, 4);
        game.press(-6);
        assertTrue(game.canvas.musicOn);
        game.press(-7);
        game.frames(1);
        // With sound back on, the first frame on the map starts the player again.
        assertEquals(Player.STARTED, game.canvas.bgmPlayer.getState());
    }

    @Test
    public void saveShowsTheNoticeAndLoadRestores() {
        Game game = new Game().newGame();
        game.press(-6);
        game.press(-1);
        assertEquals("up wraps to the last entry", 5, game.canvas.gameMenuIndex);
        pick(game, 1);
        assertTrue(game.canvas.savedNoticeShown);
        assertEquals(2, game.canvas.subState);
        game.frames(1);
        // The notice box is checked by one pixel's colour on the next frame; three frames later
        // the notice is gone.
        assertEquals("the notice box", 0xD6D6B3, game.pixel(10, 195));
        game.frames(3);
        assertFalse(game.canvas.savedNoticeShown);

        // Changing the stock after saving shows that load restores the saved 20. The 11 frames run
        // the curtain (subState 3) back onto the map.
        game.canvas.itemCounts[0][0] = 3;
        pick(game, 2);
        assertEquals(3, game.canvas.subState);
        game.frames(11);
        assertEquals(20, game.canvas.itemCounts[0][0]);
        assertEquals(0, game.canvas.subState);
        assertEquals(10, game.canvas.playerCol);
    }

    @Test
    public void helpReturnAndBackToTitle() {
        Game game = new Game().newGame();
        game.press(-6);
        pick(game, 3);
        assertEquals(5, game.canvas.subState);
        game.press(-2);
        assertEquals(1, game.canvas.textPage);
        game.press(-7);
        assertEquals(2, game.canvas.subState);

        pick(game, 0);
        assertEquals(0, game.canvas.subState);
        game.press(-6);
        game.press(-7);
        assertEquals(0, game.canvas.subState);

        game.press(-6);
        pick(game, 5);
        assertEquals(1, game.canvas.gameState);
        assertEquals(0, game.canvas.subState);
        // Returning to the title clears the map's events.
        assertNull(game.canvas.events);
    }
}
