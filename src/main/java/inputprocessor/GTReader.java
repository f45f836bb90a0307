/*
 * Reads ground truth images from a data source in a background worker and checks that each one is
 * 8-bit grayscale. It optionally resizes each image to subsampled dimensions and gathers them into
 * a single stack. setup() reads the first image only to find the dimensions and processing area,
 * then resets the reader so doInBackground starts again from the first image. done() shows the
 * message of a rejected image and sets the exception flag. getGT() calls done(), whose get() waits
 * for the read to finish.
 */
package inputprocessor;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.StrDefs;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import util.DataAccess;

public class GTReader extends SwingWorker<ImagePlus, Void> {

    private int wr;
    private int hr;
    private ImageReader gtReader;
    private ImagePlus gtResized = new ImagePlus();
    private ImageStack stack;
    private ImagePlus gtImage;
    private StackUtils sUtils;
    /**
     * When true, every image is resized to the subsampled dimensions and cropped to
     * processingArea.
     */
    private boolean resize = false;
    Roi processingArea = null;
    private boolean exception = false;

    /**
     *
     * @param resize
     */
    public GTReader(boolean resize) {
        setup(resize, Parameters.getData(Key.GT_DIR));
    }

    /**
     *
     * @param resize
     * @param gtAccess
     */
    public GTReader(boolean resize, DataAccess gtAccess) {
        setup(resize, gtAccess);
    }

    private void setup(boolean resize, DataAccess gtAccess) {
        gtResized.setTitle(new File(gtAccess.getPath()).getName());
        this.resize = resize;
        gtReader = new FileImgReader.Builder(gtAccess)
                .getByImage(true)
                .build();
        gtImage = gtReader.getImage();
        // The reader is rewound so that the image used for sizing is read again as the first
        // slice.
        gtReader.reset();
        // With no first image, wr and hr stay 0, so the stack is empty and has no size.
        if (gtImage != null) {
            if (resize) {
                processingArea = ResizeUtils.getSubsamplingRoi(gtImage, Parameters.subsampling);
            }
            Rectangle bounds = ResizeUtils.getDims(gtImage, resize);
            wr = bounds.width;
            hr = bounds.height;
            sUtils = new StackUtils(processingArea, resize, wr, hr);
        }
        stack = new ImageStack(wr, hr);
    }

    /**
     * Returns the ground truth stack, resized according to "subsampling"
     * global parameter when resizing is enabled.
     *
     * @return
     */
    public ImagePlus getGT() {
        done();
        return gtResized;
    }

    public boolean wasException() {
        return exception;
    }

    @Override
    protected ImagePlus doInBackground() throws Exception {
        // Reads until the reader returns null; the stack is reassigned after each slice, so
        // gtResized always holds the slices read so far.
        while ((gtImage = gtReader.getImage()) != null) {
            if (isCancelled()) {
                return null;
            }
            // Non-GRAY8 images such as RGB are rejected, and the message names the offending
            // image.
            if (gtImage.getType() != ImagePlus.GRAY8) {
                throw new IllegalArgumentException(
                    new StringBuilder(StrDefs.RGB_GT_WARN1).append(gtImage.getTitle())
                    .append(StrDefs.RGB_GT_WARN2)
                    .toString());
            }
            if (resize) {
                gtImage.setProcessor(sUtils.resize(gtImage));
            }
            stack.addSlice(gtImage.getTitle(), gtImage.getProcessor());
            gtResized.setStack(stack);
        }
        return gtResized;
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException | IllegalArgumentException | CancellationException e) {
            // An exception thrown in the background arrives wrapped in an ExecutionException; when
            // its cause is an IllegalArgumentException, the message is shown to the user. A
            // cancelled read has no cause and is only printed.
            Throwable cause = e.getCause();
            // The cause of an ExecutionException is checked here; a cancelled read has no cause
            // and is only printed.
            if (cause instanceof IllegalArgumentException) {
                exception = true;
                IJ.showMessage(cause.getMessage());
            } else {
                e.printStackTrace();
            }
        }
    }
}
