package gui.components;

import IsletJ.Key;
import IsletJ.Parameters;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * A titled row with the folder (or, with fileSel, the file) of one key and a browse button,
 * optionally followed by pattern fields. Edits are taken over on Enter and when the field loses
 * the focus; they go to {@link Parameters} and to {@link Parameters#storage}.
 */
public class PathSelectionPane extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final String GT_PATTERN_LABEL = "GT pattern";

	private final TitledBorder border;
	private final JTextField pathField;
	private final JPanel patternPane;
	private final boolean fileSel;
	/**
	 * Not final because setKey rebinds the pane. Commits read this field when they run, so they
	 * always go to the current key.
	 */
	private Key key;
	private JTextField patternField;
	private JTextField gtPatternField;
	/**
	 * setGTPattern rebinds this. The GT field's commit reads it at edit time.
	 */
	private Key gtKey = Key.GT_DIR;

	public PathSelectionPane(Parameters params, String title, Key key, String tooltip, boolean fileSel) {
		this(params, title, key, "", tooltip, fileSel, "");
	}

	public PathSelectionPane(Parameters params, String title, Key key, String patternLabel, String tooltip,
			boolean fileSel) {
		this(params, title, key, patternLabel, tooltip, fileSel, "");
	}

	/**
	 * A non-empty patternLabel adds a field for the pattern of key, a non-empty gtPatternLabel one
	 * for the pattern of {@link Key#GT_DIR}.
	 */
	public PathSelectionPane(Parameters params, String title, Key key, String patternLabel, String tooltip,
			boolean fileSel, String gtPatternLabel) {
		this.key = key;
		this.fileSel = fileSel;
		border = BorderFactory.createTitledBorder(title);
		setBorder(border);
		// The path field grows and the button keeps its size. wrap 2 puts the pattern pane on a
		// row of its own.
		setLayout(new MigLayout("ins 0, wrap 2", "[grow, fill][]"));

		pathField = new JTextField(Parameters.getPath(key), 30);
		onEdit(pathField, this::commitPath);
		JButton browse = new JButton("Browse");
		browse.addActionListener(e -> browse());
		if (tooltip != null && !tooltip.isEmpty()) {
			pathField.setToolTipText(tooltip);
			browse.setToolTipText(tooltip);
		}
		add(pathField, "growx");
		add(browse);

		patternPane = new JPanel(new MigLayout("ins 0", "[][grow, fill][][grow, fill]"));
		// hidemode 3 takes a hidden pattern pane out of the layout, so it leaves no empty row.
		add(patternPane, "span 2, growx, hidemode 3");
		if (patternLabel != null && !patternLabel.isEmpty())
			patternField = addPatternField(patternLabel, false);
		if (gtPatternLabel != null && !gtPatternLabel.isEmpty())
			gtPatternField = addPatternField(gtPatternLabel, true);
		patternPane.setVisible(patternField != null || gtPatternField != null);

		// Other panes may have changed the same key while this one was hidden (e.g. on another card).
		addHierarchyListener(e -> {
			// Only becoming visible reloads the fields. Hiding and other hierarchy changes leave
			// the fields as they are.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
				refresh();
		});
	}

	public void setTitle(String title) {
		border.setTitle(title);
		// A new title can change the border's size, so the layout is redone.
		revalidate();
		repaint();
	}

	/** Binds the path and pattern fields to key and shows its current values. */
	public void setKey(Key key) {
		this.key = key;
		refresh();
	}

	/** Takes over the path stored under from for this pane's key, stores and shows it. */
	public void setPath(Key from) {
		String path = Parameters.getPath(from);
		// Unlike commitPath, this stores the path even when it did not change.
		Parameters.setPath(key, path);
		Parameters.storage.putString(key, path);
		pathField.setText(path);
	}

	/** Adds, or if present shows, a GT pattern field bound to the pattern of key. */
	public void setGTPattern(Key key) {
		gtKey = key;
		if (gtPatternField == null) {
			gtPatternField = addPatternField(GT_PATTERN_LABEL, true);
			patternPane.setVisible(true);
			revalidate();
			repaint();
		}
		// For a field that already existed, this is what makes it show the new key's pattern.
		gtPatternField.setText(Parameters.getPattern(gtKey));
	}

	private void refresh() {
		pathField.setText(Parameters.getPath(key));
		if (patternField != null)
			patternField.setText(Parameters.getPattern(key));
		if (gtPatternField != null)
			gtPatternField.setText(Parameters.getPattern(gtKey));
	}

	private JTextField addPatternField(String label, boolean gt) {
		final JTextField field = new JTextField(Parameters.getPattern(gt ? gtKey : key), 8);
		onEdit(field, () -> {
			// The key is chosen when committing, so a later setKey or setGTPattern redirects the
			// same field.
			Key k = gt ? gtKey : key;
			String s = field.getText().trim();
			// An unchanged pattern writes nothing, so focus moving through the field does not
			// touch the storage.
			if (!s.equals(Parameters.getPattern(k))) {
				Parameters.setPattern(k, s);
				Parameters.storage.putPattern(k, s);
			}
		});
		patternPane.add(new JLabel(label));
		patternPane.add(field, "growx");
		return field;
	}

	/** Only real changes are taken over, so leaving the field does not move the old classifier name. */
	private void commitPath() {
		String s = pathField.getText().trim();
		if (!s.equals(Parameters.getPath(key))) {
			Parameters.setPath(key, s);
			Parameters.storage.putString(key, s);
		}
	}

	private void browse() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(fileSel ? JFileChooser.FILES_ONLY : JFileChooser.DIRECTORIES_ONLY);
		String text = pathField.getText().trim();
		if (!text.isEmpty()) {
			File cur = new File(text);
			// An existing path is preselected. A path that does not exist yet opens the chooser in
			// its parent folder.
			if (cur.exists())
				chooser.setSelectedFile(cur);
			else if (cur.getAbsoluteFile().getParentFile() != null)
				chooser.setCurrentDirectory(cur.getAbsoluteFile().getParentFile());
		}
		if (chooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION) {
			pathField.setText(chooser.getSelectedFile().getAbsolutePath());
			// Text set by code fires no action event, so it is committed here.
			commitPath();
		}
	}

	private static void onEdit(JTextField field, Runnable commit) {
		// Enter followed by a focus loss commits twice. The second commit finds the value
		// unchanged and writes nothing.
		field.addActionListener(e -> commit.run());
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commit.run();
			}
		});
	}
}
