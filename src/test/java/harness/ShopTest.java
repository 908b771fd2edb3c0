/*
 * Tests the in-game shop that a story script command opens. shop() starts a fresh story, runs the
 * command and waits for stage 2; trade() then moves the list cursor to an item and confirms it.
 * Each test checks the money, the item counts or the dialog shown. At the start of the story the
 * party holds 3 of item 1 (price 20) and 100 money.
 */
package harness;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Job 12: the shop that "shop" opens, buying with money (a stack stops at 99) and selling for half. */
public class ShopTest {
    private Game game;

    @After
    public void stop() {
        // Null when Game.newStory threw before any game existed.
        if (game != null) game.stop();
    }

    /** Starts the story and opens the shop with the command (the party holds 3 草药 and 100 money). */
    private void shop(String command) {
        game = Game.newStory();
        game.run(command);
        game.waitStage(2);
        game.phone.ticks(2);
    }

    /** Picks the item's row, then 确定. */
    private void trade(int item) {
        // Presses DOWN until the row under the cursor is the very info object, compared by
        // identity, that ResourceCache.getItemInfo returns for the id, so the item must be in the
        // shop's list.
        Vector<?> items = (Vector<?>) game.phone.get("shop.items");
        Object info = Phone.call(game.phone.type("unnamed.ResourceCache"), "getItemInfo", item);
        while (items.elementAt(((Number) game.phone.get("shop.navigator.cursor")).intValue()) != info) {
            game.phone.key(Phone.DOWN);
        }
        // The first FIRE picks the row and the second confirms it.
        game.phone.key(Phone.FIRE);
        game.phone.key(Phone.FIRE);
        game.phone.ticks(2);
    }

    private String message(int i) {
        return ((String[]) game.phone.getStatic("unnamed.Util", "messages"))[i];
    }

    @Test
    public void buyingTakesThePriceAndAddsOneAndLeavingReturnsToTheMap() {
        shop("shop 0 1 2 4;");
        trade(4);
        assertEquals(20, game.money());
        assertEquals(2, game.count(4));
        assertEquals(1, ((Number) game.phone.get("shop.navigator.listIndex")).intValue());
        game.phone.key(Phone.SOFT_RIGHT);
        game.waitStage(4);
    }

    @Test
    public void aStackStopsAt99WithNoMoneyTaken() {
        // 95 added to 3 gives 98, and buying one more at 20 makes 99 and leaves 80, so the next
        // purchase must be refused with message 16.
        shop("item 1 95;shop 0 1 2 4;");
        trade(1);
        assertEquals(99, game.count(1));
        assertEquals("the 99th is paid for", 80, game.money());
        trade(1);
        assertEquals(message(16), game.dialog());
        assertEquals(99, game.count(1));
        assertEquals(80, game.money());
    }

    @Test
    public void tooLittleMoneyBuysNothing() {
        // 100 - 90 leaves 10, which is under item 1's price of 20, so message 17 shows and nothing
        // changes.
        shop("money -90;shop 0 1 2 4;");
        trade(1);
        assertEquals(message(17), game.dialog());
        assertEquals(10, game.money());
        assertEquals(3, game.count(1));
    }

    @Test
    public void sellingPaysHalfThePriceAndRemovesOne() {
        // Selling item 1 (price 20) pays half, 10, so money goes from 100 to 110 and the count
        // from 3 to 2.
        shop("shop 1;");
        trade(1);
        assertEquals(110, game.money());
        assertEquals(2, game.count(1));
    }
}
