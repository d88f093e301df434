import static org.junit.Assert.assertTrue;

/** Helpers that set up a game situation through the game's own objects. */
public final class Game {
    public static RaupeAb game;

    public static GameScreen screen() {
        return game.canvas;
    }

    public static LevelBase level() {
        return game.canvas.world.level;
    }

    public static SegmentSprite actor() {
        return GameScreen.actors[game.canvas.activeIndex];
    }

    public static void boot() {
        game = (RaupeAb) Emu.start("RaupeAb");
        assertTrue(Emu.waitFor(() -> game.canvas != null && Emu.current() == game.canvas, 10000));
        Emu.sleep(500);
    }

    /** Picks Start in the menu. */
    public static void startGame() {
        assertTrue(Emu.waitFor(() -> screen().inMenu, 10000));
        while (GameScreen.menuIndex > 0) {
            Emu.press(Emu.UP);
        }
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> !screen().inMenu, 5000));
    }

    /** Map position of the active bulldozer's top left corner. */
    public static int mapX() {
        return screen().getWidth() / 2 - screen().world.offsetX;
    }

    public static int mapY() {
        return screen().getHeight() / 2 - screen().world.offsetY;
    }

    /** Moves the view so that the active bulldozer stands at the map position. */
    public static void placeActor(int x, int y) {
        screen().world.setOffset(-x + screen().getWidth() / 2, -y + screen().getHeight() / 2);
    }

    /** Sets the active bulldozer's facing for a set-up (turning itself is played in PlayTest). */
    public static void face(int position) {
        actor().position = position;
        actor().updateTransform();
    }

    public static int breakAt(int col, int row) {
        for (int i = 0; i < level().moverCount; i++) {
            Mover m = level().movers[i];
            if (m != null && m.column == col && m.row == row) {
                return i;
            }
        }
        throw new IllegalArgumentException("no break at " + col + "," + row);
    }

    /** Clears the island's crates and boxes and puts one entity in their place. */
    public static MapSprite only(int index, int x, int y) {
        MapSprite[] all = level().sprites;
        MapSprite keep = all[index];
        for (int i = 0; i < all.length; i++) {
            all[i] = null;
        }
        keep.posX = x;
        keep.posY = y;
        all[index] = keep;
        return keep;
    }

    public static int endTimer() {
        return ((Integer) Emu.get(GameScreen.class, screen(), "endTimer")).intValue();
    }
}
