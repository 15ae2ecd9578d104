package welvavex;

import ij.IJ;
import ij.plugin.PlugIn;

/**
 * The menu commands of plugins.config: the argument names the variant and the opening, 1 for the
 * current image, 2 for every image of its folder.
 */
public class WelvavexPlugIn implements PlugIn {

	public void run(String arg) {
		String[] words = arg.split(" ");
		int opening = Integer.parseInt(words[1]);
		if (words[0].equals("Welvavex")) new Welvavex().make(arg, IJ.getImage(), opening);
		else if (words[0].equals("WelvavexEducation")) new WelvavexEducation().make(arg, IJ.getImage(), opening);
		else if (words[0].equals("WelvavexWithAids")) new WelvavexWithAids().make(arg, IJ.getImage(), opening);
	}
}
