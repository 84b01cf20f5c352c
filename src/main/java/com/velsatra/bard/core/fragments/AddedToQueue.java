package com.velsatra.bard.core.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.ApplicationAddEvent;
import com.velsatra.bard.core.events.ApplicationAddGroupEvent;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import de.greenrobot.event.EventBus;

/**
 * Banner that slides up from below when songs are added to the queue, shows the count, then slides
 * back out. Tapping it clears the back stack and selects tab 2.
 */
public class AddedToQueue extends BardFragment {

    private Runnable runnable;
    private Handler handler;

    private View root;
    private Bard bard;
    private View layer;
    private AutoResizeTextView qty;
    private AutoResizeTextView text;

    private ObjectAnimator animatorIn;
    private ObjectAnimator animatorOut;

    private float translationYQty;

    /**
     * Count for the next run of the runnable. It is set to -1 once shown, so a repeated post
     * without a new pop() does nothing. Add events may be posted from other threads, hence
     * volatile.
     */
    private volatile int popQty;

    public AddedToQueue() {
        setFragmentId(this.getClass().getSimpleName());
    }

    public static AddedToQueue getInstance() {
        return new AddedToQueue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Get bard
        bard = (Bard) getActivity();
        //Get layout
        root = inflater.inflate(R.layout.added_to_queue, null);
        layer = root.findViewById(R.id.layer);
        qty = (AutoResizeTextView) root.findViewById(R.id.qty);
        text = (AutoResizeTextView) root.findViewById(R.id.text);
        //Register to event bus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Get translationY
        translationYQty = getResources().getDimensionPixelSize(R.dimen.bottom_fragment_height);
        //Start hidden below
        layer.setTranslationY(translationYQty);
        //Animator in
        animatorIn = ObjectAnimator.ofFloat(layer, "translationY", translationYQty, 0.0f);
        animatorIn.setInterpolator(new FastOutSlowInInterpolator());
        //Animator out
        animatorOut = ObjectAnimator.ofFloat(layer, "translationY", translationYQty, 0.0f);
        animatorOut.setInterpolator(new FastOutSlowInInterpolator());
        //Set animators durations
        animatorIn.setDuration(350);
        // Timeline: wait 350 ms, slide in over 350 ms, rest 1400 ms, slide out over 350 ms. That
        // is about 2.45 s in all.
        animatorIn.setStartDelay(350);
        animatorIn.addListener(listenerIn);
        animatorOut.setDuration(350);
        animatorOut.setStartDelay(1400);
        animatorOut.addListener(listenerOut);
        //Handler & runnable
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                // A group event with no ids gives 0, and the banner is not shown.
                if (popQty >= 1 && animatorIn != null && animatorOut != null) {
                    //Update texts
                    qty.setText("" + popQty);
                    text.setText(popQty == 1 ? getResources().getString(R.string.added_to_queue_singular) : getResources().getString(R.string.added_to_queue_plural));
                    popQty = -1;
                    //Animate in
                    animatorIn.cancel();
                    animatorOut.cancel();
                    float startingTranslationY = layer.getTranslationY();
                    animatorIn.setFloatValues(startingTranslationY, 0.0f);
                    animatorIn.start();
                }
            }
        };
        //Clear back stack and select tab on click
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops fragments until only one remains, then switches tab.
                while (bard.hasMoreThanOneFragment())
                    bard.removeFragment();
                bard.getMenu().selectTab(Menu.QUEUE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        //Unregister from event bus
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        //Bye bye handler
        if (handler != null && runnable != null) {
            // Drops a pending pop so it cannot touch views after they are destroyed. Events were
            // unregistered just above; one still being delivered on another thread finds the
            // handler null in pop().
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
        super.onDestroyView();
    }

    private void pop(int popQty) {
        //Pop them!
        this.popQty = popQty;
        // Updates run on the main looper whatever thread posted the event. Two pops before the
        // runnable runs show only the latest count, for example 3 then 1 shows 1. Without a view
        // there is no handler and no banner to show.
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(runnable);
        }
    }

    private Animator.AnimatorListener listenerIn = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {}
        @Override
        public void onAnimationEnd(Animator animation) {
            animatorIn.cancel();
            animatorOut.cancel();
            float startingTranslationY = layer.getTranslationY();
            // Slides out from wherever the layer is now back to the hidden offset, after the 1400
            // ms start delay.
            animatorOut.setFloatValues(startingTranslationY, translationYQty);
            animatorOut.start();
        }
        @Override
        public void onAnimationCancel(Animator animation) {}
        @Override
        public void onAnimationRepeat(Animator animation) {}
    };

    private Animator.AnimatorListener listenerOut = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {}
        @Override
        public void onAnimationEnd(Animator animation) {}
        @Override
        public void onAnimationCancel(Animator animation) {}
        @Override
        public void onAnimationRepeat(Animator animation) {}
    };

    public void onEvent(ApplicationAddEvent applicationAddEvent) {
        // Id -1 and service-only events never show the banner.
        if (applicationAddEvent != null && applicationAddEvent.getId() != -1) {
            if (!applicationAddEvent.isForServiceOnly())
                pop(1);
        }
    }


    public void onEvent(ApplicationAddGroupEvent applicationAddGroupEvent) {
        if (applicationAddGroupEvent != null && applicationAddGroupEvent.getIds() != null) {
            if (!applicationAddGroupEvent.isForServiceOnly())
                pop(applicationAddGroupEvent.getIds().size());
        }
    }

}
