/*
 * Checks that marks drawn on an aids image in the scans' folder leave items out. A folder run
 * drops the matching mark in each scan and lists no rows for aids.tif. Aids are found at each
 * image's own scale, an aid keeps its angle, and an item is trashed when its centre lies on an
 * aid's bound.
 */
package welvavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class WelvavexWithAidsTest {

	@Test
	public void folderCommandLeavesOutWhatTheAidsImageMarks() throws Exception {
		File folder = Scans.newFolder("scans");
		File out = Scans.newFolder("out");
		ByteProcessor a = Scans.blank(400, 300);
		Scans.rect(a, 20, 20, 100, 60, 60);
		Scans.rect(a, 200, 20, 120, 70, 60);
		// A dark 60 by 40 mark where aids.tif marks; about 17.2 mm2, it would pass as a leaf but
		// is left out.
		Scans.rect(a, 300, 200, 60, 40, 20);
		ImagePlus imp = Scans.save(a, folder, "a.tif");
		ByteProcessor b = Scans.blank(400, 300);
		Scans.rect(b, 40, 120, 90, 90, 60);
		Scans.rect(b, 300, 200, 60, 40, 20);
		Scans.save(b, folder, "b.tif");
		ByteProcessor aids = Scans.blank(400, 300);
		Scans.rect(aids, 300, 200, 60, 40, 20);
		Scans.save(aids, folder, "aids.tif");

		Scans.make(Scans.options(out, "only one results file", "png", "csv"), () -> new WelvavexWithAids().make("", imp, 2));

		List<String[]> rows = Scans.read(new File(out, "scans.csv"));
		assertEquals(4, rows.size());
		assertArrayEquals(new String[] {"a", "a", "b"}, new String[] {rows.get(1)[0], rows.get(2)[0], rows.get(3)[0]});
		assertEquals(90*90*Scans.MM*Scans.MM, Double.parseDouble(rows.get(3)[3]), 1e-3);
		File marked = new File(out, "scans/b.png");
		// Mirrored x: the mark at x 330 reads white, the leaf at x 80 is coloured.
		assertEquals(0xFFFFFF, Scans.colour(marked, 399-330, 220));
		assertNotEquals(0xFFFFFF, Scans.colour(marked, 399-80, 160));
	}

	@Test
	public void aidsAreFoundAtTheScaleOfTheImageAfterAnUncalibratedOne() throws Exception {
		File out = Scans.newFolder("out");
		ImagePlus png = Scans.png(Scans.oneLeaf(), Scans.newFolder("plain"), "plain.png");
		String options = Scans.options(out, "only one results file", "png", "csv");
		Scans.make(options.replace("input=0.1", "input=0.02"), () -> new WelvavexWithAids().make("", png, 1));
		assertEquals(1, Scans.read(new File(out, "plain.csv")).size());  // the PNG is read; its leaf of 2.4 mm2 is too small

		// at 300 dpi the mark of 60 by 40 pixels (17 mm2) is an aid; at 0.02 mm per pixel it would be under 10 mm2
		File folder = Scans.newFolder("scans");
		ByteProcessor a = Scans.oneLeaf();
		// An 80 by 60 leaf under the aid; only the 100 by 60 leaf is listed, so this one is left
		// out.
		Scans.rect(a, 180, 100, 80, 60, 60);
		ImagePlus imp = Scans.save(a, folder, "a.tif");
		ByteProcessor aids = Scans.blank(300, 200);
		Scans.rect(aids, 190, 110, 60, 40, 20);
		Scans.save(aids, folder, "aids.tif");
		// Back to 0.1 mm typed, but the TIFF's 300 dpi calibration sets the scale.
		Scans.make(options, () -> new WelvavexWithAids().make("", imp, 1));

		List<String[]> rows = Scans.read(new File(out, "a.csv"));
		assertEquals(2, rows.size());
		assertEquals(6000*Scans.MM*Scans.MM, Double.parseDouble(rows.get(1)[2]), 1e-3);
	}

	@Test
	public void aidsKeepTheAngleOfEachAid() {
		ByteProcessor ip = Scans.blank(200, 100);
		Scans.rect(ip, 60, 10, 21, 61, 0);
		Aids aids = new Aids();
		aids.make(new ImagePlus("aids", ip));
		// The aid is 61 pixels tall and 21 wide, so its angle is 90 degrees.
		assertEquals(90, aids.getAngle(0), 1e-3);
	}

	static Aids aidEndingAt(int xmax) {
		ByteProcessor ip = Scans.blank(200, 100);
		// The aid spans x 60 to xmax inclusive and y 30 to 50, which holds the item's centre row
		// 40.
		Scans.rect(ip, 60, 30, xmax-60+1, 21, 0);
		Aids aids = new Aids();
		aids.make(new ImagePlus("aids", ip));
		return aids;
	}

	@Test
	public void anItemIsTrashedWhenItsCentreLiesOnAnAidsBound() {
		ByteProcessor ip = Scans.blank(200, 100);
		Scans.rect(ip, 100, 20, 40, 40, 0);  // centre (120, 40)

		Measures onBound = new Measures("unused.csv", aidEndingAt(120));
		onBound.makeEd(new ImagePlus("", ip));
		// Ending at 119, the aid stops one pixel short of the centre x 120, so the item is kept.
		Measures beside = new Measures("unused.csv", aidEndingAt(119));
		beside.makeEd(new ImagePlus("", ip));

		assertEquals(0, onBound.getItemsNumber());
		// Bounds are inclusive pixels: 100 to 139 across the 40 pixel item, 20 to 59 down.
		assertArrayEquals(new int[] {1, 100, 139, 20, 59}, new int[] {onBound.getTrashedNumber(), onBound.getTrashedXmin(0),
				onBound.getTrashedXmax(0), onBound.getTrashedYmin(0), onBound.getTrashedYmax(0)});
		assertEquals(1, beside.getItemsNumber());
		assertEquals(0, beside.getTrashedNumber());
	}
}
