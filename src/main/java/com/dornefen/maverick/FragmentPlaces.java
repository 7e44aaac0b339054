/*
 * Detail screen for one place. It reads the place and the search origin from the intent extras,
 * fills the text views and shows the straight-line distance between the two points. When the map
 * button is pressed, it hands the place's position and bounding text back to the caller.
 */
package com.dornefen.maverick;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dornefen.maverick.util.Utils;

/**
 * Shows a place found by FindPanel: name, description, type, location and distance from the
 * search origin. "Show on map" returns code 8 with bbox, Lat and Lon for Main.
 */
public class FragmentPlaces extends Activity {
	private double lat, lon;
	private String bbox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so that the window is created with it.
		setTheme(Main.theme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_places);

		Bundle extras = getIntent().getExtras();
		// The origin arrives as doubles, while the place's own position arrives as text and is
		// parsed.
		double fromLat = extras.getDouble("Lat");
		double fromLon = extras.getDouble("Lon");
		lat = Double.parseDouble(extras.getString("Lat2"));
		lon = Double.parseDouble(extras.getString("Lon2"));
		bbox = extras.getString("place");

		((TextView) findViewById(R.id.TextViewPlaceName)).setText(extras.getString("name"));
		((TextView) findViewById(R.id.TextViewPlaceDesc)).setText(extras.getString("description"));
		((TextView) findViewById(R.id.TextViewPlaceType)).setText(extras.getString("types"));
		((TextView) findViewById(R.id.TextViewPlaceLoc)).setText(Utils.getNiceLocation(lat, lon, ", ", Main.unitLoc));

		float[] dist = new float[1];
		// distanceBetween writes the distance in metres into dist[0].
		Location.distanceBetween(fromLat, fromLon, lat, lon, dist);
		((TextView) findViewById(R.id.TextViewPlaceDist)).setText(Utils.metersToString(dist[0], Main.unitDistance));

		findViewById(R.id.ButtonPlaceShowMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.putExtra("bbox", bbox);
				mIntent.putExtra("Lat", lat);
				mIntent.putExtra("Lon", lon);
				setResult(8, mIntent);
				finish();
			}
		});
	}
}
