package inputprocessor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

import weka.classifiers.AbstractClassifier;

/**
 * Reads a classifier written with Java serialization, gzipped when the name ends in ".gz".
 */
public class ClassifierLoader {

	private String path;

	public ClassifierLoader(String path) {
		this.path = path;
	}

	/**
	 * A missing or unreadable file, or an object that is not an AbstractClassifier, is an
	 * IOException.
	 */
	public AbstractClassifier getClassifier() throws IOException {
		if (path == null || path.isEmpty())
			throw new IOException("No classifier file");
		// A missing file throws FileNotFoundException, which is an IOException.
		InputStream is = new FileInputStream(path);
		try {
			if (path.endsWith(".gz"))
				is = new GZIPInputStream(is);
			try (ObjectInputStream ois = new ObjectInputStream(is)) {
				return (AbstractClassifier) ois.readObject();
			}
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("Not a classifier: " + path, e);
		} finally {
			// Also closes the file when building a wrapper stream throws. A second close of these
			// streams does nothing.
			is.close();
		}
	}
}
