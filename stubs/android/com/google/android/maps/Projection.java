/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * A plain linear mapping: the centre of the view shows the map centre, and one degree is
 * 256 * 2^zoom / 360 pixels on both axes (north is up).
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/** Pixels per microdegree at the map's current zoom. */
	private double scale() {
		return 256.0 * Math.pow(2, mapView.getZoomLevel()) / 360e6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint c = mapView.getMapCenter();
		double s = scale();
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (in.getLongitudeE6() - c.getLongitudeE6()) * s);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - (in.getLatitudeE6() - c.getLatitudeE6()) * s);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getMapCenter();
		double s = scale();
		int lat = (int) Math.round(c.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / s);
		int lng = (int) Math.round(c.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / s);
		return new GeoPoint(lat, lng);
	}
}
