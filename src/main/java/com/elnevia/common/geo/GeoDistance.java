package com.elnevia.common.geo;

import com.elnevia.common.LatLng;

/**
 * Computes the distance between two points on the Earth.
 * Latitudes and longitudes are passed to and returned from the functions in degrees
 * (unlike the functions in math.h, which expect/return radians).
 * The distance between two points is returned in meters.
 */
public class GeoDistance {

    // The mean radius of the earth
    private static final double MEAN_RADIUS_METERS = 6371000;

    /**
     * Converts degrees to radians first, so sinDegrees(90) is sin(π/2) = 1.
     */
    private static double sinDegrees(double degrees) {
        return Math.sin((Math.PI * degrees) / 180);
    }

    private static double cosDegrees(double degrees) {
        return Math.cos((Math.PI * degrees) / 180);
    }

    // Returns the great circle distance between "from" and "to", using
    // haversines
    public static double haversineDistance(final LatLng from, final LatLng to) {
        // Convert the differences from degrees to radians
        final double deltaLat = (to.lat - from.lat) * Math.PI / 180;
        final double deltaLng = (to.lng - from.lng) * Math.PI / 180;

        // Apply the haversine formula
        final double a = haversineTerm(deltaLat) +
                cosDegrees(from.lat) * cosDegrees(to.lat) * haversineTerm(deltaLng);
        // Rounding can push a slightly past 1. The assert runs only with -ea, and the Math.min
        // clamp below keeps sqrt(1 - a) from becoming NaN.
        assert a < 1.001;  // a tiny amount over 1 is ok (round off)
        // With a in [0, 1], atan2 gives a central angle in [0, π]. From (0,0) to (0,90), a = 0.5
        // and the result is about 10,007,543 m.
        return 2 * MEAN_RADIUS_METERS * Math.atan2(Math.sqrt(Math.min(a, 1.0)),
                Math.sqrt(1.0 - Math.min(a, 1.0)));
    }

    private static double haversineTerm(final double theta) {
        final double sine = Math.sin(theta / 2.0);
        return sine * sine;
    }

    /**
     * Great-circle distance from the atan2 form of the spherical law. From (0,0) to (0,90), temp1
     * = 1, temp2 = 0 and temp3 = 0, giving π/2 times the radius.
     */
    public static double sphericalDistance(final LatLng from, final LatLng to) {
        final double alat = from.lat;
        final double blat = to.lat;
        final double alng = from.lng;
        final double blng = to.lng;

        final double sinA = sinDegrees(alat);
        final double cosA = cosDegrees(alat);
        final double sinB = sinDegrees(blat);
        final double cosB = cosDegrees(blat);
        final double gamma = blng - alng;
        final double sinGamma = sinDegrees(gamma);
        final double cosGamma = cosDegrees(gamma);
        final double temp1 = cosB * sinGamma;
        final double temp2 = cosA * sinB - sinA * cosB * cosGamma;
        final double temp3 = sinA * sinB + cosA * cosB * cosGamma;
        return MEAN_RADIUS_METERS * Math.atan2(Math.sqrt(temp1 * temp1 + temp2 * temp2), temp3);
    }
}
