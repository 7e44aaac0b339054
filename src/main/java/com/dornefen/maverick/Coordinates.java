/*
 * An activity for viewing and editing one waypoint's position in several notations. It takes Lat,
 * Lon and Alt extras, keeps the position in rLat, rLon and rAlt, and returns it through Save.
 * showCoordinates formats the stored position into the text fields for the current tab. The text
 * watchers and hemisphere radio buttons call setCoordinates, which parses the fields back into the
 * stored values. While showCoordinates writes fields it raises textChanging, so none of those
 * listeners parse half-written text. Save packs the values, plus the chosen waypoint file for a
 * new waypoint, into a result with code 12 and finishes.
 */
package com.dornefen.maverick;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dornefen.maverick.util.Utils;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;
import uk.me.jstott.jcoord.UTMRef;

public class Coordinates extends TabActivity {
	/**
	 * Stored position in degrees, and the altitude. The fields are rebuilt from these on every tab
	 * switch. setCoordinates overwrites them only when parsing succeeds.
	 */
	protected double rLat;
	protected double rLon;
	private int rAlt;

	private TabHost mTabHost;
	private Spinner spWPF;

	private EditText eLat, eLon, eX, eY, eZ, eAlt;
	private RadioButton rbE, rbN, rbS, rbW, rbUtmN, rbUtmS;
	private LinearLayout llWPF;
	/**
	 * True while fields are being filled by code rather than typed. Watchers and radio listeners
	 * skip parsing while it is set, so a reformatted field is not parsed back mid-write.
	 */
	protected boolean textChanging = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coordinates);

		eLat = (EditText) findViewById(R.id.EditTextLat);
		eLon = (EditText) findViewById(R.id.EditTextLon);

		eX = (EditText) findViewById(R.id.EditTextX);
		eY = (EditText) findViewById(R.id.EditTextY);
		eZ = (EditText) findViewById(R.id.EditTextZone);
        eAlt = (EditText) findViewById(R.id.EditTextAlt);

		rbE = (RadioButton) findViewById(R.id.RadioButtonE);
		rbN = (RadioButton) findViewById(R.id.RadioButtonN);
		rbS = (RadioButton) findViewById(R.id.RadioButtonS);
		rbW = (RadioButton) findViewById(R.id.RadioButtonW);

		rbUtmN = (RadioButton) findViewById(R.id.RadioButtonUtmN);
		rbUtmS = (RadioButton) findViewById(R.id.RadioButtonUtmS);

		llWPF = (LinearLayout) findViewById(R.id.LinearLayoutWPF);
		spWPF = (Spinner) findViewById(R.id.SpinnerWPF);

		Bundle extras = getIntent().getExtras();
		rLat = extras.getDouble("Lat");
		rLon = extras.getDouble("Lon");
        rAlt = extras.getInt("Alt");

		// 777 marks a new waypoint without coordinates
		if (rLat == 777)
		{
			// A negative index means no writable waypoint file is available, so the activity
			// closes at once. Otherwise the index preselects that file in the spinner shown below.
			int p = Main.getCurrentWaypointsFile();
			if (p == -1)
			{
				Toast.makeText(this.getBaseContext(), "Select at least one writable file with waypoints", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			llWPF.setVisibility(View.VISIBLE);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					Main.waypointFiles);
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spWPF.setAdapter(arrayAdapter);
			spWPF.setSelection(p);
		}

		// Tabs 0 to 2 share the latitude/longitude layout, and tabs 3 and 4 share the X/Y/zone
		// layout. setCoordinates and showCoordinates switch on these tab positions, so the order
		// of addTab calls must stay in step with them.
		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec("tab_test1").setIndicator(getString(R.string.dd)).setContent(R.id.tab1));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test2").setIndicator(getString(R.string.ddm)).setContent(R.id.tab1));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test3").setIndicator(getString(R.string.ddms)).setContent(R.id.tab1));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test4").setIndicator(getString(R.string.utm)).setContent(R.id.tab4));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test5").setIndicator(getString(R.string.uk_os)).setContent(R.id.tab4));
		// Tab 1 is the default, kept when unitLoc is 3 to 5. Unit 0 maps to tab 1, unit 1 to tab 2
		// and unit 2 to tab 0. No change listener is registered yet, so showCoordinates is called
		// explicitly further down.
		mTabHost.setCurrentTab(1);
		switch (Main.unitLoc) {
		case 0:
			mTabHost.setCurrentTab(1);
			break;
		case 1:
			mTabHost.setCurrentTab(2);
			break;
		case 2:
			mTabHost.setCurrentTab(0);
			break;
		case 3:
		    Utils.liteVersion(this);
			break;
		case 4:
		case 5:
		    Utils.liteVersion(this);
			break;
		} 
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Choosing either grid tab jumps back to tab 0 and shows the lite-version notice.
				// The jump fires this listener again with the first tab id, which redraws the
				// fields.
				if (tabId.equals("tab_test4") || tabId.equals("tab_test5"))
				{
					mTabHost.setCurrentTab(0);
					Utils.liteVersion(Coordinates.this);
				}
				else
				{
					showCoordinates();
				}
			}
		});
		showCoordinates();

		// Each hemisphere button rewrites the letter in its text field, for example "12°30' W"
		// becomes "12°30' E", or appends " E" when no letter is present. That setText also runs
		// the watcher. When textChanging is set by showCoordinates, neither path parses.
		rbE.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					String s = eLon.getText().toString();
					if (s.contains("W"))
						eLon.setText(s.replace("W", "E"));
					else if (!s.contains("E"))
						eLon.setText(s + " E");
					if (!textChanging) {
						setCoordinates();
					}
				}
			}
		});
		rbW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					String s = eLon.getText().toString();
					if (s.contains("E"))
						eLon.setText(s.replace("E", "W"));
					else if (!s.contains("W"))
						eLon.setText(s + " W");
					if (!textChanging) {
						setCoordinates();
					}
				}
			}
		});
		rbN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					String s = eLat.getText().toString();
					if (s.contains("S"))
						eLat.setText(s.replace("S", "N"));
					else if (!s.contains("N"))
						eLat.setText(s + " N");
					if (!textChanging) {
						setCoordinates();
					}
				}
			}
		});
		rbS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					String s = eLat.getText().toString();
					if (s.contains("N"))
						eLat.setText(s.replace("N", "S"));
					else if (!s.contains("S"))
						eLat.setText(s + " S");
					if (!textChanging) {
						setCoordinates();
					}
				}
			}
		});
		eAlt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            // Returning false lets the default editor action run after saving.
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                Save();
                return false;
            }
        });

		eLat.addTextChangedListener(watcher);
		eLon.addTextChangedListener(watcher);
		eX.addTextChangedListener(watcherS);
		eY.addTextChangedListener(watcherS);
		eZ.addTextChangedListener(watcherZ);

		Button bCancel = (Button) findViewById(R.id.ButtonCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		Button bSave = (Button) findViewById(R.id.ButtonSave);
		bSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Save();
			}
		});

	}

	// Turns a trailing space or colon into the next missing degree/minute/second mark
	TextWatcher watcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			if (!textChanging) {
				boolean hasDeg = (s.toString().contains("°"));
				boolean hasMin = (s.toString().contains("'"));
				boolean hasSec = (s.toString().contains("\""));
				// p is the index of the last mark already typed, or 0 if there is none. A trailing
				// separator is converted only when at least two characters follow p. For example,
				// "48 " (l=3, p=0) becomes "48°", and "48°30:" (l=6, p=2) becomes "48°30'". A
				// space typed straight after "48°" (l=4, 3>3 fails) is left as it is, and so is "4
				// ".
				int p = 0;
				if (hasSec)
					p = s.toString().indexOf("\"");
				else if (hasMin)
					p = s.toString().indexOf("'");
				else if (hasDeg)
					p = s.toString().indexOf("°");
				int l = s.length();
				if (l != 0) {
					if ((s.charAt(l - 1) == ' ' || s.charAt(l - 1) == ':')
							&& (l - 1 > p + 1)) {
						if (!hasDeg)
							s.replace(l - 1, l, "°");
						else if (!hasMin)
							s.replace(l - 1, l, "'");
						else if (!hasSec)
							s.replace(l - 1, l, "\"");
					}
					setCoordinates();
				}
			}
		}
	};

	TextWatcher watcherS = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Editing easting or northing on the OS tab empties the grid-reference field. textChanging
		// is raised so that watcherZ does not clear X and Y in turn.
		public void afterTextChanged(Editable s) {
			if (!textChanging) {
				if (s.toString().length() > 0)
					setCoordinates();
				switch (mTabHost.getCurrentTab()) {
				case 4:
					textChanging = true;
					eZ.setText("");
					textChanging = false;
					break;
				}
			}
		}
	};
	TextWatcher watcherZ = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Typing a grid reference on the OS tab clears the numeric easting and northing, so the
		// reference is the only input setCoordinates uses there.
		public void afterTextChanged(Editable s) {
			if (!textChanging) {
				if (s.toString().length() > 0)
					setCoordinates();
				switch (mTabHost.getCurrentTab()) {
				case 4:
					textChanging = true;
					eX.setText("");
					eY.setText("");
					textChanging = false;
					break;
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.coordinates, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.cmd_copy:
			copy();
			break;
		case R.id.cmd_paste:
			paste();
			break;
		case R.id.cmd_delete:
			clear();
			break;

		}
		// The superclass is still consulted after a handled item, so its result is what the menu
		// sees.
		return super.onOptionsItemSelected(item);
	}

	private void clear() {
		eLat.setText("");
		eLon.setText("");
		eX.setText("");
		eY.setText("");
		eZ.setText("");
	}

	void paste() {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		try {
			// Splits the clipboard text into latitude and longitude. The split is tried in this
			// order: at a comma, then at a tab, then by hemisphere letters, then at a space near
			// the middle. Any exception leaves the fields untouched.
			String s = clipboard.getText().toString().trim();
			int p = s.indexOf(",");
			if (p == -1)
				p = s.indexOf("\t");
			if (p == -1) {
				// A letter inside the text, not among its last two characters, marks the split. E
				// or W is treated as a prefix of the longitude, so the split falls on the
				// character before it. N or S is treated as a suffix of the latitude, so the split
				// falls just after it. For example, "48.5 N 16.2 E": E sits at index 12 of 13,
				// which fails the test. N at index 5 gives p=6, so the parts are "48.5 N" and
				// "16.2 E".
				if (s.indexOf("E") != -1 && s.indexOf("E") < s.length() - 2)
					p = s.indexOf("E") - 1;
				else if (s.indexOf("W") != -1
						&& s.indexOf("W") < s.length() - 2)
					p = s.indexOf("W") - 1;
				else if (s.indexOf("N") != -1
						&& s.indexOf("N") < s.length() - 2)
					p = s.indexOf("N") + 1;
				else if (s.indexOf("S") != -1
						&& s.indexOf("S") < s.length() - 2)
					p = s.indexOf("S") + 1;
				else if (Math.abs(s.lastIndexOf(" ") - s.length() / 2) < 3)
					p = s.lastIndexOf(" ");
			}
			if (p != -1) {
				eLat.setText(s.substring(0, p).trim());
				eLon.setText(s.substring(p + 1, s.length()).trim());
				setCoordinates();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void copy() {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		String s = eLat.getText().toString() + ", "
				+ eLon.getText().toString();
		// With both fields empty the trimmed text is just ",", so nothing is copied. The length
		// test demands more than three characters.
		if (s.trim().length() > 3) {
			clipboard.setText(s);
			Toast.makeText(this.getBaseContext(),
					"Copied to clipboard: \n" + s, Toast.LENGTH_SHORT).show();
		}
	}

	protected void Save() {
		Bundle bundle = new Bundle();
		bundle.putDouble("Lat", rLat);
		bundle.putDouble("Lon", rLon);
		int a = 0;
		try {
		    // An empty or non-numeric altitude is returned as 0.
		    a = Integer.parseInt(eAlt.getText().toString());
		} catch (NumberFormatException e) {}
		bundle.putInt("Alt", a);
		// The picker is visible only for a new waypoint, so File is sent only then.
		if (llWPF.getVisibility() == View.VISIBLE) {
			bundle.putInt("File", spWPF.getSelectedItemPosition());
		}
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(12, mIntent);
		finish();
	}

	/**
	 * Parses the fields of the current tab into rLat, rLon and rAlt. Any exception aborts
	 * silently, and values assigned before the failure stay updated. For example, a valid latitude
	 * with an unparsable longitude still updates rLat.
	 */
	protected void setCoordinates() {
		try {
			switch (mTabHost.getCurrentTab()) {
			case 0:
			case 1:
			case 2:
				rLat = Utils.String2Degrees(eLat.getText().toString());
				rLon = Utils.String2Degrees(eLon.getText().toString());
				rAlt = Integer.parseInt(eAlt.getText().toString());
				break;
			case 3:
				double east = Double.parseDouble(eX.getText().toString());
				double north = Double.parseDouble(eY.getText().toString());
				// The zone text is expected to hold a two-digit longitude zone in characters 0 and
				// 1 and the latitude band at index 3, as in "33 U".
				char c = eZ.getText().toString().charAt(3);
				int zone = Integer.parseInt(eZ.getText().toString()
						.substring(0, 2));
				UTMRef utm = new UTMRef(east, north, c, zone);
				LatLng l = utm.toLatLng();
				rLat = l.getLat();
				rLon = l.getLng();
				break;
			case 4:
				// A non-empty grid reference takes precedence over the easting and northing
				// fields. The result is converted to WGS84 in place before it is read.
				if (eZ.getText().toString().length() > 0) {
					OSRef os = new OSRef(eZ.getText().toString());
					LatLng ll = os.toLatLng();
					ll.toWGS84();
					rLat = ll.getLat();
					rLon = ll.getLng();
				} else {
					double easting = Double.parseDouble(eX.getText().toString());
					double northing = Double.parseDouble(eY.getText()
							.toString());
					OSRef os = new OSRef(easting, northing);
					LatLng ll = os.toLatLng();
					ll.toWGS84();
					rLat = ll.getLat();
					rLon = ll.getLng();
				}
				break;
			}
		} catch (Exception e) {
			return;
		}
	}

	private void showCoordinates() {
		textChanging = true;
		// For a new waypoint (Lat 777), all fields are cleared and altitude is left as it is.
		if (rLat == 777) {
			eLat.setText("");
			eLon.setText("");
			eX.setText("");
			eY.setText("");
			eZ.setText("");
		}
		else
		{
			eAlt.setText(""+rAlt);
		
			switch (mTabHost.getCurrentTab()) {
			// Tabs 0, 1 and 2 pass format modes 2, 0 and 1 to the Utils formatters.
			case 0:
				eLat.setText(Utils.getNiceLatitude(rLat, 2));
				eLon.setText(Utils.getNiceLongtitude(rLon, 2));
				break;
			case 1:
				eLat.setText(Utils.getNiceLatitude(rLat, 0));
				eLon.setText(Utils.getNiceLongtitude(rLon, 0));
				break;
			case 2:
				eLat.setText(Utils.getNiceLatitude(rLat, 1));
				eLon.setText(Utils.getNiceLongtitude(rLon, 1));
				break;
			case 3:
				LatLng ll = new LatLng(rLat, rLon);
				UTMRef utm = ll.toUTMRef();
				eX.setText(Main.df2.format(utm.getEasting()));
				eY.setText(Main.df2.format(utm.getNorthing()));
				// Written as longitude zone, a space, then latitude band. This is the layout
				// setCoordinates reads back.
				eZ.setText(utm.getLngZone() + " " + utm.getLatZone());
				break;
			case 4:
				LatLng llUKOS = new LatLng(rLat, rLon);
				// The position is converted to the OSGB36 datum in place before computing the grid
				// reference, which is the reverse of the WGS84 step in setCoordinates.
				llUKOS.toOSGB36();
				OSRef os = llUKOS.toOSRef();
				eX.setText(Main.df2.format(os.getEasting()));
				eY.setText(Main.df2.format(os.getNorthing()));
				eZ.setText(os.toSixFigureString());
				break;
			}
		}
		switch (mTabHost.getCurrentTab()) {
		case 0:
		case 1:
		case 2:
			// Zero counts as north and east. The checked listeners rewrite the hemisphere letters
			// while textChanging is still set, so no parsing happens.
			if (rLat >= 0)
				rbN.setChecked(true);
			if (rLat < 0)
				rbS.setChecked(true);
			if (rLon >= 0)
				rbE.setChecked(true);
			if (rLon < 0)
				rbW.setChecked(true);
			break;
		case 3: rbUtmN.setVisibility(View.INVISIBLE); rbUtmS.setVisibility(View.INVISIBLE); break;
		case 4: rbUtmN.setVisibility(View.INVISIBLE); rbUtmS.setVisibility(View.INVISIBLE); break;
		}
		// Cleared only after every field and radio button is set, so user edits from here on are
		// parsed again.
		textChanging = false;

	}
}
