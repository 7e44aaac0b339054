/*
 * Copies a gpx or kml file handed in by an incoming intent into a temporary file under
 * root/Maverick, then lets the user name it and move it into the waypoints or tracks folder.
 * onCreate starts a worker thread whose run picks the Uri and calls parseFile. parseFile streams
 * the data to the temp file, keeps the first chunk in sName and posts progress to handler. Its
 * final message 0 makes handler guess the type from markers in that chunk and propose a name. The
 * close button then renames the temp file into the chosen folder and returns to Main.
 */
package com.dornefen.maverick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dornefen.maverick.util.Utils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Import and save gpx/kml files before returning to Main
 */
public class Import extends Activity implements Runnable {
    private TextView tvImport, tvFileExist;
    /**
     * Temp copy under root/Maverick; parseFile writes it on the worker thread and the close button
     * moves it, so each import overwrites the previous one.
     */
    private File file;
    private EditText eName;
    private RadioButton cbWP, cbTr;
    /**
     * sName first holds the decoded first chunk and is then replaced by the parsed name; sFileName
     * is the Uri's last path segment, the fallback name.
     */
    private String sName = "", sFileName;
    private File root = Environment.getExternalStorageDirectory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_files);

        tvImport = (TextView) findViewById(R.id.TextViewImport);
        tvFileExist = (TextView) findViewById(R.id.TextViewFE);
        eName = (EditText) findViewById(R.id.EditTextImport);
        cbWP = (RadioButton) findViewById(R.id.RadioButtonImportWP);
        cbTr = (RadioButton) findViewById(R.id.RadioButtonImportTrack);

        // Both the temp file and the destination folders are built from this root.
        root = Utils.getRootFolder();
        file = new File(root + "/Maverick", "temp");
        eName.addTextChangedListener(watcher);
        findViewById(R.id.ButtonImportClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String s = cbWP.isChecked() ? "waypoints":"tracks";
                String s1 = eName.getText().toString();
                File folder = new File(root + "/Maverick/" + s);
                File dest = new File(folder, s1);
                folder.mkdirs(); // absent until a first track or collection is saved

                // Short-circuit order means renameTo runs only after the containment check passes;
                // if either fails, the activity stays open. For folder /sd/Maverick/tracks and
                // name "../a.gpx", dest resolves to /sd/Maverick/a.gpx and is rejected.
                if (isInFolder(folder, dest) && file.renameTo(dest)) {
                    startActivity(new Intent(Import.this, Main.class));
                    finish();
                }
            }
        });

        // Reading runs off the UI thread; run reports back only through handler messages.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Appending the separator keeps "/sd/Maverick/tracks2/f" from matching base
     * "/sd/Maverick/tracks", and an empty name (dest equal to the folder) fails too; an
     * IOException while resolving counts as outside.
     */
    private static boolean isInFolder(File folder, File f) {
        try {
            String base = folder.getCanonicalPath();
            return f.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Check if the given filename already exists, display warning if so
     */
    void checkFile() {
        File root = Environment.getExternalStorageDirectory();
        String folder = cbWP.isChecked() ? "waypoints" : "tracks";
        String s = eName.getText().toString();

        File file = new File(root + "/Maverick/" + folder, s);
        // The warning appears only while a file of the typed name exists in the selected folder.
        tvFileExist.setVisibility((file.exists()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Check filename on text entry
     */
    TextWatcher watcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            // Runs on every edit, including setText from handler, so the warning follows the
            // proposed name.
            checkFile();
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Created during activity construction on the main thread, so handleMessage may touch views;
     * what 0 means reading ended, positive values are chunk counts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // GPX
                    if (sName.contains("<groundspeak")) cbWP.setChecked(true);
                    if (sName.contains("<trk>")) cbTr.setChecked(true);
                    // KML
                    if (sName.contains("<LineString>")) cbTr.setChecked(true);
                    if (sName.contains("gpsies:trackLengthMeter")) cbTr.setChecked(true);

                    // The first chunk must hold the first name's closing tag too; otherwise the
                    // file name is offered.
                    if (sName.contains("<name>") && sName.indexOf("</name>", sName.indexOf("<name>")) != -1) {
                        String ext=".gpx";
                        if (sName.contains("<kml xmlns")) ext=".kml";

						// Parse the name from the first track/waypoint
                        int offset = sName.indexOf("<name>", 0);
                        // For "<gpx><name>Alps</name>", offset points at "<name>", +6 skips the
                        // tag, giving "Alps" and then "Alps.gpx".
                        sName = sName.substring(offset + 6, sName.indexOf("</name>", offset));
                        eName.setText(sName + ext);
                        checkFile();
                    }
                    else if (sFileName != null)
                        eName.setText(sFileName);
                    tvImport.setText("Save file as...");
                    break;
                default:
                    // Each count is one read of up to 1024 bytes, so the figure approximates
                    // kilobytes read.
                    tvImport.setText("Loading file, " + msg.what + " kb...");
                    break;
            }
        }
    };

    /**
     * Reads the file passed by the incoming intent.
     */
    @SuppressLint("NewApi")
    public void run() {
        Intent intent = getIntent();
        // getClipData needs API 16, hence the version check and the lint suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Looks for a clip item to support sharing gpx/kml from other apps.
            ClipData cd = intent.getClipData();
            if (cd != null) {
                ClipData.Item item = cd.getItemAt(0);
                parseFile(item.getUri());
                return;
            }
        }

        String s = intent.getScheme();
        // Schemes other than content or file skip parseFile, so no message 0 is sent and no name
        // is proposed.
        if (s != null) {
            if (s.equals("content") || s.equals("file"))
                parseFile(getIntent().getData());
        } else {
            // No scheme: take the shared stream
            parseFile((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    private void parseFile(Uri uri) {

        try {
            InputStream attachment = getContentResolver().openInputStream(uri);
            // Set before copying so the handler can fall back to it when no name tag is found.
            sFileName = uri.getLastPathSegment().toString();
            int b = 0;

            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream (file), 8196));
            byte[] buffer = new byte[1024];
            int len1 = 0;

            while ((len1 = attachment.read(buffer)) != -1) {
                out.write(buffer, 0, len1);
                // Only the first read is kept for parsing, so a name tag beyond the first 1024
                // bytes is not seen.
                if (b==0) sName = new String(buffer, "UTF-8");
                handler.sendEmptyMessage(++b);
            }
            attachment.close();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent even after an IOException, so the screen always moves on to "Save file as...".
        handler.sendEmptyMessage(0);
    }
}
