// Stand-in: Google Play services Mobile Vision detector (com.google.android.gms.vision.Detector),
// not served on Maven Central. Only the members the app calls, plus the frame hand-off from CameraSource.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Finds the items in one NV21 preview frame. */
    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    /** Called by CameraSource for each preview frame: detects and hands the result to the processor. */
    void receiveFrame(byte[] nv21, int width, int height) {
        SparseArray<T> items = detect(nv21, width, height);
        // With no processor set, the frame's results are dropped; Mobile Vision's receiveFrame
        // throws IllegalStateException instead.
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    void release() {
        if (processor != null) {
            processor.release();
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
