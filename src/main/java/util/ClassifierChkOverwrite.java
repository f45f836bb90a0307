package util;

import IsletJ.Parameters;

import ij.IJ;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * Asks before training overwrites an existing classifier file.
 */
public class ClassifierChkOverwrite {

	/**
	 * Sets {@link Parameters#classifierConfirmed} true only when the user agrees to overwrite file;
	 * without a display nobody can agree, so it stays false.
	 */
	public static boolean checkFile(File file) {
		boolean yes = false;
		// Without a display the dialog cannot be shown, so the answer is no and only a log line is
		// written.
		if (GraphicsEnvironment.isHeadless()) {
			IJ.log("Classifier " + file.getPath() + " exists and is not overwritten.");
		} else {
			int answer = JOptionPane.showConfirmDialog(null,
					"The classifier file " + file.getName() + " already exists.\nOverwrite it?",
					"Overwrite classifier", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Closing the dialog counts as no.
			yes = answer == JOptionPane.YES_OPTION;
		}
		// Set on every call, so an earlier agreement never carries over to another file.
		Parameters.classifierConfirmed = yes;
		return yes;
	}
}
