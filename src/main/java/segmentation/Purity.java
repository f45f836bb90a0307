package segmentation;

import IsletJ.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;
import java.util.stream.IntStream;

import segmentation.kmeans.KMCommonsMath;

public class Purity {
    private int nClusters = 7;
    private final int width, height;
    private final int imgSize;
    private int nIsl; // number of pixels labelled as ISL
    private int nExo; // number of pixels labelled as EXO
    private final double purity;
	private ImageProcessor ip, assignp;
	private String title;

    /**
     * Run kmeans on the image and compute the purity from the ISL and EXO clusters
     * @param img image RGB
     */
    public Purity(ImagePlus img) throws Exception {
        title = img.getTitle();
        // Green/red ratio thresholds: up to 0.685 means ISL; above that and up to 0.94 means EXO.
        double exoDown = 0.685;
		double exoUp = 0.94;
		// EXO clusters larger than 27% of the largest cluster's pixel count are discarded.
		double areaNormThr = 0.27;
		width = img.getWidth();
		height = img.getHeight();
		imgSize = width * height;
		assignp = new ByteProcessor(width, height);
        ip = new ByteProcessor(img.getWidth(), img.getHeight());
        long start = System.nanoTime();
        // Runs k-means with 7 clusters; assignments are indexed in the same row-major order as the
        // processors.
        int[] assignments = new KMCommonsMath().kmeans(img, nClusters, 170);
        long stop = System.nanoTime();
        IJ.log(String.format("kmeans CM: %f ms", (stop-start)/1.e6));
        IntStream.range(0, assignments.length).forEach(i -> assignp.set(i, assignments[i]));
        int[][] clusterIdx = getClusterIdx(assignments);
        double[] meanR = getMean(img, clusterIdx, 1);
        double[] meanG = getMean(img, clusterIdx, 2);

        // cluster selection based on the green/red ratio
        int[] nrPixCl = Arrays.stream(clusterIdx).mapToInt( e -> e.length).toArray();
        int maxArea = Arrays.stream(nrPixCl).max().orElse(0);
        // A cluster with zero mean red gives an infinite or NaN ratio and falls in neither range.
        double[] g2r = IntStream.range(0, nClusters).mapToDouble( i -> meanG[i] / meanR[i]).toArray();
        // ISL clusters: green/red ratio up to exoDown
        int[] indIsl = idxFilter(g2r, 0, exoDown);
        int[] indExo = idxFilter(g2r, exoDown, exoUp);
        int sizeExoCl = indExo.length;
        int[] idxExoIn = null, idxExoOut = null;
        if (sizeExoCl > 0) {
            int[] nrPixClExo = Arrays.stream(indExo).map( i -> nrPixCl[i]).toArray();
            double[] areaNorm = Arrays.stream(nrPixClExo).mapToDouble(e -> (double) e/maxArea).toArray();
            idxExoIn = IntStream.range(0, areaNorm.length).filter(i -> areaNorm[i] <= areaNormThr).toArray();
            // Maps positions in indExo back to actual cluster numbers.
            idxExoOut = IntStream.of(idxExoIn).map(i -> indExo[i]).toArray();
        }
        int[] segIsl = segmentationOutput(assignments, indIsl);
        int[] segExo = idxExoOut != null ? segmentationOutput(assignments, idxExoOut) : null;

        int exoVal = GT.map.get(GT.EXO);
        int islVal = GT.map.get(GT.ISL);
        if (segExo != null)
            IntStream.range(0, imgSize).forEach(i -> ip.set(i, segExo[i]*exoVal));
        // The median runs only on the EXO mask, before ISL is added, so it smooths EXO and leaves
        // ISL pixels untouched.
        ip.medianFilter();
        IntStream.range(0, imgSize).forEach(i -> {
            // A pixel of an ISL cluster is ISL, even where the median spread EXO onto it, so each
            // pixel gets at most one label value.
            int val = segIsl[i] == 1 ? islVal : ip.get(i);
            ip.set(i, val);
            if (val == exoVal)
                nExo++;
            else if (val == islVal)
                nIsl++;
        });
        // With neither label present this is 0/0 and gives NaN.
        purity = (double)nIsl / (nIsl+nExo);
    }

    public ImagePlus getClusters() {
        return new ImagePlus(title, ip);
    }

    public double getPurity() {
        return purity;
    }

	public ImagePlus getAssignments() {
		return new ImagePlus(title + "_cl", assignp);
	}

    private int[] getSingleCluster(int[] assignments, int i) {
        return IntStream.range(0, assignments.length)
        .filter(e -> assignments[e] == i).toArray();
    }

    private int[][] getClusterIdx(int[] assignments) {
        return IntStream.range(0, nClusters)
            .mapToObj(i -> getSingleCluster(assignments, i)).toArray(int[][]::new);
    }

	/**
	 * Get mean intensity in each cluster for a certain channel
	 * @param img image to work on (can be gray scale or RGB)
	 * @param idx indices of pixels for each class
	 * @param chan channel to get the mean of
	 * @return array of means in each cluster
	 */
    private double[] getMean(ImagePlus img, int[][] idx, int chan) {
		ImageProcessor ip;
		if (img.getProcessor() instanceof ColorProcessor)
			ip = ((ColorProcessor)img.getProcessor()).getChannel(chan, null);
		else {
			ImageStack stack = img.getStack();
			ip = stack.getProcessor(chan);
		}

		// For each cluster every pixel index is stored in the idx array
        return IntStream.range(0, nClusters)
            .mapToDouble(i -> IntStream.of(idx[i])
                .mapToDouble(ix -> ip.getf(ix))
                .average().orElse(0)).toArray();
    }

    private int[] idxFilter(double[] g2r, double low, double high) {
        // The lower bound is exclusive and the upper inclusive, so a ratio equal to exoDown counts
        // as ISL only.
        return IntStream.range(0, g2r.length).filter(i -> g2r[i] > low && g2r[i] <= high).toArray();
    }

    /**
    *
    * @param assignments
    * @param idx
    * @return value of 1 for pixel in group specified by idx array
    */
    private int[] segmentationOutput(int[] assignments, int[] idx) {
        int[] segOut = new int[imgSize];
        IntStream.of(idx).forEach(i ->
        IntStream.range(0, imgSize).filter(e -> assignments[e] == i)
            .forEach(e -> segOut[e] = 1));
            return segOut;
        }
}
