package utilities;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Clean-up of a binary image, in place on its processor. Objects are the pixels of one value
 * (the black ones by default: 255 under an inverted LUT, else 0), the background is the other of
 * 0 and 255. Addresses are y*width+x.
 */
public class Morpho {
	private ImageProcessor ip;
	private int width;
	private int height;
	private int objectValue;
	private int backgroundValue;
	private int componentMinSize;
	private int holeMinSize;

	/** seeds of the object components kept by the last clean-up */
	private List<Integer> seeds = new ArrayList<Integer>();
	/** the holes kept by the last clean-up */
	private List<int[]> holes = new ArrayList<int[]>();

	/** the last connected component found: queue[0..count-1], and whether it touches the border */
	private int[] queue;
	private int count;
	private boolean border;

	/**
	 * @param componentMinSize object components of fewer pixels are removed
	 * @param holeMinSize holes of fewer pixels are filled
	 */
	public Morpho(ImagePlus imp, int componentMinSize, int holeMinSize) {
		this(imp, getBlack(imp));
		this.componentMinSize = componentMinSize;
		this.holeMinSize = holeMinSize;
	}

	public Morpho(ImagePlus imp, int objectValue) {
		ip = imp.getProcessor();
		width = ip.getWidth();
		height = ip.getHeight();
		this.objectValue = objectValue;
		backgroundValue = 255-objectValue;
		queue = new int[width*height];
	}

	/**
	 * Object components (8-connected) of fewer than componentMinSize pixels become background;
	 * holes (4-connected background regions that do not touch the border) of fewer than
	 * holeMinSize pixels are filled.
	 */
	public void cleanUpX() {
		seeds.clear();
		holes.clear();
		boolean[] seen = new boolean[width*height];
		for (int adr=0; adr<width*height; adr++) {
			if (!seen[adr] && ip.get(adr%width, adr/width) == objectValue) {
				getComponent(adr, objectValue, true, seen);
				if (count < componentMinSize) paint(backgroundValue);
				else seeds.add(adr);
			}
		}
		seen = new boolean[width*height];
		for (int adr=0; adr<width*height; adr++) {
			if (!seen[adr] && ip.get(adr%width, adr/width) == backgroundValue) {
				getComponent(adr, backgroundValue, false, seen);
				if (border) continue;
				if (count < holeMinSize) paint(objectValue);
				else holes.add(Arrays.copyOf(queue, count));
			}
		}
	}

	/**
	 * Cleans up, then returns the remaining holes at 255 on 0; the holes stay open in the image.
	 */
	public ImageProcessor cleanUpAndCopyHoles() {
		cleanUpX();
		ByteProcessor holesIp = new ByteProcessor(width, height);
		for (int[] hole : holes) {
			for (int adr : hole) holesIp.set(adr%width, adr/width, 255);
		}
		return holesIp;
	}

	/** The value that shows black: 255 under an inverted LUT, else 0. */
	public static int getBlack(ImagePlus imp) {
		return imp.getProcessor().isInvertedLut() ? 255 : 0;
	}

	/** One address per object component kept by the last clean-up: its first pixel in raster order. */
	public List<Integer> getComponentsSeed() {
		return seeds;
	}

	/** The 4-connected object component holding (x, y) becomes background. */
	public void suppress(int x, int y) {
		if (ip.get(x, y) != objectValue) return;
		getComponent(y*width+x, objectValue, false, new boolean[width*height]);
		paint(backgroundValue);
	}

	/** Breadth-first search of the pixels of the given value connected to the seed. */
	private void getComponent(int seed, int value, boolean eightConnected, boolean[] seen) {
		count = 0;
		border = false;
		queue[count++] = seed;
		seen[seed] = true;
		for (int n=0; n<count; n++) {
			int x = queue[n]%width;
			int y = queue[n]/width;
			if (x == 0 || y == 0 || x == width-1 || y == height-1) border = true;
			for (int dy=-1; dy<=1; dy++) {
				for (int dx=-1; dx<=1; dx++) {
					if ((dx == 0 && dy == 0) || (!eightConnected && dx != 0 && dy != 0)) continue;
					int nx = x+dx;
					int ny = y+dy;
					if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
					int adr = ny*width+nx;
					if (!seen[adr] && ip.get(nx, ny) == value) {
						seen[adr] = true;
						queue[count++] = adr;
					}
				}
			}
		}
	}

	private void paint(int value) {
		for (int n=0; n<count; n++) ip.set(queue[n]%width, queue[n]/width, value);
	}
}
