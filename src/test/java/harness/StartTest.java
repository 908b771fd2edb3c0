/*
 * Boots the MIDlet through Phone.start and checks that the displayed screen is the 240 x 320
 * canvas, which Engine.Midlet also holds in a static field. It then polls for the splash screen
 * and then the title menu, and saves a screenshot of the menu.
 */
package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/** Job 1: the MIDlet starts, the splash logos pass, and the title menu shows. */
public class StartTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.stop();
    }

    @Test
    public void startsAndReachesTheTitleMenu() throws Exception {
        phone = Phone.start();
        Object canvas = phone.canvas;
        assertSame(canvas, phone.screen());
        assertEquals("unnamed.GameCanvas", canvas.getClass().getName());
        assertEquals(240, Phone.call(canvas, "getWidth"));
        assertEquals(320, Phone.call(canvas, "getHeight"));
        assertSame(canvas, phone.getStatic("Engine.Midlet", "canvas"));

        Phone.waitFor("the splash screen", 5000, () ->
                phone.get("activePanel").getClass().getName().equals("unnamed.SplashScreen"));
        // The title menu counts as shown only when the scene is the active panel, its current
        // stage is 0 and that stage is a MainMenuScreen.
        Phone.waitFor("the title menu (stage 0, MainMenuScreen)", 30000, () ->
                phone.get("activePanel") == phone.get("scene")
                && (Integer) phone.get("scene.currentStage") == 0
                && phone.get("scene.activeStage").getClass().getName().equals("unnamed.MainMenuScreen"));
        Thread.sleep(300); // a few frames of the menu
        // The PNG is written under target, which may not exist yet.
        new File("target").mkdirs();
        ImageIO.write(phone.screenshot(), "png", new File("target/start-title.png"));
    }
}
