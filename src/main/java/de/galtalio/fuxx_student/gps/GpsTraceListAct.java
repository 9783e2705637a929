/*
 * Lists the student's stored routes fetched from the server and opens the map activity for a
 * chosen route, or without a route id to record a new one. The list is refetched on every resume,
 * and a settings flag, also read on resume, decides whether new routes may be recorded and whether
 * entries past the first can be opened.
 */
package de.galtalio.fuxx_student.gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import de.galtalio.fuxx_student.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppSettings;
import util.HttpAsyncGet;
import util.ResultsListener;

public class GpsTraceListAct extends Activity implements ResultsListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private int stdID;
    Button btnNewRoute;
    ListView lvRoutes;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.act_gpstracelist);
    	stdID = AppSettings.getStudent().id;
    	
    	btnNewRoute = (Button) findViewById(R.id.btnNewRoute);
    	btnNewRoute.setOnClickListener(this);
    	
    	lvRoutes = (ListView) findViewById(R.id.lvRoutes);
    	lvRoutes.setBackgroundColor(getResources().getColor(R.color.fuxx_gray));
    }
    
    /**
     * True when routes are not enabled in the settings; refreshed in onResume so a change applies
     * when the user returns.
     */
    private boolean disabled;
    
	@Override
    protected void onResume() {
    	super.onResume();
    	disabled = !AppSettings.getRoutesEnabled();
    	btnNewRoute.setEnabled(!disabled);
		loadData();
    }
    
    void loadData() {
    	String url = "v2/get_route_list.php?student_id=" + stdID;
    	
    	new HttpAsyncGet().setOnResultsListener(this).execute(url);
    }
    
    @Override
    public void processResult(String data) {
	    // The "_id" column holds the route id, which the adapter passes as the id argument of
	    // onItemClick.
	    MatrixCursor c = new MatrixCursor(new String[] { "_id", "title", "subtitle" });
	    
	    JSONArray ary = new JSONArray();
	    try {
	    	JSONObject obj = new JSONObject(data);
		    // A reply that is not JSON or lacks "routes" leaves the array empty, so the list shows
		    // no rows.
		    ary = obj.getJSONArray("routes");
	    } catch (JSONException e) {}
	    	
	    for(int i = 0; i < ary.length(); i++) {
	    	try {
	
	    	JSONObject route = ary.getJSONObject(i);
	    	
	    	boolean prüfung = route.getString("pruefung").equals("1");
	    	boolean schüler = route.getString("schuelerstrecke").equals("1");
	    	// The exam label wins over the own-route label; when neither flag is "1" the note
	    	// stays empty.
	    	String pruefungStr = "";
	    	if (prüfung)
	    		pruefungStr = getString(R.string._wichtige_strecke_);
	    	else if (schüler)
	    		pruefungStr = getString(R.string._eigene_strecke_);
	    		    	
	    	// The length may use a decimal comma: "12,345" is parsed as 12.345 and shown rounded
	    	// to two decimals.
	    	Object[] rowdata = new Object[] {
	    			route.getInt("id"), String.format("%s %s %s", route.getString("datum"), route.getString("zeit"), route.getString("name")),
	    			String.format("%.2f km, %s Min. %s", Double.parseDouble(route.getString("laenge").replace(',', '.')), route.getString("dauer"), pruefungStr)
	    	};
	    	c.addRow(rowdata);
	    	
	    	} catch (JSONException e) {
				e.printStackTrace();
			}
	    	    	
	    }
	    
		lvRoutes.setAdapter(new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, c,
				new String[] { "title", "subtitle" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		lvRoutes.setOnItemClickListener(this);
    }
    
    @Override
    public Context getContext() {
    	return this;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Wenn deaktiviert und Position > 0: Hinweis ausgeben
		if (disabled && position > 0)
			Toast.makeText(this, R.string.der_abruf_von_weiteren_fahrstrecken_noch_nicht_freigeschaltet_, Toast.LENGTH_SHORT).show();
		else
		{
	    	Intent intent = new Intent(this, GpsTraceAct.class);
	    	intent.putExtra("stdID", stdID);
	    	// The cursor's _id arrives as a long and is narrowed back to the int route id that
	    	// GpsTraceAct reads.
	    	intent.putExtra("routeID", (int)id);
	    	startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNewRoute:
			// Without a route id, GpsTraceAct starts in recording mode.
			Intent intent = new Intent(this, GpsTraceAct.class);
			intent.putExtra("stdID", stdID);
			startActivity(intent);
    		break;
		}		
	}
}
