/*
 * Finds the black particles of a binary image and keeps their ImageJ shape measurements in
 * parallel arrays indexed by particle. The make method thresholds on the black value and runs
 * ParticleAnalyzer into a fresh ResultsTable. setValues then copies the table's columns into the
 * arrays, and print echoes them to standard output. The getters are valid only after make, and
 * only for indices below getAidsNumber().
 */
package welvavex;

import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ImageProcessor;
import utilities.Morpho;

public class Aids {
	private int naids;
	private double scale_factor = 1.0;
	
	private int[] area;
	private int[] rect_xmin;
	private int[] rect_ymin;
	private int[] rect_height;
	private int[] rect_width;
	private float[] ellipse_major;
	private float[] ellipse_minor;
	private float[] ellipse_angle;
	private float[] circularity;
	
	public Aids() {
		super();
		this.naids = 0;
	}
	
	public int getAidsNumber() {return naids;}
	public float getAngle(int i) {return ellipse_angle[i];}
	public int getArea(int i) {return area[i];}
	public float getCircularity(int i) {return circularity[i];}
	public int getHeight(int i) {return rect_height[i];}
	public float getMajor(int i) {return ellipse_major[i];}
	public float getMinor(int i) {return ellipse_minor[i];}
	public double getScaleFactor() {return scale_factor;}
	public int getXmin(int i) {return rect_xmin[i];}
	/**
	 * The bounding box is inclusive, so xmin 10 with width 5 gives xmax 14.
	 */
	public int getXmax(int i) {return rect_xmin[i]+rect_width[i]-1;}
	public int getYmin(int i) {return rect_ymin[i];}
	public int getYmax(int i) {return rect_ymin[i]+rect_height[i]-1;}
	private int getWidth(int i) {return rect_width[i];}
	
	/**
	 * Pads single digits to two characters, so 7 becomes "07" and 12 stays "12".
	 */
	private String intToString(int i) {
		String istr;
		if (i<10) istr = "0"+i;
		else istr = ""+i;
		return istr;
	}
	
		public void make(ImagePlus imp) {
		int options = ParticleAnalyzer.CLEAR_WORKSHEET;
		int measurements = ij.measure.Measurements.AREA+ij.measure.Measurements.ELLIPSE+ij.measure.Measurements.CIRCULARITY+ij.measure.Measurements.RECT;
		ResultsTable rt = new ResultsTable();
		// The aids are the black pixels, whatever ImageJ's "Black background" setting.
		int black = Morpho.getBlack(imp);
		// Setting both threshold bounds to the black value means only pixels of exactly that value
		// form particles.
		imp.getProcessor().setThreshold(black, black, ImageProcessor.NO_LUT_UPDATE);
		// Particles smaller than 100 are dropped, there is no upper size limit, and any
		// circularity from 0 to 1 is accepted.
		ParticleAnalyzer analyser = new ParticleAnalyzer(options,measurements,rt,100,Double.POSITIVE_INFINITY,0.0,1.0);
		analyser.analyze(imp);
		setValues(rt);
		print();
	}
		
	private void print() {
		System.out.println("Aids found");
		for(int n=0; n<getAidsNumber(); n++) {
			System.out.println("   >>>  area : "+getArea(n)+"   major : "+getMajor(n)+"   minor : "+getMinor(n)+"   circ. : "+getCircularity(n));
		}
	}
		
	private void setValues(ResultsTable rt) {
		// The count is reset before the checks, so a null or empty table leaves zero aids. Arrays
		// from an earlier call are kept but are not reached through the count.
		naids = 0;
		if (rt==null) return;
		if (rt.getCounter()<=0) return;
				
		naids = rt.getCounter();
		area = new int[naids];
		rect_xmin = new int[naids];
		rect_ymin = new int[naids];
		rect_height = new int[naids];
		rect_width = new int[naids]; 
		ellipse_major = new float[naids];
		ellipse_minor = new float[naids];
		circularity = new float[naids];
		ellipse_angle = new float[naids];
		for (int i=0; i<naids; i++) {
			// Measurements are truncated toward zero by the casts, so an area of 123.9 is stored
			// as 123.
			rect_xmin[i] = (int) rt.getValue("BX",i);
			rect_ymin[i] = (int) rt.getValue("BY",i);
			rect_height[i] = (int) rt.getValue("Height",i);
			rect_width[i] = (int) rt.getValue("Width",i);
			area[i] = (int)rt.getValue("Area",i);
			ellipse_major[i] = (float) rt.getValue("Major",i);
		    ellipse_minor[i] = (float) rt.getValue("Minor",i);
		    circularity[i] = (float) rt.getValue("Circ.",i);
		    ellipse_angle[i] = (float) rt.getValue("Angle",i);
		}
	}
	
		
	/**
	 * Changes only the count and does not resize the arrays, so the new count must not exceed the
	 * length of the last allocation.
	 */
	public void setAidsNumber(int n) {naids = n;}
	public void setScalefactor(double a) {scale_factor = a;}
}
