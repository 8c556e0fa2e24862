/*
 * Mutable point with public float x and y, starting at zero.
 */
package com.lorrelio.android.types;

/**
 * 点位
 * @filename Spot.java 
 */
public class Spot {
	public float x;
	public float y;
	
	public Spot() {
		this.x = 0f;
		this.y = 0f;
	}
	
	public Spot(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
