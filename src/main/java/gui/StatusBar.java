package gui;

import ij.IJ;

/**
 * ImageJ's status bar and progress bar.
 */
public class StatusBar {

	public static void showStatus(String message) {
		IJ.showStatus(message);
	}

	public static void showProgress(double progress) {
		IJ.showProgress(progress);
	}
}
