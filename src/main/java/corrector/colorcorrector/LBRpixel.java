/*
 * Holds one pixel's L, b and r values in a three-element array, at indexes 0, 1 and 2.
 */
package corrector.colorcorrector;

public class LBRpixel {
	private double[] p;
	
	LBRpixel(double l, double b, double r) {
		this.p = new double[3];
		this.p[0] = l;
		this.p[1] = b;
		this.p[2] = r;
	}
	
	/**
	 * Keeps the given array, so the setters write into it and getPix returns that same array.
	 */
	public LBRpixel(double[] pix) {
		this.p = pix;
	}

	double getL() {
		return this.p[0];
	}
	
	void setL(double l) {
		this.p[0] = l;
	}
	
	double getB() {
		return this.p[1];
	}
	
	void setB(double b) {
		this.p[1] = b;
	}
	
	double getR() {
		return this.p[2];
	}
	
	void setR(double r) {
		this.p[2] = r;
	}
	
	double[] getPix() {
		return this.p;
	}
}
