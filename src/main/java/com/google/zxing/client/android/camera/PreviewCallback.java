package com.google.zxing.client.android.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * <p>
 * When the next preview frame arrives, this class takes the {@link Handler} and {@link Message}
 * ID that were previously registered by a caller, and uses those to compose a
 * message that will get sent to it.
 * </p>
 * <p>
 * Call {@link #setHandler(Handler, int)} to register a handler and ID. The handler is
 * used for a single frame only.
 * </p>
 */
final class PreviewCallback implements Camera.PreviewCallback
{

	private static final String TAG = PreviewCallback.class.getSimpleName();


	private final CameraConfigurationManager configManager;

	private Handler previewHandler;
	private int previewMessage;

	PreviewCallback(CameraConfigurationManager configManager)
	{
		this.configManager = configManager;
	}

	void setHandler(Handler previewHandler, int previewMessage)
	{
		this.previewHandler = previewHandler;
		this.previewMessage = previewMessage;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Point cameraResolution = configManager.getCameraResolution();
		// The handler is read into a local once so the null check and the send use the same value.
		Handler thePreviewHandler = previewHandler;
		if (cameraResolution != null && thePreviewHandler != null)
		{
			Message message = thePreviewHandler.obtainMessage(previewMessage, cameraResolution.x,
					cameraResolution.y, data);
			message.sendToTarget();
			// Clearing the handler makes each registration good for one frame; later frames are
			// only logged until setHandler() registers again.
			previewHandler = null;
		}
		else
		{
			Log.d(TAG, "Got preview callback, but no handler or resolution available");
		}
	}

}
