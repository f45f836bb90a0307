package segmentation.kmeans;

import ij.ImagePlus;

/**
 * Clusters the pixels of an image and returns the cluster of every pixel.
 */
public interface KMeans {
    /**
     * Returns one cluster index per pixel, indexed y * width + x.
     */
    public int[] kmeans(ImagePlus img, int nClusters, int nIterations) throws Exception;
}
