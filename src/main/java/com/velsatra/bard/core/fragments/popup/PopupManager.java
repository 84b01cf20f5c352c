/*
 * Builds context popups on the main activity's single shared popup, one static createPopup
 * overload per kind of item: a queue entry, a content list item, a song's "go to" submenu, a
 * built-in playlist, a personal playlist, a header or record song list, and the now playing queue.
 * Every overload follows the same order on bard.getPopup(): addTitle, then addOption calls that
 * each register a click listener, then show. Each listener does its work and then hides the popup.
 * The song and queue "go to" listeners hide the popup and then call the (Bard, int, boolean)
 * overload, which fills and shows the same popup object again. Lookups go through Config.database,
 * and list refreshes are requested by posting ExploreUpdate events on the default EventBus.
 */
package com.velsatra.bard.core.fragments.popup;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.ExploreUpdate;
import com.velsatra.bard.core.fragments.DataFragmentSticky;
import com.velsatra.bard.core.fragments.Playlist;
import com.velsatra.bard.core.fragments.PlaylistAddContent;
import com.velsatra.bard.core.fragments.PlaylistCreateEdit;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.core.fragments.queue.AbstractQueueDataProvider;
import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.database.rawdata.Artist;
import com.velsatra.bard.database.rawdata.Composer;
import com.velsatra.bard.database.rawdata.Folder;
import com.velsatra.bard.database.rawdata.Genre;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.database.rawdata.Year;
import com.velsatra.bard.mediaplayer.MediaService;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.DatabaseUtils;
import com.velsatra.bard.util.Debug;
import com.velsatra.bard.util.MediaUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * @brief: helper class to create popups once a menu item is selected
 */
public class PopupManager {

    /**
     * Creates a popup for our Queue
     * @param bard - app main activity
     */
    public static void createPopup(final Bard bard, final AbstractQueueDataProvider.Data item, final int position){
        Debug.log("@ @ @");
        Debug.log("@ A @");
        Debug.log("@ @ @");

        //create popup content
        bard.getPopup().addTitle(item.getInfo1());
        // PlaylistAddContent.getInstance takes a list of ids, so the single queue entry's object
        // id is wrapped in a one-element list before the fragment is added.
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_add_to_playlist), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Integer> ids = new ArrayList<Integer>();
                ids.add(item.getObjectId());
                bard.addFragment(PlaylistAddContent.getInstance(ids));
                bard.getPopup().hide();
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_go_to), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is hidden before the submenu's addTitle, addOption and show calls,
                // because the submenu reuses the same object returned by getPopup().
                bard.getPopup().hide();
                createPopup(bard, item.getObjectId(), true/*selects the "go to" overload*/);
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_remove_from_queue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the queue index captured when this popup was built, so it refers to
                // the row that was long-pressed at that moment, and the queue's onItemRemoved
                // receives it unchanged.
                bard.getMenu().getQueue().onItemRemoved(position);
                bard.getPopup().hide();
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_set_as_ringtone), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The queue entry's object id is used as a song id. If the database has no such
                // song, nothing is changed and the listener goes straight to hiding the popup.
                Song s = Config.database.getSongById(item.getObjectId());
                if(s != null){
                    try{
                        // The absolute file path is the key used to find this song's row in the
                        // MediaStore DATA column.
                        String path = new File(s.getFullPath()).getAbsolutePath();
                        String[] projection = new String[] { MediaStore.MediaColumns._ID };
                        String selection = MediaStore.MediaColumns.DATA + " = ? ";
                        String[] selectionArgs = { path };
                        // Queries the external audio table for rows whose DATA equals the path.
                        // Only _ID is projected, so column 0 of any row is the media id.
                        Cursor cursor = bard.getContentResolver().query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                selection,
                                selectionArgs,
                                null
                        );

                        Uri uri;
                        // A null cursor or zero rows means MediaStore has no entry for the file,
                        // so one is inserted with the path and a title of the song name plus
                        // "_Ringtone". A song named "Intro" gets the title "Intro_Ringtone", and
                        // insert returns the new row's uri.
                        if(cursor == null || cursor.getCount() < 1){
                            ContentValues cv = new ContentValues();
                            cv.put(MediaStore.MediaColumns.DATA, path);
                            cv.put(MediaStore.MediaColumns.TITLE, s.getName() + "_Ringtone");
                            uri = bard.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
                        } else {
                            // With at least one match, the cursor is moved to its first row and
                            // that row's _ID is appended to the external audio uri. An id of 42
                            // gives EXTERNAL_CONTENT_URI/42.
                            cursor.moveToNext();
                            uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                        }
                        if(cursor != null) cursor.close();

                        // Makes the resolved uri the system default ringtone. Any Throwable from
                        // the query, the insert or this call is caught by the surrounding block,
                        // so the ringtone stays as it was and the popup is still hidden.
                        RingtoneManager.setActualDefaultRingtoneUri(bard, RingtoneManager.TYPE_RINGTONE, uri);
                    } catch (Throwable ex){ /* failures are ignored */ }

                }
                // Runs whether or not a song was found or the ringtone was set.
                bard.getPopup().hide();
            }
        });
        bard.getPopup().show();
    }

    /**
     * Creates a popup for a content list item
     * @param bard - app main activity
     */
    public static void createPopup(final Bard bard, final AbstractDataProvider.Data item, final int personalPlaylistId){
        Debug.log("@ @ @");
        Debug.log("@ B @");
        Debug.log("@ @ @");
        // Logs whether the caller passed a real playlist id. -1 is the value meaning the item is
        // not shown inside a personal playlist.
        Debug.log("PROVIENE DA UNA PLAYLIST ??? " + (personalPlaylistId != -1));

        //create popup content
        bard.getPopup().addTitle(item.getName());
        // The remove option is only offered when the item is listed inside a personal playlist,
        // identified by personalPlaylistId.
        if(personalPlaylistId != -1){
            bard.getPopup().addOption(bard.getResources().getString(R.string.menu_remove_from_playlist), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the item's id from the given playlist through the content resolver.
                    DatabaseUtils.removeSongFromPlaylist(bard.getContentResolver(), personalPlaylistId, item.getId());
                    // Two updates are posted so that both the personal playlists overview and the
                    // open single playlist view reload after the removal.
                    EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.PERSONAL_PLAYLISTS));
                    EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST));

                    bard.getPopup().hide();
                }
            });
        }

        // Queuing branches on the item type. A playlist queues the ids of its songs. A song is
        // played on its own. Any other type queues the ids that getIdsByRecord returns for the
        // item's id and the filter type that transformInFilterType maps from the list type, for
        // example a LIST_ARTIST item with id 7 mapped to its filter type.
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_add_to_queue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item.getType() == AbstractDataProvider.Type.LIST_PLAYLIST){
                    MediaUtils.playSongGroup(bard, MediaUtils.getIdsByPlaylist(ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST, item.getId()));
                } else if (item.getType() == AbstractDataProvider.Type.LIST_SONG){
                    MediaUtils.playSong(bard, item.getId());
                } else {
                    MediaUtils.playSongGroup(bard, MediaUtils.getIdsByRecord(item.getId(), ObjectBundle.transformInFilterType(item.getType())));
                }

                bard.getPopup().hide();
            }
        });
        // Uses the same three-way split as queuing. Record types are listed explicitly here, so an
        // item of any unlisted type opens no fragment, but the popup is still hidden.
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_add_to_playlist), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item.getType() == AbstractDataProvider.Type.LIST_PLAYLIST){
                    bard.addFragment(PlaylistAddContent.getInstance(MediaUtils.getIdsByPlaylist(ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST, item.getId())));
                } else if (item.getType() == AbstractDataProvider.Type.LIST_SONG) {
                    ArrayList<Integer> ids = new ArrayList<Integer>();
                    ids.add(item.getId());
                    bard.addFragment(PlaylistAddContent.getInstance(ids));
                } else if (
                   (item.getType() == AbstractDataProvider.Type.LIST_ARTIST ||
                    item.getType() == AbstractDataProvider.Type.LIST_GENRE  ||
                    item.getType() == AbstractDataProvider.Type.LIST_COMPOSER ||
                    item.getType() == AbstractDataProvider.Type.LIST_FOLDER ||
                    item.getType() == AbstractDataProvider.Type.LIST_YEAR    ||
                    item.getType() == AbstractDataProvider.Type.GRID_ALBUM)
                ){
                    bard.addFragment(PlaylistAddContent.getInstance(MediaUtils.getIdsByRecord(item.getId(), ObjectBundle.transformInFilterType(item.getType()))));
                }

                bard.getPopup().hide();
            }
        });

        // Songs get the full "go to" submenu. Album grid items instead get a direct jump to their
        // artist, and other types get no navigation option.
        if(item.getType() == AbstractDataProvider.Type.LIST_SONG){
            bard.getPopup().addOption(bard.getResources().getString(R.string.menu_go_to), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bard.getPopup().hide();

                    // The song's own id is handed to the submenu overload, which resolves artist,
                    // album and the other records from it when an option is clicked.
                    createPopup(bard, item.getId(), true/*selects the "go to" overload*/);
                }
            });
        } else if (item.getType() == AbstractDataProvider.Type.GRID_ALBUM){
            bard.getPopup().addOption(bard.getResources().getString(R.string.menu_go_to_artist), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the item id of an album grid entry is an album id
                    Album al = Config.database.getAlbumById(item.getId());
                    // The album is resolved first and then its artist. If either lookup returns
                    // null, no fragment is opened and the popup just hides.
                    if(al != null){
                        Artist a = Config.database.getArtistById(al.getArtist());
                        if(a != null){
                            // Opens a sticky-header song list filtered to the artist's id, the
                            // same view the artist option of the "go to" submenu opens.
                            bard.addFragment(DataFragmentSticky.getInstance(new ObjectBundle(ObjectBundle.ContentType.SONGS ,ObjectBundle.FilterType.ARTISTS, ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.STICKY, ObjectBundle.ScrollBarType.NONE, a.getId())));
                        }
                    }
                    bard.getPopup().hide();
                }
            });
        }


        // Setting a ringtone is only offered for single songs, because it needs one file path.
        if(item.getType() == AbstractDataProvider.Type.LIST_SONG){
            bard.getPopup().addOption(bard.getResources().getString(R.string.menu_set_as_ringtone), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list item's id is used as the song id. If there is no matching song, the
                    // click only hides the popup.
                    Song s = Config.database.getSongById(item.getId());
                    if(s != null){
                        try{
                            String path = new File(s.getFullPath()).getAbsolutePath();
                            String[] projection = new String[]{MediaStore.MediaColumns._ID};
                            String selection = MediaStore.MediaColumns.DATA + " = ? ";
                            String[] selectionArgs = {path};
                            Cursor cursor = bard.getContentResolver().query(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    projection,
                                    selection,
                                    selectionArgs,
                                    null
                            );

                            Uri uri;
                            // As in the queue popup, a missing MediaStore row is created with the
                            // path and the name plus "_Ringtone" as title, so the ringtone can
                            // point at a content uri.
                            if (cursor == null || cursor.getCount() < 1) {
                                ContentValues cv = new ContentValues();
                                cv.put(MediaStore.MediaColumns.DATA, path);
                                cv.put(MediaStore.MediaColumns.TITLE, s.getName() + "_Ringtone");
                                uri = bard.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
                            } else {
                                // Otherwise the first matching row's _ID, column 0 of the
                                // single-column projection, becomes the last segment of the
                                // content uri.
                                cursor.moveToNext();
                                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                            }

                            // Any Throwable from the lookup, insert or ringtone call is caught
                            // below, leaving the current ringtone unchanged.
                            RingtoneManager.setActualDefaultRingtoneUri(bard, RingtoneManager.TYPE_RINGTONE, uri);
                        } catch (Throwable ex){ /* failures are ignored */ }
                    }

                    bard.getPopup().hide();
                }
            });
        }

        bard.getPopup().show();
    }

    /**
     * Creates the "go to" submenu for a song
     * @param bard           - app main activity
     * @param objectId       - the song we want to go to artist, album etc
     */
    public static void createPopup(final Bard bard, final int objectId, boolean inner){
        Debug.log("@ @ @");
        Debug.log("@ C @");
        Debug.log("@ @ @");

        // Each of the six options below re-reads the song by objectId at click time, then loads
        // the related record from the song's foreign id. A missing song or record leaves
        // navigation out and only hides the popup.
        bard.getPopup().addTitle(bard.getResources().getString(R.string.menu_go_to));
        bard.getPopup().addOption(bard.getResources().getString(R.string.artist_singular), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song s = Config.database.getSongById(objectId);
                if(s != null){
                    Artist a = Config.database.getArtistById(s.getArtist());
                    if(a != null){
                        // The bundle means: list songs, filtered by artist, not a playlist, with a
                        // sticky header, no scroll bar, and the artist's id as filter id. The
                        // sibling options change only the filter type and the id.
                        bard.addFragment(DataFragmentSticky.getInstance(new ObjectBundle(ObjectBundle.ContentType.SONGS ,ObjectBundle.FilterType.ARTISTS, ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.STICKY, ObjectBundle.ScrollBarType.NONE, a.getId())));
                    }
                }
                bard.getPopup().hide();
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.album_singular), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song s = Config.database.getSongById(objectId);
                if(s != null){
                    Album a = Config.database.getAlbumById(s.getAlbum());
                    if(a != null){
                        // Same view as the artist option, but filtered by the song's album id.
                        bard.addFragment(DataFragmentSticky.getInstance(new ObjectBundle(ObjectBundle.ContentType.SONGS ,ObjectBundle.FilterType.ALBUMS, ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.STICKY, ObjectBundle.ScrollBarType.NONE, a.getId())));
                    }
                }
                bard.getPopup().hide();
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.genre_singular), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song s = Config.database.getSongById(objectId);
                if(s != null){
                    Genre g = Config.database.getGenreById(s.getGenre());
                    if(g != null){
                        // Filters songs by the genre that getGenreById resolves from the song's
                        // genre field.
                        bard.addFragment(DataFragmentSticky.getInstance(new ObjectBundle(ObjectBundle.ContentType.SONGS ,ObjectBundle.FilterType.GENRES, ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.STICKY, ObjectBundle.ScrollBarType.NONE, g.getId())));
                    }
                }
                bard.getPopup().hide();
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.composer_singular), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song s = Config.database.getSongById(objectId);
                if(s != null){
                    Composer c = Config.database.getComposerById(s.getComposer());
                    if(c != null){
                        // Filters songs by the composer resolved from the song's composer field.
                        bard.addFragment(DataFragmentSticky.getInstance(new ObjectBundle(ObjectBundle.ContentType.SONGS ,ObjectBundle.FilterType.COMPOSERS, ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.STICKY, ObjectBundle.ScrollBarType.NONE, c.getId())));
                    }
                }
                bard.getPopup().hide();
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.folder_singular), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song s = Config.database.getSongById(objectId);
                if(s != null){
                    Folder f = Config.database.getFolderById(s.getFolder());
                    if(f != null){
                        // Filters songs by the folder record resolved from the song's folder
                        // field.
                        bard.addFragment(DataFragmentSticky.getInstance(new ObjectBundle(ObjectBundle.ContentType.SONGS ,ObjectBundle.FilterType.FOLDERS, ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.STICKY, ObjectBundle.ScrollBarType.NONE, f.getId())));
                    }
                }
                bard.getPopup().hide();
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.year_singular), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song s = Config.database.getSongById(objectId);
                if(s != null){
                    Year y = Config.database.getYearById(s.getYear());
                    if(y != null){
                        // Filters songs by the year record resolved from the song's year field.
                        bard.addFragment(DataFragmentSticky.getInstance(new ObjectBundle(ObjectBundle.ContentType.SONGS ,ObjectBundle.FilterType.YEARS, ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.STICKY, ObjectBundle.ScrollBarType.NONE, y.getId())));
                    }
                }
                bard.getPopup().hide();
            }
        });

        bard.getPopup().show();
    }

    /**
     * Creates a popup for our MostPlayed, Recents or Favorites lists
     * @param bard - app main activity
     * @param type - type of the playlist we pressed the item of
     * @param isAlreadyOpened - a flag indicating if we are inside the specific playlist fragment, we dont want the open menu
     */
    public static void createPopup(final Bard bard, final ObjectBundle.PlaylistType type, boolean isAlreadyOpened){
        Debug.log("@ @ @");
        Debug.log("@ D @");
        Debug.log("@ @ @");

        //create popup content
        switch(type){
            // Only these four playlist types get a title. Any other type reaches the options with
            // no title added.
            case MOST_PLAYED:       bard.getPopup().addTitle(bard.getResources().getString(R.string.most_played)); break;
            case FAVORITES:         bard.getPopup().addTitle(bard.getResources().getString(R.string.favorites)); break;
            case RECENTLY_ADDED:    bard.getPopup().addTitle(bard.getResources().getString(R.string.recently_added)); break;
            case RECENTLY_PLAYED:   bard.getPopup().addTitle(bard.getResources().getString(R.string.recently_played)); break;
        }
        // When the popup is raised from inside the playlist's own fragment, the open option is
        // left out, so only queue and refresh remain.
        if(!isAlreadyOpened){
            bard.getPopup().addOption(bard.getResources().getString(R.string.menu_open), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch(type){
                        case MOST_PLAYED:
                            // Each built-in list opens a Playlist fragment with its own title
                            // string and color. The filter id is 0 because these lists are
                            // selected by playlist type, not by a record id.
                            bard.addFragment(Playlist.getInstance(bard.getResources().getString(R.string.most_played), R.color.sun_flower, new ObjectBundle(ObjectBundle.ContentType.SONGS, ObjectBundle.FilterType.PLAYLISTS, ObjectBundle.PlaylistType.MOST_PLAYED, ObjectBundle.HeaderType.NONE, ObjectBundle.ScrollBarType.NONE, 0)));
                            break;

                        case FAVORITES:
                            bard.addFragment(Playlist.getInstance(bard.getResources().getString(R.string.favorites), R.color.alizarin, new ObjectBundle(ObjectBundle.ContentType.SONGS, ObjectBundle.FilterType.PLAYLISTS, ObjectBundle.PlaylistType.FAVORITES, ObjectBundle.HeaderType.NONE, ObjectBundle.ScrollBarType.NONE, 0)));
                            break;

                        case RECENTLY_ADDED:
                            bard.addFragment(Playlist.getInstance(bard.getResources().getString(R.string.recently_added), R.color.amethyst, new ObjectBundle(ObjectBundle.ContentType.SONGS, ObjectBundle.FilterType.PLAYLISTS, ObjectBundle.PlaylistType.RECENTLY_ADDED, ObjectBundle.HeaderType.NONE, ObjectBundle.ScrollBarType.NONE, 0)));
                            break;

                        case RECENTLY_PLAYED:
                            bard.addFragment(Playlist.getInstance(bard.getResources().getString(R.string.recently_played), R.color.peter_river, new ObjectBundle(ObjectBundle.ContentType.SONGS, ObjectBundle.FilterType.PLAYLISTS, ObjectBundle.PlaylistType.RECENTLY_PLAYED, ObjectBundle.HeaderType.NONE, ObjectBundle.ScrollBarType.NONE, 0)));
                            break;
                    }
                    bard.getPopup().hide();
                }
            });
        }
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_add_to_queue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is passed as the playlist id because the built-in lists are identified by
                // type alone.
                MediaUtils.playSongGroup(bard, MediaUtils.getIdsByPlaylist(type, -1));
                bard.getPopup().hide();
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_refresh), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh posts an update for the same type the popup was built for. Types outside
                // these four post nothing, but the popup still hides.
                switch(type){
                    case MOST_PLAYED:       EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.MOST_PLAYED)); break;
                    case FAVORITES:         EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.FAVORITES)); break;
                    case RECENTLY_ADDED:    EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.RECENTLY_ADDED)); break;
                    case RECENTLY_PLAYED:   EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.RECENTLY_PLAYED)); break;
                }

                bard.getPopup().hide();
            }
        });
        bard.getPopup().show();
    }

    /**
     * Creates a popup for our Personal Playlists
     * @param bard            - app main activity
     * @param playlistName     - personal playlist name
     * @param isAlreadyOpened - a flag indicating if we are inside the specific playlist fragment, we dont want the open menu
     */
    public static void createPopup(final Bard bard, final String playlistName, final int playlistId, boolean isAlreadyOpened){
        Debug.log("@ @ @");
        Debug.log("@ E @");
        Debug.log("@ @ @");

        //create popup content
        bard.getPopup().addTitle(playlistName);
        // The open option is omitted when the popup is raised from inside this playlist's own
        // fragment.
        if(!isAlreadyOpened) {
            bard.getPopup().addOption(bard.getResources().getString(R.string.menu_open), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Personal playlists open with a fixed turquoise color, and the playlist id is
                    // the filter id of a SINGLE_PERSONAL_PLAYLIST bundle.
                    bard.addFragment(Playlist.getInstance(playlistName, R.color.turquoise, new ObjectBundle(ObjectBundle.ContentType.SONGS, ObjectBundle.FilterType.PLAYLISTS, ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST, ObjectBundle.HeaderType.NONE, ObjectBundle.ScrollBarType.NONE, playlistId)));
                    bard.getPopup().hide();
                }
            });
        }
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_add_to_queue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues every song id that getIdsByPlaylist returns for this personal playlist.
                MediaUtils.playSongGroup(bard, MediaUtils.getIdsByPlaylist(ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST, playlistId));
                bard.getPopup().hide();
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_edit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing passes the existing name and id with null content ids. The save-as
                // options pass a null name, -1 and a list of ids instead.
                bard.addFragment(PlaylistCreateEdit.getInstance(playlistName, playlistId, null));
                bard.getPopup().hide();
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The playlist is deleted by its name, not its id. An update is then posted so the
                // personal playlists list reloads.
                DatabaseUtils.deletePlaylist(bard, playlistName);
                EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.PERSONAL_PLAYLISTS));

                bard.getPopup().hide();
                // Inside the deleted playlist's own fragment, a back press is sent after hiding so
                // the user leaves that fragment.
                if(isAlreadyOpened){
                    bard.onBackPressed();
                }
            }
        });
        bard.getPopup().show();
    }

    /**
     * Creates a popup for the Personal Playlists header or for a record's song list
     * @param bard         - app main activity
     * @param title        - popup title, null for the Personal Playlists header
     * @param objectBundle - used when we open a popup from the data items, the object bundle is already set to the item clicked
     */
    public static void createPopup(final Bard bard, final String title, final ObjectBundle objectBundle){
        Debug.log("@ @ @");
        Debug.log("@ F @");
        Debug.log("@ @ @");

        //create popup content
        if(title == null){
            bard.getPopup().addTitle(bard.getResources().getString(R.string.personal_playlists));
        } else {
            bard.getPopup().addTitle(title);
        }
        if (title == null){
            bard.getPopup().addOption(bard.getResources().getString(R.string.menu_refresh), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refresh only posts an update for the personal playlists list. No data is
                    // changed here.
                    EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.PERSONAL_PLAYLISTS));
                    bard.getPopup().hide();
                }
            });
        } else {
            // For a record's song list, all three song actions take their ids from getIdsByRecord
            // with the bundle's filter id and filter type, resolved at click time.
            bard.getPopup().addOption(bard.getResources().getString(R.string.menu_add_to_queue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaUtils.playSongGroup(bard, MediaUtils.getIdsByRecord(objectBundle.getFilterId(), objectBundle.getFilterType()));
                    bard.getPopup().hide();
                }
            });
            bard.getPopup().addOption(bard.getResources().getString(R.string.menu_add_to_playlist), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bard.addFragment(PlaylistAddContent.getInstance(MediaUtils.getIdsByRecord(objectBundle.getFilterId(), objectBundle.getFilterType())));
                    bard.getPopup().hide();
                }
            });
            bard.getPopup().addOption(bard.getResources().getString(R.string.menu_save_as_playlist), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null name and -1 id ask PlaylistCreateEdit for a new playlist prefilled
                    // with the record's song ids.
                    bard.addFragment(PlaylistCreateEdit.getInstance(null, -1, MediaUtils.getIdsByRecord(objectBundle.getFilterId(), objectBundle.getFilterType())));
                    bard.getPopup().hide();
                }
            });

            // Only album lists get "go to artist", because it needs the album's artist field.
            if(objectBundle.getFilterType() == ObjectBundle.FilterType.ALBUMS){
                bard.getPopup().addOption(bard.getResources().getString(R.string.menu_go_to_artist), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The bundle's filter id is an album id here, since the filter type was
                        // checked to be ALBUMS.
                        Album a = Config.database.getAlbumById(objectBundle.getFilterId());
                        if(a != null){
                            Artist ar = Config.database.getArtistById(a.getArtist());
                            if(ar != null){
                                bard.addFragment(DataFragmentSticky.getInstance(new ObjectBundle(ObjectBundle.ContentType.SONGS ,ObjectBundle.FilterType.ARTISTS, ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.STICKY, ObjectBundle.ScrollBarType.NONE, ar.getId())));
                            }
                        }
                        bard.getPopup().hide();
                    }
                });
            }
        }

        bard.getPopup().show();
    }

    /**
     * Creates a popup for the now playing queue
     * @param bard - app main activity
     */
    public static void createPopup(final Bard bard) {
        Debug.log("@ @ @");
        Debug.log("@ G @");
        Debug.log("@ @ @");

        //create popup content
        bard.getPopup().addTitle(bard.getResources().getString(R.string.now_playing));
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_clear_queue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The media queue service is stopped before the queue UI is switched to its empty
                // state, so both the service and the UI are cleared by the same option.
                MediaService.stopMediaQueueService(bard);
                bard.getMenu().getQueue().prepareEmptyUI();
                bard.getPopup().hide();
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_add_to_playlist), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu and queue are checked for null here. If either is missing, no fragment
                // opens and only the popup hides.
                if(bard.getMenu() != null && bard.getMenu().getQueue() != null) {
                    // Every id currently in the queue is offered for adding to an existing
                    // playlist.
                    bard.addFragment(PlaylistAddContent.getInstance(bard.getMenu().getQueue().getAllIdsInQueue()));
                }
                bard.getPopup().hide();
            }
        });
        bard.getPopup().addOption(bard.getResources().getString(R.string.menu_save_as_playlist), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bard.getMenu() != null && bard.getMenu().getQueue() != null) {
                    // Same ids as the option above, but a null name and -1 id create a new
                    // playlist from the whole queue.
                    bard.addFragment(PlaylistCreateEdit.getInstance(null, -1, bard.getMenu().getQueue().getAllIdsInQueue()));
                }
                bard.getPopup().hide();
            }
        });
        bard.getPopup().show();
    }

}
