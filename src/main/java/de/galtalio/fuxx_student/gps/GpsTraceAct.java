/*
 * Shows a map that either records a new route from GPS updates or displays a stored route fetched
 * from the server, depending on whether a route id is in the starting intent. In recording mode,
 * location updates append points and segment overlays and add to the running distance. The colored
 * buttons tag the current position with a skill level and a category chosen in a separate
 * activity. The action button first starts a one-second clock and then uploads everything through
 * the post queue. In display mode, processResult parses the server reply into route segments and
 * markers, and both modes share the map, the position overlay and one lazily created marker
 * overlay.
 */
package de.galtalio.fuxx_student.gps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.galtalio.fuxx_student.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import util.FixedMyLocationOverlay;
import util.HttpAsyncGet;
import util.PostQueue;
import util.ResultsListener;
import util.RouteOverlay;
import util.SkillOverlay;
import util.SkillOverlayItem;
import util.SkillOverlayItem.SkillLevel;

@SuppressWarnings("deprecation")
public class GpsTraceAct extends MapActivity implements ResultsListener, View.OnClickListener, LocationListener {
	
	/**
	 * Request code for the category chooser; onActivityResult matches on it to turn the pending
	 * selected position into a marker.
	 */
	private static final int CODE_CHOOSE_CAT = 1;
	
	/**
	 * Record of one tagged point, kept so saveData can serialize it; the drawable name stays text
	 * because it is sent to the server as is.
	 */
	private class PointOfInterest
	{
		public PointOfInterest(GeoPoint loc, SkillLevel skill, String cat, String desc, String drawName)
		{
			location = loc;
			skillLevel = skill;
			category = cat;
			description = desc;
			drawableName = drawName;
		}
		GeoPoint location;
		SkillLevel skillLevel;
		String category;
		String description;
		String drawableName;
	}
	
	/**
	 * Points of interest tagged during recording, in tagging order; each entry is added together
	 * with its map marker in onActivityResult.
	 */
	List<PointOfInterest> poiData = new ArrayList<PointOfInterest>();
	
	/**
	 * Recorded route points in arrival order, filled only after the start button was pressed.
	 */
	List<GeoPoint> locData = new ArrayList<GeoPoint>();
	
	/**
	 * Route length in meters: summed from distanceTo in recording mode, or the stored kilometers
	 * times 1000 when a route is shown.
	 */
	double totalDistance = 0;
	
	MapView mapView;				// Die Kartenansicht
	Button btnAction;				// Startet bzw. speichert die Aufnahme
	TextView lblTime;				// Zeigt aktuellen Streckenstand
	FixedMyLocationOverlay locationOverlay;	// Overlay um aktuelle Position anzuzeigen
	SkillOverlay skillOverlay;
	LinearLayout linearLayout;
	
	ProgressDialog gpsWaitDialog;			// ProgressDialog das Warten auf GPS-Empfangsbereitschaft anzeigt
	
	/**
	 * Previous location, used as the start of the next drawn segment and for the distance step;
	 * before recording starts it just holds the latest position.
	 */
	Location oldLoc;
	
	boolean started = false;	// Ob die GPS-Aufnahme bereits gestartet wurde
	long startTime;				// SystemTime, an der mit der Aufnahme begonnen wurde
	Timer timer;				// Updated die Anzeige jede Sekunde, bis die Activity zerstört wird
	
	boolean fixFound = false; // Ob bereits ein GPS-Fix gefunden wurde
	
	/**
	 * Skill level and position of the last colored-button press, kept until the category chooser
	 * returns, since the result callback has no other way to know them.
	 */
	SkillLevel selectedSkillLevel;
	GeoPoint selectedLocation;
	
	private LocationManager locationManager;

	// Erzeugt die Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.frmgpstrace);
		
		// Extras are read without a null check, so this activity needs a starting intent with
		// extras; both launch paths in GpsTraceListAct put at least the student id.
		Bundle b = getIntent().getExtras();
        studentID = b.getInt("stdID");
		// Bundle.getInt yields 0 when the key is absent, so this value is only used in display
		// mode, which is chosen by containsKey below.
		int routeID = b.getInt("routeID");
		
		btnAction = (Button) findViewById(R.id.frmGpsTrace_btnAction);
		lblTime = (TextView) findViewById(R.id.frmGpsTrace_lblTime);
		mapView = (MapView) findViewById(R.id.mapview);	// Get the MapView
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		List<Overlay> mapOverlays = mapView.getOverlays();
		locationOverlay = new FixedMyLocationOverlay(this, mapView);
		mapOverlays.add(locationOverlay);
		
		if (b.containsKey("routeID")) // Streckendaten anzeigen
		{
			mode = Mode.SHOW_TRACE;
			btnAction.setVisibility(View.GONE);
			findViewById(R.id.frmGpsTrace_llButtons).setVisibility(View.GONE);
			
			// Display mode hides all recording controls and waits for the server reply, which
			// arrives in processResult.
			String url = String.format("get_route_data.php?route_id=%d&student_id=%s", routeID, studentID);
			new HttpAsyncGet().setOnResultsListener(this).execute(url);
		}
		else // Strecken aufnehmen
		{
			mode = Mode.RECORD_TRACE;
			btnAction.setOnClickListener(btnAction_onClick);
			findViewById(R.id.frmGpsTrace_btnGreen).setOnClickListener(this);
			findViewById(R.id.frmGpsTrace_btnYellow).setOnClickListener(this);
			findViewById(R.id.frmGpsTrace_btnRed).setOnClickListener(this);
			
			// On the first fix the map centers and zooms, a wait dialog already opened by the
			// start button is closed, and the last GPS location seeds oldLoc; fixFound lets a
			// later start press skip the wait dialog.
			locationOverlay.runOnFirstFix(new Runnable() {
				@Override
				public void run() {
					mapView.getController().animateTo(locationOverlay.getMyLocation());	// Center the map on the current position
					mapView.getController().setZoom(16);
					if (gpsWaitDialog != null)
						gpsWaitDialog.cancel();
					
					oldLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					fixFound = true;
				}
			});
		}
	}
	
	private int studentID;
	
	/**
	 * Set once in onCreate from the presence of a route id, and read by onStart and onStop to
	 * decide whether to listen for GPS updates.
	 */
	private enum Mode { RECORD_TRACE, SHOW_TRACE }
	private Mode mode;

    @Override
    public void processResult(String data) {
    	String[] headerLine;
    	String[] dataStrecke;
    	String[] dataPois;
    	
    	try {
    	// The -1 limit keeps trailing empty fields, so the field-count check counts them too.
    	headerLine = data.substring(0,data.indexOf("{")).split(Pattern.quote("|"), -1);
    	if (headerLine.length < 6)
    		return;
    	
    	dataStrecke = data.substring(data.indexOf("{")+1, data.indexOf("}")).split(Pattern.quote("|"), -1);
    	// lastIndexOf picks the final brace pair, so the POI block is read separately from the
    	// first, route block.
    	dataPois = data.substring(data.lastIndexOf("{")+1, data.lastIndexOf("}")).split("#");
    	}
    	catch (IndexOutOfBoundsException e) {
    		return;
    	}
    	
    	setTitle("Strecke -- " + headerLine[1]);
    	// Header field 4 is minutes: for example "75" gives 4500 seconds, shown as 1 h, 15 min, 0
    	// s.
    	int duration = (Integer.parseInt(headerLine[4]) * 60);
    	// Kilometers may come with a decimal comma; "3,5" becomes 3.5 and is stored as 3500
    	// meters.
    	totalDistance = Double.parseDouble(headerLine[5].replace(',', '.')) * 1000;
    	lblTime.setText(MessageFormat.format(getString(R.string.zeit_dh_02dm_02ds_strecke_2fkm),
    			duration / 3600, (duration % 3600) / 60, (duration % 3600) % 60, totalDistance/1000));
    	
    	List<GeoPoint> lst = new ArrayList<GeoPoint>();
    	// Entries that do not split into exactly two parts are dropped, so the empty entry after a
    	// trailing '|' is skipped.
    	for (String strPoint : dataStrecke) {
    		GeoPoint pt = GeoPointFromString(strPoint);
    		if (pt != null)
    			lst.add(pt);
    	}
    	    	
    	// One overlay per pair of consecutive points: n points give n-1 segments, and a single
    	// point draws nothing.
    	for (int i = 1; i < lst.size(); i++) {
    		mapView.getOverlays().add(new RouteOverlay(lst.get(i-1), lst.get(i)));
    	}
    	if (lst.size() > 0) {
    		mapView.getController().animateTo(lst.get(0));
    		mapView.getController().setZoom(16);
    	}
    	
    	// POIs, durch '#' getrennt: SKILL_LEVEL|lat,lng|DRAWABLE_NAME|CATEGORY|DESCRIPTION
    	
    	for (String strPoi : dataPois) {
    		// Entries with fewer than five fields, such as an empty POI block, are skipped.
    		String[] arrPoi = strPoi.split(Pattern.quote("|"), -1);
    		
    		if (arrPoi.length < 5)
    			continue;
    		
    		// "G" and "Y" map to green and yellow; any other code falls back to red.
    		SkillLevel skill = arrPoi[0].equals("G") ? SkillLevel.GREEN:
    							arrPoi[0].equals("Y") ? SkillLevel.YELLOW:
    								SkillLevel.RED;
    		
    		// Coordinates arrive as "lat,lng", so the comma is swapped for ';' to reuse
    		// GeoPointFromString; the drawable name is resolved to a resource id in this package.
    		SkillOverlayItem item = new SkillOverlayItem(
    				GeoPointFromString(arrPoi[1].replace(",", ";")),
    				arrPoi[3], arrPoi[4], skill, getResources().getIdentifier(arrPoi[2], "drawable", getPackageName()));
    		
    		getSkillOverlay().addOverlay(item);
    	}
    }
    
    /**
     * Created on first use and added to the map once, so the display path and the tagging path
     * share one marker overlay, with the green pin as default marker.
     */
    private SkillOverlay getSkillOverlay()
    {
    	if (skillOverlay == null)
    	{
    		skillOverlay = new SkillOverlay(getResources().getDrawable(R.drawable.pin_green), this);
    		mapView.getOverlays().add(skillOverlay);
    	}
    			
    	return skillOverlay;
    }
    
    /**
     * Turns "lat;lng" in degrees into microdegree integers: "52.5;13.4" gives (52500000,
     * 13400000), the cast truncating toward zero; any other part count returns null.
     */
    private static GeoPoint GeoPointFromString(String gps) {
    	String[] b = gps.split(";");
    	if (b.length == 2)
    		return new GeoPoint((int)(Double.parseDouble(b[0])*1E6), (int)(Double.parseDouble(b[1])*1E6));
    	else
    		return null;
    }
    
    /**
     * Zeigt einen Dialog, der zum Aktivieren der GPS-Funktion auffordert
     */
    private void showGPSAlert() {
    	// Not cancelable, and OK closes the activity, so recording cannot go on without GPS.
    	new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle(R.string.gps_erfordelich)
		.setMessage(R.string.bitte_aktivieren_sie_die_gps_funktionalit_t_um_die_gps_aufnahme_zu_benutzen)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.show();
    }

	@Override
	protected void onStart() {
		super.onStart();
		
		// Enabled in both modes so the current position is always drawn; onStop disables it again.
		locationOverlay.enableMyLocation();
		
		if (mode == Mode.RECORD_TRACE)
		{
			// Minimum distance: 50m
			// Minimum time: 10 sec
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 50, this);
		}
    }

	@Override
	protected void onStop() {
		super.onStop();
		
		locationOverlay.disableMyLocation();
		
		if (mode == Mode.RECORD_TRACE)
		{
			// Listener unregistrieren (GPS)
			locationManager.removeUpdates(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The timer only exists once the start button was pressed.
		if (timer != null)
			timer.cancel();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Tagging needs a known position; without one the button press does nothing.
		GeoPoint curPos = locationOverlay.getMyLocation();
		
		if (curPos != null)
		{
			SkillLevel skillLevel = null;
			
			switch (v.getId()) {
			case R.id.frmGpsTrace_btnGreen:
				skillLevel = SkillLevel.GREEN;
				break;
			case R.id.frmGpsTrace_btnYellow:
				skillLevel = SkillLevel.YELLOW;
				break;
			case R.id.frmGpsTrace_btnRed:
				skillLevel = SkillLevel.RED;
				break;
			}
			
			// Kept in fields because the category is only known once frmCategoryChoice returns to
			// onActivityResult.
			selectedLocation = curPos;
			selectedSkillLevel = skillLevel;
			
			Intent i = new Intent(this, frmCategoryChoice.class);
			startActivityForResult(i, CODE_CHOOSE_CAT);
		}
	}

	// Click-Listener für den Start-Button
	View.OnClickListener btnAction_onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The same button starts recording on its first press and asks for a name to save on
			// each later press.
			if (!started)
			{
				started = true;
				// Wall-clock start in milliseconds, also used by saveData for the duration.
				startTime = (new Date()).getTime();
				
				// Timer starten, der alle Sekunden die Anzeige updated
				timer = new Timer();
				// TimerTask runs off the UI thread, so the label update is posted to the view; the
				// first tick is immediate, then every 1000 ms. For example 3725 seconds shows 1 h,
				// 2 min, 5 s.
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						lblTime.post(new Runnable() {
							@Override
							public void run() {
								long time = ((new Date()).getTime() - startTime) / 1000;
								lblTime.setText(MessageFormat.format(getString(R.string.zeit_dh_02dm_02ds_strecke_2fkm),
										time / 3600, (time % 3600)/60, (time%3600)%60, totalDistance/1000));
							}
						});
					}
				}, 0, 1000);
				
				if (!fixFound)					// Erzeugt Dialog, das auf ein GPS-Signal wartet
					gpsWaitDialog = ProgressDialog.show(GpsTraceAct.this, getString(R.string.bitte_warten_), getString(R.string.warten_auf_das_gps_signal), true, true);
				
				btnAction.setText(R.string.sichern);
			}
			else
			{	// Daten sichern.
				EditText input = new EditText(GpsTraceAct.this);
				input.setHint(R.string.meine_route);
				
				new AlertDialog.Builder(GpsTraceAct.this)
					.setTitle(R.string.streckenname)
					.setMessage(R.string.streckennamen_angeben)
					.setView(input)
					.setPositiveButton(R.string.sichern, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							String name = input.getText().toString();
							// An empty name falls back to the hint text shown in the field.
							if (name.equals(""))
								name = input.getHint().toString();
							saveData(name);
						}
						
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			}
		}
	};
	
	/**
	 * Builds two text blocks from the collected POIs and route points, URL-encodes them together
	 * with the name, and hands the form data with a summary label to the shared post queue, which
	 * does the upload.
	 */
	void saveData(String name) {
		// Alle Pois durchlaufen und in String speichern
		// String-Format: SkillLevel,lat,lng;Category;Description;DrawableName|
		
		String poidata = "";
		for (PointOfInterest p : poiData) {
			// The skill level is sent as the first letter of its enum name, and microdegrees are
			// divided back into degrees.
			poidata += p.skillLevel.name().substring(0, 1) + "," + p.location.getLatitudeE6()/1E6 + "," + p.location.getLongitudeE6()/1E6 + ";" +
					p.category + ";" + p.description + ";" + p.drawableName + "|";
		}
		
		String routedata = "";
		for (GeoPoint p : locData) {
				// Each route point is written as "lat;lng|", the same form processResult parses
				// back.
				routedata += p.getLatitudeE6()/1E6 + ";" + p.getLongitudeE6()/1E6 + "|";
		}
		
		// Whole minutes, rounded down, with a minimum of 1: a 59-second recording is sent as 1
		// minute.
		long duration = (((new Date()).getTime() - startTime) / 60000);
		if (duration == 0)
			duration = 1;
		
		String url = "v2/post_praxis_aufnahme.php?student_id=" + studentID;
		String postdata = String.format("dauer=%d&laenge=%f&daten_strecke=%s&daten_poi=%s&name=%s",
				duration, totalDistance/1000, Uri.encode(routedata), Uri.encode(poidata), Uri.encode(name));
		PostQueue.PostTask t = new PostQueue.PostTask(getString(R.string.gps_daten_2f_km_d_min_, totalDistance/1000, duration), url, postdata, null);
		PostQueue.getInstance().postAndSendTask(this,t, PostQueue.getStandartResultListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 switch(requestCode) {
		 case CODE_CHOOSE_CAT:
			 // A cancelled chooser leaves the pending selection unused.
			 if (resultCode == RESULT_OK)
			 {
				Bundle b = data.getExtras();
                String category = b.getString("title");
                String description = b.getString("description");
                String drawableName = b.getString("drawableName");
                // The marker and the poiData entry are added together, so each POI shown on the
                // map is also uploaded by saveData.
                SkillOverlayItem item = new SkillOverlayItem(selectedLocation, category, description, selectedSkillLevel, getResources().getIdentifier(drawableName, "drawable", getPackageName()));
                
                getSkillOverlay().addOverlay(item);
                poiData.add(new PointOfInterest(selectedLocation, selectedSkillLevel, category, description, drawableName));
			 }
	         break;
		 }
    }

	@Override
	public void onLocationChanged(Location location) {
		if (gpsWaitDialog != null)	// Warte-Dialog entfernen, wenn GPS-Signal empfangen wird
		{
			gpsWaitDialog.cancel();
			gpsWaitDialog = null;
		}
		
		// Before the start only the position is kept, so the route begins where it was last known.
		if (!started) {
			oldLoc = location;
			return;
		}
		
		// With no earlier position, the first segment starts and ends here and adds zero distance.
		if (oldLoc == null)
			oldLoc = location;
		
		GeoPoint curLoc = new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
		// distanceTo returns meters, the unit totalDistance is kept in.
		totalDistance += location.distanceTo(oldLoc);
		
		mapView.getOverlays().add(new RouteOverlay(
				new GeoPoint((int)(oldLoc.getLatitude()*1E6), (int)(oldLoc.getLongitude()*1E6)), curLoc));
		
		oldLoc = location;
		// Only the new end point is stored in the route list.
		locData.add(curLoc);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only the GPS provider matters, since updates are requested from it alone.
		if (provider.equals(LocationManager.GPS_PROVIDER))
			showGPSAlert();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public void onBackPressed() {
		// Asks for confirmation only while a recording is running, since leaving then discards the
		// unsaved points.
		if (started)
		{
			new AlertDialog.Builder(this)
					.setTitle(R.string.streckeaufnahme_verlassen)
					.setMessage(R.string.wollen_sie_zur_ckgehen_und_die_ungespeicherten_daten_verlieren_)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
		}
		else
			finish();
	}
	
	@Override
	public Context getContext() {
		return this;
	}
}
