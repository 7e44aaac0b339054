/*
 * Parses a position out of a comma-separated text key.
 */
package com.dornefen.maverick;

import com.elnevia.common.LatLng;

/**
 * Helpers for three word address search results.
 */
public final class ElneViaUtils {

    private ElneViaUtils() {
    }

    /**
     * Reads the position a search suggestion carries as its intent data key, written as "lat,lng".
     *
     * @throws IllegalArgumentException if the key is not two numbers separated by a comma
     */
    public static LatLng extractLatLngFromSearchResult(String dataKey) {
        // Null gives no parts and so throws the same exception; " 51.5, -0.12" splits into two
        // parts whose spaces trim removes, giving (51.5, -0.12).
        String[] parts = dataKey == null ? new String[0] : dataKey.split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Not a position: " + dataKey);
        }
        // A part that is not a number makes parseDouble throw NumberFormatException, which is
        // itself an IllegalArgumentException.
        return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }
}
