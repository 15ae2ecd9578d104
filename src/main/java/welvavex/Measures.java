package welvavex;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.Calibration;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import utilities.Morpho;
import utilities.Path;

/**
 * The measures of the objects (leaves) of an image, and the results file they go to. An item's
 * index in measuring order is si; its rank in reading order is i: lines from top to bottom, each
 * from left to right. Lines are numbered from 0 here and from 1 in the results file.
 */
public class Measures {
	private static final int MEASUREMENTS = Measurements.AREA+Measurements.PERIMETER+Measurements.CENTROID
			+Measurements.RECT+Measurements.ELLIPSE+Measurements.SHAPE_DESCRIPTORS;

	private String resultsfile;
	/** set for a merged results file only: each row starts with it */
	private String imageName;
	private Aids aids;
	private double scale_factor = 1.0;
	private boolean default_measures = false;

	/** one row per object, in pixels */
	private ResultsTable rt;
	/** ImageJ's own choice of measures, in mm, rows as in rt; null with the default measures */
	private ResultsTable ijrt;
	private ResultsTable holesrt;
	/** the rows of rt of the items, by si, and of the trashed objects */
	private List<Integer> items = new ArrayList<Integer>();
	private List<Integer> trashed = new ArrayList<Integer>();
	private float[] adjustedMajor;
	private float[] adjustedMinor;
	private int[] holesNumber;
	private double[] holesArea;
	/** by rank: the item's si and its line; by line: its first rank */
	private List<Integer> order = new ArrayList<Integer>();
	private List<Integer> lineOf = new ArrayList<Integer>();
	private List<Integer> lineStarters = new ArrayList<Integer>();

	public Measures() {
	}

	public Measures(String resultsfile) {
		this.resultsfile = resultsfile;
	}

	public Measures(String resultsfile, String imageName) {
		this(resultsfile);
		this.imageName = imageName;
	}

	public Measures(String resultsfile, Aids aids) {
		this(resultsfile);
		this.aids = aids;
	}

	public Measures(String resultsfile, String imageName, Aids aids) {
		this(resultsfile, imageName);
		this.aids = aids;
	}

	public void setScalefactor(double a) {scale_factor = a;}
	public double getScaleFactor() {return scale_factor;}
	public void setDefaultMeasures(boolean b) {default_measures = b;}
	public boolean isDefaultMeasurement() {return default_measures;}

	public int getItemsNumber() {return items.size();}
	public int getItem(int i) {return order.get(i);}
	public int getLineContaining(int i) {return lineOf.get(i);}
	public int getLineStarter(int line) {return lineStarters.get(line);}
	public int getItemsNumberOfLine(int line) {
		int next = line+1 < lineStarters.size() ? lineStarters.get(line+1) : order.size();
		return next-lineStarters.get(line);
	}

	public double getXCenter(int si) {return rt.getValue("X", items.get(si));}
	public double getYCenter(int si) {return rt.getValue("Y", items.get(si));}
	public int getXmin(int si) {return getBounds(rt, items.get(si))[0];}
	public int getXmax(int si) {return getBounds(rt, items.get(si))[1];}
	public int getYmin(int si) {return getBounds(rt, items.get(si))[2];}
	public int getYmax(int si) {return getBounds(rt, items.get(si))[3];}
	public double getAngle(int si) {return rt.getValue("Angle", items.get(si));}
	public void setAdjustedMajor(int si, float length) {adjustedMajor[si] = length;}
	public void setAdjustedMinor(int si, float width) {adjustedMinor[si] = width;}

	public int getTrashedNumber() {return trashed.size();}
	public double getTrashedXCenter(int t) {return rt.getValue("X", trashed.get(t));}
	public double getTrashedYCenter(int t) {return rt.getValue("Y", trashed.get(t));}
	public int getTrashedXmin(int t) {return getBounds(rt, trashed.get(t))[0];}
	public int getTrashedXmax(int t) {return getBounds(rt, trashed.get(t))[1];}
	public int getTrashedYmin(int t) {return getBounds(rt, trashed.get(t))[2];}
	public int getTrashedYmax(int t) {return getBounds(rt, trashed.get(t))[3];}

	/** Creates or overwrites the results file with its header line. */
	public void initResultsFile(String name, boolean merged, boolean defaultMeasures) {
		List<String> header = getHeader(merged);
		if (defaultMeasures) header.addAll(Arrays.asList("length (mm)", "width (mm)", "angle (deg)", "circularity"));
		else header.addAll(Arrays.asList(getIJHeadings()));
		header.addAll(Arrays.asList("holes", "holes area (mm2)"));
		write(name, Collections.singletonList(header), false);
	}

	/** Creates or overwrites the results file of the Education variant with its header line. */
	public void initEdResultsFile(String name, boolean merged) {
		write(name, Collections.singletonList(getHeader(merged)), false);
	}

	/**
	 * Measures the black objects of imp; with the default measures off, ImageJ's own choice of
	 * measures too.
	 */
	public void make(ImagePlus imp) {
		makeEd(imp);
		if (!default_measures) ijrt = analyse(imp, Morpho.getBlack(imp), Analyzer.getMeasurements(), scale_factor);
	}

	/**
	 * Measures the black objects of imp, trashes those whose centroid lies in an aid's bounds and
	 * puts the others in reading order.
	 */
	public void makeEd(ImagePlus imp) {
		rt = analyse(imp, Morpho.getBlack(imp), MEASUREMENTS, 1.0);
		for (int row=0; row<rt.size(); row++) {
			if (isInAid(rt.getValue("X", row), rt.getValue("Y", row))) trashed.add(row);
			else items.add(row);
		}
		int n = items.size();
		adjustedMajor = new float[n];
		adjustedMinor = new float[n];
		holesNumber = new int[n];
		holesArea = new double[n];
		for (int si=0; si<n; si++) {
			adjustedMajor[si] = (float) (rt.getValue("Major", items.get(si))*scale_factor);
			adjustedMinor[si] = (float) (rt.getValue("Minor", items.get(si))*scale_factor);
		}
		putInReadingOrder();
	}

	/** Measures the holes: the objects of value 255. */
	public void makeHoles(ImagePlus imp) {
		holesrt = analyse(imp, 255, Measurements.AREA+Measurements.RECT, 1.0);
	}

	/** Gives each hole to the first item whose bounds hold the hole's bounds. */
	public void mergeValues() {
		for (int h=0; h<holesrt.size(); h++) {
			int[] hole = getBounds(holesrt, h);
			for (int si=0; si<items.size(); si++) {
				int[] item = getBounds(rt, items.get(si));
				if (item[0] <= hole[0] && hole[1] <= item[1] && item[2] <= hole[2] && hole[3] <= item[3]) {
					holesNumber[si]++;
					holesArea[si] += holesrt.getValue("Area", h);
					break;
				}
			}
		}
	}

	/** Appends one row per item, in reading order. */
	public void save() {
		List<List<String>> rows = new ArrayList<List<String>>();
		String[] headings = default_measures ? null : getIJHeadings();
		for (int i=0; i<order.size(); i++) {
			int si = order.get(i);
			int row = items.get(si);
			List<String> values = getRow(i);
			if (default_measures) {
				values.add(IJ.d2s(adjustedMajor[si], 4));
				values.add(IJ.d2s(adjustedMinor[si], 4));
				values.add(IJ.d2s(rt.getValue("Angle", row), 4));
				values.add(IJ.d2s(rt.getValue("Circ.", row), 4));
			} else {
				for (String heading : headings) values.add(ijrt.getStringValue(heading, row));
			}
			values.add(""+holesNumber[si]);
			values.add(IJ.d2s(holesArea[si]*scale_factor*scale_factor, 4));
			rows.add(values);
		}
		write(resultsfile, rows, true);
	}

	/** Appends one row per item, in reading order, for the Education variant. */
	public void saveEd() {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i=0; i<order.size(); i++) rows.add(getRow(i));
		write(resultsfile, rows, true);
	}

	private List<String> getHeader(boolean merged) {
		List<String> header = new ArrayList<String>();
		if (merged) header.add("image");
		header.addAll(Arrays.asList("leaf", "line", "area (mm2)", "perimeter (mm)"));
		return header;
	}

	/** [image name], rank and line (from 1), area (mm2) and perimeter (mm) of the item of rank i. */
	private List<String> getRow(int i) {
		int row = items.get(order.get(i));
		List<String> values = new ArrayList<String>();
		if (imageName != null) values.add(imageName);
		values.add(""+(i+1));
		values.add(""+(lineOf.get(i)+1));
		values.add(IJ.d2s(rt.getValue("Area", row)*scale_factor*scale_factor, 4));
		values.add(IJ.d2s(rt.getValue("Perim.", row)*scale_factor, 4));
		return values;
	}

	/**
	 * Lines from top to bottom: an item joins the current line when its centroid's y lies within
	 * the y bounds of that line's items so far; each line from left to right.
	 */
	private void putInReadingOrder() {
		List<Integer> byY = new ArrayList<Integer>();
		for (int si=0; si<items.size(); si++) byY.add(si);
		Collections.sort(byY, (a, b) -> Double.compare(getYCenter(a), getYCenter(b)));
		List<Integer> line = null;
		int bottom = 0;
		for (int si : byY) {
			if (line == null || getYCenter(si) > bottom) {
				if (line != null) addLine(line);
				line = new ArrayList<Integer>();
			}
			line.add(si);
			bottom = line.size() == 1 ? getYmax(si) : Math.max(bottom, getYmax(si));
		}
		if (line != null) addLine(line);
	}

	private void addLine(List<Integer> line) {
		Collections.sort(line, (a, b) -> Double.compare(getXCenter(a), getXCenter(b)));
		lineStarters.add(order.size());
		for (int si : line) {
			lineOf.add(lineStarters.size()-1);
			order.add(si);
		}
	}

	/** Bounds are inclusive. */
	private boolean isInAid(double x, double y) {
		if (aids == null) return false;
		for (int a=0; a<aids.getAidsNumber(); a++) {
			if (aids.getXmin(a) <= x && x <= aids.getXmax(a) && aids.getYmin(a) <= y && y <= aids.getYmax(a)) return true;
		}
		return false;
	}

	/** xmin, xmax, ymin, ymax, inclusive, of a row measured in pixels. */
	private static int[] getBounds(ResultsTable table, int row) {
		int x = (int) table.getValue("BX", row);
		int y = (int) table.getValue("BY", row);
		return new int[] {x, x+(int) table.getValue("Width", row)-1, y, y+(int) table.getValue("Height", row)-1};
	}

	/** Measures the objects of the given value, with pixels of pixelsize mm. */
	private static ResultsTable analyse(ImagePlus imp, int value, int measurements, double pixelsize) {
		ImageProcessor ip = imp.getProcessor();
		ImagePlus mimp = new ImagePlus(imp.getTitle(), ip);
		Calibration cal = new Calibration();
		cal.pixelWidth = pixelsize;
		cal.pixelHeight = pixelsize;
		cal.setUnit("mm");
		mimp.setCalibration(cal);
		ip.setThreshold(value, value, ImageProcessor.NO_LUT_UPDATE);
		ResultsTable table = new ResultsTable();
		new ParticleAnalyzer(ParticleAnalyzer.CLEAR_WORKSHEET, measurements, table, 100, Double.POSITIVE_INFINITY, 0.0, 1.0).analyze(mimp);
		ip.resetThreshold();
		return table;
	}

	/** The columns of ImageJ's own choice of measures (Analyze>Set Measurements). */
	private static String[] getIJHeadings() {
		ResultsTable table = new ResultsTable();
		new Analyzer(new ImagePlus("", new ByteProcessor(1, 1)), Analyzer.getMeasurements(), table).measure();
		return table.getHeadings();
	}

	/** Writes the rows, separated by ";" in a .csv file and by a tab in any other. */
	private static void write(String file, List<List<String>> rows, boolean append) {
		String separator = Path.getExtension(file).equals("csv") ? ";" : "\t";
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(file, append));
			for (List<String> row : rows) {
				out.write(String.join(separator, row));
				out.newLine();
			}
			out.close();
		}
		catch (IOException e) { System.err.println("Welvavex/Measures/saveResults : not done"); }
	}
}
