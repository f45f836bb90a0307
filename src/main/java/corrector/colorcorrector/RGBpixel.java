/*
 * Holds one colour as red, green and blue doubles, taken directly, from a packed int, or from an
 * LBRpixel.
 */
package corrector.colorcorrector;

public class RGBpixel {
	private double[] p = new double[3];
	
    RGBpixel(double r, double g, double b) {
		this.p[0] = r;
		this.p[1] = g;
		this.p[2] = b;
	}
    
    RGBpixel(LBRpixel lbr) {
		double lbrL = lbr.getL();
		double lbrB = lbr.getB();
		double lbrR = lbr.getR();
		
		// L is the channel sum, and R and B are its shares, so g is what remains: L=300, R=0.2,
		// B=0.5 gives r=60, b=150, g=90.
		double r = lbrR * lbrL;
	    double b = lbrB * lbrL;
	    double g = lbrL - b - r;
	    
	    this.p[0] = r;
		this.p[1] = g;
		this.p[2] = b;
	}
    
	RGBpixel(int pix) {
		// Only the low three bytes are read, so any alpha byte is dropped.
		double r = (pix & 0xff0000) >> 16;
	    double g = (pix & 0xff00) >> 8;
	    double b = (pix & 0xff);
		this.p[0] = r;
		this.p[1] = g;
		this.p[2] = b;
	}
	
	double getR() {
		return this.p[0];
	}
	
	double getG() {
		return this.p[1];
	}
	
	double getB() {
		return this.p[2];
	}
	
	/**
	 * This is the pixel's own array, so writing into it changes the pixel.
	 */
	double[] getPix() {
		return this.p;
	}
}
