/*
 * Represents a named map point with text fields for symbol, time, comment and type, plus contact
 * details, screen position and a source file index, and renders itself as a KML Placemark.
 * Coordinates default to -1 and altitude to 0 until set. Getters for phone, address and web return
 * an empty string instead of null, and setDescription maps null to empty. The has* checks and
 * writeKML rely on this when choosing which optional elements to emit.
 */
package com.dornefen.maverick.model;

import android.graphics.Point;
import android.location.Location;

import com.dornefen.maverick.Main;
import com.dornefen.maverick.util.Utils;

import java.text.DecimalFormat;

public class Waypoint {
    private String name = "";
    private String description = "";
    private double latitude = -1;
    private double longitude = -1;
    private int altitude = 0;
    private String bbox;
    private long position = 0;
    private int file = -1;
    private String symbol;
    private String time;
    private String cmt;
    private String type;
    private String phone;
    private String address;
    private String url;
    private String web;
    private int kind;
    private Point point;
    private String photoPath;
    private boolean isCache=false;

    public Waypoint() {
        super();
    }
    
    public Waypoint(String aName) {
        super();
        this.name = aName;
    }

    public void setDescription(String aDescription) {
        this.description = (aDescription == null) ? "" : aDescription;
    }

    public String getDescription() {
        return this.description;
    }

    public void setName(String aName) {
        this.name = aName;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Names of 16 or more characters are cut to the first 15 plus an ellipsis, so a 20-character
     * name becomes 18 characters.
     */
    public String getNameShort() {
        if (name.length() < 16){
        	return name;
        }else{
        	return name.substring(0, 15) + "...";
        }
    }

    public void setCache(boolean isCache) {
        this.isCache = isCache;
    }

    public boolean isCache() {
        return this.isCache;
    }

    public void setLatLon(final double aLatitude, final double aLongitude) {
        this.latitude = aLatitude;
        this.longitude = aLongitude;
    }

    public void setLatitude(final double aLatitude) {
        this.latitude = aLatitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    /**
     * Casting truncates toward zero: 48.1234567 becomes 48123456, and -48.1234567 becomes
     * -48123456.
     */
    public int getLatitudeE6() {
        return (int)(this.latitude * 1E6);
    }

    public void setLongitude(final double aLongitude) {
        this.longitude = aLongitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getLongitudeE6() {
        return (int) (this.longitude * 1E6);
    }

    /**
     * The fraction is dropped by the cast, so 123.9 is stored as 123.
     */
    public void setAltitude(final double aAltitude) {
        this.altitude = (int)aAltitude;
    }
    
    public void setAltitude(final int aAltitude) {
        this.altitude = aAltitude;
    }

    public int getAltitude() {
        return this.altitude;
    }

    public void setFile(int aFile) {
        this.file = aFile;
    }

    public int getFile() {
        return this.file;
    }

    public void setPosition(long aPosition) {
        this.position = aPosition;
    }

    public long getPosition() {
        return this.position;
    }

    /**
     * Returns its argument so the caller can store and use the point in one expression.
     */
    public Point setPoint(Point aCenter){
        this.point = aCenter;
        return aCenter;
    }

    public Point getPoint() {
        return this.point;
    }
    
    /**
     * Only latitude and longitude are set on the returned Location; altitude and time stay unset.
     */
    public Location getLocation() {
        Location loc = new Location("");
        loc.setLatitude(this.latitude);
        loc.setLongitude(this.longitude);
        return loc;
    }
    
    public String getLocationStr(String div, int digits) {
    	return Utils.getNiceLocation(this.latitude, this.longitude, div, digits);
    }
    
    /**
     * Writes into the caller's Location rather than creating a new one.
     */
    public void fillLocation(Location loc) {
        loc.setLatitude(this.latitude);
        loc.setLongitude(this.longitude);
    }
    
    public String getFileString(){

    	// Looks up the entry for this waypoint's file index in Main.waypointFiles; the index is -1
    	// until setFile is called.
    	return Main.waypointFiles.get(this.file);            	
            
        
    }

		public void setSym(String symbol) {
			this.symbol = symbol;
		}

		public String getSym() {
			return symbol;
		}

		public void setTime(String time) {
			this.time = time;			
		}

		public String getTime() {
			return time;
		}

		public void setCmt(String cmt) {
			this.cmt = cmt;
		}
		
		public String getCmt() {
			return cmt;
		}
		
		public void setType(String type) {
			this.type = type;
		}
		
		public String getType() {
			return type;
		}
		
		public void setPhone(String phone) {
			this.phone = phone;
		}
		
		public String getPhone() {
			return (phone==null?"":phone);
		}
		
		public void setPhotoPath(String photo) {
			this.photoPath = photo;
		}
		
		public String getPhotoPath() {
			return (photoPath);
		}
    
		public void setAddress(String address) {
			this.address = address;
		}
		
		public String getAddress() {
			return (address==null?"":address);
		}
		public String getUrl() {
			return url;
		}
		
		public void setUrl(String url) {
			this.url = url;
		}

		public int getKind() {
			return kind;
		}

		public void setKind(int kind) {
			this.kind = kind;
		}
		
		public String getWeb() {
			return web==null?"":web;
		}
		
		public void setWeb(String web) {
			// The value passes through Utils.trimWebSite before storage, so getWeb returns the
			// trimmed form.
			this.web = Utils.trimWebSite(web);
		}
		
		public String getWebKML(){
		    // A non-blank web value gets a scheme prefix and a trailing carriage return, so it
		    // sits on its own line ahead of the phone and description inside the KML description.
		    return getWeb().trim().length()>0?"http://"+web+"\r":"";
		}
		public String getPhoneKML(){
		    return getPhone().trim().length()>0?phone+"\r":"";
		}
		
		protected static String escapeTags(String s){
		    // Ampersands are replaced first; doing it later would re-escape the ampersands of the
		    // entities produced by the other replacements.
		    return s.replaceAll("&", "&amp;")
		            .replaceAll("\"", "&quot;")
		            .replaceAll("'", "&#039;")
		            .replaceAll("<", "&lt;")
		            .replaceAll(">", "&gt;");
		}
		
		/**
		 * Builds one tab-indented Placemark with carriage-return line ends; the caller supplies
		 * the DecimalFormat that fixes coordinate precision.
		 */
		public String writeKML(DecimalFormat format){
	        final String CR = "\r", Tab="\t";
	        StringBuilder sb = new StringBuilder();
	        sb.append(Tab + Tab + "<Placemark>" + CR);
	        sb.append(Tab + Tab + Tab + "<name>" + escapeTags(this.getName()) + "</name>"+ CR);
	        // The description element is emitted only when description, phone or web is non-empty,
	        // and it combines web, phone and description in that order.
	        if(hasDescription() || hasPhone() || hasWeb()) 
	        	sb.append(Tab + Tab + Tab + "<description>" + escapeTags(getWebKML() + getPhoneKML() + getDescription()) + "</description>"+ CR);
	        if(hasAddress())
	        	sb.append(Tab + Tab + Tab + "<address>" + escapeTags(getAddress()) + "</address>"+ CR);
	        sb.append(Tab + Tab + Tab + "<Point>" + CR + Tab + Tab + Tab + Tab + "<coordinates>");
	        // KML coordinates are ordered longitude, latitude, altitude, so longitude comes first;
	        // the integer altitude is written unformatted.
	        sb.append(format.format(longitude)+",");
	        sb.append(format.format(latitude)+",");
	        sb.append(getAltitude()+"</coordinates>" + CR + Tab + Tab + Tab + "</Point>" + CR);
	        sb.append(Tab + Tab + "</Placemark>" + CR);
	        return sb.toString();
	    }

		private boolean hasWeb() {
			return web!=null&&web.length()>0;
		}

		private boolean hasAddress() {
			return address != null && address.length() > 0;
		}	

		private boolean hasPhone() {
			return phone != null && phone .length() > 0;
		}	

		private boolean hasDescription() {
			// Needs no null check because the field initializer and setDescription keep
			// description non-null.
			return description.length()>0;
		}

		public void setBoundingBox(String string) {
			this.bbox = string;
		}
		
		public String getBoundingBox(){
			return this.bbox;
		}

}
