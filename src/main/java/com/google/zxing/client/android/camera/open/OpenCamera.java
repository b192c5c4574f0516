/*
 * Holds an opened Camera together with its index, facing and orientation as one fixed value. All
 * four fields are set once by the constructor, and the index has no getter: it shows only in
 * toString.
 */
package com.google.zxing.client.android.camera.open;

import android.hardware.Camera;

/**
 * Value object class encapsulating the {@link Camera} and information about it.
 */
public final class OpenCamera
{

	private final int index;
	private final Camera camera;
	private final CameraFacing facing;
	private final int orientation;

	public OpenCamera(int index, Camera camera, CameraFacing facing, int orientation)
	{
		this.index = index;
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
		// Gives text such as "Camera #0 : BACK,90".
		return "Camera #" + index + " : " + facing + ',' + orientation;
	}

}
