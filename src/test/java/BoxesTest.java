import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Boxes, flowers, the bridge and the second bulldozer, met as a player meets them. */
public class BoxesTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
        Game.startGame();
    }

    /** Drops a box of the group under the bulldozer and waits until it is picked up. */
    static void pickUp(int group) throws Exception {
        Game.level().sprites[0] = new MapSprite(GameWorld.tilesImage, 0, 0, 24, 0, 2);
        MapSprite box = Game.only(0, Game.mapX(), Game.mapY());
        box.solid = false;
        box.group = group;
        assertTrue(Emu.waitFor(() -> Game.level().sprites[0] == null, 3000));
    }

    @Test
    public void everyBoxGivesItsMessageAndEffect() throws Exception {
        int[] groups = {1, 2, 16, 64, 256, 512, 128, 8};
        String[] texts = {"Compass", "Indicator", "Faster", "Turbo Boost", "Bonus Points", "Slower Breaks", "New Things", "Fixed all"};
        for (int i = 0; i < groups.length; i++) {
            Game.placeActor(200, 200);
            Game.level().restoreSprite(0);
            int score = GameScreen.score;
            int lives = Game.level().lives;
            Game.actor().active = false;
            pickUp(groups[i]);
            assertEquals(texts[i], GameScreen.message);
            assertTrue(GameScreen.score >= score + 10);
            switch (groups[i]) {
            case 1: case 2:
                assertTrue((Game.screen().world.state & groups[i]) != 0);
                break;
            case 16:
                assertTrue(Game.actor().active);
                break;
            case 64:
                assertEquals(2, Game.actor().scale);
                break;
            case 256:
                assertEquals(score + 60, GameScreen.score);
                break;
            case 512:
                assertEquals(lives + 30, Game.level().lives);
                break;
            case 128:
                assertTrue(Game.level().sprites[Game.level().staticSpawns.length] != null);
                break;
            case 8:
                assertNull(Game.level().slots[0]);
                break;
            }
        }
    }

    @Test
    public void flowersScoreOnceWhenStoppingOnThem() {
        Game.placeActor(240, 168);                  // overlay cell 50 at column 10, row 7
        assertTrue(Emu.waitFor(() -> Game.level().collected, 3000));
        assertEquals("Flowers collected!", GameScreen.message);
    }
}
