package welvavex;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.measure.Calibration;
import ij.process.ByteProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

/**
 * Scans that the tests draw: dark leaves (grey 60) on white (grey 230), saved as 300 dpi TIFFs.
 */
class Scans {
	/** mm per pixel at 300 dpi */
	static final double MM = 25.4/300;

	static File newFolder(String name) throws IOException {
		File folder = new File(Files.createTempDirectory("welvavex").toFile(), name);
		folder.mkdirs();
		return folder;
	}

	static ByteProcessor blank(int width, int height) {
		ByteProcessor ip = new ByteProcessor(width, height);
		ip.setColor(230);
		ip.fill();
		return ip;
	}

	static void rect(ByteProcessor ip, int x, int y, int width, int height, int grey) {
		ip.setColor(grey);
		ip.setRoi(x, y, width, height);
		ip.fill();
		ip.resetRoi();
	}

	/** One leaf of 100 by 60 pixels. */
	static ByteProcessor oneLeaf() {
		ByteProcessor ip = blank(300, 200);
		rect(ip, 20, 20, 100, 60, 60);
		return ip;
	}

	/** Saves the scan as a.tif in the folder beside b.tif, which holds one leaf, and opens a.tif. */
	static ImagePlus saveWithOneLeaf(ByteProcessor ip, File folder) {
		save(oneLeaf(), folder, "b.tif");
		return save(ip, folder, "a.tif");
	}

	static void oval(ByteProcessor ip, int x, int y, int width, int height) {
		ip.setColor(60);
		ip.fillOval(x, y, width, height);
	}

	/** Saves the scan as a 300 dpi TIFF and opens it again, as a user opens a file. */
	static ImagePlus save(ByteProcessor ip, File folder, String name) {
		ImagePlus imp = new ImagePlus(name, ip);
		Calibration cal = new Calibration();
		cal.pixelWidth = 1.0/300;
		cal.pixelHeight = 1.0/300;
		cal.setUnit("inch");
		imp.setCalibration(cal);
		String path = new File(folder, name).getPath();
		IJ.saveAsTiff(imp, path);
		return IJ.openImage(path);
	}

	/** Saves the scan as a PNG, which keeps no calibration, and opens it. */
	static ImagePlus png(ByteProcessor ip, File folder, String name) {
		String path = new File(folder, name).getPath();
		IJ.saveAs(new ImagePlus(name, ip), "png", path);
		return IJ.openImage(path);
	}

	/** Dialog answers: leaves of 10 mm2 and holes of 1 mm2 at least, default measures, merged petioles. */
	static String options(File out, String saving, String imagesFormat, String resultsFormat) {
		return "input=0.1 morpho=10 hole=1 internal=[default measures] about=merge output=[" + out + "] output_0=[" + out
				+ "] output_1=[" + saving + "] output_2=" + imagesFormat + " output_3=" + resultsFormat;
	}

	/** Runs a command with its dialog answered by macro options, as a macro runs it. */
	static int make(String options, IntSupplier command) {
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions(options);
		try {
			return command.getAsInt();
		} finally {
			Macro.setOptions(null);
		}
	}

	/** The results file's rows, header first, split at the separator. */
	static List<String[]> read(File file) throws IOException {
		String separator = file.getName().endsWith(".csv") ? ";" : "\t";
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file.toPath())) rows.add(line.split(separator));
		return rows;
	}

	/** The colour of a saved image at (x, y), less its alpha. */
	static int colour(File image, int x, int y) {
		return IJ.openImage(image.getPath()).getProcessor().convertToRGB().get(x, y)&0xFFFFFF;
	}
}
