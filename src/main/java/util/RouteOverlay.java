package util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Draws one segment of a route as a blue line between two points.
 */
public class RouteOverlay extends Overlay {

	private final GeoPoint from;
	private final GeoPoint to;
	private final Paint paint = new Paint();

	public RouteOverlay(GeoPoint from, GeoPoint to) {
		this.from = from;
		this.to = to;
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(5);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn in the shadow pass.
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		Point a = projection.toPixels(from, null);
		Point b = projection.toPixels(to, null);
		canvas.drawLine(a.x, a.y, b.x, b.y, paint);
	}
}
