import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that owns the single GameScreen and hands the display to modal screens, pausing the game
 * loop through canvas.running while they are shown.
 */
public class RaupeAb extends MIDlet implements CommandListener {

    // references to applications screens
    private Display display;
    public GameScreen canvas; // main game screen
    public HighScores highscores; // the scores the game screen keeps


    // life-cycle of MIDlet
    public void startApp() {
        try {

            // get Display object
            display = Display.getDisplay(this);

            // initialize applications screens; a resumed MIDlet keeps its game
            if (canvas == null) {
                canvas = new GameScreen(this);

                canvas.setCommandListener(this);
                canvas.start(); // start game loop
            }
            display.setCurrent(canvas); // show canvas to user
        } catch (Exception e) {
            System.out.println(e);
        }
    }


    public void pauseApp() { // not used here
    }


    public void destroyApp(boolean unconditional) {
        exitApp(); // exit
    }


    /**
     * Stops the game loop before notifyDestroyed so its thread no longer runs once the MIDlet
     * reports itself destroyed; canvas must already exist, which startApp ensures.
     */
    public final void exitApp() {
        canvas.stop(); // stop game loop
        System.gc(); // request gc
        notifyDestroyed(); // notify to terminate
    }


    public void commandAction(Command c, Displayable d) {
        // Menu events handled in GameScreen
    }


    /**
     * Static actors are cleared before spawnActors and the level is started after it, so level 0
     * begins with fresh actors; score and its text are reset together to stay in step.
     */
    public final void resetGame() {
        GameScreen.scoreText = "0";
        GameScreen.score = 0;
        canvas.stage = 0;
        GameScreen.actors = null;
        canvas.spawnActors();
        canvas.startLevel(0);
        canvas.world.state = 0;
        canvas.frameDelay = 75;
        canvas.inMenu = false;
    }


    public final void quit() {
        exitApp();
    }


    public final void showHelp() {
        // break animation thread
        canvas.running = false;

        // Show infos
        try {
            Alert a = new InfoAlert();
            a.setTimeout(Alert.FOREVER);

            display.setCurrent(a);
            // The first check waits 200 ms, giving setCurrent time to take effect, since isShown
            // stays false until the alert is really on screen; later checks poll every 100 ms.
            long w = 200;

            // wait for user to press a button
            while (true) {
                Thread.sleep(w);
                if (!a.isShown()) {
                    break;
                }
                w = 100; // get a bit faster...
            }

            // switch to canvas
            display.setCurrent(canvas);

        } catch (Exception e) {
            return;
        }

        // continue animation thread
        canvas.running = true;
    }


    public final void showSplash() {
        // break animation thread
        canvas.running = false;

        // Show splash
        try {
            // The splash runs its own loop; waiting ends once its running flag turns false, then
            // it is stopped before the game canvas is shown again.
            GameLoopCanvas splash = new SplashScreen(this);
            splash.start();
            display.setCurrent(splash);
            long w = 200;

            // wait for user to press a button
            while (true) {
                Thread.sleep(w);
                if (!splash.running) {
                    break;
                }
                w = 100; // get a bit faster...
            }

            splash.stop();

            // switch to canvas
            display.setCurrent(canvas);

        } catch (Exception e) {
            return;
        }

        // continue animation thread
        canvas.running = true;
    }


    public final void showHighScores() {
        // break animation thread
        canvas.running = false;

        // Show infos
        try {
            // Same hand-off as in showSplash, with the rank screen.
            GameLoopCanvas rank = new RankScreen(this);
            rank.start();
            display.setCurrent(rank);
            long w = 200;

            // wait for user to press a button
            while (true) {
                Thread.sleep(w);
                if (!rank.running) {
                    break;
                }
                w = 100; // get a bit faster...
            }

            rank.stop();

            // switch to canvas
            display.setCurrent(canvas);

        } catch (Exception e) {
            return;
        }

        // continue animation thread
        canvas.running = true;
    }
}
