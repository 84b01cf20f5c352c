/*
 * Builds a settings row whose toggle shows and changes the stored wake-lock flag, posting an event
 * on the default EventBus each time the toggle reports a change.
 */
package com.velsatra.bard.core.fragments.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsatra.bard.R;
import com.velsatra.bard.core.events.WakeLockToggledEvent;
import com.velsatra.bard.ui.ToggleView;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

public class WakeLock extends SettingsObject
{
	private ViewGroup parent;
	private View view;
	private ToggleView toggleView;

	public WakeLock(ViewGroup parent)
	{
		this.parent = parent;
		updateView();
	}

	@Override
	public void updateView()
	{
		view = LayoutInflater.from(parent.getContext())
		                     .inflate(R.layout.settings_wake_lock, parent, false);
		toggleView = (ToggleView) view.findViewById(R.id.toggle);

		// Shows the stored flag without animation so the row opens in its current state.
		toggleView.setViewToggled(Variables.isWakeLock(), false);
		toggleView.setCallbacks(new ToggleView.Callbacks()
		{
			@Override
			public void onToggled(boolean toggled)
			{
				// Saves first, then posts the value read back from storage, so subscribers see
				// what was stored.
				Variables.setWakeLock(toggled);
				EventBus.getDefault().post(new WakeLockToggledEvent(Variables.isWakeLock()));
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Taps are ignored while the toggle is animating.
				if (!toggleView.isAnimating()) {
					toggleView.setViewToggled(!toggleView.isToggled(), true);
				}
			}
		});
	}

	@Override public View getView()
	{
		return view;
	}
}
