package utilities;

import ij.ImagePlus;
import ij.measure.Calibration;

/**
 * Spatial calibration of an image.
 */
public class InfoImage {

	/** True when the image has a spatial calibration in a length unit. */
	public static boolean isCalibrated(ImagePlus imp) {
		Calibration cal = imp.getCalibration();
		return cal.scaled() && getMillimetersPerUnit(cal.getUnit()) > 0;
	}

	/** The pixel width in millimetres: a 300 dpi image (1/300 inch) gives 0.0847. */
	public static double getPixelWidthInMillimeters(ImagePlus imp) {
		Calibration cal = imp.getCalibration();
		return cal.pixelWidth*getMillimetersPerUnit(cal.getUnit());
	}

	/** Millimetres in one unit, 0 for a unit that is no length. */
	private static double getMillimetersPerUnit(String unit) {
		if (unit.equals("inch")) return 25.4;
		if (unit.equals("cm")) return 10.0;
		if (unit.equals("mm")) return 1.0;
		if (unit.equals("micron") || unit.equals("\u00B5m")) return 0.001;
		return 0;
	}
}
