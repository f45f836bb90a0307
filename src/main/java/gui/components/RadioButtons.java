package gui.components;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A row of the mode radio buttons (added with {@link #add}), or, after {@link #vSetup}, the start
 * and About buttons.
 */
public class RadioButtons extends JPanel {
	private static final long serialVersionUID = 1L;

	public RadioButtons() {
		// One centred, growing column holds the radio buttons.
		super(new MigLayout("ins 0, fillx", "[center, grow]"));
	}

	/** Lays out the start button, growing, and the About button at its right. */
	public void vSetup(JButton start, JButton info) {
		// The radio buttons are removed, so afterwards the pane holds only the two buttons.
		removeAll();
		setLayout(new MigLayout("ins 0, fillx", "[grow, fill][]"));
		add(start, "growx");
		add(info);
		// The layout manager was replaced, so the layout must be redone.
		revalidate();
	}
}
