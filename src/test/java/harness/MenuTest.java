/*
 * Drives the in-game menu with key taps. open presses the left soft key, waits for stage 1 and
 * hands its rows to pick, which steps the navigator's cursor down to each row and fires. list
 * reads the navigator's list index, so each test can check which list shows after a pick. The
 * tests cover the status panel and its painted portrait, equipping every slot, items used on one
 * member or the whole party, the bag view, sound settings that confirm or cancel, and going back
 * to the title.
 */
package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/** Job 13 (and the menu's sound settings, job 5): the in-game menu, opened with the left soft key. */
public class MenuTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    /** Opens the menu on the map and picks each row in turn (main rows: 0 status, 1 equip, 2 use, 3 items, 4 system). */
    static void open(Game game, int... rows) {
        // waitStage(1) holds until the menu stage is up, so the cursor is only read once the
        // navigator exists.
        game.phone.key(Phone.SOFT_LEFT);
        game.waitStage(1);
        pick(game, rows);
    }

    /** Moves the cursor of the open list down to each row and picks it. */
    static void pick(Game game, int... rows) {
        for (int row : rows) {
            while (((Number) game.phone.get("gameMenu.navigator.cursor")).intValue() != row) game.phone.key(Phone.DOWN);
            game.phone.key(Phone.FIRE);
            // Two ticks let the pick take effect, such as a new list opening, before the next row
            // is sought.
            game.phone.ticks(2);
        }
    }

    /**
     * The index of the list or panel the menu shows now; tests compare it with fixed numbers, e.g.
     * 7 after opening status.
     */
    static int list(Game game) {
        return ((Number) game.phone.get("gameMenu.navigator.listIndex")).intValue();
    }



    @Test
    public void theStatusPanelShowsTheChosenMember() {
        game = Game.newStory();
        // A second party member is added so there is a member 1 to choose.
        game.run("aplayer 2;");
        game.idle();
        // Row 0 opens status and row 1 then chooses the second member, so list 7 must hold actor 1
        // at entry 1.
        open(game, 0, 1);
        assertEquals(7, list(game));
        assertSame(game.actor(1), Phone.call(game.phone.get("gameMenu.navigator"), "entryAt", 1));
        // The image comes from the Image class of the game's own loader, so paintDialog can draw
        // on its Graphics; it is then read back as a J2SE mutable image.
        Object image = Phone.call(game.phone.type("javax.microedition.lcdui.Image"), "createImage", 240, 320);
        assertEquals(true, Phone.call(game.phone.get("gameMenu"), "paintDialog", Phone.call(image, "getGraphics")));
        BufferedImage drawn = (BufferedImage) ((J2SEMutableImage) image).getImage();
        // The pixel is masked to its RGB bits so the alpha byte does not affect the comparison.
        assertEquals("阿青's portrait", 0x80c0e0, drawn.getRGB(60, 110) & 0xffffff);
        // The right soft key backs out of the panel to list 4.
        game.phone.key(Phone.SOFT_RIGHT);
        assertEquals(4, list(game));
    }

    @Test
    public void eachSlotEquipsAndUnequips() {
        game = Game.newStory();
        // One each of items 4 through 8 is added, one item for each of the five equipment slots.
        game.run("aplayer 2;item 4 1;item 5 1;item 6 1;item 7 1;item 8 1;");
        game.idle();
        Object aqing = game.actor(1);
        // For slot i, stats[i] is the stat the slot's item must change and bonus[i] by how much;
        // e.g. slot 0 takes item 4 and must raise stat 6 by 6.
        int[] stats = {6, 7, 7, 9, 8}, bonus = {6, 2, 4, 2, 3};
        // Row 1 opens equip and row 1 chooses member 1; the right soft key and FIRE that follow
        // lead to the slot list.
        open(game, 1, 1);
        game.phone.keys(Phone.SOFT_RIGHT, Phone.FIRE);
        assertEquals("阿青's slots", "无", Phone.get(((Vector<?>) game.phone.get("gameMenu.equippedItems")).elementAt(0), "name"));
        for (int slot = 0; slot < 5; slot++) {
            // Each stat is read with the same third argument of 3 before and after the change, so
            // the two values compare like with like.
            int before = Game.stat(aqing, stats[slot], 3);
            // Picks the slot and then row 1 of its item list, which equips the matching item and
            // returns to list 5.
            pick(game, slot, 1);
            assertEquals(5, list(game));
            // The equipment array holds item ids by slot, so slot s must now hold 4 + s.
            assertEquals(4 + slot, ((short[]) Phone.get(aqing, "equipment"))[slot]);
            assertEquals(before + bonus[slot], Game.stat(aqing, stats[slot], 3));
            // Row 0 of the item list unequips: the slot goes back to 0 and the stat back to its
            // value before.
            pick(game, slot, 0);
            assertEquals(0, ((short[]) Phone.get(aqing, "equipment"))[slot]);
            assertEquals(before, Game.stat(aqing, stats[slot], 3));
        }
    }

    @Test
    public void itemsHealOneMemberOrTheWholeParty() {
        game = Game.newStory();
        // Item 1 is not added here; the counts after each use show that a new story starts with
        // three of it.
        game.run("aplayer 2;item 3 1;");
        game.idle();
        // Both members' stat 3 is set to 10 so that healing shows: one item 1 takes a member from
        // 10 to 40.
        for (int i = 0; i < 2; i++) Phone.call(game.actor(i), "setStat", 3, 0, 10, true);
        open(game, 2);
        Vector<?> bag = (Vector<?>) game.phone.get("gameMenu.bagItems");
        // The item's row is found by its info object in the bag vector, so the test does not
        // depend on bag order; row 1 of the target list is the second member.
        pick(game, bag.indexOf(itemInfo(1)), 1);
        assertEquals(3, list(game));
        assertEquals(40, Game.stat(game.actor(1), 3, 0));
        assertEquals(2, game.count(1));
        // FIRE picks the item under the cursor again and row 0 then targets the first member,
        // leaving member 1 at 40.
        game.phone.key(Phone.FIRE); // the same item again, on the first member
        pick(game, 0);
        assertEquals(40, Game.stat(game.actor(0), 3, 0));
        assertEquals(40, Game.stat(game.actor(1), 3, 0));
        assertEquals(1, game.count(1));
        // Item 3 with row 0 heals both members from 40 to 60 and uses up the single item 3.
        pick(game, bag.indexOf(itemInfo(3)), 0);
        assertEquals(60, Game.stat(game.actor(0), 3, 0));
        assertEquals(60, Game.stat(game.actor(1), 3, 0));
        assertEquals(0, game.count(3));
    }

    /**
     * Item infos come from the game's cache class in the MIDlet loader, so they match the objects
     * the bag vector holds and indexOf and contains find them.
     */
    private Object itemInfo(int id) {
        return Phone.call(game.phone.type("unnamed.ResourceCache"), "getItemInfo", id);
    }

    @Test
    public void theItemListShowsTheBagButNoMagic() {
        game = Game.newStory();
        // After item 2 is added the bag holds three entries, items 1, 2 and 4.
        game.run("aplayer 2;item 2 1;");
        game.idle();
        open(game, 3);
        assertEquals(3, list(game));
        Vector<?> bag = (Vector<?>) game.phone.get("gameMenu.bagItems");
        assertEquals(3, bag.size());
        assertTrue(bag.contains(itemInfo(1)) && bag.contains(itemInfo(2)) && bag.contains(itemInfo(4)));
        // Picking the first row only shows the item, so the count of item 1 stays 3.
        pick(game, 0);
        assertEquals("looking uses nothing", 3, game.count(1));
        // Two right soft keys back out of the list and then the menu, returning to stage 4.
        game.phone.key(Phone.SOFT_RIGHT);
        game.phone.key(Phone.SOFT_RIGHT);
        game.waitStage(4);
    }

    @Test
    public void soundSettingsConfirmStoresAndCancelRestores() throws Exception {
        game = Game.newStory();
        // Util is loaded through the MIDlet loader, so its statics are those of the running game.
        Class<?> util = game.phone.type("unnamed.Util");
        // Row 4 then row 2 opens the sound settings, which are list 8.
        open(game, 4, 2);
        assertEquals(8, list(game));
        // Each LEFT lowers the level by one and RIGHT raises it, as the later steps from 3 down to
        // 0 and back up show.
        game.phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT);
        assertEquals(3, Phone.get(util, "soundLevel"));
        game.phone.key(Phone.FIRE);
        assertEquals(2, list(game));
        // The static is overwritten with 7 and then loadSetting reads the stored setting back, so
        // getting 3 again proves that FIRE stored it.
        Phone.set(util, "soundLevel", 7);
        Phone.call(util, "loadSetting", false, game.phone.canvas, -1);
        assertEquals("the confirmed level is stored", 3, Phone.get(util, "soundLevel"));
        // Reopens the sound settings from the system list for the cancel half of the test.
        pick(game, 2);
        game.phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(0, Phone.get(util, "soundLevel"));
        assertTrue("level 0 mutes", (Boolean) game.phone.get("sound.muted"));
        // At level 0 the player object is dropped as well as muted.
        assertEquals(null, game.phone.get("sound.player"));
        game.phone.key(Phone.RIGHT);
        assertFalse("a step up unmutes", (Boolean) game.phone.get("sound.muted"));
        assertEquals("and plays the map's track again", 3, game.phone.get("sound.trackId"));
        // Cancel puts back the level that was confirmed earlier, 3, and returns to list 2.
        game.phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, list(game));
        assertEquals("cancel restores the level", 3, Phone.get(util, "soundLevel"));
    }

    @Test
    public void backToTheTitleRestartsTheGame() {
        game = Game.newStory();
        // The old scene is kept so the wait can tell when a new one has been built.
        Object scene = game.phone.get("scene");
        open(game, 4, 3);
        // Waits up to 30 s for a new scene object at stage 0 that is also the active panel.
        Phone.waitFor("the title menu", 30000, () -> game.phone.get("activePanel") == game.phone.get("scene")
                && game.stage() == 0 && game.phone.get("scene") != scene);
        assertNotSame(scene, game.phone.get("scene"));
        assertEquals(0, ((Vector<?>) game.phone.get("scene.onstageActors")).size());
        // The three arrow channels are packed into one 0xRRGGBB value so a single comparison
        // checks all of them.
        assertEquals("the menu arrows keep set.prm's yellow", 0xffff00, (int) game.phone.get("scene.arrowRed") << 16
                | (int) game.phone.get("scene.arrowGreen") << 8 | (int) game.phone.get("scene.arrowBlue"));
    }
}
