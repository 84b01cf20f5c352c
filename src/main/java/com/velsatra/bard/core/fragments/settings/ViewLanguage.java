/*
 * Builds a settings row that opens the languages screen when tapped.
 */
package com.velsatra.bard.core.fragments.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.fragments.Languages;
import com.velsatra.bard.core.fragments.Settings;

public class ViewLanguage extends SettingsObject
{
	private Bard bard;
	private Settings settings;
	private ViewGroup parent;
	private View view;

	public ViewLanguage(Bard bard, Settings settings, ViewGroup parent)
	{
		this.bard     = bard;
		this.settings = settings;
		this.parent   = parent;
		updateView();
	}

	/**
	 * Inflates a new row on every call and replaces the stored view, so callers must call getView
	 * again after updating.
	 */
	@Override
	public void updateView()
	{
		// Not attached here; the caller adds the returned view to the parent.
		view = LayoutInflater.from(parent.getContext())
		                     .inflate(R.layout.settings_view_languages, parent, false);

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hands the settings fragment to the Languages factory and asks bard to add the
				// result.
				bard.addFragment(Languages.getInstance(settings));
			}
		});
	}

	@Override public View getView()
	{
		return view;
	}
}
