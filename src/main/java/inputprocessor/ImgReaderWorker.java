/*
 * Reads a sequence of images on a SwingWorker thread, starting with input and then pulling from
 * imgReader until it returns null, and places them into one stack that is set on img. Each image
 * may be resized to the wr x hr size taken from ResizeUtils. The first image decides whether the
 * run is color or grayscale, which sets static Parameters flags; a later image of the other type
 * aborts the run. When annotation names are given, only images whose title appears in a name may
 * be kept, and the kept count must match the name count. done reports failures and records them
 * for wasException.
 */
package inputprocessor;

import IsletJ.Parameters;
import IsletJ.StrDefs;

import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ColorProcessor;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

/**
 * Background worker that reads image(s) in a separate thread via an instance of ImageReader
 * and performs check over the intensity type which is needed to adjust 
 * the behaviour of some algorithms/routines.
 *
 */
public class ImgReaderWorker extends SwingWorker<ImageStack, Void>{

	private ImagePlus img, input, gt;
	/**
	 * wr and hr are the dimensions of every slice in the output stack; nGTs is the number of
	 * non-null annotation names.
	 */
	private int wr, hr, nGTs;
	private enum ImgType{ND, Color, BW};
	/**
	 * Entries are removed as they are matched by hasGTFile(title), so each name can claim at most
	 * one image.
	 */
	private List<String> gtNames = new LinkedList<>();
	private boolean exception = false;
	private StackUtils sUtils;
	private boolean resize;
	private ImageReader imgReader;
	
	//ROI enclosing area corresponding to subsampled area of the original image
	private Roi processingArea = null;
	
	public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input)
	{
		this.img = img;
		this.input = input;
		this.resize = resize;
		this.imgReader = imgReader;
	
		if (resize)
			this.processingArea = ResizeUtils.getSubsamplingRoi(input, Parameters.subsampling);
		
		Rectangle bounds = ResizeUtils.getDims(input, resize);
		wr = bounds.width; hr = bounds.height; 
		
		sUtils = new StackUtils(processingArea, resize, wr, hr);
	}
	public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input, String[] names)
	{
		this(resize, imgReader, img, input);
		// Null entries are dropped, so nGTs counts only real names; names {"a.png", null} give
		// nGTs 1.
		gtNames = Arrays.stream(names).filter(s -> (s != null)).collect(Collectors.toCollection(LinkedList::new));
		nGTs = gtNames.size();
	}
	
	private boolean hasGTFile(String title)
	{
		// The one-argument form consumes the matched name.
		return hasGTFile(title, true);
	}
	
	private boolean hasGTFile(String title, boolean remove)
	{
		boolean result = false;
		// Matching is case-insensitive and by containment: title "Islet1" matches the name
		// "islet1_gt.png", and the first matching name in list order wins.
		title = title.toLowerCase();
		if (gtNames == null || gtNames.isEmpty())
			return result;
			
		Iterator<String> gtName = gtNames.iterator();
		while (gtName.hasNext()) {			
			String s = gtName.next();
			if (s == null)
				break;
			
			if (s.toLowerCase().contains(title)) {
				result = true;
				if (remove)
					gtName.remove();
				break;
			}
		}
		
		return result;
	}
	
	private ImageStack getInputSlice(ImagePlus input, ImageStack stack) throws IllegalArgumentException
	{		
		//new ImagePlus object needed for correct output after resize
		ImagePlus slice = new ImagePlus(input.getTitle(), input.getProcessor());
		
		if (resize)
			slice.setProcessor(sUtils.resize(input));
		
		stack.addSlice(slice.getTitle(), slice.getProcessor());
		
		return stack;
	}

	@Override
	protected ImageStack doInBackground() throws Exception {
		
		ImgType imgType = ImgType.ND;
		boolean typeException = false;
		ImageStack stack = new ImageStack(wr, hr);
	
		//sets a static flag if there are annotations with the name corresponding to the input image
		if (hasGTFile(input.getTitle(), false))
			Parameters.gtFromImageName = true;
		else
			Parameters.gtFromImageName = false;
			
		while (input != null) {
			
			if (input.getProcessor() instanceof ColorProcessor) {
				// ImgType.ND means no image has been seen yet; the first image fixes the type for
				// the whole run.
				if (imgType == ImgType.ND) {
					imgType = ImgType.Color;
					Parameters.useClassifier = true;
					Parameters.useGC = true;
				} else if (imgType == ImgType.BW) {					
					typeException = true;
				}
			} else {
				if (imgType == ImgType.ND) {
					Parameters.useClassifier = false;
					// For grayscale input, GC is enabled only when probability maps are in use.
					Parameters.useGC = Parameters.useProbMap;
					imgType = ImgType.BW;
				} else if (imgType == ImgType.Color) {					
					typeException = true;
				}
			}
			
			if (typeException)
				throw new IllegalStateException(input.getTitle() + ": inconsistent BW/color type");
				
			// In this mode, images without a matching annotation name are skipped instead of
			// added.
			if (Parameters.gtFromImageName) {
				if (hasGTFile(input.getTitle())) {
					stack = getInputSlice(input, stack);
				} 
			} else {
				stack = getInputSlice(input, stack);
			}
		
			input = imgReader.getImage();
		}		
		
		if (stack != null) {
			
			int nImages = stack.getSize();
												
			// With names {"a", "b"} and three kept images, the counts 3 and 2 differ and the run
			// fails; with no names the check is skipped.
			if ((nGTs > 0) && (nImages != nGTs))
				throw new IllegalStateException(StrDefs.INCORRECT_LABEL_COUNT);
			
			img.setStack(stack);
			
		} else {
			throw new IllegalStateException("Could not read input images-empty directory?");
		}
		return stack;
	}
	
	@Override
	protected void done()
	{
		try {
			img.setStack(get());
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			if (e instanceof ExecutionException) {
				Throwable cause = e.getCause();
				// Only these two cause types set the exception flag and open an error dialog;
				// other failures are only printed.
				if (cause instanceof IllegalStateException || cause instanceof IllegalArgumentException) {
					exception = true;
					IJ.error(e.getCause().getMessage());
				} else {
					e.printStackTrace();
				}
			} else if (!(e instanceof CancellationException)) {
				e.printStackTrace();
			}		
		}
	}
	
	public ImagePlus getImg()
	{
		return img;
	}
	
	public ImagePlus getImgDone()
	{
		// Calls done() directly; its get() blocks the caller until doInBackground has finished,
		// then the stack is set on img.
		done();
		return img;
	}
	
	public boolean wasException()
	{
		// Only true after done() has run and the task failed with an IllegalStateException or
		// IllegalArgumentException.
		return exception;
	}
}
