/*
 * Measures leaf images in ImageJ and writes, for each one, a marked image, a grey overlay image
 * and surface results. make opens the settings dialog, then analyse logs the settings, calls
 * analyseAids and then analyseImages, either for the one open image or for every image file in its
 * folder. The output paths and formats, the pixel size, the scaled flag and both minimum sizes are
 * static, so every instance shares them, and other classes can read the output settings through
 * the static getters. Each image is flipped, converted to 8-bit, thresholded and cleaned by
 * Morpho, with the mm² size limits converted to pixel counts. It is then measured with the aids
 * object that analyseAids filled, stripped of aids, marked and saved.
 */
package welvavex;

import gui.StatusBar;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.process.ImageProcessor;

import java.io.File;

import utilities.Folder;
import utilities.InfoImage;
import utilities.Merger;
import utilities.Morpho;
import utilities.Path;
import utilities.Saverx;

/**
 *	The Leaves image processings - version with surface aides
 */

public class WelvavexWithAids
	{
	private String arg;
	private ImagePlus imp;
	private int[][][] fimage = null;
	
	/**
	 * Static output settings: the first constructor resets them to the working directory, bmp and
	 * csv, the second takes them as arguments, and showDialog overwrites them with the user's
	 * entries.
	 */
	private static String outputimagespath;
	private static String outputresultspath;
	private static String outputimagesformat;
	private static String outputresultsformat;

	private boolean outputsaved;
	private int stackSize;
	private String dpi;
	/**
	 * Holds the label of the chosen saving mode, and it must equal one of the two dialog choices
	 * exactly. Both the second constructor and showDialog derive mergefiles from this text.
	 */
	private String outputresultsfile;
	/**
	 * Set in analyseImages before each analyseImage call, which hands it to Measures, so it must
	 * name the right file before an image is analysed.
	 */
	private String resultsfilename;
	private String measuretyp;
	/**
	 * The no-argument constructor leaves this false even though its label says one file. make
	 * always calls showDialog first, which sets it from the chosen label.
	 */
	private boolean mergefiles;
	private boolean canceled;

	public final static int FILTEREDIMG = 0;
	public final static int ORIGINIMG = 1;
	public final static int BINARY = 2;

	/**
	 * Pixel size in millimetres. An area limit in mm² becomes a pixel count as mm² /
	 * (scale_factor²), rounded. For example, 250 mm² at 0.0846 mm gives 250 / 0.00715716 ≈ 34930
	 * pixels.
	 */
	private static double scale_factor = 0.0846;
	/**
	 * Static and shared by all instances. Set by the dialog from the current image: once it is
	 * uncalibrated, the typed pixel size is used for every image of this run.
	 */
	private static boolean scaled = true;
	/**
	 * Minimum areas in mm² below which Morpho removes a component or a hole. showDialog replaces a
	 * negative entry with 2 or 1, not with these defaults.
	 */
	private static double componentMinSize = 250;
	private static double holeMinSize = 100;

	private boolean default_measures;

	/**
	 * One Aids object per instance. analyseAids fills it, and every Measures built in analyseImage
	 * receives this same object.
	 */
	private Aids aids = new Aids();

	/**
	 * constructor
	 */

	public WelvavexWithAids()
		{
		// Because these fields are static, building another instance resets the output settings
		// and both size limits for all instances.
		outputimagespath = System.getProperty("user.dir");
		outputresultspath = System.getProperty("user.dir");
		outputsaved = false;
		outputimagesformat = "bmp";
		outputresultsformat = "csv";
		dpi = "300";
		outputresultsfile = "only one results file";
		measuretyp = "default measures";
		componentMinSize = 250;
		holeMinSize = 100;
		default_measures = true;
		}

	/**
	 * constructor
	 */

	public WelvavexWithAids(String dpi, double componentMin, double holeMin, String imagespath, String resultspath, boolean merge, String imagesformat, String resultsformat)
		{
		this.dpi = dpi;
		componentMinSize = componentMin;
		holeMinSize = holeMin;
		outputimagespath = imagespath;
		outputresultspath = resultspath;
		this.mergefiles = merge;
		// The flag is turned into the label text so that showDialog preselects the matching saving
		// choice.
		if (merge) this.outputresultsfile = "only one results file";
		else this.outputresultsfile = "one results file per image";
		outputimagesformat = imagesformat;
		outputresultsformat = resultsformat;
		measuretyp = "default measures";
		default_measures = true;
		}
	
	/**
	 * methods 
	 */

	private String getResolution()
		{ return dpi; }

	public boolean getDefaultMeasures()
		{ return default_measures; }

	/**
	 * These static getters return whatever the last constructor or dialog stored, whichever
	 * instance set it.
	 */
	public static String getOutputImagesFormat()
		{ return outputimagesformat; }

	public static String getOutputImagesPath()
		{ return outputimagespath; }

	public static String getOutputResultsFormat()
		{ return outputresultsformat; }

	public static String getOutputResultsPath()
		{ return outputresultspath; }

	private double getScaleFactor()
		{ return scale_factor; }

	/* -------------------------------- LAUNCHER ----------------------------------- */

	public boolean showDialog(ImagePlus imp)
		{
		// Fields are read back in the order they are added, so every getNext call below must
		// follow the same order and the same conditions as the add calls.
		GenericDialog gd = new GenericDialog("Leaver (With Aids) 2.1.2 - settings");

		// Recomputed on every call from the current image, and static, so it holds for the whole
		// run that follows.
		scaled = true;
		if (!InfoImage.isCalibrated(imp))
			{
			scaled = false;
			gd.addNumericField("input - pixel size (mm) : ", scale_factor, 5);
			}
		gd.addNumericField("Morpho : leaf - minimal size (mm2) : ", componentMinSize, 1);
		gd.addNumericField("         hole - minimal size (mm2) : ", holeMinSize, 1);
		String[] meas = new String[] {"default measures", "use IJ measures setting"};
		gd.addChoice("internal - measures ", meas, "default measures");

		gd.addMessage("____________________________________________");
		gd.addMessage("                       ");

		gd.addStringField("output images  - path ", outputimagespath, 20);
		gd.addStringField("output results - path ", outputresultspath, 20);

		String[] merging = new String[] {"only one results file", "one results file per image"};
		gd.addChoice("output results - saving ", merging, outputresultsfile);

		String[] names = new String[] {"bmp", "gif", "jpeg", "png", "tiff"};
		gd.addChoice("output - format ", names, outputimagesformat);
		String[] rnames = new String[] {"csv", "txt"};
		gd.addChoice("output - results format ", rnames, outputresultsformat);
		gd.showDialog();

		if (gd.wasCanceled())
			return false;
		// Read only under the same condition as the field was added, or each later number would
		// take its neighbour's value.
		if (!scaled)
			{
			scale_factor =  gd.getNextNumber();
			// A zero or negative pixel size would break the mm² to pixel division, so the default
			// is restored.
			if (scale_factor <= 0) scale_factor = 0.0846;
			}
		componentMinSize = gd.getNextNumber();
		if (componentMinSize < 0) componentMinSize = 2;
		holeMinSize = gd.getNextNumber();
		if (holeMinSize < 0) holeMinSize = 1;
		measuretyp = gd.getNextChoice();
		// Any choice other than the default label switches default_measures off.
		if (measuretyp.equals("default measures")) default_measures = true;
		else default_measures = false;

		outputimagespath = gd.getNextString();
		outputresultspath = gd.getNextString();
		outputresultsfile = gd.getNextChoice();
		if (outputresultsfile.equals("only one results file")) mergefiles = true;
		else mergefiles = false;
		outputimagesformat = gd.getNextChoice();
		outputresultsformat = gd.getNextChoice();

		System.out.println("Leaver (With Aids) 2.1.2");
		// When scaled is true the pixel size has not been read from an image yet, so the point
		// counts printed below use the value scale_factor holds at this moment.
		if (scaled) System.out.println("\t\t scale factor (mm) : read for each image");
  		else System.out.println("\t\t scale factor (mm) : "+ scale_factor);
  		// Adding 0.5 before the int cast rounds the pixel count to the nearest integer, e.g.
  		// 34930.06 + 0.5 gives 34930.
  		System.out.println("         component | size (mm2) : "+ componentMinSize + " ---> pts : "+ (int) ((componentMinSize / (scale_factor * scale_factor)) + 0.5));
  		System.out.println("         hole | size (mm2) : "+ holeMinSize + " ---> pts : "+ (int) ((holeMinSize / (scale_factor * scale_factor)) + 0.5));
		System.out.println("         measures : "+ measuretyp);
		System.out.println("         output images | path : "+ outputimagespath);
		System.out.println("         output results | path : "+ outputresultspath);
		System.out.println("         output | results files : "+ outputresultsfile);
		System.out.println("         output | images format : "+ outputimagesformat);
		System.out.println("         output | results format : "+ outputresultsformat);

		return true;
		}

	/* --------------------------------- WELVAVEX ANALYSIS ---------------------------------- */

	public int make(String arg, ImagePlus imp, int opening)
		{
		// Returns 0 for a null image, 1 only after a finished analysis, and 0 when the dialog is
		// cancelled or opening is neither 1 nor 2. The dialog is shown before opening is checked.
		if (imp == null) return 0;
		this.arg = arg;
		this.imp = imp;
		stackSize = 0;

		int ret = 1;
		boolean apply = showDialog(imp);
		if (apply)
			{
			if ((opening == 1) || (opening == 2))
				{
				// Only a DONE result stops the run; any other returned value is not used further.
				ret = IJ.setupDialog(imp, 93);
				if (ret == ij.plugin.filter.PlugInFilter.DONE) return 0;
			  	analyse(imp, opening);
			  	return 1;
			  	}
			else return 0;
			}
		else
			{
			System.out.println("Welvavex - aborted by the user ");
			return 0;
			}
		}

	/**
	 * Aids are analysed first because the Measures created for each image in analyseImages receive
	 * the filled aids object.
	 */
	private void analyse(ImagePlus imp, int opening)
  		{
  		Saverx.resetLog();
  		Saverx.saveInLog("Leaver 2.1.2 (With Aids) - used settings ");
  		if (scaled) Saverx.saveInLog("\t\t scale factor (mm) : read for each image");
  		else Saverx.saveInLog("\t\t scale factor (mm) : "+ scale_factor);
  		Saverx.saveInLog("   scale factor : "+ scale_factor);
  		Saverx.saveInLog("   component | size (mm2) : "+ componentMinSize + " ---> pts : "+ (int) ((componentMinSize / (scale_factor * scale_factor)) + 0.5));
  		Saverx.saveInLog("   hole | size (mm2) : "+ holeMinSize + " ---> pts : "+ (int) ((holeMinSize / (scale_factor * scale_factor)) + 0.5));
  		Saverx.saveInLog("   measures : "+ measuretyp);
  		Saverx.saveInLog("   output images | path : "+ outputimagespath);
		Saverx.saveInLog("   output results | path : "+ outputresultspath);
		Saverx.saveInLog("   output | results files : "+ outputresultsfile);
		Saverx.saveInLog("   output | images format : "+ outputimagesformat);
		Saverx.saveInLog("   output | results format : "+ outputresultsformat);
  		Saverx.saveInLog("_________________________________________________________________");

  		// get aids
  		analyseAids(imp);

		// get & analyse input
  		analyseImages(imp, opening);
		}

	/**
	 * Looks in the folder of the open image for a file whose root name is aids or aides and whose
	 * extension is in the list. The first match in list order is loaded and processed like a leaf
	 * image; if there is none, the count stays 0 and aids.make is not called.
	 */
	private void analyseAids(ImagePlus imp)
  		{
		// find aids file and process it
		ImagePlus impaids = null;
		// Resets the count so that a run without an aids file does not keep a count left by an
		// earlier run of this instance.
		aids.setAidsNumber(0);
		// The file name is appended directly to this directory below, so it must already end with
		// a separator.
		String folder = imp.getOriginalFileInfo().directory;
		File[] list = Folder.getFilesList(new File(folder));
		for (int i=0; i<list.length; i++)
			{
			// image finder
	    	if (list[i].isFile())
	    		{
	    		String name = list[i].getName();
				String rname = Path.getRootName(name);
	    		// Comparisons are case-sensitive: only these exact root names and the all-lower or
	    		// all-upper extensions match, so a name such as Aids.Tif is ignored.
	    		if ((rname.equals("aids")) || (rname.equals("aides")))
	    			{
	    			String extension = Path.getExtension(name);
					if ((extension.equals("bmp")) || (extension.equals("jpg")) || (extension.equals("jpeg")) || (extension.equals("gif")) || (extension.equals("tif")) || (extension.equals("tiff")) || (extension.equals("png")) || (extension.equals("BMP")) || (extension.equals("JPG")) || (extension.equals("JPEG")) || (extension.equals("GIF")) || (extension.equals("TIF")) || (extension.equals("TIFF")) || (extension.equals("PNG")))
						{
		    			String fname = folder + list[i].getName();
	    				impaids = new ImagePlus(fname);
	    				// Ends the loop at the first match.
	    				i = list.length;
						}
	    			}
				}
	    	}

		// aids analysis
	    if (impaids != null)
	    	{
    		ImageProcessor ip = impaids.getProcessor();

    		Saverx.saveInLog("aids "+ Path.getRootName(impaids.getTitle()));

    		/* image reversing */
			Saverx.saveInLog("   image reversing...");
			StatusBar.showStatus("image reversing");
			// Mirrored like every analysed image in analyseImage, so the aids and the leaves share
			// one orientation.
			ip.flipHorizontal();

    		/* image processing */
    		// image transformation
    		Saverx.saveInLog("   bytes conversion...");
			StatusBar.showStatus("bytes conversion");
			// convertToByte(true) scales grey levels into 0–255, and autoThreshold then turns the
			// processor into a binary image in place.
			ImageProcessor byteIp = ip.convertToByte(true);
    		byteIp.autoThreshold();
			ImagePlus morphoImp = new ImagePlus("morpho", byteIp);
			// Uses the scale of the analysed image, read here as analyseImage reads it. The aids
			// image's own calibration is never read.
			if (scaled) scale_factor = InfoImage.getPixelWidthInMillimeters(imp);
			// The aids image is cleaned with the same mm² limits as the leaves, converted with the
			// pixel size just read.
			int componentminsize = (int) ((componentMinSize / (getScaleFactor() * getScaleFactor())) + 0.5);
			int holeminsize = (int) ((holeMinSize / (getScaleFactor() * getScaleFactor())) + 0.5);
			Morpho morpho = new Morpho(morphoImp, componentminsize, holeminsize);
			morpho.cleanUpX();

			// The pixel size must be set before aids.make, which runs on the cleaned binary image.
			aids.setScalefactor(getScaleFactor());
			aids.make(morphoImp);
	    	}
  		}

	/**
	 * opening 1 analyses only the given image, and opening 2 analyses every matching image file in
	 * its folder, apart from the aids file.
	 */
	private void analyseImages(ImagePlus imp, int opening)
  		{
  		imp.getStack();
  		imp.getStackSize();
  		String pathimg;
  		String pathres;
  		String path;
  		String extension;
  		String separator = String.valueOf(File.separatorChar);

		// analyse only one image
  		if (opening == 1)
  			{
			// An image whose title has no listed extension is skipped here without any log entry.
			extension = Path.getExtension(imp.getTitle());
			if ((extension.equals("bmp")) || (extension.equals("jpg")) || (extension.equals("jpeg")) || (extension.equals("gif")) || (extension.equals("tif")) || (extension.equals("tiff")) || (extension.equals("png")) || (extension.equals("BMP")) || (extension.equals("JPG")) || (extension.equals("JPEG")) || (extension.equals("GIF")) || (extension.equals("TIF")) || (extension.equals("TIFF")) || (extension.equals("PNG")))
				{
				// In single-image mode, outputs go directly into the output paths with no
				// subfolder, and a per-image results file is always used whatever the merge
				// setting.
				pathimg = getOutputImagesPath() + separator;
				pathres = getOutputResultsPath() + separator;
	
				int fileformat = imp.getOriginalFileInfo().fileFormat;
				// An extension match alone is not enough. Only TIFF, BMP, GIF/JPEG and PNG (ImageIO)
				// formats reported for the opened file are processed; others are logged and skipped.
				if ((fileformat == FileInfo.TIFF) || (fileformat == FileInfo.BMP) || (fileformat == FileInfo.GIF_OR_JPG) || (fileformat == FileInfo.IMAGEIO))
					{
					resultsfilename = pathres + Path.getRootName(imp.getTitle()) + "." + outputresultsformat;
					Measures measure = new Measures();
					// The results file must be initialised before analyseImage, whose Measures
					// writes to resultsfilename.
					measure.initResultsFile(resultsfilename, false, default_measures);
					analyseImage(imp, pathimg, pathres, true, false);
					}
				else
					{
					Saverx.saveInLog("warning : treatment of file "+ imp.getTitle() +" aborted - bad fileformat returned ("+ fileformat +")");
					}
				}
			}
			
		// analyse a folder
  		else if (opening == 2)
  			{
  			new Saverx();
			String folder = imp.getOriginalFileInfo().directory;
			// The folder's short name becomes a subfolder of the output images path, and the
			// marked images are saved there.
			String shortfolder = Path.getShortName(folder);
			path = getOutputImagesPath() + separator;
			Saverx.addFolder(path, shortfolder);
			pathimg = path + shortfolder + separator;
			// When merging, a single results file named after the folder is initialised once
			// before the loop, and each image's Measures gets its short name to label its rows.
			if (mergefiles)
		    	{
				pathres = getOutputResultsPath() + separator;
				resultsfilename = pathres + shortfolder + "." + outputresultsformat;
				Measures measure = new Measures();
				measure.initResultsFile(resultsfilename, mergefiles, default_measures);
			    }
		    else
		    	{
				// Without merging, results go to a matching subfolder, and the loop initialises
				// one file per image.
				path = getOutputResultsPath() + separator;
				Saverx.addFolder(path, shortfolder);
				pathres = path + shortfolder + separator;
			    }

			File[] list = Folder.getFilesList(new File(folder));
			for (int i=0; i<list.length; i++)
				{
  				// image finder
		    	if (list[i].isFile())
		    		{
		    		String name = list[i].getName();
					String rname = Path.getRootName(name);
		    		// The aids file is excluded so that it is not measured as a leaf.
		    		if ((!rname.equals("aids")) && (!rname.equals("aides")))
		    			{
		    			String extension2 = Path.getExtension(list[i].getName());
						if ((extension2.equals("bmp")) || (extension2.equals("jpg")) || (extension2.equals("jpeg")) || (extension2.equals("gif")) || (extension2.equals("tif")) || (extension2.equals("tiff")) || (extension2.equals("png")) || (extension2.equals("BMP")) || (extension2.equals("JPG")) || (extension2.equals("JPEG")) || (extension2.equals("GIF")) || (extension2.equals("TIF")) || (extension2.equals("TIFF")) || (extension2.equals("PNG")))
							{
			    			String fname = list[i].getParent()+separator+list[i].getName();
		    				ImagePlus mimp = new ImagePlus(fname);
		    				// A missing file info is treated as UNKNOWN, so that file is logged
		    				// and skipped below.
		    				int fileformat = (mimp.getOriginalFileInfo() == null) ? FileInfo.UNKNOWN : mimp.getOriginalFileInfo().fileFormat;
							if ((fileformat == FileInfo.TIFF) || (fileformat == FileInfo.BMP) || (fileformat == FileInfo.GIF_OR_JPG) || (fileformat == FileInfo.IMAGEIO))
								{
			    				// get image
			    				if (!mergefiles)
			    					{
									resultsfilename = pathres + Path.getRootName(mimp.getTitle()) + "." + outputresultsformat;
									Measures measure = new Measures();
									measure.initResultsFile(resultsfilename, false, default_measures);
									}
			    				// Folder images are not shown on screen, unlike the single-image
			    				// case.
			    				analyseImage(mimp, pathimg, pathres, false, mergefiles);
								}
							else
								{
								Saverx.saveInLog("warning : treatment of file "+ fname +" aborted - bad fileformat returned ("+ fileformat +")");
								}
							}
						}
		    		}
				// Advances for every list entry, including skipped ones; with 4 entries it shows
				// 0.25, 0.5, 0.75 and then 1.0, and is reset to 0 after the loop.
				StatusBar.showProgress((i+1)/ (double) list.length);
				}
			StatusBar.showProgress(0.0);
			}
		}

	/**
	 * Zero-pads to four digits: 7 gives 0007, 42 gives 0042, and 12345 stays 12345.
	 */
	private String getIndex(int number)
		{
		String index;
		if (number < 10) index = "000"+ number;
		else if (number < 100) index = "00"+ number;
		else if (number < 1000) index = "0"+ number;
		else index = ""+ number;
		return index;
		}
		
	/**
	 * Runs the full pipeline for one image. When scaled is set the pixel size is re-read per
	 * image, so the pixel limits below can differ from image to image.
	 */
	private void analyseImage(ImagePlus im, String pathimg, String pathres, boolean display, boolean merged)
  		{
  		ImagePlus bim;
		String shortname = Path.getRootName(im.getTitle());
		String impath;
		ImageProcessor ip = im.getProcessor();

		// read scale factor
		if (scaled) scale_factor = InfoImage.getPixelWidthInMillimeters(im);
						
		new Saverx();
		
		Saverx.saveInLog("image "+ shortname);

		/* image reversing */
		Saverx.saveInLog("   image reversing...");
		StatusBar.showStatus("image reversing");
		// Flips the image's own processor in place, so the opened image is mirrored too and every
		// later output uses the mirrored orientation.
		ip.flipHorizontal();

		/* image processing */
		// image transformation
		Saverx.saveInLog("   bytes conversion...");
		StatusBar.showStatus("bytes conversion");
		ImageProcessor byteIp = ip.convertToByte(true);
		// The grey copy must be taken before autoThreshold changes byteIp in place; it keeps the
		// grey levels for the Merger overlay below.
		ImageProcessor duplicateIp = byteIp.duplicate();
		bim = new ImagePlus("8bit", duplicateIp);
    	byteIp.autoThreshold();
		ImagePlus morphoImp = new ImagePlus("morpho", byteIp);
		// Recomputed per image from the pixel size just read.
		int componentminsize = (int) ((componentMinSize / (getScaleFactor() * getScaleFactor())) + 0.5);
		int holeminsize = (int) ((holeMinSize / (getScaleFactor() * getScaleFactor())) + 0.5);
		Morpho morpho = new Morpho(morphoImp, componentminsize, holeminsize);
		// Cleans morphoImp in place and returns a separate image of the holes, which makeHoles
		// measures.
		ImageProcessor holesIp = morpho.cleanUpAndCopyHoles();
		ImagePlus holesImp = new ImagePlus("morpho - holes", holesIp);

		// surface measures
		Measures measures;
		// In merged mode the short name is passed so that rows from different images can be told
		// apart in the one shared file.
		if (merged) measures = new Measures(resultsfilename, shortname, aids);
		else measures = new Measures(resultsfilename, aids);
		measures.setScalefactor(getScaleFactor());
		measures.setDefaultMeasures(getDefaultMeasures());
		// make, makeHoles and mergeValues run in this order, so hole values exist before they are
		// merged.
		measures.make(morphoImp);
		measures.makeHoles(holesImp);
		measures.mergeValues();
		
		// remove aids
		OutputFiles output1 = new OutputFiles(morphoImp, measures);
		// Aids are erased from the cleaned binary image, and markers are then drawn on the erased
		// result.
		ImagePlus erasedImp = output1.eraseAids();
		
		// marker drawer
		OutputFiles output2 = new OutputFiles(erasedImp, measures);
		ImagePlus markedImp = output2.drawMarkers();
		
	    // outputs	    
		measures.save();
	    impath = pathimg + shortname;
	    // The marked image is saved under the root name, and the overlay below under the same name
	    // followed by +, e.g. leaf1 and leaf1+.
	    Saverx.save(markedImp, impath, outputimagesformat);
		if (display) markedImp.show();
		
	    // Overlays the marked image on the grey copy taken before thresholding.
	    Merger merger = new Merger(bim, markedImp);
	    ImagePlus mergedImp = merger.merge();
	    impath = pathimg + shortname + "+";
	    Saverx.save(mergedImp, impath, outputimagesformat);		    
		if (display) mergedImp.show();
    	
    	Saverx.saveInLog("   done...");
    	StatusBar.showStatus("");
  		}

	}
