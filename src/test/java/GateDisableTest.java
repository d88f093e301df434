/*
 * Starts the server process with a disable argument and accepts the network prompt. It then
 * expects an Alert with the disabled text, followed by the MIDlet ending on its own; the class's
 * last step kills the process.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server sends 1.103 = 6: the gate says so and ends the MIDlet. */
public class GateDisableTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.server("SponsorServer.java", "8099", "disable");
        Gate.boot();
    }

    @AfterClass
    public static void stop() {
        Emu.stopServers();
    }

    @Test
    public void disabledApplicationEnds() {
        Gate.ok();
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof Alert
                && "Application temporarily disabled.".equals(((Alert) Emu.current()).getString()), 15000));
        // Allows up to 10 more seconds after the alert for the MIDlet to end.
        assertTrue(Emu.waitFor(Emu::ended, 10000));
    }
}
