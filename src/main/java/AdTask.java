import java.util.TimerTask;

/**
 * Timer task of the ad loader: ends a request on time-out, wakes the loader thread, scrolls a
 * text page or enables its commands.
 **/
public final class AdTask extends TimerTask {
    private NetworkRequestThread request;
    private ContentLoader loader;
    private MainScreen screen;
    private int action; // with a screen: 0 scroll and repaint, 1 show the commands

    public AdTask(NetworkRequestThread request) {
        this.request = request;
    }

    public AdTask(ContentLoader loader) {
        this.loader = loader;
    }

    public AdTask(MainScreen screen, int action) {
        this.screen = screen;
        this.action = action;
    }

    public final void run() {
        if (request != null) {
            request.cancel();
        } else if (loader != null) {
            loader.wakeLoader();
        } else if (action == 0) {
            screen.scroll();
            screen.repaint();
        } else {
            screen.showCommands();
        }
    }
}
