import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Form;

/** Starts the ad loader's example against the stand-in ad server. */
public final class Ads {
    public static AdExample app;
    public static List<String> server;

    public static void boot(String mode, int port) throws Exception {
        server = Emu.server("AdServer.java", String.valueOf(port), mode);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        app = (AdExample) Emu.start("AdExample");
    }

    public static int mode(Object screen) {
        return ((Integer) Emu.get(MainScreen.class, screen, "mode")).intValue();
    }

    /** Waits for an ad page, its commands and the loader thread's wait for it. */
    public static MainScreen page(int mode) {
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof MainScreen && mode(Emu.current()) == mode, 20000));
        MainScreen s = (MainScreen) Emu.current();
        assertTrue(Emu.waitFor(() -> ((Boolean) Emu.get(MainScreen.class, s, "actionsReady")).booleanValue(), 10000));
        // the loader thread waits for the page from 3 s on
        assertTrue(Emu.waitFor(() -> ((Boolean) Emu.get(ContentLoader.class, app.loader, "paused")).booleanValue(), 10000));
        return s;
    }

    public static boolean backAtCaller() {
        return Emu.waitFor(() -> Emu.current() == app.screen && app.screen instanceof Form, 10000);
    }
}
