import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Example caller of the ad loader: starts the loader, shows its own screen and asks for an ad
 * from its own thread.
 */
public class AdExample extends MIDlet implements Runnable {
    public ContentLoader loader;
    public Form screen;

    public void startApp() {
        if (loader != null) {
            return;
        }
        loader = new ContentLoader(this);
        loader.start();
        try {
            loader.showUpdatePrompt(this);
        } catch (MIDletStateChangeException e) {
            return; // the stored update prompt is shown
        }
        screen = new Form("Ad loader example");
        screen.append("The caller's own screen.");
        Display.getDisplay(this).setCurrent(screen);
        new Thread(this).start();
    }

    public void run() {
        loader.showAd(screen, true, true);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
