package com.dornefen.maverick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Place extends Activity {
	/**
	 * Action chosen when leaving; done maps each one to the result it sets before finishing, and
	 * CMD_SAVE sets no result and only finishes.
	 */
	private static final int CMD_SAVE = 0;
	private static final int CMD_MAP = 1;
	private static final int CMD_GO = 2;
	private static final int CMD_IM_HERE = 3;

	private Button	bGo, bEdit, bSave, bShowMap, bPhoto, bContacts;
	private EditText ePlace, eDesc;
	private TextView tvLoc, tvFile, tvAlt;
	private ImageView ivPhoto;
	/**
	 * Working coordinates, copied from the waypoint in onCreate and changed by Coordinates or
	 * Reposition; they reach the waypoint only in SavePlace. rAlt is in meters, as updateLocation
	 * formats it.
	 */
	public Double rLat, rLon;
	private int rAlt;
	private String WaypointName, phoneNumber;
	private Waypoint waypoint;
	/**
	 * Static so the geocoder thread can hand its result to mAddress; sAddress holds the stored
	 * address until a lookup replaces it with the joined address lines.
	 */
	protected static Address placeAddress;
	protected static String sAddress = "";
	protected TextView tvAddr1, tvAddr2;

	/**
	 * Written by the photo thread, then shown by mPhoto on the UI thread.
	 */
	protected static Bitmap mBitmap;
	final Runnable mPhoto = new Runnable() {
		@Override
		public void run() {
			ivPhoto.setImageBitmap(mBitmap);
		}
	};

	/**
	 * Created with the activity, so it posts to the looper of the thread that built it, which is
	 * where views may be touched.
	 */
	final Handler mHandler = new Handler();

	/**
	 * Set by key edits, Reposition and new coordinates; saveChanges also compares the text fields
	 * directly, so this flag is what catches coordinate changes.
	 */
	private boolean waypointChanged = false;
	/**
	 * True when the waypoint comes from the footprints database; such entries are read-only here
	 * and show their stored address when it is not empty.
	 */
	private boolean bFootprints = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place);

		ePlace = (EditText) findViewById(R.id.EditTextPlace);
		tvLoc = (TextView) findViewById(R.id.TextViewLoc);
		eDesc = (EditText) findViewById(R.id.EditTextDesc);
		tvAddr1 = (TextView) findViewById(R.id.TextViewPlaceAddr);
		tvFile = (TextView) findViewById(R.id.TextViewPlaceFile);
		tvAlt = (TextView) findViewById(R.id.TextViewLocAlt);
		ivPhoto = (ImageView) findViewById(R.id.ImageViewFootprint);
		ivPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String f;
				// A stored photo path wins; otherwise the photo is looked up under the waypoint's
				// name, which is where the camera result and SavePlace's rename put it.
				if (waypoint.getPhotoPath() != null) {
					f = waypoint.getPhotoPath();
				} else {
					f = Main.root + "/Maverick/photos/" + WaypointName + ".jpg";
				}
				File file = new File(f);
				// Nothing opens without a file; a failure to start a viewer is caught and only
				// logged.
				if (file.exists()) {
					try {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://" + f), "image/jpg");
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		bSave = (Button) findViewById(R.id.ButtonSave);
		bShowMap = (Button) findViewById(R.id.ButtonShowMap);
		bGo = (Button) findViewById(R.id.ButtonPlaceGoTo);
		bEdit = (Button) findViewById(R.id.ButtonEditLoc);
		bPhoto = (Button) findViewById(R.id.ButtonPhoto);

		findViewById(R.id.ButtonShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareLocation();
			}
		});

		bGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				saveChanges(CMD_GO);
			}
		});

		bSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SavePlace();
				finish();
			}
		});

		bShowMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				saveChanges(CMD_MAP);
			}
		});

		bEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				EditLocation();
			}
		});

		// Get waypoint from intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
			// The extra is an index into Main.waypoints; a bad index throws and the activity
			// closes before any field is read.
			waypoint = Main.waypoints.get(extras.getInt("Waypoint"));
			} catch (Exception e) {
				finish();
				return;
			}
			rLat = waypoint.getLatitude();
			rLon = waypoint.getLongitude();
			rAlt = waypoint.getAltitude();
			ePlace.setText(waypoint.getName());
			eDesc.setText(waypoint.getDescription());
			WaypointName = waypoint.getName();
			sAddress = waypoint.getAddress();
			updateLocation();
			
			// Maps the waypoint's file index to its file name; only that exact name marks the
			// footprints database.
			String s = Main.waypointFiles.get(waypoint.getFile());
			bFootprints = s.equals("Database.footprints");
			if (bFootprints) {
				s = "Footprints Database";
			} else {
				s += " @ maverick/waypoints";
			}
			// Footprint entries cannot be renamed, described, saved or given a photo; the
			// coordinate, map and go buttons stay usable.
			ePlace.setEnabled(!bFootprints);
			eDesc.setEnabled(!bFootprints);
			bSave.setEnabled(!bFootprints);
			bPhoto.setEnabled(bFootprints ? false : true);
			tvFile.setText(s);
			// A stored address is shown as is and no lookup runs; an empty one starts the
			// geocoder.
			if (bFootprints) {
				if (!waypoint.getAddress().equals("")) {
					tvAddr1.setText(waypoint.getAddress());
				} else {
					showAddress();
				}
			}
		}

		bPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// The camera writes to a fixed temp file; request 0 in onActivityResult moves it
				// under the waypoint's name.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Main.root + "/Maverick/temp.jpg")));
				startActivityForResult(intent, 0);
			}
		});

		// Footprint waypoints were handled above; every other waypoint is geocoded here, even when
		// it already has a stored address.
		if (!bFootprints)
			showAddress();

		View.OnKeyListener okl = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int key, KeyEvent arg2) {
				// Marks the waypoint changed when either text differs from the stored value;
				// nothing clears the flag, so typing the old text back still counts as a change.
				if (!(ePlace.getText().toString().equals(waypoint.getName()) && eDesc.getText().toString().equals(
						waypoint.getDescription()))) {
					waypointChanged = true;
				}
				return false;
			}
		};
		ePlace.setOnKeyListener(okl);
		eDesc.setOnKeyListener(okl);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the photo on each resume, which also covers the return from the camera.
		showPhoto();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;

		switch (keyCode) {
		// Back does not close directly; it goes through the save prompt and then finishes with no
		// result set.
		case KeyEvent.KEYCODE_BACK:
			saveChanges(CMD_SAVE);
			retValue = true;
			break;
		default:
			retValue = super.onKeyDown(keyCode, event);
			break;
		}
		return retValue;
	}

	/**
	 * Runs the chosen action and then finishes; ShowPlaceOnMap and GoTo also call finish
	 * themselves.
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
		case CMD_SAVE:
			break;
		}
		finish();
	}

	/**
	 * Result code 4 with the waypoint's index; done finishes afterwards.
	 */
	private void ImHere() {
		Bundle bundle2 = new Bundle();
		bundle2.putInt("id", Main.waypoints.indexOf(waypoint));
		Intent mIntent2 = new Intent();
		mIntent2.putExtras(bundle2);
		setResult(4, mIntent2);
	}

	private void saveChanges(final int cmd) {
		// With pending edits a dialog opens, and done runs only from one of its buttons, so the
		// activity stays open until the user answers. Example: the name is unchanged but
		// Reposition moved the point, so waypointChanged is true and the prompt appears.
		if (waypointChanged || !ePlace.getText().toString().equals(waypoint.getName())
				|| !eDesc.getText().toString().equals(waypoint.getDescription())) {
			new AlertDialog.Builder(this).setTitle("Waypoint changed").setMessage("Save changes?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SavePlace();
							done(cmd);
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							done(cmd);
						}
					}).show();
		} else {
			done(cmd);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean supRetVal = super.onCreateOptionsMenu(menu);

		// Item ids 0 to 4 are the cases of onOptionsItemSelected; they are separate from the CMD_
		// constants.
		MenuItem mnu = menu.add(0, 0, 0, getString(R.string.save));
		mnu.setIcon(R.drawable.ok);

		mnu = menu.add(0, 1, 0, getString(R.string.discard));
		mnu.setIcon(R.drawable.cancel);

		mnu = menu.add(0, 2, 0, getString(R.string.imhere));
		mnu.setIcon(R.drawable.down32);

		mnu = menu.add(0, 3, 0, getString(R.string.delete));
		mnu.setIcon(R.drawable.trash);

		mnu = menu.add(0, 4, 0, getString(R.string.reposition));
		mnu.setIcon(R.drawable.dot);

		return supRetVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
		// Save and Discard finish with no result; Delete returns code 3 with the index and leaves
		// the removal to the caller.
		case 0: // Save
			SavePlace();
			finish();
			break;
		case 1: // Discard
			finish();
			break;
		case 2: // Set my location to waypoint coordinates
			saveChanges(CMD_IM_HERE);
			break;
		case 3: // Delete
			Bundle bundle = new Bundle();
			bundle.putInt("id", Main.waypoints.indexOf(waypoint));
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			setResult(3, mIntent);
			finish();
			break;
		case 4: // Reposition
			// Without a last known fix this item does nothing.
			if (Main.mLastLocation != null) {
				new AlertDialog.Builder(this)
						.setTitle("Reposition here")
						.setMessage("Set waypoint coordinates to your current location?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								rLat = Main.mLastLocation.getLatitude();
								rLon = Main.mLastLocation.getLongitude();
								// The fix's altitude is cut to whole meters.
								rAlt = (int) Main.mLastLocation.getAltitude();
								updateLocation();
								showAddress();
								waypointChanged = true;
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cancel.
							}
						}).show();
			}
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	private void updateLocation() {
		// The location text is skipped while rLat is null; the altitude line is written
		// regardless.
		if (rLat != null)
			tvLoc.setText(Utils.getNiceLocation(rLat, rLon, ", ", Main.unitLoc));
		tvAlt.setText("\u2191 " + Utils.metersAltToString(rAlt, Main.unitDistance));
	}

	private void shareLocation() {
		// Sends the working values, so unsaved coordinate edits are shared too.
		Intent intent = new Intent(this, SharePlace.class);
		intent.putExtra("Lat", rLat);
		intent.putExtra("Lon", rLon);
		intent.putExtra("Name", WaypointName);
		// sAddress starts as the stored address, which the geocoder callback replaces.
		intent.putExtra("Address", sAddress);
		startActivity(intent);
	}

	public void EditLocation() {
		Intent intent = new Intent();
		intent.setClass(this, Coordinates.class);
		intent.putExtra("Lat", rLat);
		intent.putExtra("Lon", rLon);
		intent.putExtra("Alt", rAlt);
		// Request 1; the new values come back in onActivityResult.
		startActivityForResult(intent, 1);
	}

	public void SavePlace() {
		String newName = ePlace.getText().toString();
		// A renamed waypoint takes its photo along, because photos are found by name. Example:
		// renaming Lake to Camp moves photos/Lake.jpg to photos/Camp.jpg; if there is no Lake.jpg,
		// nothing moves.
		if (!newName.equals(WaypointName)) {
			// Waypoint changed. File name needs to be changed
			File file1 = new File(Main.root + "/Maverick/photos", WaypointName + ".jpg");
			if (file1.exists()) {
				File file2 = new File(Main.root + "/Maverick/photos", newName + ".jpg");
				file1.renameTo(file2);
			}
		}

		waypoint.setName(newName);
		waypoint.setLatitude(rLat);
		waypoint.setLongitude(rLon);
		waypoint.setAltitude(rAlt);
		waypoint.setDescription(eDesc.getText().toString());

		// Writes back the whole file the waypoint belongs to.
		Main.SaveWaypoints(waypoint.getFile());

		Main.HidePlacePanel();
	}

	public void ShowPlaceOnMap() {
		Bundle bundle = new Bundle();
		bundle.putInt("id", Main.waypoints.indexOf(waypoint));
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		// Result code 2; codes 2 to 5 all carry the waypoint's position in the shared list under
		// id.
		setResult(2, mIntent);
		finish();
	}

	protected void GoTo() {
		Bundle bundle = new Bundle();
		bundle.putInt("id", Main.waypoints.indexOf(waypoint));
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		// Result code 5, used for navigating to the waypoint.
		setResult(5, mIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Coordinates answers its Save with 12.
		if (resultCode == RESULT_OK || resultCode == 12) {
			switch (requestCode) {
			case 0:
				// The camera wrote temp.jpg; it becomes the photo under the waypoint's name.
				new File(Main.root + "/Maverick/photos").mkdirs();
				new File(Main.root + "/Maverick/temp.jpg").renameTo(new File(Main.root + "/Maverick/photos", WaypointName + ".jpg"));
				showPhoto();
				break;
			case 1:
				// Coordinates.
				Bundle bundle = intent.getExtras();
				// The old values are kept for comparison; only a real change marks the waypoint
				// changed and starts a new address lookup. Example: getting back the same 48.1,
				// 11.5 and 500 skips all three steps.
				Double rLat2 = rLat, rLon2 = rLon;
				int rAlr2 = rAlt;
				rLat = bundle.getDouble("Lat");
				rLon = bundle.getDouble("Lon");
				rAlt = bundle.getInt("Alt");
				if (!rLat.equals(rLat2) || !rLon.equals(rLon2) || rAlr2 != rAlt) {
					updateLocation();
					waypointChanged = true;
					showAddress();
				}
				break;
			}
		}
	}

	private void showPhoto() {
		Thread t = new Thread() {
			public void run() {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Photos under the default name are decoded at half width and half height; a
				// stored path is decoded at full size.
				options.inSampleSize = 2;
				String path = waypoint.getPhotoPath();
				if (path == null) {
					path = Main.root + "/Maverick/photos/" + WaypointName + ".jpg";
				} else {
					options.inSampleSize = 1;
				}
				mBitmap = BitmapFactory.decodeFile(path, options);

				// A missing or unreadable file gives null, and the view keeps its current image.
				if (mBitmap != null)
					mHandler.post(mPhoto);
			}
		};
		t.start();
	}

	private void showAddress() {
		Thread t = new Thread() {
			public void run() {
				try {
					Geocoder gc = new Geocoder(Place.this, Locale.getDefault());
					// Only coordinates within these upper bounds are looked up; otherwise nothing
					// is posted and the address text stays as it was.
					if (rLat <= 90 && rLon <= 180) {
						List<Address> addresses = gc.getFromLocation(rLat, rLon, 1);
						if (addresses.size() > 0) {
							placeAddress = addresses.get(0);
						} else {
							placeAddress = null;
						}
						// An empty result still posts, so the view reads Unknown address.
						mHandler.post(mAddress);
					}
				} catch (IOException e) {
					mHandler.post(mAddressError);
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	final Runnable mAddress = new Runnable() {
		public void run() {
			// Rebuilt from scratch, so sharing sends the geocoded lines instead of the stored
			// address. Example: the lines A and B give A, a newline, then B; the first line gets
			// no leading newline.
			sAddress = "";
			if (placeAddress == null) {
				tvAddr1.setText("Unknown address");
			} else {
				for (int i = 0; i <= placeAddress.getMaxAddressLineIndex(); i++) {
					sAddress += (sAddress.equals("") ? "" : "\n") + placeAddress.getAddressLine(i);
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

}
