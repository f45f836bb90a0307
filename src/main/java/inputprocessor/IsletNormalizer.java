/*
 * Performs the same background and color normalization as the worker, synchronously on a single
 * image. getNormalized processes only RGB input; other image types are returned unchanged. When a
 * save path is set, intermediate results are written as PNG files under normalized/background and
 * normalized/color. The static removeBlue methods zero the blue channel either of an RGB processor
 * or of the third slice of a channel stack, and the worker calls them too.
 */
package inputprocessor;

import IsletJ.Parameters;

import corrector.bgcorrector.CorrectionMethod;
import corrector.bgcorrector.Corrector;
import corrector.bgcorrector.ParaboloidCorrector;
import corrector.bgcorrector.PolynomialCorrector;
import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;
import corrector.lbr.LBR;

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
import java.util.StringJoiner;

import util.RGB2Img;

/**
 * Normalizes images (background intensity correction and color normalization).
 *
 */
public class IsletNormalizer {

	private CorrectionMethod paraboloid = new ParaboloidCorrector(Parameters.bgRadius,
			Parameters.lightBackground);
	private CorrectionMethod polynomial = new PolynomialCorrector(2, 2, 0.01);
	private CorrectionMethod svihlik = new SvihlikCorrector();
	private Corrector bgCorrector = new Corrector(svihlik, Parameters.crop, Parameters.extend, true);
	private ColorCorrector colCorrector = new ColorCorrector();
	private boolean normalize = false;
	private String path;
	
	public void setSavePath(String path)
	{
		this.path = path;
	}
	
	private void saveColorNormalize(ImageStack image, String filename)
	{
		if (path != null) {
			// Unlike the worker, the folder names are passed as separate path elements.
			Path dir = Paths.get(path, "normalized", "color");
			if (!Files.exists(dir)) {
				try {
					Files.createDirectories(dir);
				} catch (IOException e) {
					IJ.showMessage("<html>Could not create directory<br>for color-normalized images</html>");
				}
			}
			
			// For filename "islet1" the title becomes "islet1_C" and the file islet1_C.png.
			String fn = new StringJoiner("_").add(filename).add("C").toString();
			ImagePlus img = new ImagePlus(fn, RGB2Img.stack2color(image));
			String fileName = new StringJoiner(".").add(fn).add("png").toString();
			IJ.save(img, Paths.get(dir.toString(), fileName).toString());
		}
	}
	
	/**
	 * Takes an already merged RGB processor, so no stack-to-color conversion is needed before
	 * saving.
	 */
	private void saveColorNormalize(ColorProcessor cp, String filename)
	{
		if (path != null) {
			Path dir = Paths.get(path, "normalized", "color");
			if (!Files.exists(dir)) {
				try {
					Files.createDirectories(dir);
				} catch (IOException e) {
					IJ.showMessage("<html>Could not create directory<br>for color-normalized images</html>");
				}
			}
			String fn = new StringJoiner("_").add(filename).add("C").toString();
			ImagePlus img = new ImagePlus(fn, cp);						
			String fileName = new StringJoiner(".").add(fn).add("png").toString();
			IJ.save(img, Paths.get(dir.toString(), fileName).toString());						
		}
	}
	
	private void saveImage(ImagePlus rgb)
	{
		saveImage(rgb, rgb.getTitle());
	}
	
	private void saveImage(ImagePlus rgb, String filename)
	{
		if (path != null) {
			Path dir = Paths.get(path, "normalized", "background");
			if (!Files.exists(dir)) {
				try {
					Files.createDirectories(dir);
				} catch (IOException e) {
					// A failed directory creation only shows a message; IJ.save is still
					// attempted.
					IJ.showMessage("<html>Could not create directory<br>for intenzity-normalized images</html>");
				}
			}
			
			// For filename "islet1" the file becomes normalized/background/islet1_I.png.
			String fn = new StringJoiner("_").add(filename).add("I").toString();
			String fileName = new StringJoiner(".").add(fn).add("png").toString();
			IJ.save(rgb, Paths.get(dir.toString(), fileName).toString());
		} else {
			throw new IllegalStateException("Save path for normalized images not defined");
		}
	}
	
	public ImagePlus getNormalized(ImagePlus input)
	{
		ImagePlus img;
		
		// Any non-RGB image skips every correction and is returned as the same object.
		if (input.getType() == ImagePlus.COLOR_RGB) {			
			
			if (Parameters.invertedFlow) {
				
				// Inverted order: color normalization first, then blue removal, then background
				// correction.
				ImageStack tmp = colCorrector.normalize(input);
				
				ColorProcessor cp = new ColorProcessor(input.getWidth(), input.getHeight());
				
				for (int i = 0; i<3; i++) {
					ImageProcessor fp = tmp.getProcessor(i+1);
					fp.setMinAndMax(0, 255);
					cp.setChannel(i+1, (ByteProcessor) fp.convertToByte(false));
				}
				if (path != null) {
					// Saved before removeBlue, so the stored color image keeps its blue channel.
					saveColorNormalize(cp, input.getTitle());
				}
				
				if (Parameters.dropBlue)
					removeBlue(cp);
				
				//enforced output color image, function saveImage expects color image
				img = bgCorrector.correct(new ImagePlus(input.getTitle(), cp));
				
				if (path != null) {
					saveImage(img, input.getTitle());
				}
				
			} else {
				if (Parameters.dropBlue) {
					// Blue removal here writes to the caller's image, since input's own processor
					// is modified.
					removeBlue(input);
				}
	
				img = bgCorrector.correct(input);

				LBR lbr = new LBR(img, false);
				if (Parameters.crop > 0)
					lbr.edgeCorrector(Parameters.crop);
					
				// The result is a channel stack, not a merged RGB image.
				ImageStack result = colCorrector.normalize(img);
				if (path != null) {
					// Saved before img is replaced below, so the background file holds the
					// background-corrected image.
					saveImage(img, input.getTitle());
					saveColorNormalize(result, input.getTitle());
				}
					
				// img now has one slice per channel, so removeBlue goes through its stack branch
				// and zeros slice 3.
				img = new ImagePlus(input.getTitle(), result);
				if (Parameters.dropBlue) {
					removeBlue(img);
				}
			}
		} else {
			img = input;		
		}
		
		return img;			
	}
	
	public static void removeBlue(ImagePlus rgb)
	{
		// A bit depth of 24 identifies a single RGB processor; anything else is treated as a
		// channel stack with at least three slices, the third being blue.
		if (rgb.getBitDepth() == 24) {
			removeBlue((ColorProcessor) rgb.getProcessor());
		} else {
			ImageStack stack = rgb.getStack();
			ImageProcessor ip = stack.getProcessor(3);
			// Sets every pixel of slice 3 to zero.
			ip.set(0);
			stack.setProcessor(ip, 3);
		}
	}
	
	public static void removeBlue(ColorProcessor cp)
	{
		// channel 3 is blue
		ByteProcessor bluep = cp.getChannel(3, null);
		bluep.set(0);
		cp.setChannel(3, bluep);
	}
}
