/*
 * Takes a location from a VIEW intent, either a geo: URI or a map link's q or daddr parameter, and
 * turns it into latitude and longitude in degrees. The user can go straight to Main with the point
 * as target, or append it to a list kept in root/Maverick/import and later open that list in Main.
 * onCreate resolves root, wires the buttons, reads the location unit preference, parses the intent
 * and reloads any saved list into tvBin. tvBin's text is what saveFile writes, so the view and the
 * file hold the same lines. When both coordinates come out as 0, the name is forwarded to Main as
 * a search query instead.
 */
package com.dornefen.maverick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dornefen.maverick.util.Utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

/**
 * Import geo points from view intents (including geo urls)
 * and save points to a file (/Maverick/import), to be later opened as targets in Main()
 */
public class ImportGeoPoint extends Activity {
    private final static char cDeg = 0x00B0;

    private String startLocationName;
    private EditText eName;
    /**
     * Static and shared with the static loadFile, so a redirect applied in onCreate affects every
     * later use.
     */
    private static File root = Environment.getExternalStorageDirectory();
    private TextView tvLoc, tvBin;
    private Button bOpen, bClear, bGo, bAdd;
    private double rLat, rLon;
    private int unitLoc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_geo);

        // The first entry listed in maverick/redirect names the folder to use, looked up under
        // root and then under root's parent; it must exist and be writable, otherwise root stays
        // and a toast says so.
        File f = new File(root, "maverick/redirect");							// Re-directed root
        if (f.isDirectory()) {
            String[] l = f.list();
            if (l.length>0) {
                File r = new File(root, l[0]);
                if (!r.exists()) r = new File(root.getParentFile(), l[0]);      // Try the parent path
                if (r.exists() && r.canWrite())
                    root = r;
                else
                    Toast.makeText(getBaseContext(), "Wrong redirect folder '" + l[0] + "', using '" + root + "'", Toast.LENGTH_LONG).show();
            }
        }
        eName = (EditText) findViewById(R.id.EditTextImport);
        tvLoc = (TextView) findViewById(R.id.TextViewLoc);
        bGo = (Button) findViewById(R.id.ButtonImportGo);
        bAdd = (Button) findViewById(R.id.ButtonImportAdd);
        bOpen = (Button) findViewById(R.id.ButtonImport);
        bClear = (Button) findViewById(R.id.ButtonImportClear);
        // Open stays disabled until a point is added or a saved list is loaded.
        bOpen.setEnabled(false);

        eName.addTextChangedListener(watcher);
        tvBin = (TextView) findViewById(R.id.TextViewImportBin);

        // Go to location but don't save
		bGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                String t = eName.getText().toString();
                // A blank or whitespace-only name becomes "Manual target".
                if (t.trim().equals(""))
                    t = "Manual target";
				Intent intent = new Intent(ImportGeoPoint.this, Main.class);
				intent.putExtra("TargetName", t);
				// Sent as floats, so coordinates keep only float precision, about seven
				// significant digits.
				intent.putExtra("TargetLatitude", (float) rLat);
				intent.putExtra("TargetLongitude", (float) rLon);
				startActivity(intent);
				finish();
			}
		});

		// Add to list to be saved/opened in main
		bAdd.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Add and the name field are disabled after one point, so each intent adds at most
				// one point until Clear re-enables the field.
				bAdd.setEnabled(false);
				String s = tvBin.getText().toString();
				// Each entry is a "lat, lon: name" line, joined to earlier entries with a newline.
				tvBin.setText((s.equals("") ? "" : s + "\n") + Utils.getPlainDD(rLat) + ", " + Utils.getPlainDD(rLon) + ": " + eName.getText().toString());
				eName.setText("");
				eName.setEnabled(false);
                // Rewrites the whole file from tvBin, keeping file and list identical.
                saveFile();
				bOpen.setEnabled(true);
				eName.setEnabled(false);
			}
		});
		
		// Clear list/file
		bClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deleting the file and restoring the parsed name lets the same point be added
				// again.
				File file = new File(root + "/Maverick", "import");
				file.delete();
				tvBin.setText("");
				eName.setEnabled(true);
				eName.setText(startLocationName);
			}
		});
		
		// Open file, go to Main/Home
		bOpen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ImportGeoPoint.this, Main.class);
				// Only a flag is passed; the points stay in the import file.
				i.putExtra("ImportPoints", true);
				startActivity(i);
				finish();
			}
		});
		
		try {
			// The unit preference is stored as a string; any parse failure leaves unitLoc at 0.
			unitLoc = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("units_location", "0"));
		} catch (Exception e) {
		}
		parseIntent();

		String s = loadFile();
		tvBin.setText(s);
		// Open is enabled only when the loaded text is longer than five characters.
		if (s.length() > 5)
			bOpen.setEnabled(true);
	}

    TextWatcher watcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            // Add is enabled only while the name is non-empty; setText calls fire this too.
            bAdd.setEnabled(s.length() > 0);
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

	protected void saveFile() {
		try {
			File fileName = new File(root + "/Maverick", "import");

			// FileWriter truncates, so each save replaces the file; an IOException is only
			// printed.
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
			out.write(tvBin.getText().toString());
			out.close();
		} catch (IOException e) {
			System.out.println(e);
		}
	}

    /**
     * @return The saved points, one per line, or an empty string if none could be read
     */
    public static String loadFile() {
		String s = null;
		File file = new File(root + "/Maverick", "import");
		// A missing file and any read error both yield an empty string; errors while closing are
		// ignored.
		if (!file.exists()) return "";

		InputStream fileIn = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			fileIn = new FileInputStream(file);
			int bytesRead;
			byte[] buffer = new byte[1024];
			while ((bytesRead = fileIn.read(buffer)) != -1)
				os.write(buffer, 0, bytesRead);

			os.flush();
			s = new String(os.toByteArray(), "UTF-8");
		} catch (Exception e) {
			s = "";
        } finally {
			try {
				os.close();
				fileIn.close();
			} catch (Exception ignored) {
            }
        }
        return s;
	}

    /**
     * Capture geo url/info and display/process location
     */
	private void parseIntent() {
		Intent intent = null;
		// Any exception while parsing, such as a link without a comma, ends parsing silently,
		// leaving whatever was set before the failure.
		try {
			intent = getIntent();
            String lat, lon;
			if (intent != null) {
				String act = intent.getAction();
				// Only the VIEW action is handled; other intents leave location and name empty.
				if ((act != null) && (act.equalsIgnoreCase("android.intent.action.VIEW"))) {
					Log.i("q ---", "" + intent.getData().getEncodedQuery());
					if (intent.getScheme().startsWith("geo")) {
						String loc = intent.getData().getEncodedSchemeSpecificPart();
						String query = intent.getData().getEncodedQuery();
						// For "geo:47.1,8.2?q=Home" the scheme-specific part still holds the
						// query. Removing the query and its "?" leaves "47.1,8.2". The name is
						// URL-decoded, as the map links' names are. "geo:47.1,8.2" has no query.
						if (query != null) loc = loc.substring(0, loc.length() - query.length()-1);
						// Latitude is the text before the first comma and longitude everything
						// after it.
						lat = loc.substring(0, loc.indexOf(","));
						lon = loc.substring(loc.indexOf(",") + 1, loc.length());
						if (query != null && query.startsWith("q=")) {
                            startLocationName = URLDecoder.decode(query.substring(2, query.length()));
                        }
					}
					else
					{
                        // Non-geo links carry the location in q, or in daddr when q is absent.
                        String paramQ = intent.getData().getQueryParameter("q");
                        if (paramQ == null)
                            paramQ = intent.getData().getQueryParameter("daddr");
                        StringBuffer mapq = new StringBuffer(URLDecoder.decode(paramQ));
                        // An N or S within the first five characters, with no "@", selects the
                        // hemisphere form, such as "N47° 10 E8° 20".
                        int n = mapq.substring(0, 5).indexOf("N");
                        if (n == -1) n = mapq.substring(0, 5).indexOf("S");
                        if ((n != -1) && (mapq.indexOf("@") == -1)) {
                            int c, d;
                            // Up to two degree signs, one per coordinate, become ':' before
                            // splitting.
                            d = mapq.indexOf("\u00b0");
                            if (d != -1) mapq.setCharAt(d, ':');
                            d = mapq.indexOf("\u00b0");
                            if (d != -1) mapq.setCharAt(d, ':');
                            c = mapq.indexOf("(");
                            if (c != -1)
                                startLocationName = mapq.substring(c + 1, mapq.indexOf(")"));
                            else
                                c = mapq.length() + 1;
                            // For "N47:10 E8:20 (Home)", c is 13, E is found at 7, lat is "N47:10"
                            // and lon is "E8:20". The -1 drops the space before each part; without
                            // a name c stands one past the end, so lon runs to the end.
                            int e = mapq.substring(0, c - 1).indexOf("E");
                            if (e == -1) e = mapq.substring(0, c - 1).indexOf("W");
                            lat = mapq.substring(n, e - 1);
                            lon = mapq.substring(e, c - 1);
                        }
                        else {
                            n = mapq.indexOf("loc:");
                            if (n != -1)
                                n += 4;
                            else
                                n = 0;
                            int c = mapq.indexOf("@");
                            if (c != -1) {
                                startLocationName = mapq.substring(0, c);
                                n = c + 1;
                            }
                            lat = mapq.substring(n, mapq.indexOf(","));
                            c = mapq.indexOf("(");
                            lon = mapq.substring(mapq.indexOf(",") + 1, (c != -1) ? c : mapq.length());
                            // A "(name)" after the longitude replaces any name taken before "@".
                            if (c != -1)
                                startLocationName = mapq.substring(c + 1, mapq.indexOf(")"));
						}
					}

					rLat = Utils.String2Degrees(lat);
					rLon = Utils.String2Degrees(lon);
					// A 0,0 result is treated as no coordinates, and the name goes to Main as a
					// search query.
					if ((rLat == 0) && (rLon == 0)) {
						Intent intent1 = new Intent(this, Main.class);
						intent1.putExtra("SearchQuery", startLocationName);
						startActivity(intent1);
						finish();
					}
                    else {
						tvLoc.setText(Utils.getNiceLocation(rLat, rLon, ", ", unitLoc));
						eName.setText(startLocationName);
						// Add starts enabled only when the link carried a name.
						bAdd.setEnabled(!startLocationName.equals(""));
					}
				}
			}
		} catch (Exception ignored) {}
	}
}
