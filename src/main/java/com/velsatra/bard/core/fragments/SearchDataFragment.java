/*
 * Runs a search for a sentence and content filter in a background loader and shows the results in
 * a grid, inserts an ad row, and routes taps. getInstance stores the sentence and filter.
 * onViewCreated builds the shared provider, layout manager and adapter, then calls loadData, which
 * replaces any running SearchDataLoader with a new one that reports back to this fragment. The
 * loader callbacks empty the list at start and append each result as it arrives. The first result
 * also requests an ad, and onAdLoaded inserts the ad row at the requested position. onDestroyView
 * destroys the ad banners, detaches the adapter, and either cancels a running loader or clears the
 * data itself.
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
import com.velsatra.bard.core.events.PlayedImmediatelyEvent;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider;
import com.velsatra.bard.core.fragments.contents.ContentChecked;
import com.velsatra.bard.core.fragments.contents.Data;
import com.velsatra.bard.core.fragments.contents.DataAdapter;
import com.velsatra.bard.core.fragments.contents.DataEventListener;
import com.velsatra.bard.core.fragments.contents.DataLayoutManager;
import com.velsatra.bard.core.fragments.contents.DataProvider;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.core.fragments.contents.SearchDataLoader;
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

public class SearchDataFragment extends BardFragment implements DataEventListener, SuperRecyclerView.MotionListener, SearchDataLoader.SearchDataLoaderCallbacks, AvocarrotFactory.Response {
    /*-----------------------------------------------------------------------*/
    /* ------------------------------- Fields -------------------------------*/
    /*-----------------------------------------------------------------------*/
    private Bard bard;

    private View root;

    private SuperRecyclerView superRecyclerView;
    private DataProvider dataProvider;
    private DataAdapter dataAdapter;
    private DataLayoutManager dataLayoutManager;

    private BernoulliView bernoulliView;

    private SearchDataLoader searchDataLoader;

    private FrameLayout emptyView;
    private FrameLayout loadingView;

    /**
     * Holds the start timestamp from onPreExecute until onPostExecute turns it into the elapsed
     * time.
     */
    private long durationMillis;
    /**
     * Elapsed load time in seconds: 2350 ms gives 2.35.
     */
    private double durationSeconds;

    private String sentence;
    private ContentChecked contentChecked;

    /**
     * Child fragment hosted in added_to_queue_holder and looked up by its class simple name.
     */
    private AddedToQueue addedToQueue;

    /**
     * Id of the song tapped last, or -1 when no tap is waiting to become a double tap.
     */
    private int lastIdClicked;
    private long lastTimeClicked;

    /**
     * Columns per row, read once in onCreateView and passed to both the layout manager and the
     * adapter so they agree.
     */
    private int spanCount;

    /*-----------------------------------------------------------------------*/
    /*---------------------------- Constructor ------------------------------*/
    /*-----------------------------------------------------------------------*/
    public SearchDataFragment() {
        // -1 for both fields means no earlier tap, so the first tap can never count as a double
        // tap.
        lastIdClicked = -1;
        lastTimeClicked = -1;

        /** Identifies the fragment between other fragments */
        setFragmentId(this.getClass().getSimpleName());
    }

    /*-----------------------------------------------------------------------*/
    /*---------------------------- Public Methods ---------------------------*/
    /*-----------------------------------------------------------------------*/
    public static SearchDataFragment getInstance(String sentence, ContentChecked contentChecked) {
        /** Generates the instance */
        SearchDataFragment searchDataFragment = new SearchDataFragment();
        // Kept in fields and read only when loadData creates the loader, so they must be set
        // before the view is created.
        searchDataFragment.setSentence(sentence);
        searchDataFragment.setContentChecked(contentChecked);

        return searchDataFragment;
    }

    /*-----------------------------------------------------------------------*/
    /*-------------------------- Lifecycle Methods --------------------------*/
    /*-----------------------------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /** Gets the Bard activity */
        bard = (Bard)getActivity();

        root = inflater.inflate(R.layout.search_data_fragment, null);

        spanCount = Variables.getAlbumsPerRow();

        emptyView = (FrameLayout)root.findViewById(R.id.empty_view);
        // The empty container gets a prebuilt no-content view meant for search results.
        emptyView.addView(NoContentManager.buildNoContentViewForSearchDataFragment(bard, emptyView));

        loadingView = (FrameLayout)root.findViewById(R.id.loading_view);

        superRecyclerView = (SuperRecyclerView)root.findViewById(R.id.super_recycler_view);

        bernoulliView = (BernoulliView)root.findViewById(R.id.bernoulli_view);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /** Initialize the added to queue fragment, unless the child manager kept one from an earlier view */
        addedToQueue = (AddedToQueue) getChildFragmentManager().findFragmentByTag(AddedToQueue.class.getSimpleName());
        if (addedToQueue == null) {
            addedToQueue = AddedToQueue.getInstance();
            getChildFragmentManager().beginTransaction().add(
                    R.id.added_to_queue_holder,
                    addedToQueue,
                    AddedToQueue.class.getSimpleName()
            ).commit();
        }

        // Draws the loading animation view on a hardware layer with the two theme colors.
        bernoulliView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        bernoulliView.setBackgroundPaintColor(getResources().getColor(R.color.clouds));
        bernoulliView.setRunnerPaintColor(getResources().getColor(R.color.volluto));
        bernoulliView.setAntialiasEnabled(true);

        superRecyclerView.setSticky(false);
        superRecyclerView.setHasFixedSize(false);
        superRecyclerView.setLongClickable(false);
        superRecyclerView.setMotionListener(SearchDataFragment.this);
        // Adds the small default margin on the left and right only; top and bottom padding stay 0.
        superRecyclerView.setPadding(getResources().getDimensionPixelSize(R.dimen.default_margin_small), 0, getResources().getDimensionPixelSize(R.dimen.default_margin_small), 0);

        // The order of the arguments is empty, loading, list: only the loading view starts
        // visible.
        onVisibilityChanged(View.GONE, View.VISIBLE, View.GONE);

        // One provider backs both the layout manager and the adapter, and the loader callbacks
        // write into it, so it must exist before loadData runs.
        dataProvider = new DataProvider();
        dataLayoutManager = new DataLayoutManager(getContext(), spanCount, dataProvider);
        superRecyclerView.setLayoutManager(dataLayoutManager);

        dataAdapter = new DataAdapter(bard, dataProvider, SearchDataFragment.this, null, 0, 0, spanCount, false, false, false, false);
        superRecyclerView.setAdapter(dataAdapter);

        /** Load data */
        loadData();
    }

    @Override
    public void onDestroyView() {
        // Each ad row's banner is destroyed before the list is dropped.
        if (dataProvider != null) {
            for (int i = 0; i < dataProvider.getCount(); i++) {
                if (dataProvider.getItem(i).getAvocarrotSingleton() != null) {
                    dataProvider.getItem(i).getAvocarrotSingleton().destroyBanner();
                }
            }
        }

        // Removing the item animator and the adapter lets the recycler release its views before
        // the reference is cleared.
        if (superRecyclerView != null) {
            superRecyclerView.setItemAnimator(null);
            superRecyclerView.setAdapter(null);
            superRecyclerView = null;
        }

        // A running loader is cancelled, and its onCancelled callback then clears the still-held
        // provider. Otherwise the data is cleared here and all three references are dropped.
        if (searchDataLoader.getStatus() == AsyncTask.Status.RUNNING) {
            searchDataLoader.cancel(true);
        } else {
            if (dataProvider != null) {
                dataProvider.cleanAll();
            }
            if (dataAdapter != null) {
                dataAdapter.notifyDataSetChanged();
            }

            dataProvider = null;
            dataAdapter = null;
            searchDataLoader = null;
        }

        super.onDestroyView();
    }

    /*-----------------------------------------------------------------------*/
    /*------------------------- Asynchronous Methods ------------------------*/
    /*-----------------------------------------------------------------------*/
    @Override
    public void onPreExecute() {
        // Shows the loading animation, records the start time, and empties the list so a reload
        // never shows stale results.
        bernoulliView.postStart();

        durationMillis = System.currentTimeMillis();

        superRecyclerView.setFinishedLoadingData(false);

        dataProvider.cleanAll();
        dataAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        // Turns the start timestamp into a duration: a start at 1000 and an end at 3350 gives 2350
        // ms.
        durationMillis = System.currentTimeMillis() - durationMillis;
        durationSeconds = durationMillis / 1000.00;

        superRecyclerView.setFinishedLoadingData(true);

        // The view may already be destroyed when the task finishes, so the provider and adapter
        // are checked first.
        if (dataProvider != null && dataAdapter != null) {
            // A false result drops whatever partial results were streamed in; a true result keeps
            // them.
            if (!aBoolean) {
                dataProvider.cleanAll();
            }
            dataAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProgressUpdate(AbstractDataProvider.Data... values) {
        // Only the first element of the array is used, and a null element is ignored.
        if (values[0] != null) {
            // The ad is requested only while the list is still empty, that is, with the first
            // result, and the position sent is the count, 0.
            if (dataProvider.getCount() == 0) {
                bard.getAvocarrotFactory().addRequest(new AvocarrotRequest(dataProvider.getCount(), this, Menu.EXPLORE));
            }

            dataProvider.insertItem(values[0]);
            dataAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCancelled() {
        // The no-argument cancel follows the same path as the flagged one.
        onCancelled(true);
    }

    @Override
    public void onCancelled(Boolean aBoolean) {
        dataProvider.cleanAll();
        dataAdapter.notifyDataSetChanged();
    }

    /*-----------------------------------------------------------------------*/
    /*--------------------------- Item Events -------------------------------*/
    /*-----------------------------------------------------------------------*/
    @Override
    public void onItemViewClicked(View v) {
        /** Get adapter position */
        int adapterPosition = superRecyclerView.getChildAdapterPosition(v);

        // NO_POSITION means the view has no bound item, for example while it is being removed, so
        // the tap is ignored.
        if (adapterPosition == RecyclerView.NO_POSITION)
            return;

        AbstractDataProvider.Data data = dataProvider.getItem(adapterPosition);

        // Songs play on every tap; playlists open a playlist screen; every other type opens a
        // sticky list filtered by the item's type and id.
        if (data.getType() == AbstractDataProvider.Type.LIST_SONG) {
            // A second tap on the same id within DOUBLE_TAP_PLAY_TRESHOLD ms posts a play-now
            // event. The pair is then reset to -1, so a third tap counts as a first tap again.
            if (data.getId() == lastIdClicked && System.currentTimeMillis() - lastTimeClicked < Config.DOUBLE_TAP_PLAY_TRESHOLD) {
                EventBus.getDefault().post(new PlayedImmediatelyEvent(data.getId()));
                lastIdClicked = -1;
                lastTimeClicked = -1;
            } else {
                // A first tap both plays the song and starts the double-tap window.
                lastIdClicked = data.getId();
                lastTimeClicked = System.currentTimeMillis();
                MediaUtils.playSong(bard, data.getId());
            }
        } else if(data.getType() == AbstractDataProvider.Type.LIST_PLAYLIST) {
            bard.addFragment(Playlist.getInstance(data.getName(), R.color.turquoise, new ObjectBundle(ObjectBundle.ContentType.SONGS, ObjectBundle.FilterType.PLAYLISTS, ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST, ObjectBundle.HeaderType.NONE, ObjectBundle.ScrollBarType.NONE, data.getId())));
        } else {
            /** Update the fragment on top */
            bard.addFragment(DataFragmentSticky.getInstance(new ObjectBundle(ObjectBundle.ContentType.SONGS, ObjectBundle.transformInFilterType(data.getType()), ObjectBundle.PlaylistType.NONE, ObjectBundle.HeaderType.STICKY, ObjectBundle.ScrollBarType.NONE, data.getId())));
        }
    }

    @Override
    public void onItemViewLongClicked(View v) {
    }

    @Override
    public void onPopupViewClicked(AbstractDataProvider.Data item) {
        if (item != null) {
            PopupManager.createPopup(bard, item, -1);
        }
    }

    @Override
    public void onDrawCalled() {
    }

    /**
     * The parameters are View visibility constants that shadow the fields of the same names, hence
     * the this qualifier.
     */
    @Override
    public void onVisibilityChanged(int emptyView, int loadingView, int recyclerView) {
        this.emptyView.setVisibility(emptyView);
        this.loadingView.setVisibility(loadingView);
        superRecyclerView.setVisibility(recyclerView);
    }

    @Override
    public void onScrollStateChanged(int newState) {
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    }

    /*-----------------------------------------------------------------------*/
    /*------------------------ Avocarrot Management -------------------------*/
    /*-----------------------------------------------------------------------*/
    @Override
    public void onAdLoaded(final AvocarrotSingleton avocarrotSingleton) {
        // The view may already be destroyed by the time the ad arrives.
        if (dataProvider == null || dataAdapter == null) {
            return;
        }

        // The ad row gets a random adapter id, no names, -1 and the LIST_AD_BIG type.
        Data data = new Data(
                dataAdapter.generateRandomId(),
                null, null, null, -1,
                AbstractDataProvider.Type.LIST_AD_BIG,
                false);

        data.setAvocarrotSingleton(avocarrotSingleton);

        // Inserted at the position the ad was requested for, which is 0 for the request made with
        // the first result.
        dataProvider.insertItemAt(avocarrotSingleton.getPosition(), data);

        // Only the inserted row is announced, so existing rows keep their views.
        dataAdapter.notifyItemInserted(avocarrotSingleton.getPosition());

        // Scrolls back to the first row so the list is shown from the top after the insertion.
        dataLayoutManager.scrollToPosition(0);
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

    /*-----------------------------------------------------------------------*/
    /*-------------------------- Utility Methods ----------------------------*/
    /*-----------------------------------------------------------------------*/
    public void loadData() {
        // A running loader is cancelled before its reference is replaced, so its results cannot
        // mix with the new ones.
        if (searchDataLoader != null) {
            if (searchDataLoader.getStatus() == AsyncTask.Status.RUNNING) {
                searchDataLoader.cancel(true);
            }
        }
        // This fragment receives the callbacks, and the sentence and filter are read now, so the
        // setters must be called before this point.
        searchDataLoader = new SearchDataLoader(getContext(), sentence, contentChecked, this);
        searchDataLoader.execute();
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public void setContentChecked(ContentChecked contentChecked) {
        this.contentChecked = contentChecked;
    }
}
