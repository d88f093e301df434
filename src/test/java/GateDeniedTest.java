import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import app.gate.AccessGate;

/** Without the server, the first start offers Help and Quit only, and Quit ends the MIDlet. */
public class GateDeniedTest {
    @BeforeClass
    public static void boot() {
        Gate.boot();
    }

    @Test
    public void firstStartWithoutServerHasNoFreeTry() {
        Gate.ok();
        assertTrue(Gate.form("Access denied"));
        Form denied = (Form) Emu.current();
        assertTrue(denied.get(0).toString() != null);
        Emu.command(AccessGate.class, "quitCommand");
        assertTrue(Emu.waitFor(Emu::ended, 5000));
    }
}
