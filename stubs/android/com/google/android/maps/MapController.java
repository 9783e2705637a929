/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Moves and zooms a MapView at once (no animation).
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setMapCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.setZoomLevel(zoomLevel);
		return zoomLevel;
	}
}
