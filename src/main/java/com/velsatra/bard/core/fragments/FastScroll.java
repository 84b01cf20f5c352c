/*
 * Shows a side index strip that slides in from the right. Dragging a finger along it maps the
 * vertical position to an entry of mapData, shows that entry's label in a thumb moved to match,
 * and reports the index through the Event callback. mapData must be set before the view is
 * created, since onViewCreated divides the track height by its size. TouchableFrameLayout forwards
 * touches to onTouchEvent, where DOWN, MOVE and UP/CANCEL form one drag. showFastScroll and
 * hideFastScroll slide translationX between 0 and the strip width and need the view to exist,
 * which isInitialized reports.
 */
package com.velsatra.bard.core.fragments;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.fragments.contents.FastScrollObject;
import com.velsatra.bard.ui.TouchableFrameLayout;
import com.velsatra.bard.util.Config;

import java.util.ArrayList;

public class FastScroll extends BardFragment implements TouchableFrameLayout.TouchEvent {

    private View root;
    private ArrayList<FastScrollObject> mapData;
    private Bard bard;
    private TouchableFrameLayout contentLayout;
    private RelativeLayout draggableLayout;
    private TextView letter;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; MOVE events outside that window are
     * ignored.
     */
    private boolean touching;
    private boolean animating;
    private String animationProperty;
    private int duration;
    private boolean initialized;
    private float width;
    private float top;
    private float bottom;
    /**
     * Track height in pixels that the thumb can travel; draggableSection is this height divided by
     * the entry count, the step per index.
     */
    private float draggableSpace;
    private float draggableSection;
    private ObjectAnimator animator;
    private Event scrollEvent;

    public static FastScroll getInstance(ArrayList<FastScrollObject> mapData, Event scrollEvent) {
        FastScroll fastScroll = new FastScroll();
        fastScroll.setMapData(mapData);
        fastScroll.setEvent(scrollEvent);
        return fastScroll;
    }

    public FastScroll() {
        setFragmentId(this.getClass().getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bard = ((Bard) getActivity());
        root = inflater.inflate(R.layout.fast_scroll, null);
        contentLayout = (TouchableFrameLayout) root.findViewById(R.id.content_layout);
        draggableLayout = (RelativeLayout) root.findViewById(R.id.draggable_layout);
        letter = (TextView) root.findViewById(R.id.letter);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentLayout.setTouchEvent(this);
        // Worked example with DENSITY 2.0 and PX_HEIGHT 1920: width is 96, and 1920 − 96 − 112 −
        // 48 − 48 leaves a 1616 px track. With 26 entries, each step is about 62.15 px.
        width = Config.DENSITY * 48.0f;
        draggableSpace = Config.PX_HEIGHT;
        draggableSpace -= width;
        draggableSpace -= Config.DENSITY * 56.0f;
        top = Config.DENSITY * 24.0f;
        bottom = Config.DENSITY * 24.0f;
        draggableSpace -= top;
        draggableSpace -= bottom;
        // An empty mapData makes this infinite, and setCurrentPosition then ignores every index
        // because its range check fails.
        draggableSection = draggableSpace / (float) mapData.size();
        duration = 250;
        animationProperty = "translationX";
        // The strip starts hidden, pushed right by its own width; showFastScroll slides it to 0.
        contentLayout.setTranslationX(width);
        initialized = true;
        touching = false;
        animating = false;
        // Shows the first entry's label with the thumb at the top of the track.
        setCurrentPosition(0);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean processed = true;
        // y is measured from the top margin and clamped to [0, draggableSpace], so touches above
        // or below the track pin to its ends.
        float y = event.getY() - top;
        if (y < 0) y = 0;
        if (y > draggableSpace) y = draggableSpace;
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                if (touching) touching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    // Scale y to an index and truncate. Example: 26 entries, 1616 px, y = 800
                    // gives 26 / 1616 * 800 ≈ 12.87, so the index is 12. Moves are only acted on
                    // between DOWN and UP/CANCEL. y = draggableSpace would give the size itself, so
                    // the index is held to the last entry.
                    int position = Math.min((int) ((((float) mapData.size() / draggableSpace) * y)), mapData.size() - 1);
                    setCurrentPosition(position);
                    if (scrollEvent != null) scrollEvent.onFastScrolled(position);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (!touching) touching = true;
                break;
            case MotionEvent.ACTION_UP:
                if (touching) touching = false;
                break;
            default:
                // Other actions are reported as unhandled.
                processed = false;
        }
        return processed;
    }

    public void setCurrentPosition(int position) {
        // Out-of-range indexes are ignored. Example: position 12 with a 62.15 px step moves the
        // thumb about 745.8 px down.
        if (position >= 0 && position <= mapData.size() - 1) {
            letter.setText(mapData.get(position).getValue());
            draggableLayout.setTranslationY(draggableSection * (float) position);
        }
    }

    public void showFastScroll() {
        // A running animation is cancelled first, and the new one starts from the current
        // translationX, so reversing mid-slide continues from where the strip is instead of
        // jumping.
        if (isAnimating()) animator.cancel();
        animator = ObjectAnimator.ofFloat(contentLayout, animationProperty, contentLayout.getTranslationX(), 0);
        animator.setDuration(duration);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.start();
    }

    public void hideFastScroll() {
        if (isAnimating()) animator.cancel();
        animator = ObjectAnimator.ofFloat(contentLayout, animationProperty, contentLayout.getTranslationX(), width);
        animator.setDuration(duration);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.start();
    }

    public boolean isAnimating() {
        // Also refreshes the animating field as a side effect.
        animating = (animator != null && animator.isRunning());
        return animating;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isTouching() {
        return touching;
    }

    public void setEvent(Event event) {
        this.scrollEvent = event;
    }

    public void setMapData(ArrayList<FastScrollObject> mapData) {
        this.mapData = mapData;
    }

    public ArrayList<FastScrollObject> getMapData() {
        return mapData;
    }

    /**
     * Receives the mapData index chosen on each drag move.
     */
    public interface Event {
        void onFastScrolled(int position);
    }
}
