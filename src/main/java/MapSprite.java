/*
 * A square-framed MIDP Sprite that keeps map coordinates in posX and posY apart from its drawn
 * position, plus a group and a solid flag.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapSprite extends Sprite {
    public int posX;
    public int posY;
    public int group = -1;
    public boolean solid = true;

    public MapSprite(Image sprites, int x, int y, int size, int label, int frame) throws IOException {
        super(sprites, size, size);
        this.posX = x;
        this.posY = y;
        this.setFrame(frame);
        this.setPosition(this.posX, this.posY);
     }

}
