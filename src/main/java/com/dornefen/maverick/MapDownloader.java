/*
 * Activity that adds no layout or behaviour to its ActionBarActivity base.
 */
package com.dornefen.maverick;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class MapDownloader extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
