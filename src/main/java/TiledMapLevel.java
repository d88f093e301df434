/*
 * Holds a level's tile grid, spawn tables, sprites and a particle pool, and places sprites on free
 * cells. spawnStaticSprites must run first because it allocates the sprite array for both tables;
 * spawnDynamicSprites fills the slots after the static ones. A spawn row is read as kind, x, y and
 * group. Kind 0 builds an inactive sprite carrying a group id. A negative x sends the sprite
 * through placeSprite, which checks cellTypes, the other sprites and GameCanvas.obstacles.
 * Subclasses supply cellValue.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.game.TiledLayer;

public abstract class TiledMapLevel {
  public int[][] tileIndices;
  private Random random = new Random();

  /**
   * Each row is {kind, x, y, groupId}; the fourth value is read only when kind is 0.
   */
  public int[][] staticSpawns;
  public int[][] dynamicSpawns;

  public boolean dirty = false;

  public MapSprite[] sprites;
  public int spriteCount;

  /**
   * Fixed 40 slots; ids given to removeSprite and activateSprite must lie in 0..39.
   */
  public Particle[] particles = new Particle[40];
  public int particleIdx = 0;

  public int levelWidth;
  public int levelHeight;
  public int offset = 0;
  public int activeSpriteCount = 0;

  public TiledLayer firstLayer;
  public TiledLayer secondLayer;
  public TiledLayer collisionLayer;
  public TiledLayer fourthLayer;

  /**
   * Indexed [row][col], as placeSprite reads it.
   */
  public byte[][] cellTypes;
  public byte[][] cellFlags;
  public int tileWidth = 24;
  public int tileHeight = 24;
  public int cellCols = 15;
  public int cellRows = 15;

  /**
   * Counters drop only for an active particle, and the slot is nulled, so a later activateSprite
   * with the same id does nothing.
   */
  public final void removeSprite(int id) {
    if ((particles[id] != null)) {
      if (particles[id].active) {
        particles[id].active = false; // Remove sprite
        particles[id] = null;
        --activeSpriteCount;
        --spriteCount;

      }
    }
  }

  public final void activateSprite(int id) {
    if ((particles[id] != null)) {
      if (!particles[id].active) {
        particles[id].active = true; // Add sprite
        ++activeSpriteCount;
      }
    }
  }

  public final void spawnDynamicSprites() {
    for (int i = 0; i < dynamicSpawns.length; i++) {
      try {
        // Dynamic sprites follow the static ones; with 3 static spawns, dynamic 0 lands in slot 3,
        // though the constructor receives i.
        int index = i + staticSpawns.length;
        if (dynamicSpawns[i][0] == 0) {
          sprites[index] =
              new MapSprite(Resources.spriteImage, dynamicSpawns[i][1], dynamicSpawns[i][2], 24, i, 2);
          sprites[index].active = false;
          sprites[index].groupId = dynamicSpawns[i][3];
        } else {
          sprites[index] =
              new MapSprite(Resources.spriteImage, dynamicSpawns[i][1], dynamicSpawns[i][2], 24, i, 0);

        }
        // A negative x coordinate means the sprite is placed at a random free cell
        if (dynamicSpawns[i][1] < 0) {
          // The search starts at a random cell; if it fails, a full scan from (0,0) follows, and
          // if that fails too, mapX and mapY stay as constructed.
          if (!placeSprite(sprites[index], index, random.nextInt(cellCols), this.cellCols,
              random.nextInt(cellRows), this.cellRows)) {
            placeSprite(sprites[index], index, 0, this.cellCols, 0, this.cellRows);
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  // Searches row by row for a cell of type 0 or 2 where the sprite collides with nothing;
  // only the first row starts at startX, later rows start at column 0
  public final boolean placeSprite(MapSprite s, int spriteIndex, int startX, int endX, int startY,
      int endY) {
    for (int i = startY; i < endY; i++) {
      for (int j = startX; j < endX; j++) {
        // Only cell types 0 and 2 are candidates.
        if (cellTypes[i][j] == 2 || cellTypes[i][j] == 0) {
          int x = j * tileWidth;
          int y = i * tileHeight;

          s.setPosition(x, y);
          boolean spawnLocationFree = true;
          for (int k = 0; k < sprites.length; k++) {
            if (sprites[k] != null) {
              // The sprite's own slot is skipped so it does not block itself.
              if ((spriteIndex == k) || (!s.collidesWith(sprites[k], false))) {

              } else {
                spawnLocationFree = false;
                break;
              }
            }
          }
          for (int k = 0; k < GameCanvas.obstacles.length; k++) {
            if (GameCanvas.obstacles != null && GameCanvas.obstacles[k] != null) {
              if (!s.collidesWith(GameCanvas.obstacles[k], false)) {

              } else {
                spawnLocationFree = false;
                break;
              }
            }
          }
          if (spawnLocationFree) {
            s.mapX = x;
            s.mapY = y;
            return true;
          }
        }
      }
      // Only the first row starts at startX: with startX 10, row 5 scans columns 10..14 and row 6
      // scans 0..14.
      startX = 0;
    }
    return false;
  }

  public final void spawnStaticSprites() {
    // Sized for both tables, which is why this must run before spawnDynamicSprites.
    sprites = new MapSprite[staticSpawns.length + dynamicSpawns.length];
    for (int i = 0; i < staticSpawns.length; i++) {
      try {
        if (staticSpawns[i][0] == 0) {
          sprites[i] = new MapSprite(Resources.spriteImage, staticSpawns[i][1], staticSpawns[i][2], 24, i, 2);
          sprites[i].active = false;
          sprites[i].groupId = staticSpawns[i][3];
        } else {
          sprites[i] = new MapSprite(Resources.spriteImage, staticSpawns[i][1], staticSpawns[i][2], 24, i, 0);
        }
        // A negative x coordinate means the sprite is placed at a random free cell
        if (staticSpawns[i][1] < 0) {
          // The start lands in the lower-right quarter: with 15 columns, nextInt(7)+7 gives
          // columns 7..13.
          if (!placeSprite(sprites[i], i, random.nextInt(cellCols / 2) + cellCols / 2, this.cellCols,
              random.nextInt(cellRows / 2) + cellRows / 2, this.cellRows)) {
            placeSprite(sprites[i], i, 0, this.cellCols, 0, this.cellRows);
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public abstract int cellValue(int col, int row);

  /**
   * Tile 51 in the collision layer disables the entity; the return value is always -1.
   */
  public int applyLayerCollision(Entity entity, int col, int row) {
    int tileid = collisionLayer.getCell(col, row);

    if (tileid >= 51 && tileid <= 51) {
      entity.enabled = false;
    }
    return -1;
  }
}
