/*
 * Shows the settings screen from an XML resource, links three entries to outside pages, and
 * manages a marker file that points app storage at another volume. The marker is an empty file in
 * the redirect folder whose name is to plus the target path, with slashes turned into dots.
 * onCreate reads an existing marker back into the checkbox, or else offers the first storage path
 * that is neither the default card nor the primary external directory. onPreferenceClick creates
 * or deletes the marker to match the checkbox, and the change applies only after a restart.
 */
package com.dornefen.maverick;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.dornefen.maverick.util.StorageOptions;

import java.io.File;
import java.io.IOException;

public class PreferencesFromXml extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		PreferenceScreen mAbout = (PreferenceScreen) getPreferenceScreen().findPreference("pref_about");
		Preference mPro = getPreferenceScreen().findPreference("pref_pro");
        mAbout.setTitle("Maverick Lite " + Main.appVer);
		// Returning false leaves the default click handling in place after the page opens.
		mAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example/")));
				return false;
			}
		});
		mPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dornefen.maverick.lite")));
				return false;
			}
		});
		Preference mFollow = getPreferenceScreen().findPreference("pref_follow");
		mFollow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+AppMakerPage")));
				return false;
			}
		});

		CheckBoxPreference prefExtSD = (CheckBoxPreference) getPreferenceScreen().findPreference("external_sd");
		// Starts unchecked; only a marker file checks it.
		prefExtSD.setChecked(false);
		boolean found = false;
		File root = Environment.getExternalStorageDirectory();
		File d = new File(root, "Maverick/redirect");
		if (d.isDirectory()) {
			for (String l: d.list()) {
				// Example: the marker to.mnt.extSdCard loses its first two characters, leaving
				// .mnt.extSdCard, and the dots become slashes, giving /mnt/extSdCard. Only the
				// first marker found is used.
				if (l.startsWith("to.")) {
					l = l.substring(2).replace(".", "/");
					prefExtSD.setSummary(l);
					prefExtSD.setChecked(true);
					prefExtSD.setEnabled(true);
					found = true;
					break;
				}
			}
		}
		if (!found) {
			StorageOptions.determineStorageOptions(this);
			// With only one volume, the checkbox keeps its resource defaults; a second path found
			// here is offered unchecked.
			if (StorageOptions.count > 1) {
				for (String path: StorageOptions.paths) {
					if (!path.equalsIgnoreCase("/mnt/sdcard") && !path.equalsIgnoreCase(root.toString())) {
						prefExtSD.setSummary(path);
						prefExtSD.setEnabled(true);
						break;
					}
				}
			}
		}
		prefExtSD.setOnPreferenceClickListener(this);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("external_sd")) {
			// The reverse of the reading in onCreate: /mnt/extSdCard becomes .mnt.extSdCard, and
			// the file becomes to.mnt.extSdCard.
			String folder = preference.getSummary().toString().replaceAll("/", ".");
			File d = new File(Environment.getExternalStorageDirectory(), "Maverick/redirect/");
			if (!d.exists()) {
				d.mkdirs();
			}
			File f = new File(d, "to" + folder);
			// isChecked already holds the state after this click, so checking creates the marker.
			if (((CheckBoxPreference) preference).isChecked()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Unchecking deletes the marker, so onCreate will no longer find it.
				f.delete();
			}
			Toast.makeText(getBaseContext(), "Please restart Maverick to apply this setting", Toast.LENGTH_LONG).show();
		}
		return false;
	}
}
