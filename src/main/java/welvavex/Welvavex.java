/*
 * Runs a leaf-image analysis in ImageJ: a settings dialog fills mostly static configuration, then
 * either the current image or every image file in its folder is thresholded, cleaned, measured and
 * written out. Control goes from make to showDialog, then analyse, then analyseImage once per
 * accepted image. analyseImage reads the static sizes, scale flag and output formats, so
 * showDialog or the full constructor must run first for them to hold the wanted values. Each image
 * passes through a chain of binary images (blade, holes, blade plus holes, blade without holes)
 * that Morpho, Leaf and Measures work on, and the results go to a results file prepared beforehand
 * plus two saved images. Settings and per-image steps are written to the Saverx log, which analyse
 * resets at the start of each run.
 */
package welvavex;

import gui.StatusBar;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.List;

import utilities.Folder;
import utilities.InfoImage;
import utilities.Merger;
import utilities.Morpho;
import utilities.Path;
import utilities.Saverx;

import utilitiesIJ.BinaryProcessorCalculator;

public class Welvavex
    {
    private String arg;
    private ImagePlus imp;
    
    /**
     * These sizes, paths and formats are static, so every Welvavex instance shares them and each
     * constructor or dialog overwrites the values of all others.
     */
    private int[][][] fimage = null;
    
    private static String outputimagespath;
    private static String outputresultspath; 
    private static String outputimagesformat;
    private static String outputresultsformat;
    private boolean outputsaved;
    private int stackSize;
    private String dpi; 
    /**
     * Holds one of the two labels offered by the dialog's saving choice; it preselects that
     * choice, and its text decides mergefiles when the dialog is accepted.
     */
    private String outputresultsfile;
    /**
     * Full path of the current results file; analyse sets it before each analyseImage call, which
     * hands it to Measures.
     */
    private String resultsfilename;
    private String measuretyp;
    private String aboutpetioles;
    /**
     * Set from the merge argument or from the dialog's saving choice; the no-argument constructor
     * leaves it false.
     */
    private boolean mergefiles;
    private boolean delete_petioles;
    private boolean canceled;
    
    public static final int FILTEREDIMG = 0;
    public static final int ORIGINIMG = 1;
    public static final int BINARY = 2;
       
    /**
     * Pixel size in millimetres used to turn mm² thresholds into pixel counts; the same value is
     * the fallback when a typed pixel size is zero or negative.
     */
    private static double scale_factor = 0.0846;
    /**
     * Set by showDialog from the current image: once it is uncalibrated, every image of this run
     * uses the typed pixel size instead of its own calibration.
     */
    private static boolean scaled = true;
    
    /**
     * Minimal areas in mm² for a kept leaf component and a kept hole; analyseImage converts them
     * to pixel counts by dividing by the squared pixel size.
     */
    private static double componentMinSize = 250.00000;
    private static double holeMinSize = 100.0;
    
    /**
     * Chosen through the measures choice; passed to Measures both when a results file is
     * initialised and for each image.
     */
    private boolean default_measures;
    
    /**
     * Defaults used before the first dialog; it also resets the shared static paths to the working
     * directory and the static sizes to 250 and 100 mm².
     */
    public Welvavex()
        {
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
        delete_petioles = false;
        }
    
    
    /**
     * Sets every shared setting at once without a dialog; merge picks which saving label
     * outputresultsfile holds, so a later dialog preselects the matching choice. The scale factor
     * and the scaled flag keep their current values.
     */
    public Welvavex (String dpi, double componentMinSize, double holeMinSize,
            String imagespath, String resultspath, boolean merge, String imagesformat, String resultsformat)
        {
        this.dpi = dpi;
        Welvavex.componentMinSize = componentMinSize;
        Welvavex.holeMinSize = holeMinSize;
        outputimagespath = imagespath;
        outputresultspath = resultspath;
        this.mergefiles = merge;
        if (merge) outputresultsfile = "only one results file";
        else outputresultsfile = "one results file per image";
        outputimagesformat = imagesformat;
        outputresultsformat =resultsformat;  
        measuretyp = "default measures";
        default_measures = true;
        delete_petioles = false;
        }
    
    
    private String getResolution() {return dpi;}
    
    public boolean getDefaultMeasures() {return default_measures;}
    
    public static String  getOutputImagesFormat() {return outputimagesformat;}
    
    public static String getOutputImagesPath() {return outputimagespath;}
    
    public static String getOutputResultsFormat() {return outputresultsformat;}

    public static String getOutputResultsPath() {return outputresultspath;}
    
    private double getScaleFactor(){return scale_factor;}
    
    /**
     * Builds the settings dialog and, unless cancelled, copies its values into the fields and
     * prints them to standard output; returns false on cancel.
     */
    public boolean showDialog(ImagePlus imp)
        {    
        GenericDialog gd = new GenericDialog("Leaver 2.2.2 - settings");
        
        boolean calibrated = InfoImage.isCalibrated(imp);
        // scaled is reset before the dialog opens, so even a cancelled dialog leaves it matching
        // the current image's calibration.
        scaled = true;
        if (!calibrated) 
            {
            scaled = false;
            gd.addNumericField("input - pixel size (mm) : ", scale_factor, 5);
            }
        
        gd.addNumericField("Morpho : leaf - minimal size (mm2) : ", componentMinSize, 1);
        gd.addNumericField("         hole - minimal size (mm2) : ", holeMinSize, 1);
                
        String[] meas = new String[2];
        meas[0] = "default measures";
        meas[1] = "use IJ measures setting";
        gd.addChoice("internal - measures ", meas, "default measures");
        
        String [] apet = new String[2];
        apet[0] = "merge";
        apet[1] = "delete";
        gd.addChoice("about petiole ", apet, "merge");
        
        gd.addMessage("____________________________________________");
        gd.addMessage("                       ");
        gd.addStringField("output images  - path ", outputimagespath, 20);
        gd.addStringField("output results - path ", outputresultspath, 20);
        
        String[] merging = new String[2];
        merging[0] = "only one results file";
        merging[1] = "one results file per image";
        gd.addChoice("output results - saving ", merging, outputresultsfile);
                
        String[] names = new String[5];
        names[0] = "bmp";
        names[1] = "gif";
        names[2] = "jpeg";
        names[3] = "png";
        names[4] = "tiff";
        gd.addChoice("output - format ", names, outputimagesformat);
        
        String[] rnames = new String[2];
        rnames[0] = "csv";
        rnames[1] = "txt";
        gd.addChoice("output - results format ", rnames, outputresultsformat);
        
        gd.showDialog();
        if (gd.wasCanceled()) 
            return false; 
                
        // GenericDialog hands back values in the order the fields were added, so this read must
        // stay guarded by the same condition as the pixel-size field; otherwise it would consume
        // the leaf size.
        if (!scaled) 
            {
            scale_factor = gd.getNextNumber();
            if (scale_factor <= 0.0) scale_factor = 0.0846;
            }
        
        componentMinSize = gd.getNextNumber();
        // Negative sizes fall back to 2 and 1 mm², while zero is kept as typed.
        if (componentMinSize < 0.0) componentMinSize = 2.0;
        holeMinSize = gd.getNextNumber();
        if (holeMinSize < 0.0) holeMinSize = 1.0;
        
        // The five choices are read in the order they were added: measures, petioles, results
        // saving, image format, results format.
        measuretyp = gd.getNextChoice();
        if (measuretyp.equals("default measures"))  default_measures = true;
        else  default_measures = false;  
        aboutpetioles = gd.getNextChoice();
        if (aboutpetioles.equals("merge"))  delete_petioles = false;
        else  delete_petioles = true;  
        
        outputimagespath = gd.getNextString();
        outputresultspath = gd.getNextString();
        
        outputresultsfile = gd.getNextChoice();
        if (outputresultsfile.equals("only one results file")) mergefiles = true;
        else mergefiles = false;
        
        outputimagesformat = gd.getNextChoice();
        outputresultsformat = gd.getNextChoice();
        
        System.out.println("Leaver 2.2.2");
        
        if (scaled) System.out.println("\t\t scale factor (mm) : read for each image");
        else System.out.println("\t\t scale factor (mm) : " + scale_factor);
        
        // Worked example with the defaults: 0.0846² = 0.00715716 mm² per pixel, so 250 mm² gives
        // 250 / 0.00715716 ≈ 34930.05, plus 0.5 and truncated to 34930 pixels; 100 mm² gives
        // 13972.
        System.out.println("         component | size (mm2) : " + componentMinSize + " ---> pts : " + (int)(componentMinSize/(scale_factor*scale_factor) + 0.5));
        System.out.println("         hole | size (mm2) : " + holeMinSize + " ---> pts : " + (int)(holeMinSize/(scale_factor*scale_factor) + 0.5));
        
        System.out.println("         measures : " + measuretyp);
        System.out.println("         about petioles : " + aboutpetioles);
        
        System.out.println("         output images | path : " + outputimagespath);
        System.out.println("         output results | path : " + outputresultspath);
        System.out.println("         output | results files : " + outputresultsfile);
        System.out.println("         output | images format : " + outputimagesformat);
        System.out.println("         output | results format : " + outputresultsformat);                
        
        return true; 
            
        }
    
    
    /**
     * Returns 0 for a null image, a cancelled dialog, an opening mode other than 1 or 2, or a DONE
     * answer from IJ.setupDialog, and 1 once analyse has run. The dialog is shown before the mode
     * is checked, so an unknown mode still asks for settings.
     */
    public int make(String arg, ImagePlus imp, int opening)
        {  
        if ( imp == null ) return 0;
        this.arg = arg;
        this.imp = imp;
        stackSize = 0;
        int ret = 1;
        boolean apply = showDialog(imp);
                    
        if (apply)
            {
            // opening : 1 = single image, 2 = whole folder
            if ( opening == 1 || opening == 2)
                {
                // IJ.setupDialog receives the plugin-filter flags given here and returns
                // PlugInFilter.DONE when the user cancels, which ends the run with 0.
                ret = IJ.setupDialog(imp, 93);
                if (ret == ij.plugin.filter.PlugInFilter.DONE) return 0;
                analyse(imp, opening);
                return 1;
                }   
            return 0;
            }
        else
            {
            System.out.println("Welvavex - aborted by the user ");
            return 0;
            }
        }    
    
    /**
     * Writes the settings to a freshly reset log, prepares the results file, then analyses either
     * the given image (opening 1) or every accepted file in the folder that image was opened from
     * (opening 2).
     */
    private void analyse(ImagePlus imp, int opening)
        {
        imp.getStack();
        imp.getStackSize();
        String separator = String.valueOf(File.separatorChar);        
        Saverx.resetLog();
        
        Saverx.saveInLog("Leaver 2.2.2 - used settings ");
        
        if (scaled) Saverx.saveInLog("\t\t scale factor (mm) : read for each image");
        else Saverx.saveInLog("\t\t scale factor (mm) : " + scale_factor);
        
        Saverx.saveInLog("   scale factor : " + scale_factor);
        Saverx.saveInLog("   component | size (cm2) : " + componentMinSize + " ---> pts : " + (int)(componentMinSize/(scale_factor*scale_factor) + 0.5));
        Saverx.saveInLog("   hole | size (cm2) : " + holeMinSize + " ---> pts : " + (int)(holeMinSize/(scale_factor*scale_factor) + 0.5));
        
        Saverx.saveInLog("   measures : "+ measuretyp);
        
        Saverx.saveInLog("   output images | path : " + outputimagespath);
        Saverx.saveInLog("   output results | path : " + outputresultspath);
        Saverx.saveInLog("   output | results files : " + outputresultsfile);
        Saverx.saveInLog("   output | images format : " + outputimagesformat);
        Saverx.saveInLog("   output | results format : " + outputresultsformat);
        Saverx.saveInLog("_________________________________________________________________");
                
        if (opening == 1) 
            {
            String extension = Path.getExtension(imp.getTitle());
            // The extension test is an exact, case-sensitive match against this list, so a
            // mixed-case name such as .Jpg is skipped; here a rejected image returns without any
            // log entry.
            if (!(
                extension.equals("bmp") ||
                extension.equals("jpg") || 
                extension.equals("jpeg") || 
                extension.equals("gif") || 
                extension.equals("tif") || 
                extension.equals("tiff") || 
                extension.equals("png") ||
                extension.equals("BMP") ||
                extension.equals("JPG") || 
                extension.equals("JPEG") || 
                extension.equals("GIF") || 
                extension.equals("TIF") || 
                extension.equals("TIFF") || 
                extension.equals("PNG")
                )) return;
                            
            String pathimg = getOutputImagesPath() + separator;
            String pathres = getOutputResultsPath() + separator;   
            
            int fileformat = imp.getOriginalFileInfo().fileFormat;
            // A matching extension is not enough; the format reported when opening must also be
            // one of these four (PNG is read through ImageIO), otherwise only a warning is logged.
            if ( fileformat == FileInfo.BMP || fileformat == FileInfo.TIFF ||
                 fileformat == FileInfo.GIF_OR_JPG || fileformat == FileInfo.IMAGEIO )
                {
                resultsfilename = pathres + Path.getRootName(imp.getTitle()) + "." + outputresultsformat;
                // init the results file
                Measures mres = new Measures();
                // initResultsFile runs once, before analyseImage, because analyseImage only builds
                // a Measures on the existing resultsfilename.
                mres.initResultsFile(resultsfilename, false, default_measures);  // single image analysis : not merged            
                analyseImage(imp, pathimg, pathres, true, false);     // display true, merged false 
                }
            else
                Saverx.saveInLog("warning : treatment of file " + imp.getTitle() + " aborted - bad fileformat returned (" + fileformat + ")");
            }
        
        else if (opening == 2) 
            {
            new Saverx();
            // The folder to scan is the directory the current image was opened from; its short
            // name names the output images subfolder and also the merged results file or the
            // per-image results subfolder.
            String folder = imp.getOriginalFileInfo().directory;
            String shortfolder = Path.getShortName(folder);
                      
            // create the folder OUTPUTimages / shortfolder
            String path = getOutputImagesPath() + separator;
            Saverx.addFolder(path, shortfolder); // find or create a folder with that name
            String pathimg = path + shortfolder + separator;
            
            // one merged results file, or a folder OUTPUTresults / shortfolder for one file per image
            String pathres;
            // With merging, one file named after the folder collects every image and is
            // initialised once here; otherwise a results subfolder receives a separate file per
            // image, initialised inside the loop.
            if (mergefiles) 
                {
                pathres = getOutputResultsPath()+ separator;
                resultsfilename = pathres + shortfolder + "." + outputresultsformat;
                Measures mres = new Measures();
                mres.initResultsFile(resultsfilename, mergefiles, default_measures);
                }
            else
                {
                path = getOutputResultsPath() + separator;
                Saverx.addFolder(path, shortfolder); // find or create a folder with that name
                pathres = path + shortfolder + separator;
                }
                                
            File[] list = Folder.getFilesList(new File(folder));
            
            // analysis of each folder's image file
            for (int i=0; i<list.length; i++)
                {
                if (list[i].isFile()) 
                    {
                    // read and test the file type
                    String extension = Path.getExtension(list[i].getName());
                    if ((
                         extension.equals("bmp") ||
                         extension.equals("jpg") || 
                         extension.equals("jpeg") || 
                         extension.equals("gif") || 
                         extension.equals("tif") || 
                         extension.equals("tiff") || 
                         extension.equals("png") ||
                         extension.equals("BMP") ||
                         extension.equals("JPG") || 
                         extension.equals("JPEG") || 
                         extension.equals("GIF") || 
                         extension.equals("TIF") || 
                         extension.equals("TIFF") || 
                         extension.equals("PNG")
                        )) 
                        {
                        String fname = list[i].getParent() + separator + list[i].getName();
                        ImagePlus mimp = new ImagePlus(fname);
                        // A null file info is treated as UNKNOWN, so such a file only logs the
                        // warning below instead of being analysed.
                        int fileformat = mimp.getOriginalFileInfo() == null ? FileInfo.UNKNOWN : mimp.getOriginalFileInfo().fileFormat;                        
                        if (fileformat == FileInfo.BMP || fileformat == FileInfo.TIFF || 
                            fileformat == FileInfo.GIF_OR_JPG || fileformat == FileInfo.IMAGEIO)
                            {
                            if (!mergefiles)
                                {
                                resultsfilename = pathres + Path.getRootName(mimp.getTitle()) + "." + outputresultsformat;
                                Measures mres = new Measures();
                                mres.initResultsFile(resultsfilename, mergefiles, default_measures);
                                }
                            // Folder images are never shown; merged tells analyseImage to build
                            // its Measures with the image name as well, because the results file
                            // is shared.
                            analyseImage(mimp, pathimg, pathres, false, mergefiles); 
                            }
                        else
                            Saverx.saveInLog("warning : treatment of file " + fname + " aborted - bad fileformat returned (" + fileformat + ")");
                        } 
                    } // image file read/test
                        
                // Progress counts every directory entry, including subfolders and skipped files,
                // so it reaches 1.0 after the last entry; it is reset to 0 once the loop ends.
                StatusBar.showProgress((double)(i+1)/list.length);
                } // loop on images
            StatusBar.showProgress(0.0);
            }
        
        else return;
             
        }
    
    /**
     * Left-pads a number with zeros to four digits: 7 gives 0007, 42 gives 0042, 512 gives 0512,
     * and 12345 stays 12345 because no padding applies from 1000 upward. A negative value also
     * counts as under 10 and gets three zeros in front.
     */
    private String getIndex(int s)
        {
        String index;
        if (s < 10) index = "000" + s;
        else if ( s < 100) index = "00" + s;
        else if (s < 1000) index = "0" + s;
        else index = "" + s;
        return index;
        }
    
    /**
     * Processes one image: converts the mm² limits to pixels, builds blade and hole masks,
     * optionally removes petioles, measures, then saves the results and two images.
     */
    private void analyseImage(ImagePlus im, String pathimg, String pathres, boolean display, boolean merged)
        {                
        String shortname = Path.getRootName(im.getTitle());
        
        ImageProcessor ip = im.getProcessor();
        
                
        // For calibrated runs the static scale factor is replaced by this image's own pixel width,
        // so the pixel limits below follow each image; uncalibrated runs keep the typed value.
        if (scaled) scale_factor = InfoImage.getPixelWidthInMillimeters(im);

        Saverx.saveInLog("image "+shortname);
        
        // image reversing
        Saverx.saveInLog("   image reversing...");
        StatusBar.showStatus("image reversing");    
        // Flipping changes the pixels of the processor held by im itself, so the opened image is
        // mirrored as well.
        ip.flipHorizontal();
                
        // bytes conversion
        Saverx.saveInLog("   bytes conversion...");
        StatusBar.showStatus("bytes conversion"); 
        // convertToByte(true) scales the intensity range into 0..255 rather than clipping it.
        ImageProcessor ip2 = ip.convertToByte(true);

        // copy for recall after measurment
        ImageProcessor bip = ip2.duplicate();
        // This 8-bit copy, taken before thresholding, is what Merger combines with the marked
        // result at the end.
        ImagePlus bim = new ImagePlus("8bit", bip);
              
        // automatic thresholding 
        ip2.autoThreshold();

        // After autoThreshold has made ip2 binary, invert swaps the pixel values of foreground and
        // background, and invertLut swaps the display table so the image looks as before while its
        // values are reversed.
        ip2.invert();
        ip2.invertLut();
        
        ImagePlus imp2 = new ImagePlus("morpho - component", ip2);
                      
        // Same rounding as printed by showDialog, but with the scale factor now current for this
        // image; Morpho receives pixel counts, not areas.
        int componentminsize = (int)(componentMinSize/(getScaleFactor()*getScaleFactor()) + 0.5);
        int holeminsize = (int)(holeMinSize/(getScaleFactor()*getScaleFactor()) + 0.5);
                
        Morpho morpho = new Morpho(imp2, componentminsize, holeminsize);
        // ip2h is the hole image returned by Morpho; its LUT is then inverted, as ip2's was.
        ImageProcessor ip2h = morpho.cleanUpAndCopyHoles();
  
        ip2h.invertLut();
        
        ImagePlus imp2h = new ImagePlus("morpho - holes", ip2h);
        
        // totalblade image 
        ByteProcessor ip3 = BinaryProcessorCalculator.add(ip2, ip2h);
        // BinaryProcessorCalculator.add combines the blade image ip2 with the hole image into ip3,
        // the blade with its holes included; Leaf works on this image.
        ImagePlus imp3 = new ImagePlus("balde+holes", ip3);
        
        // initialisation des metriques 
        Measures measures;
        // A merged file is shared by several images, so Measures also receives the image name;
        // otherwise the file belongs to this image alone.
        if (merged) measures = new Measures(resultsfilename, shortname);
        else measures = new Measures(resultsfilename);

        measures.setScalefactor(this.getScaleFactor());
        
        measures.setDefaultMeasures(getDefaultMeasures());
        
        // table of positions       
        List<Integer> seedsList = morpho.getComponentsSeed();

        boolean displays = false;
        // Each seed from Morpho starts one Leaf whose result is copied back into imp3, so later
        // leaves and the subtraction below see the earlier removals.
        if (delete_petioles)
            {
            for  (int s=0; s<seedsList.size(); s++) 
                {
                // seed position
                int seed = seedsList.get(s);                    
                Leaf leaf = new Leaf(imp3, seed, displays);               
                leaf.analyse();
                // delete the petiole 
                leaf.copyInto(imp3);
                }
            }
        
        // Subtracting the holes from the possibly petiole-trimmed blade gives the surface that is
        // measured; the holes are measured separately through imp2h.
        ByteProcessor ip4 = BinaryProcessorCalculator.subtractFirstFromSecond((ByteProcessor) ip2h, ip3); 
                
        ImagePlus imp4 = new ImagePlus("processed image", ip4);
        // make, makeHoles and mergeValues run in this order, before markers are drawn and before
        // the results are saved.
        measures.make(imp4);
        measures.makeHoles(imp2h);
        measures.mergeValues();
     
        // modifie la matrice image melior apres morpho ET mesures...
        ImagePlus imp5 = new OutputFiles(imp4, measures).drawMarkers();
        // save is called only after drawMarkers has used the filled Measures.
        measures.save();
        String impath = pathimg + shortname;
        // The marked image is saved under the image's root name and the merged overlay under the
        // same name followed by +, both in the chosen image format.
        Saverx.save(imp5, impath, outputimagesformat);
        // Images are shown only for single-image runs; folder runs pass display as false.
        if (display) imp5.show();
        
        // merge image aquarelle...
        ImagePlus imp6 = new Merger(bim, imp5).merge();
        impath = pathimg + shortname + "+";
        Saverx.save(imp6, impath, outputimagesformat);
        if (display) imp6.show();
                                                
        Saverx.saveInLog("   done...");
        // Clears the status text left by the steps above.
        StatusBar.showStatus(""); 
        }
    
    }
