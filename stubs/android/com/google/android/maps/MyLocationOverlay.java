/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Follows GPS fixes from the LocationManager and draws a small dot at the last one.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final Context context;
	private final MapView mapView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LocationManager locationManager;
	private GeoPoint myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		paint.setColor(Color.BLUE);
	}

	public boolean enableMyLocation() {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this,
				Looper.getMainLooper());
		return true;
	}

	public void disableMyLocation() {
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}

	/** The last fix, or null before the first one. */
	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/** Runs on the main thread at the first fix, or soon if a fix is already known. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null)
			mainHandler.post(runnable);
		else
			firstFixRunnables.add(runnable);
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
		List<Runnable> pending = new ArrayList<Runnable>(firstFixRunnables);
		firstFixRunnables.clear();
		for (Runnable r : pending)
			r.run();
		mapView.invalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || myLocation == null)
			return;
		Point p = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(p.x, p.y, 6, paint);
	}
}
