/*
 * Clusters the pixels of an image by hue and saturation with k-means++ and returns, for each pixel
 * index, the number of the cluster it ended up in. fillDataset turns either the 8-bit RGB channels
 * of a ColorProcessor (via java.awt.Color) or the first three float slices of a stack (via
 * RGBtoHSB.convert) into one HSPoint per pixel, dropping brightness. Each point keeps its pixel
 * index. After the Commons Math clusterer runs, kmeans uses that index to map each cluster's
 * members back to their pixel positions.
 */
package segmentation.kmeans;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.Clusterable;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;

import segmentation.RGBtoHSB;

/**
 * A K-means++ clustering on hue and saturation using Apache Commons Math.
 */
public class KMCommonsMath implements KMeans{
    
    private static class HSPoint implements Clusterable{
            
        /**
         * Only hue and saturation are stored, so brightness plays no part in the distances between
         * points.
         */
        private double[] points = new double[2];
        /**
         * Position of the pixel in the flat channel arrays, used to write the result back because
         * clusters list their points in their own order.
         */
        private int idx;
        
        public HSPoint(float[] hsb, int i){
            this.points[0] = hsb[0];
            this.points[1] = hsb[1];
            // The two values are copied, so the hsb buffer that fillDataset reuses for every pixel
            // does not change earlier points.
            idx = i;
        }
        
        public HSPoint(double[] hsb, int i){
            this.points[0] = hsb[0];
            this.points[1] = hsb[1];
            idx = i;
        }        
        
        @Override
        public double[] getPoint() {
            return this.points;
        }
        
        public int getIdx(){
            return this.idx;
        }
    }
    
    private List<HSPoint> fillDataset(ImagePlus img){       
        
            int imgSize = img.getWidth()*img.getHeight();            
            
            List<HSPoint> dataset = new ArrayList<>(imgSize);
            
            if(img.getProcessor() instanceof ColorProcessor){
                ColorProcessor ip = (ColorProcessor) img.getProcessor();

                byte[] channelR = new byte[imgSize];
                byte[] channelG = new byte[imgSize];
                byte[] channelB = new byte[imgSize];

                ip.getRGB(channelR, channelG, channelB);

                float[] hsb=new float[3];
                for(int i=0; i<imgSize; i++){

                    hsb = Color.RGBtoHSB(channelR[i]&0xFF, channelG[i]&0xFF, channelB[i]&0xFF, hsb);
                    dataset.add(new HSPoint(hsb, i));
                }
                return dataset;
            } 
            else {
                // Stack case 
                ImageStack rgbStack = img.getStack();

                // The stack must have at least three float slices of imgSize values each, taken as
                // R, G and B, or these casts and reads fail.
                float[] channelR = (float[]) rgbStack.getPixels(1);
                float[] channelG = (float[]) rgbStack.getPixels(2);
                float[] channelB = (float[]) rgbStack.getPixels(3);

                for(int i=0; i<imgSize; i++){                
                    double[] hsb = RGBtoHSB.convert(channelR[i],channelG[i],channelB[i]);
                    dataset.add(new HSPoint(hsb, i));
                }
                return dataset;
            }   
        }   
    
    @Override
    public int[] kmeans(ImagePlus img, int nClusters, int nIterations) throws Exception {
        
        int imgSize = img.getWidth()*img.getHeight();
        
        List<HSPoint> dataset = this.fillDataset(img); 
        
        // Pre-configured algorithm.
        KMeansPlusPlusClusterer<HSPoint> clusterer;
        
        // A zero or negative nIterations selects the constructor without an iteration cap.
        if(nIterations > 0){
            clusterer = new KMeansPlusPlusClusterer<>(nClusters,nIterations);
        }
        else {
            clusterer = new KMeansPlusPlusClusterer<>(nClusters);
        }
        
        List<CentroidCluster<HSPoint>> clusters = clusterer.cluster(dataset);

        int[] assignment = new int[imgSize];
        
        Iterator<HSPoint> it;
        
       // A cluster's number is its position in the returned list, so a pixel whose point lies in
       // the third cluster gets 2.
       for(int i=0; i<clusters.size(); i++){

            CentroidCluster<HSPoint> cluster = clusters.get(i);
            
            List<HSPoint> points = cluster.getPoints();
            it = points.iterator();
   
            while(it.hasNext()){
                int idx = it.next().getIdx();
                assignment[idx] = i;
            }
       }
       
       return assignment;
    } 
}
