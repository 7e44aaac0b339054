/*
 * Holds one recorded track position with its time, speed and running distance from the track
 * start. It is filled from an Android Location or copied from another point. setNext links
 * consecutive points: it adds the leg length to the previous running distance and, when the new
 * point has no speed, derives one. Distance and bearing queries share one two-element scratch
 * array that Location.distanceBetween fills, so calls on one instance overwrite each other's
 * results.
 */
package com.dornefen.maverick.model;

import android.location.Location;

public class TrackPoint {

	private double altitude;
	private double latitude;
	private double longitude;
	private boolean isNewSegment;
	private long time;
	/**
	 * Scratch output for Location.distanceBetween: index 0 receives the distance in metres, index
	 * 1 the initial bearing in degrees.
	 */
	private float[] distances = new float[2];
	private double distance;
	private float speed;

	public TrackPoint() {
		this.distance = 0;
	}
	
	public TrackPoint(TrackPoint src) {
		set(src);
	}
	
	/**
	 * Copies every field except the scratch array, so each instance keeps its own.
	 */
	public void set(TrackPoint src) {
		this.altitude = src.altitude;
		this.latitude = src.latitude;
		this.longitude = src.longitude;
		this.isNewSegment = src.isNewSegment;
		this.time = src.time;
		this.distance = src.distance;
		this.speed = src.speed;
	}
	
	public void set(Location loc) {
		this.altitude = loc.getAltitude();
		this.latitude = loc.getLatitude();
		this.longitude = loc.getLongitude();
		this.isNewSegment = false;
		this.time = loc.getTime();
		// A point read from a fix starts with zero running distance; setNext on the preceding
		// point fills it in.
		this.distance = 0.0;
		this.speed = loc.getSpeed();
	}
	
	/**
	 * A null latitude or longitude throws NullPointerException when it is unboxed for the setters.
	 */
	public TrackPoint(boolean isNewSegment, Double latitude, Double longitude) {
		this();
		setNewSegment(isNewSegment);
		setLatitude(latitude);
		setLongitude(longitude);
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isNewSegment() {
		return isNewSegment;
	}

	public void setNewSegment(boolean isNewSegment) {
		this.isNewSegment = isNewSegment;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setNext(TrackPoint point) {
		double d = 0;
		d = this.distanceTo(point);
		// Running distance accumulates: a previous point at 1200 m plus a 35 m leg gives 1235 m.
		point.setDistance(this.distance + d);
		// Without a recorded speed, derive the next point's speed from distance and elapsed time,
		// when some time has elapsed
		if (point.speed == 0 && point.getTime() != this.getTime()) {
			// Times are milliseconds, so 50 m over 10000 ms gives 50/10000*1000 = 5 m/s.
			point.setSpeed((float)((d/(point.getTime() - this.getTime())) * 1000));
		}
	}

	public double distanceTo(TrackPoint point) {
		Location.distanceBetween(latitude, longitude, point.latitude, point.longitude, distances);
		return distances[0];
	}
	
	public float distanceTo(Location location) {
		Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distances);
		return distances[0];
	}
	
	public double getDistance() {
		return distance;
	}
	
	public float getSpeed() {
		return speed;
	}
	
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	
	public float bearingTo(TrackPoint location) {
		Location.distanceBetween(latitude, longitude, location.latitude, location.longitude, distances);
		return distances[1];
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
}
