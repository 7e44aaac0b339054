/*
 * An IClip that filters nothing, so every position stays in the results.
 */
package com.elnevia.autosuggest.clip;

import com.elnevia.common.LatLng;

/**
 * Keeps every point.
 */
public class ClipNone implements IClip {
    @Override
    public boolean keep(LatLng point) {
        return true;
    }
}
