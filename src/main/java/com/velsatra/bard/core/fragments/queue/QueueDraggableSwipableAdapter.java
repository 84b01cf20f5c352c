/*
 * Binds queue entries from an AbstractQueueDataProvider to RecyclerView rows of two kinds, headers
 * and songs, and plugs into the advrecyclerview drag and swipe framework. The adapter never
 * changes the provider itself: drags, right swipes and clicks become EventListener calls. While
 * Variables reports the queue as locked, drag starts, swipes and the row menu are refused and
 * queueIsLocked.pop() is called instead. The entry whose object id equals playingItemId shows an
 * animated BernoulliView in place of its position number.
 */
package com.velsatra.bard.core.fragments.queue;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.LegacySwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.fragments.QueueIsLocked;
import com.velsatra.bard.core.fragments.popup.PopupManager;
import com.velsatra.bard.ui.BernoulliView;
import com.velsatra.bard.util.AdapterUtils;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Variables;
import com.velsatra.bard.util.ViewUtils;

public class QueueDraggableSwipableAdapter
        extends RecyclerView.Adapter<QueueDraggableSwipableAdapter.MyViewHolder>
        implements DraggableItemAdapter<QueueDraggableSwipableAdapter.MyViewHolder>,
        LegacySwipeableItemAdapter<QueueDraggableSwipableAdapter.MyViewHolder> {
    /**
     * Static because the static MyViewHolder reads them in setIsPlayingNow. Every constructor call
     * overwrites them, so the most recently built adapter's colours apply to all holders.
     */
    private static int bernoulliBackgroundColor;
    private static int bernoulliRunnerColor;
    private int lastClickedId = -1;
    private long lastClickedTime = -1;
    private ColorFilter popupColorFilter;
    private PorterDuffColorFilter coloredFilter;
    private ColorFilter lightColorFilter;
    private ViewGroup.LayoutParams headerParams;
    private int placeholderHeight;
    private Bard bard;
    private QueueIsLocked queueIsLocked;
    /**
     * Read for counts, types, ids and bind data; never modified in this class.
     */
    private AbstractQueueDataProvider dataProvider;
    private EventListener mEventListener;
    private View.OnClickListener mItemViewOnClickListener;
    private View.OnClickListener mSwipeableViewContainerOnClickListener;
    /**
     * Holds an object id, not a position, so the highlight follows the entry when it moves.
     */
    private int playingItemId;
    private float textSizeMicro;
    private float textSizeTiny;
    private float textSizeSmall;
    private float textSizeMedium;
    private float textSizeBig;

    public QueueDraggableSwipableAdapter(AbstractQueueDataProvider dataProvider, Bard bard, int placeholderHeight, QueueIsLocked queueIsLocked) {
        this.bard = bard;
        this.dataProvider = dataProvider;
        this.placeholderHeight = placeholderHeight;
        this.queueIsLocked = queueIsLocked;
        // A single LayoutParams object, full width and placeholderHeight tall, which is set on
        // each inflated header view.
        headerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.placeholderHeight);

        mItemViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemViewClick(v);
            }
        };
        mSwipeableViewContainerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwipeableViewContainerClick(v);
            }
        };
        coloredFilter = new PorterDuffColorFilter(bard.getResources().getColor(R.color.turquoise), PorterDuff.Mode.SRC_IN);
        lightColorFilter = new PorterDuffColorFilter(bard.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        popupColorFilter = new PorterDuffColorFilter(bard.getResources().getColor(R.color.silver), PorterDuff.Mode.SRC_IN);

        // DraggableItemAdapter and LegacySwipeableItemAdapter require stable IDs
        setHasStableIds(true);

        bernoulliBackgroundColor = bard.getResources().getColor(R.color.transparent);
        bernoulliRunnerColor = bard.getResources().getColor(R.color.asbestos);

        // Pixel sizes used to shrink the position number as it gains digits.
        textSizeMicro = bard.getResources().getDimensionPixelSize(R.dimen.text_micro);
        textSizeTiny = bard.getResources().getDimensionPixelSize(R.dimen.text_tiny);
        textSizeSmall = bard.getResources().getDimensionPixelSize(R.dimen.text_small);
        textSizeMedium = bard.getResources().getDimensionPixelSize(R.dimen.text_medium);
        textSizeBig = bard.getResources().getDimensionPixelSize(R.dimen.text_big);
    }

    private void onItemViewClick(View v) {
        if (mEventListener != null) {
            //noinspection ConstantConditions
            mEventListener.onItemViewClicked(v, true); // true --- pinned
        }
    }

    /**
     * Reports the enclosing row's item view rather than the clicked container.
     */
    private void onSwipeableViewContainerClick(View v) {
        if (mEventListener != null) {
            //noinspection ConstantConditions
            mEventListener.onItemViewClicked(AdapterUtils.findParentViewHolderItemView(v), false); // false --- not pinned
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the entry's QueueData type, so view types are 1 for songs and 2 for headers.
        return dataProvider.getItem(position).getType();
    }

    @Override
    public long getItemId(int position) {
        // The object id doubles as the stable id; insertItem's duplicate check keeps these ids
        // unique.
        return dataProvider.getItem(position).getObjectId();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        MyViewHolder vh = null;
        try {
            View v;
            switch(viewType) {
                case QueueData.TYPE_ITEM:
                    v = inflater.inflate(R.layout.queue_content_song, parent, false);
                    break;
                case QueueData.TYPE_HEADER:
                    v = inflater.inflate(R.layout.queue_content_header, parent, false);
                    // Headers are sized to placeholderHeight regardless of the layout's own
                    // height.
                    v.setLayoutParams(headerParams);
                    break;
                default:
                    throw new IllegalStateException("Unexpected viewType (= " + viewType + ")");
            }
            vh = new MyViewHolder(v);
        } catch (IllegalStateException e) {

        }
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            switch (holder.getItemViewType()) {
                case QueueData.TYPE_ITEM:
                    onBindSectionItemViewHolder(holder, position);
                    break;
                case QueueData.TYPE_HEADER:
                    onBindSectionHeaderViewHolder(holder, position);
                    break;
                default:
                    throw new IllegalStateException("Unexpected viewType (= " + holder.getItemViewType() + ")");
            }
        } catch (IllegalStateException e) {

        }
    }

    private void onBindSectionHeaderViewHolder(MyViewHolder holder, int position) {
        // Headers get no data; they are only made non-clickable.
        holder.itemView.setClickable(false);
    }

    private void onBindSectionItemViewHolder(MyViewHolder holder, int position) {
        final AbstractQueueDataProvider.Data item = dataProvider.getItem(position);
        // Captured for the popup listener, so the menu receives the entry and position as they
        // were at bind time.
        final int pos = position;
        holder.itemView.setOnClickListener(mItemViewOnClickListener);
        holder.name.setText(item.getInfo1().toUpperCase());
        holder.counter.setText(item.getInfo4());
        // The secondary line joins info2 and info3 with Config.MIDDLE_DOT. info1 is shown
        // upper-cased as the title and info4 as the counter.
        holder.info.setText(item.getInfo2() + Config.MIDDLE_DOT + item.getInfo3());

        holder.container.setOnClickListener(mSwipeableViewContainerOnClickListener);
        holder.popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Variables.isQueueLock()) {
                    if (queueIsLocked != null) {
                        queueIsLocked.pop();
                    }
                } else {
                    PopupManager.createPopup(bard, item, pos);
                }
            }
        });

        // Longer numbers get smaller text: up to 99 uses big, 100-999 medium, 1000-9999 small,
        // 10000-99999 tiny, and anything beyond uses micro. For example, position 1500 falls
        // through to small.
        if (position > 99999) { holder.queuePosition.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMicro); }
        else {
            if (position > 9999) { holder.queuePosition.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTiny); }
            else {
                if (position > 999) { holder.queuePosition.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall); }
                else {
                    if (position > 99) { holder.queuePosition.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium); }

                    else {
                        if (position <= 99) { holder.queuePosition.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBig); }
                    }
                }
            }
        }

        // Shows the zero-based adapter position, so the first row reads 0.
        holder.queuePosition.setText("" + (position));

        // set background resource (target view ID: container)
        final int dragState = holder.getDragStateFlags();
        final int swipeState = holder.getSwipeStateFlags();

        // 0x80000000: state updated, 2: active, 1: dragging / swiping
        if (((dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0) ||
                ((swipeState & SwipeableItemConstants.STATE_FLAG_IS_UPDATED) != 0)) {
            int bgResId;

            // Priority order is active drag, then dragging, then active swipe, then swiping, then
            // normal.
            if ((dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.drawable.bg_item_dragging_active_state;
            } else if ((dragState & DraggableItemConstants.STATE_FLAG_DRAGGING) != 0) {
                bgResId = R.drawable.bg_item_dragging_state;
            } else if ((swipeState & SwipeableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.drawable.bg_item_swiping_active_state;
            } else if ((swipeState & SwipeableItemConstants.STATE_FLAG_SWIPING) != 0) {
                bgResId = R.drawable.bg_item_swiping_state;
            } else {
                bgResId = R.drawable.bg_item_normal_state;
            }

            holder.container.setBackgroundResource(bgResId);
        }
        // The menu icon and the drag grip both get the silver filter on every bind.
        holder.popup.setColorFilter(popupColorFilter);
        holder.dragGrip.setColorFilter(popupColorFilter);

        // set swiping properties
        holder.itemView.setTag(holder);
        // Resets the slide amount so a recycled holder does not start shifted from an earlier
        // swipe.
        holder.setSwipeItemSlideAmount(0.0f);
        // Only rows whose entry id matches get the animation; every other rebound row has it
        // paused and hidden.
        holder.setIsPlayingNow(item.getObjectId()==playingItemId);
    }

    @Override
    public int getItemCount() {
        return dataProvider.getCount();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Dropping an item back on its own slot reports nothing.
        if (fromPosition == toPosition) {
            return;
        }

        // The move is only reported; the provider's list is left unchanged here.
        if (mEventListener != null) {
            //noinspection ConstantConditions
            mEventListener.onItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
        // Defaulting to false covers headers and the locked case, so neither can start a drag.
        boolean value = false;
        if (Variables.isQueueLock()) {
            if (queueIsLocked != null) {
                queueIsLocked.pop();
            }
        } else {
            if (holder.getItemViewType() == QueueData.TYPE_ITEM) {
                // x, y --- relative from the itemView's top-left
                final View containerView = holder.container;
                final View dragHandleView = holder.dragHandle;
                // x and y are relative to itemView, so the container's left/top plus its rounded
                // translation is subtracted to get coordinates inside the container. Example: left
                // 16 and translationX 3.6 give an offset of 16 + 4 = 20, so a touch at x 50
                // becomes 30 before the drag handle hit test.
                final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
                final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);
                value = ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
            }
        }
        return value;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
        // dragging is limited to the section the item belongs to
        int start = findFirstSectionItem(position);
        // Walks outward to the nearest header on each side. Example: for H, a, b, H, c and
        // position 2, the range is 1 to 2, so a song cannot be dragged past a header. A header
        // position would throw here, but onCheckCanStartDrag never lets a header start a drag.
        int end = findLastSectionItem(position);

        return new ItemDraggableRange(start, end);
    }

    @Override
    public void onSetSwipeBackground(MyViewHolder holder, int position, int type) {
        // Any other type leaves 0, and setBackgroundResource(0) removes the background.
        int bgRes = 0;
        switch (type) {
            case SwipeableItemConstants.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_neutral;
                break;
            case SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_left;
                break;
            case SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_right;
                break;
        }

        holder.itemView.setBackgroundResource(bgRes);
    }

    @Override
    public int onGetSwipeReactionType(MyViewHolder holder, int position, int x, int y) {
        // The result stays "no swipe" when the queue is locked, for headers, and when the touch
        // lands on the drag handle, so dragging wins over swiping there.
        int reactionType = SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
        if (Variables.isQueueLock()) {
            if (queueIsLocked != null) {
                queueIsLocked.pop();
            }
        } else {
            if (onCheckCanStartDrag(holder, position, x, y)) {
                reactionType = SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
            } else {
                if (holder.getItemViewType() == QueueData.TYPE_ITEM) {
                    // Songs can only be swiped to the right, which onSwipeItem turns into a
                    // removal.
                    reactionType = SwipeableItemConstants.REACTION_CAN_SWIPE_RIGHT;
                }
            }
        }
        return reactionType;
    }

    @Override
    public int onSwipeItem(MyViewHolder holder, int position, int result) {
        // Only a right swipe asks the library to remove the item; every other result keeps the
        // default reaction.
        int reaction = SwipeableItemConstants.AFTER_SWIPE_REACTION_DEFAULT;
        switch(result) {
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                reaction = SwipeableItemConstants.AFTER_SWIPE_REACTION_REMOVE_ITEM;
                break;
        }
        return reaction;
    }

    @Override
    public void onPerformAfterSwipeReaction(MyViewHolder holder, int position, int result, int reaction) {
        // NO_POSITION means the row no longer has an adapter position, so there is no entry to
        // look up.
        if (position != RecyclerView.NO_POSITION) {
            //noinspection ConstantConditions
            final AbstractQueueDataProvider.Data item = dataProvider.getItem(position);
            // Headers are never reported as removed, and only the remove reaction is forwarded.
            // The listener receives the position, not the entry.
            if (item.getType() != QueueData.TYPE_HEADER) {
                //noinspection ConstantConditions
                if (reaction == SwipeableItemConstants.AFTER_SWIPE_REACTION_REMOVE_ITEM) {
                    if (mEventListener != null) {
                        //noinspection ConstantConditions
                        mEventListener.onItemRemoved(position);
                    }
                }
            }
        }
    }

    private int findFirstSectionItem(int position) {
        final AbstractQueueDataProvider.Data item = dataProvider.getItem(position);

        if (item.getType() == QueueData.TYPE_HEADER) {
            throw new IllegalStateException("section item is expected");
        }

        // Steps back while the previous entry is a song, stopping at 0 or just after a header. For
        // example, position 4 in H, a, b, c, d gives 1.
        int current = position;
        for (; current > 0; current--) {
            final AbstractQueueDataProvider.Data itemCurrent = dataProvider.getItem(current - 1);

            if (itemCurrent.getType() == QueueData.TYPE_HEADER) {
                break;
            }
        }
        return current;
    }

    private int findLastSectionItem(int position) {
        final AbstractQueueDataProvider.Data item = dataProvider.getItem(position);

        if (item.getType() == QueueData.TYPE_HEADER) {
            throw new IllegalStateException("section item is expected");
        }

        int current = position;
        // Mirror of findFirstSectionItem: stops at the last index or just before the next header.
        final int n = getItemCount() - 1;
        for (; current < n; current++) {
            final AbstractQueueDataProvider.Data itemCurrent = dataProvider.getItem(current + 1);

            if (itemCurrent.getType() == QueueData.TYPE_HEADER) {
                break;
            }
        }
        return current;

    }

    /**
     * No notify call is made, so rows show the new playing entry only when they are next bound.
     */
    public void setPlayingItemId(int playingItemId) {
        this.playingItemId = playingItemId;
    }

    /**
     * Scans linearly for the first entry with playingItemId and returns -1 if the playing entry is
     * not in the queue.
     */
    public int getPlayingItemPosition() {
        int playingPosition = -1;
        for (int i=0; i < dataProvider.getCount(); i++) {
            if (dataProvider.getItem(i).getObjectId()==playingItemId) {
                playingPosition = i;
                break;
            }
        }
        return playingPosition;
    }

    public void setEventListener(
            EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Receives the user actions the adapter does not handle itself: removal by right swipe, row
     * clicks and completed moves.
     */
    public interface EventListener {
        void onItemRemoved(int position);

        /**
         * pinned is true for a click on the whole row and false for a click on its swipeable
         * container.
         */
        void onItemViewClicked(View v, boolean pinned);

        void onItemMoved(int fromPosition, int toPosition);
    }

    /**
     * Holds the song-row child views. container is the part that slides during a swipe, and
     * dragHandle is the area whose touch starts a drag.
     */
    public static class MyViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        public ViewGroup container;
        public View dragHandle;
        public BernoulliView bernoulliView;
        public ImageView dragGrip;
        public TextView queuePosition;
        public TextView name;
        public TextView info;
        public TextView counter;
        public ImageView popup;

        public MyViewHolder(View v) {
            super(v);
            container = (ViewGroup) v.findViewById(R.id.container);
            dragHandle = v.findViewById(R.id.drag_handle);
            bernoulliView = (BernoulliView) v.findViewById(R.id.bernoulli_view);
            dragGrip = (ImageView) v.findViewById(R.id.drag_grip);
            queuePosition = (TextView) v.findViewById(R.id.queue_position);
            name = (TextView) v.findViewById(R.id.name);
            info = (TextView) v.findViewById(R.id.info);
            counter = (TextView) v.findViewById(R.id.counter);
            popup = (ImageView) v.findViewById(R.id.popup);
        }

        @Override
        public View getSwipeableContainerView() {
            return container;
        }

        /**
         * Swaps the position number for the running BernoulliView and back again. Both sides use
         * INVISIBLE, so each view keeps its space in the layout.
         */
        public void setIsPlayingNow(boolean isPlayingNow) {
            if (isPlayingNow) {
                queuePosition.setVisibility(View.INVISIBLE);
                bernoulliView.setVisibility(View.VISIBLE);
                bernoulliView.setBackgroundPaintColor(bernoulliBackgroundColor);
                bernoulliView.setRunnerPaintColor(bernoulliRunnerColor);
                bernoulliView.setAntialiasEnabled(true);
                bernoulliView.resume();
                bernoulliView.postStart();
            } else {
                bernoulliView.pause();
                bernoulliView.setAntialiasEnabled(false);
                bernoulliView.setVisibility(View.INVISIBLE);
                queuePosition.setVisibility(View.VISIBLE);
            }
        }
    }
}
