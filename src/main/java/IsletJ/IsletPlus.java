package IsletJ;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.Toolbar;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import inputprocessor.AVProcessor;

/**
 * The input stack, with mouse listeners for its overlay contours and for taking slices out of
 * the analysis summary.
 */
public class IsletPlus extends ImagePlus {

	private AVProcessor avProcessor;
	/**
	 * 0-based slice indices that this image has taken out, flipped with each right press.
	 */
	private final Set<Integer> excluded = new HashSet<>();

	/** Left click shows or hides the overlay. */
	public final MouseListener mouseSwitchContours = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only with the hand or rectangle tool, so clicks with other tools keep the overlay as
			// it is.
			if (e.getButton() == MouseEvent.BUTTON1 && handOrRectangle())
				setHideOverlay(!getHideOverlay());
		}
	};

	/**
	 * Right click takes the shown slice out of the summary, or back in; its contours are drawn
	 * black while it is out.
	 */
	public final MouseListener mouseToggleValid = new MouseAdapter() {
		// on the press: ImageJ's popup menu opens then and mostly takes the click
		@Override
		public void mousePressed(MouseEvent e) {
			// getCurrentSlice is 1-based and the tables use 0-based indices.
			if (e.getButton() == MouseEvent.BUTTON3 && avProcessor != null)
				toggleSlice(getCurrentSlice() - 1);
		}
	};

	public IsletPlus() {
		super();
	}

	private static boolean handOrRectangle() {
		return Toolbar.getToolId() == Toolbar.HAND || Toolbar.getToolId() == Toolbar.RECTANGLE;
	}

	private void toggleSlice(int sliceIdx) {
		avProcessor.handleImageToggle(sliceIdx);
		// add returns false when the slice was already out, so it goes back in.
		boolean out = excluded.add(sliceIdx);
		if (!out)
			excluded.remove(sliceIdx);
		Overlay overlay = getOverlay();
		if (overlay == null)
			return;
		// A slice going back in gets the islet colour again.
		Color c = out ? Color.BLACK : GT.color.get(GT.ISL);
		for (Roi roi : overlay.toArray())
			if (roi.getPosition() == sliceIdx + 1)
				roi.setStrokeColor(c);
		// Repaints so the new colours show at once.
		draw();
	}

	public void setAVProcessor(AVProcessor avProcessor) {
		this.avProcessor = avProcessor;
	}

	/** Adds the listener to the image canvas once; nothing happens while the image is not shown. */
	public void addClickListener(MouseListener listener) {
		ImageCanvas canvas = getCanvas();
		// The check keeps a listener from being added twice, which would fire two toggles per
		// click and cancel them.
		if (canvas != null && !Arrays.asList(canvas.getMouseListeners()).contains(listener))
			canvas.addMouseListener(listener);
	}
}
