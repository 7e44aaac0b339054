/*
 * Serves search suggestions as cursor rows of an id, the three-word address, the nearest place
 * with its country, and "lat,lng" as intent extra data. The SDK lives in Globals.w3wSDK and is
 * shared with the screens. While it is missing, a query starts loading it and returns an empty
 * cursor, so suggestions appear on a later query after loading. The user's last location, when
 * known, is passed as the focus for ranking.
 */
package com.dornefen.maverick;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.elnevia.InvalidThreeWordAddressException;
import com.elnevia.apiinstance.Suggestion;
import com.elnevia.common.LatLng;
import com.elnevia.sdk.android.W3wAndroidSDK;
import com.elnevia.sdk.android.W3wAndroidSDKFactory;
import com.elnevia.sdk.android.W3wLoadedListener;

import java.util.Locale;

/**
 * Answers FindPanelW3W's search view (res/xml/searchable.xml) with the engine's autosuggest for
 * the typed address, ranked near Globals.sUserLocation: line 1 the address, line 2 the nearest
 * place and country, and the position as the "lat,lng" data ElneViaUtils reads back.
 */
public class W3wSuggestProvider extends ContentProvider {
    /**
     * Column order must match the Object[] rows added in query.
     */
    private static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};
    /**
     * Static so every provider instance shares one pending load; cleared by either listener
     * callback.
     */
    private static boolean loading;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // The search framework puts the typed text in the last path segment. With nothing typed,
        // the segment is SUGGEST_URI_PATH_QUERY itself, which yields no rows.
        String query = uri.getLastPathSegment();
        W3wAndroidSDK sdk = Globals.w3wSDK;
        if (sdk == null) {
            // A query without the SDK returns an empty cursor while loading runs in the
            // background.
            load();
        } else if (query != null && !query.equals(SearchManager.SUGGEST_URI_PATH_QUERY)) {
            Location at = Globals.sUserLocation;
            try {
                // Ids number the rows from 0 in the SDK's order.
                int id = 0;
                // Locale.ROOT keeps the uppercased country independent of the device language, so
                // Turkish, for example, gives no dotless i.
                for (Suggestion s : sdk.autosuggest(query, at == null ? null : new LatLng(at.getLatitude(), at.getLongitude())))
                    cursor.addRow(new Object[]{id++, s.words, s.nearestPlace + ", " + s.country.toUpperCase(Locale.ROOT),
                            s.latLng.lat + "," + s.latLng.lng});
            } catch (InvalidThreeWordAddressException e) {
                // not three words yet: nothing to suggest
            }
        }
        return cursor;
    }

    // Loads the SDK as the screens do, in the stored language, for the queries that follow
    private synchronized void load() {
        // The flag stops a second init while one is running. Both loaded and fail reset it, so the
        // next query retries a failed load.
        if (loading) return;
        loading = true;
        // The language comes from the "w3w_language" preference, or "en" when it is unset.
        String language = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("w3w_language", "en");
        new W3wAndroidSDKFactory(getContext().getApplicationContext(), language, new W3wLoadedListener() {
            @Override
            public void loaded(W3wAndroidSDK sdk) {
                // An SDK that a screen has already set is kept, and this one is dropped.
                if (Globals.w3wSDK == null) Globals.w3wSDK = sdk;
                loading = false;
            }

            @Override
            public void fail(Exception e) {
                loading = false;
                e.printStackTrace();
            }
        }).init();
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the suggestion MIME type.
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
