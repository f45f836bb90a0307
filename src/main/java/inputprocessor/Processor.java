/*
 * Loads the folder configured for a running mode into one IsletPlus stack window, reusing an open
 * window when its folder name and slice count match. It can also read a ground-truth stack and
 * outline its labelled regions on the image overlay. In training mode without prenormalized input,
 * getImg also starts an ImageNormalizerWorker. The inner TrainingWorker then takes that result, or
 * the prenormalized image, samples labelled pixels into Weka instances, builds a random forest and
 * serializes it. getGTandImg must run before a TrainingWorker is created, because its constructor
 * reads the gt and normalizer fields.
 */
package inputprocessor;

import IsletJ.GT;
import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.StrDefs;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Toolbar;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.IntStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import segmentation.HSBInstances;
import segmentation.wekasampler.IsletsSampler;
import segmentation.wekasampler.RegularSampler;
import segmentation.wekasampler.Sampler;

import util.ClassifierProtocol;
import util.DataAccess;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

public class Processor {
	/**
	 * Background training job. The constructor collects its input: either the normalizer's list of
	 * images or the prenormalized window. When resizing is configured to happen after
	 * normalization, it resizes that input together with gt, because the readers skipped resizing
	 * in that case.
	 */
	public class TrainingWorker extends SwingWorker<Void, Void> {
		List<ImagePlus> images = null;
		IsletPlus img;
		JButton startBtn;
		public TrainingWorker(JButton pStartBtn, IsletPlus img) {
			if (!Parameters.prenormalized) {
				normalizer.done();
				images = normalizer.getResult();
			} else {
				this.img = img;
			}
			this.startBtn = pStartBtn;
			if (!Parameters.resizeBeforeNormalization && Parameters.doResize) {
				if (!Parameters.prenormalized) {
					resizeImages(images, gt);
				} else
					resizeImages(img, gt);
			}
		}

		/**
		 * A file name ending in ".gz" wraps the file stream in gzip before Java serialization.
		 * Closing the object stream in try-with-resources also closes the streams it wraps, which
		 * finishes the gzip trailer.
		 */
		private void saveClassifier(AbstractClassifier classifier, String filename) throws Exception {
			File sFile = new File(filename);

			OutputStream os = new FileOutputStream(sFile);
			if (sFile.getName().endsWith(".gz"))
				os = new GZIPOutputStream(os);
			try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(os)) {
				objectOutputStream.writeObject(classifier);
				objectOutputStream.flush();
			}
		}

		@Override
		protected Void doInBackground() throws Exception {
			// Pixels per slice and slice count let the sampler size its selection over the whole
			// stack; a 512x512 ground truth with 10 slices gives 262144 and 10.
			int imgSize = gt.getWidth() * gt.getHeight();
			int nSlices = gt.getStackSize();
			Sampler sampler;
			if (Parameters.isletsSampler)
				sampler = new IsletsSampler(imgSize, nSlices, Parameters.fgInc, Parameters.bgInc);
			else 
				sampler = new RegularSampler(imgSize, nSlices);
			
			Instances set;
			// The inputs are recorded through ClassifierProtocol under the training input key
			// before the instances are built from the same image and ground truth.
			if (Parameters.prenormalized) {
				ClassifierProtocol.write(RunningMode.TRAINING.dirIn(), img, gt);
				set = new HSBInstances(sampler, Parameters.fgInc, Parameters.bgInc).getInstances(img, gt);
			} else {
				ClassifierProtocol.write(RunningMode.TRAINING.dirIn(), images, gt);
				set = new HSBInstances(sampler, Parameters.fgInc, Parameters.bgInc).getInstances(images, gt);
			}
			// RandomForest with Weka's default options, trained on the whole sampled set and
			// written to the configured classifier path.
			AbstractClassifier classifier = new RandomForest();
			classifier.buildClassifier(set);
			saveClassifier(classifier, Parameters.getPath(Key.CLASSIFIER_NAME));
			return null;
		}

		/**
		 * get() rethrows a failure of doInBackground as an ExecutionException, whose cause message
		 * is shown. The button is reset to "Train" whether training succeeded or not.
		 */
		@Override
		public void done() {
			try {
				get();
				IJ.log("Model saved to file...");
				IJ.showMessage(StrDefs.FINISHED_T);
			} catch (InterruptedException | ExecutionException | IllegalArgumentException e) {
				IJ.error(e.getCause().getMessage());
			}
			startBtn.setText("Train");
			startBtn.setEnabled(true);
		}
	}

	private String oldPath, path;
	private String pattern;
	private String dir, oldDir;
	/**
	 * Lower-cased name fragments from the ground-truth, analysis-output and validation-output
	 * patterns, handed to the reader builder's pattEx option.
	 */
	private List<String> patternEx = new ArrayList<String>();
	private IsletPlus imgOld, img = null;
	private ImagePlus gt;
	private RunningMode mode;
	private int nImages;
	private GTReader gtReader;
	private ImageNormalizerWorker normalizer;
	private ImageReader imgReader;

	/**
	 * Splits a comma-separated pattern after lower-casing it, so "gt,Mask" adds "gt" and "mask".
	 * Spaces are not trimmed, and an empty pattern adds nothing.
	 */
	private void addPattern(List<String> pattList, Key key) {
		String pattern = Parameters.getPattern(key);
		if (!pattern.isEmpty())
			pattList.addAll(Arrays.asList(pattern.toLowerCase().split(",")));
	}

	public Processor(RunningMode mode) {
		// paths for gt + image raw images
		this.mode = mode;
		// every run starts from the default label levels; training changes them for 0/1 labels
		GT.resetMap();
		Key key = mode.dirIn();
		DataAccess data = Parameters.getData(key);
		oldPath = data.getOldPath();
		path = data.getPath();
		pattern = data.getPattern();
		addPattern(patternEx, Key.GT_DIR);
		addPattern(patternEx, Key.ANALYSIS_OUT);
		addPattern(patternEx, Key.VALIDATION_OUT);
		// Only the last path component is kept, because open windows are titled with the folder
		// name and getNewImage finds them by that title.
		dir = new File(path).getName();
		oldDir = new File(oldPath).getName();

		imgReader  = new FileImgReader.Builder(data)
				.pattEx(patternEx)
				.getByImage(true)
				.build();
		// The image count is fixed here and later compared with the slice count of an open window
		// to decide whether it can be reused.
		nImages = imgReader.getNImages();
	}

	/**
	 * Either worker may not have been started yet, hence the null checks.
	 */
	public void cancel() {
		if (normalizer != null)
			normalizer.cancel(true);
		if (gtReader != null)
			gtReader.cancel(true);
	}

	/**
	 * Matches when the folder names are equal and the window has exactly nImages slices.
	 */
	private boolean isEqual(ImagePlus imgOld, ImageReader imgReader, String oldDir, String dir) {
		boolean equals = false;
		int nImagesOld = imgOld.getNSlices();
		if (dir.equals(oldDir) && nImagesOld == nImages)
			equals = true;
		return equals;
	}

	/**
	 * Reuses an open window when it shows the same folder with the same image count. The current
	 * window is checked first, then a window titled with the previous folder name. An image that
	 * is not an IsletPlus is not such a window and is ignored.
	 */
	private boolean getNewImage() {
		boolean getNew = true;
		ImagePlus open = WindowManager.getCurrentImage();
		this.imgOld = open instanceof IsletPlus ? (IsletPlus) open : null;
		if (imgOld != null && imgOld.getTitle().equals(this.dir)) {
			// Setting oldDir to dir makes the name comparison in isEqual pass, so only the slice
			// count decides reuse.
			this.oldDir = this.dir;
			getNew = !isEqual(imgOld, imgReader, oldDir, dir);
		} else {
			open = WindowManager.getImage(oldDir);
			imgOld = open instanceof IsletPlus ? (IsletPlus) open : null;
			if (imgOld != null)
				getNew = !isEqual(imgOld, imgReader, oldDir, dir);

		}
		return getNew;
	}

	public ImagePlus getImg() {
		return getImg(null);
	}

	/**
	 * One shared listener instance. A left click with the hand or rectangle tool flips overlay
	 * visibility on the field img, not on the window that was clicked. toggleContours relies on
	 * this single instance to avoid adding it twice.
	 */
	private MouseAdapter mouseAdapter = new MouseAdapter() {
	      @Override
	      public void mouseClicked(MouseEvent e) {
	    	  if (Toolbar.getToolId() == Toolbar.HAND || Toolbar.getToolId() == Toolbar.RECTANGLE) {
	    		  switch(e.getButton()) {
		    		case MouseEvent.BUTTON1: 
		    			img.setHideOverlay(!img.getHideOverlay()); 
		    			break;
		    		default:
		    			break;
	    		}
	    	  }
	      }
	};
	
	/**
	 * A window that is not shown has no canvas, so nothing is attached.
	 */
	private void toggleContours(ImagePlus img) {
		ImageCanvas canvas = img.getCanvas(); 
		if (canvas == null) {
			return; 
		} else {
			MouseListener[] listeners = canvas.getMouseListeners(); 
			List<MouseListener> listenersList = Arrays.asList(listeners); 
			if (!listenersList.contains(mouseAdapter))
				canvas.addMouseListener(mouseAdapter);
		}
	}
	
	/**
	 * Zeroes channel 3 (blue) of every slice. Each slice must be a ColorProcessor or the cast
	 * fails. Stack indices are 1-based, hence i+1.
	 */
	public void dropBlue(IsletPlus img) {
		ImageStack stack = img.getStack();
		for (int i=0; i<stack.size(); i++) {
			ColorProcessor ip = (ColorProcessor) stack.getProcessor(i+1);
			ByteProcessor bp = ip.getChannel(3, null);
			bp.set(0);
			ip.setChannel(3, bp);
			stack.setProcessor(ip, i+1);		
		}
	}

	/**
	 * Each slice becomes float and is scaled by 1/255, so 0..255 maps to 0..1; for example, 128
	 * becomes about 0.502. The original stack is replaced.
	 */
	private void normalizeRange(ImagePlus img) {
		ImageStack stack = img.getImageStack();
		ImageStack stack2 = new ImageStack(img.getWidth(), img.getHeight());
		for (int i=0; i<stack.getSize(); i++) {
			ImageProcessor ip = stack.getProcessor(i+1);
			ImageProcessor fp = ip.convertToFloat();
			fp.multiply(1/255D);
			stack2.addSlice(fp);
		}
		img.setStack(stack2);
 	}

	/**
	 * When no window can be reused, every image is read through an ImgReaderWorker into the old
	 * window object if one exists, or into a new IsletPlus. The ground-truth slice labels are
	 * passed in every mode except analysis. A worker failure becomes an IllegalStateException, and
	 * an empty result stack returns null.
	 */
	public ImagePlus getImg(String[] gtNames) throws IllegalStateException {
		if (getNewImage()) {
			ImagePlus input = imgReader.getImage("");
			if (input != null) {
				if (imgOld != null)
					img = imgOld;
				else
					img = new IsletPlus();
				img.setTitle(dir);
				
				ImgReaderWorker readerWorker;
				// Resize while reading only when resizing is set to happen before normalization;
				// otherwise TrainingWorker resizes later.
				boolean resize = Parameters.doResize && Parameters.resizeBeforeNormalization;
				if (gtNames != null && mode != RunningMode.ANALYSIS)
					readerWorker = new ImgReaderWorker(resize, imgReader, img, input, gtNames);
				else
					readerWorker = new ImgReaderWorker(resize, imgReader, img, input);
				readerWorker.execute();
				readerWorker.done();
				if (readerWorker.wasException())
					throw new IllegalStateException();
				img = (IsletPlus) readerWorker.getImg();
				if (img != null) {
					img.show();
					int stackSize = img.getStack().getSize();
					if (stackSize == 0)
						return null;
				}
			}
		} else {
			img = imgOld;
		}
		// Normalization starts only in training mode without prenormalized input, for images read
		// now or a window reused; TrainingWorker later waits on it.
		if (img != null && mode == RunningMode.TRAINING && !Parameters.prenormalized) {
			normalizer = new ImageNormalizerWorker(img, mode);
			if (Parameters.saveNormalized)
				normalizer.setSavePath(Parameters.getPath(mode.dirIn()));
			normalizer.execute();
		}
		return img;
	}

	/**
	 * Reads the ground truth first. A maximum pixel value of 1 means a binary mask, so EXO is
	 * dropped and ISL is mapped to level 1, which lets RoiGetter threshold it. The images are then
	 * read with the ground-truth slice labels, and the regions are drawn on the overlay.
	 */
	public IsletPlus getGTandImg() {
		gt = getGT();
		ImageStatistics stats = gt.getStatistics();
		if (stats.max == 1) {
			GT.map.remove(GT.EXO);
			GT.map.put(GT.ISL, 1);
		}
		img = (IsletPlus) getImg(gt.getStack().getSliceLabels());

		if (img != null)
			img.addClickListener(img.mouseSwitchContours);
		
		if (img != null && img.getStackSize() > 0)
			roisToOverlay(gt, img);
		return img;
	}

	public void validator(ImagePlus gt, ImagePlus segmented) {
		Validator v = new Validator(gt, segmented);
		ImagePlus validation = v.getValidation();
		validation.show();
	}

	/**
	 * Only valid after getImg has started a normalizer in training mode; otherwise the field is
	 * null.
	 */
	public List<ImagePlus> getNormalized() {
		return normalizer.getResult();
	}

	public ImagePlus getGT() {
		boolean resize = Parameters.doResize && Parameters.resizeBeforeNormalization;
		gtReader = new GTReader(resize);
		gtReader.execute();
		gt = gtReader.getGT();
		// a refused ground truth stops the run, as a failed image read does in getImg
		if (gtReader.wasException())
			throw new IllegalStateException();
		return gt;
	}

	/**
	 * Replaces any existing overlay. Each ground-truth slice is wrapped as a one-slice image
	 * titled with its label, and its outlines are added at slice idx+1 with no diameter threshold.
	 */
	public void roisToOverlay(ImagePlus gt, ImagePlus img) {
		Overlay overlay = new Overlay();
		img.setOverlay(overlay);
		ImageStack stack = gt.getStack();
		String[] labels = stack.getSliceLabels();
		IntStream.range(0, stack.getSize()).forEachOrdered(idx -> {
			ImagePlus tmp = new ImagePlus(labels[idx],stack.getProcessor(idx + 1));
			RoiGetter roiGetter = new RoiGetter(overlay, 0);
			roiGetter.getIsletTable(tmp, idx + 1);
		});
	}

	/**
	 * Target size comes from the ROI bounds, or the full image, divided by the subsampling factor;
	 * 1024x768 with factor 2 gives 512x384. Interpolation NONE keeps label values from blending.
	 * The slice count comes from gt, and slice labels are carried over.
	 */
	private void resizeImg(ImagePlus img) {
		Rectangle resized = ResizeUtils.getDims(img, true);
		ImageStack stack1 = img.getStack();
		String[] labels = stack1.getSliceLabels();
		ImageStack stack2 = new ImageStack(resized.width, resized.height);
		for (int i=0; i<gt.getStackSize(); i++) {
			ImageProcessor ip = stack1.getProcessor(i+1);
			ip.setInterpolationMethod(ImageProcessor.NONE);
			stack2.addSlice(ip.resize(resized.width, resized.height));
			stack2.setSliceLabel(labels[i], i+1);
		}
		img.setStack(stack2);
	}

	private void resizeImages(ImagePlus image, ImagePlus gt) {
		resizeImg(gt);
		resizeImg(image);
	}

	private void resizeImages(List<ImagePlus> images, ImagePlus gt) {
		Iterator<ImagePlus> it = images.iterator();
		// The target size is taken from gt before gt itself is resized; computing it afterwards
		// would divide by the subsampling factor twice.
		Rectangle resized = ResizeUtils.getDims(gt, true);
		resizeImg(gt);
		ImagePlus singleImg;
		while (it.hasNext()) {
			singleImg = it.next();
			// 24-bit images are resized channel by channel. Any other image is treated as a stack
			// whose first three slices are the channels.
			if (singleImg.getBitDepth() == 24) {
				ColorProcessor cp1 = (ColorProcessor) singleImg.getProcessor();
				ColorProcessor cp2 = new ColorProcessor(resized.width, resized.height);
				for (int ch = 0; ch < 3; ch++) {
					ImageProcessor ip = cp1.getChannel(ch + 1, null);
					ip.setInterpolationMethod(ImageProcessor.NONE);
					cp2.setChannel(ch + 1, (ByteProcessor) ip.resize(resized.width, resized.height));
				}
				singleImg.setProcessor(cp2);
			} else {
				ImageStack rgb = singleImg.getStack();
				ImageStack rgb2 = new ImageStack(resized.width, resized.height);
				for (int ch = 0; ch < 3; ch++) {
					ImageProcessor ip = rgb.getProcessor(ch + 1);
					ip.setInterpolationMethod(ImageProcessor.NONE);
					rgb2.addSlice(ip.resize(resized.width, resized.height));
				}
				singleImg.setStack(rgb2);
			}
		}
	}

}
