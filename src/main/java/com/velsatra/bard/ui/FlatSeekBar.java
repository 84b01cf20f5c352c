/*
 * A custom Android view that draws a rounded playback bar with a time label over its thumb, and
 * turns touches into media-player positions. Player updates come in through
 * setCurrentCompletionPercent, which scales position against duration into a pixel offset and
 * schedules a redraw on the main thread. Touches do the reverse: the finger's x is clamped to the
 * track and scaled back into player units for the listener. The shared touching flag stops player
 * updates from moving the thumb during a drag.
 */
package com.velsatra.bard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velsatra.bard.R;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.MusicUtils;

public class FlatSeekBar extends View {
	/**
	 * Pixel offset of the thumb from left; onDraw clamps it to 0..uiMax.
	 */
	private float uiValue = 0f;
	private float uiMax;
	private float left;
	private float right;
	private float width;
	private float height;
	private float halfHeight;
	private float corners;
	private float mediaPlayerPosition = 0f;
	private float maximumMediaPlayerPosition = 0f;
	/**
	 * Player position derived from the last touch, in the same units as
	 * maximumMediaPlayerPosition.
	 */
	private int internalMediaplayerValue;
	private String timerText = "";

	private boolean touching;
	private boolean enabled;
	
	private Handler handler;

	private Paint backgroundPaint;
	private Paint foregroundPaint;
	private Paint textPaint;

	private OnFlatSeekBarChangeListener onFlatSeekBarChangeListener;

	public FlatSeekBar(Context context) {
		this(context, null);
	}

	public FlatSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlatSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Sets the track's look: corners / 2 is both the half-thickness and the end-cap radius,
		// and corners * 3 is the inset of each end.
		corners = context.getResources().getDimensionPixelSize(R.dimen.default_margin);
		enabled = true;
		touching = false;

		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(getContext().getResources().getColor(R.color.petroleum));

		foregroundPaint = new Paint();
		foregroundPaint.setAntiAlias(true);
		foregroundPaint.setStyle(Paint.Style.FILL);
		foregroundPaint.setColor(getContext().getResources().getColor(R.color.turquoise));

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(getContext().getResources().getColor(R.color.white));
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_micro));
		textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Bariol-Bold.otf"));
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		handler = new Handler(Looper.getMainLooper());

		// Geometry comes from the screen width, not the measured view size. With PX_WIDTH 1080,
		// default_height 100 and corners 16: width 880, left 48, right 832, uiMax 784.
		width = Config.PX_WIDTH - (context.getResources().getDimensionPixelSize(R.dimen.default_height) * 2);
		height = context.getResources().getDimensionPixelSize(R.dimen.default_height);
		left = (corners * 3);
		right = width - (corners * 3);
		halfHeight = height / 2f;

		uiMax = right - left;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Clamping here covers values set by either touch or player updates.
		if(uiValue < 0f)
			uiValue = 0f;
		if(uiValue > uiMax)
			uiValue = uiMax;
		
		//background bar
		canvas.drawRect(left, halfHeight - (corners / 2), right, halfHeight + (corners / 2), backgroundPaint);
		canvas.drawCircle(left, halfHeight, corners / 2, backgroundPaint);
		canvas.drawCircle(right, halfHeight, corners / 2, backgroundPaint);

		//foreground bar
		canvas.drawRect(left, halfHeight - (corners / 2), left + uiValue, halfHeight + (corners / 2), foregroundPaint);
		canvas.drawCircle(left, halfHeight, corners / 2, foregroundPaint);
		canvas.drawCircle(left + uiValue, halfHeight, corners / 2, foregroundPaint);
		
		// Centered on the thumb because of Align.CENTER, one corners unit above the track's center
		// line.
		canvas.drawText(timerText, left + uiValue, halfHeight - corners , textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = false;
		// Returns false, so the view receives no further events of this gesture.
		if(!enabled) {
			touching = false;
			super.onTouchEvent(event);
		} else {
			// With the example geometry and a maximum of 240000, a touch at x 440 gives uiValue
			// 392 and a player value of 120000. A maximum of 0 yields 0.
			float touchXValue = event.getX();
			if(touchXValue < left)
				uiValue = 0;
			else if(touchXValue > right)
				uiValue = uiMax;
			else
				uiValue = touchXValue - left;
			// map the bar position to a media player position
			internalMediaplayerValue = (int) ((maximumMediaPlayerPosition / uiMax) * uiValue);

			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A repeated DOWN during an active drag only reconsumes the event.
				if(!touching) {
					touching = true;

					if(onFlatSeekBarChangeListener != null)
						onFlatSeekBarChangeListener.onStartTrackingTouch(this, internalMediaplayerValue);
					invalidate();
				}
				retVal = true;
				break;

			case MotionEvent.ACTION_MOVE:
				if(touching) {
					if(onFlatSeekBarChangeListener != null)
						onFlatSeekBarChangeListener.onProgressChanged(this, internalMediaplayerValue, true);
					
					// The label follows the finger only on MOVE; DOWN and UP leave the last text.
					timerText = MusicUtils.milliSecondsToTimer(internalMediaplayerValue);
					
					invalidate();
				}
				retVal = true;
				break;

			case MotionEvent.ACTION_UP:
				if(touching) {
					touching = false;

					if(onFlatSeekBarChangeListener != null)
						onFlatSeekBarChangeListener.onStopTrackingTouch(this, internalMediaplayerValue);
					invalidate();
				}
				retVal = true;
				break;

			// Cancel ends the drag the same way as UP.
			case MotionEvent.ACTION_CANCEL:
				if(touching) {
					touching = false;

					if(onFlatSeekBarChangeListener != null)
						onFlatSeekBarChangeListener.onStopTrackingTouch(this, internalMediaplayerValue);
					invalidate();
				}
				retVal = true;
				break;

			// Other actions return false.
			default:
				break;
			}
		}

		return retVal;
	}

	public void setOnFlatSeekBarChangeListener(OnFlatSeekBarChangeListener onFlatSeekBarChangeListener) {
		this.onFlatSeekBarChangeListener = onFlatSeekBarChangeListener;
	}

	public void setCurrentCompletionPercent(float mediaPlayerPosition, float maximumMediaPlayerPosition) {
		this.mediaPlayerPosition = mediaPlayerPosition;
		this.maximumMediaPlayerPosition = maximumMediaPlayerPosition;
		// During a drag, the new values are stored but the thumb and label stay under the finger.
		if(!touching) {
			if(mediaPlayerPosition >= maximumMediaPlayerPosition) {
				uiValue = uiMax;
				timerText = MusicUtils.milliSecondsToTimer((int) maximumMediaPlayerPosition);
			}
			else if(mediaPlayerPosition <= 0f) {
				uiValue = 0f;
				timerText = MusicUtils.milliSecondsToTimer(0L);
			}
			else {
				// Example: uiMax 784, maximum 200000 and position 50000 give uiValue 196.
				uiValue = (uiMax / maximumMediaPlayerPosition) * mediaPlayerPosition;
				timerText = MusicUtils.milliSecondsToTimer((int)mediaPlayerPosition);
			}
			// Posting to the main-looper handler makes invalidate run on the UI thread, so this
			// may be called from another thread.
			handler.post(runnable);
		}
	}

	public interface OnFlatSeekBarChangeListener {
		public void onStartTrackingTouch(FlatSeekBar seekBar, int progress);

		public void onStopTrackingTouch(FlatSeekBar seekBar, int progress);

		public void onProgressChanged(FlatSeekBar seekBar, int progress, boolean fromUser);
	}

	public boolean isTouching() {
		return touching;
	}

	/**
	 * Setting this flag from outside also changes whether MOVE and UP events reach the listener.
	 */
	public void setTouching(boolean touching) {
		this.touching = touching;
	}

	/**
	 * Redraw task posted by setCurrentCompletionPercent.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};
}
