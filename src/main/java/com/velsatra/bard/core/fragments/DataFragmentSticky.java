/*
 * Shows one artist, album, genre, composer, folder or year, chosen by the filter in objectBundle,
 * as a scrolling song list under a tall header. The header sits in a separately placed placeholder
 * view. For non-album filters it holds a carousel of albums; for an album it holds large cover
 * art. The list is filled by a DataLoader started only once the entrance animation ends. Its
 * progress callbacks insert rows and queue ad requests, and onScrolled both moves the header and
 * submits queued requests as their positions come into view. EventBus events clear selection,
 * extend it to all rows, or reload the list after a database update.
 */
package com.velsatra.bard.core.fragments;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.DatabaseUpdateEventDone;
import com.velsatra.bard.core.events.PlayedImmediatelyEvent;
import com.velsatra.bard.core.events.SelectAllEvent;
import com.velsatra.bard.core.events.SelectionStateEvent;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider;
import com.velsatra.bard.core.fragments.contents.Data;
import com.velsatra.bard.core.fragments.contents.DataAdapter;
import com.velsatra.bard.core.fragments.contents.DataEventListener;
import com.velsatra.bard.core.fragments.contents.DataLoader;
import com.velsatra.bard.core.fragments.contents.DataProvider;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.core.fragments.popup.PopupManager;
import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.database.rawdata.Artist;
import com.velsatra.bard.database.rawdata.Composer;
import com.velsatra.bard.database.rawdata.Folder;
import com.velsatra.bard.database.rawdata.Genre;
import com.velsatra.bard.database.rawdata.Year;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.ui.BernoulliView;
import com.velsatra.bard.ui.NoContentManager;
import com.velsatra.bard.ui.SuperRecyclerView;
import com.velsatra.bard.util.AvocarrotFactory;
import com.velsatra.bard.util.AvocarrotRequest;
import com.velsatra.bard.util.AvocarrotSingleton;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.MediaUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * One instance serves as the adapter's item listener, the list's motion listener, the loader's
 * callbacks and the ad response target, so every callback reads and writes the same provider,
 * adapter and queue fields.
 */
public class DataFragmentSticky extends BardFragment implements DataEventListener, SuperRecyclerView.MotionListener,
        DataLoader.DataLoaderCallbacks, AvocarrotFactory.Response {

    /**
     * Must be set before onViewCreated runs, since that method reads its filter type and id
     * without a null check; getInstance sets it.
     */
    private ObjectBundle objectBundle;

    private Bard bard;
    private View root;

    /**
     * Both cursors are used only inside onViewCreated to count albums and songs, and are closed
     * there.
     */
    private Cursor albumCursor;
    private Cursor songsCursor;

    private DataProvider dataProvider;
    private DataLoader dataLoader;
    private DataAdapter dataAdapter;
    private LinearLayoutManager linearLayoutManager;

    private PorterDuffColorFilter iconsColorFilter;
    private FrameLayout contentLayer;

    /**
     * Together with lastTimeClicked this tracks the last tapped song for double-tap detection; -1
     * means no tap is pending.
     */
    private int lastIdClicked = -1;
    private long lastTimeClicked = -1;

    private FrameLayout stickyHolder;
    private FrameLayout placeHolder;
    private FrameLayout albumHolder;
    private FrameLayout imageHolder;
    private LinearLayout buttonsHolder;
    private ImageView back;
    private AutoResizeTextView title;
    private TextView type;
    private ImageView more;
    private ImageView albumArt;
    private View albumMask;
    private TextView contents;
    private FrameLayout emptyView;
    private FrameLayout loadingView;
    private SuperRecyclerView superRecyclerView;
    private BernoulliView bernoulliView;

    /**
     * Running total of vertical scroll deltas, clamped at 0, used to move the header; it is not
     * read back from the layout manager.
     */
    private int scrollPosition;
    private int scrollState;
    private int spanCount;
    /**
     * Set to 0 in both branches, so the whole placeholder can scroll off; a larger value would
     * leave that many pixels pinned at the top.
     */
    private int stickyHolderHeight;
    private int headerHeight;
    /**
     * Total header height; it is also passed to the adapter as the header row height so the first
     * list row starts below the overlaid placeholder.
     */
    private int placeHolderHeight;
    private int albumCarouselHeight;
    private int buttonsHeight;
    private int albumArtHeight;
    private AlbumCarousel albumCarousel;
    private AddedToQueue addedToQueue;

    /**
     * Last visible adapter position, compared against the position of the oldest queued ad
     * request.
     */
    private int position;
    /**
     * FIFO of pending ad requests; they are appended while rows load, so their positions ascend
     * and only the head needs checking.
     */
    private ArrayList<AvocarrotRequest> localRequests;

    public DataFragmentSticky() {
        // Each instance's fragment id is the simple class name, "DataFragmentSticky".
        setFragmentId(getClass().getSimpleName());
    }

    /**
     * Preferred entry point, because it sets the object bundle that onViewCreated relies on.
     */
    public static DataFragmentSticky getInstance(ObjectBundle objectBundle) {
        DataFragmentSticky dataFragmentSticky = new DataFragmentSticky();
        dataFragmentSticky.setObjectBundle(objectBundle);
        return dataFragmentSticky;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a Bard, since it is cast without a check and later used for
        // selection, popups and playback.
        bard = (Bard) getActivity();
        root = inflater.inflate(R.layout.data_fragment_sticky, null);

        spanCount = Config.SPAN_COUNT_ALBUM_CAROUSEL;

        contentLayer = (FrameLayout) root.findViewById(R.id.content_layer);
        stickyHolder = (FrameLayout) root.findViewById(R.id.sticky_holder);
        placeHolder = (FrameLayout) root.findViewById(R.id.place_holder);
        albumHolder = (FrameLayout) root.findViewById(R.id.album_holder);
        imageHolder = (FrameLayout) root.findViewById(R.id.image_holder);
        buttonsHolder = (LinearLayout) root.findViewById(R.id.buttons_holder);

        back = (ImageView) root.findViewById(R.id.back);
        more = (ImageView) root.findViewById(R.id.more);
        albumArt = (ImageView) root.findViewById(R.id.album_art);
        albumMask = root.findViewById(R.id.album_mask);
        title = (AutoResizeTextView) root.findViewById(R.id.title);
        type = (TextView) root.findViewById(R.id.type);

        contents = (TextView) root.findViewById(R.id.contents);
        emptyView = (FrameLayout) root.findViewById(R.id.empty_view);
        // The empty view gets its no-content child once here; onVisibilityChanged only toggles it.
        emptyView.addView(NoContentManager.buildNoContentViewForDataFragment(bard, emptyView));
        loadingView = (FrameLayout) root.findViewById(R.id.loading_view);
        superRecyclerView = (SuperRecyclerView) root.findViewById(R.id.super_recycler_view);
        bernoulliView = (BernoulliView) root.findViewById(R.id.bernoulli_view);

        localRequests = new ArrayList<AvocarrotRequest>();
        position = 0;

        // The guard matters because greenrobot EventBus throws when an already registered
        // subscriber registers again.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addedToQueue = AddedToQueue.getInstance();
        // The added-to-queue child fragment is attached once per view creation into its own
        // holder.
        getChildFragmentManager().beginTransaction().add(R.id.added_to_queue_holder, addedToQueue, AddedToQueue.class.getSimpleName()).commit();

        // Every filter other than ALBUMS gets an album carousel in the header; a single album
        // instead gets its cover art.
        if(objectBundle.getFilterType() != ObjectBundle.FilterType.ALBUMS) {
            float gap = bard.getResources().getDimensionPixelSize(R.dimen.default_margin_tiny);
            float size = Config.PX_WIDTH;
            // Tile width is the screen width less two gaps per column and four outer gaps, split
            // across columns, plus a caption line; six gaps are added around it. With a width of
            // 1080, gap 4, three columns and a caption of 48, that gives (1080 − 24 − 16) / 3 + 48
            // ≈ 394.7, plus 24, so 418.
            size -= 2 * gap * spanCount;
            size -= 4 * gap;
            size /= spanCount;
            size += bard.getResources().getDimensionPixelSize(R.dimen.explore_song_preview_text_height);
            albumCarouselHeight = (int) (size + 6 * gap);
            buttonsHeight = getResources().getDimensionPixelSize(R.dimen.default_height);
            stickyHolderHeight = 0;

            // Header height is the carousel plus the buttons row, plus one more default_height row
            // and the contents strip.
            placeHolderHeight = albumCarouselHeight + buttonsHeight;
            placeHolderHeight += getResources().getDimensionPixelSize(R.dimen.default_height) + getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, placeHolderHeight);
            layoutParams.gravity = Gravity.TOP;
            placeHolder.setLayoutParams(layoutParams);

            // There is no cover image in carousel mode, so the image holder is removed from
            // layout.
            imageHolder.setVisibility(View.GONE);

            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, albumCarouselHeight);
            // The carousel is pinned to the bottom of the placeholder, directly under the rows
            // above it.
            layoutParams.gravity = Gravity.BOTTOM;
            albumHolder.setLayoutParams(layoutParams);

            // The carousel gets the same filter with ALBUMS content, and this fragment as its
            // second argument.
            albumCarousel = AlbumCarousel.getInstance(new ObjectBundle(ObjectBundle.ContentType.ALBUMS, objectBundle.getFilterType(), ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.NONE, ObjectBundle.ScrollBarType.NONE, objectBundle.getFilterId()), this);
            getChildFragmentManager().beginTransaction().add(R.id.album_holder, albumCarousel, AlbumCarousel.class.getSimpleName()).commit();

            albumCursor = ObjectBundle.makeRawQuery(new ObjectBundle(ObjectBundle.ContentType.ALBUMS, objectBundle.getFilterType(), ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.NONE, ObjectBundle.ScrollBarType.NONE, objectBundle.getFilterId()));
            songsCursor = ObjectBundle.makeRawQuery(new ObjectBundle(ObjectBundle.ContentType.SONGS, objectBundle.getFilterType(), ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.NONE, ObjectBundle.ScrollBarType.NONE, objectBundle.getFilterId()));

            int numberOfAlbums = 0;
            int numberOfSongs = 0;

            if(albumCursor != null) numberOfAlbums = albumCursor.getCount();
            if(songsCursor != null) numberOfSongs = songsCursor.getCount();
            // The cursors serve only these counts.
            if(albumCursor != null) albumCursor.close();
            if(songsCursor != null) songsCursor.close();

            // Any count other than 1, including 0, takes the plural string. For 1 album and 12
            // songs the text is "1 " plus the singular album string, a middle dot, then "12 " plus
            // the plural song string.
            String albums = numberOfAlbums + " " + ((numberOfAlbums != 1) ? getResources().getString(R.string.album_plural) : getResources().getString(R.string.album_singular));
            String songs = numberOfSongs + " " + ((numberOfSongs != 1) ? getResources().getString(R.string.song_plural) : getResources().getString(R.string.song_singular));
            String contentString = albums + Config.MIDDLE_DOT + songs;

            contents.setText(contentString);
            // Only carousel mode colours the contents strip.
            contents.setBackgroundColor(getResources().getColor(R.color.volluto));
        } else {
            // The art is roughly square: screen width minus the side allowance.
            albumArtHeight = (int) (Config.PX_WIDTH - getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_album_side_to_remove));
            buttonsHeight = getResources().getDimensionPixelSize(R.dimen.default_height);
            stickyHolderHeight = 0;

            // Same header sum as the carousel branch, with the art height in place of the
            // carousel.
            placeHolderHeight = albumArtHeight + buttonsHeight;
            placeHolderHeight += getResources().getDimensionPixelSize(R.dimen.default_height) + getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, placeHolderHeight);
            layoutParams.gravity = Gravity.TOP;
            placeHolder.setLayoutParams(layoutParams);

            albumHolder.setVisibility(View.GONE);

            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, albumArtHeight);
            // The top margin leaves room for the default_height row that sits above the art.
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.default_height);
            layoutParams.gravity = Gravity.TOP;
            imageHolder.setLayoutParams(layoutParams);

            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonsHeight);
            layoutParams.gravity = Gravity.BOTTOM;
            buttonsHolder.setLayoutParams(layoutParams);

            // The contents strip sits just above the buttons row because of its default_height
            // bottom margin.
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height));
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.default_height);
            layoutParams.gravity = Gravity.BOTTOM;
            contents.setLayoutParams(layoutParams);

            // The art is inset by the strip height on the left, top and right, and shortened by
            // the same amount, so it stays bottom-aligned inside the image holder.
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, albumArtHeight - getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height));
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height);
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height);
            layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height);
            albumArt.setLayoutParams(layoutParams);

            // The mask copies the art's geometry exactly so it overlays the cover pixel for pixel.
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, albumArtHeight - getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height));
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height);
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height);
            layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height);
            albumMask.setLayoutParams(layoutParams);

            // Only songs are counted for an album, so the text has no album part.
            songsCursor = ObjectBundle.makeRawQuery(new ObjectBundle(ObjectBundle.ContentType.SONGS, objectBundle.getFilterType(), ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.NONE, ObjectBundle.ScrollBarType.NONE, objectBundle.getFilterId()));

            int numberOfSongs = 0;

            if(songsCursor != null) numberOfSongs = songsCursor.getCount();
            if(songsCursor != null) songsCursor.close();

            String contentString = numberOfSongs + " " + ((numberOfSongs != 1) ? getResources().getString(R.string.song_plural) : getResources().getString(R.string.song_singular));
            contents.setText(contentString);
        }

        // The back and more icons share one white SRC_IN filter, which recolours their opaque
        // pixels and keeps their alpha.
        iconsColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        back.setColorFilter(iconsColorFilter);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bard.onBackPressed();
            }
        });

        more.setColorFilter(iconsColorFilter);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is titled with whatever text the title view holds when it is tapped.
                PopupManager.createPopup(bard, title.getText().toString(), objectBundle);
            }
        });

        ImageView playAll = (ImageView) root.findViewById(R.id.play_all_image);
        playAll.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.asbestos), PorterDuff.Mode.SRC_IN));

        root.findViewById(R.id.play_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays every song id that matches the current filter record.
                MediaUtils.playSongGroup(bard, MediaUtils.getIdsByRecord(objectBundle.getFilterId(), objectBundle.getFilterType()));
            }
        });

        // Each case looks up the record by filter id. The title changes only when the record and
        // its name exist; otherwise the layout's default text stays. The switch has no default
        // branch, so other filter types set neither the title nor the type label.
        switch (objectBundle.getFilterType()) {
            case ARTISTS:
                Artist artist = Config.database.getArtistById(objectBundle.getFilterId());

                if(artist != null && artist.getName() != null) {
                    title.setText(artist.getName());
                }

                type.setText(getResources().getString(R.string.artist_singular));
                break;
            case ALBUMS:
                Album album = Config.database.getAlbumById(objectBundle.getFilterId());

                if(album != null && album.getName() != null) {
                    title.setText(album.getName());
                }

                if(album != null && album.getAlbumArtPath() != null) {
                    // Only albums load artwork, and only when an art path is present.
                    Glide.with(getContext()).load(album.getAlbumArtPath()).into(albumArt);
                }

                type.setText(getResources().getString(R.string.album_singular));
                break;
            case GENRES:
                Genre genre = Config.database.getGenreById(objectBundle.getFilterId());

                if(genre != null && genre.getName() != null) {
                    title.setText(genre.getName());
                }

                type.setText(getResources().getString(R.string.genre_singular));
                break;
            case COMPOSERS:
                Composer composer = Config.database.getComposerById(objectBundle.getFilterId());

                if(composer != null && composer.getName() != null) {
                    title.setText(composer.getName());
                }

                type.setText(getResources().getString(R.string.composer_singular));
                break;
            case FOLDERS:
                Folder folder = Config.database.getFolderById(objectBundle.getFilterId());

                if(folder != null && folder.getName() != null) {
                    title.setText(folder.getName());
                }

                type.setText(getResources().getString(R.string.folder_singular));
                break;
            case YEARS:
                Year year = Config.database.getYearById(objectBundle.getFilterId());

                if(year != null && year.getName() != null) {
                    title.setText(year.getName());
                }

                type.setText(getResources().getString(R.string.year_singular));
                break;
        }

        //Motion view
        bernoulliView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The loading animation view is drawn on a hardware layer, with its background and runner
        // colours set here.
        bernoulliView.setBackgroundPaintColor(getResources().getColor(R.color.clouds));
        bernoulliView.setRunnerPaintColor(getResources().getColor(R.color.volluto));
        bernoulliView.setAntialiasEnabled(true);

        // Sticky behaviour follows the bundle's header type.
        superRecyclerView.setSticky(objectBundle.getHeaderType() == ObjectBundle.HeaderType.STICKY);
        scrollPosition = 0;
        scrollState = RecyclerView.SCROLL_STATE_IDLE;
        superRecyclerView.setHasFixedSize(false);
        superRecyclerView.setLongClickable(true);
        superRecyclerView.setMotionListener(this);

        // Starts in the loading state. onVisibilityChanged also hides the placeholder and album
        // holder along with the list.
        onVisibilityChanged(View.GONE, View.VISIBLE, View.GONE);

        dataProvider = new DataProvider();

        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        superRecyclerView.setLayoutManager(linearLayoutManager);

        // The adapter's header row uses the placeholder height, so list content starts exactly
        // under the header drawn above it.
        headerHeight = placeHolderHeight;

        dataAdapter = new DataAdapter(bard, dataProvider, this, objectBundle, headerHeight, 0, spanCount, false, true, false, false);

        superRecyclerView.setAdapter(dataAdapter);

        // The content layer starts shifted up by the buttons margin and springs back to 0 over 250
        // ms with an overshoot of 2. Loading waits for the end of this animation.
        contentLayer.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_buttons_top_margin));

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(contentLayer, "translationY", contentLayer.getTranslationY(), 0);
        objectAnimator.setDuration(250);
        objectAnimator.setInterpolator(new OvershootInterpolator(2));
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Leaving the screen within the animation has already torn the list down.
                if(superRecyclerView != null) loadData();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
    }

    @Override
    public void onDestroyView() {
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if(dataProvider != null) {
            for (int i = 0; i < dataProvider.getCount(); i++) {
                if(dataProvider.getItem(i).getAvocarrotSingleton() != null) {
                    dataProvider.getItem(i).getAvocarrotSingleton().destroyBanner();
                }
            }
        }

        if(superRecyclerView != null) {
            superRecyclerView.setItemAnimator(null);
            superRecyclerView.setAdapter(null);
            superRecyclerView = null;
        }

        if(dataLoader != null && dataLoader.getStatus() == AsyncTask.Status.RUNNING) {
            dataLoader.cancel(true);
        } else {
            if(dataProvider != null) {
                dataProvider.cleanAll();
            }

            if(dataAdapter != null) {
                dataAdapter.notifyDataSetChanged();
            }

            dataProvider = null;
            dataAdapter = null;
            dataLoader = null;
        }

        super.onDestroyView();
    }

    //Data loaded
    @Override
    public void onPreExecute() {
        // Each load starts from an empty provider. A HEADER row is inserted first, so every loaded
        // item and every queued ad position counts from index 1.
        bernoulliView.postStart();
        superRecyclerView.setFinishedLoadingData(false);
        dataProvider.cleanAll();
        dataAdapter.notifyDataSetChanged();
        dataProvider.insertItem(new Data(dataAdapter.generateRandomId(), null, null, null, -1, AbstractDataProvider.Type.HEADER, false));
    }

    @Override
    public void onPostExecute(Boolean result) {
        superRecyclerView.setFinishedLoadingData(true);
        if(dataProvider != null && dataAdapter != null) {
            if(!result) dataProvider.cleanAll();
            dataAdapter.notifyDataSetChanged();

            position = 0;
            loadIncomingAds();
        }
    }

    @Override
    public void onProgressUpdate(AbstractDataProvider.Data... values) {
        // A null first value is ignored, and only the first value of each update is used.
        if(values[0] == null) return;

        if(objectBundle.getFilterType() == ObjectBundle.FilterType.ALBUMS) {
            // Albums queue a request before the insert when the count leaves remainder 1. With a
            // frequency of 5, the header alone gives count 1, so the first request sits at 1,
            // right under the header, then at 6 and 11. Other filters queue after the insert at
            // multiples: 5, 10 and so on.
            if(dataProvider.getCount() % AvocarrotFactory.LOAD_FREQUENCY == 1) localRequests.add(new AvocarrotRequest(dataProvider.getCount(), this, -1));

            dataProvider.insertItem(values[0]);
            dataAdapter.notifyDataSetChanged();
        } else {
            dataProvider.insertItem(values[0]);
            dataAdapter.notifyDataSetChanged();

            if(dataProvider.getCount() % AvocarrotFactory.LOAD_FREQUENCY == 0) localRequests.add(new AvocarrotRequest(dataProvider.getCount(), this, -1));
        }
    }

    @Override
    public void onCancelled() {
        onCancelled(true);
    }

    @Override
    public void onCancelled(Boolean finishedOrCancelled) {
        // A load that loadData replaced leaves the provider to the new one.
        if(dataLoader != null && !dataLoader.isCancelled()) return;
        dataProvider.cleanAll();
        dataAdapter.notifyDataSetChanged();
    }

    //Data actions
    private void onItemViewClicked(int position, AbstractDataProvider.Data data) {
        if(bard.getSelection().isSelectionActive()) {
            dataProvider.getItem(position).setSelected(!dataProvider.getItem(position).isSelected());
            bard.getSelection().onItemSelected(dataProvider.getItem(position));
            dataAdapter.notifyItemChanged(position);
        } else if(data.getType() == AbstractDataProvider.Type.LIST_SONG) {
            if(data.getId() == lastIdClicked && (System.currentTimeMillis() - lastTimeClicked) < Config.DOUBLE_TAP_PLAY_TRESHOLD) {
                EventBus.getDefault().post(new PlayedImmediatelyEvent(data.getId()));
                lastIdClicked = -1;
                lastTimeClicked = -1;
            } else {
                lastIdClicked = data.getId();
                lastTimeClicked = System.currentTimeMillis();
                MediaUtils.playSong(bard, data.getId());
            }
        }
    }

    @Override
    public void onItemViewClicked(View v) {
        // NO_POSITION is returned while the adapter is mid-update; such clicks are ignored.
        int position = superRecyclerView.getChildAdapterPosition(v);
        if (position != RecyclerView.NO_POSITION) {
            final AbstractDataProvider.Data data = dataProvider.getItem(position);
            onItemViewClicked(position, data);
        }
    }

    @Override
    public void onItemViewLongClicked(View v) {
        int position = superRecyclerView.getChildAdapterPosition(v);
        if (position != RecyclerView.NO_POSITION && !bard.getSelection().isSelectionActive()) {
            dataProvider.getItem(position).setSelected(!dataProvider.getItem(position).isSelected());
            bard.getSelection().onItemSelected(dataProvider.getItem(position));
            dataAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onPopupViewClicked(AbstractDataProvider.Data data) {
        if(bard.getSelection().isSelectionActive()) {
            onItemViewClicked(dataProvider.getItemPosition(data), data);
        } else {
            if(data != null) PopupManager.createPopup(bard, data, -1);
        }
    }

    @Override
    public void onDrawCalled() {
        //Do nothing
    }

    //Visual status
    @Override
    public void onVisibilityChanged(int empty, int loading, int recyclerview) {
        emptyView.setVisibility(empty);
        loadingView.setVisibility(loading);
        superRecyclerView.setVisibility(recyclerview);
        placeHolder.setVisibility(recyclerview);
        albumHolder.setVisibility(recyclerview);
    }

    //Scroll handling
    @Override
    public void onScrollStateChanged(int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                scrollState = RecyclerView.SCROLL_STATE_IDLE;
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                scrollState = RecyclerView.SCROLL_STATE_DRAGGING;
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                scrollState = RecyclerView.SCROLL_STATE_SETTLING;
                break;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        scrollPosition += dy;

        if(scrollPosition < 0) {
            scrollPosition = 0;
        }

        if(scrollPosition < placeHolderHeight - stickyHolderHeight) {
            placeHolder.setTranslationY(-scrollPosition);
            imageHolder.setTranslationY(scrollPosition / 2);
            contents.setTranslationY(scrollPosition / 2);
        } else {
            placeHolder.setTranslationY(-(placeHolderHeight - stickyHolderHeight));
            imageHolder.setTranslationY((placeHolderHeight - stickyHolderHeight) / 2);
            contents.setTranslationY((placeHolderHeight - stickyHolderHeight) / 2);
        }

        // The last visible position drives ad submission on every scroll.
        position = linearLayoutManager.findLastVisibleItemPosition();
        loadIncomingAds();
    }

    /**
     * At most one request is sent per call, and only the head of the queue is checked; each scroll
     * event can release the next one.
     */
    private void loadIncomingAds() {
        if(localRequests != null && localRequests.size() != 0) {
            if(position >= localRequests.get(0).getPosition()) {
                AvocarrotRequest avocarrotRequest = localRequests.remove(0);
                bard.getAvocarrotFactory().addRequest(avocarrotRequest);
            }
        }
    }

    @Override
    public void onAdLoaded(AvocarrotSingleton avocarrotSingleton) {
        // An ad that arrives after onDestroyView has no list to go in.
        if(dataProvider == null || dataAdapter == null) return;

        // A LIST_AD_SMALL row keeps its ad object, so onDestroyView can destroy the banner later.
        Data dataAd = new Data(dataAdapter.generateRandomId(), null, null, null, -1, AbstractDataProvider.Type.LIST_AD_SMALL, false);
        dataAd.setAvocarrotSingleton(avocarrotSingleton);

        // The request position was taken from the item count before any ads were inserted. The
        // provider's ad count is added on top so the ad lands among the items it was counted
        // against. The index is taken before the insert counts this ad.
        int adPosition = avocarrotSingleton.getPosition() + dataProvider.getAdsCount();
        // For example, a request made at count 11 with two ads already placed inserts at 13, and
        // notifyItemInserted gets the same index so the adapter stays in step with the provider.
        dataProvider.insertItemAt(adPosition, dataAd);
        dataAdapter.notifyItemInserted(adPosition);
    }

    @Override
    public void onAdError(AvocarrotSingleton avocarrotSingleton) {

    }

    @Override
    public void onAdClicked(AvocarrotSingleton avocarrotSingleton) {

    }

    @Override
    public void onAdImpression(AvocarrotSingleton avocarrotSingleton) {

    }

    @Override
    public void onAdDestroyed(AvocarrotSingleton avocarrotSingleton) {

    }

    @Override
    public void onAdRequested(AvocarrotSingleton avocarrotSingleton) {

    }

    //Data reloading
    public void loadData() {
        // Queued requests and the ad cursor are reset, so requests counted against the old rows
        // are never sent for the new ones.
        localRequests.clear();
        position = 0;
        linearLayoutManager.scrollToPosition(0);

        // The running loader is cancelled before a new one is created; onCancelled then sees a
        // different dataLoader and leaves the provider to it.
        if(dataLoader != null && dataLoader.getStatus() == AsyncTask.Status.RUNNING) {
            dataLoader.cancel(true);
        }

        dataLoader = new DataLoader(getContext(), objectBundle, this);
        dataLoader.execute();
    }

    //Data events
    public void onEvent(SelectionStateEvent event) {
        // When selection ends elsewhere, every row's flag is cleared so the adapter redraws them
        // as unselected.
        if(!event.isSelectionActive() && dataProvider != null) {
            for(int i = 0; i < dataProvider.getCount(); i++) {
                dataProvider.getItem(i).setSelected(false);
            }

            if(dataAdapter != null) {
                dataAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onEvent(SelectAllEvent event) {
        // Select-all only extends an existing selection: it returns unless some list row or
        // carousel item is already selected.
        if(dataProvider == null) return;

        boolean isSomethingSelected = false;

        for(int i = 0; i < dataProvider.getCount(); i++) {
            if(dataProvider.getItem(i).isSelected()) {
                isSomethingSelected = true;
                break;
            }
        }

        // The album carousel only exists when not showing a single album
        if(!isSomethingSelected && (albumCarousel == null || !albumCarousel.hasAtLeastOneItemSelected())) return;

        for(int i = 0; i < dataProvider.getCount(); i++) {
            // Header, footer, section, tag, ad and "more" rows are never selected; every other
            // unselected row is marked and reported to the activity.
            if(!dataProvider.getItem(i).isSelected()
                    && (!(dataProvider.getItem(i).getType() == AbstractDataProvider.Type.HEADER || dataProvider.getItem(i).getType() == AbstractDataProvider.Type.FOOTER
                        || dataProvider.getItem(i).getType() == AbstractDataProvider.Type.LIST_SECTION || dataProvider.getItem(i).getType() == AbstractDataProvider.Type.LIST_TAGS
                        || dataProvider.getItem(i).getType() == AbstractDataProvider.Type.LIST_AD_BIG || dataProvider.getItem(i).getType() == AbstractDataProvider.Type.LIST_AD_SMALL
                        || dataProvider.getItem(i).getType() == AbstractDataProvider.Type.GRID_AD || dataProvider.getItem(i).getType() == AbstractDataProvider.Type.GRID_MORE))
                    ) {
                dataProvider.getItem(i).setSelected(true);
                bard.getSelection().onItemSelected(dataProvider.getItem(i));
            }
        }

        dataAdapter.notifyDataSetChanged();
        if(albumCarousel != null) albumCarousel.selectAll();
    }

    public void onEvent(DatabaseUpdateEventDone event) {
        // Any completed database update reloads the list from the top.
        loadData();
    }

    public void setObjectBundle(ObjectBundle objectBundle) {
        // Called by getInstance before the fragment is attached.
        this.objectBundle = objectBundle;
    }
}
