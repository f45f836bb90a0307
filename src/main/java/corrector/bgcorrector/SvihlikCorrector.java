package corrector.bgcorrector;

import ij.process.FloatProcessor;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

public class SvihlikCorrector implements CorrectionMethod {

    /**
     * Background correction based on fitting a parabolic function described in [1]
     * @see [1] Svihlik, J., Fliegel, K., Pata, D., & Vitek, S. Improved 
     * preprocessing method for memory color enhancement. In Fifth International 
     * Conference on Digital Image Processing (ICDIP) (Vol. 10033, p. 100331S). 
     * International Society for Optics and Photonics. 
     */

    public SvihlikCorrector() {
    }
    
    /**
     * Fit a 2nd degree polynomial to each row of the image
     * @param ip input gray scale image
     * @return fitted background of the image
     * @see PolynomialCurveFitter
     */
    @Override
    public FloatProcessor apply(FloatProcessor ip) {
        int w = ip.getWidth();
        int h = ip.getHeight();
        
        FloatProcessor result = new FloatProcessor(w, h);      
        for (int r=0; r<h; r++) {            
            // Each row gets its own quadratic fit over all of its columns, with equal weights, so
            // masked or interpolated values count the same as the rest.
            final WeightedObservedPoints obs = new WeightedObservedPoints();
            for (int i=0; i<w; i++) {
                obs.add(i, ip.getf(i, r));
            }
            // A quadratic fit needs at least three points; narrower rows may make the fitter fail.
            final PolynomialCurveFitter fitter = PolynomialCurveFitter.create(2);
            final double[] coeff = fitter.fit(obs.toList());
            final PolynomialFunction pf = new PolynomialFunction(coeff);
            for (int i=0; i<w; i++) {
                double y = pf.value(i);
                // The fitted curve is not clamped, so the background can dip below zero where the
                // parabola does.
                result.setf(i, r, (float) y);
            }
        }
        return result;
    }

}
