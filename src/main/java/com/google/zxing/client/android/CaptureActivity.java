/*
 * Runs a one-shot barcode scan. onResume opens the camera once the preview surface exists, and
 * each preview frame arrives on the main-looper handler as a DECODE message carrying its width and
 * height in arg1 and arg2. decode either finishes with the text or asks for another frame. onPause
 * removes pending frames and closes the camera, and each resume builds a new CameraManager. A
 * camera failure ends the activity with RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

/**
 * Shows the camera preview and decodes its frames until one holds a barcode. The text comes back
 * as RESULT_OK with the string extra "REQUEST_CODE".
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback
{

	private static final String TAG = CaptureActivity.class.getSimpleName();
	private static final int DECODE = 1;

	private CameraManager cameraManager;
	private SurfaceView surfaceView;
	private boolean hasSurface;
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Runs on the main looper, so decoding happens on the UI thread. Only one frame is handled at
	 * a time, because the next frame is requested only after a failed decode.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), message -> {
		if (message.what == DECODE)
		{
			decode((byte[]) message.obj, message.arg1, message.arg2);
			return true;
		}
		return false;
	});

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		surfaceView = new SurfaceView(this);
		setContentView(surfaceView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A new manager on each resume pairs with closeDriver in onPause.
		cameraManager = new CameraManager();
		SurfaceHolder holder = surfaceView.getHolder();
		if (hasSurface)
		{
			initCamera(holder);
		}
		else
		{
			// The camera is opened once the surface exists.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause()
	{
		// Removing queued DECODE messages keeps decode from running on a frame after the camera is
		// closed.
		handler.removeMessages(DECODE);
		cameraManager.stopPreview();
		cameraManager.closeDriver();
		// Without a surface the camera was never opened; removing the callback keeps a later
		// surface from opening it while paused.
		if (!hasSurface)
		{
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder)
	{
		try
		{
			cameraManager.openDriver(holder);
			cameraManager.startPreview();
			cameraManager.requestPreviewFrame(handler, DECODE);
		}
		catch (Exception e)
		{
			Log.w(TAG, "Camera not available", e);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * A frame without a barcode asks for the next one.
	 */
	private void decode(byte[] data, int width, int height)
	{
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(cameraManager.buildLuminanceSource(data, width, height)));
		try
		{
			Result result = reader.decodeWithState(bitmap);
			Intent intent = new Intent();
			intent.putExtra("REQUEST_CODE", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		}
		catch (ReaderException notFound)
		{
			cameraManager.requestPreviewFrame(handler, DECODE);
		}
		finally
		{
			// reset clears the reader's state after every attempt, whether it succeeded or not,
			// since decodeWithState keeps its hints between calls.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (!hasSurface)
		{
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Clearing the flag makes the next onResume wait for surfaceCreated again.
		hasSurface = false;
	}

}
