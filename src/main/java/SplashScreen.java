/*
 * Renders each splash frame for the game loop: the game screen's logo centred on the canvas, then
 * two centred lines of title-font text around the vertical middle. RaupeAb.showSplash starts this
 * canvas and polls its running flag until it turns false.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Basic splash screen class
 *
 */
public final class SplashScreen extends GameLoopCanvas {

    public SplashScreen(RaupeAb game) throws Exception {
        super(game);
    }


    public final void render(final javax.microedition.lcdui.Graphics g) {

        // display logo if available
        try {
            // If the logo is null, its getWidth call throws; the catch lets the text still draw.
            g.drawImage(super.game.canvas.logoImage, (getWidth() - super.game.canvas.logoImage.getWidth()) / 2, (getHeight() - super.game.canvas.logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        g.setFont(GameScreen.titleFont);
        
        g.setColor(0x005050FF);
        final String t = new String("by");
        g.drawString(t, (getWidth() - GameScreen.titleFont.stringWidth(t)) / 2, getHeight() / 2 - GameScreen.titleFont.getHeight() - 5, Graphics.TOP | Graphics.LEFT);

        final String url = new String("www.maker.example");
        g.drawString(url, (getWidth() - GameScreen.titleFont.stringWidth(url)) / 2, getHeight() / 2, Graphics.TOP | Graphics.LEFT);

        g.setColor(0x00E0E0FF);
        g.drawString(url, (getWidth() - GameScreen.titleFont.stringWidth(url)) / 2 + 2, getHeight() / 2 + 2, Graphics.TOP | Graphics.LEFT);
    }
}
