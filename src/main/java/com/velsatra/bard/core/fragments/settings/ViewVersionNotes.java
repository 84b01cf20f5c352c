/*
 * Builds a settings row that opens a new version notes screen each time it is tapped.
 */
package com.velsatra.bard.core.fragments.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.fragments.VersionNotes;

public class ViewVersionNotes extends SettingsObject
{
	private Bard bard;
	private ViewGroup parent;
	private View view;

	public ViewVersionNotes(Bard bard, ViewGroup parent)
	{
		this.bard   = bard;
		this.parent = parent;
		updateView();
	}

	/**
	 * Each call inflates a fresh row and replaces the stored view; the parent only supplies
	 * context and layout params and is not attached to.
	 */
	@Override
	public void updateView()
	{
		view = LayoutInflater.from(parent.getContext())
		                     .inflate(R.layout.settings_view_version_notes, parent, false);

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bard.addFragment(new VersionNotes());
			}
		});
	}

	@Override public View getView()
	{
		return view;
	}
}
