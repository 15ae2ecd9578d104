/*
 * Runs every command listed in plugins.config on a saved image made current in ImageJ. Each must
 * write a header and three leaves, with the column count of its variant.
 */
package welvavex;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class WelvavexPlugInTest {

	@Test
	public void eachMenuCommandRunsItsVariantOnTheImageOrItsFolder() throws Exception {
		File folder = Scans.newFolder("scans");
		Scans.save(WelvavexEducationTest.scan(), folder, "leaves.tif");
		List<String> commands = Files.readAllLines(Paths.get(getClass().getResource("/plugins.config").toURI()), StandardCharsets.UTF_8);
		assertEquals(6, commands.size());
		for (String command : commands) {
			// The argument is the quoted text in the command's parentheses; one ending in 1 works
			// on the image, any other on its folder, whose results go to a subfolder named after
			// it.
			String arg = command.substring(command.indexOf("(\"")+2, command.indexOf("\")"));
			File out = Scans.newFolder("out");
			ImagePlus imp = ij.IJ.openImage(new File(folder, "leaves.tif").getPath());
			WindowManager.setTempCurrentImage(imp);
			Scans.make(Scans.options(out, "one results file per image", "png", "csv"), () -> {
				new WelvavexPlugIn().run(arg);
				return 0;
			});

			File results = new File(out, arg.endsWith("1") ? "leaves.csv" : "scans/leaves.csv");
			List<String[]> rows = Scans.read(results);
			assertEquals(command, arg.startsWith("WelvavexEducation") ? 4 : 10, rows.get(0).length);
			assertEquals(command, 4, rows.size());
		}
	}
}
