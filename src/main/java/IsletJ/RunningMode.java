package IsletJ;

/**
 * The modes of the dialog, with the key of each mode's input folder and its start button text.
 */
public enum RunningMode {
	ANALYSIS(Key.IN_ANALYSIS, "Analyze"),
	TRAINING(Key.IN_TRAINING, "Train"),
	VALIDATION(Key.IN_EVAL, "Validate"),
	/**
	 * Shares its input folder key with ANALYSIS, so a folder set in one mode is also the other's.
	 */
	PURITY(Key.IN_ANALYSIS, "Purity");

	private final Key dirIn;
	private final String startStr;

	RunningMode(Key dirIn, String startStr) {
		this.dirIn = dirIn;
		this.startStr = startStr;
	}

	public Key dirIn() { return dirIn; }

	public String startStr() { return startStr; }
}
