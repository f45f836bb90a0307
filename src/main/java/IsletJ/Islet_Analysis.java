package IsletJ;

import gui.DialogTraining;

import ij.plugin.PlugIn;

/**
 * ImageJ's entry to the plug-in (Plugins menu, see plugins.config): opens the dialog.
 */
public class Islet_Analysis implements PlugIn {
	@Override
	public void run(String arg) {
		// Opening the analysis dialog is all the plug-in does here.
		new DialogTraining(new Parameters(), RunningMode.ANALYSIS);
	}
}
