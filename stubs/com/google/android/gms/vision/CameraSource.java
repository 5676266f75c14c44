// Stand-in: Google Play services Mobile Vision camera source (com.google.android.gms.vision.CameraSource),
// not served on Maven Central. It opens android.hardware.Camera, keeps it in a private field (the
// activities' torch code reads that field by reflection) and hands each NV21 preview frame to the detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Detector<?> detector;
    private final int width;
    private final int height;
    private Camera camera;

    private CameraSource(Detector<?> detector, int width, int height) {
        this.detector = detector;
        this.width = width;
        this.height = height;
    }

    /** Opens the back camera and starts its preview on the holder; every preview frame goes to the detector. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The size is set exactly as asked, and Camera.setParameters throws on one the camera
        // lacks; Mobile Vision instead picks the closest supported size.
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                detector.receiveFrame(data, width, height);
            }
        });
        camera.startPreview();
        return this;
    }

    /** Stops the preview and releases the camera; start can open it again. */
    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Stops the preview and releases the camera and the detector's processor. */
    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /** Only the back camera is asked for; it is the one Camera.open() gives. */
        public Builder setFacing(int facing) {
            // Ignored: Camera.open() takes the first back-facing camera, while Mobile Vision opens
            // the camera facing the way asked.
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            // Ignored here; Mobile Vision turns on continuous autofocus when asked.
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, width, height);
        }
    }
}
