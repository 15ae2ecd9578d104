/*
 * Checks the full measures of Welvavex on a drawn scan. A single image run writes ten columns and
 * two marked images; a folder run writes one file per image or one merged file. ImageJ's own
 * measures can replace the default ones, and a typed pixel size serves only an uncalibrated image.
 * A folder run skips a file it cannot open. Expected values are pixel counts turned into mm2 at
 * 300 dpi.
 */
package welvavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.Measurements;
import ij.plugin.filter.Analyzer;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class WelvavexTest {

	/** Three leaves in two lines, one with a hole and a hole too small to keep, and a speck. */
	static ByteProcessor scan() {
		ByteProcessor ip = Scans.blank(500, 400);
		Scans.rect(ip, 40, 40, 120, 80, 60);
		// The 30 by 20 hole is 600 pixels, about 4.3 mm2, so it is kept and counted.
		Scans.rect(ip, 70, 60, 30, 20, 230);
		// This 6 by 6 hole is 36 pixels, about 0.26 mm2, under the 1 mm2 least hole, so its area
		// stays in the leaf.
		Scans.rect(ip, 120, 90, 6, 6, 230);
		Scans.rect(ip, 300, 50, 100, 60, 60);
		Scans.rect(ip, 60, 220, 140, 100, 60);
		// The 12 by 12 speck is 144 pixels, about 1.03 mm2, under the 10 mm2 least leaf, so it is
		// not listed.
		Scans.rect(ip, 320, 260, 12, 12, 60);
		return ip;
	}

	/**
	 * Turns a pixel count into mm2 at 300 dpi, e.g. 6000 pixels give about 43.01 mm2.
	 */
	static double mm2(int pixels) {
		return pixels*Scans.MM*Scans.MM;
	}

	@Test
	public void imageCommandWritesResultsAndImages() throws Exception {
		File out = Scans.newFolder("out");
		ImagePlus imp = Scans.save(scan(), Scans.newFolder("scans"), "leaves.tif");
		int done = Scans.make(Scans.options(out, "only one results file", "bmp", "csv"), () -> new Welvavex().make("", imp, 1));

		assertEquals(1, done);
		List<String[]> rows = Scans.read(new File(out, "leaves.csv"));
		assertArrayEquals(new String[] {"leaf", "line", "area (mm2)", "perimeter (mm)", "length (mm)", "width (mm)",
				"angle (deg)", "circularity", "holes", "holes area (mm2)"}, rows.get(0));
		assertEquals(4, rows.size());
		// the scan is mirrored: the right leaf of the first line comes first
		assertEquals(mm2(100*60), Double.parseDouble(rows.get(1)[2]), 1e-3);
		// Length and width come out one pixel short of the 100 by 60 extent.
		assertEquals(99*Scans.MM, Double.parseDouble(rows.get(1)[4]), 1e-3);
		assertEquals(59*Scans.MM, Double.parseDouble(rows.get(1)[5]), 1e-3);
		assertArrayEquals(new String[] {"2", "1"}, new String[] {rows.get(2)[0], rows.get(2)[1]});
		assertEquals(mm2(120*80-30*20), Double.parseDouble(rows.get(2)[2]), 1e-3);
		assertEquals("1", rows.get(2)[8]);
		assertEquals(mm2(30*20), Double.parseDouble(rows.get(2)[9]), 1e-3);
		assertArrayEquals(new String[] {"3", "2"}, new String[] {rows.get(3)[0], rows.get(3)[1]});
		assertEquals(mm2(140*100), Double.parseDouble(rows.get(3)[2]), 1e-3);

		File marked = new File(out, "leaves.bmp");
		// The marked image is mirrored too, so x is read as 499 less the scan's x; the speck at x
		// 325 stays white.
		assertEquals(0xFFFFFF, Scans.colour(marked, 499-325, 265));
		int leaf = Scans.colour(marked, 499-50, 50);
		assertNotEquals(0xFFFFFF, leaf);
		assertNotEquals(0, leaf);
		assertTrue(new File(out, "leaves+.bmp").exists());
	}

	@Test
	public void folderCommandWritesOneResultsFilePerImage() throws Exception {
		File folder = Scans.newFolder("scans");
		File out = Scans.newFolder("out");
		ImagePlus imp = Scans.saveWithOneLeaf(scan(), folder);
		Scans.make(Scans.options(out, "one results file per image", "png", "txt"), () -> new Welvavex().make("", imp, 2));

		assertEquals(4, Scans.read(new File(out, "scans/a.txt")).size());
		List<String[]> rows = Scans.read(new File(out, "scans/b.txt"));
		assertEquals(2, rows.size());
		assertEquals(mm2(100*60), Double.parseDouble(rows.get(1)[2]), 1e-3);
		for (String image : new String[] {"a.png", "a+.png", "b.png", "b+.png"}) assertTrue(image, new File(out, "scans/" + image).exists());
	}

	@Test
	public void folderCommandWritesImageJMeasuresInOneResultsFile() throws Exception {
		File out = Scans.newFolder("out");
		ImagePlus imp = Scans.save(scan(), Scans.newFolder("scans"), "a.tif");
		// Sets ImageJ's shared measurement choice, which the use IJ measures setting answer reads;
		// its columns sit between perimeter and holes.
		Analyzer.setMeasurements(Measurements.AREA+Measurements.FERET);
		String options = Scans.options(out, "only one results file", "png", "csv").replace("default measures", "use IJ measures setting");
		Scans.make(options, () -> new Welvavex().make("", imp, 2));

		List<String[]> rows = Scans.read(new File(out, "scans.csv"));
		assertArrayEquals(new String[] {"image", "leaf", "line", "area (mm2)", "perimeter (mm)", "Area", "Feret", "FeretX", "FeretY",
				"FeretAngle", "MinFeret", "holes", "holes area (mm2)"}, rows.get(0));
		assertEquals(4, rows.size());
		assertEquals("a", rows.get(1)[0]);
		assertEquals(mm2(100*60), Double.parseDouble(rows.get(1)[5]), 1e-2);
		// The Feret diameter of the 100 by 60 leaf is its diagonal, about 116.6 pixels or 9.87 mm.
		assertEquals(Math.hypot(100, 60)*Scans.MM, Double.parseDouble(rows.get(1)[6]), 1e-2);
	}

	@Test
	public void uncalibratedImageTakesTheTypedPixelSizeForThatRunOnly() throws Exception {
		File folder = Scans.newFolder("scans");
		File out = Scans.newFolder("out");
		ByteProcessor ip = Scans.oneLeaf();
		IJ.saveAs(new ImagePlus("bmp", ip.duplicate()), "bmp", new File(folder, "plain.bmp").getPath());
		ImagePlus bmp = IJ.openImage(new File(folder, "plain.bmp").getPath());
		Scans.make(Scans.options(out, "only one results file", "png", "csv"), () -> new Welvavex().make("", bmp, 1));
		// The BMP carries no calibration, so the typed 0.1 mm per pixel gives 6000 pixels 60 mm2.
		assertEquals(6000*0.1*0.1, Double.parseDouble(Scans.read(new File(out, "plain.csv")).get(1)[2]), 1e-3);

		ImagePlus tif = Scans.save(ip, folder, "scan.tif");
		Scans.make(Scans.options(out, "only one results file", "png", "csv"), () -> new Welvavex().make("", tif, 1));
		// Run right after, the TIFF uses its own scale, not the 0.1 mm typed for the BMP.
		assertEquals(mm2(6000), Double.parseDouble(Scans.read(new File(out, "scan.csv")).get(1)[2]), 1e-3);
	}

	@Test
	public void folderCommandReadsPngAndSkipsAFileItCannotOpen() throws Exception {
		File folder = Scans.newFolder("scans");
		File out = Scans.newFolder("out");
		ImagePlus png = Scans.png(Scans.oneLeaf(), folder, "a.png");
		// b.bmp holds text, so only a.png's leaf is listed; its area is column 3 because column 0
		// names the image.
		Files.write(new File(folder, "b.bmp").toPath(), "no image".getBytes());
		Scans.make(Scans.options(out, "only one results file", "png", "csv"), () -> new Welvavex().make("", png, 2));

		List<String[]> rows = Scans.read(new File(out, "scans.csv"));
		assertEquals(2, rows.size());
		assertEquals(6000*0.1*0.1, Double.parseDouble(rows.get(1)[3]), 1e-3);
	}
}
