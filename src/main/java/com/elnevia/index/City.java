/*
 * Holds what CityLookup.findCity returns: a display name that may include the region, the bare
 * place name, and a two-letter country code.
 */
package com.elnevia.index;

public final class City {
    public final String detailedName;
    private String briefName;
    public final String countryCode;

    public City(final String detailedName, final String briefName, final String countryCode) {
        this.detailedName = detailedName;
        this.briefName = briefName;
        this.countryCode = countryCode;
    }

    @Override
    public final String toString() {
        return "City{detailedName='" + detailedName + "', briefName='" + briefName + "', cc='" + countryCode + "'}";
    }
}
