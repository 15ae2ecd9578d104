package utilities;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;

/**
 * ImageJ's Log window, output folders and saved images.
 */
public class Saverx {

	public Saverx() {
	}

	public static void resetLog() {
		IJ.log("\\Clear");
	}

	public static void saveInLog(String line) {
		IJ.log(line);
	}

	/** Makes the folder path+name when it is missing. */
	public static void addFolder(String path, String name) {
		new File(path+name).mkdirs();
	}

	/** Saves the image at path in format bmp, gif, jpeg, png or tiff, with that format's extension. */
	public static void save(ImagePlus imp, String path, String format) {
		IJ.saveAs(imp, format, path);
	}
}
