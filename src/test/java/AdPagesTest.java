import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An ad of pages: a choice leads to its page, the answers reach the server, the last returns. */
public class AdPagesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Ads.boot("pages", 18082);
    }

    @AfterClass
    public static void stop() {
        Emu.stopServers();
    }

    @Test
    public void choiceFollowsAndAnswersAreSent() {
        Ads.page(2);
        Emu.press(Emu.FIRE);
        MainScreen pages = Ads.page(5);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.UP);
        Emu.press('2');                         // key 2 picks the second item, "Action"
        assertEquals(1, ((Integer) Emu.get(MainScreen.class, pages, "selectedLine")).intValue());
        Timer scrolling = (Timer) Emu.get(MainScreen.class, pages, "timer");
        Emu.press(Emu.FIRE);
        // the new page scrolls on a new timer; the first page's has ended
        assertThrows(IllegalStateException.class, () -> scrolling.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
        assertEquals("0", ((String[]) Emu.get(MainScreen.class, pages, "fields"))[0]);
        assertEquals(2, ((Integer) Emu.get(MainScreen.class, pages, "pageId")).intValue());
        Ads.page(5);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> Emu.printed(Ads.server, "answers 0:1"), 5000));
        assertTrue(Ads.backAtCaller());
    }
}
