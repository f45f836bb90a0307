package inputprocessor;

import IsletJ.GT;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.StrDefs;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;

import util.ImageWriter;
import util.ResultWriter;

/**
 * <b>Validator</b> class generates and saves stacks containing validation data.
 */
public class Validator {
    private ImagePlus gt;
    private ImagePlus segmented;

    private class MapSaver extends SwingWorker<Void, Void> {
        private ColorProcessor cp;
        private String title;

        public MapSaver(ColorProcessor cp, String title) {
            this.cp = cp;
            this.title = title;
        }

        // use the swingworker to save the map image in the background
        @Override
        protected Void doInBackground() throws Exception {
            // Failures inside the save are reported in done through get, which rethrows them as
            // ExecutionException.
            ImagePlus img = new ImagePlus(this.title, this.cp);
            ImageWriter.saveImage(img, Key.VALIDATION_OUT, "val");
            return null;
        }

        @Override
        protected void done() {
            try {
                get();
            }
            catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    private BidiMap<GT, Integer> gtMap = new DualHashBidiMap<GT, Integer>();
    private BidiMap<GT, Integer> segMap = new DualHashBidiMap<GT, Integer>();
    private int tp, tn, fp, fn;
    private double sens, spec, acc, balAcc, prec, aseg, agt, ria, absErr, relErr;
    private String csvFilename;
    String[] csvHeader = {
        "Image", "IsletJ Version", "Classifier", "FP","TP","FN","TN","Sens","Spec","Acc", "BallAcc","Prec","AS","GT","RIA","RE"
    };
    String classifier = Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString();

    /**
     * <b>Validator</b> constructor gets the two images to be compared: ClusterSegmentation image and GroundTruth image.
     * The two dictionaries needed to label the pixels in the confusion matrix are initialized based on the class labels contained in the map.
     * @param gt
     * @param segmented
     */
    public Validator(ImagePlus gt, ImagePlus segmented) {
        if (segmented == null)
            IJ.log("segmented null");
        else
            IJ.log("segmented OK");
        if (gt == null)
            IJ.log("gt null");
        else
            IJ.log("gt OK");
        this.gt = gt;
        this.segmented = segmented;
        // The shared map is reset before copying so that both dictionaries start from the default
        // labels rather than from changes made by an earlier run.
        GT.resetMap(); // reset the map to default values
        gtMap.putAll(GT.map);
        segMap.putAll(GT.map);
        ImageStatistics stats = gt.getStatistics();
        // A maximum of exactly 1 marks a binary ground truth; EXO is dropped so that value 1 reads
        // as ISL and every other value falls back to non-islet.
        if (stats.max == 1.0) {
            // binary GT: the value 1 is mapped to ISL
            gtMap.remove(GT.EXO);
            gtMap.put(GT.ISL, 1);
        }
   }

    /**
     * Compare 2 images (segmentation and gt) and returns an image with annotation of tp, tn, fp, fn.
     * @param ip Segmented image
     * @param gt GroundTruth images
     * @return an image with TP, TN, FP, FN annotated in 4 different colors.
     */
    private ColorProcessor compare(ImageProcessor ip, ImageProcessor gt) {
        ColorProcessor r = new ColorProcessor(gt.getWidth(), gt.getHeight());
        // Counters are zeroed per call, so after the loop they hold only the last compared slice;
        // evalStats must run before the next compare.
        tp = 0; tn = 0; fp = 0; fn = 0;
        // The loop runs over the segmented size while the result uses the GT size, so both slices
        // must have the same dimensions.
        for (int i=0; i<ip.getWidth(); i++)
            for (int j=0; j<ip.getHeight(); j++) {
                // A value missing from the map gives a null label, which is counted as non-islet,
                // so unknown values become FP or TN, never TP or FN.
                GT lip = segMap.getKey(ip.get(i, j));
                GT lgt = gtMap.getKey(gt.get(i, j));
                if (lgt == GT.ISL) {
                    if (lip == GT.ISL) {
                        r.putPixel(i, j, Parameters.tp);
                        tp++;
                    }
                    else {
                        r.putPixel(i, j, Parameters.fn);
                        fn++;
                    }
                }
                else if (lip == GT.ISL) {
                    r.putPixel(i, j, Parameters.fp);
                    fp++;
                }
                else {
                    r.putPixel(i, j, Parameters.tn);
                    tn++;
                }
            }
        return r;
    }

    /**
     * One NotNull processor per header column, so the row from csvData must have the same 16
     * entries in the same order as csvHeader.
     */
    private CellProcessor[] cellProcessors() {
        List<String> header = Arrays.asList(csvHeader);
        CellProcessor[] processor = new CellProcessor[header.size()];
        for (int i=0; i<processor.length; i++)
            processor[i] = new NotNull();
        return processor;
    }

    private List<Object> csvData(String title) {
        List<Object> list = new ArrayList<Object>();
        list.add(title);
        list.add(StrDefs.VERSION);
        list.add(classifier);
        list.add(fp);
        list.add(tp);
        list.add(fn);
        list.add(tn);
        list.add(sens);
        list.add(spec);
        list.add(acc);
        list.add(balAcc);
        list.add(prec);
        list.add(aseg);
        list.add(agt);
        // The area ratio is computed here again instead of using the ria field; both give
        // (tp+fp)/(tp+fn).
        list.add(aseg/agt); // ria
        // The column headed RE receives relErr; absErr is computed but never written.
        list.add(relErr);
        return list;
    }

    /** Evaluate statistical measures from the confusion matrix values and store in the corresponding fields
     *
     */
    void evalStats() {
        // evaluate statistics
        sens    = (double)tp/(tp+fn);           // sensitivity
        spec    = (double)tn/(fp+tn);           // specificity
        acc     = (double)(tp+tn)/(tp+tn+fp+fn);// accuracy
        balAcc  = (sens+spec)/2;                // balanced accuracy
        aseg    = tp+fp;
        agt     = tp+fn;
        prec    = (double)tp/(tp+fp);           // precision
        ria     = (double)(tp+fp)/(tp+fn);      // area ratio
        absErr  = Math.abs((double)(fp-fn)/(tp+fn));
        // Example: tp=80, fp=10, fn=20 gives |90-100|/100 = 0.1, which equals |fp-fn|/(tp+fn).
        relErr  = Math.abs((double)(tp+fp)-(tp+fn))/(tp+fn);
    }

    /**
     * Return an image with the results of the comparison between the segmentation and the GroundTruth.
     * @return comparison image
     */
    public ImagePlus getValidation() {
        // 1. get the stacks
        // 2. compare each slice of the 2 stacks
        // 3. return stack with the result of the comparison
        int nSlices = segmented.getStack().getSize();
        ImageStack stack = new ImageStack(gt.getWidth(), gt.getHeight());
        ImageStack sSeg = segmented.getStack();
        ImageStack sGT = gt.getStack();

        String filename = new StringBuilder()
                             .append("validation_")
                             .append(Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString()).toString();
        csvFilename = ResultWriter.csvHeader(Arrays.asList(csvHeader), RunningMode.VALIDATION, filename);
        // Per slice the order matters: compare fills the counters, evalStats derives the rates
        // from them, and only then is the CSV row written.
        for (int i=0; i<nSlices; i++) {
            ImageProcessor ipGT = sGT.getProcessor(i+1);
            ImageProcessor ipSeg = sSeg.getProcessor(i+1);
            ColorProcessor cp = compare(ipSeg, ipGT); // get comparison image
            String title = sSeg.getSliceLabel(i+1);
            stack.addSlice(title, cp); // add to the stack
            // Each map is saved on a background worker; the same ColorProcessor is also kept in
            // the returned stack.
            new MapSaver(cp, title).execute();
            evalStats(); // evaluate statistics
            ResultWriter.csvWrite(cellProcessors(), csvData(title), RunningMode.VALIDATION, csvFilename);
        }
        return new ImagePlus(segmented.getTitle(), stack);
    }
}
