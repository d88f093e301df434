import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A segment walks a 24-position cycle of 8 sides with 3 positions each; position picks the animation
 * frame, the transform and the per-step delta.
 */
public final class SegmentSprite extends Sprite {

    // moving behaviour
    public int speed = 0; // -1 back, 0 stop, 1 forward
    public int baseX, baseY;
    public int offsetX, offsetY;
    public int deltaX = 0, deltaY = 0;
    public int scale = 1; // multiplier for delta values
    public int boostTime = 100;
    private int animFrame = 0; // frame of the walking animation
    private int side = 1; // 1..8, selects direction and transform
    public int position = 6; // position on the 24-step cycle
    public boolean visible = true;


    public SegmentSprite(int sheetIndex, int start, int stepCount) throws IOException {
        super(GameScreen.playerSprites[sheetIndex]);
        // start picks one of four 6-position quarters, so start 2 gives position 12; values outside
        // 0..23 are wrapped only by the next updateTransform.
        this.position = 6*start;
    }


    public final void updateTransform() {
        // check position range
        if (position < 0) {
            position = 6*4 -1;
        } else if (position > 6*4 -1) {
            position = 0;
        }

        // 4*6==24 positions of the segments around

        animFrame = position % 3; // segment of the base pattern
        side = position / 3 + 1; // 1..8

        // calculate values from 0..6 within the current side
        int step = position % 6;
        int remaining = 6 - step;

        switch (side) { // determine direction, select transform
            case 1:
                deltaY = step;
                deltaX = remaining;
                this.setTransform(Sprite.TRANS_NONE);
                break;
            case 2:
                deltaY = step;
                deltaX = remaining;
                this.setTransform(Sprite.TRANS_MIRROR_ROT270);
                break;
            case 3:
                deltaY = remaining;
                deltaX = -step;
                this.setTransform(Sprite.TRANS_ROT90);
                break;
            case 4:
                deltaY = remaining;
                deltaX = -step;
                this.setTransform(Sprite.TRANS_MIRROR);
                break;
            case 5:
                deltaY = -step;
                deltaX = -remaining;
                this.setTransform(Sprite.TRANS_ROT180);
                break;
            case 6:
                deltaY = -step;
                deltaX = -remaining;
                this.setTransform(Sprite.TRANS_MIRROR_ROT90);
                break;
            case 7:
                deltaY = -remaining;
                deltaX = step;
                this.setTransform(Sprite.TRANS_ROT270);
                break;
            case 8:
                deltaX = step;
                deltaY = -remaining;
                this.setTransform(Sprite.TRANS_MIRROR_ROT180);
                break;
            default:
                break;
        }

        // apply scale
        deltaX *= scale;
        deltaY *= scale;

        // mirrored transforms run the animation frames backwards
        if (side%2 == 0) {
            animFrame = 2 - animFrame;
        }

        setFrame(animFrame);
    }


    // This is called before rendering!
    public final void updatePosition() {
        // Only base and offset set the position; deltaX and deltaY are left for the caller to
        // apply.
        setPosition(baseX + offsetX, baseY + offsetY);
    }


    /**
     *
     * Draw the segment at its current position
     *
     * @param g
     */
    public final void drawSegment(Graphics g) {
        updatePosition();
        paint(g);
    }
}
