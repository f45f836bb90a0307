package segmentation;

import IsletJ.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import weka.classifiers.AbstractClassifier;
import weka.core.Attribute;
import weka.core.Debug;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 * Classifies pixels by hue, saturation and brightness with a Weka classifier, and builds labelled
 * training data from a ground truth.
 */
public class WekaHandler {

    private AbstractClassifier classifier;
    /**
     * Attribute order is H, S, B, then the nominal class at index 3; fillHSB and fillHSBandGT set
     * index 3 as the class, so reordering breaks them.
     */
    ArrayList<Attribute> hsbVec;
    
    private final int width;
    private final int height;   
    /**
     * All per-pixel loops run over imgSize, so images passed in must match the constructor's width
     * and height.
     */
    private final int imgSize;  // image size (width * height)
    private final int nAttr;    // number of attributes 
    
    // Ground truth stuff
    private int countBg;
    private int countIsl;
    private int countExo;
    
    /**
     *
     * @param classifier
     * @param width
     * @param height
     */
    public WekaHandler(AbstractClassifier classifier, int width, int height) {
        this.width = width;
        this.height = height;
        this.imgSize = width*height;
        
        // declare the HSB variables
        Attribute attrH = new Attribute("H");
        Attribute attrS = new Attribute("S");
        Attribute attrB = new Attribute("B");
        
        // declare class
        List<String> ibeClasses = new ArrayList<>(3);
        // The nominal value order fixes the class indices 0, 1, 2 written as labels and returned
        // by the classifier.
        ibeClasses.add("ClassI");   
        ibeClasses.add("ClassB");   
        ibeClasses.add("ClassE");
        
        Attribute pixelClass = new Attribute("theClass", ibeClasses);
        
        // fill the vector with the variables
        hsbVec = new ArrayList<>();
        hsbVec.add(attrH);
        hsbVec.add(attrS);
        hsbVec.add(attrB);
        hsbVec.add(pixelClass);
        
        // Counts only the inputs; instances get nAttr + 1 values so the class slot exists.
        nAttr = 3;  // H,S,B
        
        this.classifier = classifier;
    }    
    
    /**
     * Builds a float stack with one slice per selected channel
     * @param distributions per-pixel values
     * @param channels indices of the values to put in the slices
     * @param title title of the resulting image
     * @return an ImagePlus with one slice per channel
     */
    private ImagePlus convertToImgPlus(double[][] distributions, int[] channels, String title){
        int nChan = channels.length;
        
        // One float slice per selected channel; distributions must hold imgSize rows.
        float[][] slices = new float[channels.length][this.imgSize];
        for(int i=0; i<this.imgSize; i++){
            double[] pixDists = distributions[i];
            for(int ch=0; ch<channels.length; ch++){
                // The channel index picks an entry of each pixel's row, e.g. channels {0, 2}
                // copies entries 0 and 2 into slices 1 and 2.
                slices[ch][i] = (float)pixDists[channels[ch]];
            }
        }
        
        // A null colour model leaves the FloatProcessor with the default grey map.
        ColorModel cm = null;
        ImageStack stack = new ImageStack(this.width, this.height);
        
        for(int slice=0; slice<nChan; slice++){
            FloatProcessor ip = new FloatProcessor(this.width, this.height, slices[slice], cm);
            stack.addSlice(ip);
        }
        
        return(new ImagePlus(title, stack));
    }
    
    /**
     * Fills the data structure with the HSB information
     * @param img an ImagePlus with RGB or HSB information.
     * @return an Instances with the HSB information
     */
    private Instances fillHSB(ImagePlus img){
                     
        Instances dataSet = new Instances("Rel2", hsbVec, this.imgSize);
        dataSet.setClassIndex(nAttr);
        
        // An RGB image is converted here; any other image is read as a float stack whose slices 1
        // to 3 are passed to RGBtoHSB.convert.
        if(img.getProcessor() instanceof ColorProcessor){
            // RGB case
            ColorProcessor ip = (ColorProcessor) img.getProcessor();
            
            byte[] channelR = new byte[this.imgSize];
            byte[] channelG = new byte[this.imgSize];
            byte[] channelB = new byte[this.imgSize];

            ip.getRGB(channelR, channelG, channelB);

            // The array is reused by Color.RGBtoHSB across pixels, since it returns the passed
            // array.
            float[] hsb=new float[3];
            for(int i=0; i<this.imgSize; i++){

                // Masking with 0xFF turns signed bytes into 0 to 255, e.g. byte -1 becomes 255.
                hsb = Color.RGBtoHSB(channelR[i]&0xFF, channelG[i]&0xFF, channelB[i]&0xFF, hsb);
                // The class value is left unset, which suits instances that will only be
                // classified.
                DenseInstance instance = new DenseInstance(nAttr + 1);   
                for(int attr=0; attr<this.nAttr; attr++){
                    instance.setValue(attr, hsb[attr]);
                }
                dataSet.add(instance);
            }
            return dataSet;
        } 
        else {
            // Stack case 
            ImageStack rgbStack = img.getStack();

            // The stack needs at least three float slices, or the cast or slice access fails.
            float[] channelR = (float[]) rgbStack.getPixels(1);
            float[] channelG = (float[]) rgbStack.getPixels(2);
            float[] channelB = (float[]) rgbStack.getPixels(3);

            for(int i=0; i<this.imgSize; i++){                
                double[] hsb = RGBtoHSB.convert(channelR[i],channelG[i],channelB[i]);
                DenseInstance instance = new DenseInstance(nAttr + 1);   
                for(int attr=0; attr<this.nAttr; attr++){
                    instance.setValue(attr, hsb[attr]);
                }
                dataSet.add(instance);
            }
            return dataSet;
        }
    }  
    
    /**
     * Fills the data structure with the HSB information and the class
     * @param imgStack a list of RGB stacks, one per ground truth slice
     * @param gt an ImagePlus with the correspondent ground truth 
     * @return an Instances with the HSB information
     */
    public Instances fillHSBandGT(List<ImageStack> imgStack, ImagePlus gt){
        
        // Takes into account the number of slices of the ground truth
        int size = gt.getWidth()*gt.getHeight()*gt.getNSlices();
                        
        // Create a dataset for that size
        Instances set = new Instances("Rel2", hsbVec, size);
        set.setClassIndex(nAttr);
        
        ImageStack stack = gt.getStack();
        
        int nSlices = stack.size();
        
        for(int slice = 0; slice < nSlices; slice ++){
            // imgStack must hold at least as many stacks as the ground truth has slices, in the
            // same order.
            ImageStack img = imgStack.get(slice);
            float[] r = (float[]) img.getProcessor(1).getPixels();
            float[] g = (float[]) img.getProcessor(2).getPixels();
            float[] b = (float[]) img.getProcessor(3).getPixels();        

            // Get ground truth data
            byte[] gtPix = (byte[]) stack.getProcessor(slice + 1).getPixels();
            
            for(int i=0; i<this.imgSize; i++){

                double[] hsb = RGBtoHSB.convert(r[i], g[i], b[i]);
                DenseInstance instance = new DenseInstance(nAttr + 1);   
                for(int attr=0; attr<this.nAttr; attr++){
                    instance.setValue(attr, hsb[attr]);
                }

                // Masking makes the code 0 to 255 before the lookup in GT.map's inverse.
                int x = gtPix[i]&0xFF;
                // A code with no GT entry yields null and the next line throws.
                GT cls = GT.map.inverseBidiMap().get(x);
                instance.setValue(nAttr, cls.toInt());   
                set.add(instance);
            }
        }
        return set;
    }
               
    

    /**
     * Calculates the class probabilities
     * @param img an ImagePlus with RGB or HSB information.
     * @return an ImagePlus whose slices hold the probabilities of being-islet (BI), 
     * being-background (BB) and being exocrine (BE) 
     * 
     * This works for two types of input to represent the HSB information:
     * a ColorProcessor (RGB) or an ImageStack (HSB)
     */
    public ImagePlus getProbabilities(ImagePlus img){
        
        // Fill the dataset
        Instances dataset = fillHSB(img);
        
        // Class distribution of every pixel
        double[][] distributions = new double[dataset.size()][];
        
        try
        {
            // If one pixel throws, the classification fails as a whole.
            for (int i = 0; i < dataset.size(); i++){
                distributions[i] = classifier.distributionForInstance(dataset.get(i));
            }
        } catch (Exception e){
            throw new IllegalStateException(e);
        }
        
        // Selects distribution entries 0, 1 and 2 in class order, giving one slice per class.
        int[] classes = {0, 1, 2};
        return convertToImgPlus(distributions, classes, img.getTitle());
                
    }

    /**
     * Returns a segmented image given a test image
     * @param img an ImagePlus with RGB or HSB information.
     * @return an ImagePlus holding the class index of every pixel
     * 
     * This works for two types of input to represent the HSB information:
     * a ColorProcessor (RGB) or an ImageStack (HSB)
     */
    public ImagePlus getSegmentation(ImagePlus img) {     
        
        // Creates instances of the current image
        Instances testingSet = fillHSB(img);
        
        // Class of every pixel
        double[][] classification = new double[this.imgSize][1];
        
        for(int i=0; i<this.imgSize; i++){
            try
            {
                // A pixel whose classification throws fails the segmentation as a whole.
                classification[i][0] = classifier.classifyInstance(testingSet.instance(i));
            } catch (Exception e){
                throw new IllegalStateException(e);
            }
        }
        // new int[1] selects entry 0, the predicted class index, as a single slice.
        return convertToImgPlus(classification, new int[1], "seg_".concat(img.getTitle()));
    }

    /**
     * @param args the command line arguments
     */
    
    public static void main(String[] args){
        
        String classifierFolder = "data"; 
        String classifierName = "classifier-HSV-RF";
        String dataFolder = "data/img";
        String testImg = "test_image.jpg";
        
        String classifierFile = Paths.get(classifierFolder, classifierName).toString();
        
        // Loads a serialized classifier from data/classifier-HSV-RF; the cast fails if the file
        // holds another type.
        AbstractClassifier classifier = (AbstractClassifier) Debug.loadFromFile(classifierFile);
        
        String imgPath = Paths.get(dataFolder, testImg).toString();
        ImagePlus image = IJ.openImage(imgPath);
        
        WekaHandler wekaHandler = new WekaHandler(classifier, image.getWidth(), image.getHeight());
        
        wekaHandler.getProbabilities(image);
        
    }
    
}
