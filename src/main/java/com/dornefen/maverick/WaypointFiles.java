/*
 * Lets the user tick waypoint files in a multiple-choice list and stores the ticks when the screen
 * pauses. The list holds the current selection first, then the other .kml and .gpx files of the
 * folder sorted without case, then the footprints entry when a database exists. Leaving applies
 * only if a row was clicked, rebuilding Main.waypointFiles under the Main.waypoints lock before
 * reloading.
 */
package com.dornefen.maverick;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dornefen.maverick.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Chooses the active waypoint files: the .kml/.gpx files in <root>/Maverick/waypoints and the
 * footprints database. On leaving, the choice goes into Main.waypointFiles, is saved as
 * "WPFiles" and the waypoints are reloaded (which also sets the read-only flags).
 */
public class WaypointFiles extends Activity {
	private static final String FOOTPRINTS = "Database.footprints";
	private ArrayList<String> files = new ArrayList<String>();
	private ListView lv;
	private boolean changed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Main.theme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waypoint_files);
		((TextView) findViewById(R.id.TextViewWPFPath)).setText(Utils.getNiceRoot(Main.root) + "/Maverick/waypoints");

		// selected files first, in their order, then the other files of the folder
		files.addAll(Main.waypointFiles);
		String[] names = new File(Main.root, "Maverick/waypoints").list();
		if (names != null) {
			Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
			for (String s : names) {
				String ls = s.toLowerCase();
				// The extension check ignores case, but duplicates are skipped by exact name, so a
				// selected file is not listed twice.
				if ((ls.endsWith(".kml") || ls.endsWith(".gpx")) && !files.contains(s))
					files.add(s);
			}
		}
		// Either database location is enough to offer the footprints entry.
		if ((new File(Main.root, ".footprints/footprints.db").exists()
				|| new File(Main.root, ".data/footprints/footprints.db").exists()) && !files.contains(FOOTPRINTS))
			files.add(FOOTPRINTS);

		lv = (ListView) findViewById(R.id.listWPFiles);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, files));
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Valid because rows 0..size-1 are the selected files, in the same order.
		for (int i = 0; i < Main.waypointFiles.size(); i++)
			lv.setItemChecked(i, true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Any click counts as a change, even one that ticks a row back, so the reload can
				// run with an unchanged selection.
				changed = true;
			}
		});

		findViewById(R.id.ButtonWPFDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause also runs when the app goes to the background, so the choice is applied then
		// too. apply clears changed so it is not applied twice.
		if (changed)
			apply();
	}

	private void apply() {
		changed = false;
		String sFiles = "";
		// The waypoints lock keeps the list from being seen half-rebuilt during the reload.
		synchronized (Main.waypoints) {
			Main.waypointFiles.clear();
			for (int i = 0; i < files.size(); i++)
				if (lv.isItemChecked(i)) {
					// The size is read before the add, so the first name gets no slash: a.kml and
					// b.gpx give "a.kml/b.gpx".
					sFiles = (Main.waypointFiles.size() > 0 ? sFiles + "/" : "") + files.get(i);
					Main.waypointFiles.add(files.get(i));
				}
			Main.LoadWaypoints();
		}
		SharedPreferences.Editor editor = getSharedPreferences("PrefsFile", MODE_PRIVATE).edit();
		editor.putString("WPFiles", sFiles);
		// commit writes synchronously before onPause returns.
		editor.commit();
	}
}
