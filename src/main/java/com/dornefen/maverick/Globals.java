/*
 * Holds app-wide static state: the loaded address SDK and last caller location.
 */
package com.dornefen.maverick;

import android.location.Location;

import com.elnevia.sdk.android.W3wAndroidSDK;

public final class Globals {


    public static W3wAndroidSDK w3wSDK = null;

    public static Location sUserLocation = null;

    private Globals() {
    }

}
