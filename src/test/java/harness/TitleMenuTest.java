/*
 * Drives the title menu with key presses, starting from a fresh Game.title(), and reads the menu
 * cursor through row(). The tests reach continue at row 1, help at row 2, about at row 3, sound at
 * row 4 and exit at row 5, and the cursor wraps over rows 0 to 5. Each test stops the game
 * afterwards unless it has already ended the MIDlet.
 */
package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs 3 to 6 and 15 from the title menu: continue, help, about, sound, exit, pause. */
public class TitleMenuTest {
    private Game game;

    @After
    public void stop() {
        // The exit test ends the MIDlet itself, so stop runs only while the MIDlet is still
        // running.
        if (game != null && game.phone.running()) game.stop();
    }

    private int row() {
        return (Integer) game.phone.get("scene.activeStage.navigator.cursor");
    }

    @Test
    public void continueWithoutASaveSaysSo() {
        game = Game.title();
        // DOWN then FIRE picks row 1; with no save, a dialog appears and the stage stays at 0.
        game.phone.keys(Phone.DOWN, Phone.FIRE);
        game.expectDialog("无效存档");
        assertEquals(0, game.stage());
    }

    @Test
    public void helpScrollsAndAboutShowsTheSecondTextAndBackReturnsToTheTitle() {
        game = Game.title();
        game.phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The same screen object later shows the about text, so it is fetched once and then
        // compared by identity.
        Object help = game.phone.get("helpScreen");
        Phone.waitFor("the help screen", 5000, () -> game.phone.get("activePanel") == help
                && !(Boolean) game.phone.get("busy"));
        assertTrue(((String) Phone.get(help, "currentText")).startsWith("【操作说明】"));
        assertTrue("help is longer than a screen", (Boolean) Phone.get(help, "showScrollbar"));
        game.phone.keys(Phone.DOWN, Phone.DOWN, Phone.UP);
        assertEquals(1, Phone.get(help, "firstVisibleLine"));
        game.phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the title menu", 10000, () -> game.phone.get("activePanel") == game.phone.get("scene")
                && game.stage() == 0);

        game.phone.ticks(3);
        // Three DOWNs from row 0 reach about at row 3, so after help the cursor is expected back
        // at the top.
        game.phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the about screen", 5000, () -> game.phone.get("activePanel") == help);
        assertTrue(((String) Phone.get(help, "currentText")).startsWith("【关于】"));
    }

    @Test
    public void soundLevelGoesUpAndDownMutesAtZeroAndIsStoredOnConfirmOrRestoredOnCancel() {
        game = Game.title();
        Class<?> util = game.phone.type("unnamed.Util");
        // Four DOWNs open sound at row 4; the test expects state 2 while the level is being edited
        // and state 1 after leaving it.
        game.phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, game.phone.get("scene.activeStage.state"));
        assertEquals(5, Phone.get(util, "soundLevel"));
        // From 5, two RIGHTs give 7, and SOFT_RIGHT then cancels back to 5.
        game.phone.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(7, Phone.get(util, "soundLevel"));
        game.phone.key(Phone.SOFT_RIGHT);
        assertEquals("cancel restores the level", 5, Phone.get(util, "soundLevel"));
        assertEquals(1, game.phone.get("scene.activeStage.state"));

        game.phone.ticks(2);
        game.phone.key(Phone.FIRE);
        // Six LEFTs from 5 reach 0 after five presses, so the level must stay at 0 rather than go
        // negative, and level 0 also mutes the sound.
        for (int i = 0; i < 6; i++) game.phone.key(Phone.LEFT);
        assertEquals(0, Phone.get(util, "soundLevel"));
        assertEquals(true, game.phone.get("sound.muted"));
        // SOFT_LEFT confirms and stores level 0.
        game.phone.key(Phone.SOFT_LEFT);
        // The stored setting is read back as the game does at its start: muted at level 0.
        Phone.set(util, "soundLevel", 9);
        // soundLevel was set to 9 just before this call, so reading 0 here shows that the stored
        // value was loaded.
        Phone.call(util, "loadSetting", false, game.phone.canvas, -1);
        assertEquals(0, Phone.get(util, "soundLevel"));
        assertEquals(true, game.phone.get("sound.muted"));

        // FIRE reopens sound at level 0, and three RIGHTs raise it to 3 and lift the mute.
        game.phone.key(Phone.FIRE);
        game.phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(false, game.phone.get("sound.muted"));
        assertEquals("unmuting replays the title track", 0, game.phone.get("sound.trackId"));
        // FIRE also confirms, since the reload after it reads 3.
        game.phone.key(Phone.FIRE);
        Phone.call(util, "loadSetting", false, game.phone.canvas, -1);
        assertEquals(3, Phone.get(util, "soundLevel"));
        assertEquals(false, game.phone.get("sound.muted"));
    }

    @Test
    public void exitEndsTheMidlet() {
        game = Game.title();
        // Five DOWNs reach exit at row 5; after the press, running() is polled for up to 5 s until
        // the MIDlet has ended.
        game.phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(5, row());
        game.phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 5000, () -> !game.phone.running());
    }

    @Test
    public void theCursorWrapsAroundTheSixEntries() {
        game = Game.title();
        // UP from row 0 wraps to row 5, and DOWN from row 5 wraps to row 0.
        game.phone.key(Phone.UP);
        assertEquals(5, row());
        game.phone.key(Phone.DOWN);
        assertEquals(0, row());
    }

    @Test
    public void pauseShowsThePromptAndTheFirstKeyOnlyResumes() {
        game = Game.title();
        // pauseApp and startApp are called on the MIDlet directly; while paused the test expects
        // state 3 and no sound player.
        Phone.call(game.phone.midlet, "pauseApp");
        assertEquals(3, ((Number) game.phone.get("state")).intValue());
        assertEquals("the music stops", null, game.phone.get("sound.player"));
        Phone.call(game.phone.midlet, "startApp");
        game.phone.ticks(2);
        // Masking drops the alpha byte, so only the RGB of the pixel at (10, 10) is compared.
        assertEquals("the prompt screen is black", 0, game.phone.screenshot().getRGB(10, 10) & 0xffffff);
        // The first DOWN only resumes (state 4, cursor still on row 0); the second DOWN moves the
        // cursor to row 1.
        game.phone.key(Phone.DOWN);
        assertEquals(4, ((Number) game.phone.get("state")).intValue());
        assertEquals("the first key only resumes", 0, row());
        assertEquals("and the looping track plays again", 0, game.phone.get("sound.trackId"));
        assertNotEquals(null, game.phone.get("sound.player"));
        assertNotEquals(0, game.phone.screenshot().getRGB(10, 10) & 0xffffff);
        game.phone.key(Phone.DOWN);
        assertEquals(1, row());
    }
}
