/*
 * Gives every pixel an approximate Euclidean distance to the nearest true pixel. The first pass
 * runs from the top-left and the second from the bottom-right, each keeping the minimum over
 * neighbours already visited, at cost 3 per straight step and 4 per diagonal.
 */
package utilities;

/**
 * Chamfer distance map (3-4 mask), in pixel units.
 */
public class ChamferDistance {

	/**
	 * @return [width][height] the distance of each pixel to the nearest true pixel
	 */
	public double[][] compute(boolean[][] tab, int width, int height) {
		int[][] d = new int[width][height];
		// Half of the int maximum leaves room to add 3 or 4 without overflow; with no true pixel
		// anywhere, every result stays near far/3.
		int far = Integer.MAX_VALUE/2;
		for (int y=0; y<height; y++) {
			for (int x=0; x<width; x++) {
				d[x][y] = tab[x][y] ? 0 : far;
				if (x > 0) d[x][y] = Math.min(d[x][y], d[x-1][y]+3);
				if (y > 0) {
					d[x][y] = Math.min(d[x][y], d[x][y-1]+3);
					if (x > 0) d[x][y] = Math.min(d[x][y], d[x-1][y-1]+4);
					if (x < width-1) d[x][y] = Math.min(d[x][y], d[x+1][y-1]+4);
				}
			}
		}
		double[][] distances = new double[width][height];
		for (int y=height-1; y>=0; y--) {
			for (int x=width-1; x>=0; x--) {
				if (x < width-1) d[x][y] = Math.min(d[x][y], d[x+1][y]+3);
				if (y < height-1) {
					d[x][y] = Math.min(d[x][y], d[x][y+1]+3);
					if (x < width-1) d[x][y] = Math.min(d[x][y], d[x+1][y+1]+4);
					if (x > 0) d[x][y] = Math.min(d[x][y], d[x-1][y+1]+4);
				}
				// Dividing by 3 gives pixel units: from (3,3) to (5,6) is two diagonal steps and
				// one straight step, 4+4+3=11, so 11/3.
				distances[x][y] = d[x][y]/3.0;
			}
		}
		return distances;
	}
}
