package corrector.bgcorrector;

import corrector.lbr.LBRProcessor;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.plugin.filter.Binary;
import ij.process.AutoThresholder;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import util.RGB2gray;

public class Corrector {    
          
    /**
     * Helper class allowing us to find percentile values
     * for Cumulative Histograms.
     */
    private class CumulHistogram {
        long[] cHist;

        public CumulHistogram(int[] hist) {
            cHist = new long[hist.length];
            // An empty histogram array throws here, so the input must have at least one bin.
            cHist[0] = hist[0];
            for (int i=1; i<hist.length; i++) {
                cHist[i] = cHist[i-1] + hist[i];
            }
        }
        
        /**
        * Returns the x value (from 0 to 255) of nth percentile point of the 
        * histogram (from 0... to 100)
        * 
        * @param p 0-100.  Passing 0 will return 0.
        * @return int value 0-255
        */
      public int perc(int p) {
          // The target count is rounded up, so p=50 over 101 pixels needs a cumulative count of at
          // least 51.
          double pl = Math.ceil( (p/100.0) * cHist[cHist.length-1]);
          int result = 0 ;

          for(int i = 0 ; i < cHist.length ; i++) {
              // The first bin whose cumulative count reaches the target wins; if no bin reaches
              // it, 0 is returned.
              if(cHist[i] >= pl) {
                  result = i;
                  break;
              }
          }
          
          return result;
      }
    }
    
    /**
     * corrector object
     */
    private CorrectionMethod corrector;
    
    /**
     * Margin to crop original image
     */
    private final int crop;
    
    /**
     * Margin to extend image
     */
    private final int extend;

    /**
     * level of intensity
     */
    private final boolean correctIntensity;    

    /**
     * Lower presentile from which to calculate the background threshold
     */
    private int low = 3;
    
    /**
     * High presentile from which to calculate the background threshold
     */
    private int high = 90;

    /**
     * Correct L component of the LBR space color for lightning
     */
    private boolean useLuminance = false;

    /**
     * maximun change in contrast (from [0,1]) that is tolerate without adjusting
     * the histogram. 0 means that in contrast drop larger than 0 we try to set a 
     * new histogram
     */
    private double contrastThr = 0.4;
 
    
    /**
     * Straight line interpolation along X
     * @param ip
     * @param r row
     * @param x1
     * @param y1
     * @param x2
     * @param y2 
     */
    private void interp1 (FloatProcessor ip, int r, int x1, float y1, int x2, float y2) {
        // With x2 equal to x1 this divides by zero; dy becomes infinite or NaN, but the loop below
        // then writes nothing.
        int count = x2-x1;
        float dy = (y2-y1)/count;        
        // Both endpoints are left untouched and only the pixels strictly between them are filled,
        // e.g. x1=2 and x2=6 with y from 10 to 30 writes 15, 20 and 25 at x=3, 4 and 5.
        for (int i=1; i<(x2-x1); i++) {
            ip.setf(x1+i, r, y1+i*dy);     
        }          
    }
    
    /**
     * Straight line horizontal interpolation
     * @param ip
     * @param mask interpolation sites are marked in black pixels
     */
    private void interp (FloatProcessor ip, ImageProcessor mask) {
        int w = mask.getWidth();
        int h = mask.getHeight();  
        // The mask is centred inside the padded image, so each mask coordinate is shifted by half
        // the padding.
        int offX = (ip.getWidth()-mask.getWidth())/2;
        int offY = (ip.getHeight()-mask.getHeight())/2;

        int x1=0, x2=0;
        float y1=0.f, y2=0.f;
        for (int r=0; r<h; r++) {
            for (int i=0; i<w-1; i++) {
                // A white-to-black step opens a black run, and the left endpoint value is taken
                // from the image pixel just before the run.
                if (mask.get(i, r) == 255 && mask.get(i+1, r) == 0) {
                    x1 = i;
                    y1 = ip.getf(i+offX, r+offY);
                } else if (mask.get(i, r) == 0 && mask.get(i+1, r) == 255) {
                    x2 = i+1;
                    y2 = ip.getf(i+offX+1, r+offY);
                    // A run that starts at the left edge never saw a white pixel before it, so y1
                    // is still 0 and the run is filled flat with the right value; a real left
                    // value of exactly 0 is treated the same way.
                    if (y1 == 0.f) {
                        y1 = y2;
                    }
                    interp1(ip, r+offY, x1+offX, y1, x2+offX, y2);
                    y1 = y2 = 0.f;
                } else if (i+1 == w-1 && mask.get(i+1,r) == 0) {
                    x2 = w-1;
                    y2 = y1;
                    interp1(ip, r+offY, x1+offX, y1, x2+offX, y2);
                    y1 = y2 = 0.f;
                }
            }
            
        }
    }
    
    /**
     * 
     * @param correctionMethod such as Paraboloid, Polynomial or Svihlik
     * @param crop Margin to crop from the original image
     * @param extend Margin to increase the image before correction
     * @param correctIntensity correct return image intensity to a low histogram
     */
    public Corrector(CorrectionMethod correctionMethod, int crop, int extend, boolean correctIntensity) {
        this.corrector = correctionMethod;
        this.crop = crop;
        this.extend = extend;
        this.correctIntensity = correctIntensity;
    }
    
    public void setThrMin(int thrMin) {
        low = thrMin;
    }

    public void setThrMax(int thrMax) {
        high = thrMax;
    }

    /**
     * Look for the minimun histogram of the image that lies between low and high 
     * percentile. If the minimun is outside the range, the closest percentile is 
     * returned
     * @param ip
     * @param low low percentile for the threshold (from 0 to low)
     * @param high high percentile for the threshold (from high to 100)
     * @return 
     */
    private int getThr(ByteProcessor ip, int low, int high) {
        ImageStatistics stats = ip.getStatistics(); 
        // The Minimum auto-threshold is clamped to the pixel values at the low and high
        // percentiles, so a bad valley pick cannot fall outside that band.
        int thr = new AutoThresholder().getThreshold(AutoThresholder.Method.Minimum, stats.histogram);
        CumulHistogram ch = new CumulHistogram(stats.histogram);

        int pl = ch.perc(low);
        int ph = ch.perc(high);

        if (thr < pl) {
            thr = pl;
        }
        else if (thr > ph) {
            thr = ph;
        }
        
        return thr;
    }
    
    /**
     * Pads the input image and calculate the background by which it is divided.
     * Given a mask, the background is recalculates by linear interpolation from 
     * points outside the mask.
     * @param ip  assumed to have a black background
     * @param mask 
     */
    private FloatProcessor corrector(FloatProcessor ip, ImageProcessor mask, int w, int h) {
        //calculate the mean of the image for
        //future amplitude recovery
        double mean = getMean(ip, mask);
        // The padding is filled with the masked mean so that the background fit sees a neutral
        // border instead of zeros.
        ip = extend(ip, extend, mean);
        
        FloatProcessor bkg = (FloatProcessor) ip.duplicate();
        // Pixels under the black part of the mask are replaced by straight-line values along each
        // row before the fit, so they do not pull the background estimate.
        interp(bkg, mask);
        
        // Only the padded background is fitted; its border is cut away again below.
        FloatProcessor bkgRoi = corrector.apply(bkg);
        //avoid division by zero
        bkgRoi.add(0.00000001);
        //Divide the input image by the estimated background
        ip.copyBits(bkgRoi, 0,0, Blitter.DIVIDE);
        // These offsets assume the image was padded evenly on all sides, which extend() does.
        int xOff = (ip.getWidth() - w)/2;
        int yOff = (ip.getHeight() - h)/2;
        ip.setRoi(xOff, yOff, w, h);
        // Dividing by the background gives values near 1, and multiplying by the masked mean
        // brings them back to the original intensity range.
        ip = ip.crop().convertToFloatProcessor();
        //recover the original amplitude
        ip.multiply(mean);
        return ip;
    }    
    
    /**
     * Correct the background of input image in gray-scale or RGB
     * @param img
     * @return corrected image
     */
    public ImagePlus correct(ImagePlus img) {    
        final boolean normalize = false;
        final boolean dropBlue = true; 

        ImagePlus out = null;
        
        // The input must hold a ColorProcessor, or this cast throws.
        ColorProcessor cp = (ColorProcessor) crop(img.getProcessor(), crop);
        //the green component is used to calculate the mask of interpolation
        ByteProcessor green = cp.getChannel(2, null);    
        ImageProcessor mask = bkgMask(green); //Can be improved
        
        if (!useLuminance) {
            //Corrects per each channel (i.e. 2 in the model space RG+B)
            int nChannels = (dropBlue)?2:3;
            // The output has the full input size; if crop is above zero, the corrected channels
            // are cropped to that same size because w and h come from img.
            ColorProcessor cpOut = new ColorProcessor(img.getWidth() , img.getHeight()); 
            // With dropBlue set only red and green are corrected, and the blue channel of cpOut
            // stays 0.
            for (int ch=0; ch<nChannels; ch++) {
                FloatProcessor ip = (cp.getChannel(ch+1, null)).convertToFloatProcessor();
                ip = corrector(ip, mask, img.getWidth(), img.getHeight());
                // Values are mapped linearly from 0..255 when converted to bytes, so anything
                // above 255 saturates.
                ip.setMinAndMax(0,255);
                cpOut.setChannel(ch+1, ip.convertToByteProcessor());
            }
            out = new ImagePlus(img.getTitle(), cpOut);
        }
        else {
            LBRProcessor lbr = new LBRProcessor.Builder((ColorProcessor)img.getProcessor(), normalize).build();                                        
            if (crop > 0) 
                lbr.setGrayEdge(crop);
            //Just corrects the L component in the LBR color model.
            FloatProcessor l = this.crop(lbr.getL(), crop).convertToFloatProcessor();
            l = corrector(l, mask, img.getWidth(), img.getHeight());
            if (normalize) {
                double f = ((dropBlue)?2:3)*255.; //drop by the blue component
                l.multiply(1./f);
            }
            lbr.setL(l);
            out = new ImagePlus(img.getTitle(), lbr.getRGB());
        }
        if (correctIntensity) {
            adjustLevel(out, (dropBlue)?2:3);
        }
        
        // Fetching the processor and setting it back changes nothing visible, but it fails if the
        // output is not RGB.
        cp = (ColorProcessor)out.getProcessor();
        out.setProcessor(cp);
        return out;
    }
    
    /**
     * If the image is too dark then the intensity is scaled so that the mean
     * gray level reaches 195/255
     * @param rgb RGB image
     * @param nChannels number of channels that hold values (2 when blue was dropped)
     */
    private void adjustLevel(ImagePlus rgb, int nChannels) {
        // 195/255 is about 0.765; for example a mean of 0.5 gives a scale of 1.53.
        final double meanThr = 195./255;
        final ImagePlus grey = RGB2gray.convert(rgb);
        final ImageStatistics stats = grey.getStatistics();
        
        double meanGS = stats.mean;
        // A mean above 1 is taken to be on the 0..255 scale and is rescaled to 0..1.
        if (meanGS > 1) meanGS /= 255;
        // The gray is the mean of three channels; a dropped channel is 0 and must not count.
        meanGS *= 3.0 / nChannels;
        
        double scale;
        if (meanGS < meanThr) {
            scale =  meanThr/meanGS;
        } else {
            return;
        }
                    
        ImageProcessor ip;
        if (rgb.getProcessor() instanceof ColorProcessor) {
            ColorProcessor cp = (ColorProcessor) rgb.getProcessor();
            for (int i=0; i<3; i++) {
                ip = cp.getChannel(i+1, null).convertToFloatProcessor();
                ip.multiply(scale);
                // Each product is capped at 255 so the later byte conversion does not wrap around.
                ip.max(255);
                ip.setMinAndMax(0, 255);
                cp.setChannel(i+1, ip.convertToByteProcessor());//cp get the ip modified
            }
        } else {
            ImageStack stack = rgb.getStack();
            for (int i=0; i<3; i++) {
                ip = stack.getProcessor(i+1);
                ip.multiply(scale);
                // For a float stack the values are capped at 1 instead of 255.
                ip.max(1);
                ip.setMinAndMax(0., 1.);
                stack.setProcessor(ip, i+1);
            }
        }                
    }
    
    /**
     * Determine if the image has low contrast
     * @param cp
     * @param thr contrast drop below which the image is considered poor
     */
    private boolean lowContrast(ColorProcessor cp, double thr) {
        ImageProcessor ip = RGB2gray.convert(cp);
        ImageStatistics stats = ip.getStatistics();
        double min = stats.min;
        double max = stats.max;

        // This is Michelson contrast; for example min 50 and max 200 give 150/250 = 0.6. An
        // all-black image gives 0/0, which is NaN, and NaN never compares below thr.
        double c = (max-min)/(max+min);
        IJ.log(String.format("Contrast: %f\n", c));
        if (c < thr) 
            return true;
        return false;
    }

    /**
     * Return an rgb image with full contrast
     * @param cp color processor
     * @param low minimun value per channel
     * @param high max value per channel 
     */
    private void adjustContrast(ColorProcessor cp, double[] low, double[] high) {
        ByteProcessor ip;
        for (int i=0; i<3; i++) {
            ip = cp.getChannel(i+1, null);
            ip.subtract(low[i]);
            // High equal to low divides by zero. On a byte channel any factor below 1 pushes most
            // values to 0.
            ip.multiply(1/(high[i]-low[i]));
            cp.setChannel(i+1, ip);
        }        
    }
    
    /**
     * Return an rgb image with full contrast
     * @param stack stack of RGB images
     * @param low minimun value per channel
     * @param high max value per channel 
     */
    private void adjustContrast(ImageStack stack, double[] low, double[] high) {
        ImageProcessor ip;
        for (int i=0; i<3; i++) {
            ip = stack.getProcessor(i+1);
            ip.subtract(low[i]);
            ip.multiply(1/(high[i]-low[i]));
            stack.setProcessor(ip, i+1);
        }     
    }

    /**
     * remove margin from the input image if crop is larger than zero.
     * Specify the margin to be crop from the background.
     * @param ip
     * @param margin    
     * @return cropped image
     */
    private ImageProcessor crop(ImageProcessor ip, int margin) {
        if (margin>0) {
            int w = ip.getWidth();
            int h = ip.getHeight();
            // The crop leaves a region of (w-2m) by (h-2m); a margin of half the size or more
            // makes the ROI empty or negative.
            ip.setRoi(margin, margin, w-2*margin, h-2*margin);
        }
        // Even with no margin this returns a copy, so the caller never modifies the input in
        // place.
        return ip.crop();    
    }

    private FloatProcessor extend(ImageProcessor ip, int margin, double val) {
        int w = ip.getWidth() + 2*margin;
        int h = ip.getHeight() + 2*margin;
        FloatProcessor outp = new FloatProcessor(w, h);        
        // Each side of the padding gets margin pixels set to val; for example a 100x80 image with
        // a margin of 10 becomes 120x100.
        outp.set(val);
        FloatProcessor fip = ip.convertToFloatProcessor();
        outp.copyBits(fip, margin, margin, Blitter.COPY);
        return outp;    
    }

    /**
     * Segment the image by thresholding.
     * @param ip original image with background pixels in white
     * @return mask of the background
     * @see getthr
     */
    private ImageProcessor bkgMask(ByteProcessor ip) {
        int w = ip.getWidth();
        int h = ip.getHeight();
        int size = w*h;
        ImageProcessor tmp = ip.duplicate();   
        // Blurring first keeps isolated noisy pixels from splitting the threshold mask.
        tmp.filter(ImageProcessor.BLUR_MORE);
        int thr = getThr((ByteProcessor)tmp, low, high);
        
        ImageProcessor mask = new ByteProcessor(w, h);
        // Whichever background setting is in use, pixels below the threshold come out as 0 in the
        // final mask. With a black background the mask starts white and dark pixels become black.
        // With a white background they are set to 255 here, which the binary erode treats as
        // background, and the mask is inverted after the erosion.
        if (Prefs.blackBackground) {
            mask.set(255);
            for (int i=0; i<size; i++) {
                if (tmp.get(i) < thr) {
                    mask.set(i, 0);
                }
            }   
        }
        else {
            mask.set(0);
            for (int i=0; i<size; i++) {
                if (tmp.get(i) < thr) {
                    mask.set(i, 255);
                }
            }
        }     

        //erode the mask to get rid of the borders if the image close to 
        //the center of a colony. if the mask is ovelaped over the edge of the 
        //colony the interpolation will be wrong
        Binary erode = new Binary();
        erode.setup("erode", new ImagePlus("", mask));
        // Five erosion passes move the mask boundary several pixels away from the colony edges.
        erode.setNPasses(5);        
        erode.run(mask);        
        if (!Prefs.blackBackground) {
            mask.invert();
        }
        // The one-pixel border is forced white, so the edge pixels are never interpolated.
        mask.setRoi(1,1, w-2,h-2);    //drop the one pixel border of the eroded mask
        ImageProcessor out = new ByteProcessor(w, h);
        out.set(255);
        out.copyBits(mask.crop(), 1, 1, Blitter.COPY);
        return out;
    }

    /**
     * Calculate the mean intensity of the original image for the foreground
     * @param ip single channel image
     * @param mask 1bit image with background pixels in white 
     * @return mean intensity
     */
    private double getMean(ImageProcessor ip, ImageProcessor mask) {
        // The mask stays attached to ip after this call, so later statistics on ip are masked too.
        // With no ROI set the mask may not apply, and the mean then covers every pixel.
        ip.setMask(mask);
        ImageStatistics stats = ip.getStatistics(); 
        return stats.mean;
    }
}
