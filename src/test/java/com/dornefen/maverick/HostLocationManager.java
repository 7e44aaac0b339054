package com.dornefen.maverick;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's LocationManager as a device runs it for the app's targetSdkVersion 23: the GpsStatus
 * listener calls are accepted (Robolectric refuses them from API 31 on, whatever the target, so
 * Main.onPause threw). The host has no satellites, so the listener never hears anything.
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {
	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
