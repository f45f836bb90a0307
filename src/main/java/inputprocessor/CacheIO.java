/*
 * Saves an image as PNG at <path>/normalized/<subdir>/<title>.png and creates the folders first.
 * If creating them fails, the failure is shown to the user and the save is still attempted.
 */
package inputprocessor;

import ij.IJ;
import ij.ImagePlus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;

class CacheIO {
    protected static void saveImage(ImagePlus image, String path, String subdir) {
        Path dir = Paths.get(path, "normalized", subdir);
        if (!Files.exists(dir)) {
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                IJ.showMessage(new StringBuilder("<html>Could not create directory<br>").append(dir).append("</html>").toString());
            }
        }

        String fn = new StringJoiner(".").add(image.getTitle()).add("png").toString();

        IJ.save(image, Paths.get(dir.toString(), fn).toString());
    }
}
