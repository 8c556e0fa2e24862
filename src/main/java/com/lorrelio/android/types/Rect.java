/*
 * Rectangle kept as its own Spot position and Size extent, set from four floats or from given
 * objects.
 */
package com.lorrelio.android.types;

/**
 * 矩形
 * @filename Rect.java 
 */
public class Rect {
	public Spot spot = new Spot();
	public Size size = new Size();
	
	public Rect(float x, float y, float w, float h) {
		spot.x = x;
		spot.y = y;
		size.w = w;
		size.h = h;
	}
	
	/**
	 * Copies the coordinates into this rectangle's own Spot, keeping no reference to _spot.
	 */
	public Rect(Spot _spot, Size _size) {
		spot.x = _spot.x;
		spot.y = _spot.y;
		size.w = _size.w;
		size.h = _size.h;
	}
}
