/*
 * Stand-in for the outside structure library, written from its callers: the 2D location of an atom.
 */
package beldetia.struc;

public class AtomLocation {

    private final double x;
    private final double y;

    AtomLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * @return the angle in radians of the direction from this point to (x, y)
     */
    public double angle2D(double x, double y) {
        return Math.atan2(y - this.y, x - this.x);
    }
}
