/*
 * Produces RGB copies of a thresholded image in which chosen black regions are flood-filled.
 * eraseAids paints the trashed items of a Measures object white. drawMarkers gives each item a
 * colour that depends on its line, and for default measurements it also recomputes the item's
 * major and minor lengths from the painted pixels. A seed pixel comes from an item's centre, or
 * from the largest black component inside its bounding box when the centre is not black. adrList
 * is a breadth-first queue shared by both fills, and the bestComponent fields carry the chosen
 * seed back to the callers.
 */
package welvavex;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;

import utilities.Axis2;

public class OutputFiles {

	private ImagePlus imp;
	private Measures measures;
	private int width;
	private int height;
	private List<Integer> adrList = new ArrayList<Integer>(); // list of addresses
	private int background = 255;
	/**
	 * Black pixel value as returned by get on a processor converted to RGB, with the alpha byte
	 * set.
	 */
	private int thresholding = 0xFF000000;
	
	int bestComponent_size;
	int bestComponent_x;
	int bestComponent_y;
	
	public OutputFiles(ImagePlus imp, Measures measures) {
		this.imp = imp;
		this.measures = measures;
		
		height = imp.getHeight();
		width = imp.getWidth();
	}
	
	private int getB(int i) {
		int b = 0;
		int line = measures.getLineContaining(i);
		int nmax = measures.getItemsNumberOfLine(line);
		int row = i-measures.getLineStarter(line);
		
		line = line%6;
		switch(line) {
			case 0: case 1: case 3: 
			  if (nmax>1) b = row*150/(nmax-1); else b = 0;
			  break;
		  	case 2: case 4: case 5:
		  	  b = 255;
		  	  break;
		  	default: b = 128;
		}
		return b;
	}
	
	private int getR(int i) {
		int r = 0;
		int line = measures.getLineContaining(i);
		int nmax = measures.getItemsNumberOfLine(line);
		int row = i-measures.getLineStarter(line);
		
		line = line%6;
		switch(line) {
			case 0:  case 3: case 4:  
			  r = 255;
			  break;
			case 1: case 2: case 5:
			  if (nmax>1) r = row*150/(nmax-1); else r = 0;
			  break;
		  	default: r = 128;
		}
		return r;
	}
	
	private int getG(int i) {
		int g = 0;
		int line = measures.getLineContaining(i);
		int nmax = measures.getItemsNumberOfLine(line);
		int row = i-measures.getLineStarter(line);
		
		line = line%6;
		switch(line) {
			case 0: case 2: case 4: 
			  if (nmax>1) g = row*150/(nmax-1); else g = 0;
			  break;
		  	case 1: case 3: case 5:
		  	  g = 255;
		  	  break;
		  	default: g = 128;
		}
		return g;
	}
		
	
	public ImagePlus eraseAids() {
		ImageProcessor ip = imp.getProcessor().convertToRGB();
		int nitems = measures.getTrashedNumber();
		int x, y, v; 
		// This colour has no alpha byte, so painted pixels never equal thresholding and are not
		// filled again.
		int color = 0x00FFFFFF;
		
		for(int i=0; i<nitems; i++) {
			x = (int) measures.getTrashedXCenter(i);
			y = (int) measures.getTrashedYCenter(i);
			v = ip.get(x, y);
			
			if (v != thresholding) {
				findBestComponentIn(ip, measures.getTrashedXmin(i), measures.getTrashedXmax(i), measures.getTrashedYmin(i), measures.getTrashedYmax(i));
				x = bestComponent_x;
				y = bestComponent_y;
				v = ip.get(x, y);
			}
			if (v == thresholding) {
				makeConnectedComponentFrom(ip, color, x, y);
			}	
		}	
		return new ImagePlus("output",ip);
	}
	
	
	public ImagePlus drawMarkers() {
		ImageProcessor ip = imp.getProcessor().convertToRGB();
		int nitems = measures.getItemsNumber();
		int si, color, r, g, b, cc;   
		int x, y, v; 
		
		cc = 0;
		
		for(int i=0; i<nitems; i++) {
			si = measures.getItem(i);
			
			r = getR(i);
			g = getG(i);
			b = getB(i);
			
			// The packed colour has no alpha bits and so always differs from thresholding, which
			// keeps the flood fill from re-enqueuing pixels it has already painted.
			color = (r<<16)+(g<<8)+b;
			
			x = (int) measures.getXCenter(si);
			y = (int) measures.getYCenter(si);
			v = ip.get(x, y);
			
			if (v != thresholding) {
				findBestComponentIn(ip, measures.getXmin(si), measures.getXmax(si), measures.getYmin(si), measures.getYmax(si));
				x = bestComponent_x;
				y = bestComponent_y;
				v = ip.get(x, y);
			}
			if (v == thresholding) {
				makeConnectedComponentFrom(ip, color, x, y);
				if (measures.isDefaultMeasurement()) {adjustMajor(ip, si, color); 	adjustMinor(ip, si, color);}
			}
		}	
		return new ImagePlus("output",ip);
	}
	
	
	
	/**
	 * A four-connected breadth-first fill over the whole image. Each pixel is painted when it is
	 * queued, and this marking prevents duplicates, so color must differ from thresholding.
	 * Addresses are y*width+x: with width 100, address 305 decodes to x 5 and y 3.
	 */
	private void makeConnectedComponentFrom(ImageProcessor ip, int color, int gx, int gy) {
		int x = gx;
		int y = gy;
		int radr;
		int n, v;
		
		adrList.clear();
		adrList.add(new Integer(y*width+x));
		ip.set(x, y, color);
		
		for(n=0; n<adrList.size(); n++) {
			radr = adrList.get(n);
			y = radr/width;
			x = radr%width;
			
			// (x-1, y)
			if (x>0) {
				v = ip.get(x-1, y);
				if (v == thresholding) {adrList.add(new Integer(y*width+x-1)); ip.set(x-1, y, color);} 
			}
               
			// (x+1, y)
			if (x<width-1){
			v = ip.get(x+1, y);
			if (v == thresholding) {adrList.add(new Integer(y*width+x+1)); ip.set(x+1, y, color);} 
			}
			
			// (x, y-1)
			if (y>0) {
				v = ip.get(x, y-1);
				if (v == thresholding) {adrList.add(new Integer((y-1)*width+x)); ip.set(x, y-1, color);} 
			}
			
			// (x, y+1)
			if (y<height-1){
			v = ip.get(x, y+1);
			if (v == thresholding) {adrList.add(new Integer((y+1)*width+x)); ip.set(x, y+1, color);} 
			}
		}
	}
	
	/**
	 * Same fill, limited to the box. It marks pixels with the sentinel 999999 so that the caller's
	 * scan skips pixels already counted. When it returns, adrList.size() is the component's pixel
	 * count.
	 */
	private void findBestComponentFrom(ImageProcessor ip, int xmin, int xmax, int ymin, int ymax, int gx, int gy) {
		int x = gx;
		int y = gy;
		int radr;
		int n, v;
		
		adrList.clear();
		adrList.add(new Integer(y*width+x));
		ip.set(x, y, 999999);
		
		for(n=0; n<adrList.size(); n++) {
			radr = adrList.get(n);
			y = radr/width;
			x = radr%width;
			
			// (x-1, y)
			if (x>xmin) {
				v = ip.get(x-1, y);
				if (v == thresholding) {adrList.add(new Integer(y*width+x-1)); ip.set(x-1, y, 999999);} 
			}
               
			// (x+1, y)
			if (x<xmax){
			v = ip.get(x+1, y);
			if (v == thresholding) {adrList.add(new Integer(y*width+x+1)); ip.set(x+1, y, 999999);} 
			}
			
			// (x, y-1)
			if (y>ymin) {
				v = ip.get(x, y-1);
				if (v == thresholding) {adrList.add(new Integer((y-1)*width+x)); ip.set(x, y-1, 999999);} 
			}
			
			// (x, y+1)
			if (y<ymax){
			v = ip.get(x, y+1);
			if (v == thresholding) {adrList.add(new Integer((y+1)*width+x)); ip.set(x, y+1, 999999);} 
			}
		}
	}
	
	/**
	 * Tries every unvisited black pixel in the box as a seed and keeps the seed of the largest
	 * component. Example: components of 30 and 50 pixels give the seed of the 50. If the box holds
	 * no black pixel, the box centre is kept and the caller's recheck of v skips the item.
	 */
	private void findBestComponentIn(ImageProcessor ip, int xmin, int xmax, int ymin, int ymax) {
		int x, y,v;
		
		bestComponent_size = 0;
		bestComponent_x = (xmax+xmin)/2;
		bestComponent_y = (ymax+ymin)/2;
		
		for(y=ymin; y<=ymax; y++) {
			for (x=xmin; x<=xmax; x++) {
				v = ip.get(x,y);
				if (v == thresholding) {
					findBestComponentFrom(ip, xmin, xmax, ymin, ymax, x, y);
					if (adrList.size()>bestComponent_size) {
						bestComponent_size = adrList.size();
						bestComponent_x = x;
						bestComponent_y = y;
					}
				}
			}
		}
		
		// Restores the sentinel pixels to black so that the later real fill can find them.
		for(y=ymin; y<=ymax; y++) {
			for (x=xmin; x<=xmax; x++) {
				if (ip.get(x,y)==999999) ip.set(x, y, thresholding);
			}
		}
	}
	
	
	/**
	 * Projects every pixel of the item's colour in its box onto the major axis through the scaled
	 * centre. The spread between the extreme projections becomes the adjusted major, for example
	 * -12.5 to 13.0 gives 25.5.
	 */
	private void adjustMajor(ImageProcessor ip, int i, int color) {
		Axis2 ax = new Axis2();
		double sf = measures.getScaleFactor();
		double xo = sf*measures.getXCenter(i);
		double yo = sf*measures.getYCenter(i);
		ax.setOrigin(xo, yo);
		// The angle is negated because ImageJ measures ellipse angles counter-clockwise while
		// image y points down.
		double radians = -3.14159265*measures.getAngle(i)/180;
		ax.setVector(Math.cos(radians), Math.sin(radians));
		int xmin = measures.getXmin(i);
		int xmax = measures.getXmax(i);
		int ymin = measures.getYmin(i);
		int ymax = measures.getYmax(i);
		double projection, l_min = Double.MAX_VALUE, l_max = -Double.MAX_VALUE;
		int x, y, v;
		
		for(y=ymin; y<=ymax; y++) {
			for (x=xmin; x<=xmax; x++) {
				
				v = ip.get(x,y);
				if (v==color) {
					projection = ax.getSimpleProjectionOf(sf*x, sf*y);
					if (l_min>projection) {l_min = projection;}
					if (l_max<projection) {l_max = projection;}
				}
			}
		}
		
		measures.setAdjustedMajor(i,(float) (l_max-l_min));
	}
	
	private void adjustMinor(ImageProcessor ip, int i, int color) {
		Axis2 ax = new Axis2();
		double sf = measures.getScaleFactor();
		double xo = sf*measures.getXCenter(i);
		double yo = sf*measures.getYCenter(i);
		ax.setOrigin(xo, yo);
		double radians = -3.14159265*measures.getAngle(i)/180;
		// (-sin, cos) is the major direction turned by 90 degrees, so the same spread is measured
		// across the item instead of along it.
		ax.setVector(-Math.sin(radians), Math.cos(radians));
		int xmin = measures.getXmin(i);
		int xmax = measures.getXmax(i);
		int ymin = measures.getYmin(i);
		int ymax = measures.getYmax(i);
		double projection, l_min = Double.MAX_VALUE, l_max = -Double.MAX_VALUE;
		int x, y, v;
		
		for(y=ymin; y<=ymax; y++) {
			for (x=xmin; x<=xmax; x++) {
				
				v = ip.get(x,y);
				if (v==color) {
					projection = ax.getSimpleProjectionOf(sf*x, sf*y);
					if (l_min>projection) {l_min = projection;}
					if (l_max<projection) {l_max = projection;}
				}
			}
		}
		
		measures.setAdjustedMinor(i,(float) (l_max-l_min));
	}
}
