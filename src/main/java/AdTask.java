import java.util.Timer;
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
    private Timer timer; // set by scheduleOnce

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

    /**
     * Runs this task once after delay ms on a timer of its own, whose thread ends after the run.
     **/
    public final void scheduleOnce(long delay) {
        timer = new Timer();
        timer.schedule(this, delay);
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
        if (timer != null) {
            timer.cancel();
        }
    }
}
