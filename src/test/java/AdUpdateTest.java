import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** "Later" on an update page stores the prompt; the next start shows it, and a choice ends the MIDlet. */
public class AdUpdateTest {
    @BeforeClass
    public static void boot() throws Exception {
        Ads.boot("update", 18085);
    }

    @AfterClass
    public static void stop() {
        Emu.stopServers();
    }

    @Test
    public void storedUpdatePromptIsShownAtTheNextStartAndAChoiceEndsTheMidlet() {
        MainScreen page = Ads.page(5);
        Emu.press(Emu.FIRE);                        // the news page leads to the prompt
        assertEquals("3", ((String[]) Emu.get(MainScreen.class, page, "fields"))[0]);
        Emu.press('2');                             // "Later", action 2
        Emu.press(Emu.FIRE);
        assertTrue(Ads.backAtCaller());

        Ads.app.loader = null;                      // the next start, as in a new VM
        MainScreen.returnDirect = true;
        Ads.app.startApp();
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof MainScreen && Emu.current() != page, 5000));
        MainScreen prompt = (MainScreen) Emu.current();
        String[] fields = (String[]) Emu.get(MainScreen.class, prompt, "fields");
        assertEquals("3", fields[0]);
        assertEquals("A new version is ready.", fields[3]);
        assertTrue(Ads.app.loader.updatePrompted);

        assertTrue(Emu.waitFor(() -> ((Boolean) Emu.get(MainScreen.class, prompt, "actionsReady")).booleanValue(), 10000));
        Emu.press('2');                             // "Later" again
        Emu.display().keyPressed(Emu.FIRE);         // ends the MIDlet on the press: no release
        assertTrue(Emu.waitFor(Emu::ended, 5000));
    }
}
