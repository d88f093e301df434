/*
 * Sets the language index before boot, so the menu items, rank titles and the help alert come out
 * in German, then compares them with fixed strings.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With languageIndex 1 the game speaks German. */
public class GermanTest {
    @Test
    public void menuAndHelpInGerman() throws Exception {
        Texts.languageIndex = 1;
        Game.boot();
        assertEquals("Hilfe", GameScreen.menuItems[2]);
        assertEquals("Ende", GameScreen.menuItems[4]);
        assertEquals("Raupen-K\u00f6nig", RankScreen.rankTitles[0]);
        assertEquals("Hilfe", new InfoAlert().getTitle());
    }
}
