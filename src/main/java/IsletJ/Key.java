package IsletJ;

/**
 * The values that the dialog sets and that are kept across runs.
 */
public enum Key {
	/**
	 * The names are the preference keys of Parameters.Storage. Renaming one loses its stored
	 * value.
	 */
	IN_ANALYSIS, IN_TRAINING, IN_EVAL, GT_DIR, ANALYSIS_OUT, VALIDATION_OUT,
	CLASSIFIER_NAME, OLD_CLASSIFIER_NAME, OPERATOR, PIXSIZE, THRDIAM;
}
