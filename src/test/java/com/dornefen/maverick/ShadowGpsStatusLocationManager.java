/*
 * Replaces the platform LocationManager in tests so GpsStatus listeners can be registered and fed.
 * Listeners go into a set, and simulateGpsStatus and simulateGpsFirstFix store the new state
 * before notifying them, so a listener that calls getGpsStatus sees it. GPS updates are refused
 * without the fine location permission, and other providers pass straight through.
 */
package com.dornefen.maverick;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The location manager as a device gives it to an app targeting SDK 23: GpsStatus listeners are
 * kept (Robolectric refuses them above API 30) and hear the satellite status the host simulates,
 * and GPS updates need the fine location permission, as on a device.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	/**
	 * Copy-on-write so a listener may remove itself while being notified; being a set, a listener
	 * registered twice is kept once.
	 */
	private final CopyOnWriteArraySet<GpsStatus.Listener> gpsListeners = new CopyOnWriteArraySet<>();
	/**
	 * Starts with no satellites, so getGpsStatus before any simulated status reports none.
	 */
	private GnssStatus gnss = new GnssStatus.Builder().build();
	/**
	 * Time to first fix in ms, 0 until simulateGpsFirstFix is called.
	 */
	private int ttff;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	@Implementation
	@Override
	protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		// Only the gps provider is checked; requests for other providers go straight to
		// Robolectric.
		if (LocationManager.GPS_PROVIDER.equals(provider) && RuntimeEnvironment.getApplication()
				.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			throw new SecurityException("\"gps\" location provider requires ACCESS_FINE_LOCATION permission.");
		super.requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		// Ignores the object passed in and builds a fresh status from the last simulated values.
		return GpsStatus.create(gnss, ttff);
	}

	/** Sends a satellite status to the GpsStatus listeners, as the GPS engine does every second. */
	public void simulateGpsStatus(GnssStatus status) {
		// Stored before the loop so listeners that read getGpsStatus see this status.
		gnss = status;
		for (GpsStatus.Listener l : gpsListeners) l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}

	/** Sends the first-fix event with the time it took, in ms. */
	public void simulateGpsFirstFix(int timeToFirstFix) {
		ttff = timeToFirstFix;
		for (GpsStatus.Listener l : gpsListeners) l.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
	}

	/** A status with the given satellites in view, the first usedInFix of them used in the fix. */
	public static GnssStatus satellites(int inView, int usedInFix) {
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (int i = 0; i < inView; i++)
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 20 + i, 30, 90, true, true, i < usedInFix, false, 0, false, 0);
		return b.build();
	}
}
