package visualizer;

/**
 * Supplies a visualizer's spectrum frames.
 */
public interface FftProvider {
    /**
     * Magnitudes of at least desiredSamplesCount bins, or null when there is no new frame.
     */
    float[] getFft(Object model, int desiredSamplesCount);
}
