/*
 * Hosts the sponsorship gate. startApp records this MIDlet in MidletHost, registers itself as
 * handler for entry type 1 and starts a thread. That thread installs and checks the gate before it
 * builds the screen. The screen then shows one cached ad, labelled from its first reference and
 * handed back to the gate, and handle() adds a line for each ad handled.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import app.gate.AccessGate;
import app.gate.CacheEntry;
import app.gate.Cacheable;
import app.gate.MidletHost;
import app.gate.RecordHandler;

/**
 * Example host of the sponsorship gate: passes the gate at start, off the UI thread, then shows
 * its screen with one cached ad. Its JAD names the sponsor server (Gate-Server).
 */
public class GateExample extends MIDlet implements Runnable, RecordHandler {
    public Form screen;

    public void startApp() {
        // startApp is called again after a pause; a set midlet means the setup has already run.
        if (MidletHost.midlet != null) {
            return;
        }
        MidletHost.midlet = this;
        MidletHost.appId = 1;
        MidletHost.registerHandler(1, this);
        new Thread(this).start();
    }

    public void run() {
        AccessGate.install();
        AccessGate.checkDisabled();
        screen = new Form("Gate example");
        screen.append("The application runs.\n");
        Cacheable gate = MidletHost.gate;
        CacheEntry ad = gate.loadEntry(1);
        if (ad != null) {
            screen.append("Sponsor: " + gate.getRecordLabel(ad.refs[0]) + "\n");
            // handle() appends to screen, which is built above before any entry is handled.
            gate.handleEntry(0, ad, ad.refs[0]);
            gate.releaseEntry(ad);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    public String decode(byte[] data, int off, int len) {
        try {
            return new String(data, off, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "Info";
        }
    }

    public void handle(int action, int id, int storedId, byte[] data, int off, int len) {
        screen.append("Ad " + id + " shown (entry " + storedId + ")\n");
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
