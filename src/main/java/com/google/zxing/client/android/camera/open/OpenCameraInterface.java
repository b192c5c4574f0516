package com.google.zxing.client.android.camera.open;

import android.hardware.Camera;
import android.util.Log;

/**
 * Support class that opens {@link Camera}s.
 */
public final class OpenCameraInterface
{

	private static final String TAG = OpenCameraInterface.class.getName();

	/**
	 * Opens the requested {@link android.hardware.Camera}, or the first back-facing
	 * one on the device.
	 *
	 * @param requestedId
	 *            camera ID of {@link android.hardware.Camera} to use. A negative value
	 *            means "no preference"
	 * @return handle to {@link OpenCamera} that was opened, or null if there is no
	 *         {@link android.hardware.Camera} or the requested one does not exist
	 */
	public static OpenCamera open(int requestedId)
	{
		int numCameras = Camera.getNumberOfCameras();
		if (numCameras == 0)
		{
			Log.w(TAG, "No cameras!");
			return null;
		}

		boolean explicitRequest = requestedId >= 0;

		Camera.CameraInfo selectedCameraInfo = null;
		int index;
		if (explicitRequest)
		{
			index = requestedId;
			// An ID out of range is answered below, after the range check.
			if (index < numCameras)
			{
				selectedCameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(index, selectedCameraInfo);
			}
		}
		else
		{
			index = 0;
			while (index < numCameras)
			{
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(index, cameraInfo);
				// Maps the raw facing through CameraFacing ordinals. A facing value other than 0
				// or 1 would throw ArrayIndexOutOfBoundsException.
				CameraFacing reportedFacing = CameraFacing.values()[cameraInfo.facing];
				if (reportedFacing == CameraFacing.BACK)
				{
					selectedCameraInfo = cameraInfo;
					break;
				}
				index++;
			}
		}

		Camera camera;
		// An index equal to numCameras means either no back-facing camera was found or an explicit
		// ID was out of range.
		if (index < numCameras)
		{
			Log.i(TAG, "Opening camera #" + index);
			camera = Camera.open(index);
		}
		else
		{
			if (explicitRequest)
			{
				Log.w(TAG, "Requested camera does not exist: " + requestedId);
				camera = null;
			}
			else
			{
				Log.i(TAG, "No camera facing " + CameraFacing.BACK + "; returning camera #0");
				// With no back-facing camera, camera 0 is used. Its info is read so facing and
				// orientation still describe the opened camera.
				camera = Camera.open(0);
				selectedCameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(0, selectedCameraInfo);
			}
		}

		// This branch is reached for an explicit ID that does not exist.
		if (camera == null)
		{
			return null;
		}
		return new OpenCamera(index, camera, CameraFacing.values()[selectedCameraInfo.facing], selectedCameraInfo.orientation);
	}

}
