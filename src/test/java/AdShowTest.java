/*
 * Runs showAd through the example on a fresh device. The first request gets a session from the
 * test ad server and stores one record in the loader's store. Two ads are shown in turn, then the
 * caller's screen returns. A second call inside the interval neither asks the server nor leaves
 * the given screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** showAd through the example: a new device gets a session, sees the ads and returns. */
public class AdShowTest {
    @BeforeClass
    public static void boot() throws Exception {
        Ads.boot("text", 18081);
    }

    @AfterClass
    public static void stop() {
        Emu.stopServers();
    }

    @Test
    public void adsShowAndOkReturnsToTheCallerButNotAgainInsideTheInterval() throws Exception {
        Ads.page(2);
        assertEquals("S1", ContentLoader.getSessionId());
        RecordStore zelfi = RecordStore.openRecordStore("zelfi", false);
        assertEquals(1, zelfi.getNumRecords());
        zelfi.closeRecordStore();
        assertTrue(Emu.printed(Ads.server, "<di>APP01</di><gi>GAM01</gi>"));

        Emu.press(Emu.FIRE);                       // first ad: OK shows the second
        Ads.page(2);
        Emu.press(Emu.FIRE);
        assertTrue(Ads.backAtCaller());

        // The count of server lines before the second call; it must not grow.
        int requests = Ads.server.size();
        Form other = new Form("Another screen");
        Ads.app.loader.showAd(other, false, true);
        Emu.sleep(1500);
        assertTrue(Emu.current() == other);
        assertEquals(requests, Ads.server.size());
    }
}
