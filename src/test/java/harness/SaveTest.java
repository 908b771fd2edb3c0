/*
 * Saves and loads slot 1 through the system menu's rows 0 (save), 1 (load) and 3 (back to the
 * title), through a save point, and through the scene's saveGame and loadGame called by
 * reflection. Each test moves the player or changes money after saving, then checks that loading
 * brings back the saved cell and money. save() passes the force flag straight to saveGame.
 */
package harness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Job 14: saving to the record store "record" from the menu and the save point, and loading it back. */
public class SaveTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    private boolean save(boolean force) {
        return (Boolean) Phone.call(game.phone.get("scene"), "saveGame", 1, force);
    }

    @Test
    public void theMenuSavesAndLoadsAndContinueLoadsTheSavedCell() {
        game = Game.newStory();
        // Two steps left from (9,12) put the player on (7,12), the cell this test saves.
        game.walk(Phone.LEFT, 2);
        MenuTest.open(game, 4, 0);
        assertEquals("存档完成", game.dialog());
        game.waitStage(4);
        game.idle();
        // Moving off the saved cell makes the later load back to (7,12) visible.
        game.walk(Phone.RIGHT, 1);
        MenuTest.open(game, 4, 1);
        game.waitStage(4);
        game.idle();
        assertArrayEquals("the menu loads", new int[] {7, 12}, game.cell(0));
        game.walk(Phone.RIGHT, 1);
        MenuTest.open(game, 4, 3);
        // Waits for the title scene at stage 0 with no delay frames left, so the title menu takes
        // the keys that follow.
        Phone.waitFor("the title menu", 30000, () -> game.phone.get("activePanel") == game.phone.get("scene")
                && game.stage() == 0 && ((Number) game.phone.get("scene.delayFrames")).intValue() == 0);
        game.phone.ticks(2);
        // DOWN and FIRE pick the title's second row, after which the saved cell and money of 100
        // must come back.
        game.phone.keys(Phone.DOWN, Phone.FIRE);
        game.waitStage(4);
        game.idle();
        assertArrayEquals(new int[] {7, 12}, game.cell(0));
        assertEquals(100, game.money());
    }

    @Test
    public void savingIsRefusedOnTheBlockedCellAndOffTheMap() {
        game = Game.newStory();
        // With the map inactive, saveGame without force must refuse.
        game.phone.set("map.active", false);
        assertEquals(false, save(false));
        game.phone.set("map.active", true);
        // Moves the player to (16,17) on scene 1, a cell where the menu's save is refused and the
        // menu stays open on stage 1.
        game.run("scene 1 16 17 0;");
        game.idle();
        MenuTest.open(game, 4, 0);
        assertEquals("此处不行", game.dialog());
        assertEquals(1, game.stage());
        // loadGame returning false shows that the refused save wrote no record.
        assertEquals("nothing was saved", false, Phone.call(game.phone.get("scene"), "loadGame", 1));
    }

    @Test
    public void theSavePointSavesAndLoads() {
        game = Game.newStory();
        // Places the player at (17,18), from where UP reaches the save point.
        game.run("scene 1 17 18 0;");
        game.idle();
        game.phone.key(Phone.UP);
        game.confirm(); // 记录
        assertEquals("进度已记录", game.dialog());
        game.idle();
        // Money is raised by 50 after saving, so the load must bring it back from 150 to 100.
        game.run("money 50;");
        game.idle();
        assertEquals(150, game.money());
        // Steps off and back before facing the save point again.
        game.walk(Phone.LEFT, 1);
        game.walk(Phone.RIGHT, 1);
        game.phone.key(Phone.UP);
        game.dialog();
        // RIGHT moves the choice to the second option before it is confirmed.
        game.phone.keys(Phone.RIGHT);
        game.confirm(); // 读取
        game.waitStage(4);
        game.idle();
        assertEquals(100, game.money());
        assertArrayEquals(new int[] {17, 18}, game.cell(0));
    }
}
