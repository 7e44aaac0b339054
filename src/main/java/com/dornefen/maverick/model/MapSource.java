/*
 * Defines the built-in map tile sources as a table of seven-string rows and hands that table to
 * DataSource with the "tiles" type. Each instance is built by folder name, which selects its row.
 * The static lookups search the same table by display name, to get back the folder name or the
 * whole row.
 */
package com.dornefen.maverick.model;

import android.content.Context;

/** This class represents a map source,
 * 	extending base class DataSource
 * 
 */
public class MapSource extends DataSource {
	
	/**
	 * Public and non-final. DataSource compares the type against this to set isMap, and the same
	 * string names the type directory under Maverick.
	 */
	public static String TYPE = "tiles";
	
	/**
	 * Rows use the column layout DataSource reads: 0 folder, matched ignoring case when building
	 * an instance; 1 display name, matched by the lookups below; 2 region; 3 URL template; 4
	 * extension; 5 max zoom; 6 projection. Columns 5 and 6 go through Integer.parseInt, so they
	 * must stay numeric strings. The placeholders getTileURLString fills are {z}, {x}, {y}, {ln},
	 * {w}, {quadkey}, {bbox}, {nzy} and {openspace}. The row whose folder name DataSource tests
	 * exactly also triggers its credential lookup.
	 */
	public static String[][] maps = {
		{"Blank Map", 
			"Blank Map", "", "~~~blank~~~{z}/{x}/{y}", "png", "25", "1"},
		{"MapQuest", 
			"MapQuest", "World", "http://otile{stripe1}.mqcdn.com/tiles/1.0.0/osm/{z}/{x}/{y}.png", "png", "18", "1"}, 
		{"MapQuest Open Aerial", 
			"MapQuest Open Aerial", "World", "http://oatile{stripe}.mqcdn.com/tiles/1.0.0/sat/{z}/{x}/{y}.jpg", "jpg", "20", "1"},
		{"Mapnik", 
			"OSM Mapnik", "World", "http://{server}.tile.openstreetmap.org/{z}/{x}/{y}.png", "png", "18", "1"},
		{"Osmarender", 
			"OSM Osmarenderer", "World", "http://tah.openstreetmap.org/Tiles/tile/{z}/{x}/{y}.png", "png", "17", "1"},
		{"OSMPublicTransport", 
			"OSM Public Transport", "World", "http://{server}.tile2.opencyclemap.org/transport/{z}/{x}/{y}.png", "png", "18", "1"},
		{"OSM Cycle Map", 
			"OSM Cycle Map", "World", "http://{server}.tile.opencyclemap.org/cycle/{z}/{x}/{y}.png", "png", "17", "1"},
		{"HikeBikeMap", 
			"Hike and Bike", "World", "http://{server}.tiles.wmflabs.org/hikebike/{z}/{x}/{y}.png", "png", "17", "1"},
		{"Microsoft Maps", 
			"Microsoft Maps", "World", "http://ecn.t{stripe}.tiles.virtualearth.net/tiles/r{quadkey}.png?g=875&mkt=en-us&lbl=l1&stl=h&shading=hill&n=z", "png", "19", "1"},
		{"Microsoft Virtual Earth", 
			"Microsoft Virtual Earth", "World", "http://ecn.t{stripe}.tiles.virtualearth.net/tiles/a{quadkey}.jpeg?g=875&mkt=en-us&n=z", "jpg", "19", "1"},
		{"Microsoft Hybrid", 
			"Microsoft Hybrid", "World", "http://ecn.dynamic.t{stripe}.tiles.virtualearth.net/comp/CompositionHandler/{quadkey}?mkt=en-us&it=A,G,L&n=z", "jpg", "19", "1"},
		{"National Geographics", 
			"National Geographic", "World", "http://services.arcgisonline.com/ArcGIS/rest/services/NatGeo_World_Map/MapServer/tile/{z}/{y}/{x}?blankTile=false", "jpg", "20", "1"},
		{"Esri Topo", 
			"Esri Topo", "World", "http://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}?blankTile=false", "jpg", "20", "1"},
		{"Esri Physical", 
			"Esri Physical", "World", "http://services.arcgisonline.com/ArcGIS/rest/services/World_Physical_Map/MapServer/tile/{z}/{y}/{x}?blankTile=false", "jpg", "20", "1"},
		{"Esri Imagery", 
			"Esri Imagery", "World", "http://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}?blankTile=false", "jpg", "20", "1"},
		{"Esri Shaded Relief", 
			"Esri Shaded Relief", "World", "http://services.arcgisonline.com/ArcGIS/rest/services/World_Shaded_Relief/MapServer/tile/{z}/{y}/{x}?blankTile=false", "jpg", "20", "1"},
		{"Ovi Maps",
			"Nokia Maps", "World", "http://maptile.maps.svc.ovi.com/maptiler/maptile/newest/normal.day/{z}/{x}/{y}/256/png8", "png", "18", "1"},
		{"Ovi Maps Satellite",
			"Nokia Maps Satellite", "World", "http://maptile.maps.svc.ovi.com/maptiler/maptile/newest/satellite.day/{z}/{x}/{y}/256/png8", "png", "18", "1"},
		{"Wikimapia", 
			"Wikimapia", "World", "http://i{w}.wikimapia.org/?x={x}&y={y}&zoom={z}", "png", "20", "1"},
		{"Esri Oceans", 
			"Esri Oceans", "World", "http://services.arcgisonline.com/ArcGIS/rest/services/Ocean_Basemap/MapServer/tile/{z}/{y}/{x}/", "jpg", "20", "1"}, 
		{"Esri USA Topo", 
			"Esri USA Topo", "United States", "http://services.arcgisonline.com/ArcGIS/rest/services/USA_Topo_Maps/MapServer/tile/{z}/{y}/{x}/", "jpg", "20", "1"},
		{"USGS National Topo", 
			"USGS National Topo", "United States", "http://basemap.nationalmap.gov/ArcGIS/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}", "jpg", "15", "1"}, 
		{"USGS National Satellite", 
			"USGS National Satellite", "United States", "http://basemap.nationalmap.gov/ArcGIS/rest/services/USGSImageryOnly/MapServer/tile/{z}/{y}/{x}", "jpg", "15", "1"},
		{"NOAA RNC Charts", 
			"NOAA RNC Charts", "United States", 
			"http://egisws02.nos.noaa.gov/ArcGIS/services/RNC/NOAA_RNC/MapServer/WMSServer?" +
				"VERSION=1.3.0" + 
				"&REQUEST=GetMap" +
				"&CRS=EPSG:3857" + 
				"&WIDTH=256" + 
				"&HEIGHT=256" + 
				"&LAYERS=NOAA_RNC" + 
				"&STYLES=" +
				"&EXCEPTIONS=xml" + 
				"&FORMAT=image/gif" +
				"&BGCOLOR=0xFEFFFF" + 
				"&TRANSPARENT=FALSE" + 
				"&{bbox}", ".gif", "20", "1"},
		{"Canada Toporama", 
			"Canada Toporama", "Canada", 
			"http://wms.ess-ws.nrcan.gc.ca/wms/toporama_en?" + 
				"version=1.1.1" + 
				"&request=GetMap" + 
				"&format=image/gif" + 
				"&bgcolor=0xFFFFFF" + 
				"&exceptions=application/vnd.ogc.se_inimage" + 
				"&srs=EPSG:900913" + 
				"&layers=limits,vegetation,builtup_areas,designated_areas," +
						"hydrography,hypsography,water_saturated_soils," +
						"landforms,constructions,road_network,railway," +
						"populated_places,structures,power_network,feature_names" +
				"&{bbox}" + 
				"&width=256" + 
				"&height=256", "gif", "20", "1"},
		{"NearMap Australia", 
			"NearMap Australia", "Subscribe at nearmap.com", "http://web{stripe}.nearmap.com/maps/?hl=en&v=57&x={x}&y={y}&z={z}&nml=Vert", "png", "21", "1"},
		{"New Zealand Topo", 
			"New Zealand Topo", "New Zealand", "http://nz1.nztopomaps.com/{z}/{x}/{nzy}.png", "png", "20", "1"},
		{"OutdoorActive",
			"OutdoorActive", "Europe", "http://s{stripe}.outdooractive.com/map/AlpsteinSummer/{z}/{x}/{y}.png", "png", "17", "1"},
		{"UMP-pcPL",
			"UMP-pcPL", "Poland", "http://{stripe}.tiles.ump.waw.pl/ump_tiles/{z}/{x}/{y}.png", "png", "18", "1"},
		{"Trail.pl Tourist",
			"Trail.pl Tourist", "Poland", "http://{server}.osm.trail.pl/{z}/{x}/{y}.png", "png", "18", "1"},
		{"Trail.pl Terrain",
			"Trail.pl Terrain", "Poland", "http://{server}.tiles.trail.pl/terrain/{z}/{x}/{y}.png", "png", "18", "1"},
		{"Statkart Topo 2",
			"Statkart Topo 2", "Norway", "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=topo2&zoom={z}&x={x}&y={y}", "png", "20", "1"},
		{"Statkart Topo Raster",
			"Statkart Topo Raster", "Norway", "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=toporaster2&zoom={z}&x={x}&y={y}", "png", "20", "1"},
		{"Statkart Sea",
			"Statkart Sea", "Norway", "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=sjo_hovedkart2&zoom={z}&x={x}&y={y}", "png", "20", "1"},
		{"Ordnance Survey Explorer Maps (UK)", 
			"OS Explorer Maps", "United Kingdom", "http://ecn.t{stripe}.tiles.virtualearth.net/tiles/r{quadkey}?g=3455&lbl=l1&productSet=mmOS&key=YOUR_BING_MAPS_KEY", "png", "19", "1"},
		{"GSI Standard",
			"GSI Standard", "Japan", "http://cyberjapandata.gsi.go.jp/xyz/std2012/{z}/{x}/{y}.png", "png", "18", "1"},
		{"GSI Colored",
			"GSI Colored", "Japan", "http://cyberjapandata.gsi.go.jp/xyz/transparent2012/{z}/{x}/{y}.png", "png", "18", "1"},
		{"GSI English",
			"GSI English", "Japan", "http://cyberjapandata.gsi.go.jp/xyz/english/{z}/{x}/{y}.png", "png", "18", "1"}
	};
	
	public MapSource(Context ctx, String aFolder) {
		super(ctx, aFolder, maps, TYPE);
	}
	
	/**
	 * Passing TYPE places cached tiles under Maverick/tiles/<folder>/.
	 */
	public String getTileFileString(int[] tmi, int zoomLevel) {
		return super.getTileFileString(tmi, zoomLevel, TYPE);
	}
	
	/**
	 * Turns a display name into its folder, for example "OSM Mapnik" gives "Mapnik". The first
	 * match ignoring case wins. An unknown name comes back unchanged, so passing a folder name
	 * that is not also a display name returns it as is.
	 */
	public static String getFolderByName(String name) {
		for(int i=0; i<maps.length; i++) {
			if(maps[i][1].equalsIgnoreCase(name)) {
				return maps[i][0];
			}
		}
		return name;
	}
	
	/**
	 * Returns the table's own row array, so writing into the result changes the table. An unknown
	 * name yields a one-element array holding only the name, so callers must check the length
	 * before reading columns 1 to 6.
	 */
	public static String[] getMapByName(String name) {
		for(int i=0; i<maps.length; i++) {
			if(maps[i][1].equalsIgnoreCase(name)) {
				return maps[i];
			}
		}
		return new String[] { name };
	}
}
