/*
 * Skips ahead island by island with nextIsland, then checks the bridge cell on one island and the
 * turn-taking of two bulldozers on the next. nextIsland is shared with BoxesTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Island 3's bridge and island 4's second bulldozer. */
public class BridgeCarTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
        Game.startGame();
    }

    /** Saves the current island as the given stage, and FIRE loads the next one. */
    static void nextIsland(int stage) {
        Game.screen().stage = stage;
        // The remaining count is zeroed and endTimer is preset to 75 by reflection; the 300 ms
        // pause lets the game reach its end state before FIRE is pressed.
        Game.level().remainingCount = 0;
        Emu.set(GameScreen.class, Game.screen(), "endTimer", Integer.valueOf(75));
        Emu.sleep(300);
        Emu.press(Emu.FIRE);
        // The wait needs both the stage raised by one and a new positive remaining count, so a
        // half-loaded island does not pass.
        assertTrue(Emu.waitFor(() -> Game.screen().stage == stage + 1 && Game.level().remainingCount > 0, 3000));
    }

    @Test
    public void bridgeIsBuiltAndTheSecondCarTakesTurns() throws Exception {
        nextIsland(1);
        assertTrue(Game.level() instanceof GameLevel);
        Game.level().sprites[0].posX = 12 * 24;     // a crate onto the broken bridge
        Game.level().sprites[0].posY = 5 * 24;
        // Pixel (288,120) is cell (12,5); that cell must turn to 64 once the crate lands there.
        assertTrue(Emu.waitFor(() -> Game.level().mapLayer.getCell(12, 5) == 64, 3000));
        assertEquals("Build Bridge!", GameScreen.message);

        nextIsland(2);
        assertTrue(Game.level() instanceof LevelOneScreen);
        BoxesTest.pickUp(4);
        assertEquals("Second Car", GameScreen.message);
        assertEquals(2, GameScreen.actors.length);
        // Each FIRE press switches the active bulldozer. Index 1 must stand at startPositions[1],
        // and the next press returns to 0.
        Emu.press(Emu.FIRE);
        assertEquals(1, Game.screen().activeIndex);
        assertEquals(Game.level().startPositions[1][0], Game.mapX());
        assertEquals(Game.level().startPositions[1][1], Game.mapY());
        Emu.press(Emu.FIRE);
        assertEquals(0, Game.screen().activeIndex);
    }
}
