/*
 * Corrects the background and normalizes the color of every slice of a stack on a SwingWorker
 * thread, and collects one RGB image per slice in the output list. The order of the two
 * corrections depends on Parameters.invertedFlow. The blue channel is zeroed when
 * Parameters.dropBlue is set. When a save path has been set, intermediate results are written as
 * PNG files under normalized/background and normalized/color. getResult hands out the same list
 * that doInBackground fills.
 */
package inputprocessor;

import IsletJ.Parameters;
import IsletJ.RunningMode;

import corrector.bgcorrector.CorrectionMethod;
import corrector.bgcorrector.Corrector;
import corrector.bgcorrector.ParaboloidCorrector;
import corrector.bgcorrector.PolynomialCorrector;
import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import util.RGB2Img;

/**
 * Background worker that normalizes the slices of an image (background intensity correction
 * and color normalization). The normalized slices are returned as color images.
 *
 */
public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void> {

	private final ImagePlus img;
	private final Corrector bgCorrector;
	private final ColorCorrector colCorrector;
	/**
	 * Filled while doInBackground holds its lock and returned both by doInBackground and by
	 * getResult, so callers receive this same list instance.
	 */
	private List<ImagePlus> output = new ArrayList<>();
	private final int nSlices;
	
	private CorrectionMethod paraboloid = new ParaboloidCorrector(Parameters.bgRadius,
			Parameters.lightBackground);
	private CorrectionMethod polynomial = new PolynomialCorrector(2, 2, 0.01);
	private CorrectionMethod svihlik = new SvihlikCorrector();
	
	private String path;
	
	public ImageNormalizerWorker(ImagePlus img, RunningMode mode) {
		
		// Checked here because img.getNSlices() and the stack are read unconditionally during
		// construction and in doInBackground.
		if (img == null)
			throw new IllegalArgumentException("parameter img equal to null");
		
		this.img = img;
		
		bgCorrector = new Corrector(svihlik, Parameters.crop, Parameters.extend, false);
		colCorrector = new ColorCorrector();
		// The slice count is read once, so slices added to img after construction are not
		// processed.
		nSlices = img.getNSlices();
	}
	
	public void setSavePath(String path)
	{
		this.path = path;
	}
	
	private void saveImage(ImagePlus rgb)
	{
		// Callers in doInBackground check path first, so the exception below is reached only
		// through a direct call without a save path.
		if (path != null) {
			Path dir = Paths.get(path, "normalized/background");
			if (!Files.exists(dir)) {
				try {
					Files.createDirectories(dir);
				} catch (IOException e) {
					// A failed directory creation only shows a message; IJ.save is still attempted
					// on the missing directory.
					IJ.showMessage("<html>Could not create directory<br>for intenzity-normalized images</html>");
				}
			}
			
			// An image titled "islet1" is written as normalized/background/islet1_I.png.
			String fn = rgb.getTitle() + "_I.png";
			IJ.save(rgb, Paths.get(dir.toString(), fn).toString());
		} else {
			throw new IllegalStateException("Save path for normalized images not defined");
		}
	}
	
	private void saveColorNormalize(ImageStack image, String filename)
	{
		if (path != null) {
			Path dir = Paths.get(path, "normalized/color");
			if (!Files.exists(dir)) {
				try {
					Files.createDirectories(dir);
				} catch (IOException e) {
					IJ.showMessage("<html>Could not create directory<br>for color-normalized images</html>");
				}
			}
			
			// The channel stack is merged into a single RGB processor before saving, as filename +
			// "_C.png".
			ImagePlus img = new ImagePlus(filename, RGB2Img.stack2color(image));
			String fn = filename + "_C" + ".png";
			IJ.save(img, Paths.get(dir.toString(), fn).toString());
		}
	}
	
	public List<ImagePlus> getResult()
	{ 
		return output;
	}
	
	@Override
	protected List<ImagePlus> doInBackground() throws Exception {
		
		ImagePlus img;
		
		ImageStack stack = this.img.getStack();
		String[] labels = stack.getSliceLabels();
		
		// The lock is held over the whole loop, so other code synchronizing on the list waits
		// until every slice is done or the worker is cancelled.
		synchronized (output) {
			// Cancellation is checked only between slices; a slice already started is finished and
			// added.
			for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {
				
				if (Parameters.invertedFlow) {
					
					// Stack processors are 1-based while the label array is 0-based, so
					// labels[idx] belongs to slice idx+1.
					ImagePlus input = new ImagePlus(labels[idx], stack.getProcessor(idx+1));
					ImageStack tmp = colCorrector.normalize(input);
							
					ColorProcessor cp = new ColorProcessor(input.getWidth(), input.getHeight());
					
					for (int i = 0; i<3; i++) {
						ImageProcessor fp = tmp.getProcessor(i+1);
						// With the range fixed to 0..255 and scaling off, each channel is
						// converted to 8 bits without stretching it to its own min and max.
						fp.setMinAndMax(0, 255);
						cp.setChannel(i+1, (ByteProcessor) fp.convertToByte(false));
					}
					
					//enforced output color image, function saveImage expects color image
					ImagePlus colorOut = new ImagePlus(input.getTitle(), cp);
					
					if (Parameters.dropBlue)
						IsletNormalizer.removeBlue(colorOut);
					
					img = bgCorrector.correct(colorOut);
					
					output.add(img);
					
					if (path != null) {
						saveImage(img);
						// tmp is the channel stack produced before blue removal and background
						// correction.
						saveColorNormalize(tmp, labels[idx]);
					}
								
				} else {	
					
					// In this branch the cast requires every slice to be RGB; a grayscale slice
					// throws ClassCastException and fails the worker.
					ImagePlus input = new ImagePlus(labels[idx], (ColorProcessor)stack.getProcessor(idx+1));
					
					if (Parameters.dropBlue)
						IsletNormalizer.removeBlue(input);
					
					// Background correction runs first here, and its result is saved before color
					// normalization.
					img = bgCorrector.correct(input);
					
					if (path != null) {
						saveImage(img);
					}
					
					ImageStack result = colCorrector.normalize(img);
					
					ColorProcessor cp = new ColorProcessor(img.getWidth(), img.getHeight());
					
					for (int i = 0; i<3; i++) {
						ImageProcessor fp = result.getProcessor(i+1);
						fp.setMinAndMax(0, 255);
						cp.setChannel(i+1, (ByteProcessor) fp.convertToByte(false));
					}
					
					//enforced output color image, function saveImage expects color image
					ImagePlus out = new ImagePlus(stack.getSliceLabel(idx+1), cp);
					
					if (Parameters.dropBlue)
						IsletNormalizer.removeBlue(out);
					
					if (path != null) {
						// Saved after blue removal, so with dropBlue the stored color image has an
						// empty blue channel.
						saveColorNormalize(out.getStack(), labels[idx]);
					}
					output.add(out);			
					
					if (Parameters.showNormalized) {
						
						ImageProcessor ip = RGB2Img.stack2color(result);
						// Writes the color-normalized slice back into the source stack at the same
						// 1-based position.
						stack.setProcessor(ip, idx+1);						
						img.setStack(stack);
					}
				}
			}
		}
		return output;
	}
	
	@Override
	protected void done() {
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			if (!(e instanceof CancellationException))
				e.printStackTrace();
		}
	}
}
