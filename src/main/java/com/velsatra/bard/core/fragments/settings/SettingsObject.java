/*
 * Base for settings rows that supply a view and can rebuild it.
 */
package com.velsatra.bard.core.fragments.settings;

import android.view.View;

public abstract class SettingsObject
{
	public abstract View getView();
	public abstract void updateView();
}
