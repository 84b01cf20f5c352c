/*
 * Shows an overlay of a title and a list of tappable options above a shadow. Callers set the
 * title, add options and then call show. hide removes every option, so options must be added again
 * before each show. The popup starts hidden once its view is created, and tapping the close icon
 * or the clickable area hides it again.
 */
package com.velsatra.bard.core.fragments;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.ui.DontPressUnderLinearLayout;

@SuppressWarnings("unused")
public class Popup extends BardFragment {
	private View root;
	private DontPressUnderLinearLayout shadow;
	private LinearLayout popupContainer;
	private LinearLayout clickable;
	private ImageView close;
	private TextView title;
	private LinearLayout optionsContainer;

	private LayoutInflater layoutInflater;
	private Bard bard;
	private boolean visible;

	public Popup() {
		setFragmentId(this.getClass().getSimpleName());
	}

	public static Popup getInstance() {
		return new Popup();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		bard = (Bard) getActivity();
		root = inflater.inflate(R.layout.popup, null);
		title = (TextView) root.findViewById(R.id.title);
		close = (ImageView) root.findViewById(R.id.close);
		shadow = (DontPressUnderLinearLayout) root.findViewById(R.id.shadow);
		clickable = (LinearLayout) root.findViewById(R.id.clickable);
		popupContainer = (LinearLayout) root.findViewById(R.id.popup_container);
		optionsContainer = (LinearLayout) root.findViewById(R.id.options_container);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		layoutInflater = LayoutInflater.from(optionsContainer.getContext());
		close.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.asbestos), PorterDuff.Mode.SRC_IN));
		// A tap inside the popup box runs an empty handler and so does nothing.
		popupContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		clickable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		// Begins hidden so the overlay appears only after show is called.
		hide();
	}

	public void addTitle(String titleString) {
		title.setText(titleString);
	}

	/**
	 * Relies on onViewCreated having set layoutInflater. The row is inflated against the container
	 * for its layout params but is not attached, then added explicitly at the end.
	 */
	public void addOption(String text, View.OnClickListener action) {
		TextView option = (TextView) layoutInflater.inflate(R.layout.popup_option, optionsContainer, false);
		option.setText(text);
		option.setOnClickListener(action);
		optionsContainer.addView(option);
	}

	public void show() {
		shadow.setVisibility(View.VISIBLE);
		clickable.setVisibility(View.VISIBLE);
		popupContainer.setVisibility(View.VISIBLE);
		visible = true;
	}

	public void hide() {
		// Clearing the options here means each show needs a fresh set of addOption calls.
		optionsContainer.removeAllViews();
		shadow.setVisibility(View.GONE);
		clickable.setVisibility(View.GONE);
		popupContainer.setVisibility(View.GONE);
		visible = false;
	}

	/**
	 * Reflects the last show or hide call, not the views' actual visibility.
	 */
	public boolean isPopupVisible() {
		return visible;
	}
}
