package utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PetioleRulesTest {

	@Test
	public void chamferDistanceCountsThreeStraightAndFourDiagonal() {
		boolean[][] tab = new boolean[7][7];
		tab[3][3] = true;

		double[][] d = new ChamferDistance().compute(tab, 7, 7);

		assertEquals(0, d[3][3], 1e-9);
		assertEquals(1, d[4][3], 1e-9);
		assertEquals(4.0/3, d[2][4], 1e-9);
		assertEquals(2, d[3][1], 1e-9);
		assertEquals(4, d[0][0], 1e-9);
		assertEquals(11.0/3, d[5][6], 1e-9);
	}

	@Test
	public void clusteringIteratesUntilNoValueChangesClass() {
		// 5.5 is nearer the top at first, and joins the lower class once its centre has moved up
		DoubleClustering clusters = new DoubleClustering(new double[] {0, 4, 4, 4, 4, 4, 4, 4, 4, 5.5, 10});

		clusters.make(2);

		assertEquals(5.5, clusters.getLowerCluster().getMaxValue(), 1e-9);
	}
}
