/*
 * Starts a new story through Game and checks, by reading dotted field paths from the canvas, where
 * the player lands on the first map, that walking moves the player one cell per step, that the map
 * offset shrinks as the camera follows, and that a border wall ends a long walk early.
 */
package harness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs 2 and 7: the new story shows the village, and the player walks it. */
public class MapTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    @Test
    public void newStoryPutsThePlayerOnTheFirstMap() {
        game = Game.newStory();
        assertEquals(4, game.stage());
        assertEquals(1, game.phone.get("map.sceneId"));
        assertArrayEquals(new int[] {9, 12}, game.cell(0));
        assertEquals(1, ((java.util.Vector<?>) game.phone.get("scene.onstageActors")).size());
    }

    @Test
    public void thePlayerWalksWallsBlockAndTheCameraFollows() {
        game = Game.newStory();
        // The offset is read before any step, so the camera check compares against the starting
        // scroll.
        int offsetX = (Integer) game.phone.get("map.offsetX");
        game.walk(Phone.RIGHT, 3);
        assertArrayEquals(new int[] {12, 12}, game.cell(0));
        assertTrue("camera follows", (Integer) game.phone.get("map.offsetX") < offsetX);
        // Ten steps right from column 12 would pass column 18, so the last steps must be blocked
        // by the wall.
        game.walk(Phone.RIGHT, 10);
        assertArrayEquals("the border wall stops the player", new int[] {18, 12}, game.cell(0));
    }
}
