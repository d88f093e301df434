/*
 * Plays one game through all five islands in a single test, checking each island's class and
 * layout before fixing just enough breaks to finish it. For each fix it moves a solid crate onto
 * the cell of a restored break and waits for the game to clear that break. A positive end timer or
 * the ended flag, then FIRE, moves on to the next island. Box groups from every island's spawn
 * tables are collected and must make up the full set of nine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Plays through the five islands: each loads from the last one's save, the fifth wins. */
public class IslandsTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    @Test
    public void everyIslandIsWinnableAndTheFifthEndsTheGame() {
        Class<?>[] islands = {LevelOne.class, LevelTwoScreen.class, GameLevel.class, LevelOneScreen.class, GameBoard.class};
        Set<Integer> boxes = new HashSet<>();
        Game.startGame();
        for (int stage = 0; stage < islands.length; stage++) {
            LevelBase level = Game.level();
            assertEquals(islands[stage], level.getClass());
            assertTrue(level.remainingCount <= level.moverCount);
            int crates = 0;
            for (int i = 0; i < level.sprites.length; i++) {
                // Sprite slots follow the static spawns first, then the moving spawns. A row whose
                // first entry is 0 counts as a box with its group in entry 3, and entries 1 and 2
                // are its position.
                int[] spawn = i < level.staticSpawns.length ? level.staticSpawns[i] : level.movingSpawns[i - level.staticSpawns.length];
                if (spawn[0] == 0) {
                    boxes.add(Integer.valueOf(spawn[3]));
                } else if (i < level.staticSpawns.length) {
                    crates++;
                }
                if (i < level.staticSpawns.length) {
                    // No static spawn may lie within 24 pixels of the first start position on both
                    // axes.
                    assertTrue(stage + ":" + i, Math.abs(spawn[1] - level.startPositions[0][0]) >= 24 || Math.abs(spawn[2] - level.startPositions[0][1]) >= 24);
                }
            }
            // There must be at least as many static crates as breaks to fix.
            assertTrue(crates >= level.remainingCount);
            for (int[] start : level.startPositions) {
                // Start positions are in pixels, and dividing by 24 gives the tile. For example,
                // (200,200) is row 8, column 8, which must be tile type 0.
                assertEquals(0, level.tileTypes[start[1] / 24][start[0] / 24]);
            }

            // A very large delay keeps breaks from running out while the crates are placed.
            level.breakDelay = 100000;
            int needed = level.remainingCount;
            int crate = 0;
            for (int fixed = 0; fixed < needed; fixed++) {
                // Scans forward from the last crate used to the next non-null solid sprite.
                while (level.sprites[crate] == null || !level.sprites[crate].solid) {
                    crate++;
                }
                int slot = 0;
                while (level.movers[slot] == null) {
                    slot++;
                }
                Mover m = level.movers[slot];
                // The break in the first occupied slot is restored, and the crate is moved onto
                // its cell (column and row times 24).
                level.restoreMover(slot);
                level.sprites[crate].posX = m.column * 24;
                level.sprites[crate].posY = m.row * 24;
                // A final copy of slot, because the lambda cannot capture the loop variable.
                final int s = slot;
                assertTrue(Emu.waitFor(() -> level.movers[s] == null, 3000));
            }
            assertEquals(0, level.remainingCount);
            // Stages 0 to 3 end with a positive end timer, and stage 4 with the screen's ended
            // flag.
            if (stage < 4) {
                assertTrue(Emu.waitFor(() -> Game.endTimer() > 0, 3000));
            } else {
                assertTrue(Emu.waitFor(() -> Game.screen().ended, 3000));
            }
            Emu.press(Emu.FIRE);
        }
        assertTrue(Emu.waitFor(() -> Game.screen().inMenu, 3000));
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(1, 2, 4, 8, 16, 64, 128, 256, 512)), boxes);
    }
}
