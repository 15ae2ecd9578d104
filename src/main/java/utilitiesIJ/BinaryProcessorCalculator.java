package utilitiesIJ;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

/**
 * Pixel arithmetic on binary images; each result keeps the LUT of one operand, as ImageJ takes
 * 255 as the object only under an inverted LUT.
 */
public class BinaryProcessorCalculator {

	/** min(255, a+b), with a's LUT. */
	public static ByteProcessor add(ImageProcessor a, ImageProcessor b) {
		ByteProcessor result = new ByteProcessor(a.getWidth(), a.getHeight());
		result.setColorModel(a.getColorModel());
		for (int i=0; i<a.getPixelCount(); i++) result.set(i, Math.min(255, a.get(i)+b.get(i)));
		return result;
	}

	/** max(0, second-first), with second's LUT. */
	public static ByteProcessor subtractFirstFromSecond(ByteProcessor first, ByteProcessor second) {
		ByteProcessor result = new ByteProcessor(second.getWidth(), second.getHeight());
		result.setColorModel(second.getColorModel());
		for (int i=0; i<second.getPixelCount(); i++) result.set(i, Math.max(0, second.get(i)-first.get(i)));
		return result;
	}
}
