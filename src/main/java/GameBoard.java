/**
 * Fuenfte Insel.
 **/

public final class GameBoard extends LevelBase {
    /**
     * One start position, x then y; LevelOneScreen gives two.
     */
    public final int[][] startPositionData = {
        {240, 216}
    };

    /**
     * Rows led by 1 hold x and y, and rows led by 0 add a fourth value. All coordinates are
     * multiples of 24, e.g. 144 = 6 × 24 and 384 = 16 × 24.
     */
    public int[][] staticSpawnData = {
        {1, 144, 144},
        {1, 216, 120},
        {1, 360, 216},
        {1, 192, 264},
        {1, 120, 288},
        {1, 312, 240},
        {1, 168, 312},
        {0, 96, 216, 128},
        {0, 384, 240, 2},
        {0, 264, 96, 512}
    };

    /**
     * Three rows shaped like the static ones, with -1 for both coordinates.
     */
    public int[][] movingSpawnData = {
        {1, -1, -1},
        {1, -1, -1},
        {0, -1, -1, 256}
    };

    /**
     * 20 rows of 20 values, matching the cols and rows set in the constructor.
     */
    public byte[][] tileMap = {
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 10, 3, 11, 3, 3, 3, 7, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 6, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1, 1},
        {1, 1, 1, 10, 3, 11, 3, 3, 17, 0, 0, 0, 0, 0, 12, 1, 1, 1, 1, 1},
        {1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 3, 3, 7, 1, 1},
        {1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 7, 1},
        {1, 1, 1, 14, 0, 0, 21, 0, 0, 0, 0, 0, 23, 0, 0, 0, 0, 0, 4, 1},
        {1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 1},
        {1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1},
        {1, 1, 1, 9, 16, 0, 0, 0, 0, 0, 0, 24, 0, 0, 0, 0, 0, 0, 4, 1},
        {1, 1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1},
        {1, 1, 1, 1, 14, 0, 0, 0, 0, 0, 15, 5, 5, 13, 5, 5, 5, 5, 8, 1},
        {1, 1, 1, 1, 6, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 9, 5, 13, 5, 5, 5, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}
    };

    /**
     * Sized like tileMap and left all zero on this island.
     */
    public byte[][] overlayMap = new byte[20][20];

    public GameBoard() {
        super();
        // Field initializers such as tileMap run only after super() returns, so the arrays are
        // handed to LevelBase's fields here and not from its constructor.
        this.tileTypes = this.tileMap;
        this.tileFlags = this.overlayMap;
        this.startPositions = this.startPositionData;
        this.staticSpawns = this.staticSpawnData;
        this.movingSpawns = this.movingSpawnData;
        // 60, lower than the other islands' 75 and 80.
        this.breakDelay = 60;
        // 3, the number of movingSpawnData rows.
        this.maxActive = 3;
        this.remainingCount = 5;
        this.cols = 20;
        this.rows = 20;
        // Called last, once every field it might read holds this island's values.
        this.spawnStaticSprites();
    }

    /**
     * -1 for any coordinates.
     */
    public final int checkCrateTile(final int x, final int y) {
        return -1;
    }
}
