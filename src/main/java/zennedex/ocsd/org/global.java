/*
 * Holds process-wide state that other classes reach by casting getApplicationContext() to this
 * type: user name, service base URL, agency, device id, position and flags. Values live only in
 * memory, so a new process starts from the defaults. DataTransfer reads the URL for every call and
 * uses the running flag and last track log value between ticks. parseDateTime turns a /Date(...)/
 * string into a java.sql.Date.
 */
package zennedex.ocsd.org;

import android.app.Application;

import java.sql.Date;

public class global extends Application
{
	private String username;
	private String wsurl;
	/**
	 * Starts empty, not null: readers test its length before an agency is chosen.
	 */
	private String agency = "";
	private String imei;
	private int filepending;
	/**
	 * Stays null until a track log row is posted successfully.
	 */
	private String lasttracklog;
	/**
	 * Latitude and longitude start at 0.0 rather than null, so their getters return a value before
	 * any fix is stored.
	 */
	private Double lat = 0.0;
	private Double lng = 0.0;
	
	//app state management
	private boolean showImagePreview = true;
	private boolean refreshmap = false;
	private boolean istracklog = false;
	/**
	 * Plain field with no synchronization; DataTransfer sets it around post processing.
	 */
	private boolean isrunning = false;
	private boolean iscityloading = false;

	public String getUserName() {
		return username;
	}

	public void setUser(String user) {
		username = user;
	}

	public String getWsUrl() {
		return wsurl;
	}

	public void setWsUrl(String url) {
		wsurl = url;
	}

	public String getAgency() {
		return agency;
	}

	public void setAgency(String a) {
		agency = a;
	}

	public String getIMEI() {
		return imei;
	}

	public void setIMEI(String i) {
		imei = i;
	}

	public int getFilePending() {
		return filepending;
	}

	public void setFilePending(int i) {
		filepending = i;
	}
	public Double getLat() {
		return lat;
	}
	
	public void setLat(Double lat) {
		this.lat = lat;
	}
	
	public Double getLng() {
		return lng;
	}
	
	public void setLng(Double lng) {
		this.lng = lng;
	}
	
	public boolean getShowImagePreview() {
		return showImagePreview;
	}
	
	public void setShowImagePreview(boolean si) {
		this.showImagePreview = si;
	}
	
	public boolean getRefreshMap() {
		return refreshmap;
	}
	
	public void setRefreshMap(boolean refresh_map) {
		this.refreshmap = refresh_map;
	}

	public boolean getIsTrackLog() {
		return istracklog;
	}
	
	public void setIsTrackLog(boolean tl) {
		this.istracklog=tl;
	}
	
	public boolean isRunning() {
		return isrunning;
	}
	
	public void setIsRunning(boolean tl) {
		this.isrunning=tl;
	}
		
	public String getLastTrackLog() {
		return lasttracklog;
	}
	
	public void setLastTrackLog(String tl) {
		this.lasttracklog=tl;
	}
	
	public boolean isCityLoading() {
		return iscityloading;
	}
	
	public void setIsCityLoading(boolean tl) {
		this.iscityloading=tl;
	}
	
	/**
	 * Strips the /Date( and )/ wrappers and keeps the text before the first plus or minus sign as
	 * milliseconds. For /Date(1000-0500)/ this gives 1000-0500, splits to 1000 and returns a Date
	 * 1000 ms after the epoch, ignoring the offset. A leading minus leaves an empty first part,
	 * and parseLong then throws.
	 */
	public static Date parseDateTime(String input) {
		input = input.replace("/Date(", "");
		input = input.replace(")/", "");
		String [] timeAr = input.split("[+-]");
		long timeInMillis = Long.parseLong(timeAr[0]);
		Date result=new Date(timeInMillis); 
		return result;
	}

}
