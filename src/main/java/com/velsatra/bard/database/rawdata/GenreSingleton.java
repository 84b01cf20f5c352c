/*
 * Holds one genre id and genre name paired with a song id. Static lookups scan a list of these
 * pairs in order and return the first entry whose song id matches.
 */
package com.velsatra.bard.database.rawdata;

import java.util.ArrayList;

public class GenreSingleton
{
    // Shared variables
    private static int i;

    // Private variables
    private int genreId;
    private String genreName;
    private int songId;

    public GenreSingleton(int genreId, String genreName, int songId)
    {
        this.genreId = genreId;
        this.genreName = genreName;
        this.songId = songId;
    }

    public static int getGenreId(ArrayList<GenreSingleton> genreExtraInfo, int songId)
    {
        // The loop counter is the static i, which both lookups share. For duplicate song ids the
        // earliest entry wins. An empty list, or no match, returns -1.
        for (i = 0; i < genreExtraInfo.size(); i++)
        {
            if (genreExtraInfo.get(i).getSongId() == songId) return genreExtraInfo.get(i).getGenreId();
        }

        return -1;
    }

    public static String getGenreName(ArrayList<GenreSingleton> genreExtraInfo, int songId)
    {
        for (i = 0; i < genreExtraInfo.size(); i++)
        {
            if (genreExtraInfo.get(i).getSongId() == songId) return genreExtraInfo.get(i).getGenreName();
        }

        return null;
    }

    public void setGenreId(int genreId) { this.genreId = genreId; }

    public int getGenreId() { return genreId; }

    public void setGenreName(String genreName) { this.genreName = genreName; }

    public String getGenreName() { return genreName; }

    public void setSongId(int songId) { this.songId = songId; }

    public int getSongId() { return songId; }
}
