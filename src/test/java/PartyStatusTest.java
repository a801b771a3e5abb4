/*
 * Opens the party status pages with the right soft key (-7) and works through their layers. These
 * are the hero list (statusPage 0), a hero's detail page (1), and, from its three buttons, the
 * equipment (2), item (3) and skill (5) pages. openPage builds that path for a given button. Each
 * test checks what confirming on a page changes in the hero's stats, the item stock and the
 * message, and -7 steps back one layer at a time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The party status pages opened with the right soft key on the map. */
public class PartyStatusTest {

    /** From the map: hero list, then the detail page, then the detail button's page. */
    static Game openPage(int button) {
        Game game = new Game().newGame();
        game.press(-7);
        game.press(53);
        // Right presses move along the detail page's buttons; buttons 0, 1 and 2 lead to pages 2,
        // 3 and 5.
        for (int i = 0; i < button; i++) {
            game.press(-4);
        }
        game.press(53);
        return game;
    }

    @Test
    public void heroListAndDetailFollowTheJoinedMembers() {
        Game game = new Game().newGame();
        game.press(-7);
        assertEquals(1, game.canvas.subState);
        assertEquals(0, game.canvas.statusPage);
        game.press(-2);
        // Down skips heroes who have not joined. With only member 2 joined, down goes from 0
        // straight to 2, past member 1.
        assertEquals("nobody else has joined", 0, game.canvas.activeUnit);
        game.canvas.unitStats[2][0] = 1;
        game.press(-2);
        assertEquals(2, game.canvas.activeUnit);
        game.press(-1);
        assertEquals(0, game.canvas.activeUnit);
        game.press(53);
        assertEquals(1, game.canvas.statusPage);
        // The three detail buttons wrap: left from 0 goes to 2, and right from 2 goes back to 0.
        game.press(-3);
        assertEquals(2, game.canvas.detailButton);
        game.press(-4);
        assertEquals(0, game.canvas.detailButton);
        game.press(-7);
        assertEquals(0, game.canvas.statusPage);
        game.press(-7);
        assertEquals(0, game.canvas.subState);
    }

    @Test
    public void equipUnequipAndTheWrongSlot() {
        Game game = openPage(0);
        assertEquals(2, game.canvas.statusPage);
        // The first confirm picks slot 20 and the second tries item 12 there. The wrong slot
        // leaves both the slot and the stock unchanged.
        game.press(53);
        game.press(53);
        assertEquals("长剑不能装在此位置", game.canvas.messageText);
        assertEquals(0, game.canvas.unitStats[0][20]);
        assertEquals(1, game.canvas.itemCounts[12][0]);
        game.closeMessage();

        // Slot 21 accepts item 12: the item leaves the stock and hero 0's attack rises from 5 to
        // 6.
        game.press(-2);
        game.press(53);
        game.press(53);
        assertEquals(12, game.canvas.unitStats[0][21]);
        assertEquals(0, game.canvas.itemCounts[12][0]);
        assertEquals(6, game.canvas.unitStats[0][6]);
        assertEquals("维克多装备上长剑", game.canvas.messageText);
        game.closeMessage();

        game.press(-2);
        game.press(53);
        // Six down presses reach the entry that unequips slot 21. That returns item 12 to the
        // stock and brings the attack back to 5.
        for (int i = 0; i < 6; i++) {
            game.press(-2);
        }
        game.press(53);
        assertEquals(0, game.canvas.unitStats[0][21]);
        assertEquals(1, game.canvas.itemCounts[12][0]);
        assertEquals(5, game.canvas.unitStats[0][6]);
        assertEquals("维克多卸下长剑\n", game.canvas.messageText);
        game.closeMessage();
        game.press(-7);
        assertEquals(1, game.canvas.statusPage);
    }

    @Test
    public void anItemIsUsedOnTheMap() {
        Game game = openPage(1);
        assertEquals(3, game.canvas.statusPage);
        // 20 hit points plus the item are capped at the maximum of 30, and the stock drops from 20
        // to 19.
        game.canvas.unitStats[0][2] = 20;
        game.press(53);
        assertEquals(30, game.canvas.unitStats[0][2]);
        assertEquals(19, game.canvas.itemCounts[0][0]);
        assertEquals("维克多使用了一个圣橄榄", game.canvas.messageText);
        game.closeMessage();
        // The next entry is item 3, whose stock drops to 9.
        game.press(-2);
        game.press(53);
        assertEquals(9, game.canvas.itemCounts[3][0]);
        game.closeMessage();
        game.press(-7);
        assertEquals(1, game.canvas.statusPage);
    }

    @Test
    public void skillsAreShownButNotUsedOnTheMap() {
        Game game = openPage(2);
        assertEquals(5, game.canvas.statusPage);
        game.press(-2);
        assertEquals("only learned skills", 0, game.canvas.skillRow);
        // Column 24 marks a learned skill; once it is set, down reaches row 1.
        game.canvas.unitStats[0][24] = 1;
        game.press(-2);
        assertEquals(1, game.canvas.skillRow);
        // Confirming a skill on the map changes nothing: energy stays 30 and the status state
        // remains.
        game.press(53);
        game.frames(1);
        assertEquals(30, game.canvas.unitStats[0][3]);
        assertEquals(1, game.canvas.subState);
        // Backing out also resets skillRow to 0.
        game.press(-7);
        assertEquals(1, game.canvas.statusPage);
        assertEquals(0, game.canvas.skillRow);
    }
}
