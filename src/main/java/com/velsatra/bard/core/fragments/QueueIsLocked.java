/*
 * Shows a bottom banner with the "queue is locked" message, which slides up and then back down
 * each time pop() is called. onViewCreated parks the banner layer one bottom-fragment height below
 * its resting place, builds the in and out animators, and creates a runnable on the main looper.
 * pop() posts that runnable, which slides the layer in from wherever it currently sits. When the
 * in animation ends, listenerIn starts the out animation, which waits 1400 ms and then slides the
 * layer back down. pop() only does anything between onViewCreated, which creates the handler and
 * runnable, and onDestroyView, which removes and nulls them.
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

public class QueueIsLocked extends BardFragment {
    /*-----------------------------------------------------------------------*/
    /* ------------------------------- Fields -------------------------------*/
    /*-----------------------------------------------------------------------*/
    private Bard bard;

    /**
     * Main-looper handler that pop() posts to; it is non-null only while the view exists, and
     * pop() checks that.
     */
    private Handler handler;
    /**
     * Slides the layer in from its current offset; built in onViewCreated and cleared in
     * onDestroyView.
     */
    private Runnable runnable;

    private View root;

    private View layer;

    private AutoResizeTextView text;

    /**
     * Hidden offset in pixels, equal to bottom_fragment_height; the layer rests at this value when
     * hidden and at 0 when shown, since Y grows downward.
     */
    private float translationYQty;

    private ObjectAnimator animatorIn;
    private ObjectAnimator animatorOut;

    /*-----------------------------------------------------------------------*/
    /*---------------------------- Constructor ------------------------------*/
    /*-----------------------------------------------------------------------*/
    public QueueIsLocked() {
        /** Identifies the fragment between other fragments */
        setFragmentId(this.getClass().getSimpleName());
    }

    /*-----------------------------------------------------------------------*/
    /*---------------------------- Public Methods ---------------------------*/
    /*-----------------------------------------------------------------------*/
    public static QueueIsLocked getInstance() {
        /** Generates the instance */
        return new QueueIsLocked();
    }

    /*-----------------------------------------------------------------------*/
    /*-------------------------- Lifecycle Methods --------------------------*/
    /*-----------------------------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /** Sets the fields */
        bard = (Bard)getActivity();

        // The fragment framework attaches the returned root to the container itself, so no parent
        // is passed here.
        root = inflater.inflate(R.layout.queue_is_locked, null);

        layer = root.findViewById(R.id.layer);

        text = (AutoResizeTextView)root.findViewById(R.id.text);
        text.setText(getResources().getString(R.string.queue_is_locked));

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getDimensionPixelSize gives a whole number of pixels, so the hidden offset is integral
        // even though it is stored as a float.
        translationYQty = getResources().getDimensionPixelSize(R.dimen.bottom_fragment_height);

        // Starts the banner hidden below its resting place; without this it would be visible
        // before the first pop().
        layer.setTranslationY(translationYQty);

        // These start values are replaced by setFloatValues before each start below, so only the
        // property and the interpolator matter here.
        animatorIn = ObjectAnimator.ofFloat(layer, "translationY", translationYQty, 0);
        animatorIn.setInterpolator(new FastOutSlowInInterpolator());
        animatorOut = ObjectAnimator.ofFloat(layer, "translationY", translationYQty, 0);
        animatorOut.setInterpolator(new FastOutSlowInInterpolator());

        // The layer slides in over 350 ms, stays up about 1400 ms while the out animator waits its
        // start delay, then slides down over 350 ms, about 2.1 s in all.
        animatorIn.setDuration(350);
        animatorIn.setStartDelay(0);
        animatorIn.addListener(listenerIn);
        animatorOut.setDuration(350);
        animatorOut.setStartDelay(1400);
        animatorOut.addListener(listenerOut);

        // Binding to the main looper means the animation starts on the UI thread even if pop() is
        // called from another thread.
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                if (animatorIn != null && animatorOut != null) {
                    // Stopping both animators first means a pop() that arrives while the out
                    // animation is waiting or sliding down raises the banner again instead of
                    // letting it leave.
                    animatorIn.cancel();
                    animatorOut.cancel();

                    /** Notation:
                     *
                     *      Y
                     *      ¦
                     *      ¦
                     *      ¦--------- X
                     *
                     *      Y is positive going down.
                     */

                    /** Current coordinates */
                    float translationY = layer.getTranslationY();

                    /** Target coordinates */
                    float targetY = 0;

                    // Starts from the live offset, so the slide has no jump: with a 120 px height
                    // and the layer 60 px down, it animates from 60 to 0.
                    animatorIn.setFloatValues(translationY, targetY);
                    animatorIn.start();
                }
            }
        };
    }

    @Override
    public void onDestroyView() {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            // With both set to null, any later pop() fails its check and posts nothing to a
            // destroyed view.
            handler = null;
            runnable = null;
        }

        super.onDestroyView();
    }

    /*-----------------------------------------------------------------------*/
    /*-------------------------- Utility Methods ----------------------------*/
    /*-----------------------------------------------------------------------*/
    public void pop() {
        Debug.log("CHIAMATO POP !");
        // Taps are ignored while the banner is rising; during the hold or the descent a new pop()
        // restarts the rise.
        if (handler != null && runnable != null && (animatorIn == null || !animatorIn.isRunning())) {
            /** Executes the runnable */
            handler.post(runnable);
        }
    }

    /*-----------------------------------------------------------------------*/
    /*------------------------- Animation Listeners -------------------------*/
    /*-----------------------------------------------------------------------*/
    private Animator.AnimatorListener listenerIn = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // After the rise completes, the out animation is re-armed from where the layer
            // actually stopped.
            animatorIn.cancel();
            animatorOut.cancel();

            /** Notation:
             *
             *      Y
             *      ¦
             *      ¦
             *      ¦--------- X
             *
             *      Y is positive going down.
             */

            /** Current coordinates */
            float translationY = layer.getTranslationY();

            /** Target coordinates */
            float targetY = translationYQty;

            // After a full rise this runs from 0 down to translationYQty, for example from 0 to
            // 120, after the 1400 ms start delay.
            animatorOut.setFloatValues(translationY, targetY);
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
}
