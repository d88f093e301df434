/*
 * With no server process started, pressing OK on the first start leads straight to the denied
 * form. The test checks that form's single item and its exact command list, read through
 * Displayable's private getCommands by reflection. It then picks Quit and waits for the MIDlet to
 * end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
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
    public void firstStartWithoutServerHasNoFreeTry() throws Exception {
        Gate.ok();
        assertTrue(Gate.form("Access denied"));
        Form denied = (Form) Emu.current();
        assertEquals(1, denied.size());             // no free-try text
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // asList equality compares item by item, so the list must be exactly help then quit, with
        // no continue command.
        assertEquals(Arrays.asList(Emu.get(AccessGate.class, null, "helpCommand"), Emu.get(AccessGate.class, null, "quitCommand")),
                commands.invoke(denied));
        Emu.command(AccessGate.class, "quitCommand");
        assertTrue(Emu.waitFor(Emu::ended, 5000));
    }
}
