/*
 * Lets the user search for places by text near a given point, and opens follow-up screens for
 * picking a destination, three word addresses, tracks, waypoints, coordinates or sharing. The
 * caller's extras give the reference point, the zoom and an optional starting query, and a
 * non-empty query starts a search at once. Each search runs as a background task that builds
 * result rows from a geocoding response. On the main thread, the task then swaps those rows into
 * the static list the adapter shows. A tapped row or a child screen's returned data is passed back
 * through this activity, and a child's OK result first adds and saves a new waypoint.
 */
package com.dornefen.maverick;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPanel extends Activity implements AdapterView.OnItemClickListener , AdapterView.OnItemSelectedListener{

/**
 * Created on the main thread, so search starts and error toasts posted through it run there.
 */
final Handler mHandler = new Handler();
private String where;
/**
 * Reference point taken from the caller's extras; a child's OK result overwrites it before the new
 * waypoint is built from it.
 */
private double rLat;
private double rLon;
private int zoom;
private TextView tvAddr;
protected String tag;
/**
 * Static, so it is shared by every instance; it is only read here, as the address passed when
 * sharing.
 */
protected static String sAddress = "";
protected static Address placeAddress;
/**
 * An AsyncTask can execute only once, so mAddressSearch swaps in a fresh task after each finished
 * run.
 */
protected QueryMapQuest mSearchProcess;
private ActionBar actionBar = null;
private ListView mListView;
private EditText eSearch;
private SimpleAdapter mAdapter;

/**
 * Called when the activity is first created. 
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState); 
	setContentView(R.layout.find);

	// getting supplied coordinates

	Bundle extras = getIntent().getExtras();
	// Bundle.getDouble and getInt return 0 for a missing key, so a caller without coordinates
	// searches around 0,0.
	rLat = extras.getDouble("Lat");
	rLon = extras.getDouble("Lon");
	zoom = extras.getInt("Zoom");
	where = extras.getString("Query");
	
	mListView = (ListView) findViewById(R.id.listViewFind);
	
	
	// Binds each row map's "line1" and "line2" values to the two text views of the row layout; the
	// adapter reads the static list directly, so changes to it appear only after
	// notifyDataSetChanged.
	mAdapter = new SimpleAdapter(this, list,
			R.layout.two_line_row_search, new String[] {"line1", "line2" }, new int[] { R.id.txt, R.id.text2 });
	
	mListView.setAdapter(mAdapter);
	mListView.setOnItemClickListener(this);
	
	
	mSearchProcess =new QueryMapQuest();
	
	
	
	eSearch = (EditText) findViewById(R.id.EditTextSearch);
    // A non-empty starting query fills the field and starts a search straight away.
    if (where.length()>0){
    	eSearch.setText(where);
    	runAddressSearch();
    }
	
    
    // Any edit hides the shortcuts panel; the BACK key in onKeyDown brings it back.
    eSearch.addTextChangedListener(new TextWatcher() {

    	@Override
    	public void onTextChanged(CharSequence s, int start, int before,
    			int count) {

    	}

    	@Override
    	public void beforeTextChanged(CharSequence s, int start,
    			int count, int after) {

    	}

    	@Override
    	public void afterTextChanged(Editable s) {
    		// hide the shortcuts panel while typing
    		showSearchPanel(false);
    	}
    });
    
    // Every editor action starts a search, not only the search key; returning false leaves the
    // default handling of the action in place.
    eSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	runAddressSearch();
            return false;
        }
    });
	
    findViewById(R.id.buttonW3W).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			findW3W();
		}
	});
    
    
    
	if (Main.waypoints == null) { // no waypoints loaded
		finish();
	}
}


/**
 * Posting instead of calling means the status check and execute in mAddressSearch always run on
 * the main thread, in order with other posted work.
 */
void runAddressSearch() {
        mHandler.post(mAddressSearch);
}

final Runnable mAddressSearch = new Runnable() {
    @Override
    public void run() {
        // FINISHED deliberately falls through to PENDING, so a spent task is replaced and the new
        // one executes at once. While RUNNING the request is dropped, and because the task reads
        // the field text only when it starts, text typed meanwhile is searched only on the next
        // request.
        switch (mSearchProcess.getStatus()) {
        case FINISHED: mSearchProcess = new QueryMapQuest(); //previous run is done, start a new search process
        case PENDING: mSearchProcess.execute(); break; //we are waiting to begin.
        default: // RUNNING: still running
        }
    }
};

/**
 * Posted from the background task when the query or parsing throws.
 */
final Runnable mSearchError = new Runnable() {
    @Override
    public void run() {
    	Toast.makeText(getBaseContext(), "Error while searching", Toast.LENGTH_LONG).show();
    }
};

final Runnable mAddressError = new Runnable() {
    @Override
    public void run() {
        tvAddr.setText("Error resolving address");
    }
};

public void showSearchPanel(boolean visible) {
	findViewById(R.id.find_shortcuts_panel).setVisibility(visible ? View.VISIBLE : View.GONE);
}

public void showSearchPanel(View v) {
	
}


/**
 * Static list shown by the adapter, so results outlive this activity instance. Only the main
 * thread changes it: the search fills its own list and onPostExecute puts that in here.
 */
static ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
/**
 * With the shortcuts panel hidden, BACK restores it and empties the results but keeps this screen
 * open; with it shown, BACK gets default handling, which closes the activity. Other keys always
 * get default handling.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean ret = true;
	if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
		if (findViewById(R.id.find_shortcuts_panel).getVisibility() == View.GONE) {
			showSearchPanel(true);//enable search
			list.clear();
			mAdapter.notifyDataSetChanged(); //redisplay the empty list
		}
		else 
			ret = super.onKeyDown(keyCode, event);
	} else 
		ret = super.onKeyDown(keyCode, event);

	return ret;
}

@Override
public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
	
	// position indexes the shared static list, which changes only on the main thread together
	// with the adapter's notification, so it is the row drawn.
	HashMap<String, String> ret = list.get(position); 		
	Intent mIntent = new Intent();
    mIntent.putExtra("Lat", rLat); //from lat
    mIntent.putExtra("Lon", rLon); //from lon
    // Coordinates go out as strings, because each row stores every value as text.
    mIntent.putExtra("Lat2", ret.get("lat")); //to lat
    mIntent.putExtra("Lon2", ret.get("lng")); //to lon
    mIntent.putExtra("place", ret.get("reference")); //map element bounding box
    mIntent.putExtra("name", ret.get("line1")); //listbox line 1       
    mIntent.putExtra("description", ret.get("line2")); //listbox line 2
    mIntent.putExtra("types", ret.get("types")); //entity type
	mIntent.setClass(this, FragmentPlaces.class);
	startActivityForResult(mIntent, 0);
	
}

/**
 * Passes the field's current text as a CharSequence extra; the code that screen returns is handed
 * on by onActivityResult.
 */
public void findW3W() {
	Intent mIntent = new Intent();
	mIntent.putExtra("Lat", rLat);
	mIntent.putExtra("Lon", rLon);
	mIntent.putExtra("Query", eSearch.getText());
	mIntent.setClass(this, FindPanelW3W.class);
	startActivityForResult(mIntent, 0);
}


public void findOnlinePlaces(View v) {
	Utils.liteVersion(this);
}
public void FindTracks(View v) {
	Intent mIntent = new Intent();
	mIntent.putExtra("Lat", rLat);
	mIntent.putExtra("Lon", rLon);
	mIntent.setClass(this, Tracks.class);
	startActivityForResult(mIntent, 0);
}

protected void FindCaches() {
	// Opens the reference point in whatever app handles a VIEW intent for this web address.
	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.geocaching.com/seek/nearest.aspx?lat=" + rLat + "&lng=" + rLon + "&f=1")));	
}

protected void FindLocation() {
	
	Intent mIntent = new Intent();
	mIntent.putExtra("Lat", 777.0);
	mIntent.putExtra("Lon", 777.0);
	mIntent.setClass(this, Coordinates.class);
	startActivityForResult(mIntent, 0);
}

public void FindWaypoints(View v) {
	Intent mIntent = new Intent();
	mIntent.putExtra("Lat", rLat);
	mIntent.putExtra("Lon", rLon);
	mIntent.setClass(this, FragmentWaypoints.class);
	startActivityForResult(mIntent, 0);
}

/**
 * Hands the reference point, zoom and static address to SharePlace; nothing comes back from it.
 */
private void shareLocation() {
	Intent myIntent = new Intent(this, SharePlace.class);
	myIntent.putExtra("Lat", rLat);
	myIntent.putExtra("Lon", rLon);
	myIntent.putExtra("Zoom", zoom);
	myIntent.putExtra("Address", sAddress);
	startActivity(myIntent);	
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// The only menu item; the home button is handled in onOptionsItemSelected without a menu
	// entry.
	menu.add(0, R.id.cmd_share, 0, R.string.share_location);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()){
	case android.R.id.home:
		finish();
		break;	
	case R.id.cmd_share:
		shareLocation();		
		break;
	}	
	return super.onOptionsItemSelected(item);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent mIntent) {
	super.onActivityResult(requestCode, resultCode, mIntent);
	// A child that ends without result data leaves this screen open; any child that returns data
	// closes it below.
	if (mIntent != null){ 
		Bundle extras = mIntent.getExtras();
		// Every child started from here uses request code 0.
		switch(requestCode) {
		case 0:
			switch (resultCode) {
			// Example: with 3 waypoints loaded, the returned point becomes "Mark 3" and is saved
			// to file "File" (0 when missing). Its list index is added to the extras, and the code
			// becomes 5 so the caller can tell a new waypoint was made. Other codes, such as 7
			// from FindPanelW3W, pass through unchanged.
			case RESULT_OK:

				rLat = extras.getDouble("Lat");
				rLon = extras.getDouble("Lon");
				int iFile = extras.getInt("File");
				Waypoint wp = new Waypoint("Mark " + Main.waypoints.size()); 
				wp.setLatitude(rLat); 
				wp.setLongitude(rLon);
				wp.setAltitude(0);
				wp.setFile(iFile);
				wp.setDescription("Manual location");
				Main.waypoints.add(wp); 
				Main.SaveWaypoints(iFile);
				extras.putInt("id", Main.waypoints.indexOf(wp));
				resultCode = 5;
				break;
		}
		
		Intent oIntent = new Intent(); // fresh intent carrying only the returned extras
        oIntent.putExtras(extras);
        setResult(resultCode, oIntent);
        finish();
		}
	}

}

/**
 * Both selection callbacks start a search; mAddressSearch drops the request if one is still
 * running.
 */
@Override
public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	runAddressSearch();
}

@Override
public void onNothingSelected(AdapterView<?> arg0) {
	runAddressSearch();
}
/**
 * Collects rows in its own found list off the main thread. Only onPostExecute, on the main thread,
 * copies them into the shared list. Each instance runs once.
 */
private class QueryMapQuest extends AsyncTask<String, Integer, Boolean> {
    private final ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();

    @Override
    protected Boolean doInBackground(String... params) {
    	final String search = eSearch.getText().toString();
    	
    	// An empty query returns at once; onPostExecute then leaves the list as it is.
    	if (search.length() == 0) return false; // no need for nullstring searches 
    	Log.i("gq", "query mapq " + search);
        try {
        	// A failed query or one that finds nothing leaves no earlier results on screen.
        	String query = PreferenceManager.getDefaultSharedPreferences(FindPanel.this).getString("geocoder_server", "http://dev.virtualearth.net")
        			+ "/REST/v1/Locations?key=YOUR_BING_MAPS_KEY"
        			+ "&userLocation=" + Utils.getPlainDD(rLat) + "," + Utils.getPlainDD(rLon)
        			+ "&query=" + URLEncoder.encode(search, "UTF-8");

            // Network and JSON failures from here on are caught below and only reported with a
            // toast.
            String s = Utils.loadURL(query);
            JSONObject  o = new JSONObject(s);
            Log.i("gq", o.toString(2));

            JSONArray results = o.getJSONArray("resourceSets");
            // Only the first resource set is read. If there is none, getJSONObject(0) throws, the
            // catch below reports it, and the list is emptied.
            JSONArray places = results.getJSONObject(0).getJSONArray("resources");
            Log.i("places", places.toString(2));
            Log.i("--", "---------");
            
            for(int i=0;i<places.length();i++){
            	JSONObject resource = places.getJSONObject(i);
            	HashMap<String, String> element = new HashMap<String, String>();
                // coordinates are lat, lng
                JSONArray ll = resource.getJSONObject("point").getJSONArray("coordinates");
                Log.i("latlng", ll.toString(2));
                Log.i("--", "---------");
            	                        	
            	JSONObject address = resource.getJSONObject("address");
                Log.i("strt", address.toString(2));
                
        		String locality = address.optString("locality");
        		String countryRegion = address.optString("countryRegion");
        		String adminDistrict = address.optString("adminDistrict");
        		JSONArray bbox = resource.getJSONArray("bbox");

        		element.put("line1", resource.optString("name"));
        		// Example: locality "Springfield", adminDistrict "IL", countryRegion "USA" give
        		// "Springfield, IL, USA"; if any of the three is empty, formattedAddress is used
        		// instead.
        		element.put("line2", adminDistrict.length() > 0 && countryRegion.length() > 0 && locality.length() > 0 ? locality + ", " + adminDistrict + ", " + countryRegion: address.optString("formattedAddress"));
        		// String concatenation gives plain decimal text, such as 47.6 becoming "47.6",
        		// which onItemClick passes on unchanged.
        		element.put("lat", "" + ll.getDouble(0));
        		element.put("lng", "" + ll.getDouble(1));        		
        		// Strips the brackets, so a box [47.1,-122.3,47.9,-121.8] becomes
        		// "47.1,-122.3,47.9,-121.8".
        		element.put("reference", bbox.toString().replace("[", "").replace("]", ""));
        		element.put("types", resource.optString("entityType"));
        		found.add(element);
            }
        } catch (JSONException e) {
        	e.printStackTrace();
        	mHandler.post(mSearchError);
        } catch (Exception e) {
        	e.printStackTrace();
        	mHandler.post(mSearchError);
        }
        
        // True even after a caught exception, so rows parsed before the failure still replace the
        // list.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    	super.onPostExecute(result);

    	// Runs on the main thread, so the list changes together with the adapter's notification.
    	if (result) {
    		list.clear();
    		list.addAll(found);
    	}
    	// Also runs for an empty query, redrawing the list unchanged.
    	mAdapter.notifyDataSetChanged(); //show the final results on screen
    }

}//query mapquest content ends
	
}
