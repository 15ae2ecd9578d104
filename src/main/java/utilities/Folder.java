package utilities;

import java.io.File;
import java.util.Arrays;

public class Folder {

	/** The folder's entries sorted by name. */
	public static File[] getFilesList(File dir) {
		File[] list = dir.listFiles();
		Arrays.sort(list);
		return list;
	}
}
