/*
 * Checks the loader's error path. Two ad pages are passed with FIRE, then the test servers are
 * stopped. Each further showAd ends in an alert counting down the attempts left, until the third
 * failure ends the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** With the stand-in stopped, the error alert counts the attempts left, then the MIDlet ends. */
public class AdErrorTest {
    @BeforeClass
    public static void boot() throws Exception {
        Ads.boot("text", 18083);
        Ads.page(2);
        Emu.press(Emu.FIRE);
        Ads.page(2);
        Emu.press(Emu.FIRE);
        assertTrue(Ads.backAtCaller());
        Emu.stopServers();
    }

    private static boolean nextAdError(String text) {
        // Resetting lastShownTime to 0 puts the last ad far enough back that showAd does not skip
        // the request as too soon.
        Emu.set(ContentLoader.class, Ads.app.loader, "lastShownTime", Long.valueOf(0));
        new Thread(() -> Ads.app.loader.showAd(Ads.app.screen, true, true)).start();
        return Emu.waitFor(() -> Emu.current() instanceof Alert
                && ((Alert) Emu.current()).getString().contains(text), 40000);
    }

    @Test
    public void attemptsLeftThenTheEnd() {
        assertTrue(nextAdError("2 attempts left"));
        assertTrue(Ads.backAtCaller());
        assertTrue(nextAdError("One attempt left"));
        assertTrue(Ads.backAtCaller());
        assertTrue(nextAdError("terminated"));
        assertTrue(Emu.waitFor(Emu::ended, 10000));
    }
}
