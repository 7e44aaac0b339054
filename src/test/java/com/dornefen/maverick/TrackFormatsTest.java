/*
 * Exercises Track directly on files under a fresh root. A recording reads track_min_time,
 * track_min_distance and track_buffer from the default preferences; newLocation then accepts or
 * rejects each fix, writeSection appends buffered points to the GPX file, and stop followed by a
 * final writeSection closes it. loadTrack reads GPX, KML, NMEA, PMGNTRK text and OziExplorer PLT
 * files and marks new segments. Both writing and loading keep a summary row in the tracks table
 * that openDB exposes, and the checks use plain DOM parsing of the written files and raw SQL on
 * that database.
 */
package com.dornefen.maverick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;

import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

/** The rules the track jobs rest on: point acceptance, segments, the GPX writer and each reader. */
@RunWith(RobolectricTestRunner.class)
public class TrackFormatsTest {
	File root;
	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Each test gets a new root from AppHost.start; the tracks folder must exist before files
		// are written into it.
		root = AppHost.start();
		new File(root, "Maverick/tracks").mkdirs();
	}

	static Location loc(double lat, double lon, long time) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time);
		return l;
	}

	Track recording(String minTime, String minDist, String buffer) {
		// The settings are strings, committed synchronously so they are stored before init and
		// start run.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("track_min_time", minTime)
				.putString("track_min_distance", minDist).putString("track_buffer", buffer).commit();
		Track t = new Track();
		// init must come before start and loadTrack; every test here passes null as its third
		// argument.
		t.init(root, "Maverick/tracks", null, ctx);
		t.start();
		return t;
	}

	Track load(String name, String content) throws Exception {
		Files.write(new File(root, "Maverick/tracks/" + name).toPath(), content.getBytes("UTF-8"));
		Track t = new Track();
		t.init(root, "Maverick/tracks", null, ctx);
		// Loading must finish within the call: isLoading is false on return.
		assertTrue(t.loadTrack(name));
		assertFalse(t.isLoading());
		return t;
	}

	@Test
	public void acceptsFixesFartherThanTheMinimumDistanceAndLaterThanTheMinimumTime() {
		Track t = recording("1", "5", "50");
		long t0 = 1_600_000_000_000L;
		assertTrue(t.newLocation(loc(47.0, 8.0, t0))); // the first fix always
		// A fix is kept only when it is beyond the minimum distance and also later than the
		// minimum time: 0.00003 degrees is about 3.3 m, so it is rejected even though it comes 5 s
		// later.
		assertFalse(t.newLocation(loc(47.00003, 8.0, t0 + 5000))); // 3.3 m
		assertFalse(t.newLocation(loc(47.0001, 8.0, t0 + 1000))); // 11 m but only 1 s
		// 1001 ms passes where exactly 1000 ms failed, so the time test is strictly greater than.
		assertTrue(t.newLocation(loc(47.0001, 8.0, t0 + 1001)));
		assertTrue(t.newLocation(loc(47.0021, 8.0, t0 + 60000))); // a 222 m jump starts a segment
		assertTrue(t.newLocation(loc(47.0022, 8.0, t0 + 62000)));
		assertEquals(4, t.size());
		assertFalse(t.get(1).isNewSegment());
		assertTrue(t.get(2).isNewSegment());
		assertFalse(t.get(3).isNewSegment());
		// The total includes the jump: 11.1 m + 222.4 m + 11.1 m = 244.6 m, so a new segment still
		// adds its distance.
		assertEquals(244.6, t.getDistance(), 0.5);

		t = recording("10", "50", "50");
		assertTrue(t.newLocation(loc(47.0, 8.0, t0)));
		// With 10 s and 50 m: 0.0004 degrees is 44.5 m, too short even after 20 s; 0.001 degrees
		// is 111 m, but exactly 10 s is refused and 10001 ms is accepted.
		assertFalse(t.newLocation(loc(47.0004, 8.0, t0 + 20000))); // 44 m
		assertFalse(t.newLocation(loc(47.001, 8.0, t0 + 10000))); // 10 s
		assertTrue(t.newLocation(loc(47.001, 8.0, t0 + 10001)));
	}

	static Document parse(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	@Test
	public void appendsEachSectionToTheGpxFileKeepingItValid() throws Exception {
		Track t = recording("1", "5", "2");
		File f = new File(root, "Maverick/tracks/" + t.getNameExt());
		long t0 = 1_600_000_000_000L;
		double[] lats = { 47.0, 47.0001, 47.0002, 47.003, 47.0031 };
		// Points come 2 s apart; after fixes 1 to 5 the file holds 0, 2, 2, 4 and 4 points, from
		// (i + 1) / 2 * 2, since only full pairs are flushed.
		for (int i = 0; i < lats.length; i++) {
			assertTrue(t.newLocation(loc(lats[i], 8.0, t0 + i * 2000)));
			t.writeSection(false);
			// written once track_buffer (2) points are held, each time a complete document
			assertEquals(i == 0 ? 0 : (i + 1) / 2 * 2, f.exists() ? parse(f).getElementsByTagName("trkpt").getLength() : 0);
		}
		t.stop();
		// After stop, writeSection(true) flushes the fifth point and writes the closing tags.
		t.writeSection(true);
		Document d = parse(f);
		assertEquals(5, d.getElementsByTagName("trkpt").getLength());
		assertEquals(2, d.getElementsByTagName("trkseg").getLength()); // the 311 m jump
		assertEquals(t.getName(), d.getElementsByTagName("name").item(0).getTextContent());
		// Item 1 is the first fix's time, t0 written in UTC to the second.
		assertEquals("2020-09-13T12:26:40Z", d.getElementsByTagName("time").item(1).getTextContent());
		// Lines end in CR LF, and the file ends with the closing tags followed by a final line
		// break.
		assertTrue(new String(Files.readAllBytes(f.toPath())).endsWith(" </trkseg>\r\n</trk>\r\n</gpx>\r\n"));

		SQLiteDatabase db = Track.openDB(root);
		// The summary row is keyed by file name with extension, and its latitude is the last
		// point's, 47.0031.
		Cursor c = db.rawQuery("SELECT distance, latitude FROM tracks WHERE name = ?", new String[] { t.getNameExt() });
		assertTrue(c.moveToFirst());
		assertEquals(t.getDistance(), c.getDouble(0), 0.01);
		assertEquals(47.0031, c.getDouble(1), 1e-9);
		c.close();
		db.close();

		Track back = new Track();
		back.init(root, "Maverick/tracks", null, ctx);
		// Reading the written file back must give the same five points, the segment start at index
		// 3 and intact times.
		assertTrue(back.loadTrack(t.getNameExt()));
		assertEquals(5, back.size());
		assertTrue(back.get(3).isNewSegment());
		assertEquals(t0 + 8000, back.get(4).getTime());
	}

	@Test
	public void loadsGpxKmlNmeaAndOziExplorerTracks() throws Exception {
		Track gpx = load("a.gpx", "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\">\n<trk><name>a</name>\n<trkseg>\n"
				+ "<trkpt lat=\"46.5\" lon=\"7.5\">\n<ele>512.7</ele>\n<time>2020-01-01T10:00:00Z</time>\n<speed>1.5</speed>\n</trkpt>\n"
				+ "<trkpt lat=\"46.501\" lon=\"7.5\"/>\n</trkseg>\n<trkseg>\n<trkpt lat=\"46.6\" lon=\"7.6\">\n<ele>600</ele>\n"
				+ "<time>2020-01-01T10:10:00Z</time>\n</trkpt>\n</trkseg></trk>\n<rte><rtept lat=\"46.7\" lon=\"7.7\"/></rte>\n</gpx>\n");
		// Three trkpt plus the route point: rtept entries are read as points too.
		assertEquals(4, gpx.size());
		assertEquals(46.501, gpx.get(1).getLatitude(), 1e-9);
		// Elevation 512.7 is read as 512, and the speed element is kept.
		assertEquals(512, gpx.get(0).getAltitude(), 0);
		assertEquals(1.5f, gpx.get(0).getSpeed(), 0);
		assertTrue(gpx.get(2).isNewSegment());
		// The second trkseg starts a segment, and its point is ten minutes after the first.
		assertEquals(600000, gpx.get(2).getTime() - gpx.get(0).getTime());
		assertEquals(46.7, gpx.get(3).getLatitude(), 1e-9);

		Track kml = load("b.kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Placemark><name>b</name><MultiGeometry>\n"
				+ "<LineString>\n<coordinates>\n7.5,46.5,400 7.501,46.5,410\n7.502,46.501\n</coordinates>\n</LineString>\n"
				+ "<LineString>\n<coordinates>7.6,46.6,500 7.601,46.6,500</coordinates>\n</LineString>\n"
				+ "</MultiGeometry></Placemark>\n<Placemark><Point><coordinates>9,9,0</coordinates></Point></Placemark>\n</kml>\n");
		// Five coordinates come from the two LineStrings, and the Point placemark adds none; each
		// tuple is longitude, latitude and an optional altitude.
		assertEquals(5, kml.size());
		assertEquals(46.5, kml.get(1).getLatitude(), 1e-9);
		assertEquals(7.501, kml.get(1).getLongitude(), 1e-9);
		assertEquals(410, kml.get(1).getAltitude(), 0);
		assertFalse(kml.get(2).isNewSegment());
		// Only a new LineString starts a segment, not a line break inside coordinates.
		assertTrue(kml.get(3).isNewSegment());

		Track log = load("c.log", "$GPRMC,100000.000,A,4630.000,N,00730.000,E,0.0,0.0,010120,,*00\n$GPGGA,100000.000,4630.000,N,00730.000,E,1,8,1.0,512.0,M,,,,*00\n"
				+ "$GPGSA,A,3,,,,,,,,,,,,,1.0,1.0,1.0*00\n$GPRMC,100010.000,A,4630.060,S,00730.000,W,0.0,0.0,010120,,*00\n$GPGGA,100010.000,4630.060,S,00730.000,W,1,8,1.0,520.5,M,,,,*00\n");
		// Each RMC and GGA pair with the same time gives one point; GSA adds none.
		assertEquals(2, log.size());
		assertEquals(46.5, log.get(0).getLatitude(), 1e-9);
		// ddmm.mmm: 4630.060 is 46 + 30.06 / 60 = 46.501 degrees, negated for S, just as 00730.000
		// W gives -7.5.
		assertEquals(-46.501, log.get(1).getLatitude(), 1e-9);
		assertEquals(-7.5, log.get(1).getLongitude(), 1e-9);
		assertEquals(520.5, log.get(1).getAltitude(), 0);
		// The time is 10 s after the first point, and the altitude comes from GGA.
		assertEquals(1577872810000L, log.get(1).getTime());

		Track txt = load("d.txt", "$PMGNTRK,4630.000,N,00730.000,E,00500,M,100000.00,A,,010120*00\n$PMGNTRK,4630.120,N,00730.000,E,00510,M,100030.00,A,,010120*00\n");
		assertEquals(2, txt.size());
		// 4630.120 N is 46 + 30.12 / 60 = 46.502; altitude 00510 is 510, and the two times are 30
		// s apart.
		assertEquals(46.502, txt.get(1).getLatitude(), 1e-9);
		assertEquals(510, txt.get(1).getAltitude(), 0);
		assertEquals(30000, txt.get(1).getTime() - txt.get(0).getTime());

		Track plt = load("e.plt", "OziExplorer Track Point File Version 2.1\nWGS 84\nAltitude is in Feet\nReserved 3\n"
				+ "0,2,255,e,0,0,2,8421376\n3\n46.500000,7.500000,1,1600,43831.5000000,01-Jan-20,12:00:00\n"
				+ "46.501000,7.500000,0,1610,43831.5006945,01-Jan-20,12:01:00\n46.600000,7.600000,1,1700,43831.5013889,01-Jan-20,12:02:00\n");
		// Six header lines come before the points; a third field of 1 starts a segment, except on
		// the first point, which never does.
		assertEquals(3, plt.size());
		assertEquals(7.5, plt.get(1).getLongitude(), 1e-9);
		assertFalse(plt.get(0).isNewSegment());
		assertFalse(plt.get(1).isNewSegment());
		assertTrue(plt.get(2).isNewSegment());
		// The two rows are one minute apart in their time columns.
		assertEquals(60000, plt.get(1).getTime() - plt.get(0).getTime());

		// each load keeps its summary row
		SQLiteDatabase db = Track.openDB(root);
		Cursor c = db.rawQuery("SELECT name FROM tracks ORDER BY name", null);
		// Five loads give five rows, one for each file.
		assertEquals(5, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void opensATrackNamedWithoutItsExtensionAndConvertsItToKml() throws Exception {
		// two fixes in the same second, no recorded speed, the last fix self-closing
		File f = new File(root, "Maverick/tracks/f.gpx");
		Files.write(f.toPath(), ("<gpx>\n<trk>\n<trkseg>\n<trkpt lat=\"46.5\" lon=\"7.5\">\n<time>2020-01-01T10:00:00Z</time>\n</trkpt>\n"
				+ "<trkpt lat=\"46.501\" lon=\"7.5\">\n<time>2020-01-01T10:00:00Z</time>\n</trkpt>\n<trkpt lat=\"46.502\" lon=\"7.5\"/>\n"
				+ "</trkseg>\n</trk>\n</gpx>\n").getBytes("UTF-8"));
		Track t = new Track();
		t.init(root, "Maverick/tracks", null, ctx);
		assertTrue(t.loadTrack("f")); // opened as f.gpx, with its times
		// Both fixes carry the same second, so the second fix's time equals the first's.
		assertEquals(1577872800000L, t.get(1).getTime());
		assertEquals(0, t.get(1).getSpeed(), 0); // no time between the fixes: no speed

		// convertTrack writes a KML file into the export folder and returns it, and it is parsed
		// like any other XML file.
		Document d = parse(Utils.convertTrack(f.getPath(), "f", Utils.TRACK_KML, new File(root, "Maverick/export")));
		assertEquals(3, d.getElementsByTagName("gx:coord").getLength()); // one per fix
	}
}
