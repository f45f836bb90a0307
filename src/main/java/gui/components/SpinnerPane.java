package gui.components;

import IsletJ.Key;
import IsletJ.Parameters;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * A label, a number spinner from 0 to max and a unit. A change sets the {@link Parameters} value
 * of the key ({@link Key#PIXSIZE}: dXpixNorm, {@link Key#THRDIAM}: thrDiam) and stores it.
 */
public class SpinnerPane {

	/** A number spinner whose decimal format can be set. */
	public static class Spinner extends JSpinner {
		private static final long serialVersionUID = 1L;

		public Spinner(SpinnerNumberModel model) {
			super(model);
		}

		/** Sets the decimal format pattern, e.g. "#0.000". */
		public void setFormat(String pattern) {
			setEditor(new JSpinner.NumberEditor(this, pattern));
		}
	}

	private final JPanel pane;
	private final Spinner spinner;

	public SpinnerPane(String label, double value, double max, double step, Key key, String unit) {
		// the model rejects a start value outside its range
		double v = Math.min(Math.max(value, 0.0), max);
		// With max 10, a value of -1 starts at 0 and 12 starts at 10. The minimum is always 0.
		spinner = new Spinner(new SpinnerNumberModel(v, 0.0, max, step));
		spinner.addChangeListener(e -> {
			// The model gives a Number subclass, and doubleValue reads any of them.
			double d = ((Number) spinner.getValue()).doubleValue();
			switch (key) {
			case PIXSIZE:
				Parameters.dXpixNorm = d;
				break;
			case THRDIAM:
				Parameters.thrDiam = d;
				break;
			// Other keys only reach the storage. No Parameters field changes for them.
			default:
				break;
			}
			// Stored as Double.toString text, which ParamReader reads back with
			// Double.parseDouble.
			Parameters.storage.putString(key, Double.toString(d));
		});
		pane = new JPanel(new MigLayout("ins 0", "[][][]"));
		pane.add(new JLabel(label));
		pane.add(spinner);
		pane.add(new JLabel(unit));
	}

	public JPanel getPane() { return pane; }

	public Spinner getSpinner() { return spinner; }
}
