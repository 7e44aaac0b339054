package com.dornefen.maverick;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's LocationManager as a device runs it for this app (targetSdk 23): the platform blocks
 * the GpsStatus listener calls only for apps targeting past R, but Robolectric refuses them on every
 * API above 30, so Main.onPause threw. Registered in robolectric.properties.
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {
	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
