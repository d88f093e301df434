import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import app.gate.AccessGate;

/** Starts the gate's example host against the stand-in sponsor server. */
public final class Gate {
    public static GateExample app;

    public static void boot() {
        app = (GateExample) Emu.start("GateExample", "--propertiesjad", "examples/GateExample.jad");
    }

    public static boolean form(String title) {
        return Emu.waitFor(() -> Emu.current() instanceof Form && title.equals(((Form) Emu.current()).getTitle()), 15000);
    }

    /** A later start of the host: install and check again, off the UI thread. */
    public static Thread restart() {
        Thread t = new Thread(() -> {
            AccessGate.install();
            AccessGate.checkDisabled();
        });
        t.start();
        Emu.sleep(1000);
        return t;
    }

    public static void ok() {
        assertTrue(form("Network access required"));
        Emu.command(AccessGate.class, "okCommand");
    }
}
