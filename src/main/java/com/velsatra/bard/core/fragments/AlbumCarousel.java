/*
 * Shows a horizontal row of albums that a background DataLoader fills item by item, with ad
 * banners spliced in as the user scrolls. loadData starts a load. onPreExecute clears the provider
 * and adds a header, onProgressUpdate appends each item and queues an ad request at set counts,
 * and onPostExecute adds a footer or empties the list. Scrolling updates position, and
 * loadIncomingAds hands the oldest queued request to the activity's ad factory once that position
 * is reached; onAdLoaded then inserts the returned banner. Taps either toggle selection through
 * the activity's selection state or open the album's songs, and bus events reset selection or
 * reload the row.
 */
package com.velsatra.bard.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.DatabaseUpdateEventDone;
import com.velsatra.bard.core.events.SelectionStateEvent;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider;
import com.velsatra.bard.core.fragments.contents.Data;
import com.velsatra.bard.core.fragments.contents.DataAdapter;
import com.velsatra.bard.core.fragments.contents.DataEventListener;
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

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Serves as the adapter's event listener, the recycler's motion listener, the loader's callbacks
 * and the ad factory's response, so all four paths write into the same provider and adapter
 * fields.
 */
public class AlbumCarousel extends BardFragment
        implements DataEventListener, SuperRecyclerView.MotionListener, DataLoader.DataLoaderCallbacks,
        AvocarrotFactory.Response  {

    private View root;
    private Bard bard;

    private BernoulliView bernoulliView;
    private FrameLayout emptyView;
    private FrameLayout loadingView;
    private SuperRecyclerView superRecyclerView;
    private LinearLayoutManager linearLayoutManager;

    private DataFragmentSticky dataFragmentSticky;
    private DataAdapter dataAdapter; private DataProvider dataProvider;
    private DataLoader dataLoader; private ObjectBundle objectBundle;

    //Avocarrot stuff
    private ArrayList<AvocarrotRequest>localRequests;

    /**
     * Read from Config in onCreateView and handed to the adapter; the horizontal linear layout
     * itself has no spans.
     */
    private int spanCount;

    /**
     * Last visible adapter position, compared against the oldest pending ad request; reset to 0 by
     * loadData and again when a load finishes.
     */
    private int position;

    //Constructor
    public AlbumCarousel() {
        setFragmentId(this.getClass().getSimpleName());
    }

    //Instance
    public static AlbumCarousel getInstance(ObjectBundle objectBundle, DataFragmentSticky dataFragmentSticky) {
        AlbumCarousel albumCarousel = new AlbumCarousel();
        albumCarousel.setObjectBundle(objectBundle);
        albumCarousel.setDataFragmentSticky(dataFragmentSticky);
        return albumCarousel;
    }

    //On create
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Activity
        bard = (Bard) getActivity();
        //Layout
        root = inflater.inflate(R.layout.album_carousel, null);
        //Span count
        spanCount = Config.SPAN_COUNT_ALBUM_CAROUSEL;
        //Find views to manage
        emptyView = (FrameLayout) root.findViewById(R.id.empty_view);
        // The empty-state view is built once per view creation and stays in the frame;
        // onVisibilityChanged only toggles its visibility.
        emptyView.addView(NoContentManager.buildNoContentViewForDataFragment(bard, emptyView));
        loadingView = (FrameLayout) root.findViewById(R.id.loading_view);
        superRecyclerView = (SuperRecyclerView) root.findViewById(R.id.super_recycler_view);
        bernoulliView = (BernoulliView) root.findViewById(R.id.bernoulli_view);
        //Ad requests
        localRequests = new ArrayList<>();
        position = 0;
        //Event bus
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        //Return
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Set layer type
        bernoulliView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        bernoulliView.setBackgroundPaintColor(getResources().getColor(R.color.clouds));
        bernoulliView.setRunnerPaintColor(getResources().getColor(R.color.volluto));
        bernoulliView.setAntialiasEnabled(true);
        //Add margin
        superRecyclerView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.default_margin_tiny) * 2, 0, getResources().getDimensionPixelSize(R.dimen.default_margin_tiny) * 2);
        //Set Sticky RecyclerView
        superRecyclerView.setSticky(false);
        //Fixed size
        superRecyclerView.setHasFixedSize(false);
        //Set long click
        superRecyclerView.setLongClickable(true);
        //Motion listener
        superRecyclerView.setMotionListener(this);
        //Fix visibilities
        onVisibilityChanged(View.GONE, View.VISIBLE, View.GONE);
        //Data provider
        dataProvider = new DataProvider();
        //Linear layout manager
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Horizontal and not reversed, so adapter positions grow left to right and
        // findLastVisibleItemPosition in onScrolled tracks how far along the row the user has
        // scrolled.
        superRecyclerView.setLayoutManager(linearLayoutManager);
        //Data adapter
        dataAdapter = new DataAdapter(bard, dataProvider, this, objectBundle, 0, 0, spanCount, true, false, false, false);
        // The provider and adapter must exist before loadData runs below, because every loader
        // callback writes into both.
        superRecyclerView.setAdapter(dataAdapter);
        //Load data
        loadData();
    }

    //On destroy
    @Override
    public void onDestroyView() {
        //Unregister from event bus
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        //Destroy banner
        if (dataProvider != null) {
            // Ad items hold banners, which are destroyed here before the provider is cleared or
            // dropped.
            for (int i = 0; i < dataProvider.getCount(); i++) {
                if (dataProvider.getItem(i).getAvocarrotSingleton() != null)
                    dataProvider.getItem(i).getAvocarrotSingleton().destroyBanner();
            }
        }
        //Clean recycler view
        if (superRecyclerView != null) {
            // Detaching the animator and adapter lets the recycler release its bound item views.
            superRecyclerView.setItemAnimator(null);
            superRecyclerView.setAdapter(null);
            superRecyclerView = null;
        }
        //Cancel data loader
        if (dataLoader != null && dataLoader.getStatus() == AsyncTask.Status.RUNNING)
            dataLoader.cancel(true);
        else {
            //Clean up
            if (dataProvider != null)
                dataProvider.cleanAll();
            // Reached only when no load is running; a running load is cancelled instead and its
            // onCancelled clears the provider, which is why provider and adapter stay referenced
            // in that case.
            if (dataAdapter != null)
                dataAdapter.notifyDataSetChanged();
            dataProvider = null;
            dataAdapter = null;
            dataLoader = null;
        }
        super.onDestroyView();
    }

    //Selection based logic
    private void onItemViewClicked(final int position, final AbstractDataProvider.Data item) {
        // While selection mode is on, a tap toggles the item and reports it to the activity's
        // selection; otherwise only album tiles react, opening a sticky song list filtered by this
        // album's id.
        if (bard.getSelection().isSelectionActive()) {
            //Select item
            dataProvider.getItem(position).setSelected(!dataProvider.getItem(position).isSelected());
            bard.getSelection().onItemSelected(dataProvider.getItem(position));
            dataAdapter.notifyItemChanged(position);
        }
        else if (item.getType() == AbstractDataProvider.Type.GRID_ALBUM) {
            //This is an album, filter it
            bard.addFragment(DataFragmentSticky.getInstance(new ObjectBundle(
                    ObjectBundle.ContentType.SONGS, ObjectBundle.FilterType.ALBUMS, ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.STICKY, ObjectBundle.ScrollBarType.NONE, item.getId())));
        }
    }

    /**
     * Maps the tapped child view back to its adapter position; NO_POSITION, as for a view not
     * bound to an adapter item, is ignored.
     */
    @Override
    public void onItemViewClicked(View v) {
        //Get position
        int position = superRecyclerView.getChildAdapterPosition(v);
        //Valid position!
        if (position != RecyclerView.NO_POSITION) {
            //Get selector item data
            AbstractDataProvider.Data item = dataProvider.getItem(position);
            //Send it to on item view clicked
            onItemViewClicked(position, item);
        }
    }

    @Override
    public void onItemViewLongClicked(View v) {
        //Get tile
        int position = superRecyclerView.getChildAdapterPosition(v);
        //Valid position
        if (position != RecyclerView.NO_POSITION) {
            // A long press only starts selection; once selection is active it does nothing here,
            // and plain taps toggle items instead.
            if (!bard.getSelection().isSelectionActive()) {
                //Select item
                dataProvider.getItem(position).setSelected(!dataProvider.getItem(position).isSelected());
                bard.getSelection().onItemSelected(dataProvider.getItem(position));
                dataAdapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onPopupViewClicked(AbstractDataProvider.Data item) {
        // In selection mode the popup button acts like a tap on the item, located by its position
        // in the provider; otherwise it opens the item's popup.
        if (bard.getSelection().isSelectionActive())
            onItemViewClicked(dataProvider.getItemPosition(item), item);
        else {
            if (item != null)
                PopupManager.createPopup(bard, item, -1);
        }
    }

    /**
     * Only values[0] is read. Example: onPreExecute leaves just the header, so the first item sees
     * a count of 1; when LOAD_FREQUENCY is above 1, 1 % LOAD_FREQUENCY == 1 queues a request for
     * position 1, and another follows each time the count reaches a further multiple plus one.
     * Requests are therefore queued in rising position order, which loadIncomingAds relies on.
     */
    @Override
    public void onProgressUpdate(AbstractDataProvider.Data... values) {
        //Notify item added !
        if (values[0] != null) {
            //Queue an ad request every 20 items
            if (dataProvider.getCount() % AvocarrotFactory.LOAD_FREQUENCY == 1)
                localRequests.add(new AvocarrotRequest(dataProvider.getCount(), this, -1));
            //Actually add data to data provider
            dataProvider.insertItem(values[0]);
            dataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clearing comes before the header insert, so each load starts from exactly one header item;
     * loadData has already dropped pending ad requests.
     */
    @Override
    public void onPreExecute() {
        //UI
        bernoulliView.postStart();
        //Let the recycler view manager know we need to wait
        superRecyclerView.setFinishedLoadingData(false);
        //Clear items
        dataProvider.cleanAll();
        dataAdapter.notifyDataSetChanged();
        //Insert header placeholder
        dataProvider.insertItem(new Data(dataAdapter.generateRandomId(), null, null, null, -1, AbstractDataProvider.Type.HEADER, false));
    }

    /**
     * A false result empties the list, header included, and adds no footer. The position reset
     * means only a request at position 0 could be sent right away; later ones wait for scrolling.
     */
    @Override
    public void onPostExecute(Boolean aBoolean) {
        //Let the recycler view know loading finished
        superRecyclerView.setFinishedLoadingData(true);
        if (dataProvider != null && dataAdapter != null) {
            //Nothing loaded clears the list, otherwise add the footer
            if (!aBoolean)
                dataProvider.cleanAll();
            else {
                //Insert footer placeholder
                dataProvider.insertItem(new Data(dataAdapter.generateRandomId(), null, null, null, -1, AbstractDataProvider.Type.FOOTER, false));
            }
            //Notify adapter
            dataAdapter.notifyDataSetChanged();
            //Ad stuff
            position = 0;
            loadIncomingAds();
        }
    }

    /**
     * Routes the no-argument cancel callback into the Boolean one.
     */
    @Override
    public void onCancelled() {
        onCancelled(true);
    }

    /**
     * loadData assigns a fresh, uncancelled loader before the old one reports its cancellation, so
     * the early return keeps that stale callback from wiping the new load's items. When
     * onDestroyView cancels the current loader, isCancelled is true and the provider is emptied
     * here.
     */
    @Override
    public void onCancelled(Boolean aBoolean) {
        //A load that loadData replaced leaves the provider to the new one
        if (dataLoader != null && !dataLoader.isCancelled())
            return;
        //Do not cache
        dataProvider.cleanAll();
        dataAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDrawCalled() {
    }

    /**
     * Arguments are empty, loading and recycler in that order; onViewCreated starts with only the
     * loading view shown.
     */
    @Override
    public void onVisibilityChanged(int emptyVisible, int loadingVisible, int recyclerVisible) {
        //Set new visibilities
        emptyView.setVisibility(emptyVisible);
        loadingView.setVisibility(loadingVisible);
        superRecyclerView.setVisibility(recyclerVisible);
    }

    @Override
    public void onScrollStateChanged(int state) {
        //Disabled
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Each scroll callback checks at most one pending request, the oldest, so several requests
        // passed in one fling are released one per later scroll callback.
        position = linearLayoutManager.findLastVisibleItemPosition();
        loadIncomingAds();
    }

    /**
     * Only the head of the list is compared, which works because requests are queued in rising
     * position order. Example: with requests at 1 and 21 and position 15, the first is sent and
     * the second waits until the last visible item reaches 21.
     */
    private void loadIncomingAds() {
        //There are requests
        if (localRequests != null && localRequests.size() != 0) {
            //Reached the position of the next request
            if (position >= localRequests.get(0).getPosition()) {
                AvocarrotRequest avocarrotRequest = localRequests.remove(0);
                //Load ads now
                bard.getAvocarrotFactory().addRequest(avocarrotRequest);
            }
        }
    }


    /**
     * The banner's index is its requested position plus the ads already in the provider. Example:
     * a request made at count 21, with one earlier banner inserted, lands at index 22, because
     * that earlier insert shifted the later items by one.
     */
    @Override
    public void onAdLoaded(AvocarrotSingleton avocarrotSingleton) {
        //No list to put it in once the view is destroyed
        if (dataProvider == null || dataAdapter == null)
            return;
        //Add avocarrot banner to position desired
        Data data = new Data(dataAdapter.generateRandomId(), null, null, null, -1, AbstractDataProvider.Type.GRID_AD, false);
        data.setAvocarrotSingleton(avocarrotSingleton);
        //Put ad now, at the index taken before the insert counts it
        int adPosition = avocarrotSingleton.getPosition() + dataProvider.getAdsCount();
        dataProvider.insertItemAt(adPosition, data);
        dataAdapter.notifyItemInserted(adPosition);
    }

    @Override
    public void onAdError(AvocarrotSingleton avocarrotSingleton) {}

    @Override
    public void onAdClicked(AvocarrotSingleton avocarrotSingleton) {}

    @Override
    public void onAdImpression(AvocarrotSingleton avocarrotSingleton) {}

    @Override
    public void onAdDestroyed(AvocarrotSingleton avocarrotSingleton) {}

    @Override
    public void onAdRequested(AvocarrotSingleton avocarrotSingleton) {}

    //Load data
    public void loadData() {
        //Reset ad requests
        localRequests.clear();
        // Resets ad tracking and scroll so a reload starts at the first item. This needs
        // onCreateView and onViewCreated to have run, since the request list and layout manager
        // are created there.
        position = 0;
        linearLayoutManager.scrollToPosition(0);
        //Cancel data loader if possible
        if (dataLoader != null && dataLoader.getStatus() == AsyncTask.Status.RUNNING)
            dataLoader.cancel(true);
        //Create data loader
        dataLoader = new DataLoader(getContext(), objectBundle, this);
        // A new loader is built each time, because an AsyncTask instance can execute only once.
        dataLoader.execute();
    }

    //Listen to selection state events
    public void onEvent(SelectionStateEvent selectionStateEvent) {
        // Selection is cleared only when the event reports that selection ended; turning selection
        // on changes nothing here.
        if (!selectionStateEvent.isSelectionActive() && dataProvider != null) {
            for (int i = 0; i < dataProvider.getCount(); i++)
                dataProvider.getItem(i).setSelected(false);
            if (dataAdapter != null)
                dataAdapter.notifyDataSetChanged();
        }
    }

    //Update list
    public void onEvent(DatabaseUpdateEventDone databaseUpdateEventDone) {
        // Any database change reloads the whole row, cancelling a load that is still running.
        loadData();
    }

    /**
     * Stops at the first selected item; an empty provider gives false.
     */
    public boolean hasAtLeastOneItemSelected() {
        boolean ret = false;
        for (int i = 0; i < dataProvider.getCount(); i++) {
            if (dataProvider.getItem(i).isSelected()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public void selectAll() {
        for (int i = 0; i < dataProvider.getCount(); i++) {
            // Skips items that are already selected, so the activity's selection is not told
            // twice, and skips header, footer, section, tag, ad and more tiles, which are not
            // content.
            if (!dataProvider.getItem(i).isSelected() && dataProvider.getItem(i).getType() != AbstractDataProvider.Type.HEADER &&
                    dataProvider.getItem(i).getType() != AbstractDataProvider.Type.FOOTER && dataProvider.getItem(i).getType() != AbstractDataProvider.Type.LIST_SECTION &&
                    dataProvider.getItem(i).getType() != AbstractDataProvider.Type.LIST_TAGS && dataProvider.getItem(i).getType() != AbstractDataProvider.Type.LIST_AD_BIG &&
                    dataProvider.getItem(i).getType() != AbstractDataProvider.Type.LIST_AD_SMALL && dataProvider.getItem(i).getType() != AbstractDataProvider.Type.GRID_AD &&
                    dataProvider.getItem(i).getType() != AbstractDataProvider.Type.GRID_MORE) {
                dataProvider.getItem(i).setSelected(true);
                bard.getSelection().onItemSelected(dataProvider.getItem(i));
            }
        }
        dataAdapter.notifyDataSetChanged();
    }

    /**
     * Must be set before the view is created, since onViewCreated and loadData pass it to the
     * adapter and the loader.
     */
    public void setObjectBundle(ObjectBundle objectBundle) {
        this.objectBundle = objectBundle;
    }

    public void setDataFragmentSticky(DataFragmentSticky dataFragmentSticky) {
        this.dataFragmentSticky = dataFragmentSticky;
    }

}
