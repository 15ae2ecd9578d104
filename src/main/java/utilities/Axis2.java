package utilities;

/**
 * An axis in the plane: an origin and a direction vector.
 */
public class Axis2 {
	private double xo, yo;
	private double vx, vy;

	public void setOrigin(double x, double y) {
		xo = x;
		yo = y;
	}

	public void setVector(double x, double y) {
		vx = x;
		vy = y;
	}

	/** The dot product of (x-xo, y-yo) with the vector. */
	public double getSimpleProjectionOf(double x, double y) {
		return (x-xo)*vx+(y-yo)*vy;
	}
}
