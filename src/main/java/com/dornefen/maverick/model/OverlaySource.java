/*
 * Overlay counterpart of the map source, with its own definition table and the "overlays" type
 * directory; the lookups behave like the map source's.
 */
package com.dornefen.maverick.model;

import android.content.Context;

/** This class represents an overlay source,
 * 	extending base class DataSource
 * 
 */
public class OverlaySource extends DataSource {
	
	public static String TYPE = "overlays";
	
	public static String[][] maps = {
		{"None", 
			"None", "", "~~~blank~~~{z}/{x}/{y}", "png", "25", "1"},
		{"Lonvia Hiking",
			"Lonvia Hiking", "Europe", "http://tile.lonvia.de/hiking/{z}/{x}/{y}.png", "png", "16", "1"},
		{"Lonvia Cycling",
			"Lonvia Cycling", "Europe", "http://tile.lonvia.de/cycling/{z}/{x}/{y}.png", "png", "16", "1"},
		{"Lonvia MTB",
			"Lonvia MTB", "Europe", "http://tile.lonvia.de/mtb/{z}/{x}/{y}.png", "png", "16", "1"},
		{"OSM Labels",
			"OSM Labels", "World", "http://{server}.www.toolserver.org/tiles/osm-labels-en/{z}/{x}/{y}.png", "png", "20", "1"},
		{"OpenSeaMap",
			"OpenSeaMap", "World", "http://tiles.openseamap.org/seamark/{z}/{x}/{y}.png", "png", "17", "1"}
	};
	
	/**
	 * Skips the table lookup. root and type stay null, isMap stays false, and BASEURL keeps its
	 * default template, with only the folder set.
	 */
	public OverlaySource() {
		folder = "None";
	}
	
	public OverlaySource(Context ctx, String aFolder) {
		super(ctx, aFolder, maps, TYPE);
	}
	
	public String getTileFileString(int[] tmi, int zoomLevel) {
		return super.getTileFileString(tmi, zoomLevel, TYPE);
	}
	
	public static String getFolderByName(String name) {
		for(int i=0; i<maps.length; i++) {
			if(maps[i][1].equalsIgnoreCase(name)) {
				return maps[i][0];
			}
		}
		return name;
	}
	
	public static String[] getMapByName(String name) {
		for(int i=0; i<maps.length; i++) {
			if(maps[i][1].equalsIgnoreCase(name)) {
				return maps[i];
			}
		}
		return new String[] { name };
	}
}
