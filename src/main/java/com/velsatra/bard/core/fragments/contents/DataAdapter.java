/*
 * Feeds the rows of an AbstractDataProvider into a RecyclerView. getItemViewType hands back each
 * row's type ordinal, and onCreateViewHolder picks a layout from that ordinal plus the
 * objectBundle and mode flags. onBindViewHolder then fills the holder by the row's type and wires
 * clicks that forward to the DataEventListener. Grid and carousel sizes are derived from
 * Config.PX_WIDTH and the span count, and the header and footer spacers use prebuilt layout
 * params. addItemToMap inserts section rows into the provider while recording fast-scroll entries
 * in mapData, and buildTagItems collects deduplicated, shuffled tags for a provider's songs by
 * looking each one up in Config.database.
 */
package com.velsatra.bard.core.fragments.contents;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velsatra.bard.R;
import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.database.rawdata.Artist;
import com.velsatra.bard.database.rawdata.Composer;
import com.velsatra.bard.database.rawdata.Folder;
import com.velsatra.bard.database.rawdata.Genre;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.database.rawdata.Year;
import com.velsatra.bard.ui.PlayTriangle;
import com.velsatra.bard.ui.TagItem;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Debug;
import com.velsatra.bard.util.MusicUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The mode flags are set only through the constructor and have no setters, so showing the same
 * data in another mode needs a new adapter instance.
 */
public class DataAdapter extends RecyclerView.Adapter<DataAdapter.ViewHolder> {

    private Context context;
    /**
     * Source of every row. When it is null, getItemCount reports zero, so no row is created or
     * bound; addItemToMap expects it to be non-null.
     */
    private AbstractDataProvider abstractDataProvider;
    /**
     * May be null; each forwarding call checks it first, and clicks are then simply ignored.
     */
    private DataEventListener dataEventListener;
    /**
     * Decides the song layout and the track-number text when the content type is SONGS and the
     * filter type is ALBUMS. containsTag reads it directly, so it must be set before buildTagItems
     * finds any tag.
     */
    private ObjectBundle objectBundle;

    /**
     * Pixel heights that are used only outside carousel mode; in carousel mode the spacers are
     * sized by width instead.
     */
    private int headerHeight, footerHeight;
    /**
     * albumCarouselMode turns the header and footer into full-height spacers two grid margins wide
     * and drops the grid cells' top and bottom margins.
     */
    private boolean albumCarouselMode, stickyMode, playlistEditMode, playlistAddContentMode;
    private ViewGroup.MarginLayoutParams headerParams, footerParams;

    /**
     * spanCount, the grid sizes and gridParams are derived together by
     * reCalculateForSpanCountChange and must not be set separately.
     */
    private int spanCount;
    private float gridItemMargin, gridItemWidth, gridItemHeight;
    private ViewGroup.MarginLayoutParams gridParams;

    /**
     * The next value generateRandomId will return; it starts at Integer.MIN_VALUE.
     */
    private int incrementalIdValue;
    /**
     * Fast-scroll entries. addItemToMap adds one per call, pairing a section key with the
     * provider's count at that moment; getMapData hands out this same list.
     */
    private ArrayList<FastScrollObject> mapData;

    /**
     * Colours are resolved once here so that binding a row does not go back to the resources for
     * them.
     */
    private int white, clouds, silver, concrete, alizarin, volluto, wetAsphalt;
    /**
     * With SRC_IN the drawable keeps its alpha and takes the filter's colour, so a tinted icon
     * becomes a flat shape in that colour.
     */
    private PorterDuffColorFilter whiteColorFilter, cloudsColorFilter, silverColorFilter, concreteColorFilter, alizarinColorFilter, vollutoColorFilter;

    public DataAdapter(Context context, AbstractDataProvider abstractDataProvider, DataEventListener dataEventListener, ObjectBundle objectBundle, int headerHeight, int footerHeight, int spanCount, boolean albumCarouselMode, boolean stickyMode, boolean playlistEditMode, boolean playlistAddContentMode) {
        super();
        // Stable ids let RecyclerView keep views matched to items across changes. This relies on
        // getItemId being unique per row, which is why section rows take their ids from
        // generateRandomId.
        setHasStableIds(true);

        this.context = context;
        this.abstractDataProvider = abstractDataProvider;
        this.dataEventListener = dataEventListener;
        this.objectBundle = objectBundle;
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
        this.albumCarouselMode = albumCarouselMode;
        this.stickyMode = stickyMode;
        this.playlistEditMode = playlistEditMode;
        this.playlistAddContentMode = playlistAddContentMode;

        // Must run before the header and footer params below, because their carousel width reads
        // gridItemMargin, which is still 0 until this call sets it.
        reCalculateForSpanCountChange(spanCount);
        // The (int) cast binds before * 2, so the margin is truncated and then doubled: a 4 px
        // margin gives an 8 px wide, full-height spacer in carousel mode. Otherwise the header
        // spans the full width and is headerHeight tall.
        headerParams = new ViewGroup.MarginLayoutParams(albumCarouselMode ? (int) gridItemMargin * 2 : ViewGroup.LayoutParams.MATCH_PARENT, albumCarouselMode ? ViewGroup.LayoutParams.MATCH_PARENT : this.headerHeight);
        footerParams = new ViewGroup.MarginLayoutParams(albumCarouselMode ? (int) gridItemMargin * 2 : ViewGroup.LayoutParams.MATCH_PARENT, albumCarouselMode ? ViewGroup.LayoutParams.MATCH_PARENT : this.footerHeight);

        incrementalIdValue = Integer.MIN_VALUE;
        mapData = new ArrayList<>();

        white = context.getResources().getColor(R.color.white);
        clouds = context.getResources().getColor(R.color.clouds);
        silver = context.getResources().getColor(R.color.silver);
        concrete = context.getResources().getColor(R.color.concrete);
        alizarin = context.getResources().getColor(R.color.alizarin);
        volluto = context.getResources().getColor(R.color.volluto);
        wetAsphalt = context.getResources().getColor(R.color.wet_asphalt);

        whiteColorFilter = new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_IN);
        cloudsColorFilter = new PorterDuffColorFilter(clouds, PorterDuff.Mode.SRC_IN);
        silverColorFilter = new PorterDuffColorFilter(silver, PorterDuff.Mode.SRC_IN);
        concreteColorFilter = new PorterDuffColorFilter(concrete, PorterDuff.Mode.SRC_IN);
        alizarinColorFilter = new PorterDuffColorFilter(alizarin, PorterDuff.Mode.SRC_IN);
        vollutoColorFilter = new PorterDuffColorFilter(volluto, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Recomputes the grid cell size for a new span count. spanCount must be positive: at 0 the
     * float division gives infinity, and the cast width becomes Integer.MAX_VALUE.
     */
    public void reCalculateForSpanCountChange(int spanCount) {
        this.spanCount = spanCount;
        // This is re-read on each call, and the same margin is used by grid cells and carousel
        // spacers alike.
        gridItemMargin = context.getResources().getDimensionPixelSize(R.dimen.default_margin_tiny);
        gridItemWidth = Config.PX_WIDTH;
        // Each cell carries a left and a right margin, so spanCount cells use 2 * margin *
        // spanCount of the row width.
        gridItemWidth -= gridItemMargin * 2 * this.spanCount;
        // Four more margins are taken off the row outside the cells. Example: PX_WIDTH 1080,
        // margin 4 and span 3 give 1080 - 24 - 16 = 1040, so each cell is 346.67 px wide, and 3 ×
        // (346.67 + 8) + 16 = 1080.
        gridItemWidth -= gridItemMargin * 4;
        gridItemWidth /= (float) this.spanCount;
        // Height is the width plus content_grid_text_height. With the example above and a 60 px
        // text band, the cell is 406.67 px tall, which the int cast in gridParams truncates to
        // 406.
        gridItemHeight = gridItemWidth + context.getResources().getDimensionPixelSize(R.dimen.content_grid_text_height);
        // A new object replaces the old one rather than being edited, so cells bound earlier keep
        // their old size until they are bound again.
        gridParams = new ViewGroup.MarginLayoutParams((int) gridItemWidth, (int) gridItemHeight);
        gridParams.leftMargin = (int) gridItemMargin;
        gridParams.rightMargin = (int) gridItemMargin;
        // Top and bottom margins are zero in carousel mode; the left and right margins apply in
        // both modes.
        gridParams.topMargin = albumCarouselMode ? 0 : (int) gridItemMargin;
        gridParams.bottomMargin = albumCarouselMode ? 0 : (int) gridItemMargin;
    }

    @Override
    public long getItemId(int position) {
        // With stable ids this value must stay the same for a row across data changes. The -1
        // fallback is not reached by RecyclerView, since a missing provider already means zero
        // rows.
        return abstractDataProvider == null ? -1 : abstractDataProvider.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is the view type, so the numeric cases in onCreateViewHolder depend on the
        // declaration order of AbstractDataProvider.Type.
        return abstractDataProvider == null ? -1 : abstractDataProvider.getItem(position).getType().ordinal();
    }

    @Override
    public int getItemCount() {
        return abstractDataProvider == null ? 0 : abstractDataProvider.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null when the switch throws for an unknown view type; the exception is caught and
        // logged, so null is what gets returned.
        ViewHolder holder = null;
        try {
            View v;
            // view types are the ordinals of AbstractDataProvider.Type
            switch(viewType) {
                case 0:
                    v = LayoutInflater.from(context).inflate(R.layout.content_list_header, parent, false);
                    break;
                case 1:
                    v = LayoutInflater.from(context).inflate(R.layout.content_list_footer, parent, false);
                    break;
                case 2:
                    // The same three-part test guards the trackNumber text in onBindViewHolder,
                    // and the two tests must change together. Holder fields come from findViewById
                    // on whichever layout is inflated, so a field is null when that layout has no
                    // view with that id.
                    if(objectBundle != null && objectBundle.getContentType() == ObjectBundle.ContentType.SONGS && objectBundle.getFilterType() == ObjectBundle.FilterType.ALBUMS) {
                        v = LayoutInflater.from(context).inflate(R.layout.content_list_song_in_album, parent, false);
                    } else if(playlistEditMode) {
                        v = LayoutInflater.from(context).inflate(R.layout.content_list_song_playlist_edit, parent, false);
                    } else {
                        v = LayoutInflater.from(context).inflate(R.layout.content_list_song, parent, false);
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    v = LayoutInflater.from(context).inflate(R.layout.content_list_other, parent, false);
                    break;
                case 8:
                    // In add-content mode playlists get a separate layout, and onBindViewHolder
                    // then sets only the click listener, name and info for them.
                    if(playlistAddContentMode) {
                        v = LayoutInflater.from(context).inflate(R.layout.content_list_playlist_custom_playlist_add_content, parent, false);
                    } else {
                        v = LayoutInflater.from(context).inflate(R.layout.content_list_playlist_custom, parent, false);
                    }
                    break;
                case 9:
                    v = LayoutInflater.from(context).inflate(R.layout.content_list_section, parent, false);
                    break;
                case 10:
                    v = LayoutInflater.from(context).inflate(R.layout.content_list_tags, parent, false);
                    break;
                case 11:
                    v = LayoutInflater.from(context).inflate(R.layout.content_list_ad_small, parent, false);
                    break;
                case 12:
                    v = LayoutInflater.from(context).inflate(R.layout.content_list_ad_big, parent, false);
                    break;
                case 13:
                    v = LayoutInflater.from(context).inflate(R.layout.content_grid_album, parent, false);
                    break;
                case 14:
                    v = LayoutInflater.from(context).inflate(R.layout.content_grid_more, parent, false);
                    break;
                case 15:
                    v = LayoutInflater.from(context).inflate(R.layout.content_grid_ad, parent, false);
                    break;
                default:
                    // Caught just below, logged, and turned into a null holder.
                    throw new IllegalStateException("Unexpected viewType (= " + viewType + ")");
            }
            holder = new ViewHolder(v);
        } catch(IllegalStateException e) {
            Debug.log("IllegalStateException : Unexpected viewType.");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Looked up once and captured by the popup listeners below, so a popup click reports the
        // item that was bound at that time. A later rebind installs a new listener that carries
        // the new item.
        final AbstractDataProvider.Data data = abstractDataProvider.getItem(position);
        try {
            switch(data.getType()) {
                case HEADER:
                    // Header and footer rows only get their size here; setNewHeaderHeight and
                    // setNewFooterHeight rebuild these params.
                    holder.itemView.setLayoutParams(headerParams);
                    break;
                case FOOTER:
                    holder.itemView.setLayoutParams(footerParams);
                    break;
                case LIST_SONG:
                    // Each list type below sets every visual property in both the selected and the
                    // unselected branch. Holders are recycled, so a property set in only one
                    // branch would keep the previous row's look.
                    holder.itemView.setOnClickListener(itemViewClickListener);
                    if(playlistEditMode) {
                        // In playlist edit mode the counter acts as a button instead of showing a
                        // duration, and tapping it reports the item through onPopupViewClicked.
                        // This branch sets no long-click listener.
                        holder.counter.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(final View v) {
                                if(dataEventListener != null) {
                                    dataEventListener.onPopupViewClicked(data);
                                }
                            }
                        });
                        // A selected row shows the remove label in white on the alizarin button;
                        // an unselected row shows the keep label in concrete on the clouds button.
                        if(data.isSelected()) {
                            holder.counter.setBackgroundResource(R.drawable.button_selector_alizarin);
                            holder.counter.setTextColor(white);
                            holder.counter.setText(context.getResources().getString(R.string.playlist_edit_remove));
                        } else {
                            holder.counter.setBackgroundResource(R.drawable.button_selector_clouds);
                            holder.counter.setTextColor(concrete);
                            holder.counter.setText(context.getResources().getString(R.string.playlist_edit_remove_keep));
                        }
                    } else {
                        holder.itemView.setOnLongClickListener(itemViewLongClickListener);
                        holder.popup.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(final View v) {
                                if(dataEventListener != null) {
                                    dataEventListener.onPopupViewClicked(data);
                                }
                            }
                        });
                        // A selected row swaps the overflow icon for a white-tinted check and
                        // moves the padding from top and bottom to left and right. An unselected
                        // row gets the silver overflow icon and the vertical padding back.
                        if(data.isSelected()) {
                            holder.name.setTextColor(white);
                            holder.itemView.setBackgroundResource(R.drawable.item_selected);
                            holder.popup.setColorFilter(whiteColorFilter);
                            holder.popup.setImageResource(R.drawable.check);
                            holder.popup.setPadding(context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0);
                        } else {
                            holder.name.setTextColor(volluto);
                            holder.itemView.setBackgroundResource(R.drawable.item_selector);
                            holder.popup.setColorFilter(silverColorFilter);
                            holder.popup.setImageResource(R.drawable.more_vertical);
                            holder.popup.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom));
                        }
                        // Song counters go through MusicUtils.milliSecondsToTimer, while the other
                        // list types print the counter as a plain number.
                        holder.counter.setText(MusicUtils.milliSecondsToTimer(data.getCounter()));
                    }
                    holder.name.setText(data.getName());
                    holder.info.setText(data.getInfo());
                    // Mirrors the layout choice in onCreateViewHolder; only that layout gets a
                    // track number here.
                    if(objectBundle != null && objectBundle.getContentType() == ObjectBundle.ContentType.SONGS && objectBundle.getFilterType() == ObjectBundle.FilterType.ALBUMS) {
                        // A track number of 0 is shown as "1", and any other value is printed as
                        // it is, so 7 shows "7".
                        holder.trackNumber.setText(data.getTrackNumber() != 0 ? "" + data.getTrackNumber() : "1");
                    }
                    break;
                // The artist, genre, composer, folder and year rows all bind the same way. Click
                // and long-click go to the shared listeners, the popup reports its item, and the
                // selection state sets the colours, icon and padding.
                case LIST_ARTIST:
                    holder.itemView.setOnClickListener(itemViewClickListener);
                    holder.itemView.setOnLongClickListener(itemViewLongClickListener);
                    holder.popup.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(final View v) {
                            if(dataEventListener != null) {
                                dataEventListener.onPopupViewClicked(data);
                            }
                        }
                    });
                    if(data.isSelected()) {
                        holder.name.setTextColor(white);
                        holder.itemView.setBackgroundResource(R.drawable.item_selected);
                        holder.popup.setColorFilter(whiteColorFilter);
                        holder.popup.setImageResource(R.drawable.check);
                        holder.popup.setPadding(context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0);
                    } else {
                        holder.name.setTextColor(volluto);
                        holder.itemView.setBackgroundResource(R.drawable.item_selector);
                        holder.popup.setColorFilter(silverColorFilter);
                        holder.popup.setImageResource(R.drawable.more_vertical);
                        holder.popup.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom));
                    }
                    holder.name.setText(data.getName());
                    holder.info.setText(data.getInfo());
                    // Concatenating with an empty string hands setText a string rather than a
                    // number.
                    holder.counter.setText("" + data.getCounter());
                    break;
                // Genre rows: same binding as artist rows, so a change to the selected look has to
                // be repeated in each of these blocks.
                case LIST_GENRE:
                    holder.itemView.setOnClickListener(itemViewClickListener);
                    holder.itemView.setOnLongClickListener(itemViewLongClickListener);
                    holder.popup.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(final View v) {
                            if(dataEventListener != null) {
                                dataEventListener.onPopupViewClicked(data);
                            }
                        }
                    });
                    if(data.isSelected()) {
                        holder.name.setTextColor(white);
                        holder.itemView.setBackgroundResource(R.drawable.item_selected);
                        holder.popup.setColorFilter(whiteColorFilter);
                        holder.popup.setImageResource(R.drawable.check);
                        holder.popup.setPadding(context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0);
                    } else {
                        holder.name.setTextColor(volluto);
                        holder.itemView.setBackgroundResource(R.drawable.item_selector);
                        holder.popup.setColorFilter(silverColorFilter);
                        holder.popup.setImageResource(R.drawable.more_vertical);
                        holder.popup.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom));
                    }
                    holder.name.setText(data.getName());
                    holder.info.setText(data.getInfo());
                    holder.counter.setText("" + data.getCounter());
                    break;
                // Composer rows: same binding as artist rows.
                case LIST_COMPOSER:
                    holder.itemView.setOnClickListener(itemViewClickListener);
                    holder.itemView.setOnLongClickListener(itemViewLongClickListener);
                    holder.popup.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(final View v) {
                            if(dataEventListener != null) {
                                dataEventListener.onPopupViewClicked(data);
                            }
                        }
                    });
                    if(data.isSelected()) {
                        holder.name.setTextColor(white);
                        holder.itemView.setBackgroundResource(R.drawable.item_selected);
                        holder.popup.setColorFilter(whiteColorFilter);
                        holder.popup.setImageResource(R.drawable.check);
                        holder.popup.setPadding(context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0);
                    } else {
                        holder.name.setTextColor(volluto);
                        holder.itemView.setBackgroundResource(R.drawable.item_selector);
                        holder.popup.setColorFilter(silverColorFilter);
                        holder.popup.setImageResource(R.drawable.more_vertical);
                        holder.popup.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom));
                    }
                    holder.name.setText(data.getName());
                    holder.info.setText(data.getInfo());
                    holder.counter.setText("" + data.getCounter());
                    break;
                // Folder rows: same binding as artist rows.
                case LIST_FOLDER:
                    holder.itemView.setOnClickListener(itemViewClickListener);
                    holder.itemView.setOnLongClickListener(itemViewLongClickListener);
                    holder.popup.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(final View v) {
                            if(dataEventListener != null) {
                                dataEventListener.onPopupViewClicked(data);
                            }
                        }
                    });
                    if(data.isSelected()) {
                        holder.name.setTextColor(white);
                        holder.itemView.setBackgroundResource(R.drawable.item_selected);
                        holder.popup.setColorFilter(whiteColorFilter);
                        holder.popup.setImageResource(R.drawable.check);
                        holder.popup.setPadding(context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0);
                    } else {
                        holder.name.setTextColor(volluto);
                        holder.itemView.setBackgroundResource(R.drawable.item_selector);
                        holder.popup.setColorFilter(silverColorFilter);
                        holder.popup.setImageResource(R.drawable.more_vertical);
                        holder.popup.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom));
                    }
                    holder.name.setText(data.getName());
                    holder.info.setText(data.getInfo());
                    holder.counter.setText("" + data.getCounter());
                    break;
                // Year rows: same binding as artist rows.
                case LIST_YEAR:
                    holder.itemView.setOnClickListener(itemViewClickListener);
                    holder.itemView.setOnLongClickListener(itemViewLongClickListener);
                    holder.popup.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(final View v) {
                            if(dataEventListener != null) {
                                dataEventListener.onPopupViewClicked(data);
                            }
                        }
                    });
                    if(data.isSelected()) {
                        holder.name.setTextColor(white);
                        holder.itemView.setBackgroundResource(R.drawable.item_selected);
                        holder.popup.setColorFilter(whiteColorFilter);
                        holder.popup.setImageResource(R.drawable.check);
                        holder.popup.setPadding(context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0);
                    } else {
                        holder.name.setTextColor(volluto);
                        holder.itemView.setBackgroundResource(R.drawable.item_selector);
                        holder.popup.setColorFilter(silverColorFilter);
                        holder.popup.setImageResource(R.drawable.more_vertical);
                        holder.popup.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom));
                    }
                    holder.name.setText(data.getName());
                    holder.info.setText(data.getInfo());
                    holder.counter.setText("" + data.getCounter());
                    break;
                case LIST_PLAYLIST:
                    // In add-content mode a playlist row is only a click target: no long click,
                    // popup or counter is bound, matching the separate layout chosen in
                    // onCreateViewHolder.
                    if(!playlistAddContentMode) {
                        holder.itemView.setOnClickListener(itemViewClickListener);
                        holder.itemView.setOnLongClickListener(itemViewLongClickListener);
                        holder.popup.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(final View v) {
                                if(dataEventListener != null) {
                                    dataEventListener.onPopupViewClicked(data);
                                }
                            }
                        });
                        if(data.isSelected()) {
                            holder.name.setTextColor(white);
                            holder.itemView.setBackgroundResource(R.drawable.item_selected);
                            holder.popup.setColorFilter(whiteColorFilter);
                            holder.popup.setImageResource(R.drawable.check);
                            holder.popup.setPadding(context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_selected_padding_top_bottom), 0);
                        } else {
                            holder.name.setTextColor(volluto);
                            holder.itemView.setBackgroundResource(R.drawable.item_selector);
                            holder.popup.setColorFilter(silverColorFilter);
                            holder.popup.setImageResource(R.drawable.more_vertical);
                            holder.popup.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom), 0, context.getResources().getDimensionPixelSize(R.dimen.popup_padding_top_bottom));
                        }
                        holder.counter.setText("" + data.getCounter());
                    } else {
                        holder.itemView.setOnClickListener(itemViewClickListener);
                    }
                    holder.name.setText(data.getName());
                    holder.info.setText(data.getInfo());
                    break;
                case LIST_SECTION:
                    // Section rows show their key in the counter view, such as the letter, "1" or
                    // "#" that addItemToMap inserts.
                    holder.counter.setText(data.getName());
                    break;
                case LIST_AD_SMALL:
                    // The ad object is optional; without one, nothing is bound into this row.
                    if(data.getAvocarrotSingleton() != null) {
                        // The small ad passes null in the third view slot, where the big ad and
                        // the grid ad pass holder.image; here holder.image goes in the last slot
                        // instead.
                        data.getAvocarrotSingleton().assignCustomModel((ViewGroup) holder.itemView, holder.name, null, holder.button, holder.info, holder.image);
                    }
                    break;
                case LIST_AD_BIG:
                    // The image container is as tall as the screen width minus two outer margins:
                    // with PX_WIDTH 1080 and a 16 px margin it is 1048 px. A new params object is
                    // built on every bind.
                    LinearLayout.LayoutParams listAdBigImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (Config.PX_WIDTH - context.getResources().getDimensionPixelSize(R.dimen.content_list_ad_big_external_margin) * 2));
                    listAdBigImageParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.content_list_ad_big_external_margin);
                    listAdBigImageParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.default_margin_tiny);
                    listAdBigImageParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.default_margin_tiny);
                    holder.itemView.findViewById(R.id.list_ad_big_image_container).setLayoutParams(listAdBigImageParams);
                    if(data.getAvocarrotSingleton() != null) {
                        data.getAvocarrotSingleton().assignCustomModel((ViewGroup) holder.itemView, holder.name, holder.image, holder.button, holder.info, holder.icon);
                    }
                    break;
                case GRID_ALBUM:
                    // All grid cells share gridParams, so a span-count change reaches each cell
                    // when it is next bound.
                    holder.itemView.setLayoutParams(gridParams);
                    // Clearing the old artwork first keeps a recycled cell from showing the
                    // previous album while Glide loads the new image.
                    if(holder.image.getDrawable() != null) {
                        holder.image.setImageDrawable(null);
                    }
                    holder.itemView.setOnClickListener(itemViewClickListener);
                    holder.itemView.setOnLongClickListener(itemViewLongClickListener);
                    ((ImageView) holder.itemView.findViewById(R.id.album_check)).setColorFilter(whiteColorFilter);
                    ((PlayTriangle) holder.itemView.findViewById(R.id.album_play)).setColor(white);
                    // Selection dims the artwork to alpha 64 out of 255 and shows the check in
                    // place of the play triangle; both of those views are tinted white on every
                    // bind.
                    if(abstractDataProvider.getItem(position).isSelected()) {
                        holder.itemView.findViewById(R.id.album_back).setBackgroundColor(volluto);
                        holder.itemView.findViewById(R.id.album_play).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.album_check).setVisibility(View.VISIBLE);
                        holder.image.setImageAlpha(64);
                    } else {
                        holder.itemView.findViewById(R.id.album_back).setBackgroundColor(clouds);
                        holder.itemView.findViewById(R.id.album_check).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.album_play).setVisibility(View.VISIBLE);
                        holder.image.setImageAlpha(255);
                    }
                    holder.name.setText(data.getName());
                    holder.info.setText(data.getInfo());
                    holder.counter.setText("" + data.getCounter());
                    // Glide fetches data.getImage() and sets it on the cell's image view when it
                    // is ready.
                    Glide.with(context).load(data.getImage()).into(holder.image);
                    break;
                case GRID_AD:
                    // Grid ads take the same size and margins as album cells.
                    holder.itemView.setLayoutParams(gridParams);
                    if(data.getAvocarrotSingleton() != null) {
                        data.getAvocarrotSingleton().assignCustomModel((ViewGroup) holder.itemView, holder.name, holder.image, holder.button, holder.info, holder.icon);
                    }
                    break;
                default:
                    // A row type without a branch here lands in this throw and is only logged, so
                    // the holder keeps whatever it showed when it was last bound.
                    throw new IllegalStateException("Unexpected viewType (= " + holder.getItemViewType() + ")");
            }
        } catch(IllegalStateException e) {
            Debug.log("IllegalStateException : Unexpected viewType.");
        }
    }

    /**
     * Returns Integer.MIN_VALUE, then one more each call: negative, so never a database id that
     * shares the list. It is synchronized so two callers never get the same value.
     */
    public synchronized int generateRandomId() {
        return incrementalIdValue++;
    }

    /**
     * Call once per item, in the order the items are added. The first item of each bucket inserts
     * a LIST_SECTION row into the provider, and then an entry is recorded for the item. The name
     * must be non-null and non-empty, because its first character is read.
     */
    public void addItemToMap(AbstractDataProvider.Data item) {
        // Upper-casing before taking the first character puts "abba" and "Abba" into the same
        // section.
        String letter = item.getName().toUpperCase().substring(0, 1);
        char lc = letter.charAt(0);
        // Char codes 65 to 90 are 'A' to 'Z'. Letters outside that range, such as accented ones,
        // fall through to the "#" bucket.
        if(lc >= 65 && lc <= 90) {
            // mapData gets an entry for every item, not just for sections, so once a bucket's
            // first item is recorded this check finds it and no second section row is inserted.
            if(!mapDataContains(letter)) {
                // The section row's id comes from generateRandomId, so its stable id stays apart
                // from item ids.
                abstractDataProvider.insertItem(new Data(generateRandomId(), letter, null, null, -1, AbstractDataProvider.Type.LIST_SECTION, false));
            }
            // Records the provider's count after any section insert; for the first item in a
            // bucket, that count includes the new section row.
            mapData.add(new FastScrollObject(abstractDataProvider.getCount(), letter));
        } else if(lc >= 48 && lc <= 57) {
            if(!mapDataContains("1")) {
                abstractDataProvider.insertItem(new Data(generateRandomId(), "1", null, null, -1, AbstractDataProvider.Type.LIST_SECTION, false));
            }
            mapData.add(new FastScrollObject(abstractDataProvider.getCount(), "1"));
        } else {
            if(!mapDataContains("#")) {
                abstractDataProvider.insertItem(new Data(generateRandomId(), "#", null, null, -1, AbstractDataProvider.Type.LIST_SECTION, false));
            }
            mapData.add(new FastScrollObject(abstractDataProvider.getCount(), "#"));
        }
    }

    /**
     * Returns the adapter's own list, so callers see later additions, and any change they make
     * alters the adapter's state.
     */
    public ArrayList<FastScrollObject> getMapData() {
        return mapData;
    }

    /**
     * A linear scan over every entry. Since addItemToMap runs it once per item, building a map of
     * n items costs on the order of n² comparisons. A null list or letter gives false.
     */
    private boolean mapDataContains(String letter) {
        if(mapData != null && letter != null) {
            for(int i = 0; i < mapData.size(); i++) {
                if(mapData.get(i).getValue().equals(letter)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * position must be the header's adapter position. notifyItemChanged rebinds that row, which is
     * where the new headerParams are applied. In carousel mode the height is stored, but the
     * spacer stays full height.
     */
    public void setNewHeaderHeight(int headerHeight, int position) {
        this.headerHeight = headerHeight;
        headerParams = new ViewGroup.MarginLayoutParams(albumCarouselMode ? (int) gridItemMargin * 2 : ViewGroup.LayoutParams.MATCH_PARENT, albumCarouselMode ? ViewGroup.LayoutParams.MATCH_PARENT : this.headerHeight);
        notifyItemChanged(position);
    }

    /**
     * Works like setNewHeaderHeight, but for the footer row and footerParams.
     */
    public void setNewFooterHeight(int footerHeight, int position) {
        this.footerHeight = footerHeight;
        footerParams = new ViewGroup.MarginLayoutParams(albumCarouselMode ? (int) gridItemMargin * 2 : ViewGroup.LayoutParams.MATCH_PARENT, albumCarouselMode ? ViewGroup.LayoutParams.MATCH_PARENT : this.footerHeight);
        notifyItemChanged(position);
    }

    /**
     * Filled by buildTagItems; null until that method is first called with a provider.
     */
    private ArrayList<TagItem> tagItems;

    /**
     * Makes six passes over the provider, one for each tag kind in the order artist, album, genre,
     * composer, folder and year, so each song is fetched from Config.database six times. Only
     * LIST_SONG rows contribute, and songs that are not found are skipped. A null provider leaves
     * the previous tags in place.
     */
    public void buildTagItems(DataProvider dataProvider) {
        if(dataProvider != null) {
            // A fresh list on each call, so tags built from an earlier provider are dropped.
            tagItems = new ArrayList<>();
            for(int i = 0; i < dataProvider.getCount(); i++) {
                if(dataProvider.getItem(i).getType() == AbstractDataProvider.Type.LIST_SONG) {
                    Song s = Config.database.getSongById(dataProvider.getItem(i).getId());
                    if(s != null) {
                        Artist artist = Config.database.getArtistById(s.getArtist());
                        // containsTag drops repeats and also the entry matching objectBundle's
                        // filter id and content type, so ten songs by one artist yield a single
                        // artist tag.
                        if(artist != null && !containsTag(tagItems, artist.getId(), ObjectBundle.ContentType.ARTISTS)) {
                            tagItems.add(new TagItem(artist.getId(), ObjectBundle.ContentType.ARTISTS, artist.getName()));
                        }
                    }
                }
            }
            // The passes differ only in the lookup and the tag type. Each pass depends on the song
            // lookup, so a song missing from the database adds no tag of any kind.
            for(int i = 0; i < dataProvider.getCount(); i++) {
                if(dataProvider.getItem(i).getType() == AbstractDataProvider.Type.LIST_SONG) {
                    Song s = Config.database.getSongById(dataProvider.getItem(i).getId());
                    if(s != null) {
                        Album album = Config.database.getAlbumById(s.getAlbum());
                        if(album != null && !containsTag(tagItems, album.getId(), ObjectBundle.ContentType.ALBUMS)) {
                            tagItems.add(new TagItem(album.getId(), ObjectBundle.ContentType.ALBUMS, album.getName()));
                        }
                    }
                }
            }
            for(int i = 0; i < dataProvider.getCount(); i++) {
                if(dataProvider.getItem(i).getType() == AbstractDataProvider.Type.LIST_SONG) {
                    Song s = Config.database.getSongById(dataProvider.getItem(i).getId());
                    if(s != null) {
                        Genre genre = Config.database.getGenreById(s.getGenre());
                        if(genre != null && !containsTag(tagItems, genre.getId(), ObjectBundle.ContentType.GENRES)) {
                            tagItems.add(new TagItem(genre.getId(), ObjectBundle.ContentType.GENRES, genre.getName()));
                        }
                    }
                }
            }
            for(int i = 0; i < dataProvider.getCount(); i++) {
                if(dataProvider.getItem(i).getType() == AbstractDataProvider.Type.LIST_SONG) {
                    Song s = Config.database.getSongById(dataProvider.getItem(i).getId());
                    if(s != null) {
                        Composer composer = Config.database.getComposerById(s.getComposer());
                        if(composer != null && !containsTag(tagItems, composer.getId(), ObjectBundle.ContentType.COMPOSERS)) {
                            tagItems.add(new TagItem(composer.getId(), ObjectBundle.ContentType.COMPOSERS, composer.getName()));
                        }
                    }
                }
            }
            for(int i = 0; i < dataProvider.getCount(); i++) {
                if(dataProvider.getItem(i).getType() == AbstractDataProvider.Type.LIST_SONG) {
                    Song s = Config.database.getSongById(dataProvider.getItem(i).getId());
                    if(s != null) {
                        Folder folder = Config.database.getFolderById(s.getFolder());
                        if(folder != null && !containsTag(tagItems, folder.getId(), ObjectBundle.ContentType.FOLDERS)) {
                            tagItems.add(new TagItem(folder.getId(), ObjectBundle.ContentType.FOLDERS, folder.getName()));
                        }
                    }
                }
            }
            for(int i = 0; i < dataProvider.getCount(); i++) {
                if(dataProvider.getItem(i).getType() == AbstractDataProvider.Type.LIST_SONG) {
                    Song s = Config.database.getSongById(dataProvider.getItem(i).getId());
                    if(s != null) {
                        Year year = Config.database.getYearById(s.getYear());
                        if(year != null && !containsTag(tagItems, year.getId(), ObjectBundle.ContentType.YEARS)) {
                            tagItems.add(new TagItem(year.getId(), ObjectBundle.ContentType.YEARS, year.getName()));
                        }
                    }
                }
            }
            // Shuffles ten times in a row; the pass order above decides only the order before
            // shuffling, not the final order.
            for(int i = 0; i < 10; i++) {
                Collections.shuffle(tagItems);
            }
        }
    }

    /**
     * objectBundle must be non-null here. A tag counts as present if its id equals
     * objectBundle.getFilterId() and its type equals objectBundle.getContentType(), or if the list
     * already holds the same id and type. Ids are always compared together with the type, so
     * artist 3 and album 3 are both kept.
     */
    private boolean containsTag(ArrayList<TagItem> tagItems, int id, ObjectBundle.ContentType contentType) {
        if(id == objectBundle.getFilterId() && contentType == objectBundle.getContentType()) {
            return true;
        }
        for(TagItem t : tagItems) {
            if(t.getId() == id && t.getContentType() == contentType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by all rows. It forwards only the clicked view, so the listener has to work out the
     * row from that view, unlike the popup listeners, which pass the data.
     */
    private View.OnClickListener itemViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(dataEventListener != null) {
                dataEventListener.onItemViewClicked(v);
            }
        }
    };

    private View.OnLongClickListener itemViewLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(dataEventListener != null) {
                dataEventListener.onItemViewLongClicked(v);
            }
            // Returning true consumes the long press, so the plain click listener does not also
            // fire for it.
            return true;
        }
    };

    /**
     * Looks up all eight views once per inflated view. Each field is null when that layout lacks
     * the id, so binding code may only touch the fields that its row type's layout provides.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView info;
        public ImageView image;
        public TextView counter;
        public ImageView popup;
        public TextView button;
        public TextView trackNumber;
        public ImageView icon;

        public ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            info = (TextView) v.findViewById(R.id.info);
            image = (ImageView) v.findViewById(R.id.image);
            counter = (TextView) v.findViewById(R.id.counter);
            popup = (ImageView) v.findViewById(R.id.popup);
            button = (TextView) v.findViewById(R.id.button);
            trackNumber = (TextView) v.findViewById(R.id.track_number);
            icon = (ImageView) v.findViewById(R.id.icon);
        }
    }
}
