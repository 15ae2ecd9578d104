/*
 * Builds a square boolean mask of the cells within radius of its centre cell, the boundary
 * included.
 */
package utilities;

public class DiscreteDisk {

	/** [2r+1][2r+1], true where (w-r)^2+(h-r)^2 <= r^2. */
	public static boolean[][] getMask(int radius) {
		int size = 2*radius+1;
		boolean[][] mask = new boolean[size][size];
		for (int w=0; w<size; w++) {
			for (int h=0; h<size; h++) {
				mask[w][h] = (w-radius)*(w-radius)+(h-radius)*(h-radius) <= radius*radius;
			}
		}
		return mask;
	}
}
