/*
 * Builds a tour slide that stacks eight list rows over a telephone frame and loops a double-tap
 * demonstration between rows 0 and 2. The constructor keeps the views of those two rows in
 * parallel lists and builds one set of six animators for each row. startAnimate launches the row 0
 * set; when a set's colored-line fade-out ends it launches the other set, but only while the
 * shared animating flag is true. stopAnimate clears the flag, cancels every animator and restores
 * the starting state with row 2 active.
 */
package com.velsatra.bard.core.fragments.tour;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.velsatra.bard.R;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.ui.BernoulliView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class DoubleTapSlide extends Slide
{
	/**
	 * Full-size layer added to the container; every row is placed inside it.
	 */
	private FrameLayout root;

	/**
	 * All eight rows in order; the three lists below hold only rows 0 and 2, so their index 0 is
	 * row 0 and index 1 is row 2.
	 */
	private ArrayList<View> views;
	private ArrayList<BernoulliView> bernoullies;
	private ArrayList<View> coloredLines;
	private ArrayList<View> fingers;

	/**
	 * Animators named Zero act on row 0's views and those named Two on row 2's; A and B are the
	 * first and second tap of the double tap.
	 */
	private ObjectAnimator fadeInZeroA;
	private ObjectAnimator fadeOutZeroA;
	private ObjectAnimator fadeInZeroB;
	private ObjectAnimator fadeOutZeroB;
	private ObjectAnimator fadeInGreenZero;
	private ObjectAnimator fadeOutGreenTwo;
	private ObjectAnimator fadeInTwoA;
	private ObjectAnimator fadeOutTwoA;
	private ObjectAnimator fadeInTwoB;
	private ObjectAnimator fadeOutTwoB;
	private ObjectAnimator fadeInGreenTwo;
	private ObjectAnimator fadeOutGreenZero;

	/**
	 * Set only by startAnimate and cleared by stopAnimate; the end listeners test it so the loop
	 * stops after a stop call.
	 */
	private boolean animating;

	public DoubleTapSlide(int position, FrameLayout telephoneView, FrameLayout containerView)
	{
		super(position, telephoneView, containerView);

		// Set up double tap view
		root = (FrameLayout) LayoutInflater.from(containerView.getContext())
		                                   .inflate(R.layout.tour_double_tap, containerView, false);
		// Overrides the inflated layout params so the layer fills the container.
		root.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		                                                  LayoutParams.MATCH_PARENT));
		containerView.addView(root);

		// Position the telephone and set the title
		telephoneView.setTranslationY(
				root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_top_bottom) +
				root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_telephone_side_left_right));
		// The title is found in the telephone's parent, so the telephone must already sit in a
		// FrameLayout parent holding a title view when this runs.
		AutoResizeTextView text = (AutoResizeTextView) ((FrameLayout) telephoneView.getParent()).findViewById(R.id.title);
		text.setText(telephoneView.getContext().getResources().getString(R.string.tour_slide_4_a));

		views = new ArrayList<>();
		bernoullies = new ArrayList<>();
		coloredLines = new ArrayList<>();
		fingers = new ArrayList<>();

		// Set up list items; only the first and third are animated
		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		                                                      root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height));
		viewParams.gravity = Gravity.TOP;
		// Stacks rows by translation, since all share one top-gravity LayoutParams: row i sits at
		// i times the item height, so row 3 sits at three item heights.
		for (int i=0; i<8; i++)
		{
			// Each row is inflated without attaching and then added to root; views.get(i) below is
			// this same row because i always equals size minus one.
			views.add(LayoutInflater.from(root.getContext()).inflate(R.layout.tour_double_tap_element, root, false));
			views.get(views.size()-1).setLayoutParams(viewParams);
			root.addView(views.get(views.size() - 1));
			views.get(views.size() - 1).setTranslationY(root.getContext().getResources().getDimensionPixelSize(R.dimen.tour_list_item_height) * i);

			// Only the first and third element show colored lines and a finger
			if (i != 0 && i != 2)
			{
				// Rows other than 0 and 2 show no lines or finger.
				views.get(i).findViewById(R.id.colored_lines).setVisibility(View.GONE);
				views.get(i).findViewById(R.id.finger).setVisibility(View.GONE);
			}
			else
			{
				bernoullies.add((BernoulliView) views.get(i).findViewById(R.id.bernoulli_view));
				bernoullies.get(bernoullies.size() - 1).setBackgroundPaintColor(root.getResources().getColor(R.color.transparent));
				bernoullies.get(bernoullies.size() - 1).setRunnerPaintColor(root.getResources().getColor(R.color.white));

				coloredLines.add(views.get(i).findViewById(R.id.colored_lines));
				// Lines and finger start invisible; the animators fade them in.
				coloredLines.get(coloredLines.size() - 1).setAlpha(0f);

				fingers.add(views.get(i).findViewById(R.id.finger));
				fingers.get(fingers.size() - 1).setAlpha(0f);
			}

			// Hides every runner, rows 0 and 2 included; the end of the constructor and the tap
			// listeners make one visible at a time.
			views.get(i).findViewById(R.id.bernoulli_view).setVisibility(View.GONE);
		}


		// Double tap on the first animated element
		fadeInZeroA = ObjectAnimator.ofFloat(fingers.get(0), "alpha", 0f, 1f);
		fadeInZeroA.setStartDelay(1350);
		fadeInZeroA.setDuration(87);
		fadeInZeroA.setInterpolator(new AccelerateInterpolator());
		fadeOutZeroA = ObjectAnimator.ofFloat(fingers.get(0), "alpha", 1f, 0f);
		fadeOutZeroA.setStartDelay(1437);
		fadeOutZeroA.setDuration(350);
		fadeOutZeroA.setInterpolator(new DecelerateInterpolator());
		fadeInZeroB = ObjectAnimator.ofFloat(fingers.get(0), "alpha", 0f, 1f);
		fadeInZeroB.setStartDelay(1787);
		fadeInZeroB.setDuration(87);
		fadeInZeroB.setInterpolator(new AccelerateInterpolator());
		fadeOutZeroB = ObjectAnimator.ofFloat(fingers.get(0), "alpha", 1f, 0f);
		fadeOutZeroB.setStartDelay(1874);
		fadeOutZeroB.setDuration(350);
		fadeOutZeroB.setInterpolator(new DecelerateInterpolator());
		// After the second tap the runner moves from row 2 to row 0; this can also run when
		// stopAnimate cancels the animator, which is why stopAnimate resets the runners
		// afterwards.
		fadeOutZeroB.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {}

			@Override public void onAnimationEnd(Animator animation)
			{
				bernoullies.get(1).postStop();
				bernoullies.get(1).setVisibility(View.GONE);
				bernoullies.get(0).setVisibility(View.VISIBLE);
				bernoullies.get(0).postStart();
			}

			@Override public void onAnimationCancel(Animator animation) {}

			@Override public void onAnimationRepeat(Animator animation) {}
		});
		fadeInGreenZero  = ObjectAnimator.ofFloat(coloredLines.get(0), "alpha", 0f, 1f);
		fadeInGreenZero.setStartDelay(1874);
		fadeInGreenZero.setDuration(350);
		fadeInGreenZero.setInterpolator(new FastOutSlowInInterpolator());
		fadeOutGreenTwo = ObjectAnimator.ofFloat(coloredLines.get(1), "alpha", 1f, 0f);
		fadeOutGreenTwo.setStartDelay(1874);
		fadeOutGreenTwo.setDuration(350);
		fadeOutGreenTwo.setInterpolator(new FastOutSlowInInterpolator());
		// Chains the loop: once row 2's lines have faded out, row 2's double tap begins.
		fadeOutGreenTwo.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {}

			@Override public void onAnimationEnd(Animator animation)
			{
				if (animating) { doubleTapTwo(); }
			}

			@Override public void onAnimationCancel(Animator animation) {}

			@Override public void onAnimationRepeat(Animator animation) {}
		});


		// Double tap on the second animated element
		fadeInTwoA = ObjectAnimator.ofFloat(fingers.get(1), "alpha", 0f, 1f);
		fadeInTwoA.setStartDelay(1350);
		fadeInTwoA.setDuration(87);
		fadeInTwoA.setInterpolator(new AccelerateInterpolator());
		fadeOutTwoA = ObjectAnimator.ofFloat(fingers.get(1), "alpha", 1f, 0f);
		fadeOutTwoA.setStartDelay(1437);
		fadeOutTwoA.setDuration(350);
		fadeOutTwoA.setInterpolator(new DecelerateInterpolator());
		fadeInTwoB = ObjectAnimator.ofFloat(fingers.get(1), "alpha", 0f, 1f);
		fadeInTwoB.setStartDelay(1787);
		fadeInTwoB.setDuration(87);
		fadeInTwoB.setInterpolator(new AccelerateInterpolator());
		fadeOutTwoB = ObjectAnimator.ofFloat(fingers.get(1), "alpha", 1f, 0f);
		fadeOutTwoB.setStartDelay(1874);
		fadeOutTwoB.setDuration(350);
		fadeOutTwoB.setInterpolator(new DecelerateInterpolator());
		// Mirror of the row 0 listener, moving the runner from row 0 to row 2.
		fadeOutTwoB.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {}

			@Override public void onAnimationEnd(Animator animation)
			{
				bernoullies.get(0).postStop();
				bernoullies.get(0).setVisibility(View.GONE);
				bernoullies.get(1).setVisibility(View.VISIBLE);
				bernoullies.get(1).postStart();
			}

			@Override public void onAnimationCancel(Animator animation) {}

			@Override public void onAnimationRepeat(Animator animation) {}
		});
		fadeInGreenTwo  = ObjectAnimator.ofFloat(coloredLines.get(1), "alpha", 0f, 1f);
		fadeInGreenTwo.setStartDelay(1874);
		fadeInGreenTwo.setDuration(350);
		fadeInGreenTwo.setInterpolator(new FastOutSlowInInterpolator());
		fadeOutGreenZero = ObjectAnimator.ofFloat(coloredLines.get(0), "alpha", 1f, 0f);
		fadeOutGreenZero.setStartDelay(1874);
		fadeOutGreenZero.setDuration(350);
		fadeOutGreenZero.setInterpolator(new FastOutSlowInInterpolator());
		// Closes the loop by restarting the row 0 cycle, again only while animating.
		fadeOutGreenZero.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {}

			@Override public void onAnimationEnd(Animator animation)
			{
				if (animating) { doubleTapZero(); }
			}

			@Override public void onAnimationCancel(Animator animation) {}

			@Override public void onAnimationRepeat(Animator animation) {}
		});

		// Start with the second animated element active
		bernoullies.get(1).setVisibility(View.VISIBLE);
		bernoullies.get(1).postStart();
		coloredLines.get(1).setAlpha(1f);
	}

	@Override public void startAnimate()
	{
		// Set before the first start so the end listeners keep chaining cycles.
		animating = true;
		doubleTapZero();
	}

	/**
	 * Cancels any started step, delayed ones too, and restores the constructor's initial state:
	 * fingers hidden, row 2 active.
	 */
	@Override public void stopAnimate()
	{
		// Cleared before cancelling, since Animator.cancel also fires onAnimationEnd and the
		// chaining listeners would otherwise start the next cycle.
		animating = false;
		if (fadeInZeroA  != null && fadeInZeroA.isStarted())  { fadeInZeroA.cancel();  }
		if (fadeOutZeroA != null && fadeOutZeroA.isStarted()) { fadeOutZeroA.cancel(); }
		if (fadeInZeroB  != null && fadeInZeroB.isStarted())  { fadeInZeroB.cancel();  }
		if (fadeOutZeroB != null && fadeOutZeroB.isStarted()) { fadeOutZeroB.cancel(); }
		if (fadeInGreenZero  != null && fadeInGreenZero.isStarted())  { fadeInGreenZero.cancel();  }
		if (fadeOutGreenTwo != null && fadeOutGreenTwo.isStarted()) { fadeOutGreenTwo.cancel(); }
		if (fadeInTwoA  != null && fadeInTwoA.isStarted())  { fadeInTwoA.cancel();  }
		if (fadeOutTwoA != null && fadeOutTwoA.isStarted()) { fadeOutTwoA.cancel(); }
		if (fadeInTwoB  != null && fadeInTwoB.isStarted())  { fadeInTwoB.cancel();  }
		if (fadeOutTwoB != null && fadeOutTwoB.isStarted()) { fadeOutTwoB.cancel(); }
		if (fadeInGreenTwo  != null && fadeInGreenTwo.isStarted())  { fadeInGreenTwo.cancel();  }
		if (fadeOutGreenZero != null && fadeOutGreenZero.isStarted()) { fadeOutGreenZero.cancel(); }
		// Alphas are reset after the cancels because a cancelled animator stops wherever it was,
		// possibly mid-fade.
		coloredLines.get(0).setAlpha(0f);
		coloredLines.get(1).setAlpha(0f);
		fingers.get(0).setAlpha(0f);
		fingers.get(1).setAlpha(0f);
		// Runners are reset last, undoing any swap made by a tap listener that ran during cancel.
		bernoullies.get(0).postStop();
		bernoullies.get(0).setVisibility(View.GONE);
		bernoullies.get(1).postStop();
		bernoullies.get(1).setVisibility(View.GONE);
		bernoullies.get(1).setVisibility(View.VISIBLE);
		bernoullies.get(1).postStart();
		coloredLines.get(1).setAlpha(1f);
	}

	@Override public boolean isAnimating()
	{
		return animating;
	}

	/**
	 * Starts all six at once; their start delays, not the call order, set the timeline, and row
	 * 2's lines fade out while row 0's fade in.
	 */
	private void doubleTapZero()
	{
		fadeInZeroA.start();
		fadeOutZeroA.start();
		fadeInZeroB.start();
		fadeOutZeroB.start();
		fadeInGreenZero.start();
		fadeOutGreenTwo.start();
	}

	/**
	 * Same timeline applied to row 2, with row 0's lines fading out.
	 */
	private void doubleTapTwo()
	{
		fadeInTwoA.start();
		fadeOutTwoA.start();
		fadeInTwoB.start();
		fadeOutTwoB.start();
		fadeInGreenTwo.start();
		fadeOutGreenZero.start();
	}
}
