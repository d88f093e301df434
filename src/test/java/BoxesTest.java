/*
 * Drives one running game through its box, flower and spawn rules, checking the message, score and
 * side effect after each pickup. pickUp replaces sprite slot 0 with a box on the bulldozer's map
 * position and waits for the game to clear that slot. The box test calls it once per group, and
 * BridgeCarTest reuses it. All tests share one booted MIDlet and one game, so each leaves its
 * score, island and sprites to the next; the name order runs the first island's cases before
 * nextIsland moves on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Boxes, flowers, the bridge and the second bulldozer, met as a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the island 1 cases first, then island 5
public class BoxesTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
        Game.startGame();
    }

    /** Drops a box of the group under the bulldozer and waits until it is picked up. */
    static void pickUp(int group) throws Exception {
        // The box goes into slot 0, and Game.only then empties every other slot. So the awaited
        // null in slot 0 can come only from this box being taken.
        Game.level().sprites[0] = new MapSprite(GameWorld.tilesImage, 0, 0, 24, 0, 2);
        MapSprite box = Game.only(0, Game.mapX(), Game.mapY());
        // IslandsTest picks crates by their solid flag, so the box is made non-solid; its group
        // decides which effect the pickup gives.
        box.solid = false;
        box.group = group;
        // Allows the game loop up to 3 seconds to take the box, and fails the test otherwise.
        assertTrue(Emu.waitFor(() -> Game.level().sprites[0] == null, 3000));
    }

    @Test
    public void everyBoxGivesItsMessageAndEffect() throws Exception {
        // The arrays are parallel: groups[i] must show texts[i], so group 64 must show "Turbo
        // Boost" and pass the scale check below.
        int[] groups = {1, 2, 16, 64, 256, 512, 128, 8};
        String[] texts = {"Compass", "Indicator", "Faster", "Turbo Boost", "Bonus Points", "Slower Breaks", "New Things", "Fixed all"};
        for (int i = 0; i < groups.length; i++) {
            // Each round puts the bulldozer back at (200,200), restores break 0 and hides the
            // actor. The group 16 visibility check and the group 8 null check then see only this
            // pickup's effect.
            Game.placeActor(200, 200);
            Game.level().restoreMover(0);
            int score = GameScreen.score;
            int breakDelay = Game.level().breakDelay;
            Game.actor().visible = false;
            pickUp(groups[i]);
            assertEquals(texts[i], GameScreen.message);
            // Every box adds at least 10 points; group 256 is checked more tightly below as
            // exactly 60.
            assertTrue(GameScreen.score >= score + 10);
            switch (groups[i]) {
            case 1: case 2:
                // Groups 1 and 2 also show up as bits in the world state, tested with the group as
                // a mask.
                assertTrue((Game.screen().world.state & groups[i]) != 0);
                break;
            case 16:
                assertTrue(Game.actor().visible);
                break;
            case 64:
                assertEquals(2, Game.actor().scale);
                break;
            case 256:
                assertEquals(score + 60, GameScreen.score);
                break;
            case 512:
                assertEquals(breakDelay + 30, Game.level().breakDelay);
                break;
            case 128:
                // Group 128 must fill the first slot after the static spawns, where the
                // moving-spawn part of the array begins.
                assertTrue(Game.level().sprites[Game.level().staticSpawns.length] != null);
                break;
            case 8:
                assertNull(Game.level().movers[0]);
                break;
            }
        }
    }

    @Test
    public void flowersScoreOnceWhenStoppingOnThem() {
        int score = GameScreen.score;
        Game.placeActor(240, 168);                  // overlay cell 50 at column 10, row 7
        // The level's collected flag turns true after the stop on the flowers, and the gain must
        // be exactly 100.
        assertTrue(Emu.waitFor(() -> Game.level().collected, 3000));
        assertEquals("Flowers collected!", GameScreen.message);
        assertEquals(score + 100, GameScreen.score);
        Game.placeActor(200, 200);                  // away and back: the second stop scores nothing
        Emu.sleep(300);
        Game.placeActor(240, 168);
        // The sleeps give the game loop time to see both moves before the unchanged score is
        // checked.
        Emu.sleep(500);
        assertEquals(score + 100, GameScreen.score);
    }

    /**
     * Two 24-pixel squares, given by their top left corners, overlap when both distances are under
     * 24. For example, (240,168) and (252,168) differ by 12 and overlap, while (240,168) and
     * (264,168) differ by exactly 24 and do not.
     */
    static boolean overlap(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) < 24 && Math.abs(y1 - y2) < 24;
    }

    @Test
    public void newThingsNeverLandOnACrateOrTheBulldozer() {
        BridgeCarTest.nextIsland(3);
        LevelBase level = Game.level();
        assertTrue(level instanceof GameBoard);
        Game.placeActor(252, 168);                  // the bulldozer half on cell (10,7), half on (11,7)
        // the search starts on the crate at (9,5), then twice on the bulldozer's cell (10,7)
        Emu.set(LevelBase.class, level, "random", new Random() {
            // nextInt ignores its bound and returns these values in order; a seventh call runs
            // past the array and throws.
            int[] cells = {9, 5, 10, 7, 10, 7};
            int next;

            public int nextInt(int bound) {
                return cells[next++];
            }
        });
        level.sprites[7].posX = 264;                // the New Things box, touching the bulldozer
        level.sprites[7].posY = 168;
        assertTrue(Emu.waitFor(() -> level.sprites[7] == null, 3000));
        assertEquals("New Things", GameScreen.message);
        // Every sprite added after the static spawns must clear both the bulldozer and every other
        // non-null sprite. The message names the pair "i on j" that collides.
        for (int i = level.staticSpawns.length; i < level.sprites.length; i++) {
            MapSprite added = level.sprites[i];
            assertFalse(overlap(added.posX, added.posY, Game.mapX(), Game.mapY()));
            for (int j = 0; j < level.sprites.length; j++) {
                MapSprite other = level.sprites[j];
                assertTrue(i + " on " + j, j == i || other == null || !overlap(added.posX, added.posY, other.posX, other.posY));
            }
        }
    }
}
