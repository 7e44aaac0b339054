package com.dornefen.maverick;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.Utils;
import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FragmentWaypoints extends ActionBarActivity {

    private static final int CMD_GO = 2;
    private static final int CMD_IM_HERE = 3;
    private static final int CMD_MAP = 1;
    private static final int CMD_NONE = 4;
    private static final int CMD_SAVE = 0;

	/**
	 * Waypoint index whose DetailsFragment is currently in the details pane, or -1 for none.
	 * showDetails replaces the fragment only when this differs from the requested index, so
	 * setting it to -1 forces a fresh fragment on the next showDetails.
	 */
	public static int mShownCheckPosition = -1;
    /**
     * Coordinates read from the launching intent; they seed curLocation, the reference point for
     * every distance in the list.
     */
    public double rLat;
    public double rLon;
    /**
     * Waypoint index passed in the intent's "Waypoint" extra, or -1. In dual-pane mode
     * WPList.onResume opens it first; EditLocation clears it.
     */
    public static int loadedIndex = -1;
    /**
     * Reference point for the distances in RebuildList; a null value makes every row show an empty
     * distance.
     */
    public static Location curLocation;
    /**
     * Adapter over list, replaced on each WPList.onResume; the details fragment calls
     * notifyDataSetChanged on it after saving or deleting, so it must exist before those run.
     */
    public static SimpleAdapter notes;
    /**
     * Set by WPList.onResume from whether the details frame is visible; decides whether saves and
     * deletes refresh the list in place or finish DetailsActivity.
     */
    static boolean mDualPane;
    private TextView tvCaption, tvPath;
	/**
	 * One map per list row with keys line1 (name), line2 (description), dist (formatted distance),
	 * line3 (raw distance used as the sort key) and index (position in Main.waypoints). Row
	 * position and waypoint index differ once the list is sorted.
	 */
	static ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * First visible row and its pixel offset, saved on a click and restored by WPList.onResume so
	 * the list reopens at the same scroll position.
	 */
	public static int listTopPos, listTopY;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This field is static and outlives earlier launches; a stale value could match the first
        // requested index and stop showDetails from adding a details fragment.
        mShownCheckPosition = -1;
        Bundle extras = getIntent().getExtras();
		rLat = extras.getDouble("Lat");
		rLon = extras.getDouble("Lon");
        // The provider string is only a label; only the latitude and longitude are read when
        // distances are computed.
        curLocation = new Location("Map Center");
        curLocation.setLatitude(rLat);
        curLocation.setLongitude(rLon);
        // With a waypoint requested and only one pane, the list is skipped and the details open at
        // once. Returning before setContentView leaves tvPath null, which onActivityResult uses to
        // recognise this mode.
        if (extras.containsKey("Waypoint")) {
            loadedIndex = extras.getInt("Waypoint");
            if (!Main.isTwoPanes()) {
                Intent intent = new Intent();
                intent.setClass(this, DetailsActivity.class);
                intent.putExtra("index", loadedIndex);
                // Forwarded so the details fragment starts the gallery picker as soon as its view
                // is built.
                intent.putExtra("takePhoto", extras.getBoolean("takePhoto"));
                startActivityForResult(intent, 0);
                return;
            }
        }
        setContentView(R.layout.waypoints);
        tvCaption = (TextView) findViewById(R.id.TextViewWP);
        tvPath = (TextView) findViewById(R.id.TextViewWPath);
	}

    @Override
    protected void onResume() {
        super.onResume();
        String caption, sPath;
        sPath = Utils.getNiceRoot(Main.root) + "/Maverick/Waypoints/";
        // The caption depends on how many waypoint files are selected: none gives a prompt, one
        // shows its name (or the footprints database with its own path), and for example three
        // gives "3 files selected" with the default folder as subtitle.
        switch (Main.waypointFiles.size()) {
            case 0:
                caption = "No files selected";
                sPath = "Please select file(s) with waypoints";
                break;

            case 1:
                if (Main.waypointFiles.get(0).equals("Database.footprints")) {
                    caption = "Footprints Database";
                    sPath = ".footprints/footprints.db";
                } else caption = Main.waypointFiles.get(0);
                break;

            default:
                caption = Main.waypointFiles.size() + " files selected";
        }
        Utils.setActionBarText(this, getSupportActionBar(), caption, sPath);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Passes the result of the details screen this activity opened directly on to its caller;
        // results meant for the list's fragments (handled there) stay here.
        if (data != null && tvPath == null) setResult(resultCode, data);
        // In the direct-to-details mode no list layout was set, so on a single pane this activity
        // closes once the details screen returns instead of staying open with no content.
        if (!Main.isTwoPanes() && tvPath == null) finish();
    }

    /**
     * Refills the shared row list from Main.waypoints and sorts it by ascending distance from
     * curLocation. Callers must then call notifyDataSetChanged on notes for the view to update.
     */
    private static void RebuildList() {
        list.clear();
        Waypoint wp;
        try {
            float dist;
            Location loc = new Location("");
            // A null or empty waypoint list leaves the row list empty and skips the sort.
            if (Main.waypoints == null) return;
            if (Main.waypoints.size() <= 0) return;
            for (Iterator<Waypoint> iterator = Main.waypoints.iterator(); iterator.hasNext();) {
                wp = iterator.next();
                // Without a reference point the distance is -1, its text is empty, and the dist
                // column shows just " ()".
                if (curLocation != null) {
                    wp.fillLocation(loc);
                    dist = loc.distanceTo(curLocation);
                } else dist = -1;
                String txt;
                if (dist == -1) txt = "";
                else txt = Utils.metersToString(dist, Main.unitDistance);
                HashMap<String, String> item = new HashMap<>();
                item.put("line1", wp.getName());
                item.put("line2", wp.getDescription() + " ");
                item.put("dist", " (" + txt + ")");
                // The raw float is stored as text because the map holds only strings; the sort
                // parses it back. indexOf returns the first equal element, so "index" points into
                // Main.waypoints, not at the row.
                item.put("line3", dist + "");
                item.put("index", Main.waypoints.indexOf(wp) + "");
                list.add(item);
            }
        } catch (Exception ex) {
        }
        // Insertion sort by distance
		for (int i = 1; i < list.size(); i++) {
			// Insertion sort by parsed line3. Example with 500, 120, 300: i=1 moves 120 ahead of
			// 500, giving 120, 500, 300; i=2 shifts 500 right and stops at 120, giving 120, 300,
			// 500. Because the test is >=, equal keys are shifted too, so ties end up in reverse
			// order. With no curLocation every key is -1, so the whole list comes out reversed.
			HashMap<String, String> temp = list.get(i);
            int j;
			for(j = i; j > 0 && Double.parseDouble(list.get(j - 1).get("line3")) >= Double.parseDouble(temp.get("line3")); j--)
				list.set(j, list.get(j - 1));
			list.set(j, temp);
		}
    }
	
	/**
	 * Shows and edits one waypoint chosen by the "index" argument. Edits stay in the fields and in
	 * rLat, rLon and rAlt until SavePlace copies them into the Waypoint and writes its file.
	 * Navigation commands first offer to save unsaved edits through saveChanges.
	 */
	public static class DetailsFragment extends Fragment implements ImagePickerCallback {
        private TextView tvFile, tvPhone, tvWeb, tvLoc, tvAlt;
        protected TextView tvAddr1;
        protected TextView tvAddr2;
        private ImageView ivPhoto;
        private Waypoint waypoint;
        private EditText ePlace, eDesc;
        private Button bSave, bShowMap, bGo, bEdit, bCamera, bPhoto, bContacts, bMenu;
        private String WaypointName;
        private CameraImagePicker cameraPicker;
        private ImagePicker imagePicker;
        /**
         * These are static, so they are shared by every DetailsFragment instance. Background
         * threads in showAddress and showPhoto write them, and the runnables posted to mHandler
         * read them on the handler's thread.
         */
        protected static Address placeAddress;
        protected static String sAddress = "";
        protected static Bitmap mBitmap;
        private String phoneNumber;
        public Double rLat, rLon;
        private int rAlt;
        /**
         * Created when the fragment is constructed, so it is bound to that thread's looper; the
         * worker threads post their view updates through it.
         */
        final Handler mHandler = new Handler();

        // Create runnable for posting
        final Runnable mPhoto = new Runnable() {
            public void run() {
                ivPhoto.setImageBitmap(mBitmap);
            }
        };

        /**
         * Set by the key listener, by repositioning and by a changed coordinate result.
         * saveChanges and SavePlaceIfChanged also compare the text fields directly, so it only
         * adds changes the text fields can't show.
         */
        private boolean waypointChanged = false;
        /**
         * True when the waypoint comes from the footprints database; displayInfo then disables the
         * name, description, save and gallery controls.
         */
        private boolean bFootprints = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        /**
         * The index is stored in the arguments so it survives fragment recreation; onCreateView
         * reads it back.
         */
        public static DetailsFragment newInstance(int index) {
            DetailsFragment f = new DetailsFragment();
            Bundle args = new Bundle();
            args.putInt("index", index);
            f.setArguments(args);
            return f;
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A null container means the fragment has nowhere to be shown, so no view or listeners
            // are built.
            if (container == null) return null;
            View mView = inflater.inflate(R.layout.place, container, false);
                ePlace = (EditText) mView.findViewById(R.id.EditTextPlace);
                tvLoc = (TextView) mView.findViewById(R.id.TextViewLoc);
                eDesc = (EditText) mView.findViewById(R.id.EditTextDesc);
                tvAddr1 = (TextView) mView.findViewById(R.id.TextViewPlaceAddr);
                tvFile = (TextView) mView.findViewById(R.id.TextViewPlaceFile);
                tvPhone = (TextView) mView.findViewById(R.id.TextViewPlacePhone);
                tvWeb = (TextView) mView.findViewById(R.id.TextViewCacheLoc);
                if (!Main.isTablet) eDesc.requestFocus(); // phones only
                tvAlt = (TextView) mView.findViewById(R.id.TextViewLocAlt);
                ivPhoto = (ImageView) mView.findViewById(R.id.ImageViewFootprint);
                bSave = (Button) mView.findViewById(R.id.ButtonSave);
                bShowMap = (Button) mView.findViewById(R.id.ButtonShowMap);
                bGo = (Button) mView.findViewById(R.id.ButtonPlaceGoTo);
                bEdit = (Button) mView.findViewById(R.id.ButtonEditLoc);
                bPhoto = (Button) mView.findViewById(R.id.ButtonPhoto);
                bCamera = (Button) mView.findViewById(R.id.ButtonCamera);
                bMenu = (Button) mView.findViewById(R.id.ButtonPlaceMenu);
                ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An explicit photo path on the waypoint wins; otherwise the photo is looked
                    // up by waypoint name in the photos folder, the same rule showPhoto uses.
                    String f;
                    if (waypoint.getPhotoPath() != null)
                        f = waypoint.getPhotoPath();
                    else
                        f = Main.root + "/Maverick/photos/" + WaypointName + ".jpg";
                    File file = new File(f);
                    if (file.exists()) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            Uri photoURI;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                photoURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
                                intent.setDataAndType(photoURI, "image/*");
                            } else
                                intent.setDataAndType(Uri.fromFile(file), "image/*");
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                });
                mView.findViewById(R.id.ButtonShare).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareLocation();
                    }
                });
                bGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveChanges(CMD_GO);
                }
                });
                bSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SavePlace();
                    // On a single pane the details screen closes after saving; in dual pane it
                    // stays, and the list is not refreshed here.
                    if (!mDualPane)
                        getActivity().finish();
                }
                });
                bMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().openOptionsMenu();
                }
                });
                bShowMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveChanges(CMD_MAP);
                    }
                });
                bEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditLocation();
                }
                });
                // Both pickers report back through onImagesChosen; their activity results arrive
                // in onActivityResult, which hands the data to the matching picker via submit.
                imagePicker = new ImagePicker(this);
                imagePicker.setImagePickerCallback(this);
                imagePicker.setCacheLocation(CacheLocation.EXTERNAL_CACHE_DIR);
                imagePicker.shouldGenerateThumbnails(false);
                bPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting the shown position makes the next WPList.onResume call to
                    // showDetails replace this fragment, so the details and photo are rebuilt
                    // after the picker returns.
                    mShownCheckPosition = -1;
                    imagePicker.pickImage();
                }
                });
                cameraPicker = new CameraImagePicker(this);
                cameraPicker.setImagePickerCallback(this);
                cameraPicker.setCacheLocation(CacheLocation.EXTERNAL_CACHE_DIR);
                cameraPicker.shouldGenerateThumbnails(false);
                bCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShownCheckPosition = -1;
                    cameraPicker.pickImage();
                }
                });
                // Mark the waypoint as changed when name or description is edited
                View.OnKeyListener okl = new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int key, KeyEvent event) {
                        if (waypoint != null && (!ePlace.getText().toString().equals(waypoint.getName()) ||
                                !eDesc.getText().toString().equals(waypoint.getDescription())))
                            waypointChanged = true;
                        return false;
                    }
                };
                ePlace.setOnKeyListener(okl);
                eDesc.setOnKeyListener(okl);
                // Without an index the default -2 makes get throw; the catch leaves waypoint null,
                // displayInfo's NullPointerException handler then leaves the fields blank, and the
                // save paths do nothing.
                int i = getArguments().getInt("index", -2);
                try {
                    waypoint = Main.waypoints.get(i);
                } catch(Exception e) {}
                displayInfo();
                boolean takePhoto = getArguments().getBoolean("takePhoto");
                // A takePhoto request opens the device gallery picker through bPhoto, not the
                // camera.
                if (takePhoto) {
                    bPhoto.performClick();
                }
            return mView;
    }

        @Override
        public void onResume() {
            // Reloads the photo on every resume, so a photo taken or picked while the fragment was
            // paused appears.
            showPhoto();
            super.onResume();
        }

        /**
         * Copies the waypoint into the fields and into rLat, rLon and rAlt, which discards unsaved
         * edits; the discard command relies on this. A null waypoint ends in the
         * NullPointerException handler.
         */
        void displayInfo() {
            try {
                rLat = waypoint.getLatitude();
                rLon = waypoint.getLongitude();
                rAlt = waypoint.getAltitude();
                ePlace.setText(waypoint.getName());
                eDesc.setText(waypoint.getDescription());
                WaypointName = waypoint.getName();
                tvPhone.setText(waypoint.getPhone());
                // Phone and web views are only made visible here, never hidden.
                if (waypoint.getPhone().length() > 0) tvPhone.setVisibility(View.VISIBLE);
                tvWeb.setText(waypoint.getWeb());
                if (waypoint.getWeb().length() > 0) tvWeb.setVisibility(View.VISIBLE);
                updateLocation();
                // getFile is an index into Main.waypointFiles, used both to name the source file
                // and to detect the footprints database.
                String s = Main.waypointFiles.get(waypoint.getFile());
                bFootprints = s.equals("Database.footprints");
                s = (bFootprints) ? "Footprints Database" :
                        s + " @ Maverick/waypoints";
                // Footprints waypoints are read-only in the text fields, save and gallery button;
                // the camera, location edit and menu commands stay enabled.
                ePlace.setEnabled(!bFootprints);
                eDesc.setEnabled(!bFootprints);
                bSave.setEnabled(!bFootprints);
                bPhoto.setEnabled(!bFootprints);
                tvFile.setText(s);
                sAddress = waypoint.getAddress();
                // An empty stored address triggers reverse geocoding; otherwise the stored text is
                // shown and kept in sAddress for sharing.
                if (waypoint.getAddress().equals(""))
                    showAddress();
                else
                    tvAddr1.setText(waypoint.getAddress());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.place, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                // Discard reloads the fields from the stored waypoint in dual pane, or closes the
                // details screen on a single pane.
                case R.id.cmd_discard:
                    if (mDualPane) displayInfo();
                    else getActivity().finish();
                    return true;
                case R.id.cmd_save:
                    SavePlace();
                    if (mDualPane) {
                        // In dual pane the list is rebuilt so a new name or description appears in
                        // its row straight away.
                        RebuildList();
                        notes.notifyDataSetChanged();
                    } else
                        getActivity().finish();
                    return true;
                // In dual pane the waypoint is deleted here and the details pane removed. On a
                // single pane the deletion is delegated: result code CMD_IM_HERE (3) with the
                // waypoint index, which WPList.onActivityResult treats as delete.
                case R.id.cmd_delete:
                    if (mDualPane) {
                        int v = Main.waypoints.indexOf(waypoint);
                        if (v != -1) {
                            if (Main.DeleteWaypointEx(Main.waypoints.get(v))) {
                                RebuildList();
                                notes.notifyDataSetChanged();
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.remove(getFragmentManager().findFragmentById(R.id.details));
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                ft.commit();
                                mShownCheckPosition = -1;
                            }
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", Main.waypoints.indexOf(waypoint));
                        Intent mIntent = new Intent();
                        mIntent.putExtras(bundle);
                        getActivity().setResult(CMD_IM_HERE, mIntent);
                        getActivity().finish();
                    }
                    return true;
                case R.id.cmd_reposition:
                    // Only offered when a last location is known. The new coordinates live in the
                    // fields until SavePlace, so waypointChanged is set to make saveChanges ask.
                    if (Main.mLastLocation != null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Reposition here")
                                .setMessage("Set waypoint coordinates to your current location?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        rLat = Main.mLastLocation.getLatitude();
                                        rLon = Main.mLastLocation.getLongitude();
                                        rAlt = (int) Main.mLastLocation.getAltitude();
                                        updateLocation();
                                        showAddress();
                                        waypointChanged = true;
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
                    }
                    return true;
                case R.id.cmd_im_here:
                    saveChanges(CMD_IM_HERE);
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        /**
         * rLat is a boxed Double and may be null before displayInfo has run, so the coordinate
         * text is skipped then; the altitude line is always written.
         */
        public void updateLocation() {
            if (rLat != null)
                tvLoc.setText(Utils.getNiceLocation(rLat, rLon, ", ", Main.unitLoc));
            tvAlt.setText("\u2191 " + Utils.metersAltToString(rAlt, Main.unitDistance));
        }

        /**
         * Joins the address lines with newlines into sAddress, e.g. lines "A" and "B" give "A\nB".
         * A null address shows "Unknown address" and leaves sAddress empty.
         */
        final Runnable mAddress = new Runnable() {
            public void run() {
                sAddress = "";
                if (placeAddress == null) {
                    tvAddr1.setText("Unknown address");
                } else {
                    for (int i = 0; i <= placeAddress.getMaxAddressLineIndex(); i++) {
                        sAddress = sAddress + (sAddress.equals("") ? "" : "\n")
                                + placeAddress.getAddressLine(i);
                    }
                    tvAddr1.setText(sAddress);
                }
            }
        };

        final Runnable mAddressError = new Runnable() {
            public void run() {
                tvAddr1.setText("Error resolving address");
            }
        };

        /**
         * Geocoder.getFromLocation can block on a network lookup, so it runs on a worker thread
         * and the result is posted to mHandler. Coordinates above 90 or 180 return without
         * posting, leaving the label unchanged. A null rLat fails on unboxing inside the try and
         * shows the error text.
         */
        private void showAddress() {
            Thread t = new Thread() {
                public void run() {
                    try {
                        Geocoder gc = new Geocoder(getActivity(), Locale.getDefault());
                        if (rLat > 90 || rLon > 180) return;
                        if (gc == null) return;
                        List<Address> addresses = gc.getFromLocation(rLat, rLon, 1);
                        if (addresses.size() > 0)
                            placeAddress = addresses.get(0);
                        else
                            placeAddress = null;
                        mHandler.post(mAddress);
                    } catch (Exception e) {
                        mHandler.post(mAddressError);
                        e.printStackTrace();
                    }
                }
            };
            t.start();
        }

        /**
         * Decodes the photo off the UI thread into the shared mBitmap and posts mPhoto to display
         * it. A missing or unreadable file leaves the image view unchanged.
         */
        private void showPhoto() {
            Thread t = new Thread() {
                public void run() {
            if (waypoint == null) return;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves both sides of a default-path photo, e.g. 4000x3000 decodes
            // to 2000x1500. A photo from an explicit path is decoded at full size.
            options.inSampleSize = 2;
            String path = waypoint.getPhotoPath();
            if (path == null)
                path = Main.root + "/Maverick/photos/" + WaypointName + ".jpg";
            else options.inSampleSize = 1;
            mBitmap = BitmapFactory.decodeFile(path, options);
            if (mBitmap != null) {
                mHandler.removeMessages(0);
                // The bitmap is shown 100 ms later; earlier messages on the handler with code 0
                // are removed first.
                mHandler.postDelayed(mPhoto, 100);
            }
            }
            };
            t.start();
        }

        /**
         * Performs the navigation chosen before the save prompt; CMD_SAVE and CMD_NONE do nothing,
         * so those calls only save or discard.
         */
        private void done(int cmd) {
            switch (cmd) {
                case CMD_MAP:
                    ShowPlaceOnMap();
                    break;
                case CMD_GO:
                    GoTo();
                    break;
                case CMD_IM_HERE:
                    ImHere();
                    break;
            }
        }

        /**
         * Sets the result and finishes the activity, as ShowPlaceOnMap and GoTo do.
         */
        public void ImHere() {
            Bundle bundle = new Bundle();
            bundle.putInt("id", Main.waypoints.indexOf(waypoint));
            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            getActivity().setResult(CMD_IM_HERE +1, mIntent);
            getActivity().finish();
        }

        /**
         * Runs done(cmd) at once when nothing differs from the stored waypoint and returns false.
         * Otherwise it asks whether to save, performs the command after either answer, and returns
         * true. DetailsActivity uses that return value to decide whether the back key was
         * consumed.
         */
        private boolean saveChanges(final int cmd) {
            try {
                if (!waypointChanged && ePlace.getText().toString().equals(waypoint.getName()) &&
                        eDesc.getText().toString().equals(waypoint.getDescription()))
                    done(cmd);
                else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Waypoint changed")
                            .setMessage("Save changes?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SavePlace();
                                    done(cmd);
                                    // For navigation commands done has already finished the
                                    // activity. For CMD_SAVE from the back key, this is what
                                    // closes DetailsActivity after the dialog.
                                    if (!mDualPane)
                                        getActivity().finish();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    done(cmd);
                                    if (!mDualPane)
                                        getActivity().finish();
                                }
                            }).show();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // False also results when an exception occurs, e.g. a null waypoint, so the back key
            // then behaves normally.
            return false;
        }

        private void shareLocation() {
            // Shares the unsaved on-screen coordinates and the last resolved address, not
            // necessarily what is stored in the waypoint.
            Intent intent = new Intent(getActivity(), SharePlace.class);
            intent.putExtra("Lat", rLat);
            intent.putExtra("Lon", rLon);
            intent.putExtra("Name", WaypointName);
            intent.putExtra("Address", sAddress);
            startActivity(intent);
        }

        public void EditLocation() {
            // Clearing loadedIndex means WPList.onResume, which runs when Coordinates returns,
            // selects by the current check position instead of jumping back to the waypoint given
            // at launch.
            loadedIndex = -1;
            Intent intent = new Intent();
            intent.setClass(getActivity(), Coordinates.class);
            intent.putExtra("Lat", rLat);
            intent.putExtra("Lon", rLon);
            intent.putExtra("Alt", rAlt);
            // Request code 0; the result returns through case 0 of this fragment's
            // onActivityResult.
            startActivityForResult(intent, 0);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Result code 12 is handled exactly like RESULT_OK; other result codes are ignored.
            switch (resultCode) {
                case RESULT_OK:
                case 12:
                    // Because these are switch labels, the Picker constants are compile-time
                    // constants distinct from 0 and 1.
                    switch (requestCode) {
                        case Picker.PICK_IMAGE_DEVICE:
                            imagePicker.submit(data);
                            break;
                        case Picker.PICK_IMAGE_CAMERA:
                            cameraPicker.submit(data);
                            break;
                        // Ensures the photos folder exists and removes the name-based photo before
                        // reading the picked image and reloading the view.
                        case 1:
                            if (waypoint != null) {
                                File f = new File(Main.root + "/Maverick/photos/");
                                if (!f.exists()) f.mkdir();
                                File original = new File(Main.root + "/Maverick/photos/" + waypoint.getName() + ".jpg");
                                if (original.exists()) original.delete();
                                getPicture(data.getData());
                                showPhoto();
                            }
                            break;
                        case 0:
                            // Result from Coordinates: rLat, rLon and rAlt take the returned
                            // values, and the old ones are kept for comparison.
                            Bundle extras = data.getExtras();
                            Double oldLat = rLat;
                            Double oldLon = rLon;
                            int oldAlt = rAlt;
                            rLat = extras.getDouble("Lat");
                            rLon = extras.getDouble("Lon");
                            rAlt = extras.getInt("Alt");
                            // Double.equals compares values, so a result identical to the current
                            // coordinates and altitude changes nothing and leaves the waypoint
                            // unmarked. Any difference updates the text, marks the change and
                            // looks up the new address.
                            if (!rLat.equals(oldLat) || !rLon.equals(oldLon) || (oldAlt != rAlt)) {
                                updateLocation();
                                waypointChanged = true;
                                showAddress();
                            }
                            break;
                    }
            }
        }

        /**
         * Resolves the content URI to a file path through the MediaStore DATA column and decodes
         * that file; the cursor is positioned on its first row before the column is read.
         */
        public Bitmap getPicture(Uri selectedImage) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContext().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            return (BitmapFactory.decodeFile(picturePath));
        }

        /**
         * Copies the fields and the edited coordinates into the waypoint and writes its whole file
         * through Main.SaveWaypoints.
         */
        public void SavePlace() {
            if (waypoint == null) return;
            String s = ePlace.getText().toString();
            // The default photo path is tied to the name, so a rename moves the photo too; e.g.
            // photos/Camp.jpg becomes photos/Lake.jpg when Camp is renamed to Lake. A waypoint's
            // explicit photo path is left alone.
            if (!(s.equals(WaypointName))) {
                //rename photo
                File oldfile = new File(Main.root + "/Maverick/photos/", WaypointName + ".jpg");
                if (oldfile.exists()) {
                    File newfile = new File(Main.root + "/Maverick/photos/", s + ".jpg" );
                    oldfile.renameTo(newfile);
                }
                WaypointName = s;
            }
            waypoint.setName(s);
            waypoint.setLatitude(rLat);
            waypoint.setLongitude(rLon);
            waypoint.setAltitude(rAlt);
            waypoint.setDescription(eDesc.getText().toString());
            Main.SaveWaypoints(waypoint.getFile());
            Main.HidePlacePanel();
        }

        /**
         * Used by WPList before it swaps in another waypoint. It saves and refreshes the list only
         * when something differs, and returns whether a save happened.
         */
        public boolean SavePlaceIfChanged() {
            if (waypoint != null) {
                if (waypointChanged || !ePlace.getText().toString().equals(waypoint.getName()) ||
                        !eDesc.getText().toString().equals(waypoint.getDescription())) {
                    SavePlace();
                    RebuildList();
                    notes.notifyDataSetChanged();
                    return true;
                }
            }
            return false;
        }

        /**
         * Result CMD_MAP + 1 = 2 tells the caller to show the waypoint with this index on the map.
         */
        public void ShowPlaceOnMap() {
            Bundle bundle = new Bundle();
            bundle.putInt("id", Main.waypoints.indexOf(waypoint));
            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            getActivity().setResult(CMD_MAP + 1, mIntent);
            getActivity().finish();
        }

        protected void GoTo() {
            Bundle bundle = new Bundle();
            bundle.putInt("id", Main.waypoints.indexOf(waypoint));
            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            getActivity().setResult(CMD_GO + 3, mIntent);
            getActivity().finish();
        }

        /**
         * Only the first chosen image is used; its file is moved over any existing name-based
         * photo. The view reloads only when the rename succeeds.
         */
        @Override
        public void onImagesChosen(List<ChosenImage> images) {
            File f = new File(Main.root + "/Maverick/photos/");
            if (!f.exists()) f.mkdir();
            File target = new File(f, waypoint.getName() + ".jpg");
            if (target.exists()) target.delete();
            ChosenFile cf = images.get(0);
            Log.i("", cf.getOriginalPath());
            File source = new File(cf.getOriginalPath());
            if (source.renameTo(target)) showPhoto();
        }

        @Override
        public void onError(String error) {
        }
    }

    /**
     * Distance-sorted waypoint list. It decides on each resume whether details go in the visible
     * details frame or in DetailsActivity, and it receives DetailsActivity's result codes.
     */
    public static class WPList extends ListFragment {
		/**
		 * Index into Main.waypoints of the selected waypoint, not a row position; -1 means nothing
		 * selected yet.
		 */
		int mCurCheckPosition = -1;

        @Override
        public void onActivityCreated(Bundle savedState) {
            super.onActivityCreated(savedState);
			setHasOptionsMenu(true);
			registerForContextMenu(getListView());
		}
			
		@Override
		public void onResume() {
			super.onResume();
            // Rebuilt and re-adapted on every resume, so edits, deletions and file selection
            // changes made elsewhere appear.
            RebuildList();
			notes = new SimpleAdapter(getActivity(), list,
			        R.layout.two_line_row_track, new String[] {"line1", "line2", "dist" },
			        new int[] {R.id.txt, R.id.text2, R.id.text3 });
			setListAdapter(notes);
			// Restores the scroll position recorded in onListItemClick before the details screen
			// was opened.
			getListView().setSelectionFromTop(listTopPos, listTopY);

			// Check to see if we have a frame in which to embed the details
			// fragment directly in the containing UI.
			View detailsFrame = getActivity().findViewById(R.id.details);
			mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

			if (mDualPane) {
				// In dual-pane mode, the list view highlights the selected item.
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// Make sure our UI is in the correct state.
				if (loadedIndex != -1) showDetails(loadedIndex);
				else if (mCurCheckPosition == -1) {
					// Without a launch waypoint or prior selection, the waypoint in the first
					// visible row is chosen. With an empty list the selection stays -1, and the
					// details fragment then shows an empty form.
					int pos = getListView().getFirstVisiblePosition();
                    if (list.size() > 0)
                        mCurCheckPosition = Integer.parseInt(list.get(pos).get("index"));
				}
				// After the loadedIndex branch this is a second call with the same index;
				// mShownCheckPosition already matches, so it only re-checks the row.
				showDetails(mCurCheckPosition);
			}
		}

		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.waypoints, menu);
		}

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
			Intent intent;
			switch (item.getItemId()) {
	        case R.id.cmd_wp_files:
	            intent = new Intent(getActivity(), WaypointFiles.class);
	            startActivity(intent);
	            break;
	        default:
	            break;
		    }
			// The files screen is started without a result; the new selection takes effect through
			// RebuildList when this fragment resumes.
			return super.onOptionsItemSelected(item);
	    }

        @Override
	    public void onCreateContextMenu(ContextMenu menu, View v,
	            ContextMenu.ContextMenuInfo menuInfo) {
	        super.onCreateContextMenu(menu, v, menuInfo);
	    menu.add(0, R.id.cmd_delete, 0, R.string.delete);
	    menu.add(0, R.id.cmd_im_here, 0, R.string.imhere);
	    }

        @Override
	    public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// SimpleAdapter returns the row position as the item id, so this picks the row in list and
		// reads its waypoint index.
		long listId = getListAdapter().getItemId(info.position);
	    int id = Integer.parseInt(list.get((int) listId).get("index"));
	    switch(item.getItemId()) {
		case R.id.cmd_delete:
	        deleteWaypoint(id);
			if (mDualPane) {
	            try {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
	                ft.remove(getFragmentManager().findFragmentById(R.id.details));
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();
					// After the details fragment is removed, the reset makes the next showDetails
					// add a new one.
					mShownCheckPosition = -1;
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	        }
			break;
		case R.id.cmd_im_here:
			Bundle bundle = new Bundle();
			bundle.putInt("id", id);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			getActivity().setResult(CMD_IM_HERE + 1, mIntent);
			getActivity().finish();
			break;
		}
		return true;
		}
	    
	    /**
	     * Static so onActivityResult and other callers can use it; id is an index into
	     * Main.waypoints, and the list is refreshed only when Main reports the deletion succeeded.
	     */
	    public static void deleteWaypoint(int id) {
	        if (Main.DeleteWaypointEx(Main.waypoints.get(id))) {
	            RebuildList();
	            notes.notifyDataSetChanged();
	        }
	    }
		
		@Override
        public void onListItemClick(ListView l, View v, int pos, long id) {
			// Rows at position 10 and beyond call Utils.liteVersion instead of opening; since rows
			// are sorted by distance, only the ten nearest waypoints open.
			if (pos >= 10) {
                Utils.liteVersion(getActivity());
                return;
            }
            int w = Integer.parseInt(list.get(pos).get("index"));
            // Example: if row 3 is the first visible and its top is at -20 px, onResume later
            // scrolls back to row 3 shifted up by 20 px.
            listTopPos = l.getFirstVisiblePosition();
            View v2 = l.getChildAt(0);
            listTopY = (v2 == null) ? 0 : v2.getTop();
            showDetails(w);
        }
        
        /**
         * Makes index the selection. In dual pane it checks the matching row and replaces the
         * details fragment if a different waypoint is showing; on a single pane it opens
         * DetailsActivity with request code 0.
         */
        void showDetails(int index) {
            mCurCheckPosition = index;
			if (mDualPane) {
				// We can display everything in-place with fragments.
				// Have the list highlight this item and show the data.
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// Rows are matched by their stored waypoint index as text, since sorting puts
				// waypoints at different row positions.
				for (int r = 0; r < list.size(); r++)
					if (list.get(r).get("index").equals(index + "")) getListView().setItemChecked(r, true);

				// Check what fragment is currently shown, replace if needed.
                DetailsFragment details = (DetailsFragment) getFragmentManager().findFragmentById(R.id.details);
                if (mShownCheckPosition != mCurCheckPosition) {
                    if (details != null) {
                        // Unsaved edits of the outgoing waypoint are saved before its fragment is
                        // replaced; the return value is not needed here.
                        if (details.SavePlaceIfChanged()) {
                    }
                    }
                    details = DetailsFragment.newInstance(index);

                    // Execute a transaction, replacing any existing fragment
                    // with this one inside the frame.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.details, details);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();

                    // Recording the shown index makes repeated calls for the same waypoint leave
                    // the fragment alone.
                    mShownCheckPosition = index;

                }
            } else {
				// Otherwise we need to launch a new activity to display
				// the details fragment with the selected waypoint.
				Intent intent = new Intent();
				intent.setClass(this.getActivity(), DetailsActivity.class);
				intent.putExtra("index", index);
                startActivityForResult(intent, 0);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 0:
                    Bundle extras;
                    // No data, such as after the back key with no result set, leaves the list as
                    // it is.
                    if (data != null) extras = data.getExtras();
                    else return;
                    switch (resultCode) {
                        case RESULT_OK:
                            if (extras != null) {
                                // RESULT_OK with extras only rebuilds the list, picking up changes
                                // saved on the details screen.
                                RebuildList();
                                notes.notifyDataSetChanged();
                            }
                            break;
                        // Navigation results from the details screen pass straight through to this
                        // activity's caller with the same code and extras.
                        case CMD_MAP + 1:
                        case CMD_GO + 3:
                        case CMD_IM_HERE + 1:
                            Intent mIntent = new Intent();
                            mIntent.putExtras(extras);
                            getActivity().setResult(resultCode, mIntent);
                            getActivity().finish();
                            break;
                        // Code 3 is the single-pane delete request from DetailsFragment; the
                        // extras carry the waypoint index.
                        case CMD_IM_HERE: //delete
                            if (extras != null) {
                                int id = extras.getInt("id");
                                deleteWaypoint(id);
                            }
                            break;
                    }
            }
        }
    }

    // Shows details in a second activity for half-screen layouts.
	public static class DetailsActivity extends ActionBarActivity {
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getSupportActionBar().setTitle("Waypoint");

			// When the layout has two panes the details are shown inline by WPList, so this
			// activity closes at once.
			if (Main.isTwoPanes()) {
				// With two panes the details are shown in-line,
				// so we don't need this activity.
				finish();

			} else {
			// On recreation the fragment manager restores the existing fragment, so one is added
			// only on first creation. The intent extras (index and takePhoto) become its
			// arguments.
			if (savedInstanceState == null) {
					// During initial setup, plug in the details fragment.
					Fragment details = new DetailsFragment();
					details.setArguments(getIntent().getExtras());
					getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
				}
			}
		}

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // The back key goes through saveChanges with CMD_SAVE, which does nothing
                    // further once saving is settled.
                    DetailsFragment df = (DetailsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
                    // A true return means the save dialog is showing, so the key is consumed; the
                    // dialog's buttons finish the activity themselves.
                    if (df.saveChanges(CMD_SAVE)) return true;
                    break;
            }
            return super.onKeyDown(keyCode, event);
        }
    }
}
