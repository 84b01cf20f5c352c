/*
 * Shows a short text message in an overlay view added to a given parent, keeps it fully visible
 * for one second and then fades it out over one more second. The constructor inflates the layout,
 * tints the triangle image white, attaches the view to the parent at zero alpha, and prepares an
 * alpha animator plus a main-thread runnable that starts it. Each show call sets the text, stops
 * any fade in progress, and restarts the one-second wait.
 */
package com.velsatra.bard.core.fragments.queue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * This creates a popup that will let the user know some action has happened.
 */

public class QueuePopup {

    private View root;
    private TextView label;
    private ObjectAnimator animator;
    private Handler handler;
    private Runnable runnable;

    /**
     * The popup adds itself to the parent, so callers only construct it and then call show.
     */
    public QueuePopup(ViewGroup parent, FrameLayout.LayoutParams rootParams) {
        /// Instantiate the view
        root = LayoutInflater.from(parent.getContext()).inflate(R.layout.queue_popup, parent, false);
        root.setLayoutParams(rootParams);
        ((ImageView) root.findViewById(R.id.triangle)).setColorFilter(
        new PorterDuffColorFilter(parent.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN));
        label = (TextView) root.findViewById(R.id.label);
        parent.addView(root);

        // Create the fade-out animation
        animator = ObjectAnimator.ofFloat(root, "alpha", 1f, 0f);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(1000);
        // Bound to the main looper so the delayed fade always starts on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        };

        // Starts invisible, so nothing appears until show sets the alpha to 1.
        root.setAlpha(0f);
    }

    public void show(String label) {
        this.label.setText(label);

        // Cancelling a running fade and removing the pending start restarts the timer. For
        // example, two calls 0.5 s apart keep the popup at full alpha until 1.5 s after the first
        // call, and the fade ends at 2.5 s.
        if (animator.isRunning()) {
            animator.cancel();
        }
        handler.removeCallbacks(runnable);
        root.setAlpha(1f);

        handler.postDelayed(runnable, 1000);
    }
}
