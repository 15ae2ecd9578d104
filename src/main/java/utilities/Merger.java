package utilities;

import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/**
 * The "aquarelle" overlay of a marked image on its grey scan.
 */
public class Merger {
	private ImagePlus grey;
	private ImagePlus marked;

	public Merger(ImagePlus grey8bit, ImagePlus markedRgb) {
		grey = grey8bit;
		marked = markedRgb;
	}

	/**
	 * Each pixel is the grey level; where the marked image is not white, the average of the grey
	 * level and the marked colour, channel by channel.
	 */
	public ImagePlus merge() {
		ImageProcessor gip = grey.getProcessor();
		ImageProcessor mip = marked.getProcessor();
		int width = gip.getWidth();
		int height = gip.getHeight();
		ColorProcessor cp = new ColorProcessor(width, height);
		for (int y=0; y<height; y++) {
			for (int x=0; x<width; x++) {
				int g = gip.get(x, y);
				int c = mip.get(x, y)&0xFFFFFF;
				int r = g, gr = g, b = g;
				if (c != 0xFFFFFF) {
					r = (g+(c>>16))/2;
					gr = (g+((c>>8)&0xFF))/2;
					b = (g+(c&0xFF))/2;
				}
				cp.set(x, y, (r<<16)+(gr<<8)+b);
			}
		}
		return new ImagePlus("aquarelle", cp);
	}
}
