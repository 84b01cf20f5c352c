/*
 * Runs one content query off the main thread and turns each cursor row into a Data item for a list
 * or grid. The ObjectBundle supplies both the raw query and the branch to take: its filter type
 * separates playlist views from everything else, and then its playlist type or content type
 * decides how the columns are read. That type also decides which lookups into Config.database or
 * the media store fill in subtitles and counts. Each item goes out through publishProgress as soon
 * as it is built, so the list fills row by row, and the lifecycle hooks forward to the
 * DataLoaderCallbacks given at construction. The task result is true when the rows were walked
 * without an exception and false otherwise.
 */
package com.velsatra.bard.core.fragments.contents;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.velsatra.bard.R;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider.Type;
import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.database.rawdata.Artist;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.util.Config;

public class DataLoader extends AsyncTask<Void, Data, Boolean> {
    /**
     * Only the audio id column is requested, because the playlist branch uses the member cursor
     * just for its row count.
     */
    private static final String[] SONG_PROJECTION = {
        MediaStore.Audio.Playlists.Members.AUDIO_ID,
    };
    private static final String ARTIST_QUERY_A = "SELECT Id, Name, AlbumArtPath FROM ";
    private static final String ARTIST_QUERY_B = " WHERE ArtistId=";
    private static final String EXTERNAL = "external";
    private ObjectBundle objectBundle;
    /**
     * Used only to read the singular and plural strings from resources while rows are built.
     */
    private Context context;
    /**
     * May be null from the start and is set to null on cancel, so every hook checks it before
     * forwarding.
     */
    private DataLoaderCallbacks dataLoaderCallbacks;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground starts, so the receiver can prepare, for
        // example by clearing its provider.
        if (dataLoaderCallbacks != null) dataLoaderCallbacks.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // AsyncTask calls this only for a run that was not cancelled; a cancelled run ends in
        // onCancelled(Boolean) instead.
        if (dataLoaderCallbacks != null) dataLoaderCallbacks.onPostExecute(aBoolean);
    }

    @Override
    protected void onProgressUpdate(Data... values) {
        super.onProgressUpdate(values);
        // Rows published before a cancel still arrive afterwards; by then a new load may own the
        // provider, so they are dropped.
        if (dataLoaderCallbacks != null && !isCancelled()) dataLoaderCallbacks.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (dataLoaderCallbacks != null) dataLoaderCallbacks.onCancelled();
        // Dropping the reference means nothing that arrives later from this task can reach a
        // listener that has moved on.
        dataLoaderCallbacks = null;
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        if (dataLoaderCallbacks != null) dataLoaderCallbacks.onCancelled(aBoolean);
        dataLoaderCallbacks = null;
        // The base hook calls onCancelled(), which now finds no callbacks, so each cancel is
        // delivered once, with its result.
        super.onCancelled(aBoolean);
    }

    public DataLoader(Context context, ObjectBundle objectBundle, DataLoaderCallbacks dataLoaderCallbacks) {
        this.context = context;
        this.objectBundle = objectBundle;
        this.dataLoaderCallbacks = dataLoaderCallbacks;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // The cursor is declared outside the try so the catch can still close it when a row fails
        // partway through.
        Cursor cursor = null;
        try {
            cursor = ObjectBundle.makeRawQuery(objectBundle);
            // A null cursor is turned into an exception so it lands in the catch and the task
            // reports false, the same as a failed query.
            if (cursor == null) throw new NullPointerException();
            Song tempSong;
            Artist tempArtist;
            Album tempAlbum;
            // Only the PLAYLISTS filter looks at the playlist type; every other filter is handled
            // by the content type.
            switch (objectBundle.getFilterType()) {
                case PLAYLISTS:
                    switch (objectBundle.getPlaylistType()) {
                        case SINGLE_PERSONAL_PLAYLIST:
                            // isCancelled is checked before each row, so a cancel stops the walk
                            // within one row, and the cursor is still closed below.
                            while (!isCancelled() && cursor.moveToNext()) {
                                // Column 0 holds the song id; songs the database does not return
                                // are skipped rather than published.
                                tempSong = Config.database.getSongById(cursor.getInt(0));
                                if (tempSong != null) {
                                    tempArtist = Config.database.getArtistById(tempSong.getArtist());
                                    tempAlbum = Config.database.getAlbumById(tempSong.getAlbum());
                                    // The subtitle joins artist and album with Config.MIDDLE_DOT
                                    // when both are found, falls back to whichever one exists, and
                                    // is empty when neither does; an artist "A" with no album
                                    // gives just "A".
                                    Data song = new Data(
                                            tempSong.getId(),
                                            tempSong.getName(),
                                            tempArtist != null && tempAlbum != null ? tempArtist.getName() + Config.MIDDLE_DOT + tempAlbum.getName() : tempArtist != null ? tempArtist.getName() : tempAlbum != null ? tempAlbum.getName() : "",
                                            null,
                                            tempSong.getDuration(),
                                            Type.LIST_SONG, false
                                    );
                                    publishProgress(song);
                                }
                            }
                            cursor.close();
                            break;
                        case PERSONAL_PLAYLISTS:
                            // Both words are read once before the loop, because every playlist row
                            // picks one of them.
                            String plural = context.getResources().getString(R.string.song_plural);
                            String singular = context.getResources().getString(R.string.song_singular);
                            while (!isCancelled() && cursor.moveToNext()) {
                                // Each playlist row runs its own media-store query on that
                                // playlist's member URI, and only the row count of the result is
                                // used.
                                Cursor songCursor = Config.contentResolver.query(MediaStore.Audio.Playlists.Members.getContentUri(EXTERNAL, cursor.getInt(0)), SONG_PROJECTION, null, null, null);
                                // A playlist whose member query returns null is left out of the
                                // results.
                                if (songCursor != null) {
                                    // A count of 1 takes the singular word, while 0, 2 or more
                                    // take the plural; the same count is also stored as the item's
                                    // number.
                                    Data playlist = new Data(
                                            cursor.getInt(0),
                                            cursor.getString(1),
                                            songCursor.getCount() != 1 ? plural : singular,
                                            null,
                                            songCursor.getCount(),
                                            Type.LIST_PLAYLIST, false
                                    );
                                    publishProgress(playlist);
                                    songCursor.close();
                                }
                            }
                            cursor.close();
                            break;
                        case RECENTLY_ADDED:
                        case MOST_PLAYED:
                        case FAVORITES:
                        case RECENTLY_PLAYED:
                            while (!isCancelled() && cursor.moveToNext()) {
                                // These lists carry the song fields in the cursor itself: column 2
                                // is the duration, 3 the album id and 4 the artist id. Their
                                // subtitle uses " | " as the separator instead of the middle dot.
                                tempArtist = Config.database.getArtistById(cursor.getInt(4));
                                tempAlbum = Config.database.getAlbumById(cursor.getInt(3));
                                Data song = new Data(
                                        cursor.getInt(0),
                                        cursor.getString(1),
                                        tempArtist != null && tempAlbum != null ? tempArtist.getName() + " | " + tempAlbum.getName() : tempArtist != null ? tempArtist.getName() : tempAlbum != null ? tempAlbum.getName() : "",
                                        null,
                                        cursor.getInt(2),
                                        Type.LIST_SONG, false
                                );
                                publishProgress(song);
                            }
                            cursor.close();
                            break;
                        // Any other playlist type publishes nothing, and the task still reports
                        // true.
                        default:
                            break;
                    }
                    break;
                default:
                    switch (objectBundle.getContentType()) {
                        case ARTISTS:
                            while (!isCancelled() && cursor.moveToNext()) {
                                // Artist rows give the id, the name, the art path in column 2 and
                                // the album count in column 3; the count picks the singular or
                                // plural album word.
                                Data artist = new Data(
                                    cursor.getInt(0),
                                    cursor.getString(1),
                                    cursor.getInt(3) != 1 ? context.getResources().getString(R.string.album_plural) : context.getResources().getString(R.string.album_singular),
                                    cursor.getString(2),
                                    cursor.getInt(3),
                                    Type.LIST_ARTIST, false
                                );
                                publishProgress(artist);
                            }
                            cursor.close();
                            break;
                        case ALBUMS:
                            while (!isCancelled() && cursor.moveToNext()) {
                                // Album rows put the song count in column 2 and the art path in
                                // column 4, and they are built as grid items rather than list
                                // items.
                                Data album = new Data(
                                    cursor.getInt(0),
                                    cursor.getString(1),
                                    cursor.getInt(2) != 1 ? context.getResources().getString(R.string.song_plural) : context.getResources().getString(R.string.song_singular),
                                    cursor.getString(4),
                                    cursor.getInt(2),
                                    Type.GRID_ALBUM, false
                                );
                                publishProgress(album);
                            }
                            cursor.close();
                            break;
                        case SONGS:
                            while (!isCancelled() && cursor.moveToNext()) {
                                // Song rows carry the artist id in column 22 and the album id in
                                // column 21, and both are resolved through the database for the
                                // subtitle.
                                tempArtist = Config.database.getArtistById(cursor.getInt(22));
                                tempAlbum = Config.database.getAlbumById(cursor.getInt(21));
                                Data song = new Data(
                                    cursor.getInt(0),
                                    cursor.getString(1),
                                    tempArtist != null && tempAlbum != null ? tempArtist.getName() + Config.MIDDLE_DOT + tempAlbum.getName() : tempArtist != null ? tempArtist.getName() : tempAlbum != null ? tempAlbum.getName() : "",
                                    null,
                                    cursor.getInt(2),
                                    Type.LIST_SONG, false
                                );
                                // A track number is read from column 3 only when songs are listed
                                // inside an album, which is the ALBUMS filter.
                                if(objectBundle.getFilterType() == ObjectBundle.FilterType.ALBUMS) song.setTrackNumber(cursor.getInt(3));
                                publishProgress(song);
                            }
                            cursor.close();
                            break;
                        case GENRES:
                            while (!isCancelled() && cursor.moveToNext()) {
                                // Genre, composer and folder rows each cost one database count per
                                // row, keyed by the row id in column 0.
                                int songCount = Config.database.getSongCountByGenreId(cursor.getInt(0));
                                Data genre = new Data(
                                        cursor.getInt(0),
                                        cursor.getString(1),
                                        songCount != 1 ? context.getResources().getString(R.string.song_plural) : context.getResources().getString(R.string.song_singular),
                                        null,
                                        songCount, Type.LIST_GENRE, false
                                );
                                publishProgress(genre);
                            }
                            cursor.close();
                            break;
                        case COMPOSERS:
                            while (!isCancelled() && cursor.moveToNext()) {
                                int songCount = Config.database.getSongCountByComposerId(cursor.getInt(0));
                                Data composer = new Data(
                                        cursor.getInt(0),
                                        cursor.getString(1),
                                        songCount != 1 ? context.getResources().getString(R.string.song_plural) : context.getResources().getString(R.string.song_singular),
                                        null,
                                        songCount, Type.LIST_COMPOSER, false
                                );
                                publishProgress(composer);
                            }
                            cursor.close();
                            break;
                        case FOLDERS:
                            while (!isCancelled() && cursor.moveToNext()) {
                                int songCount = Config.database.getSongCountByFolderId(cursor.getInt(0));
                                Data folder = new Data(
                                        cursor.getInt(0),
                                        cursor.getString(1),
                                        songCount != 1 ? context.getResources().getString(R.string.song_plural) : context.getResources().getString(R.string.song_singular),
                                        null,
                                        songCount, Type.LIST_FOLDER, false
                                );
                                publishProgress(folder);
                            }
                            cursor.close();
                            break;
                        case YEARS:
                            while (!isCancelled() && cursor.moveToNext()) {
                                int songCount = Config.database.getSongCountByYearId(cursor.getInt(0));
                                // It starts at 0, so a name that will not parse falls into the
                                // no-year case.
                                int yearValue = 0;
                                try {
                                    yearValue = Integer.parseInt(cursor.getString(1));
                                } catch (Exception e) {
                                    // not a number: shown as "no year"
                                }
                                // For example, "1985" is shown as is, 1850 shows the older-years
                                // string, and 0, a negative number or text that is not a number
                                // shows the no-year string.
                                Data year = new Data(
                                        cursor.getInt(0),
                                        yearValue >= 1900 ? cursor.getString(1) : yearValue >= 1 ? context.getResources().getString(R.string.year_older) : context.getResources().getString(R.string.year_no_year),
                                        songCount != 1 ? context.getResources().getString(R.string.song_plural) : context.getResources().getString(R.string.song_singular),
                                        null,
                                        songCount, Type.LIST_YEAR, false
                                );
                                publishProgress(year);
                            }
                            cursor.close();
                            break;
                        // Other content types publish nothing and still report true.
                        default:
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception, including the null-cursor case above, closes the cursor if one was
            // opened and makes the result false; rows that were already published stay with the
            // receiver.
            if (cursor != null) cursor.close();
            return false;
        }
        return true;
    }

    /**
     * Mirrors the AsyncTask hooks so a screen can react to a load without subclassing, and every
     * call arrives on the main thread. After a cancel, only the variant that carries the result
     * reaches the receiver.
     */
    public interface DataLoaderCallbacks {
        void onPreExecute();
        void onPostExecute(Boolean aBoolean);
        /**
         * Each publishProgress call here passes a single item, so values holds one Data per call.
         */
        void onProgressUpdate(AbstractDataProvider.Data... values);
        void onCancelled();
        void onCancelled(Boolean aBoolean);
    }
}
