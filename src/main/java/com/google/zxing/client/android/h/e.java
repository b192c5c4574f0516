package com.google.zxing.client.android.h;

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
 * Call {@link #a(Handler, int)} to register a handler and ID. The handler is
 * used for a single frame only.
 * </p>
 */
final class e implements Camera.PreviewCallback
{

	private static final String TAG = e.class.getSimpleName();


	private final b_2 a;

	private Handler b;
	private int c;

	e(b_2 openCamera)
	{
		this.a = openCamera;
	}

	void a(Handler handler, int messageId)
	{
		this.b = handler;
		this.c = messageId;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Point cameraResolution = a.b();
		// The handler is read into a local once so the null check and the send use the same value.
		Handler thePreviewHandler = b;
		if (cameraResolution != null && thePreviewHandler != null)
		{
			Message message = thePreviewHandler.obtainMessage(c, cameraResolution.x,
					cameraResolution.y, data);
			message.sendToTarget();
			// Clearing the handler makes each registration good for one frame; later frames are
			// only logged until a() registers again.
			b = null;
		}
		else
		{
			Log.d(TAG, "Got preview callback, but no handler or resolution available");
		}
	}

}
