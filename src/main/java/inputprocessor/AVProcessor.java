/*
 * Segments an islet image stack and measures its islets, in analysis mode (histograms and CSV
 * output) or validation mode (comparison against a ground truth stack). The constructor sets the
 * calibration and islet parameters and prepares the results table. run() loads the images, decides
 * from the image type whether the classifier is needed and starts AVWorker. The worker then takes
 * each slice through optional normalization, edge detection, pixel classification and graph-cut
 * segmentation, followed by inversion, hole filling and ROI extraction, and gathers each slice's
 * table in outputRT. done() runs on the event thread and opens the summary chart windows that
 * handleImageToggle later rebuilds. getValidationMap and getHistogramData wait for the worker
 * before they return its results.
 */
package inputprocessor;

import IsletJ.GT;
import IsletJ.ImageTable;
import IsletJ.IsletParameters;
import IsletJ.IsletPlus;
import IsletJ.IsletsTable;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import charts.HistogramChart;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.Binary;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import segmentation.EdgeDetector;
import segmentation.GCSegmenter;
import segmentation.WekaHandler;

import util.ImageWriter;
import util.IsletCSV;
import util.RGB2Img;
import util.RicordiCSV;

import weka.classifiers.AbstractClassifier;

public class AVProcessor {

    /**
     * Ground truth stack; it is set only in validation mode and is compared with the segmented
     * stack when the run finishes.
     */
    private ImagePlus gt;
    private ImagePlus segmented;
    /**
     * Validation map made by Validator at the end of a validation run; it stays null in analysis
     * mode.
     */
    private ImagePlus validation;
    public IsletPlus img;
    private ImagePlus histImgs;
    private String classifierPath;
    private final RunningMode mode;
    private boolean useClassifier = Parameters.useClassifier;
    private IsletParameters islParams;
    private Calibration cal;
    private ImageStack stackOut;
    private int nSlices;
    private int width;
    private int height;
    private AbstractClassifier classifier;
    private String[] sliceLabels;
    private AVWorker worker;
    /**
     * Summed islet histogram; it stays null unless an analysis run finds at least one islet at or
     * above the diameter threshold.
     */
    private int[] histTot;
    private JPanel hPanel;
    private JPanel statPanel;
    private JFrame hFrame = null;
    private JFrame statFrame = null;
    private StartButton startBtn;
    /**
     * The test-only constructor never sets this, so null marks a processor that has no start
     * button to update.
     */
    private String startBtnString;
    /**
     * Collects the table of every slice that has islets; its per-slice validity flags drive the
     * CSV output and the charts.
     */
    private ImageTable outputRT = new ImageTable();
    private String ricFilename;
    /**
     * File names returned by the CSV header writers; they are set only in analysis mode and used
     * for each later append.
     */
    private String islFilename;
    
    public AVProcessor(StartButton startBtn) {
        this(RunningMode.VALIDATION, startBtn);
    }
    
    public AVProcessor(RunningMode mode, StartButton startBtn) {
        this.mode = mode;
        this.startBtn = startBtn;
        this.startBtnString = mode.startStr();
        
        classifierPath = Parameters.getPath(Key.CLASSIFIER_NAME);
        
        // Pixel size is dXpixNorm divided by optMagnif, so for example 2.0 and 4 give 0.5 µm per
        // pixel.
        cal = setCalibration(Parameters.dXpixNorm, Parameters.optMagnif);
        islParams = new IsletParameters(cal, Parameters.thrDiam, Parameters.ricordiNBins);
        initRT();
    }

    /**
     * Reuses ImageJ's shared results table or creates one, resets its headings and installs it as
     * the global table.
     */
    private void initRT() {
        ResultsTable rt = Analyzer.getResultsTable();
        if (rt == null) {
            rt = new ResultsTable();
        }
        rt.setDefaultHeadings();
        Analyzer.setResultsTable(rt);
        
        if (mode == RunningMode.ANALYSIS) {
            // CSV headers are written once per processor, and the data rows are appended to these
            // files per slice.
            ricFilename = RicordiCSV.writeHeader();
            islFilename = IsletCSV.writeHeader();
        }

    }

    /**
     * Used only for testing
     */
    private AVProcessor(RunningMode mode, IsletPlus img, ImagePlus gt, String classifierPath) {
        if (img == null) {
            throw new IllegalArgumentException("input parameter equal to null");
        }
        // run() recomputes this flag from the image type, so the value set here applies only until
        // run() is called.
        if (mode == RunningMode.PURITY || img.getType() != ImagePlus.COLOR_RGB) {
            useClassifier = false;
        }
        
        GT.resetMap();
        
        this.mode = mode;
        this.gt = gt;
        this.img = img;
        this.classifierPath = classifierPath;
        
        width = img.getWidth();
        height = img.getHeight();
        // The output stack has the input's size; the worker adds one segmented slice for each
        // processed slice.
        stackOut = new ImageStack(width, height);
        nSlices = img.getNSlices();

        cal = setCalibration(Parameters.dXpixNorm, Parameters.optMagnif);
        islParams = new IsletParameters(cal, Parameters.thrDiam, Parameters.ricordiNBins);
        initRT();
    }
    
    public static AVProcessor testAnalysis(IsletPlus img, String classifierPath) {
        return new AVProcessor(RunningMode.ANALYSIS, img, null, classifierPath);
    }
    
    public static AVProcessor testValidation(IsletPlus img, ImagePlus gt, String classifierPath) {
        return new AVProcessor(RunningMode.VALIDATION, img, gt, classifierPath);
    }

    /**
     * Flips the validity of one slice, rewrites the size-class CSV from outputRT and rebuilds both
     * summary panels. It needs hFrame and statFrame, which done() creates only in non-test
     * analysis runs that found islets.
     */
    public void handleImageToggle(int sliceIdx) {
        outputRT.toggleValid(sliceIdx);
        
        RicordiCSV.writeHeader();
        RicordiCSV.saveHistogramData(sliceLabels, outputRT, ricFilename);
        
        if (outputRT.isValid(sliceIdx)) {
            HistogramChart.setValid(sliceLabels[sliceIdx]);
        } else {
            HistogramChart.setInvalid(sliceLabels[sliceIdx]);
        }
        
        // The old panel is removed first so that each frame holds only the rebuilt panel.
        hFrame.remove(hPanel);
        histTot = islParams.getSumHistogram();
        HistogramChart h = new HistogramChart(nSlices, Parameters.thrDiam);
        hPanel = h.getPanelStats(outputRT);
        hFrame.add(hPanel);
        hFrame.repaint();
        hFrame.revalidate();

        statFrame.remove(statPanel);
        statPanel = h.getPanel(outputRT);
        statFrame.add(statPanel);
        statFrame.repaint();
        statFrame.revalidate();
    }

    /**
     * Tests if more than half of the image pixels are white
     *
     * @param ip
     */
    private boolean testWBackground(ImageProcessor ip) {
        // Casts the pixels to byte[], so it expects an 8-bit processor. The limit uses integer
        // division: a 100×100 image needs at least 5001 pixels equal to 255 to count as
        // white-background.
        int w = ip.getWidth();
        int h = ip.getHeight();
        byte[] pixels = (byte[]) ip.getPixels();
        int nWhite = (int) IntStream.range(0, pixels.length).map(i -> pixels[i] & 0xff).filter(e -> e == 255).count();
        if (nWhite > w * h / 2) {
            return true;
        }
        return false;
    } 

    /**
     * Loads the input images and starts processing
     */
    public void run() {
        // In validation mode the ground truth is loaded first, and its slice labels pick the
        // matching input images. Any loading exception re-enables the start button and ends the
        // run.
        if (!Parameters.test) {
            Processor processor = new Processor(mode);
            try {
                if (mode == RunningMode.VALIDATION) {
                    gt = processor.getGT();
                    GT.resetMap();
                    img = (IsletPlus) processor.getImg(gt.getStack().getSliceLabels());
                } else {
                    img = (IsletPlus) processor.getImg();
                    if (img != null) {
                        // Only analysis images get the back-reference and the contour-switching
                        // click listener.
                        img.setAVProcessor(this);
                        img.addClickListener(img.mouseSwitchContours);
                    }
                }
            } catch (Exception e) {
                startBtn.enable(mode);
                return;
            }
        }
        
        if (img == null) {
            if (startBtnString != null) {
                startBtn.enable(mode);
            }
            IJ.error("No images found");
            return;
        }
        // Dimensions and slice count come from the loaded image, and the worker relies on them.
        width = img.getWidth();
        height = img.getHeight();
        stackOut = new ImageStack(width, height);
        nSlices = img.getNSlices();

        try {
            // Classifier output is defined only for RGB input; other image types are treated as
            // already segmented. This run's images decide, not the flag of the run before.
            useClassifier = img.getType() == ImagePlus.COLOR_RGB;
            if (useClassifier) {
                classifier = new ClassifierLoader(classifierPath).getClassifier();
            } 
            // Only analysis and validation start a worker; any other mode loads the images and
            // stops here.
            switch (mode) {
                case ANALYSIS:
                case VALIDATION:
                    worker = new AVWorker();
                    worker.execute();
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            if (startBtnString != null) {
                startBtn.enable(mode);
            }
            IJ.error("Classifier not found");
        }
    }

    /**
     * Blocks until the worker ends; the result is null if the run failed or was not a validation
     * run.
     */
    public ImagePlus getValidationMap() {
        // Waits for the worker; done runs once, on the event thread, as for any run.
        try {
            worker.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return validation;
    }

    /**
     * Polls every 100 ms until the worker is done; the result is null when no islet reached the
     * threshold.
     */
    public int[] getHistogramData() {
        // Wait for histTot initialisation
        while (!worker.isDone()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return histTot;
    }

    private Calibration setCalibration(double pw, double magnif) {
        Calibration cal = new Calibration();
        cal.setUnit("\u00b5m");
        cal.pixelWidth = pw / magnif;
        cal.pixelHeight = pw / magnif;
        return cal;
    }
    
    /**
     * pack() sizes the frame to the panel's preferred size before it is shown.
     */
    private JFrame setChartToFrame(JPanel panel, String title) {
        JFrame frame = new JFrame(title);
        // Closing a chart window closes only that window.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }
    
    /**
     * Runs the per-slice pipeline off the event thread and writes its results into the outer
     * processor's fields.
     */
    private class AVWorker extends SwingWorker<Void, Void> {
        
        private void fillHoles(ImageProcessor ips) {
            Binary filler = new Binary();
            filler.setup("fill holes", null);
            // Islets are white; with a white binary background ImageJ fills holes of black
            // objects, so the image is inverted around the fill.
            if (!Prefs.blackBackground) {
                ips.invert();
            }
            filler.run(ips);
            if (!Prefs.blackBackground) {
                ips.invert();
            }
        }
        
        /**
         * Saves at most the first slice of the probability stack as <title>_pIsl.tif in a probabs
         * folder inside the input directory; for example, "img1" gives probabs/img1_pIsl.tif.
         */
        private void saveProbabs(ImagePlus probabs) {
            ImageStack stack = probabs.getStack();
            String dir = Parameters.getPath(mode.dirIn());
            Path saveDir = Paths.get(dir, "probabs");
            if (!Files.exists(saveDir)) {
                try {
                    Files.createDirectories(saveDir);
                } catch (IOException e) {
                    // The failure is only reported, and the save is still attempted afterwards.
                    IJ.showMessage("<html>Could not create directory<br>for intenzity-normalized images</html>");
                }
            }
            String imgName = probabs.getTitle();
            String[] suffix = { "pIsl" };
            for (int slice = 0; slice < Math.min(probabs.getStackSize(), suffix.length); slice++) {
                String fn = new StringJoiner("_")
                        .add(imgName)
                        .add(suffix[slice])
                        .toString();
                ImagePlus img = new ImagePlus(fn, stack.getProcessor(slice + 1));
                IJ.save(img, Paths.get(saveDir.toString(), 
                                new StringJoiner(".").add(fn).add("tif").toString()).toString());
            }
        }

        @Override
        protected Void doInBackground() throws Exception {
            ImageProcessor ip;
            ImageProcessor ips;
            ImagePlus tmp;
            ImagePlus input;
            ImageStack hStack = null;
            int nIslets = 0;
            String sliceLabel;
            ImageStack stackIn = img.getStack();
            // Slice labels are kept so that handleImageToggle can map a slice index to its chart
            // entry.
            sliceLabels = stackIn.getSliceLabels();
            Overlay overlay = new Overlay();
            
            img.setOverlay(overlay); // this overlay is used for adding islet ROIs
            // A fresh calibration and parameter set is made for each run, and its summed histogram
            // is read when the run finishes.
            Calibration cal = setCalibration(Parameters.dXpixNorm, Parameters.optMagnif);
            islParams = new IsletParameters(cal, Parameters.thrDiam, Parameters.ricordiNBins);
            // Per-slice processing 
            for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {
                ImagePlus edges = null;
                sliceLabel = stackIn.getSliceLabel(idx + 1);
                ip = stackIn.getProcessor(idx + 1);
                input = new ImagePlus(sliceLabel, ip);
                
                if (useClassifier) {
                    // Normalize
                    ImagePlus normalized;
                    if (!Parameters.prenormalized) {
                        IsletNormalizer normalizer = new IsletNormalizer();
                        if (Parameters.saveNormalized) {
                            normalizer.setSavePath(Parameters.getPath(mode.dirIn()));
                        }
                        normalized = normalizer.getNormalized(input);
                        // When requested, the displayed input slice is replaced by an RGB
                        // rendering of the normalized image.
                        if (Parameters.showNormalized) {
                            ImageProcessor ipRGB = RGB2Img.stack2color(normalized.getStack());
                            stackIn.setProcessor(ipRGB, (idx + 1));
                            input.setStack(stackIn);
                        }
                    } else {
                        normalized = input;
                    }

                    // Edges detection
                    if (Parameters.edges) {
                        ImagePlus rgb;
                        // The edge detector gets an RGB image; a normalized stack that is not a
                        // ColorProcessor is first merged into colour.
                        if (normalized.getProcessor() instanceof ColorProcessor) {
                            rgb = normalized;
                        } else {
                            ImageProcessor ipRGB = RGB2Img.stack2color(normalized.getStack());
                            rgb = new ImagePlus(input.getTitle(), ipRGB);
                        }
                        edges = new EdgeDetector().getEdges(rgb, 0.2);
                        ImageWriter.saveImage(edges, Key.ANALYSIS_OUT, "edge");
                    }
                    
                    // Classification
                    WekaHandler wekaHandler = new WekaHandler(classifier, width, height);
                    tmp = wekaHandler.getProbabilities(normalized);
                    
                    if (Parameters.saveProbabs) {
                        saveProbabs(tmp);
                    }
                } else {
                    tmp = input;
                }

                // edges is null here when edge detection is off or the classifier is unused.
                if (Parameters.useGC) {
                    BiFunction<ImagePlus, ImagePlus, ImagePlus> segmenter = new GCSegmenter(
                            Parameters.gcDataWeight, 
                            Parameters.gcPottsWeight, 
                            Parameters.gcEdgeWeight);
                            
                    tmp = segmenter.apply(tmp, edges);
                }
                
                // Calibrate the segmented image
                tmp.setCalibration(cal);
                ips = tmp.getProcessor();

                // Check black background
                if (useClassifier || testWBackground(ips)) {
                    ips.invert();
                }
                // Fill holes
                fillHoles(ips);

                // Add slice to stack (segmented)
                stackOut.addSlice(tmp.getTitle(), ips);
                
                if (Parameters.useGC) {
                    ImageWriter.saveImage(new ImagePlus(tmp.getTitle(), ips), Key.ANALYSIS_OUT, "seg");
                }
                
                RoiGetter roiGetter = new RoiGetter(overlay, Parameters.thrDiam);
                IsletsTable rt = roiGetter.getIsletTable(tmp, idx + 1);
                
                rt.setThreshold(Parameters.thrDiam);
                // nIslets sums the islets at or above the threshold over all slices, so the summary
                // follows every image.
                nIslets += rt.getValidIslets().filter(valid -> valid).count();
                // A slice with no islets adds nothing to outputRT, to the histogram stack or to
                // the CSV files.
                if (rt.getCounter() > 0) {
                    // Collect for summary histogram
                    outputRT.addTable(rt);

                    // Save data if in analysis mode
                    if (mode == RunningMode.ANALYSIS) {
                        // Compute histogram and add to stack for save
                        try {
                            // Each chart shows the accumulated outputRT and is labelled with the
                            // current slice. The first chart sets the size of the histogram stack.
                            HistogramChart h = new HistogramChart(nSlices, Parameters.thrDiam);
                            BufferedImage bImg = h.getHistogramBuffered(outputRT, "Frequency", sliceLabel);
                            ImagePlus hImage = new ImagePlus(Integer.toString(idx), bImg);
                            
                            if (hStack == null) {
                                hStack = new ImageStack(hImage.getWidth(), hImage.getHeight());
                            }
                            hStack.addSlice(hImage.getProcessor());
                        } catch (Exception e) {
                            // The error names the histogram after the input directory name and the
                            // slice title.
                            String fn = new StringBuilder(
                                    Paths.get(Parameters.getPath(Key.IN_ANALYSIS))
                                    .getFileName()
                                    .toString())
                                    .append("_")
                                    .append(tmp.getTitle())
                                    .toString();
                            IJ.error(new StringBuilder("Histogram ")
                                    .append(fn)
                                    .append(" not saved")
                                    .toString());
                        }
                        // Print to CSV
                        String label = stackIn.getSliceLabel(idx + 1);
                        RicordiCSV.saveHistogramData(label, outputRT, ricFilename);
                        IsletCSV.saveIsletData(label, rt, Parameters.thrDiam, islFilename);
                    }
                }
            }
            // On finished
            switch (mode) {
                case ANALYSIS:
                    // Show histograms stack to the user; there is none when no slice had islets
                    if (hStack != null) {
                        histImgs = new ImagePlus("histograms", hStack);
                        histImgs.show();
                    }
                    
                    // histTot is left null when no islet reached the threshold, and done() then
                    // reports that no islets were found.
                    if (nIslets > 0) {
                        histTot = islParams.getSumHistogram();
                    }
                    
                    break;
                case VALIDATION:
                    // The segmented stack gets the input's title before it is compared with the
                    // ground truth.
                    segmented = new ImagePlus(img.getTitle(), stackOut);
                    validation = new Validator(gt, segmented).getValidation();
                    validation.setTitle(new StringBuilder(validation.getTitle()).append(" validation map").toString());
                    if (!Parameters.test) {
                        validation.show();
                    }
                    break;
                default:
                    break;
            }
            return null;
        }

        @Override
        protected void done() {
            try {
                get();
                if (mode == RunningMode.ANALYSIS)  {
                    // Chart frames are built only outside tests and only when histTot exists;
                    // hFrame and statFrame stay null otherwise.
                    if (!Parameters.test && histTot != null) {
                        hPanel = new HistogramChart(nSlices, Parameters.thrDiam).getPanelStats(outputRT);
                        hFrame = setChartToFrame(hPanel, "Summary histogram");
                        hFrame.setVisible(true);
                        WindowManager.addWindow(hFrame);
                        
                        statPanel = new HistogramChart(nSlices, Parameters.thrDiam).getPanel(outputRT);
                        statFrame = setChartToFrame(statPanel, "Summary statistics");
                        statFrame.setVisible(true);
                        WindowManager.addWindow(statFrame);
                    } else {
                        IJ.error("No islets found, check threshold");
                    }
                }
                // a test-mode processor has no start button
                if (startBtnString != null) {
                    startBtn.finished(mode);
                }
                // This click listener is added only after the chart frames have been handled.
                if (mode == RunningMode.ANALYSIS) {
                    img.addClickListener(img.mouseToggleValid);
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                if (startBtnString != null) {
                    startBtn.enable(mode);
                }
                IJ.error(mode.startStr() + " failed: " + e.getCause());
            }
        }
    }
}
