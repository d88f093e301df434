/*
 * Builds the tile layers for one level and drives its timed objects and scrolling. loadLevel picks
 * a level class by id, fills four TiledLayers from the level's grids and creates a Mover for each
 * cell of type 11 to 14. tick is called repeatedly: once the level's tick counter passes
 * breakDelay it may reactivate one random Mover and advances the frames of the active ones.
 * collectItemAt removes active Movers at a cell and scores them. scroll and setOffset move the
 * background, decor and map layers together. Every method after loadLevel reads this.level, so
 * loadLevel must run first.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Repraesentiert den aktuellen Spieldurchlauf:
 * - Laden des Levels und Aufbau der Layer.
 * - Fortschalten der dynamischen Gegenstaende.
 * - Scrolling der Levels.
 **/
public final class GameWorld {
    // Bildpfade:
    public String tilesImagePath = "/tiles.png";
    public String islandImagePath = "/insel.png";
    // Geladene Bilder:
    public static Image islandImage = null;
    public static Image tilesImage = null;
    public int state = 0;
    private Random random = new Random();
    // Level
    public LevelBase level = null;

    private int halfWidth;
    private int halfHeight;
    public int offsetX;
    public int offsetY;
    public int lastDirection;

    /**
     * halfWidth and halfHeight are half the screen size, used by tick to centre the view on a
     * cell. The images are static, so they are loaded once and shared by later instances; on an
     * IOException the stack trace is printed and the field stays null.
     */
    public GameWorld(final int width, final int height) throws Exception {
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
        if (this.tilesImage == null) {
            try {
                this.tilesImage = Image.createImage(this.tilesImagePath);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (this.islandImage == null) {
            try {
                this.islandImage = Image.createImage(this.islandImagePath);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (this.tilesImage == null) {
            try {
                this.tilesImage = Image.createImage(this.tilesImagePath);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Erzeugt das Level mit der gegebenen Nummer und baut dessen Layer auf.
     **/
    public final void loadLevel(final int id) throws Exception {
        // An id outside 0 to 4 leaves this.level as it was, and the layers below are then rebuilt
        // for that level.
        switch (id) {
            case 0:
                this.level = new LevelOne();
                break;
            case 1:
                this.level = new LevelTwoScreen();
                break;
            case 2:
                this.level = new GameLevel();
                break;
            case 3:
                this.level = new LevelOneScreen();
                break;
            case 4:
                this.level = new GameBoard();
                break;
        }
        // All four layers use the level's grid and cell size; only the decor layer draws from the
        // tiles image.
        this.level.backgroundLayer = new TiledLayer(this.level.cols, this.level.rows, this.islandImage, this.level.cellWidth, this.level.cellHeight);
        this.level.decorLayer = new TiledLayer(this.level.cols, this.level.rows, this.tilesImage, this.level.cellWidth, this.level.cellHeight);
        this.level.effectLayer = new TiledLayer(this.level.cols, this.level.rows, this.islandImage, this.level.cellWidth, this.level.cellHeight);
        this.level.mapLayer = new TiledLayer(this.level.cols, this.level.rows, this.islandImage, this.level.cellWidth, this.level.cellHeight);

        // Map fuellen
        for (int y = 0; y < this.level.rows; y++) {
            for (int x = 0; x < this.level.cols; x++) {
                // The grids are indexed [row][column], while setCell takes column first.
                this.level.backgroundLayer.setCell(x, y, this.level.tileTypes[y][x]);
                this.level.mapLayer.setCell(x, y, this.level.tileFlags[y][x]);
                this.level.effectLayer.setCell(x, y, 1);
                if (this.level.tileTypes[y][x] != 1) {
                    // nextInt(3) yields 0 to 2, so each non-type-1 cell gets decor tile 6, 7 or 8.
                    this.level.decorLayer.setCell(x, y, this.random.nextInt(3) + 6);
                }

                // Tile-Typ 2 im Hintergrund leeren:
                if (this.level.tileTypes[y][x] == 2) {
                    this.level.backgroundLayer.setCell(x, y, 0);
                }
                // Fuer Tile-Typen 11 bis 14 ein Objekt an den Koordinaten anlegen:
                if (this.level.tileTypes[y][x] >= 11 && this.level.tileTypes[y][x] <= 14) {
                    Mover mover = new Mover(x, y, this.level.tileTypes[y][x]);
                    // movers needs one entry per cell of types 11 to 14; moverCount counts them and
                    // bounds every later loop.
                    this.level.movers[this.level.moverCount] = mover;
                    this.level.moverCount++;
                }
            }
        }
        // Negating the start position puts that pixel at the screen origin, e.g. LevelOne's {200,
        // 200} gives offsets -200, -200; the effect layer is not positioned here.
        this.offsetX = -this.level.startPositions[0][0];
        this.offsetY = -this.level.startPositions[0][1];
        this.level.backgroundLayer.setPosition(this.offsetX, this.offsetY);
        this.level.decorLayer.setPosition(this.offsetX, this.offsetY);
        this.level.mapLayer.setPosition(this.offsetX, this.offsetY);
    }

    /**
     * Entfernt ein aktives Objekt an (x, y) und schreibt Punkte gut.
     * return Index des gefundenen Objekts, sonst -1
     **/
    public final int collectItemAt(final int x, final int y) {
        // Points fall as a Mover advances: type 11 starts at step 25 with maxStep 30, scoring (10
        // - (25 - 30)) * 10 = 150, while at step 30 it scores 100. The loop does not stop on a
        // match, so every active Mover on the cell is removed and the last index is returned.
        int ret = -1;
        Mover s;
        for (int i = 0; i < this.level.moverCount; i++) {
            s = this.level.movers[i];
            if (s == null || !s.active) {
                continue;
            }
            if (s.column == x && s.row == y) {
                ret = i;
                GameScreen.score += (10 - (s.step - s.maxStep)) * 10;
                GameScreen.scoreText = GameScreen.score + "";
                this.level.removeMover(i);
                // maxStep - stepSize equals the Mover's starting frame (25 for type 11), so the
                // cell shows its first frame again; s still holds the Mover after removal.
                this.level.backgroundLayer.setCell(s.column, s.row, s.maxStep - s.stepSize);
            }
        }
        return ret;
    }

    /**
     * Zaehlt den Takt; aktiviert ggf. zufaellig ein Objekt und schaltet die aktiven Objekte weiter.
     * Liefert einen negativen Wert, wenn ein Objekt seinen letzten Frame erreicht hat.
     **/
    public final int tick() {
        // level.tickCount is reset to 0 each time it passes breakDelay.
        this.level.tickCount++;
        Mover s;
        // The result is the last advance() value: 0 if nothing was advanced, the new frame
        // otherwise, negative if a Mover was already at maxStep.
        int ret = 0;
        if (this.level.tickCount > this.level.breakDelay) {
            if (this.level.maxActive > this.level.activeCount) {
                // Zufaelligen Slot waehlen und ein inaktives Objekt dort wieder aktivieren:
                int r = this.random.nextInt(this.level.moverCount + 1);
                if (this.level.movers[r] != null && !this.level.movers[r].active) {
                    this.level.restoreMover(r);
                }
            }
            this.level.tickCount = 0;
            // Aktive Objekte weiterschalten:
            for (int i = 0; i < this.level.moverCount; i++) {
                s = this.level.movers[i];
                if (s != null && s.active) {
                    ret = s.advance();
                    // advance() undoes the step on -1, so the cell keeps the final frame.
                    this.level.backgroundLayer.setCell(s.column, s.row, s.step);
                    // Letzter Frame erreicht: Ansicht auf das Objekt setzen.
                    if (ret < 0) {
                        // Centres the cell on screen, e.g. column 8, cellWidth 16 and halfWidth 88
                        // give -(128 - 88) = -40.
                        int newOffsetX = -(s.column * this.level.cellWidth - this.halfWidth);
                        int newOffsetY = -(s.row * this.level.cellHeight - this.halfHeight);
                        this.setOffset(newOffsetX, newOffsetY);
                        // Kinds 11 to 14 map to directions 0 to 3.
                        this.lastDirection = s.kind - 11;
                        // Movers after this one are not advanced on this tick.
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Scrolling der Layer.
     **/
    public final void scroll(final int dx, final int dy) {
        // Relative move; setOffset below sets absolute offsets on the same three layers.
        this.offsetX += dx;
        this.offsetY += dy;
        this.level.backgroundLayer.setPosition(this.offsetX, this.offsetY);
        this.level.decorLayer.setPosition(this.offsetX, this.offsetY);
        this.level.mapLayer.setPosition(this.offsetX, this.offsetY);
    }

    public final void setOffset(final int newX, final int newY) {
        this.offsetX = newX;
        this.offsetY = newY;
        this.level.backgroundLayer.setPosition(this.offsetX, this.offsetY);
        this.level.decorLayer.setPosition(this.offsetX, this.offsetY);
        this.level.mapLayer.setPosition(this.offsetX, this.offsetY);
    }

    public final TiledLayer getGroundLayer() {
        return this.level.backgroundLayer;
    }

    public final TiledLayer getDecorLayer() {
        return this.level.decorLayer;
    }

    /**
     * Returns the layer filled from the level's tileFlags grid.
     */
    public final TiledLayer getOverlayLayer() {
        return this.level.mapLayer;
    }

    public final MapSprite[] getEntities() {
        return this.level.sprites;
    }
}
