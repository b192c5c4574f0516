package com.google.zxing.client.android.camera.open;

/**
 * Direction a camera faces relative to device screen.
 */
public enum CameraFacing
{

	/**
	 * Ordinals must match Camera.CameraInfo.facing, because open() indexes values() with that
	 * field.
	 */
	BACK, // Must be value 0
	FRONT // Must be value 1
	;

}
