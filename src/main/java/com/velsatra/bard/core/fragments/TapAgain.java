/*
 * Shows a "tap again" strip that slides up from below the screen and drops back down on its own.
 * onViewCreated builds two translationY animators and a main-thread runnable. pop() posts the
 * runnable, which cancels both animators and slides the layer from where it is to 0. When that
 * slide ends, listenerIn starts the slide back to the hidden offset after a 1400 ms delay. Before
 * onViewCreated or after onDestroyView, pop() does nothing.
 */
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
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.util.Debug;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class TapAgain extends BardFragment {
    private View root;
    private Bard bard;
    private View layer;
    private AutoResizeTextView text;

    private ObjectAnimator animatorIn;
    private ObjectAnimator animatorOut;

    private Runnable runnable;
    private Handler handler;

    /**
     * Hidden offset in pixels, equal to bottom_fragment_height. The layer sits here before the
     * first pop and after each slide down.
     */
    private float translationYQty;

    public TapAgain() {
        setFragmentId(getClass().getSimpleName());
    }

    public static TapAgain getInstance() {
        return new TapAgain();
    }

    private Animator.AnimatorListener listenerIn = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Both are cancelled so that only the out animation runs from here on.
            animatorIn.cancel();
            animatorOut.cancel();

            float startingTranslationY = layer.getTranslationY();

            // Starting from the current translation avoids a jump. The whole cycle is 350 ms up,
            // 1400 ms visible and 350 ms down.
            animatorOut.setFloatValues(startingTranslationY, translationYQty);
            animatorOut.start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private Animator.AnimatorListener listenerOut = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bard = (Bard) getActivity();

        // Inflated with no parent, so the layout is not attached to any container here.
        root = inflater.inflate(R.layout.tap_again, null);

        layer = root.findViewById(R.id.layer);
        text = (AutoResizeTextView) root.findViewById(R.id.text);
        text.setText(getResources().getString(R.string.tap_again));

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        translationYQty = getResources().getDimensionPixelSize(R.dimen.bottom_fragment_height);

        layer.setTranslationY(translationYQty);

        // These start and end values are placeholders; setFloatValues replaces them before every
        // start.
        animatorIn = ObjectAnimator.ofFloat(layer, "translationY", translationYQty, 0);
        animatorIn.setInterpolator(new FastOutSlowInInterpolator());
        animatorOut = ObjectAnimator.ofFloat(layer, "translationY", translationYQty, 0);
        animatorOut.setInterpolator(new FastOutSlowInInterpolator());

        animatorIn.setDuration(350);
        animatorIn.setStartDelay(0);
        animatorIn.addListener(listenerIn);

        animatorOut.setDuration(350);
        animatorOut.setStartDelay(1400);
        animatorOut.addListener(listenerOut);

        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                // Cancelling animatorOut also drops a pending delayed start. A pop during the 1400
                // ms wait or the slide down therefore sends the layer back up from its current
                // position.
                if (animatorIn != null && animatorOut != null) {
                    animatorIn.cancel();
                    animatorOut.cancel();

                    float startingTranslationY = layer.getTranslationY();

                    animatorIn.setFloatValues(startingTranslationY, 0);
                    animatorIn.start();
                }
            }
        };
    }

    @Override
    public void onDestroyView() {
        // Clearing handler and runnable drops any queued pop and turns later pop() calls into
        // no-ops.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }

        super.onDestroyView();
    }

    public void pop() {
        Debug.log("CHIAMATO POP !");
        // Ignored while the slide up is running, so repeated taps do not restart it. During the
        // visible wait or the slide down, it restarts the slide up.
        if (handler != null && runnable != null && (animatorIn == null || !animatorIn.isRunning())) {
            handler.post(runnable);
        }
    }
}
