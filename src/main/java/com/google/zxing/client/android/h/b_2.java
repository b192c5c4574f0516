package com.google.zxing.client.android.h;

import android.graphics.Point;
import android.hardware.Camera;

import com.google.zxing.client.android.h.f.OpenCamera;

/**
 * Reads the camera's settings: the preview size is the resolution of every frame the decoder
 * gets.
 */
final class b_2
{

	private Point cameraResolution;

	/**
	 * Reads the preview size of the opened camera.
	 */
	void a(OpenCamera camera)
	{
		Camera.Size previewSize = camera.getCamera().getParameters().getPreviewSize();
		cameraResolution = new Point(previewSize.width, previewSize.height);
	}

	/**
	 * @return the camera resolution, null until {@link #a(OpenCamera)} has run
	 */
	Point b()
	{
		return cameraResolution;
	}

}
