package welvavex;

import gui.StatusBar;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utilities.ChamferDistance;
import utilities.DiscreteDisk;
import utilities.DoubleClustering;
import utilities.DoubleSet;
import utilities.Morpho;
import utilities.Saverx;

import utilitiesIJ.BinaryProcessorCalculator;

/**
 * A leaf object.
 * 
 */
public class Leaf {
	
	/** input leaf processor */
	private ImageProcessor inputLeafIp;
	
	/** output leaf processor */
	private ImageProcessor outputLeafIp;
	
	/** display flag */
	private boolean display;
	
	// bounding rectangles of an object
	/** x min coordinate */
	private int xmin;
	/** x max coordinate */
	private int xmax;
	/** y min coordinate */
	private int ymin;
	/** y max coordinate */
	private int ymax;
	
	/** border size around the surface */
    private int borderSize = 10;
	
	/** number of pixels of the object */
	private int  size;
	
	/** x coordinate of the object barycenter */
	private double xcenter;
	
	/** y coordinate of the object barycenter */
	private double ycenter;

	/** adresses of the connected component */
	private List<Integer> adrList = new ArrayList<Integer>();
	
	/** background pixel value */
	static int backgroundPixel = 0;
	/** segmented pixel value */
	static int segmentedPixel = 255;
	/** outline pixel value */
	static int outlinePixel = 100;
	/**
	 * medianPixel differs from skeletonPixel and extremityPixel, so pixels already walked by
	 * getMedianLine are never taken again by getNext.
	 */
	static int skeletonPixel = 150;
	static int extremityPixel = 250;
	static int medianPixel = 255;
	
	// working variables 
	int xCorner, yCorner; 	// ex for a discontinuity at a corner
	/**
	 * These coordinates are written by getNeighbors and read right after by the no-argument
	 * isIncidentTo tests in cleanSkeleton. A value of -1 means no such neighbour.
	 */
	int xVertex, yVertex; 	// ex for a double junction in the skeleton
	int xPrevious, yPrevious; // ex for a discontinuity that disconnecting the skeleton
	int xBest, yBest; 		// ex for iterative displacement
	List<Integer> adrNeighbors = new ArrayList<Integer>();

	/**
	 * Constructor.
	 */
	public Leaf() {
		
	}

	/**
	 * Constructor from an image processor.
	 * 
	 * @param ip image processor 
	 * @param adr starting point adress
	 */
	public Leaf(ImageProcessor ip, int adr) {
		display = false;
		// getComponent also sets xmin, xmax, ymin, ymax, size and the barycenter, which copyInto
		// needs later.
		inputLeafIp = getComponent(ip, adr);
		inputLeafIp.invertLut();
		outputLeafIp = inputLeafIp.duplicate();
	}
	
	/**
	 * Constructor from an image processor.
	 * 
	 * @param ip image processor 
	 * @param adr starting point adress
	 * @param display display flag
	 */
	public Leaf(ImageProcessor ip, int adr, boolean display) {
		this.display = display;
		inputLeafIp = getComponent(ip, adr);
		inputLeafIp.invertLut();
		outputLeafIp = inputLeafIp.duplicate();
	}
	
	/**
	 * Constructor from an image.
	 * 
	 * @param imp image 
	 * @param adr starting point adress
	 */
	public Leaf(ImagePlus imp, int adr) {
		display = false;
		inputLeafIp = getComponent(imp.getProcessor(), adr);
		inputLeafIp.invertLut();
		outputLeafIp = inputLeafIp.duplicate();
	}
	
	/**
	 * Constructor from an image.
	 * 
	 * @param imp image 
	 * @param adr starting point adress
	 * @param display display flag
	 */
	public Leaf(ImagePlus imp, int adr, boolean display) {
		this.display = display;
		inputLeafIp = getComponent(imp.getProcessor(), adr);
		inputLeafIp.invertLut();
		outputLeafIp = inputLeafIp.duplicate();
	}
	
	/**
	 * Set to background, in the given image, the object pixels removed by the analysis.
	 * 
	 * @param imp image to modify
	 */
	public void copyInto(ImagePlus imp) {
		// Both leaf processors are shifted by borderSize from the bounding box. A pixel is cleared
		// in imp only where it was object in the input and is background in the output; all other
		// pixels keep their value.
		ImageProcessor ip = imp.getProcessor();
		int width = xmax - xmin + 1;
		int height = ymax - ymin + 1;
		for (int x=0; x<width; x++) {
			for (int y=0; y<height; y++) {
				if (outputLeafIp.get(x+borderSize, y+borderSize) == backgroundPixel) {
					if (inputLeafIp.get(x+borderSize, y+borderSize) == segmentedPixel) {
						ip.set(x+xmin, y+ymin, backgroundPixel);
					}
				}
			}
		}
	}
	
	/**
	 * Get the connected component in the image that contains the point of given address.
	 * 
	 * @param ip image processor
	 * @param adr address of the starting point
	 */
	private void getConnectedComponent(ImageProcessor ip, int adr) {
		// Breadth-first flood fill with 4-connectivity, using adrList as the queue. An address is
		// y*width+x; for example, width 100 and adr 250 give x 50, y 2. Pixels are set to 128 as
		// soon as they are queued, so none is added twice; this writes into ip.
		int width = ip.getWidth();
		int height = ip.getHeight();
		
        adrList.clear();
        adrList.add(new Integer(adr));
        int y = adr/width;
        int x = adr%width;
        // The seed is marked whatever its value; only its neighbours must equal segmentedPixel.
        ip.set(x, y, 128);
        xcenter = 0;
        ycenter = 0;
        xmin = width;
        ymin = height;
        xmax = 0;
        ymax = 0;
        
        // The list grows inside the loop, and the loop ends when no new pixel has been added.
        for (int n = 0; n < adrList.size(); n++) {
        	int radr = adrList.get(n).intValue();
        	y = radr/width;
        	x = radr%width;
        	
            xcenter += x;
            ycenter += y;
            
            if (x < xmin) {
            	xmin = x;
            }
            if (y < ymin) {
            	ymin = y;
            }
            if (x > xmax) {
            	xmax = x;
            }
            if (y > ymax) {
            	ymax = y;
            }
            
            if (x>0) {
                int v = ip.get(x-1, y);
                if (v == segmentedPixel) {
                    adrList.add(new Integer(y*width+x-1));
                    ip.set(x-1, y, 128);
                }
            }
            if (x<width-1) {
                int v = ip.get(x+1, y);
                if (v == segmentedPixel) {
                    adrList.add(new Integer(y*width+x+1));
                    ip.set(x+1, y, 128);
                }
            }
            if (y>0) {
                int v = ip.get(x, y-1);
                if (v == segmentedPixel) {
                    adrList.add(new Integer((y-1)*width+x));
                    ip.set(x, y-1, 128);
                }
            }
            if (y<height-1) {
                int v = ip.get(x, y+1);
                if (v == segmentedPixel) {
                    adrList.add(new Integer((y+1)*width+x));
                    ip.set(x, y+1, 128);
                }    
            }
        }
        
        size = adrList.size();
        
        if (adrList.size() > 0) {
            xcenter /= size;
            ycenter /= size;
        }
   }
	
	/**
	 * Return a component as a ByteProcessor from an image previously labelled.
	 * 
	 * @param ip input image processor
	 * @param adr address of the starting point
	 * @return the resulting image processor 
	 */
	private ImageProcessor getComponent(ImageProcessor ip, int adr) {
	    
		xmin = ip.getWidth();
		ymin = ip.getHeight();
		xmax = 0;
		ymax = 0;
		
		// The fill marks pixels with 128, so it runs on a copy and leaves the caller's image
		// unchanged.
		ImageProcessor dip = ip.duplicate();
		 
        
        getConnectedComponent(dip, adr);
        
        // create the processed image
        // and feed it with corresponding pixels
		int width = xmax-xmin+1+2*borderSize;
		int height = ymax-ymin+1+2*borderSize;
		ByteProcessor lip = new ByteProcessor(width, height);
		for (int x=0; x<width; x++) {
			for (int y=0; y<height; y++) {
				lip.set(x, y, backgroundPixel);
			}
		}
		for (int x=xmin; x<=xmax; x++) {
			for (int y=ymin; y<=ymax; y++) {
				// Only pixels marked 128 by the fill belong to this component; other objects
				// inside the same bounding box are left out.
				if (dip.get(x, y) == 128) {
					lip.set(x-xmin+borderSize, y-ymin+borderSize, segmentedPixel);
				}
			}
		}
		
		return lip;
	}
	
	/**
	 * Return the object internal processor
	 * 
	 * @return the image processor
	 */
	public ImageProcessor getProcessor() {
		return inputLeafIp;
	}
	
	/**
	 * Analyse the image componentto decide whether it is or not a leaf, and obtains specific information. 
	 *
	 */
	public void analyse() {
		
        // Works on a copy; outputLeafIp is replaced at the end by the processor of objectImp.
        ByteProcessor bip = (ByteProcessor)outputLeafIp.duplicate();
		
		Saverx.saveInLog("   bytes conversion...");
		StatusBar.showStatus("bytes conversion");
		
		// Image object outlined
		ByteProcessor outlineIp = (ByteProcessor)bip.duplicate();
		outlineIp.outline();
		
		ByteProcessor objectIp = BinaryProcessorCalculator.subtractFirstFromSecond(outlineIp, bip);
		objectIp.dilate();
        
		outlineIp = (ByteProcessor) objectIp.duplicate();
		// The outline is recomputed from objectIp so that outline, skeleton and distance map all
		// refer to the same mask.
		outlineIp.outline();
		
		// objectImp wraps objectIp, so the line drawn by cut lands in the processor that becomes
		// outputLeafIp.
		ImagePlus objectImp = new ImagePlus("object", objectIp);

		// object skeletonization
		ByteProcessor skeletonIp = (ByteProcessor)objectIp.duplicate();
		skeletonIp.skeletonize();

		// clean the extremities of the skeleton
		ImageProcessor cleanedSkeletonIp = cleanSkeleton(skeletonIp, true);
		
		// merge leaf, outline and skeleton for analysis
		ImageProcessor mergeIp = mergeAndBinarise(objectIp, outlineIp, cleanedSkeletonIp);
		
		// create the input map for distance evaluation
		//
		ByteProcessor mapIp = (ByteProcessor)objectIp.duplicate();
		// After inversion, getValues gives true outside the object and false inside.
		mapIp.invert();
		boolean[][] tab = getValues(mapIp);
		
		double[][] tabd = new ChamferDistance().compute(tab, mapIp.getWidth(), mapIp.getHeight());
		
		// if the skeleton has two tips, suppress the leaf tip
		if (haveTips(mergeIp)) {
			List<Integer> widthList = getMedianLine(mergeIp);
			
			// get the corresponding width and angle profiles
			//
			// width is the most easier to obtain
			double[] widths = getWidths(tabd, widthList, bip.getWidth());
			
			// mask for filtering along the values
			int maskRadius = 30;
			// Each profile entry uses a window of 2*30+1 = 61 samples, and the first and last 30
			// entries are -1. A shorter median line gives no profile to cut at: the leaf stays whole.
			if (widthList.size() < 2*maskRadius+1) {outputLeafIp = objectImp.getProcessor(); return;}
			double[] Mangles = getAngles(widths, maskRadius, true);
			double[] Vangles = getAngles(widths, maskRadius, false);
			double[] Lamplitudes = getAmplitudes(widths, maskRadius, true);
			double[] Ramplitudes = getAmplitudes(widths, maskRadius, false);
                	double[] positions = getPositions(widthList.size());
			
			saveWidths(widths, Mangles, Vangles, Lamplitudes, Ramplitudes, "widths.csv");
			
			// select values with positive left amplitudes
			DoubleSet.save(Lamplitudes, "leftamplitude1.csv");
			// Keeping positive left amplitudes also drops the -1 entries at both ends. positions
			// keeps each entry's index on the median line through every filter.
			List<Integer> indexes = DoubleSet.getIndexesOfPositiveValues(Lamplitudes);
			Lamplitudes = DoubleSet.extractFrom(Lamplitudes, indexes);
			DoubleSet.save(Lamplitudes, "leftamplitude2.csv");
			// widths, Vangles and positions are filtered with the same indexes so they stay
			// aligned.
			widths = DoubleSet.extractFrom(widths, indexes);
			Vangles = DoubleSet.extractFrom(Vangles, indexes);
			positions = DoubleSet.extractFrom(positions, indexes);
			
			// select values with left amplitude below or equal to the average
			double ave = DoubleSet.getAverage(Lamplitudes);
			indexes = DoubleSet.getIndexesOfValuesInferiorOrEqualTo(Lamplitudes, ave);
			widths = DoubleSet.extractFrom(widths, indexes);
			Vangles = DoubleSet.extractFrom(Vangles, indexes);
			positions = DoubleSet.extractFrom(positions, indexes);
			
			// select by clustering in two classes and taking lowest one
			DoubleClustering clusters = new DoubleClustering(widths);
			clusters.make(2);
			double threshold = clusters.getLowerCluster().getMaxValue();
			indexes = DoubleSet.getIndexesOfValuesInferiorOrEqualTo(widths, threshold);
			Vangles = DoubleSet.extractFrom(Vangles, indexes);
			positions = DoubleSet.extractFrom(positions, indexes);
					
			// select maximal angle
			int index = DoubleSet.getIndexOfMaximum(Vangles);
			// The index in the filtered arrays is mapped back to its position on the median line.
			index = (int)positions[index];
			
			// suppression
			cut(objectIp, outlineIp, widthList, index);
			int width = objectIp.getWidth();
			Morpho morpho = new Morpho(objectImp, segmentedPixel);
			// The seed is the median point halfway between the first extremity and the cut; for
			// example, a cut at 80 gives median point 40.
			morpho.suppress(widthList.get(index/2)%width, widthList.get(index/2)/width);
		}
		
		// set the resulting processor
		outputLeafIp = objectImp.getProcessor();
	}

	/**
	 * Merge the object, its outline and its skeleton within a single image processor, the 
	 * skeleton ends being extended up to the outline and marked as extremities. 
	 *  
	 * @param leaf leaf binary mask image processor
	 * @param outline outline binary mask image processor
	 * @param skeleton skeleton binary mask image processor
	 * @return the image processor corresponding to the 3 merged masks
	 */
	private ImageProcessor mergeAndBinarise(ImageProcessor leaf, ImageProcessor outline, ImageProcessor skeleton) {

		// Output values: 0 background, 100 outline, 150 skeleton, 250 extended tip.
		int width, height;
		int val, vip;
		height = outline.getHeight();
		width = outline.getWidth();
		
		ImageProcessor ip = new ByteProcessor(width, height);
		for (int w=0; w<width; w++) {
			for (int h=0; h<height; h++) {
				ip.set(w, h, backgroundPixel);
			}
		}
		for (int h=0; h<height; h++) {
			for (int w=0; w<width; w++) {
				val = outline.get(w, h);
				if (val == segmentedPixel) {
					vip = ip.get(w, h);
					ip.set(w, h, vip+outlinePixel);
				}
			}
		}
		
		List<Integer> adrList = new ArrayList<Integer>();
		
		// Skeleton pixels outside the object or on the outline are removed from the skeleton
		// passed in, so every remaining skeleton pixel lies strictly inside the outline.
		for (int h=0; h<height; h++) {
			for (int w=0; w<width; w++) {
				val = skeleton.get(w, h);
				if (val == segmentedPixel) {
					if ((leaf.get(w, h) == backgroundPixel) || (outline.get(w, h) == segmentedPixel)) {
						skeleton.set(w, h, backgroundPixel);
					}
				}
			}
		}
		
		for (int h=0; h<height; h++) {
			for (int w=0; w<width; w++) {
				val = skeleton.get(w, h);
				if (val == segmentedPixel) {
					// A pixel with a single 8-neighbour on the skeleton is an endpoint.
					if (getDegree(skeleton, segmentedPixel, w, h) == 1) {
						adrList.add(new Integer(h*width+w));
					}
					vip = ip.get(w, h);
					ip.set(w, h, vip+skeletonPixel);
				}
			}
		}
		
		int y, x, n, e, radr;
		// From each skeleton endpoint, the Freeman path found by extendSkeleton is replayed again
		// and again from the endpoint. The walk stops on the first outline pixel or the first
		// pixel outside the object, and that pixel becomes extremityPixel.
		for (n=0; n<adrList.size(); n++) {
			radr = adrList.get(n).intValue();
			y = radr/width;
			x = radr%width;

			List<Integer> extension = extendSkeleton(outline, skeleton, x, y);
			if (extension.size() > 0) {
				boolean stop = false;
				int ne = extension.size();
				// repeat the displacements until the outline or the background is reached
				while (! stop) {
					// Setting e = ne leaves the for loop, and stop also ends the while loop.
					for (e=0; e<ne && ! stop; e++) {
						int freemancode = extension.get(e).intValue();
						switch (freemancode) {
						case 0: x++; break;
						case 1: x++; y++; break;
						case 2: y++; break;
						case 3: x--; y++; break;
						case 4: x--; break;
						case 5: x--; y--; break;
						case 6: y--; break;
						case 7: x++; y--; break;
						}
											
						if (leaf.get(x, y) == segmentedPixel) {
							if (outline.get(x, y) == segmentedPixel) {
								ip.set(x, y, extremityPixel);
								e = ne;
								stop = true;
							} else {
								ip.set(x, y, skeletonPixel);
							}
						} else {
							// Leaving the object marks the reached background pixel as an
							// extremity as well, so a tip is set even where the walk slips between
							// outline pixels.
							ip.set(x, y, extremityPixel);
							e = ne;
							stop = true;
						}
					}
				}
			}
		}
		
		return ip;
	}
	
	/**
	 * Convert a binary mask image processor into a boolean table.
	 * 
	 * @param ip binary mask image processor
	 * @return the resulting boolean table
	 */
	private boolean[][] getValues(ImageProcessor ip) {
		int width, height;
		height = ip.getHeight();
		width = ip.getWidth();
		boolean[][] tab = new boolean[ip.getWidth()][ip.getHeight()];
		for (int h=0; h<height; h++) {
			for (int w=0; w<width; w++) {
				if (ip.get(w, h) == backgroundPixel) {
					tab[w][h] = false;
				} else {
					tab[w][h] = true;
				}
			}
		}
		return tab;
	}

	/**
	 * Build an image processor from a 2D double table.
	 * 
	 * @param tab input 2D double table
	 * @param width width of the resulting image processor
	 * @param height height of the resulting image processor
	 * @return the resulting image processor
	 */
	private ImageProcessor setValues(double[][] tab, int width, int height) {
		ImageProcessor ip = new FloatProcessor(width, height);		
		for (int w=0; w<width; w++) {
			for (int h=0; h<height; h++) {
				ip.setf(w, h, (float)tab[w][h]);
			}
		}
		return ip;
	}
	
	/**
	 * Get the number of neighboring pixels in the image processor.
	 * 
	 * @param ip input image processor 
	 * @param value neighbor pixel value
	 * @param x point x coordinate
	 * @param y point y coordinate
	 * @return the neighbor's number
	 */
	private int getDegree(ImageProcessor ip, int value, int x, int y) {
		int width, height;
		width = ip.getWidth();
		height = ip.getHeight();
		
		int degree = 0;
		if (x == 0) {
			if (y == 0) {
				if (ip.get(x+1, y) == value) {degree++;}
				if (ip.get(x, y+1) == value) {degree++;}
				if (ip.get(x+1, y+1) == value) {degree++;}
			} else {
				if (y == height-1) {
					if (ip.get(x+1, y) == value) {degree++;}
					if (ip.get(x, y-1) == value) {degree++;}
					if (ip.get(x+1, y-1) == value) {degree++;}
				} else {
					if (ip.get(x+1, y) == value) {degree++;}
					if (ip.get(x, y-1) == value) {degree++;}
					if (ip.get(x+1, y-1) == value) {degree++;}
					if (ip.get(x, y+1) == value) {degree++;}
					if (ip.get(x+1, y+1) == value) {degree++;}
				}
			}
		} else {
			if (x == width-1) {
				if (y == 0) {
					if (ip.get(x-1, y) == value) {degree++;}
					if (ip.get(x, y+1) == value) {degree++;}
					if (ip.get(x-1, y+1) == value) {degree++;}
				} else {
					if (y == height-1) {
						if (ip.get(x-1, y) == value) {degree++;}
						if (ip.get(x, y-1) == value) {degree++;}
						if (ip.get(x-1, y-1) == value) {degree++;}
					} else {
						if (ip.get(x-1, y) == value) {degree++;}
						if (ip.get(x, y-1) == value) {degree++;}
						if (ip.get(x-1, y-1) == value) {degree++;}
						if (ip.get(x, y+1) == value) {degree++;}
						if (ip.get(x-1, y+1) == value) {degree++;}
					}
				}
			} else {
				if (y == 0) {
					if (ip.get(x-1, y) == value) {degree++;}
					if (ip.get(x+1, y) == value) {degree++;}
					if (ip.get(x-1, y+1) == value) {degree++;}
					if (ip.get(x, y+1) == value) {degree++;}
					if (ip.get(x+1, y+1) == value) {degree++;}
				} else {
					if (y == height-1) {
						if (ip.get(x-1, y) == value) {degree++;}
						if (ip.get(x+1, y) == value) {degree++;}
						if (ip.get(x-1, y-1) == value) {degree++;}
						if (ip.get(x, y-1) == value) {degree++;}
						if (ip.get(x+1, y-1) == value) {degree++;}
					} else {
						if (ip.get(x-1, y+1) == value) {degree++;}
						if (ip.get(x, y+1) == value) {degree++;}
						if (ip.get(x+1, y+1) == value) {degree++;}
						if (ip.get(x-1, y) == value) {degree++;}
						if (ip.get(x+1, y) == value) {degree++;}
						if (ip.get(x-1, y-1) == value) {degree++;}
						if (ip.get(x, y-1) == value) {degree++;}
						if (ip.get(x+1, y-1) == value) {degree++;}
					}
				}
			}
		}
		return degree;
	}
		
	/**
	 * Get the address of the next pixel for obtaining the middle line of the skeleton.
	 * 
	 * @param ip input image processor
	 * @param x x coordinate of the current point
	 * @param y y coordinate of the current point
	 * @return the address of the next pixel, negative if it is an extremity
	 */
	private int getNext(ImageProcessor ip, int x, int y) {
		// The first neighbour in the order below that is a skeleton or extremity pixel is taken.
		// The sign of the result tells its kind: negative for an extremity. When no neighbour
		// matches, 0 is returned.
		int adr = 0;
		int width = ip.getWidth();
		int val;

		// 4-connected neighbors are tested first, then the diagonal ones
		//
		val = ip.get(x-1, y);
		if ((val == extremityPixel) || (val == skeletonPixel)) { 
			adr = y*width+x-1; 
		} else {
			val = ip.get(x+1, y);
			if ((val == extremityPixel) || (val == skeletonPixel)) { 
				adr = y*width+x+1; 
			} else {
				val = ip.get(x, y-1);
				if ((val == extremityPixel) || (val == skeletonPixel)) { 
					adr = (y-1)*width+x; 
				} else {
					val = ip.get(x, y+1);
					if ((val == extremityPixel) || (val == skeletonPixel)) { 
						adr = (y+1)*width+x; 
					} else {
						val = ip.get(x-1, y-1);
						if ((val == extremityPixel) || (val == skeletonPixel)) { 
							adr = (y-1)*width+x-1; 
						} else {
							val = ip.get(x-1, y+1);
							if ((val == extremityPixel) || (val == skeletonPixel)) { 
								adr = (y+1)*width+x-1; 
							} else {
								val = ip.get(x+1, y-1);
								if ((val == extremityPixel) || (val == skeletonPixel)) { 
									adr = (y-1)*width+x+1; 
								} else {
									val = ip.get(x+1, y+1);
									if ((val == extremityPixel) || (val == skeletonPixel)) { 
										adr = (y+1)*width+x+1;
									}
								}
							}
						}
					}
				}
			}
		}
		
		// val still holds the matched neighbour's value, because each else-branch reads a new
		// value only when the previous one did not match.
		if (val == extremityPixel) {
			adr = -adr;
		}
		return adr;
	}
	
	/**
	 * Propagate a distance along the skeleton from its first pixel and record the degree of 
	 * each point and the extremities. Optionally, the extremities are then cleaned so that 
	 * only one element remains for the median line.
	 * 
	 * @param ip input image processor
	 * @param clean clean the distance map with a post processing for the extremities to 
	 * 		obtain only one element as median line
	 * @return the distance map if clean is false, else the cleaned skeleton 
	 */
	private ImageProcessor cleanSkeleton(ImageProcessor ip, boolean clean) {
		// Breadth-first propagation over the 8-connected skeleton, starting from its first pixel
		// in raster order. distIp gets the step count (-1 means unreached). degreeIp gets the
		// number of neighbours that are new or already at the current front's distance. extList
		// gets the points whose 3x3 pattern isExtremity accepts.
		int height = ip.getHeight();
		int width = ip.getWidth();
		
		// search for an initial point in the input image pixels
		int x = 0;
		int y = 0;
		int val;
		for (int h=0; h<height; h++) {
			for (int w=0; w<width; w++) {
				val = ip.get(w, h);
				if (val == segmentedPixel) {
					x = w;
					y = h;
					// Setting w and h to their limits ends both loops. If no skeleton pixel
					// exists, the start stays at (0, 0).
					w = width;
					h = height;
				}
			}
		}
		
		// create the float distance map and the degree image
		ImageProcessor distIp = new FloatProcessor(width, height);
		ImageProcessor degreeIp = new ByteProcessor(width, height);
		for (int w=0; w<width; w++) {
			for (int h=0; h<height; h++) {
				distIp.setf(w, h, -1.0f);
				degreeIp.setf(w, h, 0.0f);
			}
		}
		
		// initialisation
		List<Integer> adrList = new ArrayList<Integer>();
		List<Integer> newAdrList = new ArrayList<Integer>();
		List<Integer> extList = new ArrayList<Integer>();
		
		distIp.setf(x, y, 0.0f);
		adrList.add(y*width+x);

		boolean not_empty = true;
		float dist = 1.0f, previousdist;
		int nNeighbor = 0;
		// advancing by iterative propagation
		while (not_empty) {
			previousdist = dist-1;
			for (int n=0; n<adrList.size(); n++) {
				int adr = adrList.get(n);
				y = adr/width;
				x = adr%width;
				nNeighbor = 0;
				int nbhx, nbhy;
				
				nbhx = x-1;
				nbhy = y-1;
				if (ip.get(nbhx, nbhy) == segmentedPixel) {
					float nbhdist = distIp.getf(nbhx, nbhy);
					if (nbhdist < 0) {
						distIp.setf(nbhx, nbhy, dist);
						newAdrList.add(nbhy*width+nbhx);
						nNeighbor++;
					} else if (nbhdist == dist) {
						nNeighbor++;
					}
				}
				
				nbhx = x-1;
				nbhy = y;
				if (ip.get(nbhx, nbhy) == segmentedPixel) {
					float nbhdist = distIp.getf(nbhx, nbhy);
					if (nbhdist < 0) {
						distIp.setf(nbhx, nbhy, dist);
						newAdrList.add(nbhy*width+nbhx);
						nNeighbor++;
					} else if (nbhdist == dist) {
						nNeighbor++;
					}
				}
				
				nbhx = x-1;
				nbhy = y+1;
				if (ip.get(nbhx, nbhy) == segmentedPixel) {
					float nbhdist = distIp.getf(nbhx, nbhy);
					if (nbhdist < 0) {
						distIp.setf(nbhx, nbhy, dist);
						newAdrList.add(nbhy*width+nbhx);
						nNeighbor++;
					} else if (nbhdist == dist) {
						nNeighbor++;
					}
				}
				
				nbhx = x;
				nbhy = y-1;
				if (ip.get(nbhx, nbhy) == segmentedPixel) {
					float nbhdist = distIp.getf(nbhx, nbhy);
					if (nbhdist < 0) {
						distIp.setf(nbhx, nbhy, dist);
						newAdrList.add(nbhy*width+nbhx);
						nNeighbor++;
					} else if (nbhdist == dist) {
						nNeighbor++;
					}
				}
				
				nbhx = x;
				nbhy = y+1;
				if (ip.get(nbhx, nbhy) == segmentedPixel) {
					float nbhdist = distIp.getf(nbhx, nbhy);
					if (nbhdist < 0) {
						distIp.setf(nbhx, nbhy, dist);
						newAdrList.add(nbhy*width+nbhx);
						nNeighbor++;
					} else if (nbhdist == dist) {
						nNeighbor++;
					}
				}
				
				nbhx = x+1;
				nbhy = y-1;
				if (ip.get(nbhx, nbhy) == segmentedPixel) {
					float nbhdist = distIp.getf(nbhx, nbhy);
					if (nbhdist < 0) {
						distIp.setf(nbhx, nbhy, dist);
						newAdrList.add(nbhy*width+nbhx);
						nNeighbor++;
					} else if (nbhdist == dist) {
						nNeighbor++;
					}
				}
				
				nbhx = x+1;
				nbhy = y;
				if (ip.get(nbhx, nbhy) == segmentedPixel) {
					float nbhdist = distIp.getf(nbhx, nbhy);
					if (nbhdist < 0) {
						distIp.setf(nbhx, nbhy, dist);
						newAdrList.add(nbhy*width+nbhx);
						nNeighbor++;
					} else if (nbhdist == dist) {
						nNeighbor++;
					}
				}
				
				nbhx = x+1;
				nbhy = y+1;
				if (ip.get(nbhx, nbhy) == segmentedPixel) {
					float nbhdist = distIp.getf(nbhx, nbhy);
					if (nbhdist < 0) {
						distIp.setf(nbhx, nbhy, dist);
						newAdrList.add(nbhy*width+nbhx);
						nNeighbor++;
					} else if (nbhdist == dist) {
						nNeighbor++;
					}
				}
				degreeIp.set(x, y, nNeighbor);
				
				// The test runs while the front is being processed, so it sees the next-front
				// pixels set so far but not those set later by other points of this front.
				if (isExtremity(distIp, x, y)) {
					extList.add(y*width+x);
				}
			}

			dist++;
			
			int nnewList = newAdrList.size();
			if (nnewList > 0) {
				adrList.clear();
				for (int n=0; n<nnewList; n++) {
					adrList.add(newAdrList.get(n));
				}
				newAdrList.clear();
			} else {
				// empty candidates list
				not_empty = false;
			}
		}
		
		if (clean == false) {
			return distIp;
		}
		
		// Cleaning works on a copy of the skeleton. distIp and degreeIp are updated in step so
		// later tests see each removed pixel.
		ImageProcessor cip = ip.duplicate();
		
		// post processing in order to obtain only one point for the median line at the extremities
		// opening at distance one = corner
		// opening at distance two = vertex
		int nExtList = extList.size()-1;
		int n, xx, yy, adr;
		boolean structure = true;
		for (n=1; n<nExtList; n++) {
			adr = extList.get(n);
			yy = adr/width;
			xx = adr%width;
			structure = true;
			// Each pass removes the current pixel or moves (xx, yy) to a neighbour, walking inward
			// from the tip until a test ends the loop.
			while (structure) {
				x = xx;
				y = yy;
				// classify the neighbors (vertex, corner, previous point)
				getNeighbors(distIp, degreeIp, x, y);
				
				if (isIncidentToVertex()) {
					// single point 
					if (getNeighborsNumber(distIp, x, y) == 1) {
						distIp.setf(x, y, -1.0f);
						cip.setf(x, y, 0.0f);
						degreeIp.set(xVertex, yVertex, degreeIp.get(xVertex, yVertex)-1);
						xx = xVertex;
						yy = yVertex;
						if (isExtremity(distIp, xx, yy) == false) {
							structure = false;
						}
					} else {
						// corner
						if (isIncidentToCorner()) {
							// A corner with more than two neighbours is kept, and the walk moves
							// on to the corner point.
							if (getNeighborsNumber(distIp, x, y) > 2) {
								xx = xCorner;
								yy = yCorner;
							} else {
								distIp.setf(x, y, -1.0f);
								cip.setf(x, y, 0.0f);
								degreeIp.set(xVertex, yVertex, degreeIp.get(xVertex, yVertex)-1);
								xx = xCorner;
								yy = yCorner;
							}
						} else {
							// vertex
							if (getNeighborsNumber(distIp, x, y) == 2) {
								distIp.setf(x, y, -1.0f);
								cip.setf(x, y, 0.0f);
								degreeIp.set(xVertex, yVertex, degreeIp.get(xVertex, yVertex)-1);
								structure = false;
							} else {
								distIp.setf(x, y, -1.0f);
								cip.setf(x, y, 0.0f);
								degreeIp.set(xVertex, yVertex, degreeIp.get(xVertex, yVertex)-1);
								xx = xVertex;
								yy = yVertex;
								if (isExtremity(distIp, xx, yy) == false) {
									structure = false;
								}
							}
						}
					}
				} else {
					// With no vertex neighbour, only a single previous point lets the walk
					// continue. Any other case ends the cleaning of this tip.
					if (isIncidentToSinglePoint()) {
						distIp.setf(x, y, -1.0f);
						cip.setf(x, y, 0.0f);
						xx = xPrevious;
						yy = yPrevious;
					} else {
						structure = false;
					}
				}
			}
		}
				
		return cip;
	}
	
	/**
	 * Test if the binary mask image has two tips.
	 * 
	 * @param ip binary mask image processor
	 * @return true if the image has two tips, false else
	 */
	private boolean haveTips(ImageProcessor ip) {
		// Counts pixels equal to extremityPixel; mergeAndBinarise writes that value only at
		// extended tips.
		int height = ip.getHeight();
		int width = ip.getWidth();
		int val;
		int cpt = 0;
		for (int h=0; h<height; h++) {
			for (int w=0; w<width; w++) {
				val = ip.get(w, h);
				if (val == extremityPixel) {cpt++;}
			}
		}
		if (cpt == 2) {return true;} else {return false;}
	}

	/**
	 * Return true if xVertex diff of -1
	 * @return true or false
	 */
	private boolean isIncidentToVertex() {
		if (xVertex == -1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Check if the point (x, y) is incident to a double point in the skeleton degree image.
	 * 
	 * @param distIp the distance map input image processor
	 * @param degreeIp the degree input image processor
	 * @param x x coordinate of the current point
	 * @param y y coordinate of the current point
	 * @return true if the point is incident to a double junction
	 */
	private boolean isIncidentToVertex(ImageProcessor distIp, ImageProcessor degreeIp, int x, int y) {
		xVertex = -1;
		yVertex = -1;
		// A vertex must be exactly one step closer to the start than (x, y).
		float dist = distIp.getf(x, y)-1;
		int nx = x-1;
		int ny = y;
		if ((degreeIp.get(nx, ny) > 1) && (distIp.getf(nx, ny) == dist)) {
			xVertex = nx;
			yVertex = ny;
			return true;
		}
		nx = x;
		ny = y-1;
		if ((degreeIp.get(nx, ny) > 1) && (distIp.getf(nx, ny) == dist)) {
			xVertex = nx;
			yVertex = ny;
			return true;
		}
		nx = x;
		ny = y+1;
		if ((degreeIp.get(nx, ny) > 1) && (distIp.getf(nx, ny) == dist)) {
			xVertex = nx;
			yVertex = ny;
			return true;
		}
		nx = x+1;
		ny = y;
		if ((degreeIp.get(nx, ny) > 1) && (distIp.getf(nx, ny) == dist)) {
			xVertex = nx;
			yVertex = ny;
			return true;
		}
		nx = x-1;
		ny = y-1;
		if ((degreeIp.get(nx, ny) > 1) && (distIp.getf(nx, ny) == dist)) {
			xVertex = nx;
			yVertex = ny;
			return true;
		}
		nx = x-1;
		ny = y+1;
		if ((degreeIp.get(nx, ny) > 1) && (distIp.getf(nx, ny) == dist)) {
			xVertex = nx;
			yVertex = ny;
			return true;
		}
		nx = x+1;
		ny = y-1;
		if ((degreeIp.get(nx, ny) > 1) && (distIp.getf(nx, ny) == dist)) {
			xVertex = nx;
			yVertex = ny;
			return true;
		}
		nx = x+1;
		ny = y+1;
		if ((degreeIp.get(nx, ny) > 1) && (distIp.getf(nx, ny) == dist)) {
			xVertex = nx;
			yVertex = ny;
			return true;
		}
		return false;
	}
	
	/**
	 * Evaluate if the segment achieves an end of the leaf midrib or of a secondary nervures.
	 * 
	 * @param distIp input image processor
	 * @param x x coordinate of the current point
	 * @param y y coordinate of the current point
	 * @return true if the segment is an extremity
	 */
	private boolean isExtremity(ImageProcessor distIp, int x, int y) {
		// vs encodes the 3x3 neighbourhood column by column: each decimal digit is the number of
		// reached pixels (distance >= 0) in one column, left to right. hs does the same row by
		// row, top to bottom. The centre pixel counts too.
		int xx, yy, i, j, a;
		
		int vs = 0;
		xx = x-1;
		for (i=0; i<3; i++) {
			yy = y-1;
			a = 0;
			for (j=0; j<3; j++) {
				if (distIp.getf(xx, yy) >= 0) {
					a++;
				} 
				yy++;
			} 
			vs = 10*vs+a;
			xx++;
		}
		
		int hs = 0;
		yy = y-1;
		for (j=0; j<3; j++) {
			xx = x-1;
			a = 0;
			for (i=0; i<3; i++) {
				if (distIp.getf(xx, yy) >= 0) {
					a++;
				} 
				xx++;
			} 
			hs = 10*hs+a;
			yy++;
		}

		
		// Only the listed (hs, vs) pairs count as an end. Example: the centre plus its left
		// neighbour give hs 020 and vs 110, which is accepted. A straight horizontal interior
		// point gives hs 030 and vs 111, which is not.
		if ((hs == 110 && vs == 110) || // 110 110 => 001by1
				(hs == 110 && vs == 20) || // 110 20 => 001by1
				(hs == 110 && vs == 11) || // 110 11 => 001by1
				(hs == 20 && vs == 11) || // 20 11 => 001by1
				(hs == 11 && vs == 11) || // 11 11 => 002
				(hs == 11 && vs == 20) || // 11 20 => 110by2
				(hs == 11 && vs == 110) || // 11 110 => 110by2
				(hs == 20 && vs == 110) || // 20 110 => 110by2
				(hs == 120 && vs == 210) || // 120 210 => 002
				(hs == 21 && vs == 210) || // 21 210 => 002
				(hs == 12 && vs == 120) || // 12 120 => 002
				(hs == 12 && vs == 21) || // 12 21 => 002
				(hs == 21 && vs == 12) || // 21 12 => 002
				(hs == 120 && vs == 12) || // 120 12 => 002
				(hs == 210 && vs == 21) || // 210 21 => 002
				(hs == 210 && vs == 120) || // 210 120 => 002
				(hs == 121 && vs == 310) || // 121 310 => 002 (1/2 cross)
				(hs == 310 && vs == 121) || // 310 121 => 002 (1/2 cross)
				(hs == 121 && vs == 13) || // 121 13	=> 002
				(hs == 13 && vs == 121)) // 13 121 => 002
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Return true if xPrevious diff of -1
	 * @return true or false
	 */
	private boolean isIncidentToSinglePoint() {
		if (xPrevious == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Return true if xCorner diff of -1
	 * @return true or false
	 */
	private boolean isIncidentToCorner() {
		if (xCorner == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Test if the point (x, y) is a corner: it has two neighbors in the distance map,
	 * two of its 4-connected neighbors forming a right angle.
	 * 
	 * @param distIp distance map input image processor
	 * @param degreeIp degree input image processor
	 * @param x x coordinate of the current point
	 * @param y y coordinate of the current point
	 * @return true if the point is a corner
	 */
	private boolean isCorner(ImageProcessor distIp, ImageProcessor degreeIp, int x, int y) {
		// Only points with exactly two neighbours at distance > 0 qualify.
		if (getNeighborsNumber(distIp, x, y) == 2) {
			boolean north = false;
			boolean south = false;
			boolean est = false;
			boolean west = false;
			if (distIp.getf(x-1, y) > 0) {west = true;}
			if (distIp.getf(x+1, y) > 0) {est = true;}
			if (distIp.getf(x, y-1) > 0) {south = true;}
			if (distIp.getf(x, y+1) > 0) {north = true;}
			if ((west && north) 
					|| (north && est)
					|| (est && south)
					|| (south && west)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
		
	/**
	 * Check if the point (x, y) has at least two neighbors at the next distance in the skeleton.
	 * 
	 * @param distIp distance map input image processor
	 * @param x x coordinate of the current point
	 * @param y y coordinate of the current point
	 * @return true if the point has at least two neighbors at the next distance
	 */
	private boolean isDisconnecting(ImageProcessor distIp, int x, int y) {
		// A point with two or more neighbours one step farther from the start splits the skeleton.
		float dist = distIp.getf(x, y)+1;
		
		// get the number of distant neighbor of this point
		int nNeighbor = getDistantNeighborsNumber(distIp, x, y, dist);
		
		if (nNeighbor < 2) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Test if the point (x, y) is a previous point.
	 * 
	 * @param distIp distance map input image processor
	 * @param x x coordinate of the current point
	 * @param y y coordinate of the current point
	 * @param dist expected distance of a previous point
	 * @return true if the point is a previous
	 */
	private boolean isPrevious(ImageProcessor distIp, int x, int y, float dist) {
		// 10e-8 equals 1e-7. The distances are whole numbers stored as float, so this is an exact
		// match in practice.
		if (Math.abs(distIp.getf(x, y)-dist) < 10e-8) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Test if the point (x, y) is a double junction in the skeleton.
	 * 
	 * @param degreeIp binmary mask degree input image processor
	 * @param x x coordinate of the current point
	 * @param y y coordinate of the current point
	 * @return true if the point is incident to a double junction
	 */
	private boolean isVertex(ImageProcessor degreeIp, int x, int y) {
		if (degreeIp.get(x, y) > 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Obtain the number of neighbors of the point coordinates (x, y) that have a distance>0.
	 * 
	 * @param distIp the input image processor
	 * @param x x coordinate of the current point
	 * @param y y coordinate of the current point
	 * @return the number diff 0 neighbors
	 */
	private int getNeighborsNumber(ImageProcessor distIp, int x, int y) {
		// Counting only distances > 0 leaves out the start point (0) and removed or unreached
		// pixels (-1).
		int count = 0;
		
		int nx = x-1;
		int ny = y-1;
		if (distIp.getf(nx, ny) > 0) {
			count++;
		}
		nx = x-1;
		ny = y;
		if (distIp.getf(nx, ny) > 0) {
			count++;
		}
		nx = x-1;
		ny = y+1;
		if (distIp.getf(nx, ny) > 0) {
			count++;
		}
		nx = x;
		ny = y-1;
		if (distIp.getf(nx, ny) > 0) {
			count++;
		}
		nx = x;
		ny = y+1;
		if (distIp.getf(nx, ny) > 0) {
			count++;
		}
		nx = x+1;
		ny = y-1;
		if (distIp.getf(nx, ny) > 0) {
			count++;
		}
		nx = x+1;
		ny = y;
		if (distIp.getf(nx, ny) > 0) {
			count++;
		}
		nx = x+1;
		ny = y+1;
		if (distIp.getf(nx, ny) > 0) {
			count++;
		}

		return count;
	}
	
	/**
	 * Obtain the number of neighbors of the point coordinates (x, y), in the distance map,
	 * which have a given distance.
	 * 
	 * @param distIp the input image processor
	 * @param x x coordinate of the current point
	 * @param y y coordinate of the current point
	 * @param dist distance value
	 * @return the number of neighbors of the given distance
	 */
	private int getDistantNeighborsNumber(ImageProcessor distIp, int x, int y, float dist) {
		int count = 0;
		
		int nx = x-1;
		int ny = y-1;
		if (distIp.getf(nx, ny) == dist) {
			count++;
		}
		nx = x-1;
		ny = y;
		if (distIp.getf(nx, ny) == dist) {
			count++;
		}
		nx = x-1;
		ny = y+1;
		if (distIp.getf(nx, ny) == dist) {
			count++;
		}
		nx = x;
		ny = y-1;
		if (distIp.getf(nx, ny) == dist) {
			count++;
		}
		nx = x;
		ny = y+1;
		if (distIp.getf(nx, ny) == dist) {
			count++;
		}
		nx = x+1;
		ny = y-1;
		if (distIp.getf(nx, ny) == dist) {
			count++;
		}
		nx = x+1;
		ny = y;
		if (distIp.getf(nx, ny) == dist) {
			count++;
		}
		nx = x+1;
		ny = y+1;
		if (distIp.getf(nx, ny) == dist) {
			count++;
		}

		return count;
	}

	/**
	 * Get the pixels of positive distance around a given point in a distance map input image,
	 * and classify them as vertex, corner or previous point.
	 * 
	 * @param distIp the input image processor
	 * @param degreeIp the degree input image processor
	 * @param x x coordinate of the current point
	 * @param y y coordinate of the current point
	 */
	private void getNeighbors(ImageProcessor distIp, ImageProcessor degreeIp, int x, int y) {
		
		int width = distIp.getWidth();
		float dist = distIp.getf(x, y);
		adrNeighbors.clear();
		
		int nx = x-1;
		int ny = y-1;
		if (distIp.getf(nx, ny) > 0) {
			adrNeighbors.add(new Integer(ny*width+nx));
		}
		nx = x-1;
		ny = y;
		if (distIp.getf(nx, ny) > 0) {
			adrNeighbors.add(new Integer(ny*width+nx));
		}
		nx = x-1;
		ny = y+1;
		if (distIp.getf(nx, ny) > 0) {
			adrNeighbors.add(new Integer(ny*width+nx));
		}
		nx = x;
		ny = y-1;
		if (distIp.getf(nx, ny) > 0) {
			adrNeighbors.add(new Integer(ny*width+nx));
		}
		nx = x;
		ny = y+1;
		if (distIp.getf(nx, ny) > 0) {
			adrNeighbors.add(new Integer(ny*width+nx));
		}
		nx = x+1;
		ny = y-1;
		if (distIp.getf(nx, ny) > 0) {
			adrNeighbors.add(new Integer(ny*width+nx));
		}
		nx = x+1;
		ny = y;
		if (distIp.getf(nx, ny) > 0) {
			adrNeighbors.add(new Integer(ny*width+nx));
		}
		nx = x+1;
		ny = y+1;
		if (distIp.getf(nx, ny) > 0) {
			adrNeighbors.add(new Integer(ny*width+nx));
		}
		
		// All working coordinates are reset to -1 before classifying, so the isIncidentTo tests
		// report only what this call found.
		xCorner = -1;
		yCorner = -1;
		xVertex = -1;
		yVertex = -1;
		xPrevious = -1;
		yPrevious = -1;
		xBest = -1;
		yBest = -1;
		
		// if there is one point, set the point as previous one 
		int nadr = adrNeighbors.size();
		// A lone neighbour exactly one step closer to the start is taken as the previous point.
		if (nadr == 1) {
			int adr = adrNeighbors.get(0);
			ny = adr/width;
			nx = adr%width;
			if (isPrevious(distIp, nx, ny, distIp.getf(x,y)-1)) {
				xPrevious = nx;
				yPrevious = ny;
			}
		}
		
		// check if the point has a double junction neighbor
		for (int n=0; n<nadr; n++) {
			int adr = adrNeighbors.get(n);
			ny = adr/width;
			nx = adr%width;
			// The vertex test comes first, so a neighbour that is both vertex and corner is
			// recorded as a vertex.
			if (isVertex(degreeIp, nx, ny) && (distIp.getf(nx, ny) == dist-1)) {
				xVertex = nx;
				yVertex = ny;
			}
			else if (isCorner(distIp, degreeIp, nx, ny)) {
				xCorner = nx;
				yCorner = ny;
			}
			else if (xPrevious < 0 && isDisconnecting(distIp, nx, ny) == false) {
				xPrevious = nx;
				yPrevious = ny;
			}
		}
		
		return;
	}

	/**
	 * Return an ordered list of pixel addresses along the median line, going from one 
	 * extremity to the other one. 
	 * 
	 * @param ip merged image processor (outline, skeleton and extremities)
	 * @return the ordered list of adresses along the median line
	 */
	private List<Integer> getMedianLine(ImageProcessor ip) {
		// The walk starts at the lowest extremity (last row first, leftmost in that row) and ends
		// at the other one. Every visited pixel is set to medianPixel so getNext never steps back;
		// this changes ip.
		int height = ip.getHeight();
		int width = ip.getWidth();
		
		// list of skeleton points ordered along the long axis
		List<Integer> widthList = new ArrayList<Integer>();
		
		int x = 0;
		int y = 0;
				
		// find one of the extremities (for instance the lowest point)
		int val;
		for (int h=height-1; h>-1; h--) {
			for (int w=0; w<width; w++) {
				val = ip.get(w, h);
				if ( val == extremityPixel) {
					widthList.add(new Integer(h*width+w));
					x = w;
					y = h;
					ip.set(x, y, medianPixel);
					w = width;
					h = -1;
				}
			}
		}
		
				
		// search the medial axis by propagating a value
		int adr;
		// The walk ends only on an extremity reached after at least one skeleton step, so an
		// extremity found on the first step does not stop it.
		boolean skel = false;
		do {
			adr = getNext(ip, x, y);
			// A negative address marks an extremity; it is turned back into a plain address before
			// use.
			if (adr < 0) {
				val = extremityPixel; 
				adr = -adr;
			}
			else {
				val = skeletonPixel; skel = true;
			}
			widthList.add(new Integer(adr));
			y = adr/width;
			x = adr%width;
			
			ip.set(x, y, medianPixel);
			
		} while ((val != extremityPixel) || (skel == false));		
		
		return widthList;
	}
	
	/**
	 * Get the width profile along the median line.
	 * 
	 * @param tabd 2D distances table
	 * @param list median line list 
	 * @param width image width
	 * @return the width profile along the median line
	 */
	private double[] getWidths(double[][] tabd, List<Integer> list, int width) {
		// widths[s] is the distance-map value at the s-th median point, read as [x][y] like the
		// table built by getValues.
		double[] widths = new double[list.size()];
		
		int size = list.size();
		for (int s=0; s<size; s++) {
			int adr = list.get(s);
			int x, y;
			y = adr/width;
			x = adr%width;
			widths[s] = tabd[x][y];
		}
		
		return widths;
	}

	/**
	 * Save the width of a function of the centered position along the length.
	 * 
	 * @param tab width value
	 * @param fname file name
	 */
	private void saveWidths(double[] tab, String fname) {
		// Writes lines of the form "index ; value ; " to fname, overwriting the file. An IO error
		// is only reported on stderr.
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fname, false));
			int size = tab.length;
			String ttt;
			for (int i=0; i<size; i++) {
				ttt =  i + " ; " + tab[i] + " ; ";
				out.write(ttt);
				out.newLine();
			}
			out.close();
		}
		catch (IOException e) { System.err.println("Welvavex/Measures/saveResults : not done"); }
	}

	/**
	 * Save the width and the angle of a function of the centered position along the length.
	 * 
	 * @param tab1 width value
	 * @param tab2 angle value
	 * @param fname file name
	 */
	private void saveWidths(double[] tab1, double[] tab2, String fname) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fname, false));
			int size = tab1.length;
			String ttt;
			for (int i=0; i<size; i++) {
				ttt =  i + " ; " + tab1[i] + " ; " + tab2[i] + " ; ";
				out.write(ttt);
				out.newLine();
			}
			out.close();
		}
		catch (IOException e) { System.err.println("Welvavex/Measures/saveResults : not done"); }
	}

	/**
	 * Save the width, the amplitude of the angle and the angle of a function of 
	 * the centered position along the length.
	 * 
	 * @param tab1 the width value
	 * @param tab2 the amplitude of the angle value
	 * @param tab3 the angle value
	 * @param fname the file name
	 */
	private void saveWidths(double[] tab1, double[] tab2, double[] tab3, String fname) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fname, false));
			int size = tab1.length;
			String ttt;
			for (int i=0; i<size; i++) {
				ttt =  i + " ; " + tab1[i] + " ; " + tab2[i] + " ; " + tab3[i] + " ; ";
				out.write(ttt);
				out.newLine();
			}
			out.close();
		}
		catch (IOException e) { System.err.println("Welvavex/Measures/saveResults : not done"); }
	}

	/**
	 * Save four profiles as a function of the position along the length.
	 * 
	 * @param tab1 first profile
	 * @param tab2 second profile
	 * @param tab3 third profile
	 * @param tab4 fourth profile
	 * @param fname the file name
	 */
	private void saveWidths(double[] tab1, double[] tab2, double[] tab3, double[] tab4, String fname) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fname, false));
			int size = tab1.length;
			String ttt;
			for (int i=0; i<size; i++) {
				ttt =  i + " ; " + tab1[i] + " ; " + tab2[i] + " ; " + tab3[i] + " ; " + tab4[i] + " ; ";
				out.write(ttt);
				out.newLine();
			}
			out.close();
		}
		catch (IOException e) { System.err.println("Welvavex/Measures/saveResults : not done"); }
	}
	
	/**
	 * Save the width, the angles, the amplitudes of the left and right branches of the angle of a function of the centered position along the length.
	 * 
	 * @param tab1 the width value
	 * @param tab2 the angle value by median approximation
	 * @param tab3 the vectorial angle value
	 * @param tab4 the left amplitude
	 * @param tab5 the right amplitude
	 * @param fname the file name
	 */
	private void saveWidths(double[] tab1, double[] tab2, double[] tab3, double[] tab4, double[] tab5, String fname) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fname, false));
			int size = tab1.length;
			String ttt;
			for (int i=0; i<size; i++) {
				ttt =  i + " ; " + tab1[i] + " ; " + tab2[i] + " ; " + tab3[i] + " ; " + tab4[i] + " ; " + tab5[i] + " ; ";
				out.write(ttt);
				out.newLine();
			}
			out.close();
		}
		catch (IOException e) { System.err.println("Welvavex/Measures/saveResults : not done"); }
	}
	
	/**
	 * Get the Freeman codes of the skeleton path leading to the point (x, y), taken in a 
	 * neighborhood large enough to reach the outline, to extend the skeleton toward the boundary.
	 * 
	 * @param outlineIp outline image processor
	 * @param skeletonIp skeleton image processor
	 * @param x x coordinate of the skeleton end point
	 * @param y y coordinate of the skeleton end point
	 * @return the list of Freeman codes of the displacements
	 */
	private List<Integer> extendSkeleton(ImageProcessor outlineIp, ImageProcessor skeletonIp, int x, int y) {
		
		List<Integer> deplacements = new ArrayList<Integer>();
		
		// search for the nearest outline point
		//
		// do a neighborhood search of increasing size until we get an intersection on an outline pixel
		//
		int radius = 1;
		boolean stop = false;
		int xmin = 0;
		int ymin = 0;
		int size = 0;
		// Grows a discrete disk from radius 1 up to 49 until it contains an outline pixel.
		while (stop == false && radius < 50) {
			xmin = x-radius;
			ymin = y-radius;
			size = 2*radius+1;
			boolean[][] mask = DiscreteDisk.getMask(radius);
			
			for (int w=0; w<size && stop == false; w++) {
				for (int h=0; h<size && stop == false; h++) {
					if (mask[w][h] && outlineIp.get(w+xmin, h+ymin) == segmentedPixel) {
						stop = true;
						w = size; 
						h = size;
					}
				}
			}
			if (stop == false) {
				radius++;
			}
		}
		
		stop = true;
		if (stop == true) {
			// enlarge the neighborhood by one
			radius++;
			xmin = x-radius;
			ymin = y-radius;
			size = 2*radius+1;
		
			int[][] mask = new int[size][size];
			
			// invert the mask to get the skeleton toward the point
			int r2 = 2*radius;
			// The window is mirrored through its centre, so following the skeleton into the tip
			// inside the mirrored mask yields the codes of the opposite direction, pointing
			// outward. Example: a skeleton leaving the tip to the left, at (x-1, y), lands in
			// mask[radius+1][radius] and gives code 0, a step to the right.
			for (int w=0; w<size; w++) {
				for (int h=0; h<size; h++) {
					mask[r2-w][r2-h] = skeletonIp.get(w+xmin, h+ymin);
				}
			}
			// The centre is the endpoint itself; clearing it keeps the walk from returning there.
			mask[radius][radius] = backgroundPixel;
			
			// clear the border of this area
			for (int n=0; n<size; n++) {
				mask[n][0] = backgroundPixel;
				mask[n][size-1] = backgroundPixel;
				mask[0][n] = backgroundPixel;
				mask[size-1][n] = backgroundPixel;
			}
			
			// two variables for progression
			int w = radius;
			int h = radius;
			stop = false;
			
			// This is a greedy walk that takes the first set neighbour in a fixed order. The codes
			// are 0 right, 2 down (y+1), 4 left and 6 up, the same as in the switch of
			// mergeAndBinarise.
			do {
				if (mask[w-1][h-1] == segmentedPixel) {
					deplacements.add(new Integer(5));
					w--;
					h--;
				} else if (mask[w-1][h] == segmentedPixel) {
					deplacements.add(new Integer(4));
					w--;
				} else if (mask[w-1][h+1] == segmentedPixel) {
					deplacements.add(new Integer(3));
					w--;
					h++;
				} else if (mask[w][h-1] == segmentedPixel) {
					deplacements.add(new Integer(6));
					h--;
				} else if (mask[w][h+1] == segmentedPixel) {
					deplacements.add(new Integer(2));
					h++;
				} else if (mask[w+1][h-1] == segmentedPixel) {
					deplacements.add(new Integer(7));
					w++;
					h--;
				} else if (mask[w+1][h] == segmentedPixel) {
					deplacements.add(new Integer(0));
					w++;
				} else if (mask[w+1][h+1] == segmentedPixel) {
					deplacements.add(new Integer(1));
					w++;
					h++;
				} else {
					stop = true;
				}
				
				// Clearing each visited cell keeps the walk from stepping back. With the cleared
				// border and centre, the walk ends within size*size steps.
				mask[w][h] = backgroundPixel;
				
			} while (stop == false);
			
			return deplacements;
		} else {
			return deplacements;
		}
	}
	
	/**
	 * Get the maximal amplitude of the values.
	 * 
	 * @param values input values
	 * @return maximal amplitude of the values
	 */
	double getAmplitude(double[] values) {
		int size = values.length;
		// values must not be empty.
		double min = values[0]; double max = values[0]; 
		for (int i=1; i<size; i++) {
			double val = values[i];
			if (min > val) {
				min = val;
			}
			if (max < val) {
				max = val;
			}
		}
		return max-min;
	}

	/**
	 * Get the left amplitude of the values.
	 * 
	 * @param values input values
	 * @return amplitude of the values
	 */
	double getLeftAmplitude(double[] values) {
		// Covers indices 0 to length/2-1, which is 0..29 for 61 samples; the centre is left out.
		int size = values.length/2;
		double min = values[0]; double max = values[0]; 
		for (int i=1; i<size; i++) {
			double val = values[i];
			if (min > val) {
				min = val;
			}
			if (max < val) {
				max = val;
			}
		}
		return max-min;
	}

	/**
	 * Get the right amplitude of the values.
	 * 
	 * @param values input values
	 * @return amplitude of the values
	 */
	double getRightAmplitude(double[] values) {
		int size = values.length/2;
		// Covers indices length/2+1 to 2*(length/2), which is 31..60 for 61 samples; the centre is
		// left out.
		double min = values[size+1]; double max = values[size+1]; 
		for (int i=1; i<size; i++) {
			double val = values[size+i+1];
			if (min > val) {
				min = val;
			}
			if (max < val) {
				max = val;
			}
		}
		return max-min;
	}
	
	/**
	 * Get the amplitude profile along a profile of same dimension filtered.
	 * 
	 * @param values input profile
	 * @param radius filter radius
	 * @param left true for the left amplitude, false for the right one
	 * @return a profile of amplitude
	 */
	private double[] getAmplitudes(double[] values, int radius, boolean left) {
	   int n, i;
	   int nvalues = values.length;
	   double[] amplitudes = new double[nvalues];
	   
	   // A window of 2*radius+1 samples is centred on n. Example: 100 values with radius 30 give
	   // computed entries 30..69 and -1 elsewhere. The first loop writes radius entries, so values
	   // needs at least radius elements.
	   int filteringMaskSize = 2*radius+1;
	   double[] filteringMask = new double[filteringMaskSize];
	   
	   for (n=0; n<radius; n++) {
	      amplitudes[n] = -1;
	   }
	   int npossible = nvalues-radius;
	   if (left) {
	      for (n=radius; n<npossible; n++) {
		 for (i=0; i<filteringMaskSize; i++) {
	    	    filteringMask[i] = values[i+n-radius];
	         }
		 amplitudes[n] = getLeftAmplitude(filteringMask);      
		    }
	   } else {
	      for (n=radius; n<npossible; n++) {
			 for (i=0; i<filteringMaskSize; i++) {
		    	    filteringMask[i] = values[i+n-radius];
		         }
			 amplitudes[n] = getRightAmplitude(filteringMask);      
			    }  
	   }
	   
	   for (n=npossible; n<nvalues; n++) {
	      amplitudes[n] = -1;
	   }
	   
	   return amplitudes;
	}

	/**
	 * Get the vectorial angle amplitude of the values.
	 * 
	 * @param values input values
	 * @return angle of the values
	 */
	double getAngleByVectorialAverage(double[] values) {
		// Compares the average unit vector from the centre toward the left half with the one
		// toward the right half. Steps along x are sample offsets and steps along y are value
		// differences from the centre value.
		int size = values.length;
		int radius = size/2;
		
		// compute the vectorial average (sum of normalized vectors centered on the central point)
		double svx = 0;
		double svy = 0;
		double vx, vy, norm;
		for (int i=0; i<radius; i++) {
			vx = - (i+1);
			vy = values[radius-i-1] - values[radius];
			norm = Math.sqrt(vx*vx+vy*vy);
			svx += vx/norm;
			svy += vy/norm;
		}
		double vx1 = svx/radius;
		double vy1 = svy/radius;
		norm = Math.sqrt(vx1*vx1+vy1*vy1);
		double a = Math.acos(vx1/norm);
		// acos alone spans only 0..π. A negative sine moves the angle into the lower half, so each
		// side gets a full 0..2π direction.
		if (Math.asin(vy1/norm) < 0) {
			a = 2*Math.PI - a;
		}
		
		svx = 0;
		svy = 0;
		for (int i=0; i<radius; i++) {
			vx = (i+1);
			vy = values[radius+i+1] - values[radius];
			norm = Math.sqrt(vx*vx+vy*vy);
			svx += vx/norm;
			svy += vy/norm;
		}
		double vx2 = svx/radius;
		double vy2 = svy/radius;
		norm = Math.sqrt(vx2*vx2+vy2*vy2);
		double b = Math.acos(vx2/norm);
		if (Math.asin(vy2/norm) < 0) {
			b = 2*Math.PI - b;
		}
		
		// The result lies in [0, 2π]. A flat profile gives a = π and b = 0, so delta = 2π - π = π.
		// A dip, where the centre is below both sides, gives more than π; a peak gives less than
		// π.
		double delta = a-b;
		if (delta < 0) {
			delta = b-a;
		} else {
			delta = 2*Math.PI-(a-b); 
		}
		
		return delta;
	}

	/**
	 * Get the angle amplitude of the values from an approximation from the median on both sides of the profile.
	 * 
	 * @param values input values
	 * @return angle of the values
	 */
	double getAngleByMedianApproximation(double[] values) {
		// Each side is represented by the median of its radius samples, placed at an x offset of
		// radius. Example: radius 30 is even, so the median is the mean of sorted mask[14] and
		// mask[15].
		int size = values.length;
		int radius = size/2;
		
		// compute the median of the first half
		double vx1, vy1; 
		double[] mask = new double[radius];
		for (int i=0; i<radius; i++) {
			mask[i] = values[radius-i-1];
		}
		Arrays.sort(mask);
		vx1 = -radius;
		if (radius%2 == 0) {
			vy1 = (mask[radius/2] + mask[radius/2-1]) / 2;
		} else {
			vy1 = mask[radius/2];
		}
		vy1 -= values[radius];
		
		double norm1 = Math.sqrt(vx1*vx1+vy1*vy1);
		double a = Math.acos(vx1/norm1);
		if (Math.asin(vy1/norm1) < 0) {
			a = 2*Math.PI - a;
		}
		
		// compute the median of the second half
		double vx2, vy2;
		for (int i=0; i<radius; i++) {
			mask[i] = values[radius+i+1];
		}
		Arrays.sort(mask);
		vx2 = radius;
		if (radius%2 == 0) {
			vy2 = (mask[radius/2] + mask[radius/2-1]) / 2;
		} else {
			vy2 = mask[radius/2];
		}
		vy2 -= values[radius];
		
		double norm2 = Math.sqrt(vx2*vx2+vy2*vy2);
		double b = Math.acos(vx2/norm2);
		if (Math.asin(vy2/norm2) < 0) {
			b = 2*Math.PI - b;
		}
		
		// delta uses the same [0, 2π] convention as the vectorial version, so the two profiles can
		// be compared.
		double delta = a-b;
		if (delta < 0) {
			delta = b-a;
		} else {
			delta = 2*Math.PI-(a-b); 
		}
		
		return delta;
	}
	
	/**
	 * Get the angle profile along a profile of same dimension filtered.
	 * 
	 * @param values input profile
	 * @param radius filter radius
	 * @param median true for the median approximation, false for the vectorial average
	 * @return a profile of angle
	 */
	private double[] getAngles(double[] values, int radius, boolean median) {
	   int n, i;
	   int nvalues = values.length;
	   double[] angles = new double[nvalues];
	   
	   // Same windowing as getAmplitudes, with the same -1 ends and the same minimum length.
	   int filteringMaskSize = 2*radius+1;
	   double[] filteringMask = new double[filteringMaskSize];
	   
	   for (n=0; n<radius; n++) {
	      angles[n] = -1;
	   }
	   int npossible = nvalues-radius;
	   if (median) {
	      for (n=radius; n<npossible; n++) {
		 for (i=0; i<filteringMaskSize; i++) {
	    	    filteringMask[i] = values[i+n-radius];
	         }
		 angles[n] = getAngleByMedianApproximation(filteringMask);      
		    }
	   } else {
	      for (n=radius; n<npossible; n++) {
			 for (i=0; i<filteringMaskSize; i++) {
		    	    filteringMask[i] = values[i+n-radius];
		         }
			 angles[n] = getAngleByVectorialAverage(filteringMask);      
			    }  
	   }
	   
	   for (n=npossible; n<nvalues; n++) {
	      angles[n] = -1;
	   }
	   
	   return angles;
	}

	/**
	 * Get a distribution of positions along the profile.
	 * 
	 * @param size input profile len
	 * @return a distribution of positions along the profile
	 */
	private double[] getPositions(int size) {
		double[] pos = new double[size];
		for (int i=0; i<size; i++) {
			// Positions are plain indices so they survive the filtering in analyse as references
			// into the median line.
			pos[i] = i;
		}
		return pos;
	}
	
	/**
	 * Get a neighbor of a given pixel within an image.
	 * 
	 * @param outlineIp outline image processor
	 * @param x x coordinate
	 * @param y y coordinate
	 * @return address of the neighbor point
	 */
	private int getNeighbor4(ImageProcessor outlineIp, int x, int y) {
		// Erases (x, y) before looking, so repeated calls walk along the outline without stepping
		// back. Only 4-neighbours are checked, in the order left, up, right, down; -1 is returned
		// when none is found.
		int width = outlineIp.getWidth();
		int adr;
		
		outlineIp.set(x, y, backgroundPixel);
		
		int nbhx, nbhy;
		
		nbhx = x-1;
		nbhy = y;
		if (outlineIp.get(nbhx, nbhy) == segmentedPixel) {
			adr = nbhy*width+nbhx; 
			return adr;
		}
		
		nbhx = x;
		nbhy = y-1;
		if (outlineIp.get(nbhx, nbhy) == segmentedPixel) {
			adr = nbhy*width+nbhx; 
			return adr;
		}
		
		nbhx = x+1;
		nbhy = y;
		if (outlineIp.get(nbhx, nbhy) == segmentedPixel) {
			adr = nbhy*width+nbhx; 
			return adr;
		}
		
		nbhx = x;
		nbhy = y+1;
		if (outlineIp.get(nbhx, nbhy) == segmentedPixel) {
			adr = nbhy*width+nbhx; 
			return adr;
		}
	
		return -1;
	}
	
	/**
	 * Cut the object along a perpendicular to the median axis.
	 * 
	 * @param objectIp image processor that contains the object
	 * @param outlineIp image processor that contains the outline of the object
	 * @param widthList ordered list of pixel addresses along the median axis
	 * @param row row in along the median line where the cut must be done 
	 */
	private void cut(ImageProcessor objectIp, ImageProcessor outlineIp, List<Integer> widthList, int row) {
		// Finds two outline points close to the median point at row and draws a background line
		// between them. Each walk starts from widthList.get(0), keeps the point nearest to (pbx,
		// pby), and stops after 100 steps without improvement or when the outline runs out.
		int width = outlineIp.getWidth();
		
		int adr = widthList.get(row);
		int pbx = adr%width; int pby = adr/width;
		
		adr = widthList.get(0);
		int lx = adr%width; int ly = adr/width;
		
		int dist, minDist;
		int x, y, nx, ny, x1, y1, x2, y2;
			
		boolean faire;

		// The walks erase the pixels they visit, so they run on a copy of the outline.
		ImageProcessor outlIp = outlineIp.duplicate();
		int cpt;
		
		// find the first point by wandering in the outline
		faire = true;
		x = lx; y = ly;
		x1 = 0; y1 = 0;
		minDist = Integer.MAX_VALUE;
		cpt = 0;
		nx = lx; ny = ly;
		
		do {
			x = nx; y = ny;
			adr = getNeighbor4(outlIp, x, y);
			// Address 0 is treated like -1 and ends the walk.
			if (adr > 0) {
				nx = adr%width; ny = adr/width;
				// Squared distance is enough here because it is only compared.
				dist = (pbx-nx)*(pbx-nx)+(pby-ny)*(pby-ny);
				if (dist < minDist) {
					minDist = dist;
					x1 = nx; y1 = ny;
					cpt = 0;
				}else {
					cpt++;
				}
			} else {
				faire = false;
			}
			if (cpt == 100) {
				faire = false;
			}
		} while (faire);

		// The start is restored so the second walk can begin there. The first walk's pixels stay
		// erased in outlIp, so the second walk goes the other way round.
		outlIp.set(lx, ly, segmentedPixel);
		
		x2 = 0; y2 = 0;
		minDist = Integer.MAX_VALUE;
		cpt = 0;
		nx = lx; ny = ly;
		
		faire = true;
		do {
			x = nx; y = ny;
			adr = getNeighbor4(outlIp, x, y);
			if (adr > 0) {
				nx = adr%width; ny = adr/width;
				dist = (pbx-nx)*(pbx-nx)+(pby-ny)*(pby-ny);
				if (dist < minDist) {
					minDist = dist;
					x2 = nx; y2 = ny;
					cpt = 0;
				} else {
					cpt++;
				}
			} else {
				System.out.println("... PT2 et merde - ADR -1 ");
				faire = false;
			}
			if (cpt == 100) {
				faire = false;
			}
		} while (faire);

		// A background line between the two outline points separates the object along that
		// segment.
		objectIp.setColor(backgroundPixel);
		objectIp.drawLine(x1, y1, x2, y2);
	}
	
}
