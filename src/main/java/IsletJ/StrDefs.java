/*
 * Keeps the user-facing texts as string constants, so the dialog and the jobs share one wording.
 * The class holds no state and cannot be created. Texts that start with "<html>" use <br> for line
 * breaks, which Swing components render as HTML.
 */
package IsletJ;

/**
 * The texts that the dialog and the jobs show to the user.
 */
public final class StrDefs {
	/**
	 * No instances; the class only holds constants.
	 */
	private StrDefs() {}

	public static final String VERSION = "1.0";
	public static final String PANE_TITLE = "Islet segmentation and analysis";
	/**
	 * VERSION is a compile-time constant, so this whole text is folded into one constant string.
	 */
	public static final String ABOUT = "<html>Segmentation, counting and measurement of isolated pancreatic islets"
			+ "<br>in RGB microscope images, version " + VERSION + ".<br><br>"
			+ "Training: builds a random-forest pixel classifier from images and ground-truth labels.<br>"
			+ "Evaluation: segments with the classifier and compares with the ground truth.<br>"
			+ "Analysis: segments, counts and measures islets (Ricordi size classes).<br>"
			+ "Purity: islet/exocrine ratio from colour clusters.</html>";

	public static final String TRAINING = "Training";
	public static final String EVALUATION = "Evaluation";
	public static final String ANALYSIS = "Analysis";
	public static final String PURITY = "Purity";

	public static final String INPUT_FOLDER_A = "Input images folder";
	public static final String INPUT_FOLDER_TV = "Images and ground-truth folder";
	public static final String LABEL_FOLDER = "Ground-truth folder";
	public static final String LABEL_PATH_TOOLTIP = "Folder of the 8-bit ground-truth label images";
	public static final String OUTPUT_FOLDER_A = "Analysis output folder";
	public static final String OUTPUT_FOLDER_V = "Validation output folder";
	public static final String OUTPUT_FOLDER_P = "Purity output folder";
	public static final String OUTPUT_PATH_TIP = "Folder where the results are written";
	public static final String CLASSIFIER_READ = "Classifier to use";
	public static final String CLASSIFIER_WRITE = "Classifier to create";
	public static final String CLASSIFIER_SEL_TOOLTIP = "File of the pixel classifier";
	/**
	 * Describes the listeners of IsletPlus. The left click only acts with the hand or rectangle
	 * tool, and the right click acts once an analysis processor is set.
	 */
	public static final String HELP_CONTOURS = "<html>Left click on the image: show or hide the contours.<br>"
			+ "Right click after the analysis: take the image out of (or back into) the summary.</html>";

	public static final String CONFIRM_DATA_SEL = "Train the classifier with the images shown?";
	public static final String USE_DATA = "Use these data";
	public static final String CANCEL_SEL = "Cancel";
	public static final String FINISHED_T = "Finished";

	public static final String SAME_DIR_ERROR = "Images and labels are in the same folder: set a GT pattern to tell them apart.";
	public static final String INCORRECT_LABEL_COUNT = "The numbers of images and ground-truth labels differ.";
	public static final String NOT_RGB = "The image is not an RGB image.";
	/**
	 * Read as one sentence with the ground-truth name placed between this text and RGB_GT_WARN2.
	 */
	public static final String RGB_GT_WARN1 = "Ground truth ";
	public static final String RGB_GT_WARN2 = " is not an 8-bit image.";
}
