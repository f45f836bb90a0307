package corrector.bgcorrector;

import ij.plugin.filter.BackgroundSubtracter;
import ij.process.FloatProcessor;

public class ParaboloidCorrector implements CorrectionMethod {

    /**
     * Rolling ball radius
     */
    private final double radius;
    
    /**
     * Flag for light background (white background)
     */
    private final boolean lightBackground;
    
    /**
     * Pre-smoothing is on unless the three-argument constructor turns it off.
     */
    private boolean doPresmooth = true;
    
    /**
     * Background corrector based on the rolling ball (paraboloid)
     * corrector. It can be used for a single channel or for each of the channels
     * of an RGB image.
     * 
     * CAUTION: Note that this approach works consistently if the image is plane
     * surface but encounters difficulties if the surface looks like a volcano.
     * Maybe we can interpolate the edges before applying the corrector!
     *      
     * @param radius for the rolling ball
     * @param lightBackground flag indicating if the background is white
     * @see BackgroundSubtracter
     */
    
    public ParaboloidCorrector (double radius, boolean lightBackground) {
        this.radius = radius;
        this.lightBackground = lightBackground;
    }      
    
    public ParaboloidCorrector (double radius, boolean lightBackground, boolean doPresmooth) {
        this(radius, lightBackground);
        this.doPresmooth = doPresmooth;
    }

    /**
     * Rolling ball background estimation assuming a paraboloid surface (see
     * ImageJ plug-in code). 
     * Apply to gray-scale images. 
     * @param ip 
     * @return input image replaced by its estimated background
     */
    @Override
    public FloatProcessor apply (FloatProcessor ip) {
        //CAUTION: Return the background, not the background subtracted image
        final boolean createBackground = true;
        final boolean useParaboloid = true;
        final boolean correctCorners = true;

        BackgroundSubtracter bs = new BackgroundSubtracter();
        // Because createBackground is true, ip is overwritten with the estimated background
        // instead of the subtracted image. The caller divides by this and must not expect a
        // corrected image back.
        bs.rollingBallBackground (ip, radius, createBackground, lightBackground, 
                useParaboloid, doPresmooth, correctCorners); 

        // The same object passed in is returned, now holding the background.
        return ip;           
    }             
}
