/*
 * Shows one library or filtered list chosen by the ObjectBundle: a DataLoader fills a DataProvider
 * item by item, a DataAdapter renders it in the SuperRecyclerView, and ad items are spliced in as
 * the user scrolls. The bundle must be set through getInstance or setObjectBundle before
 * onCreateView, which builds the views and registers on EventBus; onViewCreated then creates the
 * provider, adapter and layout manager and usually starts loading. Each load runs onPreExecute,
 * onProgressUpdate once per item, then onPostExecute or onCancelled. EventBus events for database
 * updates, layout and section settings, and selection changes either reload the list or change
 * item selection. Taps handle selection mode, double-tap play and opening filtered fragments.
 */
package com.velsatra.bard.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.AlbumsPerRowEvent;
import com.velsatra.bard.core.events.AlphabeticalSectionsToggledEvent;
import com.velsatra.bard.core.events.DatabaseUpdateEventDone;
import com.velsatra.bard.core.events.ExploreUpdate;
import com.velsatra.bard.core.events.PlayedImmediatelyEvent;
import com.velsatra.bard.core.events.SelectAllEvent;
import com.velsatra.bard.core.events.SelectionStateEvent;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider;
import com.velsatra.bard.core.fragments.contents.Data;
import com.velsatra.bard.core.fragments.contents.DataAdapter;
import com.velsatra.bard.core.fragments.contents.DataEventListener;
import com.velsatra.bard.core.fragments.contents.DataLayoutManager;
import com.velsatra.bard.core.fragments.contents.DataLoader;
import com.velsatra.bard.core.fragments.contents.DataProvider;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.core.fragments.popup.PopupManager;
import com.velsatra.bard.ui.BernoulliView;
import com.velsatra.bard.ui.NoContentManager;
import com.velsatra.bard.ui.SuperRecyclerView;
import com.velsatra.bard.util.AvocarrotFactory;
import com.velsatra.bard.util.AvocarrotRequest;
import com.velsatra.bard.util.AvocarrotSingleton;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.MediaUtils;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class DataFragment extends BardFragment implements DataEventListener, SuperRecyclerView.MotionListener,
                                                            DataLoader.DataLoaderCallbacks, FastScroll.Event,
                                                            AvocarrotFactory.Response {

    /**
     * Chooses the content type, filter, playlist type and filter id; it is read from onCreateView
     * onward, so it must be set before the view is created.
     */
    private ObjectBundle objectBundle;

    private Bard bard;

    private View root;

    private BernoulliView           bernoulliView;
    private SuperRecyclerView       superRecyclerView;
    private FrameLayout     emptyView;
    private FrameLayout    loadingView;
    private FrameLayout    fastScrollContainer;

    /**
     * Provider and adapter are created in onViewCreated and nulled in onDestroyView when no load
     * is running, so event handlers and late ad callbacks test them for null.
     */
    private DataProvider dataProvider;
    private DataAdapter dataAdapter;
    private DataLayoutManager dataLayoutManager;

    private DataLoader dataLoader;

    /**
     * Captured at view creation; while true, unfiltered loads also add each item to the adapter's
     * map, which feeds the fast-scroll bar. A change only takes effect through a reload.
     */
    private boolean alphabeticalSectionsToggled;
    /**
     * Grid column count, taken from Variables at view creation and afterwards from
     * AlbumsPerRowEvent.
     */
    private int spanCount;
    private int headerHeight;
    private int scrollState;

    /**
     * Stays null until a load finishes with map entries, and is set back to null when a load
     * finishes without any.
     */
    private FastScroll fastScroll = null;

    private AddedToQueue addedToQueue;

    /**
     * Last visible adapter position, reset to 0 on each load; loadIncomingAds releases a queued ad
     * request once this reaches the request's position.
     */
    private int position;

    /**
     * Together with lastTimeClicked, remembers the last song tapped for double-tap detection; -1
     * means no pending tap.
     */
    private int     lastIdClicked   = -1;
    private long    lastTimeClicked = -1;

    /**
     * Ad requests queued during loading in increasing position order; loadIncomingAds only ever
     * releases the head.
     */
    private ArrayList<AvocarrotRequest> localRequests;

    /**
     * Uses the runtime class's simple name, so a subclass gets its own fragment id.
     */
    public DataFragment() {
        super();
        setFragmentId(getClass().getSimpleName());
    }

    /**
     * Creates the fragment with its bundle already set, as onCreateView requires.
     */
    public static DataFragment getInstance(ObjectBundle objectBundle) {

        final DataFragment dataFragment = new DataFragment();
        dataFragment.setObjectBundle(objectBundle);

        return dataFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get the Bard instance
        bard = (Bard)getActivity();

        // Define the root layout
        root = inflater.inflate(R.layout.data_fragment, null);

        spanCount = Variables.getAlbumsPerRow();

        // Only unfiltered content gets a fast-scroll container. Its view id is the content type's
        // ordinal, which onPostExecute uses as the target when it places the FastScroll fragment.
        if (objectBundle.getFilterType() == ObjectBundle.FilterType.NONE) {
            // Attach the FastScroll container to the root view
            fastScrollContainer = new FrameLayout(getContext());
            FrameLayout.LayoutParams fastScrollContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            fastScrollContainer.setLayoutParams(fastScrollContainerParams);
            fastScrollContainer.setId(objectBundle.getContentType().ordinal());
            ((FrameLayout)root).addView(fastScrollContainer);
        }

        // Find the empty View
        emptyView = (FrameLayout)root.findViewById(R.id.empty_view);
        emptyView.addView(NoContentManager.buildNoContentViewForDataFragment(bard, emptyView));

        // Find the loading View
        loadingView = (FrameLayout)root.findViewById(R.id.loading_view);

        // Define the RecyclerView
        superRecyclerView = (SuperRecyclerView) root.findViewById(R.id.super_recycler_view);

        // Define the BernoulliView
        bernoulliView = (BernoulliView) root.findViewById(R.id.bernoulli_view);

        // Get the current alphabetical sections setting
        alphabeticalSectionsToggled = Variables.isAlphabeticalSections();

        // Created here because loadData and onProgressUpdate use it, so loadData needs
        // onCreateView to have run.
        localRequests = new ArrayList<>();

        position = 0;

        // EventBus rejects registering the same subscriber twice, so this check lets the view be
        // recreated without failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attach the AddedToQueue fragment when the content is filtered
        if (objectBundle.getFilterType() != ObjectBundle.FilterType.NONE) {
            // Filtered content hosts an AddedToQueue child fragment in the added_to_queue_holder
            // slot.
            addedToQueue = AddedToQueue.getInstance();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.added_to_queue_holder, addedToQueue, AddedToQueue.class.getSimpleName())
                    .commit();
        }

        bernoulliView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        bernoulliView.setBackgroundPaintColor(getResources().getColor(R.color.clouds));
        bernoulliView.setRunnerPaintColor(getResources().getColor(R.color.volluto));
        bernoulliView.setAntialiasEnabled(true);

        scrollState = RecyclerView.SCROLL_STATE_IDLE;

        // Sticky for everything except playlist-filtered bundles, unless the filter id is the
        // forced-load playlist id. The same test decides below whether to load now, and in
        // onPreExecute whether to add a header.
        superRecyclerView.setSticky(objectBundle.getFilterType() != ObjectBundle.FilterType.PLAYLISTS || objectBundle.getFilterId() == Config.PLAYLIST_DATA_FRAGMENT_FORCE_LOADED_ID);
        superRecyclerView.setHasFixedSize(false);
        superRecyclerView.setLongClickable(true);
        superRecyclerView.setMotionListener(this);

        // Only the unfiltered album grid gets side padding.
        if (objectBundle.getContentType() == ObjectBundle.ContentType.ALBUMS && objectBundle.getFilterType() == ObjectBundle.FilterType.NONE) {
            superRecyclerView.setPadding(getResources().getDimensionPixelSize(R.dimen.default_margin_small),
                                         0,
                                         getResources().getDimensionPixelSize(R.dimen.default_margin_small),
                                         0);
        }

        // The arguments are the visibilities of the empty, loading and list views in that order,
        // so only the loading view shows at first.
        onVisibilityChanged(View.GONE, View.VISIBLE, View.GONE);

        // Define and set the adapter
        dataProvider = new DataProvider();
        dataLayoutManager = new DataLayoutManager(getContext(), spanCount, dataProvider);

        superRecyclerView.setLayoutManager(dataLayoutManager);

        // Header height is the library height plus the small margin; the adapter receives it along
        // with the span count.
        headerHeight = getResources().getDimensionPixelSize(R.dimen.library_height) + getResources().getDimensionPixelSize(R.dimen.default_margin_small);

        dataAdapter = new DataAdapter(bard, dataProvider, this, objectBundle, headerHeight, 0, spanCount, false, false, false, false);
        superRecyclerView.setAdapter(dataAdapter);

        // Get data
        if (objectBundle.getFilterType() != ObjectBundle.FilterType.PLAYLISTS || objectBundle.getFilterId() == Config.PLAYLIST_DATA_FRAGMENT_FORCE_LOADED_ID) {
            loadData();
        }
    }

    @Override
    public void onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Each item that carries an ad has its banner destroyed before the items are dropped.
        if (dataProvider != null) {
            for (int iterator = 0; iterator < dataProvider.getCount(); iterator++) {
                if (dataProvider.getItem(iterator).getAvocarrotSingleton() != null) {
                    dataProvider.getItem(iterator).getAvocarrotSingleton().destroyBanner();
                }
            }
        }

        if (superRecyclerView != null) {
            superRecyclerView.setItemAnimator(null);
            superRecyclerView.setAdapter(null);
            superRecyclerView = null;
        }

        // A running load is cancelled and the provider and adapter are left in place, because the
        // cancellation callback clears them. Otherwise they are emptied and released here.
        if (dataLoader != null && dataLoader.getStatus() == AsyncTask.Status.RUNNING) {
            dataLoader.cancel(true);
        }
        else {
            if (dataProvider != null) {
                dataProvider.cleanAll();
            }

            if (dataAdapter != null) {
                dataAdapter.notifyDataSetChanged();
            }

            dataProvider    = null;
            dataAdapter     = null;
            dataLoader      = null;
        }

        super.onDestroyView();
    }

    /**
     * Runs when a load starts. It empties the provider and the section map, redraws, and for
     * loadable bundles puts a HEADER item at index 0. That header shifts every later index by one,
     * which onProgressUpdate accounts for.
     */
    @Override
    public void onPreExecute() {
        bernoulliView.postStart();
        superRecyclerView.setFinishedLoadingData(false);
        dataProvider.cleanAll();
        dataAdapter.getMapData().clear();
        dataAdapter.notifyDataSetChanged();
        if (objectBundle.getFilterType() != ObjectBundle.FilterType.PLAYLISTS || objectBundle.getFilterId() == Config.PLAYLIST_DATA_FRAGMENT_FORCE_LOADED_ID) {
            dataProvider.insertItem(new Data(0, null, null, null, -1, AbstractDataProvider.Type.HEADER, false));
        }
    }

    @Override
    public void onPostExecute(Boolean finished) {
        superRecyclerView.setFinishedLoadingData(true);

        // The view was torn down while loading, so there is nothing left to update.
        if (dataProvider == null || dataAdapter == null) {
            return;
        }

        // Discard the data if loading did not finish
        if (!finished) {
            // A load that reports it did not finish leaves an empty list, header included.
            dataProvider.cleanAll();
        }

        dataAdapter.notifyDataSetChanged();

        // Reset position
        position = 0;

        // Load ads when applicable
        loadIncomingAds();

        if (dataAdapter.getMapData().size() > 0) {
            // onProgressUpdate adds map entries only for unfiltered content, the same case in
            // which onCreateView created the container whose id is the content type ordinal.
            fastScroll = FastScroll.getInstance(dataAdapter.getMapData(), this);
            // Replacing drops the bar an earlier load put in this container.
            bard.getSupportFragmentManager().beginTransaction()
                    .replace(objectBundle.getContentType().ordinal(), fastScroll, FastScroll.class.getSimpleName())
                    .commit();
        }
        else {
            fastScroll = null;
        }
    }

    @Override
    public void onProgressUpdate(AbstractDataProvider.Data... values) {
        // Called for each item the loader publishes; only values[0] is used, and a null one is
        // skipped.
        if (values[0] != null) {
            // Queue an ad request every 20 items
            if (dataProvider.getCount() % AvocarrotFactory.LOAD_FREQUENCY ==
                    ((objectBundle.getFilterType() == ObjectBundle.FilterType.PLAYLISTS && objectBundle.getFilterId() != Config.PLAYLIST_DATA_FRAGMENT_FORCE_LOADED_ID)? 0 : 1)) {
                // The count already includes the header when one was added, so the remainder
                // compared is 1 instead of 0. With LOAD_FREQUENCY F, requests are taken at counts
                // 1, F+1, 2F+1 with a header and at 0, F, 2F without one, so either way before
                // every F-th data item. The request position is the index the next item will take.
                // Filtered lists request ads for the explore menu and unfiltered ones for the
                // library.
                localRequests.add(new AvocarrotRequest(dataProvider.getCount(),
                                                        this,
                                                        (objectBundle.getFilterType() != ObjectBundle.FilterType.NONE)? Menu.EXPLORE : Menu.LIBRARY));
            }

            // The section map is built only for the unfiltered view with alphabetical sections on.
            if (objectBundle.getFilterType() == ObjectBundle.FilterType.NONE && alphabeticalSectionsToggled) {
                dataAdapter.addItemToMap(values[0]);
            }

            dataProvider.insertItem(values[0]);
        }
    }

    @Override
    public void onCancelled() {
        onCancelled(true);
    }

    @Override
    public void onCancelled(Boolean finished) {
        // A cancelled load leaves nothing displayed, unless loadData has already started the next
        // one, which owns the provider now.
        if (dataLoader != null && !dataLoader.isCancelled()) {
            return;
        }
        dataProvider.cleanAll();
        dataAdapter.notifyDataSetChanged();
    }

    /**
     * Shared by row taps and by popup taps in selection mode. In selection mode it flips the
     * item's selected flag, reports it to the activity's selection and redraws that row. Otherwise
     * songs play, playlists open a Playlist fragment, and any other type opens a
     * DataFragmentSticky filtered by that type and id.
     */
    private void onItemViewClicked(int position, AbstractDataProvider.Data item) {
        if (bard.getSelection().isSelectionActive()) {

            dataProvider.getItem(position).setSelected(!dataProvider.getItem(position).isSelected());
            bard.getSelection().onItemSelected(dataProvider.getItem(position));
            dataAdapter.notifyItemChanged(position);
        }
        else {

            if (item.getType() == AbstractDataProvider.Type.LIST_SONG) {
                // A second tap on the same song inside the threshold posts PlayedImmediatelyEvent
                // instead of calling playSong again, then clears the memory so a third tap counts
                // as a first. Example: taps on one song at t and t+300 ms with a threshold above
                // 300 ms; the first plays the song and the second posts the event.
                if (item.getId() == lastIdClicked && ((System.currentTimeMillis() - lastTimeClicked) < Config.DOUBLE_TAP_PLAY_TRESHOLD)) {
                    // Second click on the same song within 500 ms: play it immediately
                    EventBus.getDefault().post(new PlayedImmediatelyEvent(item.getId()));

                    lastIdClicked   = -1;
                    lastTimeClicked = -1;
                }
                else {
                    lastIdClicked   = item.getId();
                    lastTimeClicked = System.currentTimeMillis();

                    MediaUtils.playSong(bard, item.getId());
                }
            }
            else if (item.getType() == AbstractDataProvider.Type.LIST_PLAYLIST) {
                bard.addFragment(Playlist.getInstance(item.getName(),
                                                      R.color.turquoise,
                                                      new ObjectBundle(ObjectBundle.ContentType.SONGS,
                                                                       ObjectBundle.FilterType.PLAYLISTS,
                                                                       ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST,
                                                                       ObjectBundle.HeaderType.NONE,
                                                                       ObjectBundle.ScrollBarType.NONE,
                                                                       item.getId())));
            }
            else {
                // transformInFilterType turns the item's type into the new fragment's filter, and
                // the item id becomes its filter id.
                bard.addFragment(DataFragmentSticky.getInstance(new ObjectBundle(ObjectBundle.ContentType.SONGS,
                                                                                 ObjectBundle.transformInFilterType(item.getType()),
                                                                                 ObjectBundle.PlaylistType.NONE,
                                                                                 ObjectBundle.HeaderType.STICKY,
                                                                                 ObjectBundle.ScrollBarType.NONE,
                                                                                 item.getId())));
            }
        }
    }

    @Override
    public void onItemViewClicked(View v) {

        // NO_POSITION comes back for a view no longer bound to an adapter row, so such taps are
        // ignored.
        int position = superRecyclerView.getChildAdapterPosition(v);

        if (position != RecyclerView.NO_POSITION) {

            final AbstractDataProvider.Data item = dataProvider.getItem(position);
            onItemViewClicked(position, item);
        }

    }

    @Override
    public void onItemViewLongClicked(View v) {
        int position = superRecyclerView.getChildAdapterPosition(v);

        // A long press only toggles an item while selection mode is off; once it is on, long
        // presses do nothing and taps toggle instead.
        if (position != RecyclerView.NO_POSITION && !bard.getSelection().isSelectionActive()) {

            // Turn into item selected and handle
            dataProvider.getItem(position).setSelected(!dataProvider.getItem(position).isSelected());
            bard.getSelection().onItemSelected(dataProvider.getItem(position));
            dataAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onPopupViewClicked(AbstractDataProvider.Data item) {

        // In selection mode the popup button acts like a row tap at the item's provider position.
        if (bard.getSelection().isSelectionActive()) {
            onItemViewClicked(dataProvider.getItemPosition(item), item);
        }
        else if (item != null) {
            if (item.getType() == AbstractDataProvider.Type.LIST_PLAYLIST) {
                PopupManager.createPopup(bard, item.getName(), item.getId(), false);
            }
            else {
                // Inside a single personal playlist the popup gets that playlist's id through the
                // filter id; everywhere else -1 is passed.
                if (objectBundle.getContentType()       == ObjectBundle.ContentType.SONGS        &&
                    objectBundle.getFilterType()        == ObjectBundle.FilterType.PLAYLISTS     &&
                    objectBundle.getPlaylistType()      == ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST) {
                    PopupManager.createPopup(bard, item, objectBundle.getFilterId());
                } else {
                    PopupManager.createPopup(bard, item, -1);
                }
            }
        }
    }

    @Override
    public void onDrawCalled() {
    }

    /**
     * Each argument is a View visibility constant; the parameters share the fields' names, hence
     * the this qualifiers.
     */
    @Override
    public void onVisibilityChanged(int emptyView, int loadingView, int recyclerView) {
        this.emptyView.setVisibility(emptyView);
        this.loadingView.setVisibility(loadingView);
        this.superRecyclerView.setVisibility(recyclerView);
    }

    @Override
    public void onScrollStateChanged(int newState) {
        // Idle hides the fast-scroll bar and settling shows it, in both cases only when the bar
        // exists, is initialized and is not being touched; dragging only records the state.
        switch(newState) {
            case RecyclerView.SCROLL_STATE_IDLE: {
                scrollState = RecyclerView.SCROLL_STATE_IDLE;
                if (fastScroll != null && fastScroll.isInitialized() && !fastScroll.isTouching()) {
                    fastScroll.hideFastScroll();
                }
            }
            break;
            case RecyclerView.SCROLL_STATE_DRAGGING: {
                scrollState = RecyclerView.SCROLL_STATE_DRAGGING;
            }
            break;
            case RecyclerView.SCROLL_STATE_SETTLING: {
                scrollState = RecyclerView.SCROLL_STATE_SETTLING;
                if (fastScroll != null && fastScroll.isInitialized() && !fastScroll.isTouching()) {
                    fastScroll.showFastScroll();
                }
            }
            break;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dX, int dY) {
        if (fastScroll != null && fastScroll.isInitialized() && !fastScroll.isTouching()) {
            // The bar counts map entries; show the last entry at or above the first visible row.
            int index = 0, first = dataLayoutManager.findFirstVisibleItemPosition();
            while (index < dataAdapter.getMapData().size() - 1 && dataAdapter.getMapData().get(index + 1).getAdapterPosition() <= first) index++;
            // Example: with map entries at adapter positions 1, 15 and 40 and first visible row
            // 20, index moves to 1 because 15 ≤ 20, then stops because 40 > 20.
            fastScroll.setCurrentPosition(index);
        }

        // The last visible row drives ad release, so scrolling down can free one more queued
        // request per callback.
        position = dataLayoutManager.findLastVisibleItemPosition();

        loadIncomingAds();
    }

    private void loadIncomingAds() {
        // Releases at most one request per call, the head of the queue, once position has reached
        // its index. Example: with requests at 1 and 21 and the last visible row at 25, one call
        // releases the request at 1, and the next scroll event releases the one at 21.
        if (localRequests != null && localRequests.size() != 0 && (position >= localRequests.get(0).getPosition())) {
            AvocarrotRequest avocarrotRequest = localRequests.remove(0);
            bard.getAvocarrotFactory().addRequest(avocarrotRequest);
        }
    }

    @Override
    public void onFastScrolled(int position) {
        // position indexes the map; its entry holds the row's adapter position.
        if (position != -1 && position < dataAdapter.getMapData().size() && superRecyclerView != null) {
            superRecyclerView.getLayoutManager().scrollToPosition(dataAdapter.getMapData().get(position).getAdapterPosition());
        }
    }

    @Override
    public void onAdLoaded(AvocarrotSingleton avocarrotSingleton) {
        // The view may already be destroyed by the time the ad arrives.
        if (dataProvider == null || dataAdapter == null) {
            return;
        }

        // The ad item gets a fresh id from the adapter. It becomes a grid ad in the unfiltered
        // album grid and a small list ad everywhere else.
        Data data = new Data(dataAdapter.generateRandomId(),
                                                                null,
                                                                null,
                                                                null,
                                                                -1,
                                                                (objectBundle.getContentType() == ObjectBundle.ContentType.ALBUMS && objectBundle.getFilterType() == ObjectBundle.FilterType.NONE) ?
                                                                AbstractDataProvider.Type.GRID_AD :
                                                                AbstractDataProvider.Type.LIST_AD_SMALL,
                                                                false);
        data.setAvocarrotSingleton(avocarrotSingleton);
        // The request position counted only data items. Adding the ads already in the provider
        // shifts it past earlier ads: position 21 with one ad already inserted lands at 22. The
        // index is taken before the insert counts this ad.
        int adPosition = avocarrotSingleton.getPosition() + dataProvider.getAdsCount();
        dataProvider.insertItemAt(adPosition, data);

        // Only the new row is announced, so the rows after it shift without rebinding the whole
        // list.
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

    /**
     * Restarts loading from scratch: pending ad requests are dropped, the list scrolls to the top
     * and any running loader is cancelled. A new DataLoader is created each time because an
     * AsyncTask executes only once, and onCancelled compares against this field to tell whether a
     * newer load has taken over. Needs onCreateView and onViewCreated to have run.
     */
    public void loadData() {
        localRequests.clear();
        position = 0;
        dataLayoutManager.scrollToPosition(0);

        // If the dataLoader is still running, cancel it
        if (dataLoader != null && dataLoader.getStatus() == AsyncTask.Status.RUNNING) {
            dataLoader.cancel(true);
        }

        dataLoader = new DataLoader(getContext(), objectBundle, this);
        dataLoader.execute();
    }

    public void onEvent(SelectionStateEvent selectionStateEvent) {
        // When selection mode ends, every item's selected flag is cleared and the whole list is
        // redrawn; events that turn selection on are ignored.
        if (!selectionStateEvent.isSelectionActive() && dataProvider != null) {
            for (int i = 0; i < dataProvider.getCount(); i++) {
                dataProvider.getItem(i).setSelected(false);
            }
            if (dataAdapter != null) {
                dataAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onEvent(SelectAllEvent selectAllEvent) {
        // Select-all only acts once something is already selected. It then selects every
        // unselected item that is not a header, footer, section, tags, ad or GRID_MORE row and
        // reports each one to the activity's selection, so items already selected are not reported
        // twice.
        if (dataProvider != null) {

            // Check if at least one element is selected
            boolean hasAtLeastOneElementSelected = false;

            for (int i = 0; i < dataProvider.getCount(); i++) {
                if (dataProvider.getItem(i).isSelected()) {
                    hasAtLeastOneElementSelected = true;
                    break;
                }
            }

            if (!hasAtLeastOneElementSelected) {
                return;
            }

            // At least one element is selected, proceed to select all
            for (int i = 0; i < dataProvider.getCount(); i++) {
                if (!dataProvider.getItem(i).isSelected() &&
                    dataProvider.getItem(i).getType() != AbstractDataProvider.Type.HEADER &&
                    dataProvider.getItem(i).getType() != AbstractDataProvider.Type.FOOTER &&
                    dataProvider.getItem(i).getType() != AbstractDataProvider.Type.LIST_SECTION &&
                    dataProvider.getItem(i).getType() != AbstractDataProvider.Type.LIST_TAGS &&
                    dataProvider.getItem(i).getType() != AbstractDataProvider.Type.LIST_AD_BIG &&
                    dataProvider.getItem(i).getType() != AbstractDataProvider.Type.LIST_AD_SMALL &&
                    dataProvider.getItem(i).getType() != AbstractDataProvider.Type.GRID_AD &&
                    dataProvider.getItem(i).getType() != AbstractDataProvider.Type.GRID_MORE) {

                    dataProvider.getItem(i).setSelected(true);
                    bard.getSelection().onItemSelected(dataProvider.getItem(i));
                }
            }
            dataAdapter.notifyDataSetChanged();
        }
    }

    public void onEvent(DatabaseUpdateEventDone databaseUpdateEventDone) {
        // Any finished database update reloads the list.
        loadData();
    }

    public void onEvent(AlbumsPerRowEvent albumsPerRowEvent) {
        // Only album content reacts, and only to a changed count; the layout manager and the
        // adapter both take the new span count before the redraw.
        if (objectBundle.getContentType() == ObjectBundle.ContentType.ALBUMS && albumsPerRowEvent != null && spanCount != albumsPerRowEvent.getCount()) {
            spanCount = albumsPerRowEvent.getCount();

            if (dataLayoutManager != null) {
                dataLayoutManager.setSpanCount(spanCount);
            }

            if (dataAdapter != null) {
                dataAdapter.reCalculateForSpanCountChange(spanCount);
                dataAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onEvent(AlphabeticalSectionsToggledEvent alphabeticalSectionsToggledEvent) {
        // A reload is needed because the section map is built during loading.
        if (alphabeticalSectionsToggled != alphabeticalSectionsToggledEvent.isToggled()) {
            alphabeticalSectionsToggled = alphabeticalSectionsToggledEvent.isToggled();
            loadData();
        }
    }

    public void onEvent(ExploreUpdate exploreUpdate) {
        // Reloads only when the update's type matches this bundle's playlist type.
        if (exploreUpdate != null && exploreUpdate.getType() == this.objectBundle.getPlaylistType()) {
            loadData();
        }
    }

    public void setObjectBundle(ObjectBundle objectBundle) {
        // Must be called before the view is created; setting it later does not reload anything.
        this.objectBundle = objectBundle;
    }

    public ObjectBundle getObjectBundle() {
        return objectBundle;
    }
}
