/*
 * Shared level state: layers, spawn tables, tile grids and a pool of movers. A subclass sets
 * staticSpawns, movingSpawns, tileTypes, cols and rows before spawnStaticSprites, which allocates
 * sprites for both tables; spawnMovingSprites later fills the slots after the static ones. Entries
 * with negative x go to placeSprite, which looks for a floor cell where the sprite overlaps no
 * other sprite or actor. removeMover and restoreMover keep activeCount and remainingCount in step
 * with the movers array.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.game.TiledLayer;

public abstract class LevelBase {

    public TiledLayer backgroundLayer;

    public TiledLayer decorLayer;

    public TiledLayer mapLayer;

    public TiledLayer effectLayer;
    public int tickCount = 0;

    public abstract int checkCrateTile(int x, int y);

    public boolean collected = false;
    public int breakDelay;
    public int maxActive;
    public int moverCount = 0;
    private Random random = new Random();
    public int activeCount = 0;
    public int remainingCount;
    /**
     * There are 40 fixed slots, so an id outside 0 to 39 throws in removeMover and restoreMover.
     */
    public Mover[] movers = new Mover[40];
    public int[][] startPositions;
    public int[][] staticSpawns;
    public int[][] movingSpawns;
    public byte[][] tileTypes;
    public byte[][] tileFlags;
    public int cellWidth = 24;
    public int cellHeight = 24;
    public int cols = 15;
    public int rows = 15;
    public MapSprite[] sprites;

    public final void removeMover(int id) {
        if (this.movers[id] != null && this.movers[id].active) {
            this.movers[id].active = false;

            // The slot is cleared, so restoreMover can no longer bring this id back.
            this.movers[id] = null;

            // A repeat call for the same id finds the slot null and changes neither counter.
            this.activeCount--;
            this.remainingCount--;
        }
    }

    public final void restoreMover(int id) {
        if (this.movers[id] != null && !this.movers[id].active) {
            this.movers[id].active = true;

            // remainingCount is left unchanged, unlike in removeMover.
            this.activeCount++;
        }

    }

    /**
     * This hides the sprite on a 51 cell and always answers -1.
     */
    public int checkTile(SegmentSprite sprite, int x, int y) {
        int cell = this.mapLayer.getCell(x, y);
        if (cell == 51) {
            sprite.visible = false;
        }

        return -1;
    }

    /**
     * spawnStaticSprites has to run first, since this writes into its array at i plus the static
     * count, so with 9 static and 2 moving entries the moving ones take slots 9 and 10.
     */
    public final void spawnMovingSprites() {
        for (int i = 0; i < this.movingSpawns.length; i++) {
            try {
                int spriteID = i + this.staticSpawns.length;
                if (movingSpawns[i][0] == 0) {
                    this.sprites[spriteID] = new MapSprite(GameWorld.tilesImage, movingSpawns[i][1], movingSpawns[i][2], 24, i, 2);
                    this.sprites[spriteID].solid = false;
                    this.sprites[spriteID].group = movingSpawns[i][3];

                } else {
                    this.sprites[spriteID] = new MapSprite(GameWorld.tilesImage, movingSpawns[i][1], movingSpawns[i][2], 24, i, 0);
                }
                if (movingSpawns[i][1] < 0) {
                    // The scan starts at any cell, and if nothing is free from there to the grid's
                    // end, the second call rescans from the top left.
                    int dx = this.random.nextInt(cols);
                    int dy = this.random.nextInt(rows);

                    if (!placeSprite(this.sprites[spriteID], spriteID, dx, cols, dy, rows)) {
                        placeSprite(this.sprites[spriteID], spriteID, 0, cols, 0, rows);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * This scans row by row from (fromX, fromY) to the grid's end, with fromX limiting only the
     * first row. At the first 0 or 2 cell with no overlap it stores that cell's map pixels in posX
     * and posY and returns true, so cell x 3, y 5 gives 72 and 120. On false, posX and posY are
     * unchanged and the drawn position stays at the last cell tried.
     */
    public final boolean placeSprite(MapSprite sprite, int spriteID, int fromX, int toX, int fromY, int toY) {

        for (int y = fromY; y < toY; y++) {
            for (int x = fromX; x < toX; x++) {
                if (tileTypes[y][x] == 2 || tileTypes[y][x] == 0) {
                    int pixelX = x * this.cellWidth;
                    int pixelY = y * this.cellHeight;

                    // During play the others stand where they are drawn, shifted by the world's
                    // offset, which the map layer holds; at level load there is no layer yet.
                    sprite.setPosition(this.mapLayer == null ? pixelX : pixelX + this.mapLayer.getX(),
                            this.mapLayer == null ? pixelY : pixelY + this.mapLayer.getY());

                    boolean free = true;

                    for (int i = 0; i < this.sprites.length; i++) {
                        // MIDP Sprite reports no collision when either sprite is invisible, so
                        // hidden sprites never block a cell.
                        if (this.sprites[i] != null && spriteID != i && sprite.collidesWith(this.sprites[i], false)) {

                            free = false;
                            break;
                        }
                    }
                    for (int seg = 0; seg < GameScreen.actors.length; seg++) {
                        if (GameScreen.actors != null && GameScreen.actors[seg] != null && sprite.collidesWith(GameScreen.actors[seg], false)) {

                            free = false;
                            break;
                        }
                    }
                    if (free) {
                        sprite.posX = pixelX;
                        sprite.posY = pixelY;

                        return true;
                    }
                }
            }
            fromX = 0;
        }

        return false;
    }

    public final void spawnStaticSprites() {

        // There is one slot per static and moving entry, and the moving slots stay null until
        // spawnMovingSprites runs.
        this.sprites = new MapSprite[this.staticSpawns.length + this.movingSpawns.length];
        for (int i = 0; i < this.staticSpawns.length; i++) {
            try {
                // Kind 0 uses frame 2, is not solid and takes its group from index 3, while any
                // other kind uses frame 0 and keeps the defaults.
                if (staticSpawns[i][0] == 0) {
                    this.sprites[i] = new MapSprite(GameWorld.tilesImage, staticSpawns[i][1], staticSpawns[i][2], 24, i, 2);
                    this.sprites[i].solid = false;
                    this.sprites[i].group = staticSpawns[i][3];

                } else {
                    this.sprites[i] = new MapSprite(GameWorld.tilesImage, staticSpawns[i][1], staticSpawns[i][2], 24, i, 0);
                }
                if (staticSpawns[i][1] < 0) {

                    // The start is random in the lower right quarter, so with 20 columns dx is
                    // nextInt(10) + 10, giving 10 to 19.
                    int dx = this.random.nextInt(this.cols / 2) + this.cols / 2;
                    int dy = this.random.nextInt(this.rows / 2) + this.rows / 2;
                    if (!placeSprite(this.sprites[i], i, dx, cols, dy, rows)) {
                        placeSprite(this.sprites[i], i, 0, cols, 0, rows);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
