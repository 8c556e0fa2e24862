/*
 * A mutable width and height in floats; the no-argument constructor starts both at zero.
 */
package com.lorrelio.android.types;

/**
 * 尺寸
 * @filename Size.java 
 */
public class Size {
	public float w;
	public float h;
	
	public Size() {
		this.w = 0f;
		this.h = 0f;
	}
	
	public Size(float w, float h) {
		this.w = w;
		this.h = h;
	}
	
	public void set(float w, float h) {
		this.w = w;
		this.h = h;
	}
}
