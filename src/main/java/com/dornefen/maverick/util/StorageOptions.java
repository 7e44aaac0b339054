/*
 * Collects candidate storage roots into the static paths array, keeping only existing directories
 * and removing duplicates by absolute path. Sources run from the primary external storage, to the
 * mount points behind each app files folder, to the system's storage volumes from Android 11, and
 * finally /proc/mounts.
 */
package com.dornefen.maverick.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Finds the mount points of the device's storage volumes (primary first, then removable ones).
 */
public class StorageOptions {
	public static String[] paths = new String[0];
	/**
	 * Always equal to paths.length after a run.
	 */
	public static int count = 0;

	public static void determineStorageOptions(Context ctx) {
		ArrayList<String> list = new ArrayList<String>();
		add(list, Environment.getExternalStorageDirectory());

		// app folders on each volume: <mount point>/Android/data/<package>/files
		File[] dirs = ctx.getExternalFilesDirs(null);
		if (dirs != null)
			for (File d : dirs) {
				// Entries are null for volumes that are not currently available.
				if (d == null)
					continue;
				String s = d.getAbsolutePath();
				int i = s.indexOf("/Android/data/");
				// Cuts the path at "/Android/data/", so "/storage/sdcard1/Android/data/pkg/files"
				// gives "/storage/sdcard1".
				if (i > 0)
					add(list, new File(s.substring(0, i)));
			}

		// StorageVolume.getDirectory exists only from API 30.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
			if (sm != null)
				for (StorageVolume v : sm.getStorageVolumes())
					add(list, v.getDirectory());
		}

		// older devices list removable cards only in /proc/mounts
		try {
			BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = in.readLine()) != null) {
				// Fields are device, mount point, filesystem type and options; lines with fewer
				// than three fields are skipped.
				String[] f = line.split(" ");
				if (f.length < 3)
					continue;
				String type = f[2];
				if ((f[1].startsWith("/mnt/") || f[1].startsWith("/storage/"))
						&& (type.equals("vfat") || type.equals("exfat") || type.equals("sdcardfs") || type.equals("fuseblk"))
						&& !f[1].contains("asec") && !f[1].contains("obb") && !f[1].contains("secure"))
					add(list, new File(f[1]));
			}
			in.close();
		} catch (Exception e) {
		}

		// paths is replaced only after the whole list is built, and any read error keeps what was
		// found so far.
		paths = list.toArray(new String[list.size()]);
		count = paths.length;
	}

	private static void add(ArrayList<String> list, File dir) {
		if (dir == null || !dir.isDirectory())
			return;
		String s = dir.getAbsolutePath();
		if (!list.contains(s))
			list.add(s);
	}
}
