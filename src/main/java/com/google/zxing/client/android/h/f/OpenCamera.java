package com.google.zxing.client.android.h.f;

import android.hardware.Camera;

/**
 * Value object class encapsulating the {@link Camera} and information about it.
 */
public final class OpenCamera
{

	/**
	 * Camera ID as given to Camera.open; used here only by toString.
	 */
	private final int a;
	private final Camera camera;
	private final CameraFacing facing;
	private final int orientation;

	/**
	 * The camera is passed in already open; this object only carries it with its facing and
	 * orientation.
	 */
	public OpenCamera(int id, Camera camera, CameraFacing facing, int orientation)
	{
		this.a = id;
		this.camera = camera;
		this.facing = facing;
		this.orientation = orientation;
	}

	public Camera getCamera()
	{
		return camera;
	}

	public CameraFacing getFacing()
	{
		return facing;
	}

	/**
	 * @return {@link Camera.CameraInfo#orientation}
	 */
	public int getOrientation()
	{
		return orientation;
	}

	@Override
	public String toString()
	{
		return "Camera #" + a + " : " + facing + ',' + orientation;
	}

}
