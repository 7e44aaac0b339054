/*
 * Lets the user upload a track file to a web track service and share the link it returns. onCreate
 * fills the form from the intent's "filename" and "folder" extras and from saved preferences, then
 * restores an earlier link from a ".url" shortcut next to the track. The upload button runs
 * UploadTrackTask: in the background it checks the login unless an earlier check is remembered,
 * then posts the file as a multipart form. onPostExecute takes the link from the reply, writes the
 * shortcut and enables sharing. The chosen activities go to SelectAcivities and come back through
 * onActivityResult, and settings are saved on stop and after a good login.
 */
package com.dornefen.maverick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dornefen.maverick.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class UploadTrack extends Activity {
    public static final String PREFS_NAME = "GPSiesPrefsFile";
    /**
     * These fields are shared between the UI thread and the task: uploadFile copies the form into
     * user, passw, trackName, description and status before the task starts, doInBackground writes
     * response, and onPostExecute reads it. url comes either from readURL or from a successful
     * upload, and the share button sends it.
     */
    private String response, status, url, trackName, description, filename, user,
            passw, encryptedString, activitiesD, activities, folder, server;
    /**
     * When true, the task skips the login request and goes straight to the upload. It becomes true
     * after an "<AUTHENTICATED>" reply, turns false after "<NOT_AUTHENTICATED>", and is stored
     * under "loginOk".
     */
    private boolean bLoginOk;
    private EditText eTrack, eDesc, eUser, ePass;
    /**
     * Runs parallel to acts, so entry i means acts[i]. Only the first 29 entries are ever read or
     * written by the loops.
     */
    private boolean[] aActivities;
    private CheckBox cbPublic;
    private TextView tvAct, tvCrAcc;
    public Button bUpload, bSelActiv, bShare;
    ProgressDialog pd;

    /**
     * The order is part of the format: the index links each name to aActivities, and the names
     * themselves are both stored in the "activities" preference and sent as "trackTypes" values.
     */
    private final String[] acts = { "trekking", "walking", "jogging", "skating", "crossskating",
            "handcycle", "biking", "racingbike", "mountainbiking", "motorbiking", "motocross",
            "cabriolet", "car", "skiingNordic", "skiingAlpine", "skiingRandonnee", "snowshoe",
            "wintersports", "riding", "canoeing", "sailing", "boating", "motorboat", "climbing",
            "flying", "train", "sightseeing", "geocaching", "miscellaneous"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Main.theme());
        setContentView(R.layout.upload);

        eTrack = (EditText) findViewById(R.id.EditTextTrack);
        eDesc = (EditText) findViewById(R.id.EditTextTrackDesc);
        eUser = (EditText) findViewById(R.id.EditTextUploadUser);
        ePass = (EditText) findViewById(R.id.EditTextUploadPass);
        cbPublic = (CheckBox) findViewById(R.id.CheckBoxUploadPublic);
        tvAct = (TextView) findViewById(R.id.TextViewActiv);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            filename = extras.getString("filename");
            folder = extras.getString("folder");
            String s1;
            // The default track name is the filename up to its first "(". For example,
            // "Ride(2).gpx" gives index 4 and so "Ride"; a name without "(" is used whole.
            int s = filename.indexOf ("(");
            if (s == -1) {
                s1 = filename;
            } else {
                s1 = filename.substring (0, s);
            }
            eTrack.setText(s1);
        }

        // The upload service's address; the setting "upload_server" can point elsewhere.
        server = PreferenceManager.getDefaultSharedPreferences(this).getString("upload_server", "https://www.gpsies.com");
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        eUser.setText(settings.getString("user", ""));
        ePass.setText(settings.getString("password", ""));
        bLoginOk = settings.getBoolean("loginOk", false);
        activitiesD = settings.getString("activitiesD", "");
        activities = settings.getString("activities", "");
        aActivities = new boolean[30];
        // A name counts as selected only if it appears with a pipe on both sides. The stored
        // string "|jogging|biking|" marks jogging at index 2 and biking at index 6, and the pipes
        // keep "skating" from matching inside "crossskating".
        for (int i = 0; i < 29; i++) {
            if (activities.indexOf("|" + acts[i] + "|") != -1) {
                aActivities[i] = true;
            }
        }

        tvAct.setText(activitiesD);

        bUpload = (Button) findViewById(R.id.ButtonUpload);
        bUpload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uploadFile();
            }
        });

        bShare = (Button) findViewById(R.id.ButtonShareTrack);
        bShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, eTrack.getText().toString());
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(sendIntent, "Share Track"));
            }
        });
        // Sharing stays off until a link is known, either from the shortcut read below or from a
        // successful upload.
        bShare.setEnabled(false);

        bSelActiv = (Button) findViewById(R.id.ButtonSelActiv);
        bSelActiv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectActivities();
            }
        });
        tvCrAcc = (TextView) findViewById(R.id.TextViewCreateAcc);
        tvCrAcc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://m.gpsies.com/loginRegister.do"));
                startActivity(intent);
            }
        });
        // The account-creation link is hidden as soon as a user name has been saved.
        if (!eUser.getText().toString().equals("")) {
            tvCrAcc.setVisibility(View.INVISIBLE);
        }

        // This must come after bShare is assigned, because a readable shortcut enables that
        // button.
        readURL();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The selection is replaced only when a result intent with extras comes back;
                // otherwise the earlier choice stays.
                aActivities = extras.getBooleanArray("activities");
                activitiesD = extras.getString("activitiesD");
                tvAct.setText(activitiesD);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on stop keeps the credentials, the login flag and the activity choice for the
        // next visit.
        saveSettings();
    }

    private void saveSettings() {
        // Save prefs
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("activitiesD", activitiesD);
        editor.putString("password", ePass.getText().toString());
        editor.putString("user", eUser.getText().toString());
        editor.putBoolean("loginOk", bLoginOk);
        // Checkboxes
        activities = "";
        // Selected names are joined in acts order, with a trailing pipe added after the loop.
        // Selecting indices 2 and 6 gives "|jogging|biking|", and selecting none gives "|". This
        // is the delimited form that onCreate searches.
        for (int i = 0; i < 29; i++) {
            if (aActivities[i]) {
                activities += "|" + acts[i];
            }
        }
        activities += "|";
        editor.putString("activities", activities);
        // Commit changes
        editor.commit();
    }

    private void uploadFile() {
        // The check uses the display text activitiesD, not the boolean array.
        if (activitiesD.equals("")) {
            new AlertDialog.Builder(this).setTitle("Error").setMessage(
                    "Please select at least one activity.").setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // checkboxes selection
                            selectActivities();
                        }
                    }).show();
        } else {
            user = eUser.getText().toString();
            description = eDesc.getText().toString();
            passw = ePass.getText().toString();
            trackName = eTrack.getText().toString();
            // A checked "public" box sends status "1"; otherwise the status sent is "3".
            status = cbPublic.isChecked() ? "1" : "3";
            // The argument is not read by doInBackground; every input comes from the fields set
            // just above.
            new UploadTrackTask().execute(0);
        }
    }

    protected void selectActivities() {
        Intent i = new Intent(this, SelectAcivities.class);
        i.putExtra("activities", aActivities);
        i.putExtra("activitiesD", activities);
        startActivityForResult(i, 0);
    }

    private void embedURL() {
        final String dirname = Main.root + folder;
        // The shortcut sits in the track's folder and is named from Utils.getFileName(filename)
        // plus ".url". readURL builds the same path, so the two methods must stay in step.
        final String filenm = Utils.getFileName(filename) + ".url";
        File importFile = new File(dirname, filenm);

        try {
            BufferedWriter fileWriter = null;
            fileWriter = new BufferedWriter(new FileWriter(importFile));

            // This is the Internet-shortcut layout with CRLF line ends. readURL requires this
            // exact header on the first line and the link on the second.
            fileWriter.write("[InternetShortcut]" + "\r\n");
            fileWriter.write("URL=" + url + "\r\n");

            fileWriter.close();
        } catch (IOException e1) {
        }
    }

    private void readURL() {
        final String dirname = Main.root + folder;
        final String filenm = Utils.getFileName(filename) + ".url";
        File readFile = new File(dirname, filenm);

        try {
            BufferedReader fileReader = null;
            fileReader = new BufferedReader(new FileReader(readFile));

            String header = fileReader.readLine();
            // Only a file whose first line is the shortcut header gives a link. A missing file
            // throws an IOException, which is caught, so url stays unset and sharing stays off.
            if (header.equals("[InternetShortcut]")) {
                url = fileReader.readLine();
                url = url.substring(4, url.length());
                bShare.setEnabled(true);
            }
        } catch (IOException e1) {
        }
    }

    private class UploadTrackTask extends AsyncTask<Integer, Integer, String> {
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so it blocks the form until
            // onPostExecute dismisses it.
            pd = ProgressDialog.show(UploadTrack.this, "", "Uploading. Please wait...", true, false);
            super.onPreExecute();
        }
        
        @Override
        protected String doInBackground(Integer... position) {
            String myString = "";

            String md5value = "";
            // The credential token is Base64 of "user|" followed by the hex MD5 of the password.
            // It is built even when validation is skipped, because the upload form sends it as
            // "authenticateHash".
            md5value += user + "|";
            md5value += DigestUtils.md5Hex(passw);
            encryptedString = new String(Base64.encodeBase64(md5value.getBytes()));

            if (bLoginOk) {
                // login already validated earlier
                myString = "<AUTHENTICATED>";
            } else {
                try {
                    // The reply body is compared as a whole below. If the request fails, the
                    // exception message takes its place, so it falls through to the error path and
                    // is shown to the user.
                    myString = Utils.loadURL(server + "/validateLogin.do?authenticateHash="
                            + encryptedString);
                } catch (Exception e) {
                    e.printStackTrace();
                    myString = e.getMessage() != null ? e.getMessage() : e.toString();
                }
            } 

            if (myString.equals("<AUTHENTICATED>")) {
                // The good login is stored before uploading, so a later attempt skips validation
                // even if this upload fails.
                bLoginOk = true;
                // save new values
                saveSettings();

                final String dirname = Main.root + folder;
                File importFile = new File(dirname, filename);
                // If the track file has gone, the task returns "No track file", and onPostExecute
                // shows that text as the error.
                if (!importFile.exists()) {
                    myString = "No track file";
                } else {
                    PostMethod postMethod = new PostMethod(server + "/upload.do");
                    postMethod.addRequestHeader("user-agent", "Dornefen Importer (" + Main.appVer + ")");
                    try {
                        StringBuffer sbDescription = new StringBuffer();
                        // The description is wrapped in a paragraph tag; an empty description is
                        // sent as an empty string.
                        if (!description.equals("")) {
                            sbDescription.append("<p>").append(description).append("</p>");
                        }
                        // calculate correct length of parts array
                        int na = 0;
                        // Parts are counted first because the array is fixed-size: 9 fixed parts
                        // plus one "trackTypes" part per selected activity. With jogging and
                        // biking chosen, na is 2, the array has 11 slots, and indices 9 and 10 get
                        // the activity names.
                        for (int i = 0; i < 29; i++) {
                            if (aActivities[i]) {
                                na++;
                            }
                        }
                        // send file
                        Part[] parts = new Part[na + 9];
                        parts[0] = new StringPart("device", "Dornefen");
                        parts[1] = new StringPart("authenticateHash", encryptedString);
                        // The text the user typed is sent as UTF8; the fixed values use the part's
                        // default charset.
                        parts[2] = new StringPart("filename", trackName, "UTF8");
                        parts[3] = new StringPart("status", status);
                        parts[4] = new StringPart("fileDescription", new String(sbDescription), "UTF8");
                        parts[5] = new StringPart("startpointCountry", "DE");
                        parts[6] = new StringPart("endpointCountry", "DE");
                        parts[7] = new StringPart("uploadButton", "speichern");
                        parts[8] = new FilePart("formFile", importFile);
                        // activities
                        int np = 9;
                        for (int i = 0; i < 29; i++) {
                            if (aActivities[i]) {
                                parts[np] = new StringPart("trackTypes", acts[i]);
                                np++;
                            }
                        }
                        postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));
                        HttpClient httpclient = new HttpClient();
                        httpclient.getParams().setParameter("Content-type", "text/html;charset=UTF-8");
                        // This sets a 50000 ms connection timeout.
                        httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(50000);
                        httpclient.executeMethod(postMethod);
                        response = postMethod.getResponseBodyAsString();
                        // Here "OK" only means the exchange finished without an exception. Whether
                        // the server accepted the track is decided from the body in onPostExecute.
                        myString = "OK";
                    } catch (Exception e) {
                        e.printStackTrace();
                        myString = e.getMessage() != null ? e.getMessage() : e.toString();
                    } finally {
                        // The connection is released whether the post succeeded or threw.
                        postMethod.releaseConnection();
                    }
                }
            }
            return myString;
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            if (result.equals("OK")) {
                int start = response.indexOf("[") + 1;
                int end = response.indexOf("]");
                // A body without the bracketed message (an error page) is shown whole.
                String mess = end < start ? response : response.substring(start, end);
                // Only a body with this exact prefix counts as success; any other body takes the
                // error branch, which shows mess.
                if (response.contains("OK Dornefen [")) {
                    url = mess;
                    // save URL to file
                    embedURL();
                    bShare.setEnabled(true);
                    // show message
                    new AlertDialog.Builder(UploadTrack.this).setTitle("Success").setMessage(
                            "Track successfully uploaded to www.gpsies.com. You can share it now.").setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // nothing
                                }
                            }).show();
                } else {
                    // error message
                    new AlertDialog.Builder(UploadTrack.this).setTitle("Error").setMessage(mess).setPositiveButton(
                            "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    eUser.requestFocus();
                                }
                            }).show();
                }
            } else {
                String msg = "";
                if (result.equals("<NOT_AUTHENTICATED>")) {
                    msg = "Wrong username or password.";
                    // The flag is cleared so the next attempt validates again. It is persisted the
                    // next time saveSettings runs.
                    bLoginOk = false;
                } else {
                    msg = result;
                }
                // error message
                new AlertDialog.Builder(UploadTrack.this).setTitle("Error").setMessage(msg).setPositiveButton(
                        "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                eUser.requestFocus();
                            }
                        }).show();
            }
        }
    }
}
