/*
 * Drives the loader's menu on an ad page. boot opens a page and switches it to its menu mode. Each
 * test picks an item by moving the selection, then works the form or screen it leads to. The
 * helpers wait on the current displayable with time limits. The profile test stops the test ad
 * server and starts a new one on the same port, so a later test still has one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The loader's menu on an ad page: Your profile, Tell a friend, About. */
public class AdMenuTest {
    /**
     * Pattern without zero padding, so the date is written as 1985-6-15, the text the server
     * prints.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-M-d");
    static MainScreen menu;

    @BeforeClass
    public static void boot() throws Exception {
        Ads.boot("text", 18084);
        MainScreen page = Ads.page(2);
        Emu.command(MainScreen.class, "menuCommand");
        // Mode 1 is the menu; ad pages themselves are mode 2.
        assertEquals(1, Ads.mode(page));
        menu = page;
    }

    @AfterClass
    public static void stop() {
        Emu.stopServers();
    }

    static void pick(int item) {
        assertTrue(Emu.waitFor(() -> Emu.current() == menu, 5000));
        // Item numbers follow the menu's own index: 1 profile, 2 tell a friend, 3 about.
        while (((Integer) Emu.get(MainScreen.class, menu, "menuIndex")).intValue() != item) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
    }

    static boolean alert(String text) {
        return Emu.waitFor(() -> Emu.current() instanceof Alert && ((Alert) Emu.current()).getString().contains(text), 5000);
    }

    static boolean form(String title, int minItems) {
        // The size check keeps waiting until the form holds at least minItems items, not only
        // until it is current.
        return Emu.waitFor(() -> Emu.current() instanceof ProfileForm && title.equals(((Form) Emu.current()).getTitle())
                && ((Form) Emu.current()).size() >= minItems, 10000);
    }

    static Item field(Form f, String label) {
        for (int i = 0; i < f.size(); i++) {
            if (label.equals(f.get(i).getLabel())) {
                return f.get(i);
            }
        }
        throw new IllegalArgumentException(label);
    }

    static void back(Displayable to) {
        // Setting the screen directly skips any alert timeout; the sleep gives the display 300 ms
        // before the next command.
        Emu.display().setCurrent(to);
        Emu.sleep(300);
    }

    @Test
    public void profileIsFetchedCheckedSentAndGuardsChanges() throws Exception {
        pick(1);
        assertTrue(form("Your profile", 6));
        ProfileForm profile = (ProfileForm) Emu.current();
        // With Name and Birthday still empty, OK must be refused before anything is sent.
        Emu.command(profile, "okCommand");
        assertTrue(alert("Some fields are not filled in properly."));
        back(profile);
        ((TextField) field(profile, "Name")).setString("Bob");
        ((DateField) field(profile, "Birthday")).setDate(DAY.parse("1985-6-15"));
        Emu.command(profile, "okCommand");
        // The birthday reaches the server in DAY's format, 1985-6-15.
        assertTrue(Emu.waitFor(() -> Emu.printed(Ads.server, "Birthday=1985-6-15"), 10000));
        assertTrue(Emu.printed(Ads.server, "profile stored {Name=Bob"));

        pick(1);
        assertTrue(form("Your profile", 6));
        ProfileForm again = (ProfileForm) Emu.current();
        // Reopening shows the values the server stored, read back into a new form.
        assertEquals("Bob", ((TextField) field(again, "Name")).getString());
        assertEquals("1985-6-15", DAY.format(((DateField) field(again, "Birthday")).getDate()));
        ((TextField) field(again, "Age")).setString("30");
        Emu.command(again, "returnMenuCommand");
        // Returning with an unsaved Age change turns the form into a question, held in its first
        // item; No leaves without saving.
        assertEquals("Save changes?", ((javax.microedition.lcdui.StringItem) again.get(0)).getText());
        Emu.command(again, "noCommand");
        assertTrue(Emu.waitFor(() -> Emu.current() == menu, 5000));

        // a store that fails is shown, and Return goes back
        pick(1);
        assertTrue(form("Your profile", 6));
        ProfileForm third = (ProfileForm) Emu.current();
        ((TextField) field(third, "Age")).setString("31");
        // With the server stopped, OK must end in a communication error alert.
        Emu.stopServers();
        Emu.command(third, "okCommand");
        assertTrue(alert("Communication error"));
        Emu.display().commandAction(Alert.DISMISS_COMMAND, Emu.current());
        // Dismissing the alert brings up a new profile form, not the one edited.
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof ProfileForm && Emu.current() != third, 5000));
        Emu.command(ProfileForm.class, "returnCommand");
        assertTrue(Emu.waitFor(() -> Emu.current() == menu, 5000));
        // A new test ad server on the same port and mode, for the tests that follow.
        Ads.server = Emu.server("AdServer.java", "18084", "text");
    }

    @Test
    public void tellAFriendNeedsANumberAndAName() {
        pick(2);
        assertTrue(form("Tell a friend", 3));
        ProfileForm tell = (ProfileForm) Emu.current();
        TextField to = (TextField) Emu.get(ProfileForm.class, tell, "recipientField");
        TextField name = (TextField) Emu.get(ProfileForm.class, tell, "nameField");
        to.setString("12345");
        Emu.command(ProfileForm.class, "sendCommand");
        // Five digits are rejected as a mobile number.
        assertTrue(alert("incorrect mobile phone number"));
        back(tell);
        to.setString("+49 171 1234");
        Emu.command(ProfileForm.class, "sendCommand");
        assertTrue(alert("You indicated no name."));
        back(tell);
        name.setString("Ann");
        Emu.command(ProfileForm.class, "sendCommand");
        assertTrue(alert("You recommended the game."));
        // The server gets the number in international form. The plus becomes 00 and the spaces are
        // dropped, so +49 171 1234 becomes 00491711234.
        assertTrue(Emu.waitFor(() -> Emu.printed(Ads.server, "recommendation to 00491711234 from Ann"), 10000));
        back(tell);
        Emu.command(ProfileForm.class, "returnCommand");
        assertTrue(Emu.waitFor(() -> Emu.current() == menu, 5000));
    }

    @Test
    public void aboutShowsAndOkReturnsToTheMenu() {
        pick(3);
        // About opens another MainScreen; OK on it goes back to the menu.
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof MainScreen && Emu.current() != menu, 5000));
        Emu.command(MainScreen.class, "okCommand");
        assertTrue(Emu.waitFor(() -> Emu.current() == menu, 5000));
    }
}
