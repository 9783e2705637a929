/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Something drawn on top of a MapView, which may also handle taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
