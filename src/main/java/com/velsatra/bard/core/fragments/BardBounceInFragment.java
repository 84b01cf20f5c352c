/*
 * Inflates a colored header bar with back and more icons, tints both icons white, and drops the
 * colored layer into place with a short overshooting slide when the view is created. Back is
 * routed to the activity's own back handling. An optional callback fires when the slide ends,
 * provided the fragment is still added. The root view and host activity are exposed through
 * getters.
 */
package com.velsatra.bard.core.fragments;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class BardBounceInFragment extends BardFragment {

    private View root;
    private View layoutColored;
    private ImageView back;
    private ImageView more;
    private AutoResizeTextView title;

    private Activity activity;
    private PorterDuffColorFilter iconsColorFilter;

    /**
     * Slide length in milliseconds.
     */
    private int duration = 250;
    private int height;
    /**
     * Both are read in onCreateView; the layer starts shifted up by doubleHeight and comes to rest
     * shifted up by height.
     */
    private int doubleHeight;

    private BouncedCallback bouncedCallback;

    public interface BouncedCallback {
        void onBounced();
    }

    public BardBounceInFragment() {
        setFragmentId(this.getClass().getSimpleName());
    }

    public static BardBounceInFragment getInstance() {
        return new BardBounceInFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Get activity
        activity = getActivity();
        //Get layout
        root = inflater.inflate(R.layout.bounce_in_fragment, null);
        //Find views
        layoutColored = root.findViewById(R.id.layout_colored);
        back = (ImageView) root.findViewById(R.id.back);
        more = (ImageView) root.findViewById(R.id.more);
        title = (AutoResizeTextView) root.findViewById(R.id.title);
        //Pre-calculate height
        height = getResources().getDimensionPixelSize(R.dimen.default_height);
        doubleHeight = getResources().getDimensionPixelSize(R.dimen.bounce_in_fragment_double_height);
        //Return layout
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Prepare icons color filter
        iconsColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        back.setColorFilter(iconsColorFilter);
        more.setColorFilter(iconsColorFilter);
        //Back
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back defers to the activity, so the fragment leaves the same way as with the
                // system back key.
                activity.onBackPressed();
            }
        });
        //Animate colored layout
        layoutColored.setTranslationY(-doubleHeight);
        // An overshoot tension of 2 carries the layer past -height, further down, before it
        // settles back at -height.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(layoutColored, "translationY", -doubleHeight, -height);
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(new OvershootInterpolator(2));
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}
            @Override
            public void onAnimationEnd(Animator animator) {
                // The callback is optional. It must be set before the 250 ms animation ends to be
                // called, and is skipped once the fragment has been removed (Back during the bounce).
                if (bouncedCallback != null && isAdded())
                    bouncedCallback.onBounced();
            }
            @Override
            public void onAnimationCancel(Animator animator) {}
            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        objectAnimator.start();
    }

    /**
     * Null until onCreateView has run.
     */
    public View getRoot() {
        return root;
    }

    public Bard getBard() {
        // Null when the host activity is not a Bard, including before onCreateView stores it.
        return activity instanceof Bard ? (Bard) activity : null;
    }

    public void setBouncedCallback(BouncedCallback bouncedCallback) {
        this.bouncedCallback = bouncedCallback;
    }

}
