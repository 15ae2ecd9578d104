package utilities;

import java.io.File;

/**
 * Parts of file and folder names.
 */
public class Path {

	/** The text after the last dot, "" when there is none. */
	public static String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0) return "";
		return name.substring(dot+1);
	}

	/** The name less its last dot and extension. */
	public static String getRootName(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0) return name;
		return name.substring(0, dot);
	}

	/** The last folder name of a directory path: "/a/scans/" gives "scans". */
	public static String getShortName(String folder) {
		return new File(folder).getName();
	}
}
