/*
 * Builds the settings window for four run modes (training, validation, analysis, purity) and
 * starts the matching processor when the start button is pressed. The mode radio buttons set the
 * shared `mode` field, reload saved parameters for that mode's input folder, switch the card panel
 * and show or hide the classifier and scale controls. `startComputation` reads `mode` and
 * dispatches. Settings live in static `Parameters` state shared with the processors, so the start
 * step copies paths such as GT_DIR and VALIDATION_OUT there before a processor runs. Training has
 * extra steps: a classifier overwrite and folder check, loading the first image with its labels,
 * then a non-modal confirm dialog that starts a `TrainingWorker`.
 */
package gui;

import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.StrDefs;

import gui.components.PathSelectionPane;
import gui.components.RadioButtons;
import gui.components.SpinnerPane;
import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import inputprocessor.AVProcessor;
import inputprocessor.Processor;
import inputprocessor.PurityProcessor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

import util.ClassifierChkOverwrite;
import util.ParamReader;

/**
 * The window the user sees is the separate `trainingPane` dialog built in the constructor, which
 * never shows this instance. This object holds the mode state and listens to the start button.
 */
public class DialogTraining extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	
	private Parameters			params;
	/**
	 * Created only in the training branch of startComputation, before the confirm dialog opens,
	 * because both confirm buttons use it.
	 */
	private Processor			processor;
	private RadioButtons 		startinfo;///Start and Info button
	/**
	 * Starts as ANALYSIS to match the preselected analysis radio button. The constructor shows the
	 * card for this value whatever `defaultMode` is.
	 */
	private RunningMode 		mode = RunningMode.ANALYSIS;
	/**
	 * The initial label fits ANALYSIS. Each mode listener replaces it with `mode.startStr()`.
	 */
	private StartButton 		startBtn = new StartButton("Analyze");
	private JButton 			infoBtn = new JButton("About");
	
	private JRadioButton btnTraining;
	private JRadioButton btnAnalysis;
	private JRadioButton btnValidation;
	private JRadioButton btnPurity;
	
	private PathSelectionPane fileDirSel;
	private PathSelectionPane labelDirSel;
	private PathSelectionPane resultDirSel;
	/**
	 * Validation-mode label and output selectors. In the single-folder setup `labelDirSel_V` is
	 * never assigned and stays null, so the validation listener skips it.
	 */
	private PathSelectionPane labelDirSel_V;
	private PathSelectionPane resultDir_V;
	private PathSelectionPane resultPurity;
	
	/**
	 * Assigned in getParamPane. Only the analysis listener shows it again.
	 */
	private JPanel spinners;
	
	{
		// The instance initializer runs before the constructor body, so the buttons exist when
		// they are added to the group. Analysis starts selected.
		btnTraining = new JRadioButton(StrDefs.TRAINING);
		btnAnalysis = new JRadioButton(StrDefs.ANALYSIS, true);
		btnValidation = new JRadioButton(StrDefs.EVALUATION);
		btnPurity = new JRadioButton(StrDefs.PURITY);
	}
	
	/**
	 * Brings forward the current ImageJ image, or, when none is open, the window titled with the
	 * title stored for the training input. An empty stored title brings nothing forward.
	 */
	private void windowToFront(Parameters params) 
	{
		String oldTitle = Parameters.getData(Key.IN_TRAINING).getOldTitle();
		
		// bring the current ImageJ window (or the last known one) to the front
		ImagePlus cur = WindowManager.getCurrentImage();
		if (cur!=null)
		{
			String t = cur.getTitle();
			WindowManager.toFront((Frame) WindowManager.getWindow(t));
		} else if (! oldTitle.isEmpty()) {
			WindowManager.toFront((Frame) WindowManager.getWindow(oldTitle));
		}
	}
	
	/**
	 * Shows the confirm dialog and returns at once. The start button stays disabled until one of
	 * the two buttons, or the close control, settles the choice.
	 */
	private void startTraining(IsletPlus img) {
		JDialog dialog = new JDialog((Frame) null, "Confirm data", false);
		Container cp = dialog.getContentPane();
		cp.setLayout(new BorderLayout());
		JLabel l = new JLabel(StrDefs.CONFIRM_DATA_SEL);
		cp.add(l, BorderLayout.NORTH);

		JPanel p = new JPanel();
		p.setLayout(new FlowLayout());
		JButton useData = new JButton(StrDefs.USE_DATA);
		useData.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
				// The confirm dialog is not modal, so the mode may have changed before this click;
				// the worker is only started if training is still selected, else the button is
				// enabled again for the mode chosen.
				if (mode == RunningMode.TRAINING) {
					Processor.TrainingWorker trainingWorker = processor.new TrainingWorker(startBtn, img);
					trainingWorker.execute();
				} else {
					startBtn.enable(mode);
				}
			}
		});
		p.add(useData);

		JButton no = new JButton(StrDefs.CANCEL_SEL);
		no.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancelling re-enables the button for training and lets the processor drop the
				// loaded data.
				startBtn.enable(RunningMode.TRAINING);
				processor.cancel();
				dialog.dispose();
			}
		});
		p.add(no);
		// Closing the dialog with its window control cancels, as the cancel button does.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				no.doClick();
			}
		});
		cp.add(p, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		dialog.toFront();
	}

	/** For trainings mode, it checks if the classifier file already exists. */
	private boolean classFileExist() {
		return new File(Parameters.getPath(Key.CLASSIFIER_NAME)).exists();
	}

	/** For trainings mode, it checks if the classifier file already exists
	 *  and prompts an overwrite dialog. */
	private boolean confirmClassifier() {
		// Returns false only when the folder check fails, but the caller reads
		// `Parameters.classifierConfirmed` instead of this value.
		boolean result = true;
		if ( classFileExist() && ! Parameters.classifierConfirmed )  {
			// When the file exists and is not yet confirmed, the flag is not set here; the
			// overwrite check is left to decide.
			ClassifierChkOverwrite.checkFile(new File (Parameters.getPath(Key.CLASSIFIER_NAME)));
		} else {
			Parameters.classifierConfirmed = true;
		}
		// images and labels in the same folder need a GT pattern to tell them apart
		if (Parameters.getPath(Key.IN_TRAINING).equals(Parameters.getPath(Key.GT_DIR))
				&& Parameters.getPattern(Key.GT_DIR).equals("")) {
			// Example: with `useSingleDir`, startComputation has just copied IN_TRAINING into
			// GT_DIR, so the paths always match and an empty GT pattern always ends here.
			IJ.error(StrDefs.SAME_DIR_ERROR);
			Parameters.classifierConfirmed = false;
			result = false;
		}
		return result;
	}
	/** Start Button Pressed */
	private void startComputation() {
		// Closes all open ImageJ windows before any run starts.
		WindowManager.closeAllWindows();

		// Every branch that starts no work re-enables the button itself; the processors get
		// `startBtn` to handle it otherwise.
		startBtn.disable(mode);

		switch (mode) {
    	case ANALYSIS:
			new AVProcessor(mode, startBtn).run();
			break;
		case TRAINING:
			// In single-folder mode the labels sit beside the images, so the label folder follows
			// the training input.
			if (Parameters.useSingleDir) {
				Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_TRAINING));
			}

			confirmClassifier();
			// The flag stays false after a failed same-folder check; after an existing classifier
			// file is found, it is left to the overwrite check. Without it no run starts, so the
			// button is enabled again.
			if (! Parameters.classifierConfirmed) {
				startBtn.enable(mode);
				break;
			}

			windowToFront(params);
			// A new processor is made per training start, replacing any earlier one.
			processor = new Processor(mode);
			IsletPlus img = null;
			try {
				img = processor.getGTandImg();
			} catch (IllegalStateException e) {
				// The reader has already shown why the folder was refused; it counts as no image.
			}
			if (img != null) {
				startTraining(img);

			} else 	{
				startBtn.enable(mode);
				// Returning here has the same effect as the break below.
				return;
			}
			break;

		case VALIDATION:
			if (Parameters.useSingleDir) {
				Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_EVAL));
			}
			// The validation output pane edits the analysis output folder, where the maps go.
			Parameters.setPath(Key.VALIDATION_OUT, Parameters.getPath(Key.ANALYSIS_OUT));

			new AVProcessor(startBtn).run();
			break;
			
		case PURITY:
			new PurityProcessor(startBtn).run();
			
		default:
			break;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The start button is the only component this listener is registered on.
		if (e.getSource() == startBtn) // StartBtn pressed
		{
			startComputation();
		}
	}

	
	/**
	 * Prefers the current classifier path and falls back to the old one. Example: if the new file
	 * is missing and the old one exists, the pane shows OLD_CLASSIFIER_NAME. If neither exists, an
	 * error is shown and the pane keeps its path.
	 */
	private void testExistClassifier(PathSelectionPane pane) {
		File newClasf = new File (Parameters.getPath(Key.CLASSIFIER_NAME));
		File oldClasf = new File (Parameters.getPath(Key.OLD_CLASSIFIER_NAME));
		if (! newClasf.exists() && ! oldClasf.exists() ) {
			IJ.error("You have to select an existing classifier!");
		} else {
			pane.setPath(newClasf.exists() ? Key.CLASSIFIER_NAME : Key.OLD_CLASSIFIER_NAME);
		}
	}

	/**
	 * Fills the `spinners` field as a side effect. The constructor calls this before any mode
	 * listener can toggle that panel.
	 */
	private JPanel getParamPane() {
		JPanel pane = new JPanel();
		pane.setLayout(new MigLayout("ins 0, wrap 1", "[left, grow, fill, push]"));

		spinners = new JPanel(new MigLayout("ins 0", "[center, grow][center, grow]"));
		SpinnerPane pixSizeSpinner = new SpinnerPane("Pixel size:", Parameters.dXpixNorm,
				9.99, 0.01, Key.PIXSIZE, "\u00b5m");
		// Three decimals for the pixel size. The English format locale set in the constructor
		// gives a dot as separator.
		pixSizeSpinner.getSpinner().setFormat("#0.000");
		JPanel pixSizePane = pixSizeSpinner.getPane();
		JPanel thrDiamPane = (new SpinnerPane("Islet size>", Parameters.thrDiam,
				1000.0, 10.0, Key.THRDIAM, "\u00b5m")).getPane();

		spinners.add(pixSizePane);
		spinners.add(thrDiamPane);

		pane.add(spinners);

		JPanel opPane = new JPanel(new MigLayout("ins 0", "[][grow, fill, push]"));
		opPane.add(new JLabel("Operator"), "");
		final JTextField op = new JTextField(Parameters.operator);
		// The operator name is stored, in memory and in persistent storage, only when the field
		// loses focus.
		op.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				String s = op.getText();
				Parameters.operator = s;
				Parameters.storage.putString(Key.OPERATOR, s);
			}
		});

		opPane.add(op, "growx, push");
		pane.add(opPane);
		return pane;
	}

	/**
	 * Order matters: the locale and look-and-feel are set before any component is built, and saved
	 * parameters are read before the path panes take their values from `Parameters`.
	 */
	public DialogTraining (Parameters params, RunningMode defaultMode)
	{
		this.params = params;
		JDialog trainingPane;
		
		Locale.setDefault (Locale.Category.FORMAT, Locale.ENGLISH);

		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) {
			// A look-and-feel failure is only printed, and the dialog is built with the current
			// look-and-feel.
			e1.printStackTrace();
		}

		ParamReader.readParams(defaultMode.dirIn());

		// Start-up defaults: labels come from the training input, and validation results go to the
		// analysis output with the "val" pattern.
		Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_TRAINING));
		Parameters.setPath(Key.VALIDATION_OUT, Parameters.getPath(Key.ANALYSIS_OUT));
		Parameters.setPattern(Key.VALIDATION_OUT,"val");

		
		trainingPane = new JDialog();
		trainingPane.setLayout(new MigLayout("wrap 1", "grow, fill, push", ""));
		trainingPane.setTitle(StrDefs.PANE_TITLE);

		ButtonGroup modeSelRadio = new ButtonGroup();
		modeSelRadio.add(btnTraining);
		modeSelRadio.add(btnValidation);
		modeSelRadio.add(btnAnalysis);
		modeSelRadio.add(btnPurity);

		RadioButtons modeSel = new RadioButtons();
		modeSel.add(btnTraining);
		modeSel.add(btnValidation);		
		modeSel.add(btnAnalysis);
		modeSel.add(btnPurity);

		trainingPane.add(modeSel);

		Key key = null;
		boolean fileSel=false;

		// The input key follows `defaultMode`; purity reads the same input folder as analysis. An
		// unknown mode stops construction.
		switch (defaultMode) {
		case ANALYSIS:
			key=Key.IN_ANALYSIS;
			break;
		case TRAINING:
			key=Key.IN_TRAINING;
			break;
		case VALIDATION:
			key=Key.IN_EVAL;
			break;
		case PURITY:
			key=Key.IN_ANALYSIS;
			break;
		default:
			throw new IllegalStateException("defaultMode not defined");
		}

		// In single-folder mode the input pane carries an extra GT pattern field, and no separate
		// label pane is built below.
		if (Parameters.useSingleDir) {
			fileDirSel = new PathSelectionPane( params, StrDefs.INPUT_FOLDER_A, key, "Image pattern", "", fileSel, "GT pattern");
		} else {
			fileDirSel = new PathSelectionPane( params, StrDefs.INPUT_FOLDER_A, key, "Image pattern", "", fileSel);
		}

		trainingPane.add(fileDirSel);
		trainingPane.add(getParamPane());

		final PathSelectionPane classifierSel = new PathSelectionPane( params, StrDefs.CLASSIFIER_READ, Key.CLASSIFIER_NAME, StrDefs.CLASSIFIER_SEL_TOOLTIP, true);
		trainingPane.add(classifierSel);

		resultDirSel = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER_A, Key.ANALYSIS_OUT, "",
				StrDefs.OUTPUT_PATH_TIP, false);
		resultDir_V = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER_V, Key.ANALYSIS_OUT, "",
				StrDefs.OUTPUT_PATH_TIP, false);
		resultPurity = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER_P, Key.ANALYSIS_OUT, "",
				StrDefs.OUTPUT_PATH_TIP, false);

		// Holds one card per mode, named by `RunningMode.toString()`. The mode listeners show
		// cards by the same names.
		final CardLayout cards = new CardLayout();
		final JPanel panels = new JPanel(cards);
		JPanel analysisPanel = new JPanel();
		analysisPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
		JPanel trainingPanel = new JPanel();
		trainingPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
		JPanel validationPanel = new JPanel();
		validationPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
		JPanel purityPanel = new JPanel();
		purityPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));

		if(! Parameters.useSingleDir) {
			labelDirSel = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR, StrDefs.LABEL_PATH_TOOLTIP, false);
			labelDirSel_V = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR, StrDefs.LABEL_PATH_TOOLTIP, false);
			trainingPanel.add(labelDirSel);
			validationPanel.add(labelDirSel_V);
		} else {
			// Set to null so the training listener skips setting a GT pattern.
			labelDirSel = null;
		}

		JLabel text = new JLabel(StrDefs.HELP_CONTOURS);
		text.setLayout(new MigLayout("ins 0", ""));

		analysisPanel.add(resultDirSel);
		analysisPanel.add(text);
		validationPanel.add(resultDir_V);
		purityPanel.add(resultPurity);

		panels.add(analysisPanel, RunningMode.ANALYSIS.toString());
		panels.add(trainingPanel, RunningMode.TRAINING.toString());
		panels.add(validationPanel, RunningMode.VALIDATION.toString());
		panels.add(purityPanel, RunningMode.PURITY.toString());

		trainingPane.add(panels);

		startBtn.setBackground(Color.GREEN);
		startinfo = new RadioButtons();

		startBtn.addActionListener(this);
		startinfo.vSetup(startBtn, infoBtn);
		trainingPane.add(startinfo);

		trainingPane.pack();

		cards.show(panels, mode.toString());

		// `new JDialog()` is modeless, so this returns and the listeners below are attached after
		// the window appears.
		trainingPane.setVisible(true);

		btnAnalysis.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.ANALYSIS;

				Parameters.doResize = false;
				// Parameters are reloaded for the mode's input folder before the panes are
				// rekeyed, so values from the previous mode do not carry over.
				ParamReader.readParams(mode.dirIn());
				spinners.setVisible(true); // show the scale spinners in the GUI

				// The overwrite check is switched on only by the training listener; every other
				// mode turns it off.
				Parameters.classifierOwriteCheck = false;
				fileDirSel.setTitle(StrDefs.INPUT_FOLDER_A);
				classifierSel.setVisible(true);
				classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
				// Analysis needs an existing classifier, so the pane is pointed at whichever file
				// exists.
				testExistClassifier(classifierSel);
				fileDirSel.setKey(Key.IN_ANALYSIS);
				cards.show(panels, mode.toString());
				startBtn.setText(mode.startStr());
			}
		});
		
		btnPurity.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.PURITY;

				Parameters.doResize = false;
				ParamReader.readParams(mode.dirIn());
				spinners.setVisible(false); // hide the scale spinners from the GUI

				Parameters.classifierOwriteCheck = false;
				fileDirSel.setTitle(StrDefs.INPUT_FOLDER_A);
				classifierSel.setVisible(false);
				fileDirSel.setKey(Key.IN_ANALYSIS);
				cards.show(panels, mode.toString());
				startBtn.setText(mode.startStr());
			}
		});
		
		btnTraining.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.TRAINING;
				ParamReader.readParams(mode.dirIn());
				spinners.setVisible(false); // hide the scale spinners from the GUI

				Parameters.classifierOwriteCheck = true;
				// Training resizes images unless the islets sampler is on; every other mode turns
				// resizing off.
				Parameters.doResize = ! Parameters.isletsSampler;

				fileDirSel.setKey(Key.IN_TRAINING);
				fileDirSel.setTitle(StrDefs.INPUT_FOLDER_TV);
				if (labelDirSel  != null) {
					// Reapplies the GT pattern to the label pane after the parameters have been
					// reloaded.
					labelDirSel.setGTPattern(Key.GT_DIR);
				}

				classifierSel.setVisible(true);
				classifierSel.setTitle(StrDefs.CLASSIFIER_WRITE);
				cards.show(panels, mode.toString());
				startBtn.setText(mode.startStr());
			}
		});

		btnValidation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.VALIDATION;
				Parameters.doResize = false;
				ParamReader.readParams(mode.dirIn());
				spinners.setVisible(false); // hide the scale spinners from the GUI

				Parameters.classifierOwriteCheck = false;

				classifierSel.setVisible(true);
				classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
				fileDirSel.setTitle(StrDefs.INPUT_FOLDER_TV);

				// Validation also reads a classifier, so the same existence check as analysis
				// applies.
				testExistClassifier(classifierSel);

				fileDirSel.setKey(Key.IN_EVAL);

				if (labelDirSel_V != null) {
					labelDirSel_V.setGTPattern(Key.GT_DIR);
				}

				cards.show(panels, mode.toString());
				startBtn.setText(mode.startStr());
			}
		});

		infoBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Shows the about text in an ImageJ message box.
				IJ.showMessage("About", StrDefs.ABOUT);
			}
		});
	}
}
