import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Start, drive, push a crate into a break and save the island, as a player does. */
public class PlayTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    @Test
    public void startTurnsAndDrivesUntilWaterOrRockBlocks() {
        Game.startGame();
        assertTrue(Game.level() instanceof LevelOne);
        SegmentSprite a = Game.actor();
        assertEquals(Game.screen().getWidth() / 2, a.getX());
        assertEquals(Game.screen().getHeight() / 2, a.getY());
        assertEquals(200, Game.mapX());
        assertEquals(200, Game.mapY());

        Emu.press(Emu.LEFT);
        assertEquals(23, a.position);
        Emu.press(Emu.RIGHT);
        assertEquals(0, a.position);
        assertEquals(0, a.getFrame());
        // positions 3 to 5 are a mirrored side: its frames run back from 2
        for (int i = 0; i < 3; i++) {
            Emu.press(Emu.RIGHT);
        }
        assertEquals(2, a.getFrame());
        while (a.position != 0) {
            Emu.press(Emu.LEFT);
        }

        // facing 0 drives west until the shore at column 5 stops it
        Emu.hold(Emu.UP, 2500);
        assertTrue(Game.mapX() < 200);
        assertTrue(Game.mapX() >= 144);
        int stopped = Game.mapX();
        Emu.hold(Emu.UP, 600);
        assertEquals(stopped, Game.mapX());

        // DOWN drives back east
        Emu.hold(Emu.DOWN, 600);
        assertTrue(Game.mapX() > stopped);

        // facing 18 drives south from the start into the rock at column 8, row 10
        Game.placeActor(200, 200);
        while (a.position != 18) {
            Emu.press(Emu.LEFT);
        }
        Emu.hold(Emu.UP, 2500);
        assertTrue(Game.mapY() > 200);
        assertTrue(Game.mapY() <= 216);
    }

    @Test
    public void crateInActiveBreakFixesItAndSavingLeadsToTheNextIsland() {
        if (Game.screen().inMenu) {
            Game.startGame();
        }
        LevelBase level = Game.level();
        int slot = Game.breakAt(4, 6);
        level.restoreMover(slot);
        level.remainingCount = 1;
        int score = GameScreen.score;

        // the crate stands east of the break, the bulldozer east of the crate, facing west
        Game.only(0, 144, 144);
        Game.placeActor(168, 144);
        Game.face(0);
        Emu.hold(Emu.UP, 2500);

        assertTrue(Emu.waitFor(() -> level.movers[slot] == null, 3000));
        assertTrue(GameScreen.score >= score + 100);
        assertEquals(0, level.remainingCount);
        assertNull(level.sprites[0]);
        assertTrue(Game.endTimer() > 0);
        assertFalse(Game.screen().inMenu);

        score = GameScreen.score;
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> Game.level() instanceof LevelTwoScreen, 3000));
        assertEquals(1, Game.screen().stage);
        assertEquals(score + 100, GameScreen.score);
        assertEquals(String.valueOf(score + 100), GameScreen.scoreText);
    }

    @Test
    public void pauseAndResumeKeepTheGame() throws Exception {
        GameScreen before = Game.screen();
        MIDletAccess access = MIDletBridge.getMIDletAccess(Emu.midlet);
        access.pauseApp();
        access.startApp();
        assertSame(before, Game.game.canvas);
        assertTrue(Emu.waitFor(() -> Emu.current() == before, 3000));
    }
}
