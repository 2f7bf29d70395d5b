/*
 * Plays a new game and drives the in-game menu, mapstate 12, through the real key handlers: the
 * bag grid and its item actions, the stat and skill pages reached with key '3', and the shop
 * opened by talking to a shopkeeper. After each key press the test checks the player's fields, so
 * each step relies on the cursor position the earlier presses left behind.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest extends GameCase {

    @Test
    public void menuPagesEquipSpendPointsAndReturn() {
        newGame();
        press(SOFT_RIGHT);
        assertEquals(12, c.mapstate);
        // Each DOWN moves the bag cursor menusel[0], and the cells visited are 2, 6, 5, 8 rather
        // than consecutive indexes, so every landing cell is checked before cell 8 is used.
        for (int cell : new int[] {2, 6, 5, 8}) {
            press(DOWN);
            assertEquals(cell, c.menusel[0]);
        }
        press(FIRE);
        assertEquals("item actions", 3, c.submenu);
        // The first action on cell 8 swaps it with slot 0: item 0 moves into slot 0, and item 1,
        // which was in slot 0, moves to cell 8.
        press(FIRE);
        assertEquals("swapped into slot 0", 0, p.eqs[0].itemId);
        assertEquals(1, p.eqs[8].itemId);
        press(RIGHT);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertFalse("discarded", p.eqs[9].visible);
        // Key '3' cycles the submenu pages, going here from 3 to 1 (stats), then to 2 (skills),
        // then back to 0.
        press('3');
        assertEquals(1, c.submenu);
        // One point is set directly so that a single FIRE spends it all; the stat under the cursor
        // on this page is stats[10].
        p.statPoints = 1;
        int strength = p.stats[10];
        press(FIRE);
        assertEquals(strength + 1, p.stats[10]);
        assertEquals(0, p.statPoints);
        press('3');
        assertEquals(2, c.submenu);
        p.skillPoints = 1;
        press(LEFT);
        press(FIRE);
        assertEquals("the 3x3 cursor 8 is skill 5, locked below level 25", 0, p.skillLevels[5]);
        // RIGHT from cursor 8 lands on cursor 0, and the one point spent there leaves skill 6 at
        // 2.
        press(RIGHT);
        press(FIRE);
        assertEquals("cursor 0 is skill 6", 2, p.skillLevels[6]);
        assertEquals(0, p.skillPoints);
        press('3');
        assertEquals(0, c.submenu);
        press(SOFT_RIGHT);
        assertEquals(10, c.mapstate);
    }

    @Test
    public void shopBuysAndSells() {
        newGame();
        // At x 124 the player faces the shopkeeper. The first FIRE holds the player in state -1
        // for the talk, and the second opens the shop as submenu 4 in buy mode.
        walk(LEFT, 124);
        press(FIRE);
        assertEquals(-1, p.state);
        press(FIRE);
        assertEquals(12, c.mapstate);
        assertEquals(4, c.submenu);
        assertTrue(MainCanvas.buyMode);
        // The gold in items[0] is the base against which the purchase, the potion and the sale are
        // each measured.
        int gold = p.items[0];
        int price = c.shopItems[0].price;
        int bought = c.shopItems[0].itemId;
        press(FIRE);
        assertTrue(MainCanvas.shopOpen);
        // The first FIRE opens the offered item (shopOpen) and the second pays; the bought item is
        // placed in bag slot 15.
        press(FIRE);
        assertEquals(gold - price, p.items[0]);
        assertEquals(bought, p.eqs[15].itemId);
        // Nine RIGHT presses in all move menusel[4] from 0 to 9, the potion entry.
        press(RIGHT);
        for (int i = 0; i < 8; i++) {
            press(RIGHT);
        }
        assertEquals(9, c.menusel[4]);
        int mp = p.items[2];
        press(FIRE);
        press(FIRE);
        assertEquals("potions cost 10", gold - price - 10, p.items[0]);
        assertEquals(mp + 1, p.items[2]);
        // DOWN moves from the shop list into the bag at cell 9, and selling that item pays a
        // quarter of its getPrice().
        press(DOWN);
        assertEquals("bag cell 9", 9, c.menusel[0]);
        int sale = p.eqs[9].getPrice() / 4;
        press(FIRE);
        press(FIRE);
        assertFalse("sold", p.eqs[9].visible);
        assertEquals(gold - price - 10 + sale, p.items[0]);
        press(SOFT_RIGHT);
        assertEquals(10, c.mapstate);
    }
}
