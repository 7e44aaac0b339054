/*
 * Presents a location (latitude, longitude, optional name, address, zoom and map type from the
 * intent extras) on a map and lets the user choose which parts to share. Five checkboxes pick
 * coordinates, street address, Google Maps link, map image and a w3w three-word address, and their
 * states are kept in the "PrefsFile" preferences between visits. When no address is passed, a
 * background thread reverse-geocodes one and posts it to the UI thread through mHandler and
 * mAddress. The w3w SDK is loaded once into Globals and reused. The share button assembles a
 * plain-text ACTION_SEND intent, adding a PNG snapshot of the map when that box is checked.
 */
package com.dornefen.maverick;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dornefen.maverick.model.MapSource;
import com.dornefen.maverick.util.Utils;
import com.elnevia.apiinstance.W3wPosition;
import com.elnevia.common.LatLng;
import com.elnevia.sdk.android.W3wAndroidSDK;
import com.elnevia.sdk.android.W3wAndroidSDKFactory;
import com.elnevia.sdk.android.W3wLoadedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SharePlace extends Activity {
	private double rLat,rLon;
	private CheckBox cbLoc,cbAddr,cbLink,cbMap,cbW3W; 
	private String sAddress = "",sName;
	private int zoom;
	private OpenStreetMapView mapView;
	protected Address placeAddress;
	/**
	 * Runs on the UI thread after the geocoder thread finishes. It joins the address lines with
	 * newlines, so lines "1 Main St" and "Town" become "1 Main St\nTown". A null result clears
	 * sAddress and leaves the "Resolving..." label in place.
	 */
	final Runnable mAddress = new Runnable() {
	    public void run() {
	    sAddress = "";
	    if (placeAddress != null) { 
	    	for(int i=0; i<=placeAddress.getMaxAddressLineIndex(); i++) sAddress = sAddress + (sAddress.equals("") ? "" :  "\n") + placeAddress.getAddressLine(i);
	    	cbAddr.setText(sAddress);
	       	}
	    }  
	 };
	 /**
	  * Created during construction on the main thread, so the runnables posted to it from the
	  * geocoder thread run where views may be touched.
	  */
	 final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        setContentView(R.layout.share_place);
        
    	cbLoc = (CheckBox)findViewById(R.id.cbShareLoc);
    	cbAddr = (CheckBox)findViewById(R.id.cbShareAddr);
    	cbLink = (CheckBox)findViewById(R.id.cbShareLink);
    	cbMap = (CheckBox)findViewById(R.id.cbShareMap);
    	cbW3W = (CheckBox)findViewById(R.id.cbShareW3W);
    	// The defaults turn on coordinates, link and w3w, and turn off address and map. Any
    	// exception leaves the boxes as the layout set them.
    	try {
    		SharedPreferences settings = getSharedPreferences("PrefsFile", MODE_PRIVATE);
    		cbLoc.setChecked(settings.getBoolean("ShareCoordinates", true));
    		cbAddr.setChecked(settings.getBoolean("ShareAddress", false));
    		cbLink.setChecked(settings.getBoolean("ShareLink", true));
    		cbMap.setChecked(settings.getBoolean("ShareMap", false));
    		cbW3W.setChecked(settings.getBoolean("ShareW3W", true));
    	} catch (Exception e) {}

        Bundle mBundle = getIntent().getExtras();
	    if (mBundle != null) {
	    	rLat = mBundle.getDouble("Lat"); 
	    	rLon = mBundle.getDouble("Lon");
	    	sAddress = mBundle.getString("Address");
        	sName = mBundle.getString("Name");
   	    	zoom = mBundle.getInt("Zoom", 14);
   	    	// Callers that pass no map type get the map last shown in Main.
   	    	String rend = mBundle.getString("MapType", getSharedPreferences("PrefsFile", MODE_PRIVATE).getString("MapSource", "Mapnik"));
  		 	mapView = new OpenStreetMapView(this, new MapSource(this, rend));
   		 	mapView.setCurrentLocation(rLat, rLon, true);
    	    mapView.setZoomLevel(zoom);
   		 	RelativeLayout mapHolder = (RelativeLayout) findViewById(R.id.MapHolder);
    	    mapHolder.addView(mapView);      

        	cbLoc.setText(Utils.getNiceLocation(rLat, rLon, ", ", Main.unitLoc));
        	// A non-empty address from the caller skips the geocoder lookup entirely.
        	if (sAddress != null && !sAddress.equals(""))  {
        		cbAddr.setText(sAddress);
        	} else {
        		showAddress();    		
        	}
    		// The first time, the SDK loads asynchronously and the box is filled in the loaded
    		// callback; later visits reverse-geocode straight away.
    		if (Globals.w3wSDK == null) {
    			initSdk("en");
    		} else showW3W();
	    }
	     //Button actions
	     findViewById(R.id.ButtonShare).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	                shareLocation();
	            }
	        });
	     findViewById(R.id.ButtonZoomIn2).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	mapView.zoomIn();
	            }
	        });
	     findViewById(R.id.ButtonZoomOut2).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	mapView.zoomOut();
	            }
	        });
	}
 	/**
 	 * Stores the checkbox states under the same keys onCreate reads, so the next share screen
 	 * opens with the user's last choice.
 	 */
 	protected void onPause() {
		super.onPause();

		// Save settings
		SharedPreferences settings; 
		SharedPreferences.Editor editor;
		settings = getSharedPreferences("PrefsFile", MODE_PRIVATE);
		editor = settings.edit();
		editor.putBoolean("ShareAddress", cbAddr.isChecked());
		editor.putBoolean("ShareCoordinates", cbLoc.isChecked());
		editor.putBoolean("ShareLink", cbLink.isChecked());
		editor.putBoolean("ShareMap", cbMap.isChecked());
		editor.putBoolean("ShareW3W", cbW3W.isChecked());
		editor.commit();
    }

 	private void initSdk(String language) {
 		new W3wAndroidSDKFactory(getApplicationContext(), language, new W3wLoadedListener() {

 			@Override
 			public void loaded(W3wAndroidSDK w3wAndroidSDK) {
 				Globals.w3wSDK = w3wAndroidSDK;
 				showW3W();
 			}

 			@Override
 			public void fail(Exception e) {
 				Toast.makeText(SharePlace.this, "w3w_init_error", Toast.LENGTH_SHORT).show();
 				e.printStackTrace();
 			}
 		}).init();
 	}

 	private void showW3W() {
 		// A null position leaves the checkbox with its layout text and shows a toast.
 		W3wPosition position = Globals.w3wSDK.reverseGeocode(new LatLng(rLat, rLon));
		if (position == null) {
			Toast.makeText(this, "No result found for", Toast.LENGTH_LONG).show();
		} else 	cbW3W.setText(position.threeWordAddr);
 	}

 	public void gotoW3W(View v) {
 		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://w3w.co/" + cbW3W.getText())));
 	}

 // --------------------------------------------
 //
 // Stuff related to sharing location
 //
 // --------------------------------------------
/**
 * Method to construct message and share
 */
 	protected void shareLocation() {	
 		String header;
 		// The header becomes both the intent subject and the first line of the message.
 		if (sName != null) header = sName;
 		else 
 			header = "My location";
    
 		StringBuilder sb = new StringBuilder("");
 		// The parts follow a fixed order: address, coordinates, w3w link, Maps link, each on its
 		// own line. With no name and only coordinates checked, the text is "My location:\n"
 		// followed by the coordinate text and a newline.
 		sb.append(header).append(":\n");
 		if (cbAddr.isChecked()) sb.append(cbAddr.getText()).append("\n");
 		if (cbLoc.isChecked()) sb.append(cbLoc.getText()).append("\n");
 		if (cbW3W.isChecked()) sb.append("http://w3w.co/" + cbW3W.getText()).append("\n");
 		if (cbLink.isChecked()) sb.append("http://maps.google.com/maps?q=" + Utils.getPlainDD(rLat) + "," + Utils.getPlainDD(rLon)).append("\n");

 		Intent sendIntent = new Intent(Intent.ACTION_SEND);
 		sendIntent.setType("text/plain");
 		sendIntent.putExtra(Intent.EXTRA_SUBJECT, header);
 		sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
 		// The same text goes into the sms_body extra, a key some SMS apps read instead of
 		// EXTRA_TEXT.
 		sendIntent.putExtra("sms_body", sb.toString()); 
 		if (cbMap.isChecked()) {
 			FileOutputStream out;
 			try {
 				// The same file is overwritten on every share. If the Maverick directory under
 				// Main.root is missing, FileOutputStream throws, the IOException is caught, and
 				// the text is shared without an image.
 				File file = new File(Main.root+"/Maverick", "map.png");
 				out = new FileOutputStream(file);
 				// The snapshot is taken while the drawing cache is on, and the cache is switched
 				// off again right after the bitmap is created.
 				mapView.setDrawingCacheEnabled(true);
 				Bitmap screenshot = Bitmap.createBitmap(mapView.getDrawingCache());
 				mapView.setDrawingCacheEnabled(false);
 				screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
 				out.close();
 				sendIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
 				// The MIME type changes to image/png only once the file has been written and
 				// attached.
 				sendIntent.setType("image/png");
 			} catch (IOException e) {
 				e.printStackTrace();
 			}
 		}
 		startActivity(Intent.createChooser(sendIntent, "Share location"));    
 	}
 	
 	private void showAddress() {
 		// Geocoder lookups can block on the network, so they run off the UI thread. An IOException
 		// skips the post and leaves the "Resolving..." text showing.
 		Thread t = new Thread() {
 			@Override 
 			public void run() {
 				try {
 					Geocoder gc = new Geocoder(SharePlace.this, Locale.getDefault());
 					List<Address> addresses = gc.getFromLocation(rLat, rLon, 1);
 					if (addresses.size() > 0) { 
 						placeAddress = addresses.get(0);
 					} else {
 						placeAddress = null;
 					}
 					mHandler.post(mAddress);
 				}
 				catch (IOException e) {}
 			} };
 			// The placeholder is set before the thread starts, so it cannot overwrite an address
 			// that resolves quickly.
 			cbAddr.setText("Resolving...");
 			t.start();
 	}

}
