package com.google.zxing.client.android.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.camera.open.OpenCamera;
import com.google.zxing.client.android.camera.open.OpenCameraInterface;

import java.io.IOException;

/**
 * Opens the first back-facing camera, shows its preview on a surface and hands single preview
 * frames to a handler for decoding.
 */
public final class CameraManager
{

	private final CameraConfigurationManager configManager = new CameraConfigurationManager();
	private final PreviewCallback previewCallback = new PreviewCallback(configManager);
	private OpenCamera camera;
	private boolean previewing;

	/**
	 * Opens the camera if it is not open yet and shows its preview on the holder's surface.
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException
	{
		if (camera == null)
		{
			OpenCamera theCamera = OpenCameraInterface.open(-1);
			if (theCamera == null)
			{
				throw new IOException("No camera could be opened");
			}
			camera = theCamera;
			configManager.initFromCameraParameters(theCamera);
		}
		camera.getCamera().setPreviewDisplay(holder);
	}

	public synchronized void closeDriver()
	{
		if (camera != null)
		{
			camera.getCamera().release();
			camera = null;
		}
	}

	public synchronized void startPreview()
	{
		if (camera != null && !previewing)
		{
			camera.getCamera().startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview()
	{
		if (camera != null && previewing)
		{
			camera.getCamera().setOneShotPreviewCallback(null);
			camera.getCamera().stopPreview();
			previewCallback.setHandler(null, 0);
			previewing = false;
		}
	}

	/**
	 * The next preview frame is sent to the handler as message what, with the frame's width and
	 * height in arg1 and arg2 and its bytes in obj.
	 */
	public synchronized void requestPreviewFrame(Handler handler, int what)
	{
		if (camera != null && previewing)
		{
			previewCallback.setHandler(handler, what);
			camera.getCamera().setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * The whole frame: a preview frame (NV21) starts with its luminance plane.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height)
	{
		return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
	}

}
