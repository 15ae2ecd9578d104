/*
 * Wraps an array to give its maximum, and offers static helpers on arrays. They select indexes by
 * threshold or sign, gather the values at those indexes in list order, average, find the first
 * maximum and write the values to a text file.
 */
package utilities;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of values, and static helpers on arrays of values.
 */
public class DoubleSet {
	private double[] values;

	public DoubleSet(double[] values) {
		this.values = values;
	}

	public double getMaxValue() {
		// An empty array gives negative infinity.
		double max = Double.NEGATIVE_INFINITY;
		for (double v : values) max = Math.max(max, v);
		return max;
	}

	public static double getAverage(double[] values) {
		double sum = 0;
		for (double v : values) sum += v;
		// An empty array gives 0/0, that is NaN.
		return sum/values.length;
	}

	public static List<Integer> getIndexesOfValuesInferiorOrEqualTo(double[] values, double threshold) {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i=0; i<values.length; i++) {
			if (values[i] <= threshold) indexes.add(i);
		}
		return indexes;
	}

	/** The indexes of the values >= 0. */
	public static List<Integer> getIndexesOfPositiveValues(double[] values) {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i=0; i<values.length; i++) {
			// Zero counts here, and -0.0 passes the test too.
			if (values[i] >= 0) indexes.add(i);
		}
		return indexes;
	}

	public static double[] extractFrom(double[] values, List<Integer> indexes) {
		double[] extract = new double[indexes.size()];
		// Every index must lie within values, or the read throws; a repeated index copies its
		// value twice.
		for (int i=0; i<extract.length; i++) extract[i] = values[indexes.get(i)];
		return extract;
	}

	/** The index of the first maximum. */
	public static int getIndexOfMaximum(double[] values) {
		int index = 0;
		for (int i=1; i<values.length; i++) {
			// Strict comparison keeps the earliest index on ties; an empty array returns 0.
			if (values[i] > values[index]) index = i;
		}
		return index;
	}

	/** Writes one line "i ; value ; " per value. */
	public static void save(double[] values, String fname) {
		try {
			// The false flag overwrites any existing file rather than appending.
			BufferedWriter out = new BufferedWriter(new FileWriter(fname, false));
			for (int i=0; i<values.length; i++) {
				out.write(i + " ; " + values[i] + " ; ");
				out.newLine();
			}
			out.close();
		}
		catch (IOException e) { System.err.println("utilities/DoubleSet/save : not done"); }
	}
}
