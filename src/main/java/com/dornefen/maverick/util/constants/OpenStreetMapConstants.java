/*
 * Shared constants for map components: an unset-value marker and a logging tag.
 */
package com.dornefen.maverick.util.constants;

/**
 * Constants for OSM components.
 * 
 */
public interface OpenStreetMapConstants {

	public static final int NOT_SET = Integer.MIN_VALUE;
	public static final String DEBUGTAG = "OPENSTREETMAP";

}
