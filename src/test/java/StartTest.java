import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Job 1: the game starts through the splash and the boot screens and reaches the main menu.
public class StartTest {
    static GameHarness h;

    @BeforeClass
    public static void up() {
        h = new GameHarness("StartTest");
        h.start();
    }

    @AfterClass
    public static void down() {
        h.close();
    }

    @Test
    public void splashLogosSoundPromptTitleMainMenu() {
        // The splash and boot screens run on their own; 30 s covers them up to the sound prompt,
        // state 5.
        h.waitFor("sound prompt", () -> h.getInt("GameScreen.instance.screenState") == 5, 30000);
        pressOnNewScreen(GameHarness.FIRE);
        h.waitFor("title", () -> h.getInt("GameScreen.instance.screenState") == 3, 5000);
        pressOnNewScreen(GameHarness.FIRE);
        h.waitFor("main menu", () -> h.getInt("GameScreen.instance.screenState") == 4, 5000);
        assertFalse(GameHarness.isBlank(h.screen()));
        h.saveScreen("menu");
        // Any error the harness caught during the run fails the test, even when every screen was
        // reached.
        assertEquals(0, h.errors().size());
    }

    // A key that arrives while a tick builds the new screen is lost: wait until it has been painted twice.
    static void pressOnNewScreen(int key) {
        long painted = h.frames();
        h.waitFor("the new screen painted", () -> h.frames() >= painted + 2, 5000);
        h.press(key);
    }
}
