/*
 * Runs one sync against the SponsorServer.java process, then stops it so that later starts cannot
 * reach it. Gate.restart repeats install and check off the UI thread. The second start then
 * finishes on its own, the third shows the denied form with a free-try count, and continueCommand
 * lets the MIDlet go on.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import app.gate.AccessGate;

/** After a sync, a start that cannot reach the server may continue while free tries remain. */
public class GateContinueTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.server("SponsorServer.java", "8099");
        Gate.boot();
        Gate.ok();
        assertTrue(Gate.form("Gate example"));
        // The server is stopped only after the first sync has reached the host's form, which the
        // later starts rely on.
        Emu.stopServers();
    }

    @Test
    public void storedFreeTryOffersContinue() throws Exception {
        Thread second = Gate.restart();             // 1.106 = 2: passes without the server
        second.join(5000);
        assertFalse(second.isAlive());
        Thread third = Gate.restart();
        Gate.ok();
        assertTrue(Gate.form("Access denied"));
        Form denied = (Form) Emu.current();
        // Item 1 of the denied form holds the free-try text; when there is no free try, the form
        // has only one item.
        assertTrue(((StringItem) denied.get(1)).getText().contains("up to 1 more time(s)"));
        Emu.command(AccessGate.class, "continueCommand");
        third.join(5000);
        assertFalse(third.isAlive());
        // The third start must have finished within 5 seconds, with the MIDlet still running.
        assertFalse(Emu.ended());
    }
}
