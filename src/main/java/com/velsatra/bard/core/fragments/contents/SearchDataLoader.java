/*
 * Searches the app's local database tables and the device's MediaStore playlists for a piece of
 * text on a background thread, streaming results as they are found. doInBackground visits each
 * content kind enabled in ContentChecked in a fixed order: artists, albums, songs, genres,
 * composers, folders, years, then playlists. For each kind with matches it publishes a section
 * header item, then one item per match. Each item passes through onProgressUpdate to the optional
 * SearchDataLoaderCallbacks listener, which also gets the pre-execute, completion and cancellation
 * hooks on the main thread. Cancellation is checked before each row, so a cancelled search stops
 * partway through a section.
 */
package com.velsatra.bard.core.fragments.contents;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.velsatra.bard.R;
import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.database.rawdata.Artist;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Debug;

/**
 * As an AsyncTask it can be executed only once, so each new search text needs a new loader
 * instance.
 */
public class SearchDataLoader extends AsyncTask<Void, AbstractDataProvider.Data, Boolean> {
    /**
     * Only the member id column is requested because the member query is used just for its row
     * count.
     */
    private final static String []  SONG_PROJECTION = new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID};
    /**
     * Volume name passed to the playlist members URI builder, so member lookups read the external
     * storage volume.
     */
    private final static String     EXTERNAL = "external";

    /**
     * May be null; every hook checks it before forwarding, and both cancel hooks clear it so no
     * later event reaches the listener.
     */
    private SearchDataLoaderCallbacks   searchDataLoaderCallbacks;

    private ContentChecked      contentChecked;
    private Context             context;
    /**
     * Wrapped in % on both sides for each LIKE query, giving a substring match; any % or _ typed
     * by the user also acts as a LIKE wildcard.
     */
    private String              sentence;

    public SearchDataLoader (Context context, String sentence, ContentChecked contentChecked,
                             SearchDataLoaderCallbacks searchDataLoaderCallbacks) {
        this.context = context;
        this.sentence = sentence;
        this.searchDataLoaderCallbacks = searchDataLoaderCallbacks;
        if (contentChecked != null) {
            this.contentChecked = contentChecked;
        } else {
            // A null selection becomes all-false flags, so doInBackground runs no query, publishes
            // nothing and returns true.
            this.contentChecked = new ContentChecked(false, false, false, false, false, false, false, false);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Debug.log(
                "SEARCHING WITH:\n" +
                        " - ARTISTS\t\t: " + contentChecked.isArtistsChecked() + "\n" +
                        " - ALBUMS\t\t: " + contentChecked.isAlbumsChecked() + "\n" +
                        " - SONGS\t\t: " + contentChecked.isSongsChecked() + "\n" +
                        " - GENRES\t\t: " + contentChecked.isGenresChecked() + "\n" +
                        " - COMPOSERS\t: " + contentChecked.isComposersChecked() + "\n" +
                        " - FOLDERS\t\t: " + contentChecked.isFoldersChecked() + "\n" +
                        " - YEARS\t\t: " + contentChecked.isYearsChecked() + "\n" +
                        " - PLAYLISTS\t: " + contentChecked.isPlaylistsChecked()
        );

        // Forwarded after the flag log, on the main thread, before doInBackground starts.
        if (searchDataLoaderCallbacks != null) {
            searchDataLoaderCallbacks.onPreExecute();
        }
    }

    /**
     * Called only when the task was not cancelled; aBoolean is true when every enabled section
     * finished without an exception.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (searchDataLoaderCallbacks != null) {
            searchDataLoaderCallbacks.onPostExecute(aBoolean);
        }
    }

    @Override
    protected void onProgressUpdate(AbstractDataProvider.Data... values) {
        super.onProgressUpdate(values);
        if (searchDataLoaderCallbacks != null) {
            searchDataLoaderCallbacks.onProgressUpdate(values);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (searchDataLoaderCallbacks != null) {
            searchDataLoaderCallbacks.onCancelled();
        }
        searchDataLoaderCallbacks = null;
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        // AsyncTask calls this instead of onPostExecute once cancel was requested; aBoolean is
        // whatever doInBackground returned, possibly false if it had not finished.
        if (searchDataLoaderCallbacks != null) {
            searchDataLoaderCallbacks.onCancelled(aBoolean);
        }
        searchDataLoaderCallbacks = null;
        // The base hook calls onCancelled(), which now finds no listener, so the cancel is
        // delivered once, with its result.
        super.onCancelled(aBoolean);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays false unless every enabled section completes; an exception in any query or row
        // read jumps to the catch, skips all later sections and returns false, while items already
        // published stay delivered.
        boolean result = false;

        try {

            AbstractDataProvider.Data data;
            Cursor cursor;
            Album tempAlbum;
            Artist tempArtist;

            if (contentChecked.isArtistsChecked()) {
                // SELECT * means the positional reads below depend on the Artists table's column
                // order; adding or reordering columns shifts every index used here.
                cursor = Config.database.rawQuery("SELECT * FROM Artists WHERE Name LIKE ?",
                        new String[] {"%" + sentence + "%"});
                if (cursor != null && cursor.getCount() > 0) {
                    // Section header: the content-type ordinal stands in for an id and the title
                    // is the match count plus the uppercased noun, for example 3 matches give "3 "
                    // followed by the artist plural string in capitals, and exactly 1 uses the
                    // singular.
                    data = new Data(ObjectBundle.ContentType.ARTISTS.ordinal(),
                            cursor.getCount() + " " + context.getResources().getString(
                                    (cursor.getCount() != 1) ? R.string.artist_plural : R.string.artist_singular).toUpperCase(),
                            null, null, 0, AbstractDataProvider.Type.LIST_SECTION, false);
                    publishProgress(data);

                    // isCancelled is checked before each row, so a cancel stops publishing within
                    // this section and later sections see it at their own loops.
                    while (!isCancelled() && cursor.moveToNext()) {
                        // Column 0 is the id and 1 the name; column 3 is used both as the count
                        // and to choose singular or plural album wording, and column 2 is passed
                        // through as the fourth value.
                        data = new Data(
                                cursor.getInt(0),
                                cursor.getString(1),
                                cursor.getInt(3) != 1 ?
                                        context.getResources().getString(R.string.album_plural):
                                        context.getResources().getString(R.string.album_singular),
                                cursor.getString(2),
                                cursor.getInt(3),
                                AbstractDataProvider.Type.LIST_ARTIST,
                                false
                        );
                        publishProgress(data);
                    }
                    // Reached after a normal end or a cancel, so the cursor is closed in both
                    // cases.
                    cursor.close();
                }
            }

            if (contentChecked.isAlbumsChecked()) {
                cursor = Config.database.rawQuery("SELECT * FROM Albums WHERE Name LIKE ?",
                        new String[] {"%" + sentence + "%"});
                if (cursor != null && cursor.getCount() > 0) {
                    data = new Data(ObjectBundle.ContentType.ALBUMS.ordinal(),
                            cursor.getCount() + " " + context.getResources().getString(
                                    (cursor.getCount() != 1) ? R.string.album_plural : R.string.album_singular).toUpperCase(),
                            null, null, 0, AbstractDataProvider.Type.LIST_SECTION, false);
                    publishProgress(data);

                    while (!isCancelled() && cursor.moveToNext()) {
                        // Album rows read the song count from column 2 and pass column 4 as the
                        // fourth value, a different layout from the Artists table.
                        data = new Data(
                                cursor.getInt(0),
                                cursor.getString(1),
                                cursor.getInt(2) != 1 ?
                                        context.getResources().getString(R.string.song_plural):
                                        context.getResources().getString(R.string.song_singular),
                                cursor.getString(4),
                                cursor.getInt(2),
                                AbstractDataProvider.Type.GRID_ALBUM,
                                false
                        );
                        publishProgress(data);
                    }
                    cursor.close();
                }
            }

            if (contentChecked.isSongsChecked()) {
                cursor = Config.database.rawQuery("SELECT * FROM Songs WHERE Name LIKE ?",
                        new String[] {"%" + sentence + "%"});

                if (cursor != null && cursor.getCount() > 0) {
                    data = new Data(ObjectBundle.ContentType.SONGS.ordinal(),
                            cursor.getCount() + " " + context.getResources().getString(
                                    (cursor.getCount() != 1) ? R.string.song_plural : R.string.song_singular).toUpperCase(),
                            null, null, 0, AbstractDataProvider.Type.LIST_SECTION, false);
                    publishProgress(data);

                    while (!isCancelled() && cursor.moveToNext()) {
                        // Column 22 holds the artist id and column 21 the album id; each song row
                        // costs two extra lookups.
                        tempArtist = Config.database.getArtistById(cursor.getInt(22));
                        tempAlbum = Config.database.getAlbumById(cursor.getInt(21));

                        // Subtitle falls back by what was found: both give artist name,
                        // Config.MIDDLE_DOT, album name; only one gives that name alone; neither
                        // gives an empty string.
                        data = new Data(
                                cursor.getInt(0),
                                cursor.getString(1),
                                (tempArtist != null && tempAlbum != null ?
                                        tempArtist.getName() + Config.MIDDLE_DOT + tempAlbum.getName() :
                                        tempArtist != null ? tempArtist.getName() :
                                                tempAlbum != null ? tempAlbum.getName() : ""),
                                null,
                                cursor.getInt(2),
                                AbstractDataProvider.Type.LIST_SONG,
                                false
                        );
                        publishProgress(data);
                    }
                    cursor.close();
                }
            }

            if (contentChecked.isGenresChecked()) {
                cursor = Config.database.rawQuery("SELECT * FROM Genres WHERE Name LIKE ?",
                        new String[] {"%" + sentence + "%"});
                if (cursor != null && cursor.getCount() > 0) {
                    data = new Data(ObjectBundle.ContentType.GENRES.ordinal(),
                            cursor.getCount() + " " + context.getResources().getString(
                                    (cursor.getCount() != 1) ? R.string.genre_plural : R.string.genre_singular).toUpperCase(),
                            null, null, 0, AbstractDataProvider.Type.LIST_SECTION, false);
                    publishProgress(data);

                    while (!isCancelled() && cursor.moveToNext()) {
                        // Song count is fetched with a separate query per genre row, so cost grows
                        // with the number of matching genres; composers and folders below do the
                        // same.
                        int count = Config.database.getSongCountByGenreId(cursor.getInt(0));

                        data = new Data(
                                cursor.getInt(0),
                                cursor.getString(1),
                                count != 1 ?
                                        context.getResources().getString(R.string.song_plural):
                                        context.getResources().getString(R.string.song_singular),
                                null,
                                count,
                                AbstractDataProvider.Type.LIST_GENRE,
                                false
                        );
                        publishProgress(data);
                    }
                    cursor.close();
                }
            }

            if (contentChecked.isComposersChecked()) {
                cursor = Config.database.rawQuery("SELECT * FROM Composers WHERE Name LIKE ?",
                        new String[] {"%" + sentence + "%"});
                if (cursor != null && cursor.getCount() > 0) {
                    data = new Data(ObjectBundle.ContentType.COMPOSERS.ordinal(),
                            cursor.getCount() + " " + context.getResources().getString(
                                    (cursor.getCount() != 1) ? R.string.composer_plural : R.string.composer_singular).toUpperCase(),
                            null, null, 0, AbstractDataProvider.Type.LIST_SECTION, false);
                    publishProgress(data);

                    while (!isCancelled() && cursor.moveToNext()) {
                        int count = Config.database.getSongCountByComposerId(cursor.getInt(0));

                        data = new Data(
                                cursor.getInt(0),
                                cursor.getString(1),
                                count != 1 ?
                                        context.getResources().getString(R.string.song_plural):
                                        context.getResources().getString(R.string.song_singular),
                                null,
                                count,
                                AbstractDataProvider.Type.LIST_COMPOSER,
                                false
                        );
                        publishProgress(data);
                    }
                    cursor.close();
                }
            }

            if (contentChecked.isFoldersChecked()) {
                cursor = Config.database.rawQuery("SELECT * FROM Folders WHERE Name LIKE ?",
                        new String[] {"%" + sentence + "%"});
                if (cursor != null && cursor.getCount() > 0) {
                    data = new Data(ObjectBundle.ContentType.FOLDERS.ordinal(),
                            cursor.getCount() + " " + context.getResources().getString(
                                    (cursor.getCount() != 1) ? R.string.folder_plural : R.string.folder_singular).toUpperCase(),
                            null, null, 0, AbstractDataProvider.Type.LIST_SECTION, false);
                    publishProgress(data);

                    while (!isCancelled() && cursor.moveToNext()) {
                        int count = Config.database.getSongCountByFolderId(cursor.getInt(0));

                        data = new Data(
                                cursor.getInt(0),
                                cursor.getString(1),
                                count != 1 ?
                                        context.getResources().getString(R.string.song_plural):
                                        context.getResources().getString(R.string.song_singular),
                                null,
                                count,
                                AbstractDataProvider.Type.LIST_FOLDER,
                                false
                        );
                        publishProgress(data);
                    }
                    cursor.close();
                }
            }

            if (contentChecked.isYearsChecked()) {
                cursor = Config.database.rawQuery("SELECT * FROM Years WHERE Name LIKE ?",
                        new String[] {"%" + sentence + "%"});
                if (cursor != null && cursor.getCount() > 0) {
                    data = new Data(ObjectBundle.ContentType.YEARS.ordinal(),
                            cursor.getCount() + " " + context.getResources().getString(
                                    (cursor.getCount() != 1) ? R.string.year_plural : R.string.year_singular).toUpperCase(),
                            null, null, 0, AbstractDataProvider.Type.LIST_SECTION, false);
                    publishProgress(data);

                    while (!isCancelled() && cursor.moveToNext()) {
                        int count = Config.database.getSongCountByYearId(cursor.getInt(0));
                        // Starts at 0 so a name that does not parse as an integer falls into the
                        // no-year label.
                        int dateInt=0;

                        try{
                            // A parse failure is swallowed here, so a non-numeric year name does
                            // not end the whole search through the outer catch.
                            dateInt = Integer.parseInt(cursor.getString(1));
                        }catch (Exception e){}


                        // Label choice by value: "1985" is shown as stored, "1850" gives the
                        // year_older text, and 0, a negative number or unparsable text gives the
                        // year_no_year text.
                        data = new Data(
                                cursor.getInt(0),
                                (dateInt >= 1900) ?
                                        cursor.getString(1) :
                                        (dateInt>=1)?
                                            context.getResources().getString(R.string.year_older):
                                            context.getResources().getString(R.string.year_no_year),
                                count != 1 ?
                                        context.getResources().getString(R.string.song_plural):
                                        context.getResources().getString(R.string.song_singular),
                                null,
                                count,
                                AbstractDataProvider.Type.LIST_YEAR,
                                false
                        );
                        publishProgress(data);
                    }
                    cursor.close();
                }
            }

            if (contentChecked.isPlaylistsChecked()) {
                Cursor playlistsCursor;
                // Playlists come from MediaStore rather than the local database and are fetched
                // without a selection, so matching happens row by row in Java below.
                playlistsCursor = Config.contentResolver.query(
                        MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        new String[] {
                                MediaStore.Audio.Playlists._ID,
                                MediaStore.Audio.Playlists.NAME
                        },
                        null,
                        null,
                        null
                );

                if (playlistsCursor != null && playlistsCursor.getCount() > 0) {
                    // The header needs the match count before any playlist row is published, so a
                    // first pass only counts matches.
                    int matchCount = 0;

                    while (!isCancelled() && playlistsCursor.moveToNext()) {
                        // Both sides are lowercased with the default locale, making the test a
                        // case-insensitive substring match rather than LIKE.
                        if (playlistsCursor.getString(1).toLowerCase().contains(sentence.toLowerCase())) {
                            matchCount++;
                        }
                    }

                    // With no matching playlist no header is published, and the second pass below
                    // publishes nothing either.
                    if (matchCount > 0) {
                        data = new Data(ObjectBundle.ContentType.PLAYLISTS.ordinal(),
                                matchCount + " " + context.getResources().getString(
                                        (matchCount != 1) ? R.string.playlist_plural : R.string.playlist_singular).toUpperCase(),
                                null, null, 0, AbstractDataProvider.Type.LIST_SECTION, false);
                        publishProgress(data);
                    }

                    // Rewind before the first row so the second pass starts with it
                    playlistsCursor.moveToPosition(-1);

                    // Second pass repeats the same name test so exactly the counted playlists are
                    // considered for items.
                    while (!isCancelled() && playlistsCursor.moveToNext()) {
                        if (playlistsCursor.getString(1).toLowerCase().contains(sentence.toLowerCase())) {
                            // One member query per matching playlist, keyed by the playlist id in
                            // column 0; its row count becomes the song count shown.
                            Cursor songsCursor = Config.contentResolver.query(
                                    MediaStore.Audio.Playlists.Members.getContentUri(EXTERNAL, playlistsCursor.getInt(0)),
                                    SONG_PROJECTION,
                                    null,
                                    null,
                                    null
                            );

                            if (songsCursor != null) {
                                data = new Data(
                                        playlistsCursor.getInt(0),
                                        playlistsCursor.getString(1),
                                        songsCursor.getCount() != 1 ?
                                                context.getResources().getString(R.string.song_plural):
                                                context.getResources().getString(R.string.song_singular),
                                        null,
                                        songsCursor.getCount(),
                                        AbstractDataProvider.Type.LIST_PLAYLIST,
                                        false
                                );
                                publishProgress(data);
                                // Closed after the item is built, since the count is read from
                                // this cursor while constructing the item.
                                songsCursor.close();
                            }
                        }
                    }
                    playlistsCursor.close();
                }
            }
            // Reached only when no enabled section threw, including the case where a cancel
            // stopped the loops early.
            result = true;
        } catch (Exception e) {}

        return result;
    }

    /**
     * Mirrors the AsyncTask hooks one to one; all of them are invoked on the main thread.
     */
    public interface SearchDataLoaderCallbacks {
        void onPreExecute();
        void onPostExecute(Boolean aBoolean);
        void onProgressUpdate(AbstractDataProvider.Data... values);
        void onCancelled();
        void onCancelled(Boolean aBoolean);
    }
}
