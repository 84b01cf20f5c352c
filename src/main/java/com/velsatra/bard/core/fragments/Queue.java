/*
 * Shows the playback queue as a RecyclerView list that starts with a header row at index 0, with a
 * header container drawn over it that slides up as the list scrolls. The list can be swiped and
 * dragged through the advrecyclerview managers. It exchanges EventBus messages with the media
 * service: swipes, drags and double taps post requests, and the onEvent handlers apply responses,
 * single and group additions, and lifecycle snapshots to the shared dataProvider. Because of the
 * header row, service indices are list positions minus one and queue sizes are the row count minus
 * one. A song change is held in updateId until item animations end, and swiped removals gather in
 * removeIds and are reported after a short delay.
 */
package com.velsatra.bard.core.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.ApplicationAddEvent;
import com.velsatra.bard.core.events.ApplicationAddGroupEvent;
import com.velsatra.bard.core.events.ApplicationEqualizerCommunication;
import com.velsatra.bard.core.events.ApplicationServiceCommunication;
import com.velsatra.bard.core.events.MusicLifecycleEvent;
import com.velsatra.bard.core.events.MusicPercentValue;
import com.velsatra.bard.core.events.MusicSeekEvent;
import com.velsatra.bard.core.events.MusicSortEvent;
import com.velsatra.bard.core.events.NotificationQueueSizeEvent;
import com.velsatra.bard.core.events.PlayedImmediatelyEvent;
import com.velsatra.bard.core.events.QueueLockToggleEvent;
import com.velsatra.bard.core.events.QueuePreviewsEvent;
import com.velsatra.bard.core.events.ServiceStateEvent;
import com.velsatra.bard.core.fragments.queue.QueueData;
import com.velsatra.bard.core.fragments.queue.QueueDataProvider;
import com.velsatra.bard.core.fragments.queue.QueueDraggableSwipableAdapter;
import com.velsatra.bard.core.threading.BardTask;
import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.database.rawdata.Artist;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.mediaplayer.MediaHandler;
import com.velsatra.bard.mediaplayer.MediaService;
import com.velsatra.bard.ui.NoContentManager;
import com.velsatra.bard.ui.SuperRecyclerView;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.MusicLifecycleObject;
import com.velsatra.bard.util.MusicUtils;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Receives scroll and draw callbacks from SuperRecyclerView, row callbacks from the adapter, and
 * MediaHandler callbacks, which the event handlers below also call directly.
 */
public class Queue extends BardFragment implements SuperRecyclerView.MotionListener, QueueDraggableSwipableAdapter.EventListener, MediaHandler {

    //Parent
    private Bard bard;

    //Views
    private FrameLayout emptyView;
    private FrameLayout loadingView;
    private FrameLayout queueHeaderContainer;
    private SuperRecyclerView superRecyclerView;

    //Layout
    private int placeHolderHeight = 0;
    /**
     * placeHolderHeight is the height of the header row and of the header container;
     * stickyHolderHeight is the part that stays visible. Their difference is how far the header
     * can slide up.
     */
    private int stickyHolderHeight = 0;

    //Animation
    private int scrollPosition = 0;
    /**
     * currentSongId is the song the header shows and updateId a song waiting to be shown; -1
     * means none. removeIds holds the removed songs waiting to be reported to the service.
     */
    private int currentSongId = -1;
    private int updateId = -1;
    private LinkedList<Integer> removeIds = new LinkedList<>();

    //Multi click
    private int lastIdClicked = -1;
    /**
     * Together with lastIdClicked, records the last tap so that a second tap on the same song
     * within 500 ms counts as a double tap; -1 in both means no tap is pending.
     */
    private long lastTimeClicked = -1;

    //Wait until a song is added if present
    private int playedImmediatelyId = -1;

    //Service connection
    private ApplicationServiceCommunication applicationServiceCommunication;

    //Playing
    private boolean playing = false;

    //Disk image
    private String lastImagePath = "";

    //Flags
    private MusicLifecycleObject.ShuffleState shuffleState = MusicLifecycleObject.ShuffleState.OFF;
    /**
     * The cached shuffle, repeat and playing values are pushed to the header again after each song
     * change, and prepareEmptyUI resets them.
     */
    private MusicLifecycleObject.RepeatState repeatState = MusicLifecycleObject.RepeatState.OFF;

    /**
     * Main-looper handler that runs removeRunnable and songPlayedRunnable. It is created in
     * onViewCreated, so row callbacks must not arrive before that.
     */
    private Handler handler;

    private QueueDraggableSwipableAdapter queueAdapter;
    /**
     * Holds queueAdapter wrapped first by the drag manager and then by the swipe manager. The
     * RecyclerView gets this outer adapter, while change notifications are sent to queueAdapter
     * itself.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewTouchActionGuardManager recyclerViewTouchActionGuardManager;
    private RecyclerViewDragDropManager recyclerViewDragDropManager;
    private RecyclerViewSwipeManager recyclerViewSwipeManager;
    /**
     * Besides animating swipes, it acts as the point where onSongPlayed waits before the playing
     * row is changed.
     */
    private SwipeDismissItemAnimator generalItemAnimator;
    /**
     * The list shared by every handler. Its first row is the TYPE_HEADER placeholder, so song rows
     * begin at index 1.
     */
    private QueueDataProvider dataProvider;
    private LinearLayoutManager linearLayoutManager;

    private QueueHeader queueHeader;

    //EventBus
    private MusicSortEvent musicSortEvent;
    /**
     * These event objects, like applicationServiceCommunication, are reused. Each post overwrites
     * their fields, so every subscriber receives the same instance.
     */
    private NotificationQueueSizeEvent notificationQueueSizeEvent;

    //Locker
    private QueueIsLocked queueIsLocked;

    /**
     * Gives every instance the fragment id "Queue".
     */
    public Queue() {
        setFragmentId(this.getClass().getSimpleName());
    }

    /**
     * Returns a new fragment on each call; no instance is kept.
     */
    public static Queue getInstance() {
        return new Queue();
    }

    /**
     * While the first row is visible, scrollPosition follows the absolute Y of the first child,
     * capped at the header's travel. Once the first row has scrolled out of view, the header stays
     * fully collapsed. Example with a travel of 1080: a first child at Y -300 gives 300, and a
     * first child at Y -1200 gives 1080.
     */
    public void onDrawCalled() {
        if (superRecyclerView != null) {
            if (linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                // A jump of half the travel or more since the last value is ignored and the
                // previous value is kept. With a travel of 1080, going from 100 to -700 gives a
                // difference of 600, which is not below 540, so scrollPosition stays 100.
                if (calculateScrollDifference(scrollPosition, superRecyclerView.getChildAt(0).getY()) < (placeHolderHeight - stickyHolderHeight) / 2) {
                    scrollPosition = (int) Math.abs(superRecyclerView.getChildAt(0).getY());

                    if (scrollPosition > placeHolderHeight - stickyHolderHeight) {
                        scrollPosition = placeHolderHeight - stickyHolderHeight;
                    }
                }
            } else {
                // A first visible position past the header row means the header row is gone, so
                // the header is set to its full collapse.
                scrollPosition = placeHolderHeight - stickyHolderHeight;
            }
            // Moving the container up by scrollPosition leaves only its lower sticky strip on
            // screen once it is fully collapsed.
            queueHeaderContainer.setTranslationY(-scrollPosition);
        }
    }

    /**
     * Applies the three View visibility constants to the empty, loading and list views, in that
     * order.
     */
    public void onVisibilityChanged(int emptyVisible, int loadingVisible, int recyclerVisible) {
        emptyView.setVisibility(emptyVisible);
        loadingView.setVisibility(loadingVisible);
        superRecyclerView.setVisibility(recyclerVisible);
    }

    public void onScrollStateChanged(int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE: {
                break;
            }
            case RecyclerView.SCROLL_STATE_DRAGGING: {

                break;
            }
            case RecyclerView.SCROLL_STATE_SETTLING: {

                break;
            }
        }
    }

    public void onScrolled(RecyclerView recyclerView, int xDirection, int yDirection) {

    }

    /**
     * Only finds the views and registers for events. The handlers rely on dataProvider,
     * queueHeader and handler, which are set later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bard = (Bard) getActivity();

        View view = inflater.inflate(R.layout.queue, null);
        emptyView = (FrameLayout) view.findViewById(R.id.empty_view);
        emptyView.addView(NoContentManager.buildNoContentViewForQueue(bard, emptyView));

        loadingView = (FrameLayout) view.findViewById(R.id.loading_view);
        queueHeaderContainer = (FrameLayout) view.findViewById(R.id.queue_header_container);

        superRecyclerView = (SuperRecyclerView) view.findViewById(R.id.super_recycler_view);

        // A placeholder event; its event and id are overwritten before every post.
        applicationServiceCommunication = new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.NO_EVENT, -1);

        musicSortEvent = new MusicSortEvent(-1, -1, false);
        notificationQueueSizeEvent = new NotificationQueueSizeEvent(-1, -1);

        // EventBus throws when the same subscriber registers twice, so the registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        queueIsLocked = QueueIsLocked.getInstance();
        // This child fragment is passed to the adapter, and its pop() is shown whenever a swipe,
        // drag or tap is attempted while Variables.isQueueLock() is set.
        getChildFragmentManager().beginTransaction().add(R.id.queue_is_locked_fragment_container, queueIsLocked, QueueIsLocked.class.getSimpleName()).commit();

        // Example: with Config.PX_WIDTH at 1080 and default_height at 168, the placeholder is 1248
        // px, the sticky part is 168 px, and the header can slide up 1080 px.
        placeHolderHeight = (int) (Config.PX_WIDTH + getResources().getDimensionPixelSize(R.dimen.default_height));
        stickyHolderHeight = getResources().getDimensionPixelSize(R.dimen.default_height);

        handler = new Handler(Looper.getMainLooper());

        recyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // Vertical scrolling is intercepted while item animations run.
        recyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        recyclerViewTouchActionGuardManager.setEnabled(true);

        recyclerViewDragDropManager = new RecyclerViewDragDropManager();
        recyclerViewSwipeManager = new RecyclerViewSwipeManager();

        LinkedList<QueueData> data = new LinkedList<>();
        // The list starts with a single header row, object id 0, so every song row sits at index 1
        // or later.
        data.add(data.size(), new QueueData(0, null, null, null, null, null, QueueData.TYPE_HEADER));

        dataProvider = new QueueDataProvider(data);

        final QueueDraggableSwipableAdapter adapter = new QueueDraggableSwipableAdapter(dataProvider, bard, placeHolderHeight, queueIsLocked);
        adapter.setEventListener(Queue.this);
        queueAdapter = adapter;

        // The swipe manager wraps the drag-wrapped adapter, so the drag wrapper sits innermost
        // around queueAdapter.
        wrappedAdapter = recyclerViewDragDropManager.createWrappedAdapter(queueAdapter);
        wrappedAdapter = recyclerViewSwipeManager.createWrappedAdapter(wrappedAdapter);

        generalItemAnimator = new SwipeDismissItemAnimator();
        // Lets notifyItemChanged on the old and new playing rows animate when the song changes.
        generalItemAnimator.setSupportsChangeAnimations(true);

        superRecyclerView.setSticky(true);

        superRecyclerView.setFinishedLoadingData(true);
        superRecyclerView.setHasFixedSize(false);
        superRecyclerView.setLongClickable(false);

        superRecyclerView.setMotionListener(this);

        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        superRecyclerView.setLayoutManager(linearLayoutManager);
        superRecyclerView.setAdapter(wrappedAdapter);
        superRecyclerView.setItemAnimator(generalItemAnimator);

        // The touch guard is attached first, then the swipe manager, then the drag manager, all
        // after the wrapped adapter is set.
        recyclerViewTouchActionGuardManager.attachRecyclerView(superRecyclerView);
        recyclerViewDragDropManager.setItemSettleBackIntoPlaceAnimationInterpolator(new FastOutSlowInInterpolator());
        recyclerViewDragDropManager.setSwapTargetTranslationInterpolator(new FastOutSlowInInterpolator());

        recyclerViewSwipeManager.attachRecyclerView(superRecyclerView);
        recyclerViewDragDropManager.attachRecyclerView(superRecyclerView);

        // The header container gets the same height as the header row, pinned to the top, so the
        // two line up before any scroll.
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, placeHolderHeight);
        headerParams.gravity = Gravity.TOP;
        queueHeaderContainer.setLayoutParams(headerParams);

        queueHeader = QueueHeader.getInstance(this);
        // QueueHeader goes into this fragment's container through the activity's fragment manager,
        // not the child fragment manager.
        bard.getSupportFragmentManager().beginTransaction().add(R.id.queue_header_container, queueHeader, QueueHeader.class.getSimpleName()).commit();

        // Starts from the reset state with the header hidden. When the service is already running,
        // the list is refilled by the RESPONSE_INFO_FIRST reply that REQUEST_INFO_FIRST asks for,
        // and the header is shown without waiting for a ServiceStateEvent.
        prepareEmptyUI();

        if (MediaService.running) {
            EventBus.getDefault().post(new MusicLifecycleEvent(MusicLifecycleEvent.State.REQUEST_INFO_FIRST, null));
            queueHeaderContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering first keeps events from reaching views and adapters that are released
        // below.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Removals still waiting for their delay are reported now, while the list they read
        // still exists.
        if (handler != null) {
            handler.removeCallbacks(removeRunnable);
            // removeRunnable calls onQueueSizeChanged through queueAdapter, so it has to run
            // before queueAdapter is set to null near the end.
            removeRunnable.run();
        }

        if (queueIsLocked != null) {
            queueIsLocked.onDestroyView();
        }

        if (recyclerViewDragDropManager != null) {
            recyclerViewDragDropManager.release();
            recyclerViewDragDropManager = null;
        }

        if (recyclerViewSwipeManager != null) {
            recyclerViewSwipeManager.release();
            recyclerViewSwipeManager = null;
        }

        if (recyclerViewTouchActionGuardManager != null) {
            recyclerViewTouchActionGuardManager.release();
            recyclerViewTouchActionGuardManager = null;
        }

        if (superRecyclerView != null) {
            superRecyclerView.setItemAnimator(null);
            superRecyclerView.setAdapter(null);
            superRecyclerView = null;
        }

        // After the RecyclerView has dropped the adapter, the whole wrapper chain around
        // queueAdapter is released.
        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        // BardTask callbacks that finish later check queueAdapter for null and do nothing.
        queueAdapter = null;

        super.onDestroyView();
    }

    @Override
    public void onItemRemoved(int position) {
        // While the queue is locked, a swipe only shows the lock notice and the list is left
        // unchanged.
        if (Variables.isQueueLock()) {
            if (queueIsLocked != null) {
                queueIsLocked.pop();
            }
        } else {
            if (position >= 0 && position <= dataProvider.getCount() - 1) {
                // The id is read before removal because afterwards the position refers to the next
                // row.
                removeIds.add(dataProvider.getItem(position).getObjectId());

                final boolean ret = dataProvider.removeItem(position);

                if (ret) {
                    queueAdapter.notifyItemRemoved(position);
                    // Each swipe posts removeRunnable again without cancelling an earlier post.
                    // Example: swipes 100 ms apart lead to a run at 400 ms that reports both ids,
                    // and the later run finds the list empty. The delay drops to 0 when only one
                    // row, the header, remains.
                    handler.postDelayed(removeRunnable, dataProvider.getCount() > 1 ? 400 : 0);
                } else {
                    // A failed removal takes back the id queued just above, so the service is not
                    // told to remove a song that is still shown.
                    removeIds.removeLast();
                }
            }
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        if (Variables.isQueueLock()) {
            if (queueIsLocked != null) {
                queueIsLocked.pop();
            }
        } else {
            // Drops on the same position or outside the list are ignored.
            if (fromPosition != toPosition &&
                    fromPosition >= 0 && fromPosition <= dataProvider.getCount() - 1 &&
                    toPosition >= 0 && toPosition <= dataProvider.getCount() - 1) {

                // Service indices leave out the header row. Example: a drag from list position 3
                // to 1 is sent as 2 to 0.
                musicSortEvent.setFrom(fromPosition - 1);
                musicSortEvent.setTo(toPosition - 1);
                musicSortEvent.setResponse(false);
                // Posted with response false; onEvent(MusicSortEvent) ignores it and acts only on
                // the service's reply marked as a response.
                EventBus.getDefault().post(musicSortEvent);

                // The row is moved locally right away, without waiting for the service's reply.
                dataProvider.moveItem(fromPosition, toPosition);
                queueAdapter.notifyItemMoved(fromPosition, toPosition);
                onQueueSizeChanged(queueAdapter.getPlayingItemPosition(), dataProvider.getCount() - 1);
            }
        }
    }

    @Override
    public void onItemViewClicked(View v, boolean pinned) {
        if (Variables.isQueueLock()) {
            if (queueIsLocked != null) {
                queueIsLocked.pop();
            }
        } else {
            // The position comes from the RecyclerView for the tapped view, so it already counts
            // the header row.
            int position = superRecyclerView.getChildAdapterPosition(v);
            if (position >= 0 && position <= dataProvider.getCount() - 1) {
                final int id = dataProvider.getItem(position).getObjectId();

                // Example: taps on id 42 at 1000 ms and 1300 ms are 300 ms apart, under 500, so
                // play is requested. A tap on another id, or after 500 ms, starts a new pair.
                if (id == lastIdClicked && System.currentTimeMillis() - lastTimeClicked < 500) {
                    applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.REQUEST_PLAY);
                    applicationServiceCommunication.setId(id);

                    EventBus.getDefault().post(applicationServiceCommunication);
                    // The row is marked as playing locally without waiting for RESPONSE_PLAY.
                    onSongPlayed(id);

                    // Clearing both values makes a third quick tap start a new pair instead of
                    // playing again.
                    lastIdClicked = -1;
                    lastTimeClicked = -1;
                } else {
                    lastIdClicked = id;
                    lastTimeClicked = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void onShuffleStateChanged(MusicLifecycleObject.ShuffleState newState) {
        shuffleState = newState;
        queueHeader.onShuffleStateChanged(newState);
    }

    @Override
    public void onRepeatStateChanged(MusicLifecycleObject.RepeatState newState) {
        repeatState = newState;
        queueHeader.onRepeatStateChanged(newState);
    }

    @Override
    public void onSongPlayed(int newId) {
        updateId = newId;
        // ItemAnimator.isRunning calls the listener at once if no animation runs, or when all of
        // them finish. Repeated calls before songPlayedRunnable runs only overwrite updateId, so
        // only the latest id is shown.
        generalItemAnimator.isRunning(songPlayedAnimationEnd);
        // The header is told at once, while the row highlight and title wait for the runnable.
        queueHeader.onSongPlayed(newId);
    }

    /**
     * Removes a row on the service's side of the exchange, from RESPONSE_REMOVE or lifecycle sync,
     * so nothing is posted back to the service.
     */
    @Override
    public boolean onSongRemoved(int position) {
        final boolean ret = dataProvider.removeItem(position);

        if (ret) {
            queueAdapter.notifyItemRemoved(position);
        }

        // The size is sent again even when no row was removed.
        onQueueSizeChanged(queueAdapter.getPlayingItemPosition(), dataProvider.getCount() - 1);

        return ret;
    }

    @Override
    public boolean onSongAdded(final QueueData dataItem) {
        final boolean ret = dataProvider.insertItem(dataItem);

        if (ret) {
            // The full redraw after the insert notification also refreshes the header row and the
            // playing highlight.
            queueAdapter.notifyItemInserted(dataProvider.getCount());
            queueAdapter.notifyDataSetChanged();
            // Each successful add raises the menu's queue counter by one.
            bard.getMenu().getQueueCounter().popNotifications(1);
        }

        // The header hears of the song even when insertion failed.
        queueHeader.onSongAdded(dataItem);

        return ret;
    }

    @Override
    public void onPlayingStateChanged(boolean newState) {
        playing = newState;
        queueHeader.onPlayingStateChanged(newState);
    }

    /**
     * Callers pass the playing row's position and the row count minus the header, so an empty
     * queue reports size 0.
     */
    @Override
    public void onQueueSizeChanged(int newPosition, int newSize) {
        // A full redraw keeps every row's index-based contents current after any size change.
        queueAdapter.notifyDataSetChanged();

        queueHeader.onQueueSizeChanged(newPosition, newSize);

        notificationQueueSizeEvent.setNewPosition(newPosition);
        notificationQueueSizeEvent.setNewSize(newSize);
        EventBus.getDefault().post(notificationQueueSizeEvent);
    }

    private Runnable songPlayedRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing happens when no change is pending or when the pending id is the one already
            // shown.
            if (updateId != -1) {
                if (currentSongId != updateId) {
                    // The old playing position is taken before the new id is set, so both the old
                    // and the new row get rebound; -1 means the id has no row.
                    final int previousPlayingId = queueAdapter.getPlayingItemPosition();

                    queueAdapter.setPlayingItemId(updateId);

                    final int currentPlayingId = queueAdapter.getPlayingItemPosition();

                    if (previousPlayingId != -1) {
                        queueAdapter.notifyItemChanged(previousPlayingId);
                    }

                    if (currentPlayingId != -1) {
                        queueAdapter.notifyItemChanged(currentPlayingId);
                    }

                    // A missing song still leads to a title update, with the unknown string for
                    // both title and subtitle.
                    Song song = Config.database.getSongById(updateId);

                    if (song != null) {
                        bard.getMenu().getEqualizer().loadSoundFileInToWaveformView(song);
                    }

                    String title, subtitle;

                    if (song != null && song.getName() != null) {
                        title = song.getName();

                        final Artist artist = Config.database.getArtistById(song.getArtist());
                        final Album album = Config.database.getAlbumById(song.getAlbum());

                        // Example: artist "A" with album "B" gives "A | B"; only the artist gives
                        // "A"; only the album gives "B"; neither gives the unknown string.
                        if (album != null && artist != null && album.getName() != null && artist.getName() != null) {
                            subtitle = artist.getName() + " | " + album.getName();
                        } else if (artist != null && artist.getName() != null) {
                            subtitle = artist.getName();
                        } else if (album != null && album.getName() != null) {
                            subtitle = album.getName();
                        } else {
                            subtitle = getResources().getString(R.string.unknown);
                        }

                        // The disk animator is set up the first time a known song is shown;
                        // prepareEmptyUI destroys it again.
                        if (queueHeader != null && queueHeader.getQueueDisk() != null && queueHeader.getQueueDisk().getDiskAnimator() != null && !queueHeader.getQueueDisk().getDiskAnimator().isInitialized()) {
                            queueHeader.getQueueDisk().getDiskAnimator().initialize();
                        }

                        // lastImagePath keeps the same album art from being loaded again for
                        // consecutive songs of one album.
                        if (album != null && album.getAlbumArtPath() != null) {
                            if (!lastImagePath.equals(album.getAlbumArtPath())) {
                                if (queueHeader != null && queueHeader.getQueueDisk() != null) {
                                    queueHeader.getQueueDisk().setImage(album.getAlbumArtPath());
                                }
                                lastImagePath = album.getAlbumArtPath();
                            }
                        } else {
                            if (queueHeader != null && queueHeader.getQueueDisk() != null) {
                                queueHeader.getQueueDisk().setImage(null);
                            }
                            // Clearing the path makes the next song with art always load its
                            // image.
                            lastImagePath = "";
                        }
                    } else {
                        title = getResources().getString(R.string.unknown);
                        subtitle = getResources().getString(R.string.unknown);
                    }

                    if (queueHeader != null) {
                        queueHeader.onTitleChanged(title, subtitle);
                    }

                    // After the title changes, the size, shuffle, repeat and playing state are
                    // pushed to the header again from the cached fields.
                    onQueueSizeChanged(queueAdapter.getPlayingItemPosition(), dataProvider.getCount() - 1);
                    onShuffleStateChanged(shuffleState);
                    onRepeatStateChanged(repeatState);
                    onPlayingStateChanged(playing);

                    // Recording the shown id makes a later call with the same id a no-op until
                    // prepareEmptyUI resets it to -1.
                    currentSongId = updateId;
                    updateId = -1;
                }
            }
        }
    };

    private Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            // An empty list means nothing is pending. Every pending removal is reported, so a
            // second swipe within the delay does not drop the first.
            if (!removeIds.isEmpty()) {
                // Ids are polled in the order they were swiped, and each one overwrites the shared
                // event before it is posted.
                while (!removeIds.isEmpty()) {
                    applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.REQUEST_REMOVE);
                    applicationServiceCommunication.setId(removeIds.poll());

                    EventBus.getDefault().post(applicationServiceCommunication);
                }

                // One size update follows the whole batch, not one per id.
                onQueueSizeChanged(queueAdapter.getPlayingItemPosition(), dataProvider.getCount() - 1);
            }
        }
    };

    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener songPlayedAnimationEnd = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
        @Override
        public void onAnimationsFinished() {
            if (updateId != -1) {
                // Posting to the handler moves the update into a later main-thread message, out of
                // the animator's callback.
                handler.post(songPlayedRunnable);
            }
        }
    };

    //Response from the service
    public void onEvent(ApplicationServiceCommunication event) {
        // Requests this class posts use the same event type, but only RESPONSE_ values have cases
        // here, so those requests are ignored.
        switch (event.getEvent()) {
            case RESPONSE_REMOVE: {
                // Only the first row with the id is removed. A song that was already swiped away
                // locally has no row, so nothing changes.
                for (int i = 0; i < dataProvider.getCount(); i++) {
                    if (dataProvider.getItem(i).getObjectId() == event.getId()) {
                        onSongRemoved(i);
                        break;
                    }
                }
                break;
            }
            // This case has no break, so it goes on into RESPONSE_RESUME, and a play response also
            // sets the playing state to true.
            case RESPONSE_PLAY: {
                onSongPlayed(event.getId());
            }
            case RESPONSE_RESUME: {
                onPlayingStateChanged(true);
                break;
            }
            case RESPONSE_PAUSE: {
                onPlayingStateChanged(false);
                break;
            }
            case RESPONSE_CHANGE_SHUFFLE_STATE: {
                // An id of 0 means OFF and any other id means ON.
                onShuffleStateChanged(event.getId() == 0 ? MusicLifecycleObject.ShuffleState.OFF : MusicLifecycleObject.ShuffleState.ON);
                break;
            }
            case RESPONSE_CHANGE_REPEAT_STATE: {
                // An id of 0 means OFF, 1 means CURRENT, and any other value means ALL.
                onRepeatStateChanged(event.getId() == 0 ? MusicLifecycleObject.RepeatState.OFF : (event.getId() == 1 ? MusicLifecycleObject.RepeatState.CURRENT : MusicLifecycleObject.RepeatState.ALL));
                break;
            }
        }
    }

    //Response from MusicLifecycle
    public void onEvent(MusicLifecycleEvent music) {
        // Only RESPONSE_INFO_FIRST with a song list is handled; any other state does nothing.
        if (music != null && music.getMusicLifecycleObject() != null && music.getMusicLifecycleObject().getSongs() != null) {
            switch (music.getState()) {
                case RESPONSE_INFO_FIRST: {
                    final MusicLifecycleObject lifecycleObject = music.getMusicLifecycleObject();
                    queueHeader.setFlatSeekBarValues(lifecycleObject.getMediaPlayerPosition(), lifecycleObject.getMaximumMediaPlayerPosition());

                    // The list is reconciled only when the service's song count differs from the
                    // row count minus the header.
                    if (lifecycleObject.getSongs().size() != dataProvider.getCount() - 1) {
                        // Each service song whose id has no row is appended in service order,
                        // through onSongAdded.
                        for (int i = 0; i < lifecycleObject.getSongs().size(); i++) {
                            boolean isToAdd = true;

                            for (int j = 0; j < dataProvider.getCount(); j++) {
                                if (j >= 0 && j <= dataProvider.getCount() - 1) {
                                    if (dataProvider.getItem(j).getObjectId() == lifecycleObject.getSongs().get(i).getId()) {
                                        isToAdd = false;
                                    }
                                }
                            }

                            if (isToAdd) {
                                final Album album = Config.database.getAlbumById(lifecycleObject.getSongs().get(i).getAlbum());
                                final Artist artist = Config.database.getArtistById(lifecycleObject.getSongs().get(i).getArtist());

                                final QueueData dataItem = new QueueData(lifecycleObject.getSongs().get(i).getId(), album != null ? album.getAlbumArtPath() : "", lifecycleObject.getSongs().get(i).getName(), artist != null ? artist.getName() : "", album != null ? album.getName() : "", MusicUtils.milliSecondsToTimer(lifecycleObject.getSongs().get(i).getDuration()), QueueData.TYPE_ITEM);
                                onSongAdded(dataItem);
                            }
                        }

                        // Going backwards means removing row k cannot shift a row that has not
                        // been checked yet. Example: rows [header, 5, 7] and service songs [7, 9]
                        // first become [header, 5, 7, 9]; then 9 and 7 are kept, 5 is removed, and
                        // the header is skipped by its type.
                        for (int k = dataProvider.getCount() - 1; k >= 0; k--) {
                            boolean isToRemove = true;

                            for (int l = 0; l < lifecycleObject.getSongs().size(); l++) {
                                if (k >= 0 && k <= dataProvider.getCount() - 1) {
                                    if (dataProvider.getItem(k).getObjectId() == lifecycleObject.getSongs().get(l).getId()) {
                                        isToRemove = false;
                                    }
                                }
                            }

                            if (isToRemove && k >= 0 && k <= dataProvider.getCount() - 1) {
                                //Avoid the placeholder
                                if (dataProvider.getItem(k).getType() == QueueData.TYPE_ITEM) {
                                    onSongRemoved(k);
                                }
                            }
                        }
                    }

                    // The state is applied even when no sync was needed. onSongPlayed comes last,
                    // so the highlight looks up rows that have already been added.
                    onShuffleStateChanged(lifecycleObject.getShuffleState());
                    onRepeatStateChanged(lifecycleObject.getRepeatState());
                    onPlayingStateChanged(lifecycleObject.isRunning());
                    onSongPlayed(lifecycleObject.getCurrentId());
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    //Single song added to the queue
    public void onEvent(final ApplicationAddEvent applicationAddEvent) {
        // Events meant only for the service, or with id -1, are skipped.
        if (applicationAddEvent != null && applicationAddEvent.getId() != -1 && !applicationAddEvent.isForServiceOnly()) {
            new BardTask(new BardTask.Builder() {
                QueueData queueData;

                public void onExecute() {
                    // onExecute only builds the row from the database; onExecuted adds it to the
                    // list.
                    final Song song = Config.database.getSongById(applicationAddEvent.getId());
                    if (song != null) {
                        final Album album = Config.database.getAlbumById(song.getAlbum());
                        final Artist artist = Config.database.getArtistById(song.getArtist());

                        queueData = new QueueData(song.getId(), album != null ? album.getAlbumArtPath() : "", song.getName(), artist != null ? artist.getName() : "", album != null ? album.getName() : "", MusicUtils.milliSecondsToTimer(song.getDuration()), QueueData.TYPE_ITEM);
                    }
                }

                public void onExecuted() {
                    // A task that ends after the view is gone has no list left to add to.
                    if (queueData != null && queueAdapter != null) {
                        if (onSongAdded(queueData)) {
                            onQueueSizeChanged(queueAdapter.getPlayingItemPosition(), dataProvider.getCount() - 1);

                            // Completes a PlayedImmediatelyEvent that arrived before its song was
                            // in the list: play is requested and the pending id cleared.
                            if (playedImmediatelyId != -1 && queueData.getObjectId() == playedImmediatelyId) {
                                EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.REQUEST_PLAY, playedImmediatelyId));
                                onSongPlayed(playedImmediatelyId);
                                playedImmediatelyId = -1;
                            }
                        }
                    }
                }
            }).execute();
        }
    }

    //Group of songs added to the queue
    public void onEvent(final ApplicationAddGroupEvent applicationAddGroupEvent) {
        // Events without ids, or meant only for the service, are skipped.
        if (applicationAddGroupEvent != null && applicationAddGroupEvent.getIds() != null && !applicationAddGroupEvent.isForServiceOnly()) {
            new BardTask(new BardTask.Builder() {
                ArrayList<QueueData> queueData;

                public void onExecute() {
                    queueData = new ArrayList<>();

                    // Ids with no song in the database are left out, so the group may add fewer
                    // rows than ids.
                    for (int i = 0; i < applicationAddGroupEvent.getIds().size(); i++) {
                        final Song song = Config.database.getSongById(applicationAddGroupEvent.getIds().get(i));
                        if (song != null) {
                            final Album album = Config.database.getAlbumById(song.getAlbum());
                            final Artist artist = Config.database.getArtistById(song.getArtist());

                            queueData.add(new QueueData(song.getId(), album != null ? album.getAlbumArtPath() : "", song.getName(), artist != null ? artist.getName() : "", album != null ? album.getName() : "", MusicUtils.milliSecondsToTimer(song.getDuration()), QueueData.TYPE_ITEM));
                        }
                    }
                }

                public void onExecuted() {
                    // An empty result, where no ids resolved to songs, changes nothing, and so
                    // does a task that ends after the view is gone.
                    if (queueData.size() > 0 && queueAdapter != null) {
                        // Each onSongAdded already notifies the adapter and the counter; the
                        // redraw and size update below run once for the whole group.
                        for (QueueData qd : queueData) {
                            onSongAdded(qd);
                        }

                        queueAdapter.notifyDataSetChanged();
                        onQueueSizeChanged(queueAdapter.getPlayingItemPosition(), dataProvider.getCount() - 1);
                    }
                }
            }).execute();
        }
    }

    //Service Response
    public void onEvent(ServiceStateEvent serviceStateEvent) {
        // A true state shows the header and redraws; false resets everything through
        // prepareEmptyUI.
        if (serviceStateEvent != null) {
            if (serviceStateEvent.getState()) {
                prepareFullUI();
            } else {
                prepareEmptyUI();
            }
        }
    }

    //Equalizer response
    public void onEvent(ApplicationEqualizerCommunication applicationEqualizerCommunication) {
        // Each RESPONSE_n applies to band n. The slider moves only for user-requested changes,
        // while the band value is always set. The value is cast to short.
        switch (applicationEqualizerCommunication.getEvent()) {
            case RESPONSE_0: {
                if (bard.getMenu().getEqualizer() != null) {
                    if (applicationEqualizerCommunication.isUserRequested()) {
                        bard.getMenu().getEqualizer().setValueOfSlider(0, (short) applicationEqualizerCommunication.getValue());
                    }

                    bard.getMenu().getEqualizer().setValueOfBand(0, (short) applicationEqualizerCommunication.getValue());
                }
                break;
            }
            case RESPONSE_1: {
                if (bard.getMenu().getEqualizer() != null) {
                    if (applicationEqualizerCommunication.isUserRequested()) {
                        bard.getMenu().getEqualizer().setValueOfSlider(1, (short) applicationEqualizerCommunication.getValue());
                    }

                    bard.getMenu().getEqualizer().setValueOfBand(1, (short) applicationEqualizerCommunication.getValue());
                }
                break;
            }
            case RESPONSE_2: {
                if (bard.getMenu().getEqualizer() != null) {
                    if (applicationEqualizerCommunication.isUserRequested()) {
                        bard.getMenu().getEqualizer().setValueOfSlider(2, (short) applicationEqualizerCommunication.getValue());
                    }

                    bard.getMenu().getEqualizer().setValueOfBand(2, (short) applicationEqualizerCommunication.getValue());
                }
                break;
            }
            case RESPONSE_3: {
                if (bard.getMenu().getEqualizer() != null) {
                    if (applicationEqualizerCommunication.isUserRequested()) {
                        bard.getMenu().getEqualizer().setValueOfSlider(3, (short) applicationEqualizerCommunication.getValue());
                    }

                    bard.getMenu().getEqualizer().setValueOfBand(3, (short) applicationEqualizerCommunication.getValue());
                }
                break;
            }
            case RESPONSE_4: {
                if (bard.getMenu().getEqualizer() != null) {
                    if (applicationEqualizerCommunication.isUserRequested()) {
                        bard.getMenu().getEqualizer().setValueOfSlider(4, (short) applicationEqualizerCommunication.getValue());
                    }

                    bard.getMenu().getEqualizer().setValueOfBand(4, (short) applicationEqualizerCommunication.getValue());
                }
                break;
            }
        }
    }

    //Seek bar event
    public void onEvent(MusicSeekEvent musicSeekEvent) {
        // The seek, percent and preview events are passed to the header as they come.
        queueHeader.onMusicSeekEvent(musicSeekEvent);
    }

    //Percent value event
    public void onEvent(MusicPercentValue musicPercentValue) {
        queueHeader.onMusicPercentValueEvent(musicPercentValue);
    }

    //Queue Previews event
    public void onEvent(QueuePreviewsEvent queuePreviewsEvent) {
        queueHeader.onQueuePreviewsEvent(queuePreviewsEvent);
    }

    //Music sort event
    public void onEvent(MusicSortEvent musicSortEvent) {
        // This class receives its own sort posts too; only the service's reply, marked as a
        // response, reaches the header.
        if (musicSortEvent != null && musicSortEvent.isResponse()) {
            queueHeader.onMusicSortEvent();
        }
    }

    //Queue lock toggle
    public void onEvent(QueueLockToggleEvent queueLockToggleEvent) {
        // The lock state is applied to both the header and its disk.
        queueHeader.setLocked(queueLockToggleEvent.isToggled());
        queueHeader.getQueueDisk().setLocked(queueLockToggleEvent.isToggled());
    }

    //Played immediately
    public void onEvent(PlayedImmediatelyEvent playedImmediatelyEvent) {
        // If a row already has the id, play is requested now. Otherwise the id waits in
        // playedImmediatelyId until an ApplicationAddEvent for it completes. Only one id can wait,
        // and a newer event replaces it.
        if (playedImmediatelyEvent != null) {
            //If the song has been already added, skip the wait for addition
            for (int i = 0; i < dataProvider.getCount(); i++) {
                if (dataProvider.getItem(i).getObjectId() == playedImmediatelyEvent.getId()) {
                    EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.REQUEST_PLAY, playedImmediatelyEvent.getId()));
                    onSongPlayed(playedImmediatelyEvent.getId());
                    return;
                }
            }

            playedImmediatelyId = playedImmediatelyEvent.getId();
        }
    }

    /**
     * Returns the fragment to its state with no service: waveform released, header hidden, disk
     * animator destroyed, data and counter cleared, list scrolled to the top, and the flags and
     * ids reset.
     */
    public void prepareEmptyUI() {
        if (bard.getMenu().getEqualizer().getWaveformView() != null) {
            bard.getMenu().getEqualizer().getWaveformView().release();
        }

        queueHeaderContainer.setVisibility(View.GONE);

        if (queueHeader != null && queueHeader.getQueueDisk() != null && queueHeader.getQueueDisk().getDiskAnimator() != null && queueHeader.getQueueDisk().getDiskAnimator().isInitialized()) {
            queueHeader.getQueueDisk().getDiskAnimator().destroyDisk();
        }

        dataProvider.cleanAll();
        bard.getMenu().getQueueCounter().expireAll();

        superRecyclerView.scrollToPosition(0);
        linearLayoutManager.scrollToPosition(0);

        shuffleState = MusicLifecycleObject.ShuffleState.OFF;
        repeatState = MusicLifecycleObject.RepeatState.OFF;
        playing = false;

        queueAdapter.setPlayingItemId(-1);

        scrollPosition = 0;
        // Resetting both ids lets the next onSongPlayed for any id pass songPlayedRunnable's
        // check.
        currentSongId = -1;
        updateId = -1;

        queueAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the header and reapplies the current lock from Variables to the header and its disk.
     */
    private void prepareFullUI() {
        queueHeaderContainer.setVisibility(View.VISIBLE);

        queueAdapter.notifyDataSetChanged();

        queueHeader.setLocked(Variables.isQueueLock());
        queueHeader.getQueueDisk().setLocked(Variables.isQueueLock());
    }

    private float calculateScrollDifference(float oldPosition, float newPosition) {
        // The difference between absolute values, so the sign is ignored. Example: old 100 and new
        // -700 give 700 - 100 = 600.
        return Math.max(Math.abs(oldPosition), Math.abs(newPosition)) - Math.min(Math.abs(oldPosition), Math.abs(newPosition));
    }

    public ArrayList<Integer> getAllIdsInQueue() {
        ArrayList<Integer> ids = new ArrayList<>();

        // Before onViewCreated, with no provider yet, an empty list is returned.
        if (dataProvider != null && dataProvider.getCount() > 0) {
            for (int i = 0; i < dataProvider.getCount(); i++) {
                //Exclude placeholder
                if (dataProvider.getItem(i).getType() == QueueData.TYPE_ITEM) {
                    ids.add(dataProvider.getItem(i).getObjectId());
                }
            }
        }

        return ids;
    }

    /**
     * The id shown in the header, not one still waiting in updateId; -1 after a reset.
     */
    public int getCurrentSongId() {
        return currentSongId;
    }

    public boolean isPlaying() {
        return playing;
    }

    public MusicLifecycleObject.ShuffleState getShuffleState() {
        return shuffleState;
    }

    public MusicLifecycleObject.RepeatState getRepeatState() {
        return repeatState;
    }

    public QueueIsLocked getQueueIsLocked() {
        return queueIsLocked;
    }

}
