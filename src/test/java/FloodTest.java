/*
 * Starts a game, sets the score to 5000 and lets a break run out at once, then follows the game
 * back to the menu. It checks the live high-score table and a fresh read of the stored record. It
 * then walks the menu route from the faded screen to RankScreen and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A break at its last frame floods the island; the score is ranked, kept and shown. */
public class FloodTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    @Test
    public void floodSubmitsTheScoreWhichTheHighscoreScreenShows() throws Exception {
        Game.startGame();
        GameScreen.score = 5000;
        // A delay of zero on the freshly restored break 0 brings the flood without waiting.
        Game.level().breakDelay = 0;
        Game.level().restoreMover(0);
        assertTrue(Emu.waitFor(() -> Game.screen().inMenu, 5000));
        // 5000 takes first place, and 300, the previous first entry, moves to second.
        assertEquals(0, Game.game.highscores.insertIndex);
        assertEquals(5000, Game.game.highscores.scores[0]);
        assertEquals(300, Game.game.highscores.scores[1]);

        // A second HighScores opened by name reads the stored record, which shows the new ranking
        // was written and not only held in memory.
        HighScores stored = new HighScores("raupeab");
        stored.openScores();
        assertEquals(5000, stored.scores[0]);
        assertEquals(200, stored.scores[2]);

        // Menu keys are pressed only after fadeStep reaches 100.
        assertTrue(Emu.waitFor(() -> Game.screen().fadeStep >= 100, 15000));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof RankScreen, 3000));
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> Emu.current() == Game.screen(), 3000));
    }
}
