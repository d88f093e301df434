/**
 * Erste Insel.
 **/

public final class LevelOne extends LevelBase {
    /**
     * Pixel position that GameWorld.loadLevel negates to place the layers at the start.
     */
    public final int[][] startPositionData = {
        {200, 200}
    };

    public int[][] staticSpawnData = {
        {1, 144, 154},
        {1, 160, 240},
        {1, 245, 260},
        {1, 220, 166},
        {0, 215, 270, 256},
        {0, 190, 127, 2}
    };

    public int[][] movingSpawnData = {
        {1, 230, 200},
        {0, -1, -1, 8}
    };

    /**
     * 17 by 17 tile types read as tileTypes; value 1 gets no decor, and cells valued 11 to 14
     * along the island edge, such as row 4 column 8, become Movers.
     */
    public byte[][] tileMap = {
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 10, 3, 11, 3, 7, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 10, 11, 17, 24, 0, 0, 18, 7, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 14, 0, 0, 0, 0, 0, 0, 12, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 9, 16, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 6, 0, 0, 0, 0, 15, 8, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 14, 0, 0, 0, 0, 18, 7, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 10, 17, 0, 0, 21, 0, 0, 18, 7, 1, 1, 1, 1},
        {1, 1, 1, 1, 6, 0, 0, 15, 16, 0, 0, 0, 12, 1, 1, 1, 1},
        {1, 1, 1, 1, 9, 13, 5, 8, 9, 5, 13, 5, 8, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}
    };

    /**
     * All cells are 0 except two set in the constructor; it becomes tileFlags and so fills the map
     * layer.
     */
    public byte[][] overlayMap = new byte[17][17];

    public LevelOne() {
        super();
        // Cell value 50 at row 7, column 10 is the one checkTile treats as the flowers.
        this.overlayMap[7][10] = 50;
        this.overlayMap[8][6] = 51;
        this.tileTypes = this.tileMap;
        this.tileFlags = this.overlayMap;
        this.startPositions = this.startPositionData;
        this.staticSpawns = this.staticSpawnData;
        this.movingSpawns = this.movingSpawnData;
        // GameWorld.tick counts level.tickCount up to this value, so Movers act on every 91st tick.
        this.breakDelay = 90;
        // tick reactivates a Mover only while none is active.
        this.maxActive = 1;
        this.remainingCount = 2;
        this.cols = 17;
        this.rows = 17;
        // Runs after the grid size and spawn tables have been assigned.
        this.spawnStaticSprites();
    }

    /**
     * Erste Figur auf Feld 50: Blumen einmalig einsammeln.
     **/
    public final int checkTile(final SegmentSprite sprite, final int x, final int y) {
        // The base check runs first and its result is ignored.
        super.checkTile(sprite, x, y);
        // Only a standing sprite (speed 0) can collect, and only once per level.
        if (!this.collected && sprite.speed == 0) {
            // Reads the map layer, i.e. the overlayMap value at this cell.
            switch (this.mapLayer.getCell(x, y)) {
                case 50:
                    GameScreen.message = Texts.getText(Texts.FLOWERS_COLLECTED);
                    this.collected = true;
                    // Returns 1 only on the first collection; every later visit falls through to
                    // -1.
                    return 1;
            }
        }
        return -1;
    }

    /**
     * Always -1, so no cell of this island is treated as a crate.
     */
    public final int checkCrateTile(final int x, final int y) {
        return -1;
    }
}
