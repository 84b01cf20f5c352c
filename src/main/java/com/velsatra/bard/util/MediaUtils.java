/*
 * Static helpers that turn a playlist type, one library record or a mixed list of items into lists
 * of song ids, add those ids to a MediaStore playlist, start playback and record that a song was
 * played. getCursorByType picks the source: the app's own Songs table through Config.database for
 * the four system playlists, or the platform MediaStore playlist tables through
 * Config.contentResolver for user playlists. getIdsByPlaylist reads column 0 of that cursor, and
 * getIdsByHybridContent sends each item of a DataProvider either there or to getIdsByRecord.
 * addIdsToPlaylist uses getIdsByPlaylist to skip songs the target playlist already holds. playSong
 * and playSongGroup hand work to MediaService by queueing an event and starting the service when
 * it is not running, or by posting the same event on the default EventBus when it is.
 */
package com.velsatra.bard.util;

import android.database.Cursor;
import android.provider.MediaStore;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.ApplicationAddEvent;
import com.velsatra.bard.core.events.ApplicationAddGroupEvent;
import com.velsatra.bard.core.events.ExploreUpdate;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider;
import com.velsatra.bard.core.fragments.contents.DataProvider;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.database.Database;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.mediaplayer.MediaService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MediaUtils {

    /**
     * Column sets for the two MediaStore queries: playlists return id then name, members return
     * only the audio id, so column 0 is an id in both.
     */
    private static String[] playlistCursorProjection = new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
    private static String[] songProjection = new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID};

    /**
     * Returns an open cursor that the caller must close, with an id in column 0 for every handled
     * type. If playlistType matches none of the cases, cursor stays null and null is returned. The
     * id argument is used only by SINGLE_PERSONAL_PLAYLIST, as the MediaStore playlist id.
     */
    public static Cursor getCursorByType(ObjectBundle.PlaylistType playlistType, int id) {
        Cursor cursor = null;

        switch (playlistType) {
            case MOST_PLAYED:
                // Only songs played at least once, most played first; RECENTLY_PLAYED uses the
                // same filter but orders by last play time instead.
                cursor = Config.database.rawQuery("SELECT Id, Name, AlbumId, ArtistId, TimesPlayed, Duration FROM Songs WHERE TimesPlayed>0 ORDER BY TimesPlayed DESC", null);
                break;

            case FAVORITES:
                cursor = Config.database.rawQuery("SELECT Id, Name, AlbumId, ArtistId, DateLastPlayed, Duration FROM Songs WHERE Favorite=1 ORDER BY DateLastPlayed DESC", null);
                break;

            case RECENTLY_ADDED:
                // No filter here: every song in the table, newest added first.
                cursor = Config.database.rawQuery("SELECT Id, Name, AlbumId, ArtistId, DateAdded, Duration FROM Songs ORDER BY DateAdded DESC", null);
                break;

            case RECENTLY_PLAYED:
                cursor = Config.database.rawQuery("SELECT Id, Name, AlbumId, ArtistId, DateLastPlayed, Duration FROM Songs WHERE TimesPlayed>0 ORDER BY DateLastPlayed DESC", null);
                break;

            case PERSONAL_PLAYLISTS:
                // Lists the user playlists by name ascending; the id argument is ignored, and
                // column 0 holds playlist ids, not song ids.
                cursor = Config.contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistCursorProjection, null, null, "name ASC");
                break;

            case SINGLE_PERSONAL_PLAYLIST:
                // Member rows of playlist id on the external volume, one row per song giving its
                // audio id.
                cursor = Config.contentResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), songProjection, null, null, null);
                break;
        }

        return cursor;
    }

    /**
     * Collects the ids of all songs that belong to one album, artist, genre, composer, folder or
     * year, where id is that record's id. An id of -1 gives an empty list, and so does a type
     * outside the six cases, because songs then stays null. Ids are added in the order the
     * database returns them, with no duplicate check.
     */
    public static ArrayList<Integer> getIdsByRecord(int id, ObjectBundle.FilterType type) {
        ArrayList<Integer> addId = new ArrayList<Integer>();

        if (id != -1) {
            ArrayList<Song> songs = null;

            switch (type) {
                case ALBUMS:
                    songs = Config.database.getSongsByAlbum(id, false, true);
                    break;

                case ARTISTS:
                    songs = Config.database.getSongsByArtist(id);
                    break;

                case GENRES:
                    songs = Config.database.getSongsByGenre(id);
                    break;

                case COMPOSERS:
                    songs = Config.database.getSongsByComposer(id);
                    break;

                case FOLDERS:
                    songs = Config.database.getSongsByFolder(id);
                    break;

                case YEARS:
                    songs = Config.database.getSongsByYear(id);
                    break;
            }
            // Aggiungo gli id dei brani trovati
            if (songs != null) {
                for (int j = 0; j < songs.size(); j++)
                    addId.add(songs.get(j).getId());
            }
        }

        return addId;
    }

    /**
     * Flattens a mixed list into song ids in item order: playlist items expand to their members,
     * song items add their own id, and artist, genre, composer, folder, year and album items go
     * through getIdsByRecord after their item type is mapped to a FilterType. Items of any other
     * type are skipped. Ids can repeat when items overlap, e.g. a song listed on its own and also
     * inside a listed album appears twice.
     */
    public static ArrayList<Integer> getIdsByHybridContent(DataProvider dataProvider) {
        ArrayList<Integer> idsToAdd = new ArrayList<>();

        try {
            for (int j = 0; j < dataProvider.getCount(); j++) {
                if (dataProvider.getItem(j).getType() == AbstractDataProvider.Type.LIST_PLAYLIST)
                    idsToAdd.addAll(getIdsByPlaylist(ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST, dataProvider.getItem(j).getId()));
                else if (dataProvider.getItem(j).getType() == AbstractDataProvider.Type.LIST_SONG)
                    idsToAdd.add(dataProvider.getItem(j).getId());
                else if (dataProvider.getItem(j).getType() == AbstractDataProvider.Type.LIST_ARTIST ||
                        dataProvider.getItem(j).getType() == AbstractDataProvider.Type.LIST_GENRE ||
                        dataProvider.getItem(j).getType() == AbstractDataProvider.Type.LIST_COMPOSER ||
                        dataProvider.getItem(j).getType() == AbstractDataProvider.Type.LIST_FOLDER ||
                        dataProvider.getItem(j).getType() == AbstractDataProvider.Type.LIST_YEAR ||
                        dataProvider.getItem(j).getType() == AbstractDataProvider.Type.GRID_ALBUM)

                    idsToAdd.addAll(getIdsByRecord(dataProvider.getItem(j).getId(), ObjectBundle.transformInFilterType(dataProvider.getItem(j).getType())));
            }
        }
        catch (Exception ignored) {
            // In caso di eccezione restituisco una lista di id vuota perchè ciò che ho estratto
            // è incongruente
            idsToAdd.clear();
        }

        return idsToAdd;
    }

    /**
     * Reads column 0 of every row into a list, then closes the cursor. With
     * SINGLE_PERSONAL_PLAYLIST these are audio ids of the playlist's members; with
     * PERSONAL_PLAYLISTS they are playlist ids. A null cursor makes moveToNext throw
     * NullPointerException, which getIdsByHybridContent turns into an empty result.
     */
    public static ArrayList<Integer> getIdsByPlaylist(ObjectBundle.PlaylistType playlistType, int playlistId) {
        Cursor cursor = getCursorByType(playlistType, playlistId);
        ArrayList<Integer> ids = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        return ids;
    }

    /**
     * Appends each id not yet in the playlist and returns how many were added; playlistId -1 or a
     * null or empty list returns 0 with no writes. Example: the playlist holds [5, 7] and idsToAdd
     * is [7, 9, 9]; 7 is skipped, the first 9 is added, the second 9 is skipped, and the result is
     * 1.
     */
    public static int addIdsToPlaylist(Bard context, int playlistId, ArrayList<Integer> idsToAdd) {
        int addedNumber = 0;
        if (playlistId != -1 && idsToAdd != null && idsToAdd.size() != 0) {
            // Ottengo l'elenco delle canzoni già presenti nella playlist
            ArrayList<Integer> alreadyToAdded = getIdsByPlaylist(ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST, playlistId);
            for (int j = 0; j < idsToAdd.size(); j++) {
                // Aggiungo la canzone se non è già presente nella playlist
                if (!alreadyToAdded.contains(idsToAdd.get(j))) {
                    DatabaseUtils.addSongToPlaylist(context.getContentResolver(), playlistId, idsToAdd.get(j));
                    // The known list was read once before the loop, so without this step a
                    // repeated id inside idsToAdd would be inserted twice.
                    alreadyToAdded.add(idsToAdd.get(j));
                    addedNumber++;
                }
            }
        }
        return addedNumber;
    }

    /**
     * Plays one song, ignoring ids -1 and 0 and ids with no row in the database. When MediaService
     * is not running, the event is queued first and the service is started afterwards; when it is
     * running, the event goes straight onto the default EventBus.
     */
    public static void playSong(Bard context, int songId) {
        if (songId != -1 && songId != 0 && Config.database.getSongById(songId) != null) {
            if (!MediaService.running) {
                MediaService.addEventOnMusicServiceQueue(new ApplicationAddEvent(songId, true));
                MediaService.startMediaQueueService(context);
            }
            else {
                EventBus.getDefault().post(new ApplicationAddEvent(songId, true));
            }
        }
    }

    /**
     * Removes ids with no database row from the caller's own list in place, then sends what
     * remains as one ApplicationAddGroupEvent, routed the same way as in playSong. The check loop
     * runs from the end so that removing index j does not shift ids still to be checked. A null,
     * empty or fully filtered list sends nothing.
     */
    public static void playSongGroup(Bard context, ArrayList<Integer> songs) {
        if (songs != null && songs.size() != 0) {
            // Controllo se i brani esistono nel database
            for (int j = songs.size() - 1; j >= 0; j --) {
                if (Config.database.getSongById(songs.get(j)) == null) {
                    // j is an int, so this calls remove by index, not remove of the Integer value.
                    songs.remove(j);
                }
            }
            // Una volta corretta la lista controllo che non sia vuota
            if (songs.size() != 0) {
                // Se il service non è ancora partito
                if (!MediaService.running) {
                    MediaService.addEventOnMusicServiceQueue(new ApplicationAddGroupEvent(songs, true));
                    MediaService.startMediaQueueService(context);
                }
                else {
                    // Trigger della funzione nel bus producer
                    EventBus.getDefault().post(new ApplicationAddGroupEvent(songs, true));
                }
            }
        }
    }

    /**
     * Updates play statistics for one song: last-played and modified times get the same current
     * millisecond value, the play count rises by one, and the row is written back with an UPDATE.
     * Ids -1 and 0 and unknown ids are ignored. A first play moves TimesPlayed from 0 to 1, so the
     * song enters both TimesPlayed>0 lists; the two ExploreUpdate events announce that MOST_PLAYED
     * and RECENTLY_PLAYED may have changed.
     */
    public static void songPlayed(int songId) {
        if (songId != -1 && songId != 0) {
            Song song = Config.database.getSongById(songId);
            if (song != null) {
                song.setDateLastPlayed(System.currentTimeMillis());
                song.setDateModified(song.getDateLastPlayed());
                song.setTimesPlayed(song.getTimesPlayed() + 1);
                Song.query(Database.QueryType.UPDATE, Config.database.getDatabaseHelper().getSQLiteDatabase(), song);
                EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.MOST_PLAYED));
                EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.RECENTLY_PLAYED));
            }
        }
    }


}
