/*
 * Stand-in for graphcut.Graph_Cut, an outside ImageJ graph-cut plug-in that no
 * registry serves: a small working replacement, written from its callers only
 * (segmentation.GCSegmenter, inputprocessor.AVProcessor). The minimum cut itself is computed by
 * JGraphT's Boykov-Kolmogorov maximum-flow algorithm on an undirected weighted graph: an
 * undirected edge of capacity c acts as two opposite arcs of capacity c each, so it carries the
 * Potts cost in both directions while the graph and JGraphT's flow network stay half the size of
 * a directed graph with both arcs (about twice as fast).
 */
package graphcut;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.Set;

import net.imglib2.type.numeric.RealType;

import org.jgrapht.alg.flow.BoykovKolmogorovMFImpl;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;

/**
 * Two-region segmentation of a single-channel image by a minimum s-t graph cut.
 *
 * @param <T> pixel type of the original plug-in's API; unused here
 */
public class Graph_Cut<T extends RealType<T>> {

    /**
     * Segments the (current slice of the) image into a bright region and the rest.
     * <p>
     * Pixel values v are scaled to 0..1 by image type (32-bit as they are, 8-bit / 255,
     * 16-bit / 65535, RGB by its 8-bit luminance / 255). A pixel pays {@code dataWeight*(1-v)} to
     * be in the bright region and {@code dataWeight*v} to be in the other one. Two 4-neighbours
     * in different regions pay {@code pottsWeight*max(0, 1 - edgeWeight*e)}, e being the larger
     * edge-map value (scaled to 0..1 in the same way, clamped) of the two pixels, or 0 without
     * an edge map: boundaries are cheaper along edges.
     *
     * @param img input image (one slice is used: the current one)
     * @param edges edge map of the same size, or null
     * @param dataWeight weight of the data term
     * @param pottsWeight weight of the smoothness (Potts) term
     * @param edgeWeight how much edges lower the Potts term
     * @return 8-bit image with the bright region 0 and the rest 255 (black objects on white),
     *         titled as the input
     */
    public ImagePlus processSingleChannelImage(ImagePlus img, ImagePlus edges, float dataWeight,
            float pottsWeight, float edgeWeight) {
        ImageProcessor ip = img.getProcessor();
        int w = ip.getWidth(), h = ip.getHeight(), n = w * h;
        float[] v = unit(ip);
        float[] e = null;
        if (edges != null) {
            if (edges.getWidth() != w || edges.getHeight() != h)
                throw new IllegalArgumentException("edge map size differs from image size");
            e = unit(edges.getProcessor());
        }

        Integer[] vx = new Integer[n + 2];
        SimpleWeightedGraph<Integer, DefaultWeightedEdge> g =
                new SimpleWeightedGraph<>(DefaultWeightedEdge.class);
        for (int i = 0; i < n + 2; i++) {
            vx[i] = i;
            g.addVertex(vx[i]);
        }
        Integer source = vx[n], sink = vx[n + 1];
        // Terminal links: only the difference of the two data costs matters for the cut, so
        // each pixel gets one link, to the source (cut when the pixel leaves the bright region)
        // or to the sink (cut when it joins it); source and sink vertices are n and n+1.
        for (int i = 0; i < n; i++) {
            double d = dataWeight * (2.0 * v[i] - 1.0); // cost(other) - cost(bright)
            if (d > 0) g.setEdgeWeight(g.addEdge(source, vx[i]), d);
            else if (d < 0) g.setEdgeWeight(g.addEdge(vx[i], sink), -d);
        }
        // Potts links to the right and lower neighbours (undirected: both directions).
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (x + 1 < w) potts(g, vx, i, i + 1, pottsWeight, edgeWeight, e);
                if (y + 1 < h) potts(g, vx, i, i + w, pottsWeight, edgeWeight, e);
            }
        }

        BoykovKolmogorovMFImpl<Integer, DefaultWeightedEdge> mf = new BoykovKolmogorovMFImpl<>(g);
        mf.calculateMinCut(source, sink);
        Set<Integer> bright = mf.getSourcePartition();

        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) out[i] = bright.contains(vx[i]) ? 0 : (byte) 255;
        ImagePlus res = new ImagePlus(img.getTitle(), new ByteProcessor(w, h, out));
        res.setCalibration(img.getCalibration());
        return res;
    }

    private static void potts(SimpleWeightedGraph<Integer, DefaultWeightedEdge> g,
            Integer[] vx, int p, int q, float pottsWeight, float edgeWeight, float[] e) {
        double c = pottsWeight;
        if (e != null) {
            double ev = Math.min(1.0, Math.max(0.0, Math.max(e[p], e[q])));
            c *= Math.max(0.0, 1.0 - edgeWeight * ev);
        }
        if (c <= 0) return;
        g.setEdgeWeight(g.addEdge(vx[p], vx[q]), c);
    }

    /** Pixel values scaled to 0..1 by image type (floats unchanged). */
    private static float[] unit(ImageProcessor ip) {
        if (ip instanceof ColorProcessor) ip = ip.convertToByteProcessor(false);
        double s = ip instanceof ByteProcessor ? 255.0 : ip instanceof ShortProcessor ? 65535.0 : 1.0;
        int n = ip.getPixelCount();
        float[] v = new float[n];
        for (int i = 0; i < n; i++) v[i] = (float) (ip.getf(i) / s);
        return v;
    }
}
