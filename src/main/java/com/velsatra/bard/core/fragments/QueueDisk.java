/*
 * Shows the playback queue as a disk: a circular cover image framed by concentric ring views, a
 * play/pause control, and a row of thumbnails for queued songs. Taps on play/pause or on a
 * thumbnail post an ApplicationServiceCommunication request through EventBus. Queue changes post a
 * QueuePreviewsEvent request, and the RESPONSE delivered to onQueuePreviewsEvent rebuilds the
 * thumbnails. The Queue must be set through getInstance or setQueue before the views are created,
 * because the callbacks and onViewCreated read it. Playback callbacks that arrive before the views
 * exist are kept in playingState and applied in onViewCreated.
 */
package com.velsatra.bard.core.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.ApplicationServiceCommunication;
import com.velsatra.bard.core.events.QueuePreviewsEvent;
import com.velsatra.bard.core.fragments.queue.DiskAnimator;
import com.velsatra.bard.core.fragments.queue.QueueData;
import com.velsatra.bard.core.fragments.queue.QueuePreview;
import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.mediaplayer.MediaHandler;
import com.velsatra.bard.ui.DontPressUnderLinearLayout;
import com.velsatra.bard.ui.PlayPauseDrawable;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Debug;
import com.velsatra.bard.util.MusicLifecycleObject;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class QueueDisk extends BardFragment implements MediaHandler {

    private Bard bard;
    private View root;
    private PlayPauseDrawable playPauseDrawable;
    private TextView previewsText;
    private ImageView image;
    private View imageBorder;
    private FrameLayout previewsContainer;
    private FrameLayout linesContainer;
    private DontPressUnderLinearLayout invisibleLayer;
    private float baseDiskSide;
    private float imageSide;
    private float imageBorderSide;
    private float buttonSide;
    private Queue queue;
    private DiskAnimator diskAnimator;
    private ArrayList<QueuePreview> previews;
    /**
     * One message object shared by every click handler: each handler overwrites its event and id
     * and then posts this same instance.
     */
    private ApplicationServiceCommunication applicationServiceCommunication;
    /**
     * 1 means playing, 0 means paused and -1 means no state received yet. A state that arrives
     * before the views exist is kept here and applied in onViewCreated.
     */
    private int playingState = -1;

    public QueueDisk() {
        setFragmentId(this.getClass().getSimpleName());
    }

    /**
     * The queue is not checked for null, and the touch callback, the click handlers and
     * onViewCreated all dereference it.
     */
    public static QueueDisk getInstance(Queue queue) {
        QueueDisk instance = new QueueDisk();
        instance.setQueue(queue);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException if the host activity is not a Bard; the reference is later
        // needed for Glide's bitmap pool.
        bard = (Bard) getActivity();
        root = inflater.inflate(R.layout.queue_disk, null);
        applicationServiceCommunication = new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.NO_EVENT, -1);
        previews = new ArrayList<QueuePreview>();

        image = (ImageView) root.findViewById(R.id.image);
        imageBorder = root.findViewById(R.id.image_border);
        linesContainer = (FrameLayout) root.findViewById(R.id.lines_container);
        playPauseDrawable = (PlayPauseDrawable) root.findViewById(R.id.play_pause_drawable);
        previewsText = (TextView) root.findViewById(R.id.queue_previews_text);
        previewsContainer = (FrameLayout) root.findViewById(R.id.queue_previews_container);
        invisibleLayer = (DontPressUnderLinearLayout) root.findViewById(R.id.invisible_layer);
        // While the global queue lock is on, touching the invisible layer calls pop on the queue's
        // lock object, if the queue has one.
        invisibleLayer.setCallbacks(new DontPressUnderLinearLayout.Callbacks() {
            @Override
            public void onTouched() {
                if (Variables.isQueueLock() && queue.getQueueIsLocked() != null) {
                    queue.getQueueIsLocked().pop();
                }
            }
        });
        // setLocked guards against a null layer, so callers may use it before this point; here it
        // applies the current lock once the layer exists.
        setLocked(Variables.isQueueLock());
        // Created in the same call as playPauseDrawable, so a non-null drawable in
        // onPlayingStateChanged means the animator exists too.
        diskAnimator = new DiskAnimator(image, playPauseDrawable);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        android.widget.FrameLayout.LayoutParams objectParams;
        float lineSide;
        int i;
        float numOfLines;
        float addInSize;
        float marginSize;
        View line;
        super.onViewCreated(view, savedInstanceState);
        // Example: a PX_WIDTH of 1080, default_height of 144 and default_margin of 48 give 1080 -
        // 432 + 48 = 696 px.
        baseDiskSide = Config.PX_WIDTH - getResources().getDimensionPixelSize(R.dimen.default_height) * 3.0F + getResources().getDimensionPixelSize(R.dimen.default_margin);
        imageSide = baseDiskSide - getResources().getDimensionPixelSize(R.dimen.default_margin_small);
        // Adding back the small margin that imageSide removed makes the border side equal to
        // baseDiskSide, so the image sits inside it with half a small margin on each edge.
        imageBorderSide = imageSide + getResources().getDimensionPixelSize(R.dimen.default_margin_small);
        buttonSide = getResources().getDimensionPixelSize(R.dimen.queue_disk_play_pause_button_side);
        objectParams = new FrameLayout.LayoutParams((int)imageSide, (int)imageSide);
        objectParams.gravity = Gravity.CENTER;
        image.setLayoutParams(objectParams);
        objectParams = new FrameLayout.LayoutParams((int)imageBorderSide, (int)imageBorderSide);
        objectParams.gravity = Gravity.CENTER;
        imageBorder.setLayoutParams(objectParams);
        marginSize = getResources().getDimensionPixelSize(R.dimen.default_margin);
        // The diameter left for rings between the button and the border, minus a margin on both
        // sides. Example: 696 - 144 - 96 = 456, so 8 phone rings step by 57 px.
        addInSize = (imageBorderSide - buttonSide - marginSize * 2);
        if (Config.TABLET) {
            numOfLines = 12;
        }
        else {
            numOfLines = 8;
        }
        lineSide = addInSize / numOfLines;
        // concentric rings, growing from the play/pause button to the image border
        for (i = 0; i < numOfLines + 1; i++) {
            line = buildDiskLine();
            objectParams = new FrameLayout.LayoutParams((int)(buttonSide + Config.DENSITY + i * lineSide),
                    (int)(buttonSide + Config.DENSITY + i * lineSide));
            objectParams.gravity = Gravity.CENTER;
            line.setLayoutParams(objectParams);
            linesContainer.addView(line);
        }
        playPauseDrawable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during an icon transition are dropped. The icon itself changes only when
                // onPlayingStateChanged arrives, not here.
                if (!playPauseDrawable.isAnimating()) {
                    // The choice comes from the queue's own state, not from playingState.
                    if (queue.isPlaying()) {
                        applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.REQUEST_PAUSE);
                        applicationServiceCommunication.setId(queue.getCurrentSongId());
                        EventBus.getDefault().post(applicationServiceCommunication);
                    }
                    else {
                        applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.REQUEST_RESUME);
                        applicationServiceCommunication.setId(queue.getCurrentSongId());
                        EventBus.getDefault().post(applicationServiceCommunication);
                    }
                }
            }
        });
        // Applies a state saved before the views existed, using the non-animated setters because
        // there is no previous icon to transition from.
        if (playingState == 1) {
            Debug.log("ONVIEWCREATED : PLAYINGSTATE ERA 1, QUINDI SETTO PAUSA E PARTE DISCO");
            playPauseDrawable.setPause();
            diskAnimator.resumeDisk();
        }
        else if (playingState == 0) {
            Debug.log("ONVIEWCREATED : PLAYINGSTATE ERA 0, QUINDI SETTO PLAY E FERMO DISCO");
            playPauseDrawable.setPlay();
            diskAnimator.pauseDisk();
        }
        else {
            Debug.log("ONVIEWCREATED : PLAYINGSTATE ERA -1, QUINDI NON FACCIO NIENTE");
        }
        // The animator is initialized only after any saved state has been applied to it.
        if (!diskAnimator.isInitialized()) {
            diskAnimator.initialize();
        }
        // Replays the queue's current state through the same handlers. The shuffle call and the
        // song call each post a preview request.
        onRepeatStateChanged(queue.getRepeatState());
        onShuffleStateChanged(queue.getShuffleState());
        onSongPlayed(queue.getCurrentSongId());
    }

    //MediaHandler

    @Override
    public void onShuffleStateChanged(MusicLifecycleObject.ShuffleState shuffleState) {
        // Shuffling can change which songs come next, so fresh previews are requested. The request
        // carries no preview list.
        EventBus.getDefault().post(new QueuePreviewsEvent(QueuePreviewsEvent.Event.REQUEST, null));
    }

    /**
     * The repeat mode does not change anything this view shows.
     */
    @Override
    public void onRepeatStateChanged(MusicLifecycleObject.RepeatState repeatState) {
    }

    @Override
    public void onSongPlayed(int id) {
        EventBus.getDefault().post(new QueuePreviewsEvent(QueuePreviewsEvent.Event.REQUEST, null));
    }

    @Override
    public boolean onSongRemoved(int position) {
        return false;
    }

    @Override
    public boolean onSongAdded(QueueData queueData) {
        return false;
    }

    @Override
    public void onPlayingStateChanged(boolean playing) {
        Debug.log("ARRIVATA UNA onPlayingStateChanged CON " + playing);
        // The first state after creation is set without animation (setPause, setPlay). Every later
        // one animates from the current icon (toPause, toPlay).
        if (playingState == -1) {
            Debug.log("PLAYINGSTATE ERA -1");
            // A null drawable means onCreateView has not run yet, so the state is only stored for
            // onViewCreated.
            if (playPauseDrawable == null) {
                playingState = playing ? 1 : 0;
                Debug.log("SALVO VALORE " + playing + " IN " + playingState);
            }
            else {
                if (playing) {
                    Debug.log("SETTO PAUSA E PARTE DISCO");
                    playingState = 1;
                    playPauseDrawable.setPause();
                    diskAnimator.resumeDisk();
                } else {
                    Debug.log("SETTO PLAY E FERMO DISCO");
                    playingState = 0;
                    playPauseDrawable.setPlay();
                    diskAnimator.pauseDisk();
                }
            }
        }
        else {
            Debug.log("PLAYINGSTATE NON ERA -1");
            if (playPauseDrawable == null) {
                playingState = playing ? 1 : 0;
                Debug.log("SALVO VALORE " + playing + " IN " + playingState);
            }
            else {
                if (playing) {
                    Debug.log("CAMBIO IN PAUSA E PARTE DISCO");
                    playingState = 1;
                    playPauseDrawable.toPause();
                    diskAnimator.resumeDisk();
                } else {
                    Debug.log("CAMBIO IN PLAY E FERMO DISCO");
                    playingState = 0;
                    playPauseDrawable.toPlay();
                    diskAnimator.pauseDisk();
                }
            }
        }
    }

    @Override
    public void onQueueSizeChanged(int currentPosition, int currentHolderSize) {
        EventBus.getDefault().post(new QueuePreviewsEvent(QueuePreviewsEvent.Event.REQUEST, null));
    }


    //EVENTS

    public void onQueuePreviewsEvent(QueuePreviewsEvent queuePreviewsEvent) {
        View preview;
        // Only RESPONSE events are handled. REQUEST events, which this class posts, are ignored.
        if (queuePreviewsEvent != null && queuePreviewsEvent.getEvent() == QueuePreviewsEvent.Event.RESPONSE) {
            // Cleared first so that repeated responses replace the thumbnails rather than adding
            // to them.
            previewsContainer.removeAllViews();
            if (queuePreviewsEvent.getPreviews() != null && queuePreviewsEvent.getPreviews().size() > 0) {
                previewsText.setVisibility(View.VISIBLE);
                for (int i = 0; i < queuePreviewsEvent.getPreviews().size(); i++) {
                    // The index sets each thumbnail's offset. A null entry is skipped but still
                    // uses its index, which leaves a gap in the row.
                    preview = buildPreviewObject(queuePreviewsEvent.getPreviews().get(i), i);
                    if (preview != null) {
                        previewsContainer.addView(preview);
                    }
                }
            }
            else {
                previewsText.setVisibility(View.GONE);
            }
        }
    }
    public void onMusicSortEvent() {
        EventBus.getDefault().post(new QueuePreviewsEvent(QueuePreviewsEvent.Event.REQUEST, null));
    }

    //INTERFACE

    public void setImage(String path) {
        if (path == null) {
            image.setImageDrawable(null);
        }
        else {
            Glide
                    .with(this)
                    .load(path)
                    .bitmapTransform(new CropCircleTransformation(Glide.get(bard).getBitmapPool()))
                    .into(image);
        }
    }
    public void setQueue(Queue queue) {
        this.queue = queue;
    }

    //OTHER

    private View buildDiskLine() {
        // Inflating with the parent but without attaching gives the ring FrameLayout-compatible
        // params, which onViewCreated then replaces.
        return LayoutInflater.from(linesContainer.getContext()).inflate(R.layout.queue_line, linesContainer, false);
    }

    private View buildPreviewObject(QueuePreview queuePreview, final int position) {
        View preview;
        final int songId;
        final int albumId;
        Album album;
        android.widget.FrameLayout.LayoutParams previewParams;

        if (queuePreview == null) {
            return null;
        }
        else {
            songId = queuePreview.getId();
            albumId = queuePreview.getAlbumId();
            preview = LayoutInflater.from(previewsContainer.getContext()).inflate(R.layout.queue_preview, previewsContainer, false);
            // When there is no album or no art path, the thumbnail keeps whatever image the
            // queue_preview layout supplies.
            album = Config.database.getAlbumById(albumId);
            if (album != null && album.getAlbumArtPath() != null) {
                Glide
                        .with(this)
                        .load(album.getAlbumArtPath())
                        .bitmapTransform(new CropCircleTransformation(Glide.get(bard).getBitmapPool()))
                        .into((ImageView)preview.findViewById(R.id.image));
            }
            previewParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.queue_preview_side), getResources().getDimensionPixelSize(R.dimen.queue_preview_side));
            previewParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // Thumbnails are anchored to the right edge and shifted left by their index. Example:
            // with a 40 px step, position 2 gets an 80 px right margin, and they overlap whenever
            // the step is smaller than queue_preview_side.
            previewParams.rightMargin = position * getResources().getDimensionPixelSize(R.dimen.queue_preview_margin_from_left);
            preview.setLayoutParams(previewParams);
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for the tapped song through the shared message, then tells the queue
                    // directly so that it can react without waiting.
                    applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.REQUEST_PLAY);
                    applicationServiceCommunication.setId(songId);
                    EventBus.getDefault().post(applicationServiceCommunication);
                    queue.onSongPlayed(songId);
                }
            });
        }
        return preview;
    }
    /**
     * The layer is shown while locked, so touches reach its callback, and it is removed when
     * unlocked.
     */
    public void setLocked(boolean isLocked) {
        if (invisibleLayer != null) {
            invisibleLayer.setVisibility(isLocked ? View.VISIBLE : View.GONE);
        }
    }

    //GETTERS

    public DiskAnimator getDiskAnimator() {
        return diskAnimator;
    }

}
