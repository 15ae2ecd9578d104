package utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * One-dimensional k-means.
 */
public class DoubleClustering {
	private double[] values;
	private double[] centres;
	private int[] classes;

	public DoubleClustering(double[] values) {
		this.values = values;
	}

	/**
	 * Clusters the values in k classes: the centres start spread from the minimum to the maximum,
	 * and the values are classed again until none changes class.
	 */
	public void make(int k) {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (double v : values) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		centres = new double[k];
		for (int c=0; c<k; c++) centres[c] = min+c*(max-min)/(k-1);
		classes = new int[values.length];
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i=0; i<values.length; i++) {
				int best = 0;
				for (int c=1; c<k; c++) {
					if (Math.abs(values[i]-centres[c]) < Math.abs(values[i]-centres[best])) best = c;
				}
				if (best != classes[i]) {
					classes[i] = best;
					changed = true;
				}
			}
			for (int c=0; c<k; c++) {
				double sum = 0;
				int n = 0;
				for (int i=0; i<values.length; i++) {
					if (classes[i] == c) {
						sum += values[i];
						n++;
					}
				}
				if (n > 0) centres[c] = sum/n;
			}
		}
	}

	/** The class with the lowest centre. */
	public DoubleSet getLowerCluster() {
		int lower = 0;
		for (int c=1; c<centres.length; c++) {
			if (centres[c] < centres[lower]) lower = c;
		}
		List<Integer> members = new ArrayList<Integer>();
		for (int i=0; i<values.length; i++) {
			if (classes[i] == lower) members.add(i);
		}
		return new DoubleSet(DoubleSet.extractFrom(values, members));
	}
}
