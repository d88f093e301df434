/**
 * Vierte Insel; Zeile 1 von startPositionData ist der Start der zweiten Raupe.
 **/

public final class LevelOneScreen extends LevelBase {
    /**
     * Two start positions, each x then y, against GameBoard's one.
     */
    public final int[][] startPositionData = {
        {216, 120},
        {144, 216}
    };

    /**
     * Five rows of x and y led by 1, then two rows led by 0 whose fourth values are 4 and 64.
     */
    public int[][] staticSpawnData = {
        {1, 120, 120},
        {1, 264, 144},
        {1, 144, 168},
        {1, 168, 240},
        {1, 288, 120},
        {0, 264, 96, 4},
        {0, 96, 288, 64}
    };

    /**
     * One row led by 1 and one led by 0, each with -1 for both coordinates.
     */
    public int[][] movingSpawnData = {
        {1, -1, -1},
        {0, -1, -1, 8}
    };

    /**
     * 18 rows of 18 values, smaller than GameBoard's 20 by 20, matching the cols and rows set
     * below.
     */
    public byte[][] tileMap = {
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 10, 3, 3, 11, 3, 3, 3, 3, 11, 3, 3, 7, 1, 1, 1},
        {1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 1, 1},
        {1, 1, 1, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 1, 1, 1},
        {1, 1, 1, 6, 0, 0, 0, 23, 0, 0, 0, 0, 0, 0, 4, 1, 1, 1},
        {1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 1, 1},
        {1, 1, 1, 6, 0, 0, 0, 0, 0, 15, 5, 5, 13, 5, 8, 1, 1, 1},
        {1, 1, 1, 6, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 14, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 6, 0, 24, 0, 0, 0, 12, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 6, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 9, 5, 13, 5, 5, 5, 8, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}
    };

    /**
     * Left all zero on this island.
     */
    public byte[][] overlayMap = new byte[18][18];

    public LevelOneScreen() {
        super();
        this.tileTypes = this.tileMap;
        // Field initializers run only after super() returns, so the arrays reach LevelBase's
        // fields here.
        this.tileFlags = this.overlayMap;
        this.startPositions = this.startPositionData;
        this.staticSpawns = this.staticSpawnData;
        this.movingSpawns = this.movingSpawnData;
        // 75 lies between GameBoard's 60 and LevelTwoScreen's 80.
        this.breakDelay = 75;
        // Two, the number of movingSpawnData rows.
        this.maxActive = 2;
        this.remainingCount = 4;
        this.cols = 18;
        this.rows = 18;
        // Called last, once every field set above holds this island's values.
        this.spawnStaticSprites();
    }

    /**
     * -1 for every x and y.
     */
    public final int checkCrateTile(final int x, final int y) {
        return -1;
    }
}
