/*
 * Draws two leaves with petioles, a disk and a small petioled leaf, and measures the scan once
 * with petioles merged and once deleted. Deleting must take about a petiole's area off each large
 * leaf and leave the disk and small leaf, in rows 1 and 2, as they were.
 */
package welvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.process.ByteProcessor;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class PetioleTest {

	static List<String[]> measure(File scan, String petiole) throws Exception {
		File out = Scans.newFolder("out");
		// Lowers the least leaf area to 5 mm2 so the disk and small leaf are listed too, and sets
		// the petiole answer to merge or delete.
		String options = Scans.options(out, "only one results file", "png", "csv").replace("about=merge", "about=" + petiole).replace("morpho=10", "morpho=5");
		Scans.make(options, () -> new Welvavex().make("", IJ.openImage(scan.getPath()), 1));
		return Scans.read(new File(out, "p.csv"));
	}

	@Test
	public void deleteCutsThePetioleOffEachLeaf() throws Exception {
		File folder = Scans.newFolder("scans");
		ByteProcessor ip = Scans.blank(600, 400);
		Scans.oval(ip, 50, 40, 90, 220);
		Scans.rect(ip, 92, 255, 6, 70, 60);
		Scans.oval(ip, 230, 60, 110, 200);
		Scans.rect(ip, 282, 255, 7, 90, 60);
		Scans.oval(ip, 420, 120, 41, 41);  // a small disk: no pair of tips
		Scans.oval(ip, 520, 150, 26, 38);  // a small leaf: its median line is too short to profile
		Scans.rect(ip, 531, 186, 4, 18, 60);
		Scans.save(ip, folder, "p.tif");
		File scan = new File(folder, "p.tif");

		List<String[]> merged = measure(scan, "merge");
		List<String[]> deleted = measure(scan, "delete");

		assertEquals(5, deleted.size());
		double[] petioles = {7*90, 6*70};
		for (int i=0; i<2; i++) {
			// Row 3 holds the leaf with the 7 by 90 petiole, row 4 the 6 by 70 one; e.g. 630
			// pixels are about 4.52 mm2, so the cut must lie between 3.61 and 9.03 mm2.
			double cut = Double.parseDouble(merged.get(i+3)[2])-Double.parseDouble(deleted.get(i+3)[2]);
			assertTrue("leaf " + (i+3) + " lost " + cut, cut > 0.8*petioles[i]*Scans.MM*Scans.MM && cut < 2*petioles[i]*Scans.MM*Scans.MM);
		}
		assertEquals(merged.get(1)[2], deleted.get(1)[2]);
		assertEquals(merged.get(2)[2], deleted.get(2)[2]);
	}
}
