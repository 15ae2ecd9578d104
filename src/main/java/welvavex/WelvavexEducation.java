/*
 * Runs a leaf analysis inside ImageJ. It asks for settings, then processes either the opened image
 * or every image file in that image's folder. For each image it mirrors the pixels, converts them
 * to 8-bit and auto-thresholds them, then cleans the binary image with size limits converted from
 * mm² to pixel counts. It then measures the result and saves a marker image and a merge of those
 * markers with a grayscale copy. Settings such as output paths, formats, scale and size limits are
 * static, so values chosen in showDialog stay set for later instances. make calls showDialog, then
 * IJ.setupDialog, then analyse.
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

public class WelvavexEducation
{
	private String arg;
	private ImagePlus imp;
	private int[][][] fimage=null;
	/**
	 * Static, so every instance shares these, and each constructor overwrites them when it runs.
	 */
	private static String outputimagespath;
	private static String outputresultspath;
	private static String outputimagesformat;
	private static String outputresultsformat;
	private boolean outputsaved;
	private int stackSize;
	private String dpi;
	private String outputresultsfile;
	private String resultsfilename;
	private String measuretyp;
	private boolean mergefiles ;
	private boolean canceled;
	public static final int FILTEREDIMG=0, ORIGINIMG=1, BINARY = 2 ;
	/**
	 * Pixel side length in millimetres. When the image is calibrated, analyseImage replaces it
	 * with each image's own pixel width, and that value stays until the next image.
	 */
	private static double scale_factor=0.0846;
	/**
	 * True when the input image is calibrated. showDialog sets it and analyse and analyseImage
	 * read it.
	 */
	private static boolean scaled = true ;
	private static double componentMinSize=250.0 ;
	private static double holeMinSize=100.0 ;

	/**
	 * Defaults send both outputs to the JVM working directory.
	 */
	public WelvavexEducation() {
		this.outputimagespath = System.getProperty("user.dir");
		this.outputresultspath = System.getProperty("user.dir");
		this.outputsaved = false;
		this.outputimagesformat = "bmp";
		this.outputresultsformat = "csv";
		this.dpi="300";
		this.outputresultsfile = "only one results file";
		this.measuretyp = "default measures";
		this.componentMinSize=250.0;
		this.holeMinSize=100.0;
	}

	/**
	 * The results-file label is derived from mergedfiles so that the dialog preselects the choice
	 * matching the flag.
	 */
	public WelvavexEducation(String dpi, double compsize, double holesize,
			String imagespath, String resultspath,
			boolean mergedfiles, String imgformat, String resformat) {
		this.dpi=dpi;
		this.componentMinSize=compsize;
		this.holeMinSize=holesize;
		this.outputimagespath=imagespath;
		this.outputresultspath=resultspath;
		this.mergefiles=mergedfiles;
		if(mergedfiles)
			this.outputresultsfile="only one results file";
		else
			this.outputresultsfile="one results file per image";
		this.outputimagesformat=imgformat;
		this.outputresultsformat=resformat;
		this.measuretyp="default measures";
	}
	
	private String getResolution() {
		return this.dpi;
	}

	public static String getOutputImagesFormat()
	{
		return outputimagesformat;
	}
	public static String getOutputImagesPath()
	{
		return outputimagespath;
	}
	public static String getOutputResultsFormat()
	{
		return outputresultsformat;
	}
	public static String getOutputResultsPath()
	{
		return outputresultspath;
	}
	private double getScaleFactor() { return scale_factor ; }

	/**
	 * The pixel-size field is added only for uncalibrated images, so the number of numeric fields
	 * varies. Bad input falls back to fixed values: a scale of zero or less becomes 0.0846, a
	 * negative leaf size becomes 2.0 and a negative hole size becomes 1.0. On cancel it returns
	 * false before any setting is read.
	 */
	public boolean showDialog(ImagePlus imp)
	{
		GenericDialog gd = new GenericDialog("Leaver (Education) 1.2.1 - settings");

		scaled = true;
		if(!InfoImage.isCalibrated(imp)) {
			scaled=false;
			gd.addNumericField("input - pixel size (mm) : ", scale_factor, 5) ;
		}

		gd.addNumericField("Morpho : leaf - minimal size (mm2) : ", componentMinSize, 1) ;
		gd.addNumericField("         hole - minimal size (mm2) : ", holeMinSize, 1) ;
		gd.addMessage("____________________________________________");
		gd.addMessage("                       ");

		gd.addStringField("output images  - path ", outputimagespath, 20) ;
		gd.addStringField("output results - path ", outputresultspath, 20) ;
		String[] merging = new String[2] ;
		merging[0]="only one results file";
		merging[1]="one results file per image";
		gd.addChoice("output results - saving ",merging,outputresultsfile);

		String [] names=new String [5];
		names[0]="bmp";
		names[1]="gif";
		names[2]="jpeg";
		names[3]="png";
		names[4]="tiff";
		gd.addChoice("output - images format ", names, outputimagesformat);
		String [] rnames=new String [2];
		rnames[0]="csv";
		rnames[1]="txt";
		gd.addChoice("output - results format ", rnames, outputresultsformat);
		gd.showDialog();

		if (gd.wasCanceled())
			return false;

		// GenericDialog returns values in the order the fields were added, so these reads must
		// follow the same order and the same scaled condition.
		if(!scaled) {
			scale_factor=gd.getNextNumber();
			if(scale_factor<=0) scale_factor = 0.0846;
		}
		componentMinSize = gd.getNextNumber();
		if(componentMinSize<0) componentMinSize=2.0;
		holeMinSize = gd.getNextNumber();
		if(holeMinSize<0) holeMinSize=1.0;

		this.outputimagespath = gd.getNextString();
		this.outputresultspath = gd.getNextString();
		this.outputresultsfile=gd.getNextChoice();
		// The merge flag depends on an exact match with the first choice label.
		if(outputresultsfile.equals("only one results file"))
			mergefiles=true ;
		else 
			mergefiles=false ;
		this.outputimagesformat = gd.getNextChoice();
		this.outputresultsformat = gd.getNextChoice();

		System.out.println("Leaver (education) 1.2.1");
		if(scaled)
			System.out.println("\t\t scale factor (mm) : read for each image");
		else
			System.out.println("\t\t scale factor (mm) : "+scale_factor);
		// An area in mm² becomes a pixel count by dividing by the pixel side squared and rounding
		// through +0.5 and truncation. For example, 250 / (0.0846 × 0.0846) ≈ 34930.06 gives 34930
		// pixels, and 100 mm² gives 13972.
		System.out.println("         component | size (mm2) : "+componentMinSize+ " ---> pts : "+((int)((componentMinSize/(scale_factor*scale_factor))+0.5))) ;
		System.out.println("         hole | size (mm2) : "+holeMinSize+ " ---> pts : "+((int)((holeMinSize/(scale_factor*scale_factor))+0.5))) ;
		System.out.println("         measures : "+measuretyp) ;
		System.out.println("         output images | path : "+outputimagespath) ;
		System.out.println("         output results | path : "+outputresultspath) ;
		System.out.println("         output | results files : "+outputresultsfile) ;
		System.out.println("         output | images format : "+outputimagesformat) ;
		System.out.println("         output | results format : "+outputresultsformat) ;

		return true;

	}


	/**
	 * The opening value 1 processes the given image alone and 2 processes its whole folder. The
	 * method returns 0 for a null image, a cancelled dialog, any other opening value, or a DONE
	 * result from setupDialog, and returns 1 once analysis has run.
	 */
	public int make(String arg, ImagePlus imp, int opening)
	{
		if(imp==null)
			return 0;

		this.arg=arg;
		this.imp=imp;
		stackSize=0;
		int ret = 1 ;

		boolean apply = showDialog(imp);
		if(apply==true) {
			if(opening == 1 || opening == 2) {
				ret = IJ.setupDialog(imp,93);
				if(ret == ij.plugin.filter.PlugInFilter.DONE) return 0 ;
				analyse(imp, opening);
				return 1 ;
			}
			else return 0 ;
		} else {
			System.out.println("Welvavex - aborted by the user ");
			return 0 ;
		}
	}

	/**
	 * Writes the settings to the log first, then picks single-image or folder mode.
	 */
	private void analyse(ImagePlus imp, int opening)
	{
		imp.getStack();
		imp.getStackSize();

		String separator = String.valueOf(File.separatorChar) ;

		String pathimg=null;
		String pathres=null;

		Saverx.resetLog() ;
		Saverx.saveInLog("Leaver 1.2.1 (Education) - used settings ");
		if(scaled)
			Saverx.saveInLog("\t\t scale factor (mm) : read for each image");
		else
			Saverx.saveInLog("\t\t scale factor (mm) : "+scale_factor);
		Saverx.saveInLog("   component | size (cm2) : "+componentMinSize+ " ---> pts : "+((int)((componentMinSize/(scale_factor*scale_factor))+0.5))) ;
		Saverx.saveInLog("   hole | size (cm2) : "+holeMinSize+ " ---> pts : "+((int)((holeMinSize/(scale_factor*scale_factor))+0.5))) ;
		Saverx.saveInLog("   measures : "+measuretyp) ;
		Saverx.saveInLog("   output images | path : "+outputimagespath) ;
		Saverx.saveInLog("   output results | path : "+outputresultspath) ;
		Saverx.saveInLog("   output | results files : "+outputresultsfile) ;
		Saverx.saveInLog("   output | images format : "+outputimagesformat) ;
		Saverx.saveInLog("   output | results format : "+outputresultsformat) ;
		Saverx.saveInLog("_________________________________________________________________");

		// The extension test accepts only all-lowercase or all-uppercase forms. A mixed-case name
		// such as "Jpg" is skipped without any log entry.
		if(opening == 1) { 
			String extension = Path.getExtension(imp.getTitle()) ;

			if(extension.equals("bmp")	|| extension.equals("jpg")	|| extension.equals("jpeg")	|| extension.equals("gif")	|| 
					extension.equals("tif")	|| extension.equals("tiff")	|| extension.equals("png")	||
					extension.equals("BMP")	|| extension.equals("JPG")	|| extension.equals("JPEG")	|| extension.equals("GIF")	|| 
					extension.equals("TIF")	|| extension.equals("TIFF")	|| extension.equals("PNG")	) {
				pathimg=getOutputImagesPath()+separator;
				pathres=getOutputResultsPath()+separator;
				int fileformat=imp.getOriginalFileInfo().fileFormat;
				// only BMP, GIF/JPEG, TIFF and PNG (read through ImageIO) inputs are processed
				if(fileformat!=FileInfo.BMP && fileformat!=FileInfo.GIF_OR_JPG && fileformat!=FileInfo.TIFF && fileformat!=FileInfo.IMAGEIO) {
					Saverx.saveInLog("warning : treatment of file "+imp.getTitle()+" aborted - bad fileformat returned ("+fileformat+")") ;
				} else {
					// In single-image mode the results file sits in the results path and is named
					// after the image's root name.
					resultsfilename=pathres+Path.getRootName(imp.getTitle())+"."+outputresultsformat;
					new Measures().initEdResultsFile(resultsfilename,false);
					analyseImage(imp,pathimg,pathres,true,false) ;
				}
			}
		}

		else if(opening == 2) { 
			// Output images go into a subfolder, created under the images path and named after the
			// input folder's short name.
			new Saverx() ;			
			String folder=imp.getOriginalFileInfo().directory ;
			String shortfolder=Path.getShortName(folder);

			pathimg=getOutputImagesPath()+separator;
			Saverx.addFolder(pathimg,shortfolder);
			pathimg+=shortfolder+separator ;

			// Merged mode opens one results file per folder at the results root. Otherwise the
			// results folder also gets a subfolder, and each image starts its own file inside it.
			if(mergefiles) {
				pathres=getOutputResultsPath()+separator;
				resultsfilename=pathres+shortfolder+"."+outputresultsformat;
				new Measures().initEdResultsFile(resultsfilename,mergefiles);
			} else {
				String outputrpath=getOutputResultsPath()+separator;
				Saverx.addFolder(outputrpath,shortfolder);
				pathres=outputrpath+shortfolder+separator ;
			}

			File[] list = Folder.getFilesList(new File(folder));
			// Progress advances for every entry, including directories and skipped files, so it
			// reaches 1.0 at the last entry and is reset to 0 afterwards.
			for(int i=0 ; i<list.length ; i++){
				if(list[i].isFile()) {
					String extension = Path.getExtension(list[i].getName()) ;
					if(extension.equals("bmp")	|| extension.equals("jpg")	|| extension.equals("jpeg")	|| extension.equals("gif")	|| 
							extension.equals("tif")	|| extension.equals("tiff")	|| extension.equals("png")	||
							extension.equals("BMP")	|| extension.equals("JPG")	|| extension.equals("JPEG")	|| extension.equals("GIF")	|| 
							extension.equals("TIF")	|| extension.equals("TIFF")	|| extension.equals("PNG")	) {
						String fname=list[i].getParent()+separator+list[i].getName() ;
						ImagePlus mimp=new ImagePlus(fname);
						// A file opened without file info counts as UNKNOWN, so it is logged and
						// skipped like any other unsupported format.
						int fileformat=mimp.getOriginalFileInfo()==null ? FileInfo.UNKNOWN : mimp.getOriginalFileInfo().fileFormat;
						if(fileformat!=FileInfo.BMP && fileformat!=FileInfo.GIF_OR_JPG && fileformat!=FileInfo.TIFF && fileformat!=FileInfo.IMAGEIO) {
							Saverx.saveInLog("warning : treatment of file "+fname+" aborted - bad fileformat returned ("+fileformat+")") ;
						} else {
							if(!mergefiles) {
								resultsfilename=pathres+Path.getRootName(mimp.getTitle())+"."+outputresultsformat;
								new Measures().initEdResultsFile(resultsfilename,mergefiles);
							}
							// Folder mode passes display as false, so no result windows open while
							// the batch runs.
							analyseImage(mimp,pathimg,pathres,false,mergefiles) ;
						}
					}
				}
				StatusBar.showProgress((double)(i+1)/list.length);
			}
			StatusBar.showProgress(0.0);
			return ;
		}
	}

	/**
	 * Pads to at least four digits: 7 gives "0007", 42 gives "0042" and 12345 stays "12345".
	 */
	private String getIndex(int s)
	{
		String index ;
		if (s<10) index = "000"+s ;
		else if (s<100) index = "00"+s ;
		else if (s<1000) index = "0"+s ;
		else index=""+s;
		return index ;
	}

	/**
	 * Saves two images per input, the marker image under the root name and the merge under the
	 * root name followed by "+". Both use the chosen image format and the folder given by pathimg.
	 */
	private void analyseImage(ImagePlus im, String pathimg, String pathres, boolean display, boolean merged)
	{
		String shortname=Path.getRootName(im.getTitle());
		ImageProcessor ip = im.getProcessor();
		// Because the scale is static, the pixel limits below use this image's own calibration.
		if(scaled)
			scale_factor = InfoImage.getPixelWidthInMillimeters(im) ;

		new Saverx();
		Saverx.saveInLog("image "+shortname);
		Saverx.saveInLog("   image reversing...");
		StatusBar.showStatus("image reversing");

		// The flip acts on the input image's own processor, so the mirrored pixels carry through
		// every later step.
		ip.flipHorizontal() ;

		Saverx.saveInLog("   bytes conversion...");
		StatusBar.showStatus("bytes conversion");

		ImageProcessor ip2 = ip.convertToByte(true);
		// The duplicate keeps an unthresholded grayscale copy for the final merge, because ip2 is
		// thresholded in place next.
		ImageProcessor bip = ip2.duplicate();
		ImagePlus bim = new ImagePlus("8bit",bip);

		ip2.autoThreshold();
		ImagePlus imp2=new ImagePlus("morpho",ip2);


		// The limits are recomputed for each image, since the scale factor can change between
		// images.
		int componentminsize=(int) ((componentMinSize/(getScaleFactor()*getScaleFactor()))+0.5) ;
		int holeminsize=(int) ((holeMinSize/(getScaleFactor()*getScaleFactor()))+0.5) ;

		Morpho morpho=new Morpho(imp2,componentminsize,holeminsize);
		morpho.cleanUpX();

		Measures measures ;
		// In merged mode the short name is passed as well, since several images write to the same
		// results file.
		if(merged) measures = new Measures(resultsfilename,shortname);
		else measures = new Measures(resultsfilename);
		measures.setScalefactor(getScaleFactor());
		measures.makeEd(imp2);
		OutputFiles outputfiles = new OutputFiles(imp2,measures);
		ImagePlus imp3 = outputfiles.drawMarkers();
		// Results are saved only after measuring and drawing the markers are done.
		measures.saveEd();
		String impath=pathimg+shortname ;
		Saverx.save(imp3,impath,outputimagesformat);
		if(display==true) 
			imp3.show();

		// Combines the grayscale copy with the marker image to make the second output.
		Merger merger=new Merger(bim,imp3);
		ImagePlus imp4=merger.merge();
		impath=pathimg+shortname+"+" ;
		Saverx.save(imp4,impath,outputimagesformat);
		if(display==true) 
			imp4.show();
		Saverx.saveInLog("   done...");
		StatusBar.showStatus("");
	}
}
