/*
 * Tests Measures on drawn scans: the growth of reading-order lines from item bounds, and the
 * sharing of hole areas among items whose bounding boxes hold them, read back from a temporary
 * results file.
 */
package welvavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class MeasuresTest {

	@Test
	public void itemsJoinALineWhileTheirCentreLiesInItsBoundsSoFar() {
		ByteProcessor ip = Scans.blank(200, 200);
		Scans.rect(ip, 50, 10, 20, 50, 0);    // A, measured first, centre y 35
		Scans.rect(ip, 90, 15, 20, 81, 0);    // B, centre 55.5 in A's bounds: joins, the line grows to y 95
		Scans.rect(ip, 10, 60, 20, 40, 0);    // C, centre 80 below A, in B's bounds: joins
		Scans.rect(ip, 10, 120, 20, 20, 0);   // D, below the line
		// Only makeEd runs here, so nothing is written to this file.
		Measures measures = new Measures("unused.csv");

		measures.makeEd(new ImagePlus("", ip));

		int[] order = new int[4];
		int[] lines = new int[4];
		for (int i=0; i<4; i++) {
			order[i] = measures.getItem(i);
			lines[i] = measures.getLineContaining(i);
		}
		assertArrayEquals(new int[] {2, 0, 1, 3}, order);
		assertArrayEquals(new int[] {0, 0, 0, 1}, lines);
		assertEquals(3, measures.getItemsNumberOfLine(0));
		assertEquals(3, measures.getLineStarter(1));
		assertEquals(1, measures.getItemsNumberOfLine(1));
	}

	@Test
	public void holesGoToTheItemWhoseBoundsHoldThem() throws Exception {
		ByteProcessor ip = Scans.blank(200, 120);
		Scans.rect(ip, 10, 10, 100, 100, 0);
		Scans.rect(ip, 150, 10, 40, 60, 0);
		ByteProcessor holes = new ByteProcessor(200, 120);
		Scans.rect(holes, 30, 30, 10, 10, 255);
		Scans.rect(holes, 155, 15, 10, 12, 255);
		Scans.rect(holes, 155, 40, 20, 10, 255);
		Scans.rect(holes, 120, 80, 20, 20, 255);  // in no item's bounds
		File file = File.createTempFile("measures", ".csv");
		Measures measures = new Measures(file.getPath());
		// With the default measures, columns 8 and 9 are the hole count and hole area, after leaf,
		// line, area, perimeter, length, width, angle and circularity.
		measures.setDefaultMeasures(true);

		measures.make(new ImagePlus("", ip));
		measures.makeHoles(new ImagePlus("", holes));
		measures.mergeValues();
		measures.save();

		List<String[]> rows = Scans.read(file);
		// The right-hand item has centre y 40 and starts the line, bottom 69. The big square, at y
		// 60, joins it and ranks first by x. It holds the 10x10 hole: 100. The right item holds
		// 10*12+20*10 = 320; the hole at x 120 is outside both items' bounds.
		assertArrayEquals(new String[] {"1", "100.0000"}, new String[] {rows.get(0)[8], rows.get(0)[9]});
		assertArrayEquals(new String[] {"2", "320.0000"}, new String[] {rows.get(1)[8], rows.get(1)[9]});
	}
}
