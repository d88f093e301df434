/*
 * Draws the three rank titles centred, each with its stored highscore on the line below. The block
 * height is computed from the title font, and the block is centred vertically and then shifted
 * down by 15 pixels.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * gibt die 3 Rangtitel mit ihren Punktzahlen aus..
 **/
public final class RankScreen extends GameLoopCanvas {
    /**
     * Static, so the titles are resolved in the language set when the class is first initialised.
     */
    public static String[] rankTitles = {
        Texts.getText(Texts.SCORE_RANK1),
        Texts.getText(Texts.SCORE_RANK2),
        Texts.getText(Texts.SCORE_RANK3)
    };

    public RankScreen(final RaupeAb game) throws Exception {
        super(game);
    }

    public final void render(final Graphics g) {
        // Each rank takes two title-font lines plus spacing, e.g. font height 20 and menuSpacing 4
        // give 20 * 3 * 2 + 4 * 4 = 136.
        int th = GameScreen.titleFont.getHeight() * this.rankTitles.length * 2 + (this.rankTitles.length * 2 - 2) * GameScreen.menuSpacing;
        int sy = 15 + (this.getHeight() - th) / 2;
        for (int i = 0; i < 3; i++) {
            g.setFont(GameScreen.textFont);
            g.setColor(0x005050FF);
            g.drawString(this.rankTitles[i],
                         (this.getWidth() - GameScreen.textFont.stringWidth(this.rankTitles[i])) / 2,
                         sy + i * GameScreen.titleFont.getHeight() * 2,
                         Graphics.TOP | Graphics.LEFT);
            g.setFont(GameScreen.titleFont);
            g.setColor(0x00E0E0FF);
            // Reads scores[0] to scores[2] of the game's highscores.
            String s = this.game.highscores.scores[i] + "";
            g.drawString(s,
                         (this.getWidth() - GameScreen.titleFont.stringWidth(s)) / 2,
                         sy + i * GameScreen.titleFont.getHeight() * 2 + GameScreen.titleFont.getHeight(),
                         Graphics.TOP | Graphics.LEFT);
        }
    }
}
