/**
 * Objekt auf der Map, dessen Tile-Frame schrittweise hochgezaehlt wird, solange es 'active' ist.
 * Die Frame-Folge ergibt sich aus dem Tile-Typ (kind), baseOffset und stepSize.
 **/
public final class Mover {
    public int column = -1;
    public int row = -1;
    public int kind = -1;
    public int step = -1;
    public int baseOffset = 14;
    public int stepSize = 5;
    public int maxStep = -1;
    public boolean active = false;

    /**
     * For tile type 11 the frames run 26 to 30 (14 + 11 + 0*5 = 25 start, 30
     * maximum).
     */
    public Mover(final int targetCol, final int targetRow, final int tileType) {
        this.kind = tileType;
        this.column = targetCol;
        this.row = targetRow;
        this.maxStep = this.baseOffset + tileType + (tileType - 10) * this.stepSize;
        // Starts stepSize frames below maxStep, so advance yields exactly stepSize frames before
        // returning -1.
        this.step = this.baseOffset + tileType + (tileType - 11) * this.stepSize;
    }

    /**
     * Naechster Frame; -1, wenn maxStep schon erreicht ist.
     **/
    public final int advance() {
        this.step++;
        if (this.step > this.maxStep) {
            // Stays on maxStep, so later calls keep returning -1.
            this.step--;
            return -1;
        }
        return this.step;
    }
}
