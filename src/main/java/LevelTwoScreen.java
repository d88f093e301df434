/**
 * Zweite Insel.
 **/

public final class LevelTwoScreen extends LevelBase {
    /**
     * One start position, x then y.
     */
    public final int[][] startPositionData = {
        {192, 192}
    };

    /**
     * Rows led by 1 give x and y; the two rows led by 0 add a fourth value, 1 and 16.
     */
    public int[][] staticSpawnData = {
        {1, 144, 144},
        {1, 240, 144},
        {1, 192, 240},
        {1, 144, 240},
        {1, 240, 240},
        {0, 192, 120, 1},
        {0, 120, 192, 16}
    };

    /**
     * -1 stands where static rows give coordinates.
     */
    public int[][] movingSpawnData = {
        {1, -1, -1},
        {0, -1, -1, 256}
    };

    /**
     * 17 rows of 17 values, matching cols and rows.
     */
    public byte[][] tileMap = {
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 10, 3, 11, 3, 3, 3, 11, 3, 7, 1, 1, 1, 1},
        {1, 1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1},
        {1, 1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1},
        {1, 1, 1, 1, 14, 0, 0, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1},
        {1, 1, 1, 1, 6, 0, 22, 0, 0, 0, 22, 0, 4, 1, 1, 1, 1},
        {1, 1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 12, 1, 1, 1, 1},
        {1, 1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1},
        {1, 1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1},
        {1, 1, 1, 1, 9, 5, 5, 5, 13, 5, 5, 5, 8, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}
    };

    public byte[][] overlayMap = new byte[17][17];

    public LevelTwoScreen() {
        super();
        // This is the only non-zero overlay cell, row 7 column 8, and it lies on a tile whose
        // tileMap value is 0. Setting it before tileFlags takes the array changes nothing, since
        // both name the same array.
        this.overlayMap[7][8] = 51;
        this.tileTypes = this.tileMap;
        // Field initializers run only after super() returns, so the arrays are handed over here.
        this.tileFlags = this.overlayMap;
        this.startPositions = this.startPositionData;
        this.staticSpawns = this.staticSpawnData;
        this.movingSpawns = this.movingSpawnData;
        // Higher than GameBoard's 60 and LevelOneScreen's 75.
        this.breakDelay = 80;
        this.maxActive = 2;
        this.remainingCount = 3;
        this.cols = 17;
        this.rows = 17;
        // Called last, once every field above is set.
        this.spawnStaticSprites();
    }

    public final int checkCrateTile(final int x, final int y) {
        return -1;
    }
}
