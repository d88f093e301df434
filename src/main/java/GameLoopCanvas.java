/*
 * Canvas that, once start() is called, repaints itself every 100 ms on a thread of its own. The
 * loop ends on stop(), on any key press or on an interrupt. Each paint clears the screen to black,
 * then calls the subclass's render.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas with its own drawing loop, shown while the game loop waits; a key press ends it.
 **/
public abstract class GameLoopCanvas extends Canvas implements Runnable {
    public RaupeAb game;
    public boolean running = false;

    public GameLoopCanvas(final RaupeAb game) {
        this.game = game;
    }

    public final void start() {
        this.running = true;
        new Thread(this).start();
    }

    public final void stop() {
        this.running = false;
    }

    public final void run() {
        while (this.running) {
            this.repaint();
            // serviceRepaints blocks until the paint is done, so each frame is drawn before the
            // 100 ms sleep starts.
            this.serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(final Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.render(g);
    }

    protected final void keyPressed(final int keyCode) {
        this.running = false;
    }

    public abstract void render(Graphics g);
}
