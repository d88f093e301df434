/**
 * Builds one fixed 20 by 20 level: the constructor fills a tile type grid, a mostly empty flag
 * grid and two spawn tables, hands them to the base fields and then places the static sprites.
 * Both tile checks test map layer cells for 62 or 63. One awards a single pickup that turns the
 * cell into 64 and shows a message, and the other reports such a cell to its caller.
 */
public final class GameLevel extends LevelBase {
    public GameLevel() {
        // Kind 0 entries carry a fourth value that becomes the sprite's group, while kind 1
        // entries stop at y, since the base reads index 3 only for kind 0.
        int[][] spawns = new int[][]{{1, 322, 150}, {1, 240, 180}, {1, 260, 295}, {1, 196, 298}, {1, 121, 173}, {1, 218, 248}, {0, 163, 193, 8}, {0, 250, 350, 64}, {0, 340, 200, 512}};
        this.staticSpawnData = spawns;
        // The kind 0 entry has x of -1, so spawnMovingSprites puts it on a random free cell
        // instead of at fixed coordinates.
        spawns = new int[][]{{1, 230, 200}, {0, -1, -1, 8}};
        this.movingSpawnData = spawns;
        // Rows are y and columns are x, since placeSprite reads tileTypes[y][x], and only cells
        // holding 0 or 2 can take a randomly placed sprite.
        byte[][] tiles = new byte[][]{{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 10, 11, 3, 7, 1, 10, 7, 1, 10, 3, 7, 1, 1, 1, 1}, {1, 1, 1, 1, 10, 17, 0, 0, 12, 10, 17, 18, 3, 17, 0, 4, 1, 1, 1, 1}, {1, 1, 1, 1, 14, 0, 0, 0, 18, 17, 0, 0, 0, 0, 0, 12, 1, 1, 1, 1}, {1, 1, 1, 1, 6, 0, 0, 22, 0, 0, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1}, {1, 1, 1, 1, 14, 0, 22, 0, 22, 0, 0, 15, 13, 16, 0, 12, 1, 1, 1, 1}, {1, 1, 1, 1, 6, 0, 0, 0, 22, 0, 0, 12, 1, 9, 5, 8, 1, 1, 1, 1}, {1, 1, 1, 1, 14, 0, 0, 0, 0, 0, 0, 18, 7, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 9, 16, 21, 0, 0, 0, 0, 0, 18, 7, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 9, 13, 16, 0, 0, 24, 0, 0, 4, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 9, 13, 16, 0, 0, 0, 12, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 14, 0, 0, 15, 8, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 9, 5, 5, 8, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}};
        this.tileMap = tiles;
        // Rows 5 to 8 hold 62 and 63 in turn at column 12, the values both tile checks test for.
        byte[] flagsRow5 = new byte[20];
        flagsRow5[12] = 62;
        
        byte[] flagsRow6 = new byte[20];
        flagsRow6[10] = 51;
        flagsRow6[12] = 63;
        byte[] flagsRow7 = new byte[20];
        flagsRow7[12] = 62;
        byte[] flagsRow8 = new byte[20];
        flagsRow8[12] = 63;
        
        byte[] flagsRow10 = new byte[20];
        flagsRow10[7] = 65;
       
        tiles = new byte[20][];
        tiles[0] = new byte[20];
        tiles[1] = new byte[20];
        tiles[2] = new byte[20];
        tiles[3] = new byte[20];
        tiles[4] = new byte[20];
        tiles[5] = flagsRow5;
        tiles[6] = flagsRow6;
        tiles[7] = flagsRow7;
        tiles[8] = flagsRow8;
        tiles[9] = new byte[20];
        tiles[10] = flagsRow10;
        tiles[11] = new byte[20];
        tiles[12] = new byte[20];
        tiles[13] = new byte[20];
        tiles[14] = new byte[20];
        tiles[15] = new byte[20];
        tiles[16] = new byte[20];
        tiles[17] = new byte[20];
        tiles[18] = new byte[20];
        tiles[19] = new byte[20];
        this.overlayMap = tiles;
        this.tileTypes = this.tileMap;
        this.tileFlags = this.overlayMap;
        // Reading startPositionData here works because field initializers run before the
        // constructor body.
        this.startPositions = startPositionData;
        this.staticSpawns = staticSpawnData;
        this.movingSpawns = movingSpawnData;
        this.breakDelay = 70;
        this.maxActive = 2;
        this.remainingCount = 6;
        this.cols = 20;
        this.rows = 20;
        // This has to come last, because spawnStaticSprites sizes sprites from both spawn tables
        // and uses cols and rows.
        this.spawnStaticSprites();
    }
    public final int[][] startPositionData = new int[][]{{287,303} };
    public int[][] staticSpawnData; //spawn entries: {kind, x, y[, group]}
    public int[][] movingSpawnData; //spawn entries: {kind, x, y[, group]}; a negative x places the sprite on a free random cell
    public byte[][] tileMap; //type for each tile
    public byte[][] overlayMap; //flags for each tile
    
    /**
     * Only the first call that finds a 62 or 63 cell returns 1, since collected then stays true,
     * so later calls return -1 even on another such cell.
     */
    public final int checkCrateTile(int x, int y) {
        if (!this.collected) {
            int cell = mapLayer.getCell(x, y);
            if (cell >= 62 && cell <= 63) {
                mapLayer.setCell(x, y, 64);
                this.collected = true;
                GameScreen.message = Texts.getText(15);
               
                return 1;
            }
        }
        return -1;
    }

    public final int checkTile(SegmentSprite sprite, int x, int y) {
        // The base check runs first so that a 51 cell still hides the sprite. Its result is
        // dropped, and this level answers 2 for cells 62 or 63 and -1 otherwise.
        super.checkTile(sprite, x, y);
        int cell = this.mapLayer.getCell(x, y);
        if (cell >= 62 && cell <= 63) {
            return 2;
        }
        return -1;
    }
}
