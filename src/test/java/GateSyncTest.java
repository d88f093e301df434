/*
 * Follows one gate through a sync and several restarts against the running SponsorServer.java
 * process. After the first OK it checks a stored setting, the sponsor text on the host's form and
 * the cached ad that loadEntry picks. Restarts then go through Gate.restart and Gate.ok, until the
 * third start and the start after reportUsage reach the server again. The assertions sit in one
 * method because each step depends on what the earlier ones stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.gate.AccessGate;
import app.gate.CacheEntry;
import app.gate.MidletHost;

/** First start syncs; later starts pass while the settings allow; cached ads rotate. */
public class GateSyncTest {
    /**
     * The server process's output lines, shared with its reader thread and searched with
     * Emu.printed.
     */
    static List<String> server;

    @BeforeClass
    public static void boot() throws Exception {
        server = Emu.server("SponsorServer.java", "8099");
        Gate.boot();
    }

    @AfterClass
    public static void stop() {
        Emu.stopServers();
    }

    static AccessGate gate() {
        // The host's static gate, cast to AccessGate to reach its methods.
        return (AccessGate) MidletHost.gate;
    }

    @Test
    public void syncStoresSettingsAndAdsThenStartsPassUntilTheyAskAgain() throws Exception {
        Gate.ok();
        assertTrue(Gate.form("Gate example"));
        // The server's log must show the ids this sync sent.
        assertTrue(Emu.waitFor(() -> Emu.printed(server, "gsid 1001 app 42 ad 7"), 5000));
        // Settings are read by a pair of short keys; key 1/101 must hold "60" after the sync.
        assertEquals("60", gate().getValue((short) 1, (short) 101));
        assertEquals("Sponsor: Island Ferries\n", ((StringItem) Gate.app.screen.get(1)).getText());

        // cached ads: 201 was used once and is used up, 202 has expired, so 203 comes each time
        CacheEntry ad = gate().loadEntry(1);
        assertEquals(203, ad.id);
        assertEquals("Sand and Stones", gate().getRecordLabel(ad.refs[0]));
        // handleEntry writes to the host's form: item 2 must record ad 201 and item 3 ad 203.
        gate().handleEntry(0, ad, ad.refs[0]);
        assertTrue(((StringItem) Gate.app.screen.get(2)).getText().startsWith("Ad 201 shown"));
        assertTrue(((StringItem) Gate.app.screen.get(3)).getText().startsWith("Ad 203 shown"));
        gate().releaseEntry(ad);
        assertEquals(203, gate().loadEntry(1).id);

        // 1.106 = 2: the second start passes, the third asks for the network again
        Thread second = Gate.restart();
        second.join(5000);
        assertFalse(second.isAlive());
        Thread third = Gate.restart();
        Gate.ok();
        // 15 seconds allow the third start to finish its round trip to the server.
        third.join(15000);
        assertFalse(third.isAlive());
        // "event type 1" in the server log shows the third start contacted the server.
        assertTrue(Emu.waitFor(() -> Emu.printed(server, "event type 1"), 5000));

        // reportUsage: the next start asks again
        gate().reportUsage();
        Thread fourth = Gate.restart();
        Gate.ok();
        fourth.join(15000);
        assertFalse(fourth.isAlive());
        // After reportUsage and the fourth start's sync, setting 1/103 must be gone.
        assertNull(gate().getValue((short) 1, (short) 103));
    }
}
