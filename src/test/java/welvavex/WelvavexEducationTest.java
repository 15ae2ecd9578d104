/*
 * Checks the education variant's simple measures. A single image run writes results named after
 * the image, with leaf, line, area and perimeter, plus a marked image pair. A folder run writes
 * one file named after the folder, with an image column first. The pixel size typed for an
 * uncalibrated PNG does not carry over to a calibrated TIFF.
 */
package welvavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class WelvavexEducationTest {

	/**
	 * Three rectangular leaves, two in the upper line and one in the lower.
	 */
	static ByteProcessor scan() {
		ByteProcessor ip = Scans.blank(400, 300);
		Scans.rect(ip, 20, 20, 100, 60, 60);
		Scans.rect(ip, 200, 30, 80, 80, 60);
		Scans.rect(ip, 100, 180, 120, 70, 60);
		return ip;
	}

	@Test
	public void imageCommandWritesSimpleMeasures() throws Exception {
		File out = Scans.newFolder("out");
		ImagePlus imp = Scans.save(scan(), Scans.newFolder("scans"), "leaves.tif");

		Scans.make(Scans.options(out, "only one results file", "bmp", "txt"), () -> new WelvavexEducation().make("", imp, 1));

		// Header plus three leaves; row 1 is the 80 by 80 square, the rightmost leaf of the first
		// line.
		List<String[]> rows = Scans.read(new File(out, "leaves.txt"));
		assertArrayEquals(new String[] {"leaf", "line", "area (mm2)", "perimeter (mm)"}, rows.get(0));
		assertEquals(4, rows.size());
		assertArrayEquals(new String[] {"1", "1"}, new String[] {rows.get(1)[0], rows.get(1)[1]});
		assertEquals(80*80*Scans.MM*Scans.MM, Double.parseDouble(rows.get(1)[2]), 1e-3);
		assertArrayEquals(new String[] {"3", "2"}, new String[] {rows.get(3)[0], rows.get(3)[1]});
		assertTrue(new File(out, "leaves.bmp").exists());
		assertTrue(new File(out, "leaves+.bmp").exists());
	}

	@Test
	public void folderCommandWritesOneMergedResultsFile() throws Exception {
		File folder = Scans.newFolder("scans");
		File out = Scans.newFolder("out");
		ImagePlus imp = Scans.saveWithOneLeaf(scan(), folder);

		// Mode 2 runs on the folder of a.tif, which also holds b.tif with one leaf.
		Scans.make(Scans.options(out, "only one results file", "png", "csv"), () -> new WelvavexEducation().make("", imp, 2));

		List<String[]> rows = Scans.read(new File(out, "scans.csv"));
		assertArrayEquals(new String[] {"image", "leaf", "line", "area (mm2)", "perimeter (mm)"}, rows.get(0));
		assertEquals(5, rows.size());
		assertArrayEquals(new String[] {"a", "a", "a", "b"}, new String[] {rows.get(1)[0], rows.get(2)[0], rows.get(3)[0], rows.get(4)[0]});
		assertTrue(new File(out, "scans/b+.png").exists());
	}

	@Test
	public void aCalibratedImageAfterAnUncalibratedPngTakesItsOwnScale() throws Exception {
		File folder = Scans.newFolder("scans");
		File out = Scans.newFolder("out");
		ImagePlus png = Scans.png(Scans.oneLeaf(), folder, "plain.png");
		Scans.make(Scans.options(out, "only one results file", "png", "csv"), () -> new WelvavexEducation().make("", png, 1));
		// The PNG has no calibration, so the typed 0.1 mm per pixel applies: 6000 pixels give 60
		// mm2.
		assertEquals(6000*0.1*0.1, Double.parseDouble(Scans.read(new File(out, "plain.csv")).get(1)[2]), 1e-3);

		ImagePlus tif = Scans.save(Scans.oneLeaf(), folder, "scan.tif");
		Scans.make(Scans.options(out, "only one results file", "png", "csv"), () -> new WelvavexEducation().make("", tif, 1));
		// The TIFF's own 300 dpi scale wins: 6000 pixels give about 43.01 mm2.
		assertEquals(6000*Scans.MM*Scans.MM, Double.parseDouble(Scans.read(new File(out, "scan.csv")).get(1)[2]), 1e-3);
	}
}
