package com.google.zxing.client.android.camera;

import android.graphics.Point;
import android.hardware.Camera;

import com.google.zxing.client.android.camera.open.OpenCamera;

/**
 * Reads the camera's settings: the preview size is the resolution of every frame the decoder
 * gets.
 */
final class CameraConfigurationManager
{

	private Point cameraResolution;

	/**
	 * Reads the preview size of the opened camera.
	 */
	void initFromCameraParameters(OpenCamera camera)
	{
		Camera.Size previewSize = camera.getCamera().getParameters().getPreviewSize();
		cameraResolution = new Point(previewSize.width, previewSize.height);
	}

	/**
	 * @return the camera resolution, null until {@link #initFromCameraParameters(OpenCamera)} has run
	 */
	Point getCameraResolution()
	{
		return cameraResolution;
	}

}
