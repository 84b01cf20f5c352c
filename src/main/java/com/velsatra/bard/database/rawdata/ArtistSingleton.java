/*
 * Holds each artist's album and track counts, with static lookups that return the first match for
 * an artistId from a list.
 */
package com.velsatra.bard.database.rawdata;

import java.util.ArrayList;

public class ArtistSingleton {
	private int artistId;
	private int numberOfAlbums;
	private int numberOfTracks;
	
	/**
	 * Static loop counter used by both lookups, so every call writes the same variable.
	 */
	private static int i;
	
	public ArtistSingleton(int artistId, int numberOfAlbums, int numberOfTracks) {
		this.artistId = artistId;
		this.numberOfAlbums = numberOfAlbums;
		this.numberOfTracks = numberOfTracks;
	}
	
	public static int getNumberOfAlbums(ArrayList<ArtistSingleton> artistExtraInfo, int artistId) {
		for (i = 0; i < artistExtraInfo.size(); i++) {
			if (artistExtraInfo.get(i).getArtistId() == artistId)
				return artistExtraInfo.get(i).getNumberOfAlbums();
		}
		
		// -1 is returned when no entry has this artistId, or when the list is empty.
		return -1;
	}
	
	public static int getNumberOfTracks(ArrayList<ArtistSingleton> artistExtraInfo, int artistId) {
		for (i = 0; i < artistExtraInfo.size(); i++) {
			if (artistExtraInfo.get(i).getArtistId() == artistId)
				return artistExtraInfo.get(i).getNumberOfTracks();
		}
		
		// -1 again means no entry, so a real count of -1 cannot be told apart from a missing
		// artist.
		return -1;
	}

	public void setArtistId(int artistId) {
		this.artistId = artistId;
	}
	
	public int getArtistId() {
		return artistId;
	}
	
	public void setNumberOfAlbums(int numberOfAlbums) {
		this.numberOfAlbums = numberOfAlbums;
	}
	
	public int getNumberOfAlbums() {
		return numberOfAlbums;
	}
	
	public void setNumberOfTracks(int numberOfTracks) {
		this.numberOfTracks = numberOfTracks;
	}
	
	public int getNumberOfTracks() {
		return numberOfTracks;
	}
}
