package com.elnevia.autosuggest.clip;

import com.elnevia.common.LatLng;
import com.elnevia.common.geo.GeoDistance;

/**
 * Keeps points within a radius, given in kilometres, of a centre.
 */
public class ClipRadius implements IClip {
    private LatLng center;
    private double radiusKm;

    public ClipRadius(LatLng center, double radiusKm) {
        this.center = center;
        this.radiusKm = radiusKm;
    }

    @Override
    public boolean keep(LatLng c) {
        double distMetre = GeoDistance.haversineDistance(c, center);
        // The distance is compared in metres, so the radius is scaled by 1000. A 2.5 km radius
        // keeps up to 2500 m, boundary included.
        return distMetre <= (radiusKm * 1000);
    }
}
