/*
 * Checks NPC behaviour on the first map of a new story: bumping into the chief shows his lines,
 * turns him and sets a quest event; a trigger cell runs its commands once and is then gone; a
 * wanderer and a patrol move by themselves. The tests walk the player with Game.walk and read
 * cells and sprites by index. Waits of up to 15 s allow for movement paced by the game's ticks.
 */
package harness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs 7 and 8: NPCs that stand, wander or walk a path; talking to them; trigger cells. */
public class NpcTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    @Test
    public void walkingIntoAnNpcTurnsItAndRunsItsCommands() {
        game = Game.newStory();
        game.phone.key(Phone.FIRE); // nothing on the map reads it, so the chief's first line must still show
        game.walk(Phone.UP, 5);
        game.walk(Phone.LEFT, 4);
        assertArrayEquals(new int[] {5, 7}, game.cell(0));
        // From (5,7), LEFT runs into the NPC on the next cell, which starts the talk instead of a
        // step.
        game.phone.key(Phone.LEFT);
        // The first dialog() only waits for the box to show; its text is read after the ticks
        // below.
        game.dialog();
        game.phone.ticks(2); // the dialog has polled the keys once it shows its line
        assertEquals("年轻人，山洞里的强盗头目常来骚扰村子。", game.dialog());
        assertArrayEquals("the NPC blocks the way", new int[] {5, 7}, game.cell(0));
        assertEquals("the chief turns to face the player", 1, ((Number) Phone.get(game.sprite(1), "facing")).intValue());
        game.confirm();
        game.expectDialog("交给我吧！");
        game.expectDialog("阿青懂些法术，可以找她帮忙。");
        // The event is polled because it is set only after the last line has closed.
        Phone.waitFor("the quest event", 5000, () -> (Boolean) Phone.call(game.phone.type("unnamed.ResourceCache"), "isEventSet", 2));
    }

    @Test
    public void steppingOnATriggerCellRunsItsCommandsOnce() {
        game = Game.newStory();
        game.walk(Phone.DOWN, 4);
        // Four steps down from (9,12) reach the trigger cell at (9,16).
        assertArrayEquals(new int[] {9, 16}, game.cell(0));
        assertTrue(game.dialog().startsWith("前方是山洞"));
        game.idle(); // an info box closes by itself
        // Stepping off and back on the trigger cell must not open the dialog again.
        game.walk(Phone.UP, 1);
        game.walk(Phone.DOWN, 1);
        game.phone.ticks(3);
        assertEquals(false, game.phone.get("scene.dialog.active"));
        assertNull(Phone.call(game.map(), "triggerAt", 9, 15));
    }

    @Test
    public void aWandererMovesByItselfAndAPatrolFollowsItsPath() {
        game = Game.newStory();
        int[] child = game.cell(3);
        Phone.waitFor("the child to wander", 15000, () -> game.cell(3)[0] != child[0] || game.cell(3)[1] != child[1]);
        // Home is taken as (12,14); the wanderer must stay within three cells of it on each axis.
        assertTrue("within three cells of home", Math.abs(game.cell(3)[0] - 12) <= 3 && Math.abs(game.cell(3)[1] - 14) <= 3);
        // The patrol must visit (7,17), (7,19) and (3,19) in that order, since each wait begins
        // only after the one before has passed.
        Phone.waitFor("the patrol to reach (7,17)", 15000, () -> game.cell(4)[0] == 7 && game.cell(4)[1] == 17);
        Phone.waitFor("the patrol to reach (7,19)", 15000, () -> game.cell(4)[0] == 7 && game.cell(4)[1] == 19);
        Phone.waitFor("the patrol to reach (3,19)", 15000, () -> game.cell(4)[0] == 3 && game.cell(4)[1] == 19);
    }
}
