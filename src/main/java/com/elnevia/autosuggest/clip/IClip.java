/*
 * One predicate per position: true keeps the point, false drops it.
 */
package com.elnevia.autosuggest.clip;

import com.elnevia.common.LatLng;

/**
 * Decides which autosuggest positions are kept.
 */
public interface IClip {
    boolean keep(LatLng point);
}
