/*
 * Resolves a typed or suggested three word address to coordinates and returns them to the caller
 * with result code 7. One SDK instance, kept in Globals, is built for the saved language and
 * reused by later launches; the search view stays disabled until it is available. Submitting the
 * search view or clicking a suggestion arrives here as a new intent. That intent either geocodes
 * the text through the SDK or reads coordinates from the suggestion's data key. A spinner of the
 * SDK's languages rebuilds the SDK and stores the choice in preferences.
 */
package com.dornefen.maverick;

import android.app.ActionBar;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SearchViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevia.InvalidThreeWordAddressException;
import com.elnevia.apiinstance.W3wPosition;
import com.elnevia.common.LatLng;
import com.elnevia.sdk.android.W3wAndroidSDK;
import com.elnevia.sdk.android.W3wAndroidSDKFactory;
import com.elnevia.sdk.android.W3wLoadedListener;

import java.util.ArrayList;
import java.util.HashMap;

public class FindPanelW3W extends AppCompatActivity implements SearchView.OnSuggestionListener, AdapterView.OnItemSelectedListener {

    final Handler mHandler = new Handler();
    private String where;
    private double rLat;
    private double rLon;
    private int zoom;
    private TextView tvAddr;
    protected String tag;
    protected static String sAddress = "";
    protected static Address placeAddress;
    static ArrayList<HashMap<String, String>> list = new ArrayList<>();
    private ActionBar actionBar = null;
    private ListView mListView;
    private SearchView mSearchView;
    private SimpleAdapter mAdapter;
    private AppCompatSpinner mLanguageSelector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_w3w);

        // getting supplied coordinates
        Bundle extras = getIntent().getExtras();
        rLat = extras.getDouble("Lat");
        rLon = extras.getDouble("Lon");
        where = extras.getString("Query");
        // Replaced on every launch, so Globals always holds the most recent caller's point.
        Globals.sUserLocation = new Location("");
        Globals.sUserLocation.setLatitude(rLat);
        Globals.sUserLocation.setLongitude(rLon);

        mSearchView = (SearchView)findViewById(R.id.EditTextSearch);
        // The view starts disabled with a waiting hint; enableInput switches it on once an SDK is
        // available.
        mSearchView.setQueryHint("Please wait...");
        mSearchView.setFocusable(true);
        mSearchView.setIconified(false);
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchView.setOnSuggestionListener(this);
        mSearchView.setActivated(true);
        mSearchView.setEnabled(false);

        mLanguageSelector = (AppCompatSpinner) findViewById(R.id.languageSelector);

        // Assumes current activity is the searchable activity
        SearchManager searchManager = (SearchManager)this.getSystemService(Context.SEARCH_SERVICE);
        // The searchable info links the view to this activity, so submitted queries and suggestion
        // clicks come back as intents in onNewIntent.
        if (null != searchManager) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
            mSearchView.setSearchableInfo(searchableInfo);
        }
        if (where != null) {

        }

        if (Main.waypoints == null) { // no waypoints loaded
            finish();
        }

        // check to see if the SDK has already been initialised in a previous activity
        if (Globals.w3wSDK == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String selectedLanguage = prefs.getString("w3w_language", "en");
            initSdk(selectedLanguage);
        }
        else {
            enableInput();
            initLanguageSelector();
        }
    }

    // enable search view to accept word entries
    private void enableInput() {
        mSearchView.setQueryHint("what 3 words?");
        mSearchView.setEnabled(true);
        SearchViewCompat.setInputType(mSearchView, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        mSearchView.requestFocusFromTouch();
    }

    /**
     * Loads asynchronously. On success the instance replaces Globals.w3wSDK and input and the
     * selector are set up. On failure the view stays disabled and its hint shows the error. Until
     * a new load succeeds, the previous instance stays in Globals.
     */
    private void initSdk(String selectedLanguage)
    {
        // init a new instance of the SDK for the selected language
        new W3wAndroidSDKFactory(getApplicationContext(), selectedLanguage, new W3wLoadedListener() {
            @Override
            public void loaded(W3wAndroidSDK w3wSDK) {
                Globals.w3wSDK = w3wSDK;
                enableInput();
                initLanguageSelector();
            }

            @Override
            public void fail(Exception e) {
                e.printStackTrace();
                mSearchView.setQueryHint("Unable to load three word addresses");
                Toast.makeText(FindPanelW3W.this, "Unable to load three word addresses", Toast.LENGTH_LONG).show();
            }
        }).init();
    }

    private void initLanguageSelector() {
        // setup the Spinner only if hasn't been previously initialised
        if (mLanguageSelector.getAdapter() == null) {
            ArrayList<String> availableLanguages = new ArrayList<>(Globals.w3wSDK.getAvailableLanguages());
            String currentLanguage = Globals.w3wSDK.getCurrentLanguage();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, availableLanguages);
            mLanguageSelector.setAdapter(adapter);
            // The selection this triggers reaches onItemSelected with the current language, which
            // then does nothing.
            mLanguageSelector.setSelection(availableLanguages.indexOf(currentLanguage));
            mLanguageSelector.setOnItemSelectedListener(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        String selectedLanguage = (String)adapterView.getSelectedItem();
        // Example: with "en" loaded, picking "de" disables input, loads a "de" SDK and saves "de",
        // so the next launch starts in that language.
        if (!selectedLanguage.equals(Globals.w3wSDK.getCurrentLanguage())) {

            mSearchView.setQueryHint("Please wait...");
            mSearchView.setEnabled(false);

            // update the SDK instance
            initSdk(selectedLanguage);

            // write the new selectedLanguage code to the settings
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("w3w_language", selectedLanguage);
            editor.commit();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }



    /**
     * Code 7 is not RESULT_OK, so FindPanel forwards these extras to its own caller unchanged.
     */
    private void returnResult(String name, double latitude, double longitude) {
        Intent intent = new Intent();
        intent.putExtra("Lat", latitude);
        intent.putExtra("Lon", longitude);
        intent.putExtra("Name", name);
        setResult(7, intent);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();

        // ACTION_SEARCH comes from submitting the view, including a clicked suggestion resubmitted
        // by onSuggestionClick; ACTION_VIEW carries a suggestion's data key.
        if (Intent.ACTION_SEARCH.equals(action)) {
            String q = intent.getStringExtra(SearchManager.QUERY);
            performSearch(q);
        }
        else if (Intent.ACTION_VIEW.equals(action)) {
            handleSuggestionClick(intent);
        }
    }

    private void performSearch(String queryString) {
        // remove spaces from the entered 3 word address
        queryString = queryString.replace(" ", "");
        try {
            W3wPosition result = Globals.w3wSDK.forwardGeocode(queryString);
            // With no match or an invalid address, a toast is shown and the activity stays open
            // for another try.
            if (result == null) {
                Toast.makeText(this, "No result found", Toast.LENGTH_LONG).show();
            }
            else {
                returnResult(result.threeWordAddr, result.centreLatLng.lat, result.centreLatLng.lng);
            }
        } catch (InvalidThreeWordAddressException e) {
            Toast.makeText(this, "Input query is not a valid three word address", Toast.LENGTH_LONG).show();
        }
    }

    private void handleSuggestionClick(Intent intent) {
        // Coordinates are parsed from the data key; if parsing throws IllegalArgumentException,
        // only a toast is shown.
        if (intent.hasExtra(SearchManager.EXTRA_DATA_KEY)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String dataKeyString = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
            try {
                LatLng latLng = ElneViaUtils.extractLatLngFromSearchResult(dataKeyString);
                returnResult(query, latLng.lat, latLng.lng);
            }
            catch (IllegalArgumentException e) {
                Toast.makeText(this, "Invalid location", Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, "Location info not available", Toast.LENGTH_LONG).show();
        }
    }

    private void shareLocation() {
        Intent myIntent = new Intent(this, SharePlace.class);
        myIntent.putExtra("Lat", rLat);
        myIntent.putExtra("Lon", rLon);
        myIntent.putExtra("Zoom", zoom);
        myIntent.putExtra("Address", sAddress);
        startActivity(myIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.cmd_share:
                shareLocation();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // Puts the suggestion's text into the view and submits it, so the address goes through
        // performSearch. Returning true stops the view from launching its own intent.
        Cursor cursor = (Cursor) mSearchView.getSuggestionsAdapter().getItem(position);
        int textIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        String query = cursor.getString(textIndex);

        // set the users selection as the query text and submit
        mSearchView.setQuery(query, true);
        return true;
    }
}
