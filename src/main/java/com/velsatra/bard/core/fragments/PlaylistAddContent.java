/*
 * Shows the user's personal playlists so that a fixed set of media ids can be added to one of
 * them. The factory stores the ids and an ObjectBundle that requests personal playlists.
 * onCreateView inflates this fragment's layout into the base fragment's container, and
 * onViewCreated wires the views, provider, adapter and layout manager. Loading starts only when
 * the base class calls onBounced, and the DataLoader callbacks fill the shared DataProvider.
 * Tapping a playlist runs a BardTask that adds the ids, posts two ExploreUpdate events and pops
 * the fragment, while the create button pops it and opens PlaylistCreateEdit with the same ids.
 */
package com.velsatra.bard.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.events.ExploreUpdate;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider;
import com.velsatra.bard.core.fragments.contents.Data;
import com.velsatra.bard.core.fragments.contents.DataAdapter;
import com.velsatra.bard.core.fragments.contents.DataEventListener;
import com.velsatra.bard.core.fragments.contents.DataLayoutManager;
import com.velsatra.bard.core.fragments.contents.DataLoader;
import com.velsatra.bard.core.fragments.contents.DataProvider;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.core.threading.BardTask;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.ui.BernoulliView;
import com.velsatra.bard.ui.NoContentManager;
import com.velsatra.bard.ui.SuperRecyclerView;
import com.velsatra.bard.util.MediaUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class PlaylistAddContent extends BardBounceInFragment implements DataEventListener, SuperRecyclerView.MotionListener, DataLoader.DataLoaderCallbacks {

    private ObjectBundle objectBundle;

    private int spanCount;
    private int scrollState;
    private int scrollPosition;
    private int headerHeight;
    private int placeHolderHeight;
    private int stickyHolderHeight;

    private ArrayList<Integer> ids;

    public PlaylistAddContent() {
        setFragmentId(getClass().getSimpleName());
    }

    /**
     * Both values must be set before onViewCreated: the adapter and loader read objectBundle, and
     * both click handlers pass ids on.
     */
    public static PlaylistAddContent getInstance(ArrayList<Integer> mediaIds) {
        PlaylistAddContent playlistAddContent = new PlaylistAddContent();
        playlistAddContent.setIds(mediaIds);
        playlistAddContent.setObjectBundle(new ObjectBundle(ObjectBundle.ContentType.PLAYLISTS, ObjectBundle.FilterType.PLAYLISTS, ObjectBundle.PlaylistType.PERSONAL_PLAYLISTS, ObjectBundle.HeaderType.NONE, ObjectBundle.ScrollBarType.NONE, 0));
        return playlistAddContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // If the base class returns no root, the title and container setup is skipped and
        // fragmentContainer stays null.
        if(root != null) {
            ((AutoResizeTextView)root.findViewById(R.id.title)).setText(getResources().getString(R.string.menu_add_to_playlist));
            root.findViewById(R.id.more).setVisibility(View.GONE);
            root.findViewById(R.id.layout_colored).setBackgroundColor(getResources().getColor(R.color.volluto));
            fragmentContainer = (FrameLayout) root.findViewById(R.id.fragment_container);
            // attachToRoot is true, so the inflated layout joins the view hierarchy directly and
            // its children exist by the time onViewCreated looks them up.
            LayoutInflater.from(fragmentContainer.getContext())
                    .inflate(R.layout.playlist_add_content, fragmentContainer, true);
        }

        return root;
    }

    private FrameLayout fragmentContainer;

    private FrameLayout placeHolder;
    private LinearLayout footerHolder;
    private TextView create;

    private FrameLayout emptyView;
    private FrameLayout loadingView;
    private SuperRecyclerView superRecyclerView;
    private BernoulliView bernoulliView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        placeHolder = (FrameLayout) getRoot().findViewById(R.id.place_holder);
        footerHolder = (LinearLayout) getRoot().findViewById(R.id.footer_holder);
        create = (TextView) getRoot().findViewById(R.id.create);

        emptyView = (FrameLayout) getRoot().findViewById(R.id.empty_view);
        loadingView = (FrameLayout) getRoot().findViewById(R.id.loading_view);
        superRecyclerView = (SuperRecyclerView) getRoot().findViewById(R.id.super_recycler_view);
        bernoulliView = (BernoulliView) getRoot().findViewById(R.id.bernoulli_view);

        // Both heights get the same value, so placeHolderHeight - stickyHolderHeight is 0. After
        // clamping, onScrolled therefore always takes its else branch and leaves the placeholder
        // at translation 0.
        placeHolderHeight = getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height);
        stickyHolderHeight = placeHolderHeight;

        emptyView.addView(NoContentManager.buildNoContentViewForDataFragment(getBard(), emptyView));

        // The click pops this fragment first and then adds the editor, passing null, -1 and the
        // stored ids.
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBard().onBackPressed();
                getBard().addFragment(PlaylistCreateEdit.getInstance(null, -1, ids));
            }
        });

        bernoulliView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        bernoulliView.setBackgroundPaintColor(getResources().getColor(R.color.clouds));
        bernoulliView.setRunnerPaintColor(getResources().getColor(R.color.volluto));
        bernoulliView.setAntialiasEnabled(true);

        superRecyclerView.setSticky(true);
        scrollPosition = 0;
        scrollState = RecyclerView.SCROLL_STATE_IDLE;

        superRecyclerView.setHasFixedSize(true);
        superRecyclerView.setLongClickable(true);
        superRecyclerView.setMotionListener(PlaylistAddContent.this);

        // Before any data arrives, only the loading view shows. With the empty view and the list
        // both GONE, onVisibilityChanged also hides the placeholder and the footer.
        onVisibilityChanged(View.GONE, View.VISIBLE, View.GONE);

        dataProvider = new DataProvider();
        // The layout manager and the adapter both receive 2, and both read from the same
        // dataProvider.
        superRecyclerView.setLayoutManager(new DataLayoutManager(getContext(), 2, dataProvider));
        headerHeight = placeHolderHeight;
        dataAdapter = new DataAdapter(getBard(), dataProvider, this, objectBundle, headerHeight, 0, 2, false, false, false, true);
        superRecyclerView.setAdapter(dataAdapter);

        // Loading is deferred to onBounced instead of starting directly in onViewCreated.
        setBouncedCallback(new BardBounceInFragment.BouncedCallback() {
            @Override
            public void onBounced() {
                loadData();
            }
        });

        // super runs last, so the bounced callback is already registered when the base class's
        // onViewCreated executes.
        super.onViewCreated(view, savedInstanceState);
    }

    private DataProvider dataProvider;
    private DataAdapter dataAdapter;
    private DataLoader dataLoader;

    @Override
    public void onDestroyView() {
        if (superRecyclerView != null) {
            superRecyclerView.setItemAnimator(null);
            superRecyclerView.setAdapter(null);
            superRecyclerView = null;
        }
        // A running loader is cancelled, and provider and adapter stay non-null because
        // onCancelled(Boolean) uses them without a null check. Otherwise they are cleared and
        // released here.
        if (dataLoader != null && dataLoader.getStatus() == AsyncTask.Status.RUNNING) {
            dataLoader.cancel(true);
        } else {
            dataProvider.cleanAll();
            dataAdapter.notifyDataSetChanged();
            dataProvider = null;
            dataAdapter = null;
            dataLoader = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onItemViewClicked(View v) {
        // NO_POSITION means the view has no adapter position, for example while it is being removed.
        final int position = superRecyclerView.getChildAdapterPosition(v);
        if (position != RecyclerView.NO_POSITION) {
            final AbstractDataProvider.Data item = dataProvider.getItem(position);
            // Only playlist rows react. The HEADER row added in onPreExecute, and any other type,
            // is ignored.
            if (item.getType() == AbstractDataProvider.Type.LIST_PLAYLIST) {
                // The MediaUtils call runs in onExecute. The events and the back navigation follow
                // in onExecuted, after the ids have been added.
                new BardTask(new BardTask.Builder() {
                    @Override
                    public void onExecute() {
                        int playlistId = item.getId();
                        MediaUtils.addIdsToPlaylist(getBard(), playlistId, ids);
                    }

                    @Override
                    public void onExecuted() {
                        // One event is posted for each playlist type, so listeners for the list of
                        // personal playlists and for a single personal playlist are both told
                        // about the change.
                        EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.PERSONAL_PLAYLISTS));
                        EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST));
                        getBard().onBackPressed();
                    }
                }).execute();
            }
        }
    }

    @Override
    public void onItemViewLongClicked(View v) {}

    @Override
    public void onPopupViewClicked(AbstractDataProvider.Data data) {}

    @Override
    public void onProgressUpdate(AbstractDataProvider.Data... values) {
        // Only the first value is used, a null entry is skipped, and the adapter is refreshed
        // after every inserted item.
        if (values[0] != null) {
            dataProvider.insertItem(values[0]);
            dataAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPreExecute() {
        // Each load starts from an empty provider. A header item with a random id and -1 is then
        // inserted before any loaded rows come through onProgressUpdate.
        bernoulliView.postStart();
        superRecyclerView.setFinishedLoadingData(false);
        dataProvider.cleanAll();
        dataAdapter.notifyDataSetChanged();
        dataProvider.insertItem(
                new Data(
                        dataAdapter.generateRandomId(),
                        null,
                        null,
                        null,
                        -1,
                        AbstractDataProvider.Type.HEADER,
                        false
                )
        );
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        // A false result clears everything, the header included, and a true result keeps the
        // loaded rows. The null check covers the case where onDestroyView has already released the
        // provider and adapter.
        superRecyclerView.setFinishedLoadingData(true);
        if(dataProvider != null && dataAdapter != null) {
            if (!aBoolean) {
                dataProvider.cleanAll();
            }
            dataAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCancelled() {
        onCancelled(true);
    }

    @Override
    public void onCancelled(Boolean aBoolean) {
        dataProvider.cleanAll();
        dataAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDrawCalled() {}

    @Override
    public void onVisibilityChanged(int emptyView, int loadingView, int recyclerView) {
        this.emptyView.setVisibility(emptyView);
        this.loadingView.setVisibility(loadingView);
        this.superRecyclerView.setVisibility(recyclerView);

        // The placeholder follows the list's visibility. The footer shows when either the empty
        // view or the list is visible, so (GONE, VISIBLE, GONE) hides it.
        this.placeHolder.setVisibility(recyclerView);

        if (emptyView != View.VISIBLE && recyclerView != View.VISIBLE) {
            this.footerHolder.setVisibility(View.GONE);
        } else {
            this.footerHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollStateChanged(int newState) {
        // Only the three RecyclerView states are stored; any other value leaves scrollState
        // unchanged.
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
    public void onScrolled(RecyclerView recyclerView, int dX, int dY) {
        // The offset accumulates dY and is clamped at 0. For example, dY 30 gives 30, then dY -50
        // gives -20, which is clamped to 0. The translation is capped at -(placeHolderHeight -
        // stickyHolderHeight).
        scrollPosition += dY;
        if (scrollPosition < 0) scrollPosition = 0;
        if (scrollPosition < placeHolderHeight - stickyHolderHeight) {
            placeHolder.setTranslationY(-scrollPosition);
        } else {
            placeHolder.setTranslationY(-(placeHolderHeight - stickyHolderHeight));
        }
    }

    /**
     * Each call creates a new loader and overwrites the field, so onDestroyView checks and cancels
     * only the latest one.
     */
    public void loadData() {
        dataLoader = new DataLoader(getContext(), objectBundle, this);
        dataLoader.execute();
    }

    public void setIds(ArrayList<Integer> ids) {
        this.ids = ids;
    }

    public void setObjectBundle(ObjectBundle objectBundle) {
        this.objectBundle = objectBundle;
    }

}
