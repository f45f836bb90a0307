/*
 * Estimates a smooth background by fitting a single-channel image with a tensor product of
 * Legendre polynomials in x and y, then overwriting each pixel with the fitted surface. The first
 * call to apply builds the sampled polynomial tables, per-sample weights and norms for that
 * image's size through setPolynoms. Later calls reuse these tables. filter then projects the
 * pixels onto each basis pair to get the coefficients and evaluates the surface. Colour processors
 * are split into three byte channels and filtered one by one. The result is written into the
 * processor that was passed in.
 */
package corrector.bgcorrector;

import ij.IJ;
import ij.LookUpTable;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.image.ColorModel;

public class PolynomialCorrector implements CorrectionMethod {
    /**
     * Size of the image the tables were built for; filter indexes pixel data with these values
     * rather than with the processor's own size.
     */
    int w;   // Input image
    int h;
    /**
     * ROI offsets, which the shown code only ever sets to 0.
     */
    int left; //Roi
    int top;
    /**
     * Numbers of Legendre terms (degree plus one), fixed at construction.
     */
    final int nx;   // polynomial X order
    final int ny;   // polynomial Y order
    double regularizationPercentOfPeak;
    /**
     * Weighted squared norm of each basis polynomial over the sample points, used as the divisor
     * for each coefficient.
     */
    double[]    normX;   // X normalization
    double[]    normY;  // Y normalization
    /**
     * px[i][k] is the k-th Legendre polynomial evaluated at column i mapped into [-1, 1]; py holds
     * the same for rows.
     */
    double[][]  px;     //x-polynomials
    double[][]  py;     //y-polynomials
    /**
     * Per-sample weights shared by the norm sums and the coefficient sums.
     */
    double[]    wx;     //x weights
    double[]    wy;     //y weights
    /**
     * coeffs[mx][my] scales the product of x-term mx and y-term my in the fitted surface.
     */
    double[][]  coeffs;
    
    /**
     * This performes polinomial interpolation (given by the order in x and y) 
     * the mega-autofluorescence pattern from original image
     * @param nx   // nx is the degree of the polynomial in x
     * @param ny   // ny is the degree of the polynomial in y
     * @param regularizationPercentOfPeak 
     * @see see [1,2]
     * 
     * references
     * [1] Wojciech Chlebda and Agata Labus. Application of bicubic spline to 
     * correct field intensity and inhomogeneity of slide patterns in 
     * fluorescence microscopy. Journal of Microscopy, 253(1):57–68.
     * [2] Sridhar Gorthi and Eva Schonbrun. Rapid processing of microscopic 
     * images for cellular drug assays. Journal of microscopy, 258(1):72–80.
     */    
    public PolynomialCorrector (int nx, int ny, double regularizationPercentOfPeak) {
        // The stored counts are the numbers of polynomial terms, one more than each given degree.
        this.nx = nx+1;
        this.ny = ny+1;
        this.regularizationPercentOfPeak = regularizationPercentOfPeak;
    }
    
    private void setPolynoms(int width, int height) {
        w = width;
        h = height;
        // Each axis needs at least one more sample than it has terms: degree 2 gives nx = 3, so
        // the width must be at least 4.
        if (nx<=0 || nx>w-1 || ny<=0 || ny>h-1) {
            IJ.error("Inappropriate degree input.");
            return;
        }

        left = 0;
        top = 0;    
        double hx, tx, ty, hy;

        px = new double[w][];      
        wx = new double[w];
        hx = 2.;
        // Spreads the columns evenly over [-1, 1]; for w = 5, hx = 0.5 and the sample points are
        // -1, -0.5, 0, 0.5, 1.
        if (w > 1) hx = 2./(w-1);        
        for (int i=0; i<w; i++) {
            tx = -1.+i*hx;    // tx is x-variable of the interpolation points
            px[i] = legendre(tx, nx);

            wx[i] = 1.;       //Default equals weights for all points
        }
        
        // For widths of 9 or more, only the four samples at each end change and interior weights
        // stay at 1. Widths 3 to 8 replace the whole row from a fixed table, and narrower widths
        // keep uniform weights.
        if (w >= 9) {       //Simpson coefficients at both ends
            wx[0] = 17./48.;
            wx[1] = 59./48.;
            wx[2] = 43./48.;
            wx[3] = 49./48.;
            wx[w-1] = 17./48.;
            wx[w-2] = 59./48.;
            wx[w-3] = 43./48.;
            wx[w-4] = 49./48.;
        }
        //and 3, 4, 5,.... 8
        else if (w == 8) {
            wx[0] = 0.304224537037037037;
            wx[1] = 1.449016203703703704;
            wx[2] = 0.535937500000000000;
            wx[3] = 1.210821759259259259;
            wx[4] = 1.210821759259259259;
            wx[5] = 0.535937500000000000;
            wx[6] = 1.449016203703703704;
            wx[7] = 0.304224537037037037;                        
        }
        else if (w==7) {
            wx[0] = 0.292857142857142857;
            wx[1] = 1.542857142857142857;
            wx[2] = 0.192857142857142857;
            wx[3] = 1.942857142857142857;
            wx[4] = 0.192857142857142857;
            wx[5] = 1.542857142857142857;
            wx[6] = 0.292857142857142857;
        }
        else if (w==6) {
            wx[0] = 0.329861111111111111;
            wx[1] = 1.302083333333333333;
            wx[2] = 0.868055555555555556;
            wx[3] = 0.868055555555555556;
            wx[4] = 1.302083333333333333;
            wx[5] = 0.329861111111111111;
        }
        else if (w==5) {
            wx[0] = 0.311111111111111111;
            wx[1] = 4.977777777777777777;
            wx[2] = 1.866666666666666666;
            wx[3] = 4.977777777777777777;
            wx[4] = 0.311111111111111111;              
        }
        else if (w==4) {
            wx[0] = 0.375;
            wx[1] = 1.125;
            wx[2] = 1.125;
            wx[3] = 0.375;  
        }
        else if (w==3) {
            wx[0] = 0.3333333333333333;
            wx[1] = 1.3333333333333333;
            wx[2] = 0.3333333333333333;
        }
                
        // Rows get the same sampling and weighting scheme as columns.
        py = new double[h][];  
        wy = new double[h];
        hy = 2.;
        if (h > 1) hy = 2./(h-1);
        for (int j=0; j<h; j++) {
            ty = -1. + j*hy;
            py[j] = legendre(ty, ny);
            
            wy[j] = 1.; //Default equals weights for all points            
        }
        
        if (h >= 9) {
            wy[0] = 17./48.;
            wy[1] = 59./48.;
            wy[2] = 43./48.;
            wy[3] = 49./48.;
            wy[h-1] = 17./48.;
            wy[h-2] = 59./48.;
            wy[h-3] = 43./48.;
            wy[h-4] = 49./48.;
        }
        else if (h == 8) {
            wy[0] = 0.304224537037037037;
            wy[1] = 1.449016203703703704;
            wy[2] = 0.535937500000000000;
            wy[3] = 1.210821759259259259;
            wy[4] = 1.210821759259259259;
            wy[5] = 0.535937500000000000;
            wy[6] = 1.449016203703703704;
            wy[7] = 0.304224537037037037;                        
        }
        else if (h==7) {
            wy[0] = 0.292857142857142857;
            wy[1] = 1.542857142857142857;
            wy[2] = 0.192857142857142857;
            wy[3] = 1.942857142857142857;
            wy[4] = 0.192857142857142857;
            wy[5] = 1.542857142857142857;
            wy[6] = 0.292857142857142857;
        }
        else if (h==6) {
            wy[0] = 0.329861111111111111;
            wy[1] = 1.302083333333333333;
            wy[2] = 0.868055555555555556;
            wy[3] = 0.868055555555555556;
            wy[4] = 1.302083333333333333;
            wy[5] = 0.329861111111111111;
        }
        else if (h==5) {
            wy[0] = 0.311111111111111111;
            wy[1] = 4.977777777777777777;
            wy[2] = 1.866666666666666666;
            wy[3] = 4.977777777777777777;
            wy[4] = 0.311111111111111111;              
        }
        else if (h==4) {
            wy[0] = 0.375;
            wy[1] = 1.125;
            wy[2] = 1.125;
            wy[3] = 0.375;  
        }
        else if (h==3) {
            wy[0] = 0.3333333333333333;
            wy[1] = 1.3333333333333333;
            wy[2] = 0.3333333333333333;
        }               
        
        coeffs = new double[nx][ny];
        
        normX = new double[nx];
        normY = new double[ny];
        // Each norm is the weighted sum of the squared polynomial over all samples on its axis.
        for (int mx=0; mx<nx; mx++) {
            double sum = 0.0d;
            for (int x=0;x<w;x++)
                sum += wx[x]*px[x][mx]*px[x][mx];
            normX[mx] = sum;
        }
        for (int my=0; my<ny; my++) {
            double sum = 0.0d;
            for (int y=0; y<h; y++)
                sum += wy[y]*py[y][my]*py[y][my];
            normY[my] = sum;
        }  
    }
    
    /**
     * Calculate value of Legendre polynomials
     * @param x value from (-1, +1)
     * @param n number of polynomials
     * @return
     */
    private double [] legendre(double x, int n) {
        double[] p = new double[n];
        p[0] = 1;
        if (n>1) {
            p[1]=x;
            // Three-term recurrence; for x = 0.5 and n = 3 it gives p = {1, 0.5, (3·0.5·0.5 − 1)/2
            // = −0.125}.
            for (int l=1; l<(n-1); l++)
                p[l+1]=((2*l+1)*x*p[l]-l*p[l-1])/(l+1);
            return p;
        }
        return p;
    }
    
    /**
     * Calculate polynomial coefficients and evaluate the fitted surface
     * @param ip 
     */
    public void filter(ImageProcessor ip) {
        // Works on a float view so the sums are the same for byte and float input; the loops
        // assume the image is exactly w by h.
        ImageProcessor ipFloat = ip.convertToFloat();
        float[] data = (float[])ipFloat.getPixels();
        float average = 0f;
        float peak = data[0];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                average += data[x+w*y];
                if (data[x+w*y]>peak) peak = data[x+w*y];
            }
        }
        
        // The peak starts at data[0]; when no pixel is positive, the processor is left unchanged.
        if (peak<=0f) return;  //Ignore empty images

        // do coefficient calculation
        for (int my=0; my<ny; my++) {
            // Progress runs over the outer y-term loop, so it advances ny times.
            IJ.showProgress((float)my/ny);
            for (int mx=0; mx<nx; mx++) {
                double sum = 0d;
                for (int y=0; y<h; y++)
                    for (int x=0; x<w; x++)
                        sum += wx[x]*wy[y]*px[x][mx]*py[y][my]*(data[x+w*y]);
                // Dividing the weighted inner product by the two norms treats the basis as
                // orthogonal under the weighted sum. Each coefficient is then computed on its own,
                // without solving a linear system.
                coeffs[mx][my] = sum/(normX[mx]*normY[my]);
            }
        }
     
        // evaluate polynomial to get profile
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                // Evaluating the surface costs nx·ny products per pixel.
                double sum = 0d;
                for (int my=0; my<ny; my++)
                    for (int mx=0; mx<nx; mx++)
                        sum += coeffs[mx][my]*px[x][mx]*py[y][my];
                
                // Negative fitted values are clamped to 0, so the surface is never negative.
                if(sum<0) sum = 0;
                
                data[x+y*w] = (float)sum;
            }
        }
        // Copies the surface back into ip pixel by pixel, so the result lands in the caller's
        // processor whatever its type.
        for (int y=0; y<h; y++)
            for (int x=0; x<w; x++)
                ip.putPixelValue(x, y, data[x+w*y]);

    }
    
    private void polynomialCorrector(ImageProcessor ip) {
        // A colour image is split into three byte planes. Each plane is fitted separately, and the
        // results are gathered as per-pixel triples and written back with putPixel.
        if (ip instanceof ColorProcessor) {
                ColorModel cm = LookUpTable.createGrayscaleColorModel(false);
                byte[][] RGB = new byte[3][w*h];
                ((ColorProcessor)ip).getRGB(RGB[0], RGB[1], RGB[2]);
                int[][] imapcolor = new int[w*h][3];
                for(int c=0;c<3;c++) {
                        ByteProcessor bp = new ByteProcessor(w, h, RGB[c], cm);
                        filter(bp);

                        // store all channels together (R,G,B)
                        byte[] pixels = (byte[])bp.getPixels();
                        for(int ind=0;ind<(w*h);ind++)
                                imapcolor[ind][c] = pixels[ind];
                }

                for (int y=0; y<h; y++)
                        for (int x=0; x<w; x++)
                                ip.putPixel(x, y, imapcolor[x+w*y]);
        } else {
                filter(ip);
        }
    }

    @Override
    public FloatProcessor apply(FloatProcessor ip) {
        // Tables are built only on the first call, so every later image must have the same size as
        // the first one.
        if (wx==null || wy == null) {
            setPolynoms(ip.getWidth(), ip.getHeight());
            
        }
        polynomialCorrector(ip);
        // The input processor is modified in place and returned as the background.
        return ip;
    }
}
