/*
 * Contract for estimating an image's background from a float image.
 */
package corrector.bgcorrector;

import ij.process.FloatProcessor;

public interface CorrectionMethod {

    public FloatProcessor apply (FloatProcessor img);
}
