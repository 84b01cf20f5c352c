/*
 * Fills the local tables from the device's MediaStore audio index on a background thread and
 * reports start, percentage progress and outcome to a DatabaseActionCallback. When run as an
 * update, doInBackground first prunes stored rows that no longer match MediaStore. It then gathers
 * genre memberships per song id. Next it walks music rows artist by artist, album by album and
 * song by song, writing genre, folder, composer, year and song rows before the album that holds
 * them, and each album before its artist. The control lists and counters are shared state that is
 * reset per artist or album.
 */
package com.velsatra.bard.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.database.rawdata.Artist;
import com.velsatra.bard.database.rawdata.Composer;
import com.velsatra.bard.database.rawdata.Folder;
import com.velsatra.bard.database.rawdata.Genre;
import com.velsatra.bard.database.rawdata.GenreSingleton;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.database.rawdata.Year;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Conversions;
import com.velsatra.bard.util.DatabaseUtils;
import com.velsatra.bard.util.ImageUtils;
import com.velsatra.bard.util.Variables;

import java.util.ArrayList;

public class DatabaseLoader extends AsyncTask<Void, Integer, Boolean> {
    /**
     * One entry per genre and song pair from MediaStore, so a song in two genres appears twice; it
     * is filled before the artist pass looks names up in it by song id.
     */
    ArrayList<GenreSingleton> genreExtraInfo = new ArrayList<>();
    ArrayList<Artist> allArtists = new ArrayList<>();
    ArrayList<Album> allAlbums = new ArrayList<>();
    ArrayList<Song> allSongs = new ArrayList<>();
    /**
     * Ids, as strings, already handled in the current scope: artists for the whole run, albums per
     * artist and songs per album; repeated cursor rows are skipped against them.
     */
    ArrayList<String> artistControlArray = new ArrayList<>();
    ArrayList<String> albumControlArray = new ArrayList<>();
    ArrayList<String> songControlArray = new ArrayList<>();
    String[] genreCursorProjection = new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
    String[] songCursorProjection = new String[]{MediaStore.Audio.Media._ID};
    String[] artistProjection = new String[]{MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST};
    String[] albumProjection = new String[]{MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM};
    /**
     * Columns are read by position below (0 id, 1 file path, 2 composer, 3 year, 4 bookmark, 5 and
     * 6 dates, 7 duration, 8 MIME type, 9 title, 10 size, 11 track), so reordering this array
     * shifts every read.
     */
    String[] songProjection = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.COMPOSER,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.BOOKMARK,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.TRACK
    };
    /**
     * paused and exhausted gate the callback in onPostExecute; finished and succeeded record the
     * result there.
     */
    boolean paused = false;
    boolean exhausted = false;
    boolean finished = false;
    boolean succeeded = false;
    boolean isUpdate = false;
    /**
     * Running totals for the current artist and album, reset before each is walked and stored on
     * it before its insert.
     */
    int songsInArtist;
    int albumsInArtist;
    int songsInAlbum;
    Context context;
    Database db;
    Cursor genreCursor;
    Cursor songsCursor;
    Cursor artistCursor;
    Cursor albumCursor;
    Cursor songCursor;
    Artist artist;
    Album album;
    Song song;
    Genre genre;
    Composer composer;
    Folder folder;
    Year year;
    SQLiteDatabase sql;
    DatabaseActionCallback databaseActionCallback;

    /**
     * sql is the handle every insert and delete goes through; isUpdate turns on the pruning pass
     * and bypasses the created-database check.
     */
    public DatabaseLoader(Context context, Database db, SQLiteDatabase sql, DatabaseActionCallback databaseActionCallback, boolean isUpdate) {
        this.context = context;
        this.db = db;
        this.sql = sql;
        this.databaseActionCallback = databaseActionCallback;
        this.isUpdate = isUpdate;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (databaseActionCallback != null) {
            databaseActionCallback.onActionStarted();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        synchronized (this) {
            // A plain load is skipped once Variables reports the database as created; an update
            // always proceeds.
            if (Variables.isDatabaseCreated() && !isUpdate) {
                return true;
            }
            try {
                // Update pruning: each stored song is looked up in MediaStore by its id and
                // deleted when the query returns null or no rows.
                if (isUpdate) {
                    String[] checkSongProjection = new String[]{MediaStore.Audio.Media._ID};
                    ArrayList<Song> checkSongs = Config.database.getAllSongs();
                    ArrayList<Album> checkAlbums = Config.database.getAllAlbums();
                    ArrayList<Artist> checkArtists = Config.database.getAllArtists();
                    ArrayList<Genre> checkGenres = Config.database.getAllGenres();
                    ArrayList<Composer> checkComposers = Config.database.getAllComposers();
                    ArrayList<Folder> checkFolders = Config.database.getAllFolders();
                    ArrayList<Year> checkYears = Config.database.getAllYears();
                    for (int i = 0; i < checkSongs.size(); i++) {
                        Cursor checkCursor = Config.contentResolver.query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                checkSongProjection,
                                MediaStore.Audio.Media._ID + "=" + checkSongs.get(i).getId(),
                                null,
                                null
                        );
                        if (checkCursor == null || checkCursor.getCount() == 0) {
                            Song.query(Database.QueryType.DELETE, sql, checkSongs.get(i));
                        }
                        if (checkCursor != null) {
                            checkCursor.close();
                        }
                    }

                    // Songs are pruned before the groups, so each group pass asks Config.database
                    // for its songs after those removals; a group with null or no songs is
                    // deleted.
                    for (int i = 0; i < checkAlbums.size(); i++) {
                        checkSongs = Config.database.getSongsByAlbum(checkAlbums.get(i).getId(), false, false);
                        if (checkSongs == null || checkSongs.size() == 0) {
                            Album.query(Database.QueryType.DELETE, sql, checkAlbums.get(i));
                        }
                    }

                    for (int i = 0; i < checkArtists.size(); i++) {
                        checkSongs = Config.database.getSongsByArtist(checkArtists.get(i).getId());
                        if (checkSongs == null || checkSongs.size() == 0) {
                            Artist.query(Database.QueryType.DELETE, sql, checkArtists.get(i));
                        }
                    }

                    for (int i = 0; i < checkGenres.size(); i++) {
                        checkSongs = Config.database.getSongsByGenre(checkGenres.get(i).getId());
                        if (checkSongs == null || checkSongs.size() == 0) {
                            Genre.query(Database.QueryType.DELETE, sql, checkGenres.get(i));
                        }
                    }

                    for (int i = 0; i < checkComposers.size(); i++) {
                        checkSongs = Config.database.getSongsByComposer(checkComposers.get(i).getId());
                        if (checkSongs == null || checkSongs.size() == 0) {
                            Composer.query(Database.QueryType.DELETE, sql, checkComposers.get(i));
                        }
                    }

                    for (int i = 0; i < checkFolders.size(); i++) {
                        checkSongs = Config.database.getSongsByFolder(checkFolders.get(i).getId());
                        if (checkSongs == null || checkSongs.size() == 0) {
                            Folder.query(Database.QueryType.DELETE, sql, checkFolders.get(i));
                        }
                    }

                    for (int i = 0; i < checkYears.size(); i++) {
                        checkSongs = Config.database.getSongsByYear(checkYears.get(i).getId());
                        if (checkSongs == null || checkSongs.size() == 0) {
                            Year.query(Database.QueryType.DELETE, sql, checkYears.get(i));
                        }
                    }
                }

                // When DatabaseUtils.hasSongsInDb() is false, the pass reports 100 percent after a
                // one-second pause and counts as success; only an interrupted sleep makes it fail.
                if (!DatabaseUtils.hasSongsInDb()) {
                    try {
                        Thread.sleep(1000);
                        publishProgress(100);
                        return true;
                    } catch (InterruptedException e) {
                        publishProgress(100);
                        return false;
                    }
                }

                genreCursor = Config.contentResolver.query(
                        MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                        genreCursorProjection,
                        null,
                        null,
                        null
                );

                // For every genre, its member song ids are listed, giving one GenreSingleton per
                // pair of genre and song.
                if (genreCursor != null && genreCursor.getCount() > 0) {
                    while (genreCursor.moveToNext()) {
                        songsCursor = Config.contentResolver.query(
                                MediaStore.Audio.Genres.Members.getContentUri(
                                        "external",
                                        genreCursor.getInt(0)
                                ),
                                songCursorProjection,
                                null,
                                null,
                                null
                        );
                        if (songsCursor != null && songsCursor.getCount() > 0) {
                            while (songsCursor.moveToNext()) {
                                genreExtraInfo.add(new GenreSingleton(
                                        genreCursor.getInt(0),
                                        genreCursor.getString(1),
                                        songsCursor.getInt(0)));
                            }
                        }
                        if (songsCursor != null) {
                            songsCursor.close();
                        }
                    }
                }
                if (genreCursor != null) {
                    genreCursor.close();
                }

                artistControlArray.clear();
                // The query returns one row per music file, so an artist appears once per song;
                // artistControlArray keeps only the first row.
                artistCursor = Config.contentResolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        artistProjection,
                        MediaStore.Audio.Media.IS_MUSIC + "!=0",
                        null,
                        null
                );

                if (artistCursor != null && artistCursor.getCount() > 0) {
                    // Cancellation and pause are checked once, before the artist loop; a pause
                    // blocks this thread in one-second sleeps until it is cleared or interrupted.
                    if (isCancelled()) {
                        return false;
                    }
                    while (paused) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            paused = false;
                        }
                    }

                    // Progress is 100 * counter / rowCount. For example, with 200 rows, counter 50
                    // gives 25.
                    int counter = 0;
                    while (artistCursor.moveToNext()) {
                        if (artistControlArray.contains(artistCursor.getString(0))) {
                            // Duplicate rows still count towards the progress
                            counter++;
                            publishProgress((int) (((float) 100 * (float) counter) / (float) artistCursor.getCount()));
                            continue;
                        }
                        artistControlArray.add(artistCursor.getString(0));
                        artist = new Artist(artistCursor.getInt(0));
                        artist.setName(artistCursor.getString(1));
                        artist.setImagePath("");

                        // Album and song duplicate checks start fresh for each artist.
                        songControlArray.clear();
                        albumControlArray.clear();

                        albumCursor = Config.contentResolver.query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                albumProjection,
                                MediaStore.Audio.Media.ARTIST_ID + "=" + artistCursor.getString(0) + " AND " + MediaStore.Audio.Media.IS_MUSIC + "!=0",
                                null,
                                null
                        );
                        songsInArtist = 0;
                        albumsInArtist = 0;
                        // The album query is limited to this artist, so an album shared by several
                        // artists gets a separate row under each of them.
                        if (albumCursor != null && albumCursor.getCount() > 0) {
                            while (albumCursor.moveToNext()) {
                                if (albumControlArray.contains(albumCursor.getString(0))) {
                                    continue;
                                }
                                albumsInArtist++;
                                albumControlArray.add(albumCursor.getString(0));
                                // The id joins the artist id and album id as digits. Artist "12"
                                // with album 345 gives 12345, which keeps one album under two
                                // artists apart. Artist 1 with album 2345 gives the same digits,
                                // and long ids pass the int range, so a pair already in the table
                                // keeps its id and a pair whose digits are taken or out of range
                                // takes a free id.
                                String joinedId = "" + Conversions.parseInt(artistCursor.getString(0) + albumCursor.getInt(0));
                                // Returns the stored id for this artist and raw album. Otherwise
                                // it returns the joined id when that is positive and free, or else
                                // one past the lowest id whose successor is unused. With ids 1, 2,
                                // 3 and 7, ids 3 and 7 lack successors, MIN is 3, and the result
                                // is 4; an empty table gives 1.
                                Cursor idCursor = sql.rawQuery("SELECT IFNULL((SELECT Id FROM Albums WHERE ArtistId = ?1 AND RawId = ?2),"
                                                + " CASE WHEN CAST(?3 AS INTEGER) > 0 AND NOT EXISTS (SELECT 1 FROM Albums WHERE Id = ?3) THEN CAST(?3 AS INTEGER)"
                                                + " ELSE (SELECT IFNULL(MIN(Id) + 1, 1) FROM Albums WHERE Id + 1 NOT IN (SELECT Id FROM Albums)) END)",
                                        new String[]{"" + artist.getId(), "" + albumCursor.getInt(0), joinedId});
                                // The outer SELECT of a single expression always yields exactly
                                // one row, so it is read without a check.
                                idCursor.moveToFirst();
                                album = new Album(idCursor.getInt(0));
                                idCursor.close();

                                album.setName(albumCursor.getString(1));
                                album.setRawId(albumCursor.getInt(0));
                                album.setArtist(artist.getId());
                                album.setAlbumArtPath(ImageUtils.getUriString(albumCursor.getInt(0)));
                                // -1 marks the year as unset until a song of this album supplies
                                // one.
                                album.setYear(-1);

                                songControlArray.clear();
                                // Songs are limited to this album and this artist, so a shared
                                // album splits its tracks among its artists' rows.
                                songCursor = Config.contentResolver.query(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        songProjection,
                                        MediaStore.Audio.Media.ALBUM_ID + "=" + albumCursor.getString(0) + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=" + artistCursor.getString(0) + " AND " + MediaStore.Audio.Media.IS_MUSIC + "!=0",
                                        null,
                                        null
                                );
                                songsInAlbum = 0;
                                if (songCursor != null && songCursor.getCount() > 0) {
                                    while (songCursor.moveToNext()) {
                                        if (songControlArray.contains(songCursor.getString(0))) {
                                            continue;
                                        }
                                        songControlArray.add(songCursor.getString(0));
                                        songsInAlbum++;
                                        songsInArtist++;

                                        folder = null;
                                        genre = null;
                                        composer = null;
                                        year = null;
                                        song = null;

                                        // Each lookup row is built and inserted in its own try; a
                                        // failure leaves that entity null and the song stores 0 in
                                        // its place, without dropping the song.
                                        try {
                                            genre = new Genre(0);
                                            genre.setName(DatabaseUtils.getGenreNameCorrection(GenreSingleton.getGenreName(genreExtraInfo, songCursor.getInt(0))));
                                            // Genre, folder and composer ids are the hashCode of
                                            // the corrected name or path, so every song with the
                                            // same value inserts a row with the same id.
                                            genre.setId(genre.getName().hashCode());
                                            Genre.query(Database.QueryType.INSERT, sql, genre);
                                        } catch (Exception ex) {
                                            genre = null;
                                        }

                                        try {
                                            folder = new Folder(0);
                                            // Name and path come from the song's file path in
                                            // column 1; the folder's added and modified dates are
                                            // both the file's last-modified date.
                                            folder.setName(DatabaseUtils.getDirectoryNameFromFile(songCursor.getString(1)));
                                            folder.setPath(DatabaseUtils.getDirectoryPathFromFile(songCursor.getString(1)));
                                            folder.setId(folder.getPath().hashCode());
                                            folder.setDateAdded(DatabaseUtils.getLastModifiedFileDate(songCursor.getString(1)));
                                            folder.setDateModified(folder.getDateAdded());
                                            Folder.query(Database.QueryType.INSERT, sql, folder);
                                        } catch (Exception ex) {
                                            folder = null;
                                        }

                                        try {
                                            composer = new Composer(0);
                                            composer.setName(DatabaseUtils.getComposerNameCorrection(songCursor.getString(2)));
                                            composer.setId(composer.getName().hashCode());
                                            Composer.query(Database.QueryType.INSERT, sql, composer);
                                        } catch (Exception ex) {
                                            composer = null;
                                        }

                                        try {
                                            // The year id is the corrected MediaStore year, and
                                            // its name is the same number as text.
                                            year = new Year(DatabaseUtils.getYearIdCorrection(songCursor.getInt(3)));
                                            year.setName("" + year.getId());
                                            Year.query(Database.QueryType.INSERT, sql, year);
                                        } catch (Exception ex) {
                                            year = null;
                                        }

                                        try {
                                            song = new Song(songCursor.getInt(0));
                                            song.setBookmark(songCursor.getInt(4));
                                            song.setDateAdded(Conversions.parseInt(songCursor.getString(5)));
                                            song.setDateLastPlayed(0);
                                            song.setDateModified(Conversions.parseInt(songCursor.getString(6)));
                                            song.setDuration(songCursor.getInt(7));
                                            song.setFavorite(false);
                                            song.setVisible(true);
                                            song.setFullPath(songCursor.getString(1));
                                            song.setLyrics("");
                                            song.setMimeType(songCursor.getString(8));
                                            song.setName(songCursor.getString(9));
                                            song.setRating(0);
                                            song.setSizeInBytes(songCursor.getInt(10));
                                            song.setTimesPlayed(0);
                                            song.setTimesBroadcasted(0);
                                            // Track numbers of 1000 or more lose 1000: 1003 is
                                            // stored as 3, while 7 stays 7.
                                            song.setTrack((songCursor.getInt(11) < 1000 ? songCursor.getInt(11) : songCursor.getInt(11) - 1000));
                                            song.setGenre(genre != null ? genre.getId() : 0);
                                            song.setFolder(folder != null ? folder.getId() : 0);
                                            song.setComposer(composer != null ? composer.getId() : 0);
                                            song.setYear(year != null ? year.getId() : 0);

                                            // The first song that reaches here sets the album
                                            // year; if that song has no year row it sets 0, and 0
                                            // then stays because only -1 is replaced.
                                            if (album.getYear() == -1) {
                                                album.setYear(year != null ? year.getId() : 0);
                                            }

                                            song.setArtist(artist != null ? artist.getId() : 0);
                                            song.setAlbum(album != null ? album.getId() : 0);

                                            // Songs without a positive duration are neither listed
                                            // nor inserted, although songsInAlbum and
                                            // songsInArtist have already counted them.
                                            if (song.getDuration() > 0) {
                                                allSongs.add(song);
                                                Song.query(Database.QueryType.INSERT, sql, song);
                                            }
                                        } catch (Exception ex) {
                                            song = null;
                                        }
                                    }
                                    songCursor.close();
                                }

                                // The album row is written after its songs so that the track count
                                // is final; an album whose song query returned nothing is still
                                // inserted with 0 tracks.
                                album.setNumberOfTracks(songsInAlbum);
                                allAlbums.add(album);
                                Album.query(Database.QueryType.INSERT, sql, album);
                            }
                            albumCursor.close();
                        }

                        // The artist row is written after all its albums, so its album and track
                        // counts cover every album row created for it above.
                        artist.setNumberOfAlbums(albumsInArtist);
                        artist.setNumberOfTracks(songsInArtist);
                        allArtists.add(artist);
                        Artist.query(Database.QueryType.INSERT, sql, artist);

                        counter++;
                        publishProgress((int) (((float) 100 * (float) counter) / (float) artistCursor.getCount()));
                    }
                    artistCursor.close();
                }
            } catch (Exception ex) {
                return false;
            }
            return true;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        finished = true;
        succeeded = aBoolean;
        // The done or failed callback fires only while the loader is not paused, and setting
        // exhausted then blocks any later call.
        if (!paused && !exhausted) {
            if (databaseActionCallback != null && aBoolean) {
                databaseActionCallback.onActionDone();
            } else if (databaseActionCallback != null) {
                databaseActionCallback.onActionFailed();
            }
            exhausted = true;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (databaseActionCallback != null) {
            // Forwards only the first value; every publishProgress call here passes a single
            // percentage from 0 to 100.
            databaseActionCallback.onActionProgressPercentageChanged(values[0]);
        }
    }
}
