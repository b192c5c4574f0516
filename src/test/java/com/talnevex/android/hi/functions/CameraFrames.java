/*
 * Shadows `android.hardware.Camera` under Robolectric so a test can show the scanning screen a QR
 * code. `install` must run before the app opens the camera, so that one back-facing camera exists.
 * `open` records the camera the app opened in a static field. `createSurface` fires the preview
 * surface callbacks of the screen's `SurfaceView`. `show` then builds one NV21 preview frame with
 * the code drawn in the middle and hands it to the preview callback of that recorded camera.
 */
package com.talnevex.android.hi.functions;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

/**
 * Host part: the camera under Robolectric is its shadow. This one remembers the camera the app
 * opened, so that a run can hold a barcode in front of it (a preview frame with the code drawn in).
 */
@Implements(Camera.class)
public class CameraFrames extends ShadowCamera {
    /**
     * Set by `open` and read by `show`, so `show` works only after the app has opened a camera.
     */
    private static Camera opened;

    @Implementation
    protected static Camera open(int cameraId) {
        // Delegates to Robolectric's own shadow and only remembers the result.
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    /** One back-facing camera, as on a phone. */
    public static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers the camera at id 0, facing back.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The system creates the preview surface of the screen's SurfaceView. */
    public static void createSurface(View root) {
        SurfaceView view = find(root);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // The callbacks are copied into an array first, so a callback that changes the holder's
        // list cannot disturb the loop.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    private static SurfaceView find(View view) {
        // Depth-first search that returns the first `SurfaceView` found, or null when the tree
        // holds none.
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shows the camera a QR code holding text: one NV21 preview frame of the camera's size. */
    public static void show(String text) throws WriterException {
        Camera.Size size = opened.getParameters().getPreviewSize();
        // An NV21 frame is width times height luma bytes, then half as many interleaved chroma
        // bytes. For example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // Luma 0xFF is white. Chroma 0x80 is the neutral value, so the background is a plain white
        // frame.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // Centres the 240x240 code. For example, a 640x480 preview gives left 200 and top 120.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only luma bytes are set: a dark module becomes black, and the chroma stays
                    // neutral.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        ((ShadowCamera) Shadow.extract(opened)).invokePreviewCallback(frame);
    }
}
