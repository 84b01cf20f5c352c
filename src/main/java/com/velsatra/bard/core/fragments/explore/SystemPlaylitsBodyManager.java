/*
 * Each update() call rebuilds the section body from scratch. It queries the section's cursor and
 * keeps no more rows than the per-row setting and the four slots allow. It stores their ids in
 * Variables, then builds either one empty-state strip or one row of equal-width tiles. The
 * listeners read ids back from Variables when tapped, while the names stay captured from the call
 * that built them. Calling update() again replaces the views, the stored ids and the subtitle
 * together.
 */
package com.velsatra.bard.core.fragments.explore;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.fragments.Playlist;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.core.fragments.popup.PopupManager;
import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.ImageUtils;
import com.velsatra.bard.util.MediaUtils;
import com.velsatra.bard.util.Variables;

/**
 * Fills the body of one Explore section: a row of up to albums-per-row tiles (art and name) for
 * the section's songs or personal playlists, or an empty line, and writes the count into the
 * header subtitle. The ids shown are kept in Variables. A tap plays the song or opens the
 * playlist; a long press opens the section popup (the playlist popup for a personal playlist).
 */
public class SystemPlaylitsBodyManager {

    private Bard bard;
    private ObjectBundle.PlaylistType playlistType;
    private FrameLayout body;
    private TextView headerSubtitle;
    /**
     * Used only by the empty-state strip; the tile row takes its image and colour from ImageUtils
     * by content type.
     */
    private int iconDrawableRes;
    private int buttonBackgroundDrawableRes;

    /**
     * Only stores its arguments; nothing is drawn until update() is called, and update() can be
     * called again to refresh.
     */
    public SystemPlaylitsBodyManager(Bard bard, ObjectBundle.PlaylistType playlistType, FrameLayout body, TextView headerSubtitle, int iconDrawableRes, int buttonBackgroundDrawableRes) {
        this.bard = bard;
        this.playlistType = playlistType;
        this.body = body;
        this.headerSubtitle = headerSubtitle;
        this.iconDrawableRes = iconDrawableRes;
        this.buttonBackgroundDrawableRes = buttonBackgroundDrawableRes;
    }

    public void update() {
        Resources res = this.bard.getResources();
        // Personal playlists change the cursor columns read (no album id), the art, the tap target
        // and the long-press behaviour.
        boolean personal = this.playlistType == ObjectBundle.PlaylistType.PERSONAL_PLAYLISTS;
        ObjectBundle.ContentType contentType = personal ? ObjectBundle.ContentType.PLAYLISTS : ObjectBundle.ContentType.SONGS;
        int perRow = Variables.getAlbumsPerRow();
        // getIdsFromSystemPlaylist reads four slots, so all four are written; 0 means no item.
        int[] ids = new int[4];
        final String[] names = new String[4];
        int[] albumIds = new int[4];
        // count is every row the cursor returned, shown only those copied into the arrays; the
        // subtitle uses count, the layout uses shown, so 7 songs with 3 per row give count 7 and
        // shown 3.
        int count = 0;
        int shown = 0;

        // Song lists: Id, Name, AlbumId, ArtistId, sort value, Duration. Playlists: _ID, NAME.
        Cursor cursor = MediaUtils.getCursorByType(this.playlistType, -1);
        // A null cursor leaves count and shown at 0, so the empty strip is built and all four
        // stored ids stay 0.
        if(cursor != null) {
            count = cursor.getCount();
            // Stops at whichever comes first of the per-row setting, the four slots or the end of
            // the cursor; with 5 per row at most 4 tiles get items and the fifth column becomes a
            // spacer.
            while(shown < perRow && shown < ids.length && cursor.moveToNext()) {
                ids[shown] = cursor.getInt(0);
                names[shown] = cursor.getString(1);
                if(!personal) {
                    albumIds[shown] = cursor.getInt(2);
                }
                shown++;
            }
            // Closed here because only the copied values are used below.
            cursor.close();
        }
        // Written even when nothing was read, so ids from an earlier update are always replaced.
        Variables.setIdsToSystemPlaylist(this.playlistType, ids);

        // count != 1 picks the plural, so 0 and 2 both use it and only 1 is singular.
        String subtitle = count + " " + res.getString(personal ? (count != 1 ? R.string.playlist_plural : R.string.playlist_singular) : (count != 1 ? R.string.song_plural : R.string.song_singular));
        this.headerSubtitle.setText(subtitle);
        // Clears the previous update's views so repeated calls do not stack rows.
        this.body.removeAllViews();

        View.OnLongClickListener sectionPopup = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupManager.createPopup(bard, playlistType, false);
                // Returning true consumes the long press so no click follows it.
                return true;
            }
        };
        int gap = res.getDimensionPixelSize(R.dimen.default_margin_tiny);
        int margin = res.getDimensionPixelSize(R.dimen.default_margin);
        int white = res.getColor(R.color.white);

        // Decided by shown, not count, and returns early so none of the tile code runs for an
        // empty section.
        if(shown == 0) {
            // Empty section: the section icon and "0 songs" on the section's button shape.
            LinearLayout empty = new LinearLayout(this.bard);
            empty.setGravity(Gravity.CENTER_VERTICAL);
            empty.setBackgroundResource(this.buttonBackgroundDrawableRes);
            ImageView icon = new ImageView(this.bard);
            icon.setImageResource(this.iconDrawableRes);
            icon.setColorFilter(white, PorterDuff.Mode.SRC_IN);
            icon.setPadding(margin, margin, margin, margin);
            int side = res.getDimensionPixelSize(R.dimen.default_height);
            empty.addView(icon, new LinearLayout.LayoutParams(side, side));
            TextView text = new TextView(this.bard);
            text.setTextColor(white);
            text.setText(subtitle);
            empty.addView(text);
            // Only song sections get the section popup here; an empty personal section has no long
            // press.
            if(!personal) {
                empty.setOnLongClickListener(sectionPopup);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            this.body.addView(empty, params);
            return;
        }

        // Same cell maths as the album carousel: screen width less the gaps, split per row.
        int side = (int) ((Config.PX_WIDTH - 2 * gap * perRow - 4 * gap) / perRow);
        int defaultImage = ImageUtils.getDefaultImageResource(contentType);
        int defaultColor = ImageUtils.getDefaultColorResources(this.bard, contentType)[1];
        LinearLayout row = new LinearLayout(this.bard);
        // The 2 * gap padding on each side is the 4 * gap in side, and each tile's gap margin on
        // both sides is the 2 * gap per column; for example width 1080, gap 4 and 3 per row give
        // (1080 - 24 - 16) / 3 = 346 px.
        row.setPadding(2 * gap, gap, 2 * gap, gap);
        for(int j = 0; j < perRow; j++) {
            // Zero width with weight 1 splits the row evenly among all perRow cells, spacers
            // included, so side only fixes the image height.
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            tileParams.setMargins(gap, 0, gap, 0);
            if(j >= shown) {
                // Keeps the tiles at the same width when there are fewer items than columns.
                row.addView(new View(this.bard), tileParams);
                continue;
            }
            LinearLayout tile = new LinearLayout(this.bard);
            tile.setOrientation(LinearLayout.VERTICAL);
            ImageView image = new ImageView(this.bard);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(defaultColor);
            tile.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
            TextView name = new TextView(this.bard);
            name.setText(names[j]);
            name.setTextColor(res.getColor(R.color.volluto));
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.text_small));
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(gap, gap, gap, gap);
            tile.addView(name);

            // Copied to a final local for the listeners; ids are read again from Variables on each
            // tap, so a tap uses the ids of the latest update, while names come from this call.
            final int index = j;
            if(personal) {
                // Playlists have no art of their own.
                image.setImageResource(defaultImage);
                // Opens the playlist's song list titled with its name, filtered by the id stored
                // in this slot.
                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bard.addFragment(Playlist.getInstance(names[index], R.color.turquoise, new ObjectBundle(ObjectBundle.ContentType.SONGS, ObjectBundle.FilterType.PLAYLISTS, ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST, ObjectBundle.HeaderType.NONE, ObjectBundle.ScrollBarType.NONE, Variables.getIdsFromSystemPlaylist(playlistType)[index])));
                    }
                });
                tile.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press opens the popup of this one playlist rather than the
                        // section popup.
                        PopupManager.createPopup(bard, names[index], Variables.getIdsFromSystemPlaylist(playlistType)[index], false);
                        return true;
                    }
                });
            } else {
                // AlbumId is the local album id; its row holds the MediaStore art uri. Songs
                // without art keep the default image.
                Album album = Config.database.getAlbumById(albumIds[j]);
                Glide.with(this.bard).load(album != null ? album.getAlbumArtPath() : null).placeholder(defaultImage).into(image);
                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plays the song whose id sits in this slot when tapped.
                        MediaUtils.playSong(bard, Variables.getIdsFromSystemPlaylist(playlistType)[index]);
                    }
                });
                // Song tiles share the section popup instead of a per-song one.
                tile.setOnLongClickListener(sectionPopup);
            }
            row.addView(tile, tileParams);
        }
        if(!personal) {
            // Set on the row too, so a long press on a spacer or a gap also opens the section
            // popup; personal rows get none.
            row.setOnLongClickListener(sectionPopup);
        }
        // This single row is the whole body; update() never draws more than one row.
        this.body.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
