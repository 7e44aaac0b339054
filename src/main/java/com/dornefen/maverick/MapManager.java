/*
 * Lists map or overlay sources, depending on the "type" extra, and returns the chosen one to the
 * caller. RebuildList fills one list of row maps (keys line1, line2, folder, favorite, sometimes
 * internal) from the built-in source table, the favorites list, subfolders of
 * Main.root/Maverick/<type> and, for maps, atlas files in Maverick/maps and Locus/maps. A touch
 * listener records where each tap lifts, and onItemClick uses that x to decide between picking the
 * row and toggling its favorite or atlas mark. onPause writes the favorites list to favorites.lst
 * and the selected atlas to shared preferences; favorites is the same list object held in Main.
 */
package com.dornefen.maverick;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dornefen.maverick.model.MapSource;
import com.dornefen.maverick.model.OverlaySource;
import com.dornefen.maverick.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MapManager
    extends ActionBarActivity
    implements AdapterView.OnItemClickListener {

  /**
   * Backing data for the adapter; rows are mutated in place and shown again via
   * notifyDataSetChanged, so they must stay in the same order as the displayed rows.
   */
  ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
  private ListView lv;
  private SimpleAdapter notes;
  /**
   * Pixel x of the last ACTION_UP on the list; the touch listener runs before the list performs
   * the click, so onItemClick sees the x of the tap that triggered it.
   */
  private float mClickX;
  /**
   * Screen density, used to turn the 64dp checkbox column width into pixels.
   */
  private float scaleUI;
  /**
   * Holds the same list as Main's favorites field rather than a copy, so adds and removes here are
   * visible to Main at once.
   */
  private ArrayList< String> favorites;
  /**
   * Selected atlas path, or "" when none; reloaded from Main.currentAtlas on every resume and
   * written to preferences on pause.
   */
  private String atlas;
  private String mType;
  private boolean isMap;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mType = this.getIntent().getStringExtra("type");
    // A type equal to MapSource.TYPE means map mode; any other type means overlay mode, which
    // picks the overlay tables and skips the atlas sections.
    isMap = mType.equals(MapSource.TYPE);
    favorites = (isMap ? Main.mapSourcesFavorites : Main.overlaySourcesFavorites);

    setContentView(R.layout.map_manager);

    Utils.setActionBarText(this, getSupportActionBar(), "Map Sources", Utils.getNiceRoot(Main.root) + "/Maverick/" + mType);

    lv = (ListView) findViewById(R.id.list);
    lv.setOnItemClickListener(this);

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    scaleUI = metrics.density;

    lv.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent me) {

        switch( me.getAction() ) {
          case MotionEvent.ACTION_UP:
            mClickX = me.getX();
            break;

          case MotionEvent.ACTION_DOWN:
            break;

          case MotionEvent.ACTION_CANCEL:
            break;

        }

        // false, so that click or long-click will be handled as well.
        return false;  // true = eat the event
      }
    });

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    // Taken before the list is rebuilt, so a resume drops any atlas toggle that was not passed
    // back to Main.
    atlas = Main.currentAtlas;
    super.onResume();

    // The list must be filled before the adapter is created; each resume builds a new adapter over
    // the same list object.
    RebuildList();

    notes = new SimpleAdapter(this, list,
        R.layout.two_line_row_wps,
        new String[]{"line1", "line2", "favorite"},
        new int[]{R.id.txt, R.id.text2, R.id.text3});

    lv.setAdapter(notes);
  }

  @Override
  protected void onPause() {

    // Persisted on every pause, so favorite toggles survive even when the activity is left with
    // the back button.
    Utils.saveListAsFile(favorites, Main.root + "/Maverick/" + mType + "/favorites.lst");
    
    // Save our current Atlas to preferences
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = sp.edit();
    // Stores "" after the user clears the atlas mark, not a removed key.
    editor.putString("atlas", this.atlas);

    // Commit the edits!
    editor.commit();    
    
    super.onPause();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The context menu position indexes the adapter, which wraps list, so the row map is returned
    // as-is.
    HashMap<String, String> item = (HashMap<String, String>) notes.getItem(info.position);

    mapProperties(item);
  }

  /**
   * Shows the row's folder in a dialog; built-in rows carry the internal key and get a read-only
   * field, while favorite rows rebuilt in RebuildList lack that key and stay editable.
   */
  void mapProperties(HashMap<String, String> item) {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.map_properties);

    EditText edMapFolder = (EditText) dialog.findViewById(R.id.edMapFolder);
    edMapFolder.setText(item.get("folder"));
    edMapFolder.setEnabled(!item.containsKey("internal"));

    dialog.show();

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // we know the result is always an HashMap<String,String> because our map is defined this way.
    HashMap<String, String> item = list.get(position);
    // Header and placeholder rows (Custom Maps, No folders, Atlases, Locus Atlases) all have
    // folder "", which is what excludes them below.
    String folder = item.get("folder");
    String name = item.get("line1");
    String favorite = item.get("favorite");

    // Don't let the user select the header rows
    if (!folder.equals("")) {

      // Quick and dirty way of making the checkbox actually work!
      if (mClickX > 64 * scaleUI) {

        Bundle bundle = new Bundle();
        bundle.putString("map", folder);
        bundle.putBoolean("isMap", isMap);
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);

        // Atlas rows store a full file path, so a "/" means an atlas and gives result 10; plain
        // source folder names give result 9.
        if (folder.contains("/")) {
          atlas = folder;
          this.setResult(10, mIntent);
        } else {
          this.setResult(9, mIntent);
        }
        finish();

      } else {

        // The favorite column holds one of four symbols: selected or unselected square for
        // atlases, favorite or not-favorite for sources; any other value is ignored.
        if (favorite.equals(getString(R.string.symb_square_selected))) {
          atlas = "";
          item.put("favorite", getString(R.string.symb_square));

        } else if (favorite.equals(getString(R.string.symb_square))) {
          atlas = folder;
          // Clears every other selected square first so at most one atlas is marked.
          for (int i = 0; i < list.size(); i++) {
            HashMap<String, String> it = list.get(i);
            if (it.get("favorite").equals(getString(R.string.symb_square_selected))) {
              it.put("favorite", getString(R.string.symb_square));
            }
          }
          item.put("favorite", getString(R.string.symb_square_selected));

        } else if (favorite.equals(getString(R.string.symb_favorite))) {
          // Favorite rows use the stored favorite string as line1, so the name matches the list
          // entry.
          favorites.remove(favorites.indexOf(name));
          item.put("favorite", getString(R.string.symb_not_favorite));

        } else if (favorite.equals(getString(R.string.symb_not_favorite))) {
          favorites.add(name);
          item.put("favorite", getString(R.string.symb_favorite));
        }
        notes.notifyDataSetChanged();
      }
    }
  }

  private void RebuildList() {
    // Final order: favorites in saved order, the other built-in sources, the Custom Maps header,
    // user folders or a No folders row, then for maps the Atlases and Locus Atlases sections.
    list.clear();

    // With no waypoints loaded the list stays empty.
    if (Main.waypoints != null) {

      // Add "internal" maps
      String[][] maps;
      if (isMap) {
        maps = MapSource.maps;
      } else {
        maps = OverlaySource.maps;
      }

      // Each table row is read as [0] folder, [1] display name, [2] description.
      for (int i = 0; i < maps.length; i++) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("line1", maps[i][1]);
        item.put("line2", maps[i][2]);
        item.put("folder", maps[i][0]);
        item.put("favorite", getString(R.string.symb_not_favorite));
        item.put("internal", "true");
        list.add(item);
      }

      // if favorite...
      // add these into their correct positions in the list

      String source, name;
      // Each favorite replaces its matching built-in row and is inserted at index i. Example:
      // built-ins [X,A,B] and favorites [A,B] give [A*,X,B], then [A*,B*,X]. A favorite with no
      // built-in match keeps the custom_map label.
      for (int i = 0; i < favorites.size(); i++) {
        source = favorites.get(i);
        name = getString(R.string.custom_map);

        for (int j = 0; j < list.size(); j++) {

          // The match is case-insensitive on the display name, so favorites.lst entries need not
          // match the table's case.
          if (list.get(j).get("line1").equalsIgnoreCase(source)) {
            list.remove(j);
            if (isMap) {
              name = MapSource.getMapByName(source)[2];
            } else {
              name = OverlaySource.getMapByName(source)[2];
            }
            break;
          }
        }

        HashMap<String, String> item = new HashMap<String, String>();

        item.put("line1", source);
        item.put("line2", name);
        item.put("folder", isMap ? MapSource.getFolderByName(source) : OverlaySource.getFolderByName(source));
        item.put("favorite", getString(R.string.symb_favorite));
        list.add(i, item);

      }

      // Add "external" custom maps
      HashMap<String, String> item = new HashMap<String, String>();
      item.put("line1", "Custom Maps");
      item.put("line2", "User-created folders are listed below");
      item.put("folder", "");
      item.put("favorite", "\u2756");
      list.add(item);

      // Counts only folders that got a new row; folders that match an existing source do not
      // count.
      int displayedCustomMaps = 0;
      File folder = new File(Main.root + "/Maverick/" + mType);
      if (!folder.exists()) {
        folder.mkdirs();
      }
      File[] files = folder.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          if (files[i].isDirectory()) {

            // A mapserver.txt inside the folder marks it as using a custom tile server.
            Boolean hasTileServerConfig = (new File(files[i], "mapserver.txt")).exists();

            String fileType = getString(R.string.custom_map);

            boolean found = false;
            for (int j = 0; j < list.size(); j++) {

              // A folder named like an existing row's folder, ignoring case, only gets the
              // custom-server suffix added to that row, so no duplicate row appears.
              if (list.get(j).get("folder").equalsIgnoreCase(files[i].getName())) {
                if (hasTileServerConfig) {
                  String t = list.get(j).get("line2");
                  list.get(j).put("line2", t + " \u25CF Custom server");
                }
                found = true;
                break;
              }
            }
            if (!found) {
              item = new HashMap<String, String>();
              item.put("line1", files[i].getName());
              item.put("line2", fileType + (hasTileServerConfig ? " \u25CF Custom server" : ""));
              item.put("folder", files[i].getName());

              item.put("favorite", getString(R.string.symb_not_favorite));
              list.add(item);

              displayedCustomMaps++;
            }
          }
        }
      }
      // Placeholder has folder "", so onItemClick ignores taps on it.
      if (displayedCustomMaps == 0) {
        item = new HashMap<String, String>();
        item.put("line1", "No folders");
        item.put("line2", "Copy maps to to maverick/" + mType);
        item.put("folder", "");
        item.put("favorite", "");
        list.add(item);
      }

      if (isMap) {
        // Add "external" atlases stored in Maverick/maps
        //
        item = new HashMap<String, String>();
        item.put("line1", "Atlases");
        item.put("line2", "Maverick/maps");
        item.put("folder", "");
        item.put("favorite", "\u2756");
        list.add(item);

        // Created when missing, like the type folder above, so the section always has a real
        // directory to list.
        File folder1 = new File(Main.root + "/Maverick/maps");
        if (!folder1.exists()) {
          folder1.mkdirs();
        }
        files = folder1.listFiles();
        if (files != null) {
          for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
              String fileName = files[i].getName();

              // Hide the SQLite journal file
              if (fileName.endsWith(".sqlitedb-journal")) {
                continue;
              }

              item = new HashMap<String, String>();
              item.put("line1", extractFileName(fileName));
              item.put("line2", getFileType(fileName) + " \u25CF " + Utils.bytes2string(files[i].length()));
              // Stored as a full path so that selecting it returns result 10.
              item.put("folder", folder1 + "/" + fileName);

              // The current atlas is matched ignoring case, giving the selected square to at most
              // the rows that equal it.
              item.put("favorite", (Main.currentAtlas != null && Main.currentAtlas.equalsIgnoreCase(folder1 + "/" + fileName)) ? getString(R.string.symb_square_selected) : getString(R.string.symb_square));
              list.add(item);
            }
          }
        }

        // Add "external" Locus atlases if they exist
        //

        File folder2 = new File(Main.root + "/Locus/maps");
        // Unlike the Maverick folders, the Locus folder is never created; the whole section is
        // left out when it is absent.
        if (folder2.exists()) {
          item = new HashMap<String, String>();
          item.put("line1", "Locus Atlases");
          item.put("line2", "Locus/maps");
          item.put("folder", "");
          item.put("favorite", "\u2756");
          list.add(item);

          files = folder2.listFiles();
          if (files != null) {
            for (int i = 0; i < files.length; i++) {
              if (files[i].isFile()) {
                String fileName = files[i].getName();

                // Hide the SQLite journal file
                if (fileName.endsWith(".sqlitedb-journal")) {
                  continue;
                }

                item = new HashMap<String, String>();
                item.put("line1", extractFileName(fileName));
                item.put("line2", getFileType(fileName) + " \u25CF " + Utils.bytes2string(files[i].length()));
                item.put("folder", folder2 + "/" + fileName);

                item.put("favorite", (Main.currentAtlas != null && Main.currentAtlas.equalsIgnoreCase(folder2 + "/" + fileName)) ? getString(R.string.symb_square_selected) : getString(R.string.symb_square));

                list.add(item);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Example: "world.sqlitedb" gives "world" and "a.b.db" gives "a.b", since only the last dot
   * counts.
   */
  private String extractFileName(String path) {
    // Strip the extension; names without a dot are returned unchanged
    return (path.contains(".") ? path.substring(0, path.lastIndexOf(".")) : path);
  }

  /**
   * Example: "x.sqlitedb" and "x.db" give "SQLite Database", "x.mbtiles" gives "mbtiles file", and
   * a name with no dot gives "Unknown file".
   */
  private String getFileType(String path) {
    if (path.endsWith(".sqlitedb") || path.endsWith(".db")) {
      return "SQLite Database";
    }

    return (path.contains(".") ? path.substring(path.lastIndexOf(".") + 1) + " file" : "Unknown file");
  }
}
