/*
 * Holds each album's track count and art path, with static lookups that scan a list for the first
 * entry whose albumId matches.
 */
package com.velsatra.bard.database.rawdata;

import java.util.ArrayList;

public class AlbumSingleton {	
	private int albumId;
	private int numberOfTracks;
	private String albumArtPath;
	
	/**
	 * This loop counter is a static field, so both lookups and every caller share the same
	 * variable.
	 */
	private static int i;
	
	public AlbumSingleton(int albumId, int numberOfTracks, String albumArtPath) {
		this.albumId = albumId;
		this.numberOfTracks = numberOfTracks;
		this.albumArtPath = albumArtPath;
	}
	
	public static int getNumberOfTracks(ArrayList<AlbumSingleton> albumExtraInfo, int albumId) {
		for (i = 0; i < albumExtraInfo.size(); i++) {
			if (albumExtraInfo.get(i).getAlbumId() == albumId)
				return albumExtraInfo.get(i).getNumberOfTracks();
		}
		
		// -1 marks an albumId with no entry, including the case of an empty list.
		return -1;
	}
	
	public static String getAlbumArtPath(ArrayList<AlbumSingleton> albumExtraInfo, int albumId) {
		for (i = 0; i < albumExtraInfo.size(); i++) {
			if (albumExtraInfo.get(i).getAlbumId() == albumId)
				return albumExtraInfo.get(i).getAlbumArtPath();
		}
		
		// An empty string, not null, marks an album with no entry.
		return "";
	}

	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}
	
	public int getAlbumId() {
		return albumId;
	}
	
	public void setNumberOfTracks(int numberOfTracks) {
		this.numberOfTracks = numberOfTracks;
	}
	
	public int getNumberOfTracks() {
		return numberOfTracks;
	}
	
	public void setAlbumArtPath(String albumArtPath) {
		this.albumArtPath = albumArtPath;
	}
	
	public String getAlbumArtPath() {
		return albumArtPath;
	}
}
