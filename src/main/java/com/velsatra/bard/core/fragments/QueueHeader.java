package com.velsatra.bard.core.fragments;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.ApplicationServiceCommunication;
import com.velsatra.bard.core.events.ExploreUpdate;
import com.velsatra.bard.core.events.MusicPercentValue;
import com.velsatra.bard.core.events.MusicSeekEvent;
import com.velsatra.bard.core.events.QueuePreviewsEvent;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.core.fragments.popup.PopupManager;
import com.velsatra.bard.core.fragments.queue.QueueData;
import com.velsatra.bard.core.fragments.queue.QueuePopup;
import com.velsatra.bard.mediaplayer.MediaHandler;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.ui.DontPressUnderLinearLayout;
import com.velsatra.bard.ui.FlatSeekBar;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.MusicLifecycleObject;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

/**
 * Represents the header fragment of a {@link Queue}
 */
public class QueueHeader extends BardFragment implements FlatSeekBar.OnFlatSeekBarChangeListener, MediaHandler {

    /**
     * Minimum time interval between two clicks on a button
     */
    private static int BUTTON_CLICK_THRESHODS = 250;

    /**
     * This view
     */
    private View root;

    /**
     * The queue disk fragment
     */
    private QueueDisk queueDisk;

    /**
     * The flat seek bar
     */
    private FlatSeekBar flatSeekBar;

    /**
     * The title of the current song
     */
    private AutoResizeTextView songTitle;

    /**
     * The artist - album of the current song
     */
    private AutoResizeTextView songArtistAlbum;

    /**
     * The queue size and current playing song position
     */
    private TextView queueSizeText;

    /**
     * The text containing the informations about repeat mode
     */
    private TextView repeatText;

    /**
     * The next icon
     */
    private ImageView next;

    /**
     * The previous icon
     */
    private ImageView previous;

    /**
     * The shuffle icon
     */
    private ImageView shuffle;

    /**
     * The repeat icon
     */
    private ImageView repeat;

    /**
     * The more icon
     */
    private ImageView more;

    /**
     * The favorite icon
     */
    private ImageView favorite;

    /**
     * The sticky holder
     */
    private FrameLayout stickyHolder;

    /**
     * The view over the queue
     */
    private DontPressUnderLinearLayout invisibleLayer;

    /**
     * The event posted to request actions from the application service
     */
    private ApplicationServiceCommunication applicationServiceCommunication;

    /**
     * The filter for normal colors
     */
    private PorterDuffColorFilter iconsColorFilter;

    /**
     * The filter for enabled colors
     */
    private PorterDuffColorFilter iconsToggledOnColorFilter;

    /**
     * The filter for disabled colors
     */
    private PorterDuffColorFilter iconsToggledOffColorFilter;

    /**
     * The filter for disabled favorite colors
     */
    private PorterDuffColorFilter favoriteDisabledColorFilter;

    /**
     * The filter for enabled favorite colors
     */
    private PorterDuffColorFilter favoriteEnabledColorFilter;

    /**
     * Tells whether the shuffle button accepts clicks
     */
    private boolean shuffleEnabled = true;

    /**
     * Tells whether the repeat button accepts clicks
     */
    private boolean repeatEnabled = true;

    /**
     * The current position in the media player
     */
    private int mediaPlayerPosition = -1;

    /**
     * The MediaPlayer's maximum capacity
     */
    private int maximumMediaPlayerPosition = -1;

    /**
     * The playing position in the queue
     */
    private int playingPosition = -1;

    /**
     * The queue's size
     */
    private int queueSize = -1;

    /**
     * State of the favorite icon
     */
    private int favoriteState = -1;

    /**
     * The title of the song displayed. Used if the queue's header has to be created
     */
    private String songTitleString = null;

    /**
     * The artist - album value of the song displayed. Used if the queue's header has to be created
     */
    private String songArtistAlbumString = null;

    /**
     * The shuffle state of the queue. Used if the queue's header has to be created
     */
    private MusicLifecycleObject.ShuffleState shuffleState = null;

    /**
     * The repeat state of the queue. Used if the queue's header has to be created
     */
    private MusicLifecycleObject.RepeatState repeatState = null;

    /**
     * The time in milliseconds in which the user clicked last time on the repeat button
     */
    private long lastClickedRepeat = 0;

    /**
     * The time in milliseconds in which the user clicked last time on the shuffle button
     */
    private long lastClickedShuffle = 0;

    /**
     * The time in milliseconds in which the user clicked last time on the previous button
     */
    private long lastClickedPrevious = 0;

    /**
     * The time in milliseconds in which the user clicked last time on the next button
     */
    private long lastClickedNext = 0;

    /**
     * A click on the shuffle button is pending
     */
    private boolean shuffleClickPending = false;

    /**
     * A click on the repeat button is pending
     */
    private boolean repeatClickPending = false;

    /**
     * A waveform seeking is still in action
     */
    private boolean seekingAudioPending = false;

    /**
     * A placeholder for popups
     */
    private FrameLayout placeHolder;

    /**
     * The shuffle popup
     */
    private QueuePopup shufflePopup;

    /**
     * The repeat popup
     */
    private QueuePopup repeatPopup;

    /**
     * A runnable that start the waveform waving
     */
    private Runnable waveformStartRunnable = new Runnable() {
        @Override
        public void run() {
            bard.getMenu().getEqualizer().getWaveformView().play();
        }
    };

    /**
     * The ui handler
     */
    private Handler handler;

    /**
     * The queue associated to this view
     */
    private Queue queue;

    /**
     * The Bard activity this view belongs to
     */
    private Bard bard;

    /**
     * Main constructor
     */
    public QueueHeader() {
        // The fragment is identified by its simple class name, so all instances share the same id.
        setFragmentId(getClass().getSimpleName());
    }

    /**
     * Builds a new instance of {@link QueueHeader}
     *
     * @param queue The queue associated to this view
     * @return The new instance
     */
    public static QueueHeader getInstance(Queue queue) {
        QueueHeader queueHeader = new QueueHeader();
        // The queue is held only in a field and is not put into the arguments bundle.
        queueHeader.setQueue(queue);

        return queueHeader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bard = (Bard) getActivity();
        // Inflating without a parent means the layout parameters of the layout's root element are
        // not applied.
        root = inflater.inflate(R.layout.queue_header, null);

        /*
         * Initializes the queue disk fragment
         */
        queueDisk = QueueDisk.getInstance(queue);
        // The disk is added through the activity's fragment manager into a container inside this
        // header's layout. queueDisk is assigned before the transaction runs, so forwarding calls
        // reach it right away.
        bard.getSupportFragmentManager().beginTransaction()
                .add(R.id.queue_disk_container, queueDisk, QueueDisk.class.getSimpleName())
                .commit();

        /*
         * Gets the layout objects
         */
        placeHolder = (FrameLayout) root.findViewById(R.id.place_holder);
        stickyHolder = (FrameLayout) root.findViewById(R.id.sticky_holder);
        songTitle = (AutoResizeTextView) root.findViewById(R.id.song_title);
        songArtistAlbum = (AutoResizeTextView) root.findViewById(R.id.song_artist_album);
        queueSizeText = (TextView) root.findViewById(R.id.queue_size_text);
        repeatText = (TextView) root.findViewById(R.id.repeat_text);
        flatSeekBar = (FlatSeekBar) root.findViewById(R.id.flat_seek_bar);
        next = (ImageView) root.findViewById(R.id.next);
        previous = (ImageView) root.findViewById(R.id.previous);
        shuffle = (ImageView) root.findViewById(R.id.shuffle);
        repeat = (ImageView) root.findViewById(R.id.repeat);
        more = (ImageView) root.findViewById(R.id.more);
        favorite = (ImageView) root.findViewById(R.id.favorite);
        invisibleLayer = (DontPressUnderLinearLayout) root.findViewById(R.id.invisible_layer);
        invisibleLayer.setCallbacks(new DontPressUnderLinearLayout.Callbacks() {
            @Override
            public void onTouched() {
                // Touches on the overlay pop the lock indicator only while the queue lock is on
                // and the indicator exists.
                if (Variables.isQueueLock() && queue.getQueueIsLocked() != null) {
                    queue.getQueueIsLocked().pop();
                }
            }
        });
        // This must follow the lookup of invisibleLayer, because setLocked does nothing while the
        // layer is null.
        setLocked(Variables.isQueueLock());

        // This single event instance is mutated and re-posted by every button listener, so it must
        // exist before onViewCreated attaches them.
        applicationServiceCommunication = new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.NO_EVENT, -1);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Waveform start requests are always posted to the main looper.
        handler = new Handler(Looper.getMainLooper());

        // Values that arrived before the views existed were buffered in fields. They are applied
        // here, and each buffer is reset to its empty marker (null or -1) so it is not replayed
        // again.
        if (playingPosition != -1 && queueSize != -1) {
            onQueueSizeChanged(playingPosition, queueSize);
        }

        if (songTitleString != null) {
            songTitle.setText(songTitleString);
            songTitleString = null;
        }

        if (songArtistAlbumString != null) {
            songArtistAlbum.setText(songArtistAlbumString);
            songArtistAlbumString = null;
        }

        /*
         * Gives colors to icons
         */
        iconsColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        iconsToggledOnColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        iconsToggledOffColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.asbestos), PorterDuff.Mode.SRC_IN);
        favoriteDisabledColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.asbestos), PorterDuff.Mode.SRC_IN);
        favoriteEnabledColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.alizarin), PorterDuff.Mode.SRC_IN);

        /*
         * Initializes the flat seek bar
         */
        flatSeekBar.setOnFlatSeekBarChangeListener(this);
        flatSeekBar.setTouching(false);
        // The buffered position and maximum are applied only if both were set; otherwise the bar
        // keeps its initial state.
        if (mediaPlayerPosition != -1 && maximumMediaPlayerPosition != -1) {
            flatSeekBar.setCurrentCompletionPercent(mediaPlayerPosition, maximumMediaPlayerPosition);

            mediaPlayerPosition = -1;
            maximumMediaPlayerPosition = -1;
        }

        /*
         * Initializes Shuffle popup
         */
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(R.dimen.queue_header_floating_image_side));
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.default_margin);
        // Both popups are shifted left by one floating image side. The shuffle popup uses the
        // default margin from the top.
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.queue_header_floating_image_side);

        shufflePopup = new QueuePopup(placeHolder, layoutParams);

        /*
         * Initializes Repeat popup
         */
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(R.dimen.queue_header_floating_image_side));
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The repeat popup sits one floating button side from the top, below the shuffle popup.
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.queue_header_floating_button_side);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.queue_header_floating_image_side);

        repeatPopup = new QueuePopup(placeHolder, layoutParams);

        /*
         * Sets shuffle and repeat states of the queue
         */
        if (shuffleState != null) {
            // The shuffle icon is dimmed only for OFF; every other state uses the toggled-on
            // filter.
            shuffle.setColorFilter(shuffleState == MusicLifecycleObject.ShuffleState.OFF ? iconsToggledOffColorFilter : iconsToggledOnColorFilter);
            shuffleState = null;
        }
        if (repeatState != null) {
            repeat.setColorFilter(repeatState == MusicLifecycleObject.RepeatState.OFF ?
                    iconsToggledOffColorFilter : iconsToggledOnColorFilter);
            // The repeat label is "A" for ALL, "1" for CURRENT and empty for OFF. This matches
            // onRepeatStateChanged.
            repeatText.setText(repeatState == MusicLifecycleObject.RepeatState.ALL ? "A" :
                    (repeatState == MusicLifecycleObject.RepeatState.CURRENT ? "1" : ""));
            repeatState = null;
        }

        /*
         * Initializes next button
         */
        next.setColorFilter(iconsColorFilter);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickedNext > BUTTON_CLICK_THRESHODS) {
                    lastClickedNext = System.currentTimeMillis();
                    applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.REQUEST_NEXT);
                    // The same event object is reused for every button, so the id must be reset
                    // here. Otherwise it would still carry the last shuffle or repeat value.
                    applicationServiceCommunication.setId(-1);
                    EventBus.getDefault().post(applicationServiceCommunication);
                }
            }
        });

        /*
         * Initializes previous button
         */
        previous.setColorFilter(iconsColorFilter);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickedPrevious > BUTTON_CLICK_THRESHODS) {
                    lastClickedPrevious = System.currentTimeMillis();
                    applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.REQUEST_PREVIOUS);
                    applicationServiceCommunication.setId(-1);
                    EventBus.getDefault().post(applicationServiceCommunication);
                }
            }
        });

        /*
         * Initializes shuffle button
         */
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending flag is set even when the click is throttled or ignored, so the next
                // shuffle state change from any source shows the popup once.
                shuffleClickPending = true;

                // Only one shuffle request is in flight at a time. The button stays disabled until
                // onShuffleStateChanged runs with the views present and sets shuffleEnabled back
                // to true. Clicks within 250 ms of the last accepted one are dropped, and only
                // accepted clicks update the timestamp.
                if (shuffleEnabled && System.currentTimeMillis() - lastClickedShuffle > BUTTON_CLICK_THRESHODS) {
                    lastClickedShuffle = System.currentTimeMillis();
                    shuffleEnabled = false;

                    applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.REQUEST_CHANGE_SHUFFLE_STATE);
                    // The id is 0 while shuffle is on (any state other than OFF) and 1 while it is
                    // off.
                    applicationServiceCommunication.setId(queue.getShuffleState() != MusicLifecycleObject.ShuffleState.OFF ? 0 : 1);
                    EventBus.getDefault().post(applicationServiceCommunication);
                }
            }
        });

        /*
         * Initializes repeat button
         */
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with shuffle, the pending flag is set before the throttle check, so even an
                // ignored click makes the next repeat change show the popup.
                repeatClickPending = true;

                if (repeatEnabled && System.currentTimeMillis() - lastClickedRepeat > BUTTON_CLICK_THRESHODS) {
                    lastClickedRepeat = System.currentTimeMillis();
                    repeatEnabled = false;

                    applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.REQUEST_CHANGE_REPEAT_STATE);
                    // The id depends on the current repeat state: OFF sends 1, CURRENT sends 2,
                    // and any other state sends 0.
                    applicationServiceCommunication.setId(queue.getRepeatState() != MusicLifecycleObject.RepeatState.OFF ?
                            (queue.getRepeatState() == MusicLifecycleObject.RepeatState.CURRENT ? 2 : 0) : 1);
                    EventBus.getDefault().post(applicationServiceCommunication);
                }
            }
        });

        /*
         * Initializes favorite button, which toggles the favorite state of the current song
         */
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon changes only if the database reports that the toggle took effect. The
                // favorites playlist is then told to refresh.
                boolean wasEnabled = Config.database.isSongFavorite(queue.getCurrentSongId());
                boolean isToggled = Config.database.setSongFavorite(queue.getCurrentSongId(), !wasEnabled);
                if (isToggled) {
                    if (!wasEnabled) {
                        favorite.setColorFilter(favoriteEnabledColorFilter);
                    } else {
                        favorite.setColorFilter(favoriteDisabledColorFilter);
                    }
                    EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.FAVORITES));
                }
            }
        });
        // favoriteState is -1 when nothing is buffered, 1 for a favorite song and 0 otherwise. Any
        // other value is cleared without changing the icon.
        if (favoriteState != -1) {
            if (favoriteState == 1) {
                favorite.setColorFilter(favoriteEnabledColorFilter);
            } else {
                if (favoriteState == 0) {
                    favorite.setColorFilter(favoriteDisabledColorFilter);
                }
            }
            favoriteState = -1;
        }

        /*
         * Initializes more button
         */
        more.setColorFilter(iconsColorFilter);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupManager.createPopup(bard);
            }
        });
    }

    @Override
    public void onProgressChanged(FlatSeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStopTrackingTouch(FlatSeekBar seekBar, int progress) {
        // The seek request carries the progress value where the touch ended.
        EventBus.getDefault().post(new MusicSeekEvent(MusicSeekEvent.Event.REQUEST_SEEK, progress));
    }

    @Override
    public void onStartTrackingTouch(FlatSeekBar seekBar, int progress) {
        // The waveform stays paused while the user drags. seekingAudioPending blocks the resume
        // paths in onPlayingStateChanged and onMusicPercentValueEvent until a RESPONSE_SEEK clears
        // it.
        seekingAudioPending = true;
        bard.getMenu().getEqualizer().getWaveformView().pause();
    }

    @Override
    public void onShuffleStateChanged(MusicLifecycleObject.ShuffleState shuffleState) {
        // A null icon means the view is not created yet, so the state is kept for onViewCreated.
        // Otherwise it is applied, any older buffered state is dropped, and the button accepts
        // clicks again.
        if (shuffle == null) {
            this.shuffleState = shuffleState;
        } else {
            if (shuffleState == MusicLifecycleObject.ShuffleState.OFF) {
                shuffle.setColorFilter(iconsToggledOffColorFilter);
                // The popup appears only for a change that follows a click on this button. The
                // flag is consumed so it shows once.
                if (shuffleClickPending) {
                    shuffleClickPending = false;
                    shufflePopup.show(getResources().getString(R.string.shuffle_off));
                }
            } else {
                shuffle.setColorFilter(iconsToggledOnColorFilter);
                if (shuffleClickPending) {
                    shuffleClickPending = false;
                    shufflePopup.show(getResources().getString(R.string.shuffle_on));
                }
            }

            this.shuffleState = null;
            shuffleEnabled = true;
        }


        // The disk receives every shuffle change, whether or not this header's views exist.
        if (queueDisk != null) {
            queueDisk.onShuffleStateChanged(shuffleState);
        }
    }

    @Override
    public void onRepeatStateChanged(MusicLifecycleObject.RepeatState repeatState) {
        // Same buffering rule as shuffle. A null icon stores the state for onViewCreated;
        // otherwise the icon, the label and the click lock are updated.
        if (repeat == null) {
            this.repeatState = repeatState;
        } else {
            if (repeatState == MusicLifecycleObject.RepeatState.OFF) {
                repeat.setColorFilter(iconsToggledOffColorFilter);
                repeatText.setText("");
                if (repeatClickPending) {
                    repeatClickPending = false;
                    repeatPopup.show(getResources().getString(R.string.repeat_off));
                }
            } else {
                repeat.setColorFilter(iconsToggledOnColorFilter);
                if (repeatState == MusicLifecycleObject.RepeatState.CURRENT) {
                    repeatText.setText("1");
                    if (repeatClickPending) {
                        repeatClickPending = false;
                        repeatPopup.show(getResources().getString(R.string.repeat_current));
                    }
                } else {
                    repeatText.setText("A");
                    if (repeatClickPending) {
                        repeatClickPending = false;
                        repeatPopup.show(getResources().getString(R.string.repeat_all));
                    }
                }
            }

            this.repeatState = null;
            repeatEnabled = true;
        }

        if (queueDisk != null) {
            queueDisk.onRepeatStateChanged(repeatState);
        }
    }

    @Override
    public void onSongPlayed(int id) {
        if (flatSeekBar != null) {
            // A new song drops any touch state left on the seek bar.
            flatSeekBar.setTouching(false);
        }

        if (queueDisk != null) {
            queueDisk.onSongPlayed(id);
        }

        // Before the view exists, the favorite flag of the new song is buffered as 1 or 0.
        // Afterwards it is applied at once and any stale buffered value is discarded.
        if (favorite == null) {
            favoriteState = Config.database.isSongFavorite(id) ? 1 : 0;
        } else {
            if (Config.database.isSongFavorite(id)) {
                favorite.setColorFilter(favoriteEnabledColorFilter);
            } else {
                favorite.setColorFilter(favoriteDisabledColorFilter);
            }
            favoriteState = -1;
        }
    }

    @Override
    public boolean onSongRemoved(int position) {
        if (queueDisk != null) {
            queueDisk.onSongRemoved(position);
        }

        // This header never reports the removal as handled; the result is always false.
        return false;
    }

    @Override
    public boolean onSongAdded(QueueData dataItem) {
        if (queueDisk != null) {
            queueDisk.onSongAdded(dataItem);
        }

        // This header never reports the addition as handled; the result is always false.
        return false;
    }

    @Override
    public void onPlayingStateChanged(boolean playingState) {
        // This branches on queue.isPlaying() rather than on the playingState argument. Either way,
        // the state is still forwarded to the disk below.
        if (!queue.isPlaying()) {
            if (bard != null && bard.getMenu() != null && bard.getMenu().getEqualizer() != null &&
                    bard.getMenu().getEqualizer().getWaveformView() != null) {
                bard.getMenu().getEqualizer().getWaveformView().pause();
            }
        } else {
            if (bard != null && bard.getMenu() != null && bard.getMenu().getEqualizer() != null &&
                    bard.getMenu().getEqualizer().getWaveformView() != null &&
                    bard.getMenu().getEqualizer().getWaveformView().isInitialized() &&
                    bard.getMenu().getEqualizer().getWaveformView().isFirstOffsetGave() &&
                    !seekingAudioPending) {
                // The waveform resumes only after it has been initialized and given its first
                // offset, and never while a seek is pending. Playing is posted to the main looper.
                handler.post(waveformStartRunnable);
            }
        }

        if (queueDisk != null) {
            queueDisk.onPlayingStateChanged(playingState);
        }
    }

    @Override
    public void onQueueSizeChanged(int newPosition, int newSize) {
        // Negative arguments leave the stored position or size unchanged. For example, (-1, 12)
        // keeps the old position and stores a size of 12.
        if (newPosition >= 0) {
            playingPosition = newPosition;
        }
        if (newSize >= 0) {
            queueSize = newSize;
        }

        if (queueSizeText != null) {
            // With a playing position of 3 and a new size of 12, this shows "3/12".
            queueSizeText.setText(playingPosition + "/" + newSize);
        }

        if (queueDisk != null) {
            queueDisk.onQueueSizeChanged(newPosition, newSize);
        }
    }

    /**
     * Handles a {@link MusicSeekEvent}
     *
     * @param musicSeekEvent The event to handle
     */
    public void onMusicSeekEvent(MusicSeekEvent musicSeekEvent) {
        if (musicSeekEvent != null) {
            switch (musicSeekEvent.getEvent()) {
                case RESPONSE_SEEK:
                    // The seek response ends a pending seek. The waveform restarts from here only
                    // when it is initialized and has no first offset yet; otherwise the next
                    // progress update gives it its first offset.
                    if (bard.getMenu().getEqualizer().getWaveformView().isInitialized() &&
                            !bard.getMenu().getEqualizer().getWaveformView().isFirstOffsetGave() &&
                            seekingAudioPending) {
                        bard.getMenu().getEqualizer().getWaveformView().setFirstOffsetGave(true);
                        // The offset comes from the seek response value, not from the position the
                        // bar reported when the touch ended.
                        bard.getMenu().getEqualizer().getWaveformView().setOffset(musicSeekEvent.getValue());
                        if (queue.isPlaying()) {
                            handler.post(waveformStartRunnable);
                        }
                    }
                    seekingAudioPending = false;
                    break;
            }
        }
    }

    /**
     * Handles a {@link MusicPercentValue} event
     *
     * @param musicPercentValue The event to handle
     */
    public void onMusicPercentValueEvent(MusicPercentValue musicPercentValue) {
        if (musicPercentValue != null && flatSeekBar != null) {
            flatSeekBar.setCurrentCompletionPercent(musicPercentValue.getMediaPlayerPosition(), musicPercentValue.getMaximumMediaPlayerPosition());
            // The first offset is taken from progress updates only while playing and not seeking.
            // After setFirstOffsetGave(true), later updates move only the seek bar.
            if (bard.getMenu().getEqualizer().getWaveformView().isInitialized() &&
                    !bard.getMenu().getEqualizer().getWaveformView().isFirstOffsetGave() &&
                    !seekingAudioPending &&
                    queue.isPlaying()) {
                bard.getMenu().getEqualizer().getWaveformView().setFirstOffsetGave(true);
                bard.getMenu().getEqualizer().getWaveformView().setOffset(musicPercentValue.getMediaPlayerPosition());
                handler.post(waveformStartRunnable);
            }
        }
    }

    /**
     * Forwards a music sort event to the queue disk
     */
    public void onMusicSortEvent() {
        if (queueDisk != null) {
            queueDisk.onMusicSortEvent();
        }
    }

    /**
     * Forwards a {@link QueuePreviewsEvent} to the queue disk
     *
     * @param queuePreviewsEvent The result object
     */
    public void onQueuePreviewsEvent(QueuePreviewsEvent queuePreviewsEvent) {
        if (queueDisk != null) {
            queueDisk.onQueuePreviewsEvent(queuePreviewsEvent);
        }
    }

    /**
     * Sets the queue associated to this header
     *
     * @param queue The queue to set
     */
    public void setQueue(Queue queue) {
        this.queue = queue;
    }

    /**
     * Sets the flat seek bar position
     *
     * @param mediaPlayerPosition        The media player current position
     * @param maximumMediaPlayerPosition The media player maximum capacity
     */
    public void setFlatSeekBarValues(int mediaPlayerPosition, int maximumMediaPlayerPosition) {
        // While the bar does not exist, both values are buffered and applied in onViewCreated.
        if (flatSeekBar == null) {
            this.mediaPlayerPosition = mediaPlayerPosition;
            this.maximumMediaPlayerPosition = maximumMediaPlayerPosition;
        } else {
            flatSeekBar.setCurrentCompletionPercent(mediaPlayerPosition, maximumMediaPlayerPosition);
        }
    }

    /**
     * Sets a new title of the song
     *
     * @param title       The main title of the song
     * @param albumArtist The artist - album title of the song
     */
    public void onTitleChanged(String title, String albumArtist) {
        // Each text is buffered separately until its view exists. onViewCreated applies it and
        // clears the buffer.
        if (songTitle == null) {
            songTitleString = title;
        } else {
            songTitle.setText(title);
        }
        if (songArtistAlbum == null) {
            songArtistAlbumString = albumArtist;
        } else {
            songArtistAlbum.setText(albumArtist);
        }
    }

    /**
     * Sets the queue in its locked or unlocked state, according to the given parameter
     *
     * @param locked If set, the queue must be locked
     */
    public void setLocked(boolean locked) {
        // Before the view is created this call has no effect. onCreateView applies the lock state
        // itself.
        if (invisibleLayer != null) {
            invisibleLayer.setVisibility(locked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gets the queue disk fragment associated to this queue header
     *
     * @return The queue disk fragment
     */
    public QueueDisk getQueueDisk() {
        return queueDisk;
    }
}
