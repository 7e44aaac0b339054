/*
 * Keeps a GPS track as a list of TrackPoint objects, fed with live Location fixes while recording
 * or filled by parsing GPX, KML, NMEA log/text or PLT files. While recording, newLocation filters
 * fixes by distance and time and adds them; writeSection then flushes the buffered points to the
 * end of a GPX file and empties the list, while lastPoint keeps the newest point. A summary row
 * (distance, duration, last position) is kept per track in the SQLite table "tracks", keyed by
 * name plus extension. init must run first, because every file and database path comes from the
 * root and folder it sets.
 */
package com.dornefen.maverick.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;

import com.dornefen.maverick.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The list holds only the points not yet written out while recording; the full track exists in
 * memory only after loadTrack or crop.
 */
public class Track extends ArrayList<TrackPoint> {

    public static final int TRACK = 0;

    public static final int TRACKBACK = 1;

    /**
     * Indexed by the GPX..PLT constants below, so the order of entries must match them; getExt
     * depends on that order.
     */
    public static final String[] extensions = {".gpx", ".kml", ".log", ".txt", ".plt"};

    /**
     * Parallel to extensions: the entry at each index is the MIME type for that file type.
     */
    public static final String[] mimeTypes = { "application/gpx", "application/kml", "text/plain",
            "text/plain", "application/plt" };

    public static final int GPX = 0;

    public static final int KML = 1;

    public static final int LOG = 2;

    public static final int TXT = 3;

    public static final int PLT = 4;

    /**
     * Highest valid index into extensions and mimeTypes; getExt loops from 0 up to and including
     * it.
     */
    public static final int EXT_LAST = 4;

    private static final long serialVersionUID = 1L;

    private final static String tag = "Maverick.Track";

    /**
     * The name column holds the track name with its extension, such as a base name plus ".gpx",
     * and every query matches on that combined value.
     */
    private static final String SQL_TABLE_V2 = "CREATE TABLE tracks ("
            + "name TEXT PRIMARY KEY UNIQUE, " + "duration INTEGER, " + "distance REAL, "
            + "topspeed REAL, " + "latitude REAL, " + "longitude REAL );";

    /**
     * Storage root; the database lives at root/Maverick/maverick.db.
     */
    private File root;

    /**
     * Directory under root that holds the track files; set by init.
     */
    private File folder;

    /**
     * Base file name without extension; null means no track is named, and writeSection and
     * getNameExt act on that.
     */
    private String name = null;

    /**
     * Extension including the dot, taken from the file name given to init or loadTrack, or set to
     * ".gpx" by start.
     */
    private String ext = null;

    /**
     * Recording time in milliseconds summed over finished start/stop runs, or the value loaded
     * from or recalculated for the database row.
     */
    private long elapsedTime;

    /**
     * Wall-clock time in milliseconds when the current recording run began; stop sets it to 0.
     */
    private long startTime;

    /**
     * Newest point, kept apart from the list so distance and position survive the list being
     * emptied by writeSection.
     */
    private TrackPoint lastPoint;

    /**
     * True only while loadTrack is parsing a file.
     */
    private boolean loading;

    private boolean recording;

    /**
     * Set by loadTrack when the requested file is the one this track already names.
     */
    private boolean reloaded;

    /**
     * Minimum seconds between saved fixes, read from preferences by init.
     */
    private int iMinTimeBetweenPts;

    /**
     * Minimum metres between saved fixes, read from preferences by init.
     */
    private int iMinDistBetweenPts;

    /**
     * Number of buffered points at which writeSection flushes to the file without being forced.
     */
    private int iTrackBufferSize;

    private int iTrackGap = 200;

    private final String cr = "\r\n";

    /**
     * Opens or creates root/Maverick/maverick.db and makes sure the tracks table exists with
     * latitude and longitude columns. Returns null if SQLite reports an error, so callers must
     * check for null or catch the resulting exception; the caller closes the returned database.
     */
    public static SQLiteDatabase openDB(File root) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(root + "/Maverick/maverick.db", null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);

            // Check for tracks table
            Cursor c = db.query("sqlite_master", new String[] {
                    "name", "sql"
            }, "name = 'tracks'", null, "", null, null, null);
            // No row in sqlite_master means the table has never been created.
            if (!c.moveToFirst()) {
                // Create table
                db.execSQL(SQL_TABLE_V2);
            } else {
                // Upgrade
                String sql = c.getString(c.getColumnIndex("sql"));
                // An older table whose stored CREATE statement has no latitude column gets both
                // position columns added, so existing rows are kept and read with null positions.
                if (!sql.contains("latitude")) {
                    db.execSQL("ALTER TABLE tracks ADD COLUMN latitude REAL;");
                    db.execSQL("ALTER TABLE tracks ADD COLUMN longitude REAL;");
                }

            }
            c.close();
        } catch (SQLException e) {
            db = null;
        }
        return db;
    }

    /**
     * Links the previous newest point to pt through setNext before pt replaces it, so each point
     * is chained to the one before it. Bounds grow to include pt; lastPoint becomes a new
     * TrackPoint built from pt, not the list element itself.
     */
    public boolean add(TrackPoint pt) {
        if (this.lastPoint != null) {
        	this.lastPoint.setNext(pt);
        }
        // The bounds start at the 9999 / -9999 sentinels set by clear, so the first point added
        // replaces all four.
        mLatMax = Math.max(pt.getLatitude(), mLatMax);
        mLatMin = Math.min(pt.getLatitude(), mLatMin);
        mLonMax = Math.max(pt.getLongitude(), mLonMax);
        mLonMin = Math.min(pt.getLongitude(), mLonMin);
        
        setLastPoint(pt);
        return super.add(pt);
    }

    /**
     * Wraps a Location in a TrackPoint and marks whether it begins a new segment.
     */
    private void add(Location loc, boolean startSegment) {
        TrackPoint pt = new TrackPoint();
        pt.set(loc);
        pt.setNewSegment(startSegment);
        add(pt);
    }

    /**
     * Highest accepted speed in metres per second, as reported by Location.getSpeed.
     */
    private float maxSpeed;
    
    /**
     * Returns true when the fix was stored. The first fix is always stored. Later fixes must be
     * more than iMinDistBetweenPts metres and more than iMinTimeBetweenPts seconds from lastPoint.
     * With the defaults of 5 m and 1 s, a fix 10 m away and 2 s later is added to the current
     * segment, one 250 m away starts a new segment, and one 3 m away is dropped.
     */
    public boolean newLocation(Location loc) {
        boolean pointSaved = false;
        if (loc.hasSpeed()) {
            float speed = loc.getSpeed();
            // Ignore implausible speed readings
            if (speed < 120 && speed > maxSpeed) {
                maxSpeed = speed;
            }
        }
        if (this.lastPoint != null) {
            // The gap is measured from lastPoint, so filtering keeps working after writeSection
            // has emptied the list.
            if (this.lastPoint.distanceTo(loc) > iMinDistBetweenPts) {
                if (loc.getTime() - this.lastPoint.getTime() > iMinTimeBetweenPts * 1000) {
                    // A jump of more than 200 m, such as after a lost signal, starts a new segment
                    // so no straight line is drawn across the gap.
                    if (lastPoint.distanceTo(loc) > 200) {
                        add(loc, true);
                    } else {
                        add(loc, false);
                    }
                    pointSaved = true;
                }
            }
        } else {
            add(loc, false);
            pointSaved = true;
        }
        return pointSaved;
    }

    /**
     * Resets name, lastPoint and the bounds as well as the points, so afterwards hasName is false
     * and writeSection does nothing.
     */
    public void clear() {
        name = null;
        lastPoint = null;
        mLatMin = 9999.0;
        mLatMax = -9999.0;
        mLonMin = 9999.0;
        mLonMax = -9999.0;
        super.clear();
    }

    /**
     * Milliseconds of recording. While recording, the running interval since start is added to
     * elapsedTime. If the total is zero or less, it falls back to the span between the first and
     * last point times. Example: stopped, elapsedTime 0, points at 10:00:00 and 10:05:00 gives
     * 300000; fewer than two points gives 0.
     */
    public long getDuration() {
        long etime = elapsedTime + ((recording) ? System.currentTimeMillis() - startTime : 0);
        if (etime <= 0) {
            if (this.size() < 2) {
                etime = 0;
            } else {
                long startTime = this.get(0).getTime();
                long endTime = this.get(this.size() - 1).getTime();
                etime = endTime - startTime;
            }
        }
        return etime;
    }

    /**
     * Prefers lastPoint, which outlives buffer flushes; otherwise uses the distance stored on the
     * last list element; an empty track gives 0.
     */
    public double getDistance() {
        return (this.lastPoint != null) ? this.lastPoint.getDistance()
                : (!this.isEmpty()) ? this.get(this.size() - 1).getDistance() : 0;
    }

    /**
     * Formats the distance in metres with the unit selected by unitDistance.
     */
    public String getDistance(int unitDistance) {
        return Utils.metersToString(getDistance(), unitDistance);
    }

    public void setLastPoint(TrackPoint pt) {
        this.lastPoint = (pt != null) ? new TrackPoint(pt) : null;
    }

    /**
     * Does nothing unless the track is named and the buffer has reached iTrackBufferSize points
     * (default 50), or force is set. The database row is saved before the buffer is emptied, while
     * distance and duration still reflect the newest point.
     */
    public void writeSection(boolean force) {
        if (hasName() && (this.size() >= iTrackBufferSize || force)) {
            saveToDB();

            if (!this.isEmpty()) {
                StringBuffer bf = new StringBuffer();
                DecimalFormat coordFormat = Utils.getCoordFormat();
                SimpleDateFormat dfD = Utils.getTrackDateFormat();
                SimpleDateFormat dfT = Utils.getTrackTimeFormat();

                for (TrackPoint l : this) {
                    Utils.writeTrackPoint(bf, l, coordFormat, dfD.format(l.getTime()) + "T"
                            + dfT.format(l.getTime()) + "Z");
                }

                // Clear buffer
                TrackPoint last = new TrackPoint(this.get(this.size() - 1));
                // super.clear empties only the points; this class's clear would also drop the name
                // and bounds that the following file write needs.
                super.clear();
                setLastPoint(last);

                File trkFile = new File(folder, name + extensions[GPX]);
                // A new file is first given a header ending in closing tags, so the seek below
                // always has 28 bytes to overwrite.
                if (!trkFile.exists()) {
                    try {
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        BufferedWriter writer = new BufferedWriter(new FileWriter(trkFile),
                                8192);
                        Utils.writeHeaderGPX(writer, name, dfD.format(new Date(startTime)) + "T"
                                + dfT.format(new Date(startTime)) + "Z", true);
                        writer.flush();
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // The closing tags are appended again so the file stays valid GPX after each
                    // flush. The lengths are 12 + 8 + 8 = 28 bytes: " </trkseg>\r\n", "</trk>\r\n"
                    // and "</gpx>\r\n".
                    bf.append(" </trkseg>\r\n");
                    bf.append("</trk>\r\n");
                    bf.append("</gpx>\r\n");
                    // Overwrite the 28 bytes of closing tags at the end of the file
                    RandomAccessFile rw = new RandomAccessFile(trkFile, "rwd");
                    // Mode "rwd" makes each content write go to storage at once.
                    rw.seek(rw.length() - 28);
                    rw.writeBytes(bf.toString());
                    rw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the identity and timer state only, not the points.
     */
    public void copyInfo(Track source) {
        this.name = source.name;
        this.ext = source.ext;
        this.startTime = source.startTime;
        this.elapsedTime = source.elapsedTime;
        this.recording = source.recording;
        // Both tracks now refer to the same lastPoint object.
        this.lastPoint = source.lastPoint;
    }

    /**
     * Starts or resumes the timer. A track that already has a name keeps its elapsedTime, so stop
     * adds each run to the running total.
     */
    public void start() {
        this.startTime = System.currentTimeMillis();

        // new track
        if (name == null) {
            // A new track is named from its start time with the pattern "yyyy-MM-dd @ HH-mm-ss"
            // and always gets the GPX extension.
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd @ HH-mm-ss");
            name = sd.format(this.startTime);
            ext = extensions[GPX];
            this.elapsedTime = 0;
        }

        this.recording = true;
    }

    /**
     * Adds the interval since start to elapsedTime; getDuration then uses only elapsedTime.
     */
    public void stop() {
        this.elapsedTime += System.currentTimeMillis() - this.startTime;
        this.startTime = 0;
        this.recording = false;
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        return name != null;
    }

    /**
     * Renames the file in root/Maverick/tracks and then the matching database row. The name is
     * changed here last, because both the file lookup and the row key use the old name from
     * getNameExt. Returns false if the file is missing or the rename fails; database errors are
     * ignored once the file has been renamed.
     */
    public boolean renameTo(String newName) {
        boolean res = false;
        File folder = new File(root + "/Maverick/tracks");
        File file = new File(folder, getNameExt());
        File renTo = new File(folder, newName + this.ext);
        if (file.exists() && file.renameTo(renTo)) {
            // Rename in the DB
            try {
                ContentValues cv = new ContentValues();
                cv.put("name", newName + ext);
                SQLiteDatabase db = openDB(root);
                Cursor c = db.query("tracks", new String[] { "name" }, "name = ?",
                        new String[] { getNameExt() }, null, null, null);
                // The row is updated only if one exists under the old name; no new row is created.
                if (c.moveToFirst()) {
                    db.update("tracks", cv, "name = ?", new String[] { getNameExt() });
                }
                c.close();
                db.close();
            } catch (Exception e) {
            }

            // Rename here
            setName(newName);
            res = true;
        }
        return res;
    }

    /**
     * Resets elapsedTime and then reads this track's row, if it has one. Returns true only when a
     * row is found, even if that row has no position.
     */
    public boolean loadFromDB() {
        boolean result = false;
        if (hasName()) {
            clearTimer();
            try {
                SQLiteDatabase db = openDB(root);
                if (db != null) {
                    Cursor c = db
                            .query("tracks", new String[] {
                                    "name", "distance", "duration", "latitude", "longitude"
                            }, "name = ?", new String[] { name + ext }, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            // The stored duration replaces the timer; no recording run is added.
                            elapsedTime = c.getLong(c.getColumnIndex("duration"));
                            // Rows from before the position columns existed have null latitude,
                            // and then lastPoint is left unchanged.
                            if (!c.isNull(c.getColumnIndex("latitude"))) {
                                lastPoint = new TrackPoint();
                                lastPoint.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                                lastPoint.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                                // Distance is read as a long, so the fractional part of the stored
                                // REAL value is lost.
                                lastPoint
                                        .setDistance(c.getLong(c.getColumnIndex("distance")));
                            }
                            result = true;
                        }
                    }
                }
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void clearTimer() {
        this.elapsedTime = 0;
    }

    /**
     * Writes this track's summary as an upsert: the row keyed by name plus extension is updated if
     * present, otherwise inserted. Errors, including a null database, are caught and printed.
     */
    private void saveToDB() {
        try {
            SQLiteDatabase db = openDB(root);
            ContentValues cv = new ContentValues();
            cv.put("name", name + ext);
            cv.put("distance", getDistance());
            cv.put("duration", getDuration());
            // Without a lastPoint the position columns are left out, so an update keeps the stored
            // values and an insert leaves them null.
            if (lastPoint != null) {
                cv.put("latitude", lastPoint.getLatitude());
                cv.put("longitude", lastPoint.getLongitude());
            }

            Cursor c = db.query("tracks", new String[] {
                    "name", "distance", "duration", "latitude", "longitude"
            }, "name = ?", new String[] { name + ext }, null, null, null);
            // A query for the key decides between update and insert, so a track has at most one
            // row.
            if (c.moveToFirst()) {
                db.update("tracks", cv, "name = ?", new String[] { name + ext });
            } else {
                db.insert("tracks", null, cv);
            }
            c.close();
            db.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Must be called before any file or database method, since it sets root and folder. name is
     * split into base and extension, and the limits are read from preference strings; a value that
     * is not an integer makes parseInt throw.
     */
    public void init(File root, String folder, String name, Context context) {
        this.root = root;
        this.folder = new File(root, folder);
        this.name = Utils.getFileName(name);
        this.ext = Utils.getFileExt(name);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Default limits are 1 second, 5 metres, 50 buffered points and 200 for the gap setting.
        this.iMinTimeBetweenPts = Integer.parseInt(sp.getString("track_min_time", "1"));
        this.iMinDistBetweenPts = Integer.parseInt(sp.getString("track_min_distance", "5"));
        this.iTrackBufferSize = Integer.parseInt(sp.getString("track_buffer", "50"));
        this.iTrackGap = Integer.parseInt(sp.getString("track_gap", "200"));
    }

    /**
     * Parses a track file from folder into this list. Returns false for a null name, when points
     * are already loaded, when the file is missing, or on an error. IOExceptions are swallowed
     * silently; other exceptions are printed.
     */
    public boolean loadTrack(String trackName) {
        boolean loaded = false;
        if (trackName == null) {
            return false;
        }
        // Compared against the name as given, before any ".gpx" is appended below.
        reloaded = trackName.equals(name + ext);

        try {
            boolean needDBupdate = false;
            SimpleDateFormat dfIn = null;
            Calendar cal = null;
            double rLat = 0, rLon = 0, alt = 0;
            float speed;
            long ts = 0;
            int step = 0;

            // This local ext selects the parser by type index; the field of the same name keeps
            // the extension string.
            int ext = getExt(trackName);
            switch (ext) {
            // No extension
            case -1:
                ext = GPX;
                // A name without a known extension is opened as GPX; the GPX case below also sets
                // its date format.
                trackName += extensions[GPX];
                // The name given had no known extension, so its database row is written fresh once
                // the file is read.
                needDBupdate = true;

            case GPX:
                dfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dfIn.setTimeZone(TimeZone.getTimeZone("GMT"));
                break;

            case LOG:
            case TXT:
                dfIn = new SimpleDateFormat("ddMMyy HHmmss.SSS");
                dfIn.setTimeZone(TimeZone.getTimeZone("GMT"));
                break;

            case PLT:
                cal = Calendar.getInstance();
                break;
            }
            File trackFile = new File(folder, trackName);
            TrackPoint pt = null;
            // This check comes after the switch, so the name may already have had ".gpx" appended
            // when it returns.
            if (this.size() > 0) {
                // track already loaded
                return false;
            }

            String line = null;
            boolean startSegment = false;
            String parts[];
            if (trackFile.exists()) {
                // Clears the name and bounds; they are set again from the file name on the next
                // lines.
                Track.this.clear();
                loading = true;
                name = Utils.getFileName(trackName);
                this.ext = Utils.getFileExt(trackName);

                ts = 0;
                FileInputStream inFile = new FileInputStream(trackFile);
                InputStreamReader isr = new InputStreamReader(inFile);
                BufferedReader in = new BufferedReader(isr, 8192);
                int i = 0;
                boolean lineString = false;
                boolean inCoordinates = false;
                // Each format is parsed line by line, so elements split across lines, or several
                // points on one line, are handled only as the checks below allow.
                while ((line = in.readLine()) != null) {

                    i++;
                    switch (ext) {
                    case GPX:
                        // time, ele and speed apply to the most recently opened point, so they
                        // must come on their own lines between the point's opening and closing
                        // tags.
                        if (line.contains("<time>") && pt != null) {
                            try {
                                ts = dfIn.parse(
                                        line.substring(line.indexOf("<time>") + 6,
                                                line.indexOf("</time>")).replace("T", " "))
                                        .getTime();
                                pt.setTime(ts);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (line.contains("<ele>") && pt != null) {
                            try {
                                alt = Double.valueOf(line.substring(line.indexOf("<ele>") + 5,
                                        line.indexOf("</ele>")));
                                alt = Math.floor(alt);
                                pt.setAltitude(alt);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (line.contains("<speed>") && pt != null) {
                            try {
                                speed = Float.valueOf(line.substring(
                                        line.indexOf("<speed>") + 7, line.indexOf("</speed>")));
                                pt.setSpeed(speed);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // A trkseg after existing points flags the next point as starting a new
                        // segment.
                        if (line.contains("<trkseg")) {
                            startSegment = !this.isEmpty();
                        } else if (line.contains("<trkpt") || line.contains("<rtept")) {
                            // off+5 skips the five characters of lat=" or lon=". Example:
                            // lat="48.1" gives off+5 at the 4, and the search for the closing
                            // quote from off+7 gives "48.1".
                            int off = line.indexOf("lat=", 0);
                            String latid = line.substring(off + 5, line.indexOf("\"", off + 7));
                            off = line.indexOf("lon=", 0);
                            String longit = line.substring(off + 5, line.indexOf("\"", off + 7));
                            rLat = Double.valueOf(latid).doubleValue();
                            rLon = Double.valueOf(longit).doubleValue();
                            pt = new TrackPoint(startSegment, rLat, rLon);
                            startSegment = false;
                            // A point closed on the same line is added at once; otherwise it is
                            // added when its closing tag line arrives.
                            if (line.contains("/>")) {
                                add(pt);
                            } else if (line.contains("</trkpt>") || line.contains("</rtept>")) {
                                add(pt);
                            }
                        } else if (line.contains("</trkpt>") || line.contains("</rtept>")) {
                            // Closes a point opened on an earlier line, after its time, ele and
                            // speed lines have been applied.
                            add(pt);
                        }
                        break;
                    case KML:
                        // break skips the rest of the line; a LineString line flags a new segment
                        // only when points already exist.
                        if (line.contains("<LineString>")) {
                            startSegment = !this.isEmpty();
                            lineString = true;
                            break;
                        }
                        // Coordinates are read only inside a LineString, so those of other
                        // placemark types are ignored.
                        if (line.contains("<coordinates>")) {
                            line = line.trim().replace("<coordinates>", "");
                            inCoordinates = lineString;
                        }
                        if (inCoordinates) {
                            if (line.contains("</coordinates>")) {
                                line = line.trim().replace("</coordinates>", "");
                                inCoordinates = false;
                                lineString = false;
                            }
                            // Coordinates are "lon,lat[,alt]" tuples separated by spaces
                            for (String coord : line.trim().split("\\ +")) {
                                String[] values = coord.split(",");
                                if (values.length >= 2) {
                                    // KML lists longitude before latitude: "11.5,48.1,520" gives
                                    // latitude 48.1, longitude 11.5 and altitude 520.
                                    rLat = Double.parseDouble(values[1]);
                                    rLon = Double.parseDouble(values[0]);
                                    alt = (values.length >= 3) ? Double.parseDouble(values[2]) : 0;
                                    pt = new TrackPoint(startSegment, rLat, rLon);
                                    pt.setAltitude(alt);
                                    add(pt);
                                }
                            }
                            startSegment = false;
                        }
                        break;
                    case LOG:
                    case TXT:
                        // This sentence carries position, altitude and time on one line, so step
                        // is set straight to 2 to emit the point.
                        if (line.startsWith("$PMGNTRK")) {
                            String[] nmea = line.split(",");
                            rLat = Utils.NMEA2Degrees(nmea[1], nmea[2], true);
                            rLon = Utils.NMEA2Degrees(nmea[3], nmea[4], false);
                            alt = Double.parseDouble(nmea[5]);
                            ts = dfIn.parse(nmea[10].substring(0, 6) + " " + nmea[7]).getTime();
                            // Field 10 supplies the date digits and field 7 the time, matching the
                            // "ddMMyy HHmmss.SSS" parse pattern.
                            step = 2;
                        }
                        // Gives position and timestamp. Together with the altitude from the
                        // following $GPGGA it brings step to 2.
                        if (line.startsWith("$GPRMC")) {
                            String[] nmea = line.split(",");
                            rLat = Utils.NMEA2Degrees(nmea[3], nmea[4], true);
                            rLon = Utils.NMEA2Degrees(nmea[5], nmea[6], false);

                            ts = dfIn.parse(nmea[9] + " " + nmea[1]).getTime();
                            step++;
                        }

                        // Only the altitude is taken from this sentence; its position fields are
                        // not used.
                        if (line.startsWith("$GPGGA")) {
                            String[] nmea = line.split(",");
                            alt = Double.parseDouble(nmea[9]);
                            step++;
                        }

                        // A point is complete once both position and altitude are known
                        if (step == 2) {
                            step =0;
                            pt = new TrackPoint(startSegment, rLat, rLon);
                            pt.setTime(ts);
                            pt.setAltitude(alt);
                            add(pt);
                        }
                        break;
                    case PLT:
                        // Lines are counted from 1, so the first six lines of a PLT file are
                        // skipped as header.
                        if (i >= 7) {
                            parts = line.split(",");
                            if (parts.length >= 5) {
                                rLat = Double.parseDouble(parts[0]);
                                rLon = Double.parseDouble(parts[1]);
                                // A "1" in the third field starts a new segment, except on the
                                // first point.
                                startSegment = (parts[2].equals("1") && size() > 0) ? true : false;
                                pt = new TrackPoint(startSegment, rLat, rLon);
                                alt = Double.parseDouble(parts[3]);
                                pt.setAltitude(alt);
                                // Date is given in days since 1899-12-30
                                cal.set(1899, 11, 30, 0, 0);
                                // The date field is fractional days. Example: 2.5 gives 2 whole
                                // days, landing on 1900-01-01, plus 0.5 × 1440 = 720 minutes,
                                // which is 12:00.
                                int days = (int)Double.parseDouble(parts[4]);
                                cal.add(Calendar.DATE, days);
                                // 1440 is the number of minutes in a day; the fraction is
                                // truncated to whole minutes, so seconds are dropped.
                                int minutes = (int)(1440f*(Double.parseDouble(parts[4]) - days));
                                cal.add(Calendar.MINUTE, minutes);
                                pt.setTime(cal.getTimeInMillis());
                                add(pt);
                            }
                        }
                        break;
                    }
                }
                inFile.close();
                in.close();
                isr.close();
                // If no database row exists or the file moved on from it, duration is taken from
                // the point times and the row is rewritten. The || skips isTrackModified when
                // loadFromDB found nothing.
                if (!this.loadFromDB() || this.isTrackModified()) {
                    recalculateDuration();
                    // Clearing lastPoint makes getDistance and saveToDB use the last loaded point,
                    // and makes the saved row omit position.
                    lastPoint = null;
                    needDBupdate = true;
                }
                if (needDBupdate) {
                    saveToDB();
                }
                loading = false;
                loaded = true;
            }
        } catch (IOException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loaded;
    }

    /**
     * True when the last loaded point's distance exceeds the distance stored in the database by
     * more than 100 m. Example: a file at 5200 m against a row at 5000 m counts as modified.
     */
    private boolean isTrackModified() {
        return (!this.isEmpty() && (this.get(this.size()-1).getDistance() - lastPoint.getDistance() > 100)) ? true : false;
    }

    /**
     * Duration in milliseconds from the first to the last point time; with fewer than three points
     * the result is 0.
     */
    private long recalculateDurationEx() {
        long dur = 0;
        int iMax = this.size();
        if (iMax > 2) {
            long startTime = this.get(0).getTime();
            long endTime = this.get(iMax - 1).getTime();
            dur = endTime - startTime;
        }
        return dur;
    }

    /**
     * Also points lastPoint at the final point, so getDistance and saveToDB reflect the points now
     * in memory.
     */
    private void recalculateDuration() {
        elapsedTime = recalculateDurationEx();
        if (this.size() > 0) {
            this.setLastPoint(this.get(this.size()-1));
        }
    }

    /**
     * Removes points and rewrites the track. With startToCur, the first iIndex_ToRemove points go;
     * otherwise everything from that index to the end goes. Example with 10 points and index 4:
     * true removes indices 0–3 and leaves 6, false removes 6 points and leaves indices 0–3. The
     * GPX file, timer, last point and database row are then updated from what remains.
     */
    public void crop(boolean startToCur, int iIndex_ToRemove) {
        int iTrkPtIndex = 0;
        int iCount = 0;
        // Removal always happens at one fixed index, because each remove shifts the later points
        // down.
        if (startToCur) {
            iCount = iIndex_ToRemove;
            iTrkPtIndex = 0;
        } else {
            iCount = this.size() - iIndex_ToRemove;
            iTrkPtIndex = iIndex_ToRemove;
        }
        for (int i = 0; i < iCount; i++) {
            this.remove(iTrkPtIndex);
        }
        if (startToCur) {
            // After removing from the front, the new first point starts the count again and
            // neighbours are linked again in list order.
            if (!this.isEmpty()) {
                this.get(0).setDistance(0);
            }
            for (int i = 1; i < this.size(); i++) {
            	this.get(i - 1).setNext(this.get(i));
            }
        }
        // The whole file is rewritten from the in-memory list, so crop is meant for a fully loaded
        // track.
        save(folder, GPX);
        recalculateDuration();
        saveToDB();
    }

    /**
     * Writes every point of the list to a new GPX file in folder, replacing any file of the
     * current name. The header carries the first point's time.
     */
    private void save(File folder, int ext) {
        // Only GPX output is written
        if (ext != GPX) {
            return;
        }
        try {
            // If the track came from another format, such as KML, the output is an export and must
            // not replace an existing GPX file of the same base name.
            boolean export = (ext != Track.this.getExt(Track.this.ext)) ? true : false;
            NumberFormat form = Utils.getCoordFormat();
            SimpleDateFormat dfD = Utils.getTrackDateFormat();
            SimpleDateFormat dfT = Utils.getTrackTimeFormat();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File trkFile = new File(folder, name + extensions[ext]);
            if (export) {
                String exportName = name;
                // Tries "name.gpx", then "name (2).gpx", "name (3).gpx" and so on up to 9999. The
                // first free name becomes this track's name, with the extension switched to
                // ".gpx".
                for (int i = 2; i < 10000; i++) {
                    if (!trkFile.exists()) {
                        name = exportName;
                        Track.this.ext = extensions[ext];
                        break;
                    }
                    exportName = name + " (" + i + ")";
                    trkFile = new File(folder, exportName + extensions[ext]);
                }

            }
            BufferedWriter bw = new BufferedWriter(new FileWriter(trkFile), 8192);
            int count = 0;
            StringBuffer bf = new StringBuffer();
            boolean isFirst = true;
            for (TrackPoint l : this) {
                switch (ext) {
                case GPX:
                    if (isFirst) {
                        isFirst = false;
                        Utils.writeHeaderGPX(bw, name,
                                dfD.format(new Date(l.getTime())) + "T"
                                        + dfT.format(new Date(l.getTime())) + "Z", false);
                    }
                    Utils.writeTrackPoint(bf, l, form,
                            dfD.format(l.getTime()) + "T" + dfT.format(l.getTime()) + "Z");
                    break;
                }

                // Buffered text goes to the writer every 101 points and at the last point, which
                // keeps the StringBuffer small on long tracks.
                if (++count > 100 || indexOf(l) == Track.this.size() - 1) {
                    bw.write(bf.toString());
                    bf.setLength(0);
                    count = 0;
                }
            }
            // The closing tags written here are the 28 bytes that writeSection later seeks back
            // over.
            bf.append(" </trkseg>\r\n");
            bf.append("</trk>\r\n");
            bf.append("</gpx>\r\n");
            bw.write(bf.toString());
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void reload() {
        // loadTrack keeps a track that holds points, so it is cleared first; that also nulls
        // the name, which is taken with its extension before.
        String nameExt = this.getNameExt();
        clear();
        loadTrack(nameExt);
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Metres per second, using the duration rounded down to whole seconds. Example: 1500 m over
     * 300000 ms is 1500 / 300 = 5 m/s; a duration of 0 gives 0.
     */
    public double getAvgSpeed() {
        double avgSpeed = 0;
        long duration = getDuration();
        if (duration > 0) {
            // duration / 1000 is integer division, so under one second the divisor is 0.
            avgSpeed = this.getDistance() / (duration / 1000);
        }
        return avgSpeed;
    }

    /**
     * True when the newest point in the list is more than 24 × 3600 × 1000 = 86400000 ms, one day,
     * old.
     */
    public boolean isOld() {
        return (!this.isEmpty() && (System.currentTimeMillis() - this.get(this.size() - 1).getTime() > 24 * 3600 * 1000)) ? true
                : false;
    }

    public boolean isRecording() {
        return this.recording;
    }

    /**
     * True only while recording the track whose name, with extension, equals trk.
     */
    public boolean isActive(String trk) {
        return isRecording() && named(trk);
    }

    /**
     * Compares against the name with its extension, so an unnamed track never matches.
     */
    public boolean named(String trk) {
        return getNameExt() != null && trk.equals(getNameExt());
    }

    /**
     * Bounding box of added points, in degrees; getBounds returns them as latMin, latMax, lonMin,
     * lonMax.
     */
    private double mLatMin, mLatMax, mLonMin, mLonMax;
    
    public double[] getBounds() {
        return new double[] { mLatMin, mLatMax, mLonMin, mLonMax };
    }

    public boolean isStartup() {
        return reloaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Removes the track file and its database row, then resets this object. The name is read
     * before clear, because clear sets it to null.
     */
    public void delete() {
        File del = new File(folder, getNameExt());
        if (del.exists()) {
            del.delete();
        }

        SQLiteDatabase db = openDB(root);
        if (db != null) {
            db.delete("tracks", "name = ?", new String[] { getNameExt() });
            db.close();
        }
        this.clear();
        this.clearTimer();
    }

    /**
     * Unlike the lastPoint field, this looks only at the list, so it returns null after
     * writeSection has emptied it.
     */
    public TrackPoint getLastPoint() {
        return (this.isEmpty()) ? null : this.get(this.size() - 1);
    }

    public static boolean canOpenExt(String fileName) {
        return getExt(fileName) != -1;
    }

    /**
     * Matches the end of the lower-cased name against extensions in index order. Example:
     * "Run.GPX" gives 0 (GPX), "a.log" gives 2, and a null or unknown name gives -1.
     */
    public static int getExt(String fileName) {
        int res = -1;
        if (fileName != null) {
            for (int i = 0; i <= EXT_LAST; i++) {
                if (fileName.toLowerCase().endsWith(extensions[i])) {
                    res = i;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Unknown or missing extensions are given the GPX MIME type.
     */
    public static String getMimeType(String fileName) {
        int ext = getExt(fileName);
        ext = (ext > -1) ? ext : GPX;
        return mimeTypes[ext];
    }

    /**
     * Returns null when unnamed; otherwise the base name joined with the extension, which is the
     * database key.
     */
    public String getNameExt() {
        return (name != null) ? name + ext : null;
    }

    /**
     * Elapsed time of the given point since the first point, in whole seconds formatted short;
     * with one point or none it returns "0:00".
     */
    public String getRelativeTime(TrackPoint trackPointLoc) {
        if (this.size() > 1) {
            long startTime = this.get(0).getTime();
            long relTime = (trackPointLoc.getTime() - startTime) / 1000;
            return Utils.secondsToStringShort(relTime);
        }
        return "0:00";
    }
}
