/*
 * Follows sound.trackId as the game moves from the title to the map of a new story, through a fade
 * effect and a stop command, and into a battle. track() reads the id from the canvas, and waits
 * poll for tracks that change on the game's own time. The state 400 is MMAPI's Player.STARTED.
 */
package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** Job 17: the title, the map, a fade and a battle play their tracks (through NullAudio here). */
public class MusicTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    private int track() {
        return ((Number) game.phone.get("sound.trackId")).intValue();
    }

    @Test
    public void eachPartPlaysItsTrackAndAFadeGivesTheMapTrackBack() {
        game = Game.title();
        assertEquals(0, track());
        // The MIDI player can reach the started state only because the mixer provider in this
        // harness lets Java Sound's synthesizer open.
        assertEquals("started", 400, Phone.call(game.phone.get("sound.player"), "getState"));
        game.phone.key(Phone.FIRE);
        game.waitStage(4);
        game.confirm();
        game.idle();
        assertEquals(3, track());
        // A loop count of -1 makes the map track repeat endlessly.
        assertEquals(-1, game.phone.get("sound.loopCount"));
        game.run("effect 4;");
        // The fade plays its own track for a while; after idle() the map track must be back.
        Phone.waitFor("the fade's track", 5000, () -> track() == 2);
        game.idle();
        assertEquals(3, track());
        assertNotNull(game.phone.get("sound.player"));
        game.run("stopsound;");
        game.idle();
        assertNull(game.phone.get("sound.player"));
        // The fight command must switch to the battle stage 3, whose track is 1.
        game.run("fight 1 1 1 2 5 6;");
        game.waitStage(3);
        Phone.waitFor("the battle track", 5000, () -> track() == 1);
    }
}
