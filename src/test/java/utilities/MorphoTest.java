/*
 * Tests Morpho's clean-up on a drawn binary image with small and large objects and holes, and
 * checks that suppress stays within one side of a one-pixel diagonal line.
 */
package utilities;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;

import org.junit.Test;

public class MorphoTest {

	/**
	 * Resets the ROI after filling so the next rectangle is not clipped to this one.
	 */
	static void rect(ImageProcessor ip, int x, int y, int width, int height, int value) {
		ip.setColor(value);
		ip.setRoi(x, y, width, height);
		ip.fill();
		ip.resetRoi();
	}

	@Test
	public void cleanUpRemovesSmallObjectsAndFillsSmallHoles() {
		ByteProcessor ip = new ByteProcessor(100, 100);
		rect(ip, 0, 0, 100, 100, 255);
		rect(ip, 10, 10, 50, 50, 0);
		rect(ip, 20, 20, 5, 5, 255);   // small hole
		rect(ip, 40, 40, 8, 8, 255);   // hole
		rect(ip, 80, 10, 5, 5, 0);     // small object
		rect(ip, 70, 70, 6, 6, 0);     // two small squares, one object across their corners
		rect(ip, 76, 76, 6, 6, 0);
		rect(ip, 0, 70, 20, 30, 0);
		rect(ip, 0, 80, 6, 6, 255);    // notch open on the border: no hole
		// Objects are 0 on a normal LUT. The 25-pixel object and the 25-pixel hole fall below 40
		// and 30, the 64-pixel hole stays, and the two 36-pixel squares join diagonally into one
		// 72-pixel object.
		Morpho morpho = new Morpho(new ImagePlus("", ip), 40, 30);

		ImageProcessor holes = morpho.cleanUpAndCopyHoles();

		assertEquals(0, ip.get(22, 22));
		assertEquals(255, ip.get(82, 12));
		assertEquals(0, ip.get(72, 72));
		assertEquals(0, ip.get(80, 80));
		assertEquals(255, ip.get(2, 82));
		assertEquals(255, ip.get(44, 44));
		assertEquals(255, holes.get(44, 44));
		// Mean times pixel count equals 64*255, so only the 8x8 hole reaches the holes image.
		assertEquals(8*8*255, holes.getStatistics().mean*100*100, 1e-6);
		// Row 70 meets the border rectangle at x=0 before the joined squares at x=70, hence that
		// order of seeds.
		assertEquals(Arrays.asList(10*100+10, 70*100+0, 70*100+70), morpho.getComponentsSeed());
	}

	@Test
	public void suppressStopsAtAOnePixelLine() {
		ByteProcessor ip = new ByteProcessor(30, 30);
		rect(ip, 0, 0, 30, 30, 255);
		ip.setColor(0);
		// Above the anti-diagonal x+y=29, no 4-connected step crosses it, although a diagonal step
		// would.
		ip.drawLine(0, 29, 29, 0);

		new Morpho(new ImagePlus("", ip), 255).suppress(2, 2);

		assertEquals(0, ip.get(10, 10));
		assertEquals(255, ip.get(27, 27));
		assertEquals(255, ip.get(20, 10));
	}
}
