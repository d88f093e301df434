/*
 * Walks the start menu of a freshly booted game with key presses. Two DOWN presses reach Help and
 * one more reaches Info; after DOWN, UP, DOWN the index is 4, End. Each screen is left by its own
 * key or command, and the test waits for the game screen to be current before the next press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu: the highlight moves, Help and Info return on a key, End quits. */
public class MenuTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    @Test
    public void menuHelpInfoAndEnd() {
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        assertEquals(2, GameScreen.menuIndex);
        Emu.press(Emu.FIRE);                        // Help
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof InfoAlert, 3000));
        Alert help = (Alert) Emu.current();
        assertEquals("Help", help.getTitle());
        // The alert is closed by sending its standard dismiss command straight to the display.
        Emu.display().commandAction(Alert.DISMISS_COMMAND, help);
        assertTrue(Emu.waitFor(() -> Emu.current() == Game.screen(), 3000));

        // The half-second pause separates the return to the game screen from the next key press.
        Emu.sleep(500);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);                        // Info
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof SplashScreen, 3000));
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> Emu.current() == Game.screen(), 3000));

        Emu.sleep(500);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.UP);
        Emu.press(Emu.DOWN);
        assertEquals(4, GameScreen.menuIndex);
        Emu.press(Emu.FIRE);                        // End
        // End quits the MIDlet, so the bridge no longer reports it as current.
        assertTrue(Emu.waitFor(Emu::ended, 3000));
    }
}
