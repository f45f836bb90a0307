package gui.components;

import IsletJ.RunningMode;
import IsletJ.StrDefs;

import ij.IJ;

import javax.swing.JButton;

/**
 * The start button, disabled while a run works and enabled again, with the mode's start text,
 * when the run fails, is cancelled or finishes.
 */
public class StartButton extends JButton {
	private static final long serialVersionUID = 1L;

	public static final String RUNNING = "Running...";

	public StartButton(String text) {
		super(text);
	}

	/** No new run can be started while this one works. */
	public void disable(RunningMode mode) {
		setEnabled(false);
		setText(RUNNING);
	}

	/** Allows a new run, e.g. after a failure or a cancel. */
	public void enable(RunningMode mode) {
		// The text is set before enabling, so a clickable button never reads "Running...".
		setText(mode.startStr());
		setEnabled(true);
	}

	/** Allows a new run and tells the user, without a modal dialog, that the run finished. */
	public void finished(RunningMode mode) {
		enable(mode);
		IJ.showStatus(StrDefs.FINISHED_T);
		IJ.log(mode.startStr() + ": " + StrDefs.FINISHED_T);
	}
}
