package segmentation.kmeans;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.util.ArrayList;

import segmentation.RGBtoHSB;

import weka.clusterers.SimpleKMeans;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.EuclideanDistance;
import weka.core.Instances;

/**
 * A K-means clustering algorithm implemented in Weka.
 */
public class KMWeka implements KMeans{

    /**
     * Set by kmeans before fillHS runs; fillHS depends on that order.
     */
    int imgSize;    // image size
    
    /**
     * Fills the data structure with the HS information
     * @param img an ImagePlus with RGB or HSB information.
     * @return an Instances 
     * 
     * This works for two types of input to represent the HSB information:
     * a ColorProcessor (RGB) or an ImageStack (HSB)
     * 
     * To generate this sample we left out the Brightness.
     */
    private Instances fillHS(ImagePlus img){

        ArrayList<Attribute> hsVec = new ArrayList<>();
        
        int nAttr = 2;
        
        // declare the HS variables
        Attribute attrH = new Attribute("H");
        Attribute attrS = new Attribute("S");
        hsVec.add(attrH);
        hsVec.add(attrS);
        
        // No class index is set, as clustering needs none.
        Instances dataSet = new Instances("HS", hsVec, this.imgSize);
        
        if(img.getProcessor() instanceof ColorProcessor){
            ColorProcessor ip = (ColorProcessor) img.getProcessor();

            byte[] channelR = new byte[this.imgSize];
            byte[] channelG = new byte[this.imgSize];
            byte[] channelB = new byte[this.imgSize];

            ip.getRGB(channelR, channelG, channelB);

            float[] hsb=new float[3];
            for(int i=0; i<this.imgSize; i++){

                // Masking with 0xFF reads the signed bytes as 0 to 255.
                hsb = Color.RGBtoHSB(channelR[i]&0xFF, channelG[i]&0xFF, channelB[i]&0xFF, hsb);
                // Only the first two HSB values, hue and saturation, are copied.
                DenseInstance instance = new DenseInstance(nAttr);   
                for(int attr=0; attr<nAttr; attr++){
                    instance.setValue(attr, hsb[attr]);
                }
                dataSet.add(instance);
            }
            return dataSet;
        } 
        else {
            // Stack case 
            ImageStack rgbStack = img.getStack();

            float[] channelR = (float[]) rgbStack.getPixels(1);
            float[] channelG = (float[]) rgbStack.getPixels(2);
            float[] channelB = (float[]) rgbStack.getPixels(3);

            for(int i=0; i<this.imgSize; i++){                
                double[] hsb = RGBtoHSB.convert(channelR[i],channelG[i],channelB[i]);
                DenseInstance instance = new DenseInstance(nAttr);   
                for(int attr=0; attr<nAttr; attr++){
                    instance.setValue(attr, hsb[attr]);
                }
                dataSet.add(instance);
            }
            return dataSet;
        }
    }
    
    @Override
    public int[] kmeans(ImagePlus img, int nClusters, int nIterations) throws Exception{

        // nClusters is the number of clusters (classes)
        // nIterations is the maximum number of iterations
        
        // Set up accordingly
        int width = img.getWidth();
        int height = img.getHeight();
        this.imgSize = width*height;
        
        // Init the dataset
        Instances dataset = fillHS(img);
        
        // Init the clusterer
        SimpleKMeans kmeans = new SimpleKMeans();
        kmeans.setNumClusters(nClusters);
        kmeans.setMaxIterations(nIterations);
        // The distance is built on this dataset, so its attribute range normalisation follows this
        // image.
        kmeans.setDistanceFunction(new EuclideanDistance(dataset));
        // Required for getAssignments, which then lists clusters in pixel order.
        kmeans.setPreserveInstancesOrder(true);
        kmeans.setInitializeUsingKMeansPlusPlusMethod(true);
        
        kmeans.buildClusterer(dataset);
        return kmeans.getAssignments();
    }   
}
