/*
 * Drives a search screen fragment with a text field, a row of content-type filter chips that can
 * be toggled, and a list of past search sentences followed by a clear-history button. Submitting a
 * sentence normalizes its spaces and moves or inserts it at the top of the history, which is saved
 * through Variables. The filter menu then slides up, and when that slide ends a SearchDataFragment
 * is added for the sentence and the current ContentChecked. Emptying the field reverses this: the
 * filters slide back and the results fragment is removed. showSearch and hideSearch swap
 * visibility with the activity menu's placeholder.
 */
package com.velsatra.bard.core.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.fragments.contents.ContentChecked;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.ui.TagLayout;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Variables;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class Search extends BardToggleFragment {
	
	private View root;
	private View focusableView;
	private ImageView back;
	private ImageView searchButton;
	private EditText edit;
	private View contentLayer;
	private ScrollView scrollView;
	private TagLayout filtersLayout;
	private FrameLayout menuLayer;
	private LayoutInflater layoutInflater;
	private InputMethodManager inputMethodManager;
	private LinearLayout searchHistoryContainer;
	private PorterDuffColorFilter iconsColorFilter;
	private PorterDuffColorFilter noTextColorFilter;
	private PorterDuffColorFilter filterOnColorFilter;
	private PorterDuffColorFilter filterOffColorFilter;
	private PorterDuffColorFilter historySearchColorFilter;
	private FrameLayout searchContentFragmentContainer;
	
	private Bard bard;
	private SearchDataFragment searchDataFragment;
	/**
	 * Kept in the same order as the first searchHistory.size() children of searchHistoryContainer,
	 * whose final child is the clear-history button; every change here is made to both together so
	 * an index means the same entry in each.
	 */
	private ArrayList<String> searchHistory;
	private ContentChecked contentChecked;
	/**
	 * Set only when the results fragment is added at the end of hideFilters; search returns early
	 * when the normalized sentence equals it, and resetSearchContents and hideSearch clear it so
	 * the same sentence can run again.
	 */
	private String lastSentenceSearched;
	
	private int iconsColor;
	private int noTextColor;
	
	/**
	 * Shared by showFilters and hideFilters, so each cancels the other's running slide and starts
	 * its own from the menu's current offset.
	 */
	private ObjectAnimator filtersContainerAnimator;
	private ObjectAnimator showSearchAnimator;
	
	//--------------------------------------------------------------------------------
	
	public Search() {
		setFragmentId(getClass().getSimpleName());
	}
	
	/**
	 * Attaches the placeholder view, which onViewCreated hides and which showSearch and hideSearch
	 * show and hide.
	 */
	public static Search getInstance(View placeholderView) {
		
		Search search = new Search();
		search.setPlaceholder(placeholderView);
		return search;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The hosting activity must be a Bard or this cast throws; bard is later used for back
		// presses, the menu placeholder and fragment transactions.
		bard = (Bard) getActivity();
		root = inflater.inflate(R.layout.search, null);
		focusableView = root.findViewById(R.id.focusable_view);
		back = (ImageView) root.findViewById(R.id.back);
		searchButton = (ImageView) root.findViewById(R.id.search_button);
		edit = (EditText) root.findViewById(R.id.edit);
		contentLayer = root.findViewById(R.id.content_layer);
		scrollView = (ScrollView) root.findViewById(R.id.scroll_view);
		filtersLayout = (TagLayout) root.findViewById(R.id.filters_layout);
		searchHistoryContainer = (LinearLayout) root.findViewById(R.id.search_history_container);
		menuLayer = (FrameLayout) root.findViewById(R.id.menu_layer);
		searchContentFragmentContainer = (FrameLayout) root.findViewById(R.id.search_content_fragment_container);
		
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
				
		lastSentenceSearched = null;
		
		// Filter state starts from the saved collection selection; refreshFilters below rebuilds
		// it from the same source together with the chips.
		contentChecked = new ContentChecked(
				Variables.isCollectionSelected(ObjectBundle.ContentType.ARTISTS),
				Variables.isCollectionSelected(ObjectBundle.ContentType.ALBUMS),
				Variables.isCollectionSelected(ObjectBundle.ContentType.SONGS),
				Variables.isCollectionSelected(ObjectBundle.ContentType.GENRES),
				Variables.isCollectionSelected(ObjectBundle.ContentType.COMPOSERS),
				Variables.isCollectionSelected(ObjectBundle.ContentType.FOLDERS),
				Variables.isCollectionSelected(ObjectBundle.ContentType.YEARS),
				Variables.isCollectionSelected(ObjectBundle.ContentType.PLAYLISTS)
				);
		
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		layoutInflater = LayoutInflater.from(filtersLayout.getContext());
		
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Only the search IME action with non-empty text is handled and consumed;
				// returning false lets the field treat any other action its default way.
				if (actionId == EditorInfo.IME_ACTION_SEARCH && !edit.getText().toString().equals("")) {
					search(edit.getText().toString(), false);
					return true;
				}
				
				return false;
			}
		});
		
		edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Non-empty text brightens the search icon and cursor. When the text becomes
				// empty, the results are torn down but the keyboard stays open, since the user is
				// still typing.
				if (s.toString().length() > 0) {
					searchButton.setColorFilter(iconsColorFilter);
					changeCursorColor(edit, iconsColor);
				}
				else {
					searchButton.setColorFilter(noTextColorFilter);
					changeCursorColor(edit, noTextColor);
					resetSearchContents(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			
			@Override
			public void afterTextChanged(Editable s){}
		});
		
		// These colors are set after the listeners above are attached; the listeners only run on
		// later input, by which time these filters exist.
		noTextColor = getResources().getColor(R.color.almost_white);
		iconsColor = getResources().getColor(R.color.white);
		noTextColorFilter = new PorterDuffColorFilter(noTextColor, PorterDuff.Mode.SRC_IN);
		iconsColorFilter = new PorterDuffColorFilter(iconsColor, PorterDuff.Mode.SRC_IN);
		filterOnColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.emerald), PorterDuff.Mode.SRC_IN);
		filterOffColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.alizarin), PorterDuff.Mode.SRC_IN);
		historySearchColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.silver), PorterDuff.Mode.SRC_IN);
		
		back.setColorFilter(iconsColor);
		searchButton.setColorFilter(noTextColorFilter);
		back.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ bard.onBackPressed(); } });
		// The search button does nothing while the field is empty.
		searchButton.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ if (isSearchingSomething()) search(edit.getText().toString(), false); } });
		
		filtersLayout.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.default_margin_small));
		filtersLayout.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.default_margin_small));
		
		refreshFilters();
		
		// Rebuilds the history views in stored order, newest first because search inserts at index
		// 0, then appends the clear-history button as the last child.
		searchHistory = Variables.getSearchHistory();
		for (int i=0; i < searchHistory.size(); i++) {
			searchHistoryContainer.addView(buildHistoryComponent(searchHistory.get(i)));
		}
		searchHistoryContainer.addView(buildClearHistoryButton());
		// With at least one entry, the button is styled as active; with none it keeps the look its
		// layout gives it.
		if (searchHistory.size() > 0) {
			searchHistoryContainer.getChildAt(searchHistoryContainer.getChildCount()-1).findViewById(R.id.text).setBackgroundResource(R.drawable.button_selector_alizarin);
			((TextView)searchHistoryContainer.getChildAt(searchHistoryContainer.getChildCount()-1).findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.white));
			((TextView)searchHistoryContainer.getChildAt(searchHistoryContainer.getChildCount()-1).findViewById(R.id.text)).setText(getResources().getString(R.string.clear_history));
		}
		
		getPlaceholder().setVisibility(View.GONE);
		
		// The content layer starts pushed down by this offset so showSearch can slide it up to 0;
		// results stay hidden until a search runs.
		contentLayer.setTranslationY(getResources().getDimension(R.dimen.search_initial_translation_y));
		searchContentFragmentContainer.setVisibility(View.GONE);
	}
	
	@Override
	public void onDestroyView() {
		// Runs before the view is destroyed because closeSoftKeyboard needs the root view's window
		// token.
		closeSoftKeyboard();
		super.onDestroyView();
	}
	
	//--------------------------------------------------------------------------------
	
	public void closeSoftKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(root.getApplicationWindowToken(), 0);
	}
	
	public void openSoftKeyboard() {
		// SHOW_FORCED makes the toggle open the keyboard even though the field only just received
		// focus in code.
		inputMethodManager.toggleSoftInputFromWindow(root.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}
	
	//--------------------------------------------------------------------------------
	
	// Tints the cursor drawables of the given EditText through reflection
    private void changeCursorColor(EditText editText, int color) {
        try {
            // Reads TextView's private cursor drawable resource id and its editor object, then
            // replaces the editor's cursor drawable array with two fresh copies of that drawable
            // tinted SRC_IN with the given color.
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            Field fieldCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fieldCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fieldCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
        	// If something goes wrong, we leave the cursor as it comes
        }
    }
	
	public void search(String sentence, boolean searchFromHistory) {
		
		// If sentence is empty, we reset search data
		if(sentence == null || sentence.length() == 0) {
			resetSearchContents(true);
			return;
		}
		
		// Normalize whitespaces of the typed sentence before searching
		StringBuilder searchSentence = new StringBuilder(sentence);
		
		// Clearing whitespaces from right
		while(searchSentence.length() > 0 && searchSentence.charAt(searchSentence.length()-1) == ' ') {
			searchSentence.deleteCharAt(searchSentence.length()-1);
		}
		// Clearing withespaces from left
		while(searchSentence.length() > 0 && searchSentence.charAt(0) == ' ') {
			searchSentence.deleteCharAt(0);
		}
		// Search whitespaces followed by whitespaces in the string and remove repeated for to have only once
		for(int i=0; i<searchSentence.length()-1; i++) {
			if(searchSentence.charAt(i) == ' ' && searchSentence.charAt(i+1) == ' ') {
				searchSentence.deleteCharAt(i);
				// After each deletion i goes back to 0 and the loop's i++ moves it to 1; skipping
				// index 0 is harmless because left trimming left a non-space there.
				i = 0;
			}
		}
		
		// Don't search again what was already searched
		if (lastSentenceSearched != null && lastSentenceSearched.equals(searchSentence.toString()))
			return;
		
		boolean found = false;
		// Only the history entries are compared; the clear-history button after them is left out.
		for (int i=0; i < searchHistory.size(); i++) {
			
			View v = searchHistoryContainer.getChildAt(i);
			TextView t = (TextView) v.findViewById(R.id.text);
			
			// The first entry equal to the sentence has its view and its list item both moved to
			// index 0, and found stops any later match from moving. Example: history [a, b, c]
			// searched with "c" becomes [c, a, b].
			if (searchSentence.toString().equals(t.getText().toString()) && !found && searchHistoryContainer.getChildCount() > 1) {
				
				searchHistoryContainer.removeView(v);
				searchHistoryContainer.addView(v, 0);
				
				String lastSentence = searchHistory.remove(i);
				searchHistory.add(0, lastSentence);
				
				found = true;
			}
		}
		
		if (false == found) {
			
			// A new sentence goes to the top of both the views and the list, so the history is no
			// longer empty and the clear button below is restyled as active.
			searchHistoryContainer.addView(buildHistoryComponent(searchSentence.toString()), 0);
			searchHistory.add(0, searchSentence.toString());
			
			// The last child is the clear history button
			searchHistoryContainer.getChildAt(searchHistoryContainer.getChildCount()-1).findViewById(R.id.text).setBackgroundResource(R.drawable.button_selector_alizarin);
			((TextView)searchHistoryContainer.getChildAt(searchHistoryContainer.getChildCount()-1).findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.white));
			((TextView)searchHistoryContainer.getChildAt(searchHistoryContainer.getChildCount()-1).findViewById(R.id.text)).setText(getResources().getString(R.string.clear_history));
			
			// Overflow drops the oldest entry: the list's last item and the view just before the
			// clear-history button, at childCount-2. Example with a limit of 10: the eleventh
			// sentence pushes out the one that was tenth.
			if(searchHistory.size() > Config.SEARCH_HISTORY_MAX_SENTENCES) {
				
				searchHistory.remove(searchHistory.size() - 1);
				searchHistoryContainer.removeViewAt(searchHistoryContainer.getChildCount()-2);
			}
		}
		
		// Saved on every search, including when an existing entry was only moved to the top.
		Variables.setSearchHistory(searchHistory);
		
		// The results container is shown and the keyboard closed now, but the results fragment
		// itself is only added when the hide animation ends.
		searchContentFragmentContainer.setVisibility(View.VISIBLE);
		closeSoftKeyboard();		
		hideFilters(true, searchSentence.toString());
	}
	
	public boolean isSearchingSomething() {
		// Uses the raw text length, so a field holding only spaces counts as searching.
		return edit.getText().toString().length() > 0;
	}
	
	public void resetSearchContents(boolean closeSearchKeyboard) {
		
		lastSentenceSearched = null;
		
		// setText is skipped when the field is already empty; otherwise the text watcher, which
		// calls back into this method on empty text, would re-enter it.
		if (edit.getText().toString().length() > 0)
			edit.setText("");
		
		// Moves focus off the field to the separate focusable view and dims the cursor to the
		// empty-text color.
		focusableView.requestFocus();
		changeCursorColor(edit, noTextColor);
		
		if (closeSearchKeyboard)
			closeSoftKeyboard();
		
		showFilters();
		
		// The results fragment is removed and its reference dropped so later resets skip this
		// step.
		if (searchDataFragment != null) {
			bard.getSupportFragmentManager().beginTransaction().remove(searchDataFragment).commit();
			searchDataFragment = null;
		}
		
		searchContentFragmentContainer.setVisibility(View.GONE);
	}
	
	//--------------------------------------------------------------------------------
	
	private View buildFilter(final String text, boolean checked) {
		
		View v = layoutInflater.inflate(R.layout.search_filter, filtersLayout, false);
		
		// The tag holds the drawable id shown, check or close, and is the chip's only record of
		// its state; the click handler reads it back.
		v.setTag(checked ? R.drawable.check : R.drawable.close);
		((ImageView)v.findViewById(R.id.icon)).setColorFilter(checked ? filterOnColorFilter : filterOffColorFilter);
		((ImageView)v.findViewById(R.id.icon)).setImageResource(checked ? R.drawable.check : R.drawable.close);
		((TextView)v.findViewById(R.id.text)).setText(text);
		
		// Padding is set left, top, right, bottom, with the plain dimens for a checked chip and
		// the _selected dimens for an unchecked one.
		v.findViewById(R.id.icon).setPadding(
				checked	? getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium)			: getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium_selected),
				checked ? getResources().getDimensionPixelSize(R.dimen.search_filter_margin_big)			: getResources().getDimensionPixelSize(R.dimen.search_filter_margin_big_selected),
				checked	? getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium)			: getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium_selected),
				checked	? getResources().getDimensionPixelSize(R.dimen.search_filter_margin_small)			: getResources().getDimensionPixelSize(R.dimen.search_filter_margin_small_selected));
			
		
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// The listener is on the chip's root view, and it acts only when that root is a
				// LinearLayout.
				if (v instanceof LinearLayout) {
					
					// The new state is the opposite of the current one; each setter below receives
					// !uncheck.
					boolean on = ((Integer)v.getTag()).intValue() == R.drawable.check;
					boolean uncheck = on;
					
					boolean ret = false;
					
					// The chip is matched to its content type by comparing its label with the
					// localized plural strings; a label matching none leaves ret false and the
					// chip unchanged.
					if (text.equals(getResources().getString(R.string.artist_plural))) ret = contentChecked.setArtistsChecked(!uncheck);
					else if (text.equals(getResources().getString(R.string.album_plural))) ret = contentChecked.setAlbumsChecked(!uncheck);
					else if (text.equals(getResources().getString(R.string.song_plural))) ret = contentChecked.setSongsChecked(!uncheck);
					else if (text.equals(getResources().getString(R.string.genre_plural))) ret = contentChecked.setGenresChecked(!uncheck);
					else if (text.equals(getResources().getString(R.string.composer_plural))) ret = contentChecked.setComposersChecked(!uncheck);
					else if (text.equals(getResources().getString(R.string.folder_plural))) ret = contentChecked.setFoldersChecked(!uncheck);
					else if (text.equals(getResources().getString(R.string.year_plural))) ret = contentChecked.setYearsChecked(!uncheck);
					else if (text.equals(getResources().getString(R.string.playlist_plural))) ret = contentChecked.setPlaylistsChecked(!uncheck);
					
					// The chip's tag, tint, icon and padding switch to the new state only when the
					// ContentChecked setter returns true.
					if (ret) {
						
						v.setTag(!uncheck ? R.drawable.check : R.drawable.close);
						((ImageView)v.findViewById(R.id.icon)).setColorFilter(!uncheck ? filterOnColorFilter : filterOffColorFilter);
						((ImageView)v.findViewById(R.id.icon)).setImageResource(!uncheck ? R.drawable.check : R.drawable.close);
						
						v.findViewById(R.id.icon).setPadding(
								!uncheck	? getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium)			: getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium_selected),
								!uncheck	? getResources().getDimensionPixelSize(R.dimen.search_filter_margin_big)			: getResources().getDimensionPixelSize(R.dimen.search_filter_margin_big_selected),
								!uncheck	? getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium)			: getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium_selected),
								!uncheck	? getResources().getDimensionPixelSize(R.dimen.search_filter_margin_small)			: getResources().getDimensionPixelSize(R.dimen.search_filter_margin_small_selected));
					}
				}
			}
		});
		
		return v;
	}
	
	public void showFilters() {
		
		if (filtersContainerAnimator != null && filtersContainerAnimator.isRunning())
			filtersContainerAnimator.cancel();
		
		// Slides the menu from wherever it is back to 0 over 250 ms, scrolling the list to the top
		// as it starts.
		filtersContainerAnimator = ObjectAnimator.ofFloat(menuLayer, "translationY", menuLayer.getTranslationY(), 0);
		filtersContainerAnimator.setInterpolator(new FastOutSlowInInterpolator());
		filtersContainerAnimator.setDuration(250);
		filtersContainerAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override public void onAnimationStart(Animator animation) { scrollView.scrollTo(0, 0); }

			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationEnd(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation) {}
		});
		filtersContainerAnimator.start();
	}
	
	public void hideFilters(final boolean search, final String sentence) {
		
		if (filtersContainerAnimator != null && filtersContainerAnimator.isRunning())
			filtersContainerAnimator.cancel();
		
		// Slides the menu up by its own measured height, so it must already have been laid out for
		// the slide to move it fully off.
		filtersContainerAnimator = ObjectAnimator.ofFloat(menuLayer, "translationY", menuLayer.getTranslationY(), -menuLayer.getMeasuredHeight());
		filtersContainerAnimator.setInterpolator(new FastOutSlowInInterpolator());
		filtersContainerAnimator.setDuration(250);
		filtersContainerAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override public void onAnimationStart(Animator animation) {}

			// Runs when the slide finishes. With search set, the sentence is recorded for the
			// repeat check and a results fragment is added to the container, tagged with this
			// class's simple name.
			@Override public void onAnimationEnd(Animator animation) { 
				
				scrollView.scrollTo(0, 0); 
				
				if (search) {
					lastSentenceSearched = sentence;
					searchDataFragment = SearchDataFragment.getInstance(sentence, contentChecked);
					bard.getSupportFragmentManager().beginTransaction().add(R.id.search_content_fragment_container, searchDataFragment, Search.class.getSimpleName()).commit();
				}
			}
			
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation) {}
		});
		filtersContainerAnimator.start();
	}
	
	public void refreshFilters() {
		
		// Replaces contentChecked from the saved selection, so chip toggles made since the last
		// refresh are dropped along with the old chips.
		contentChecked = new ContentChecked(
				Variables.isCollectionSelected(ObjectBundle.ContentType.ARTISTS),
				Variables.isCollectionSelected(ObjectBundle.ContentType.ALBUMS),
				Variables.isCollectionSelected(ObjectBundle.ContentType.SONGS),
				Variables.isCollectionSelected(ObjectBundle.ContentType.GENRES),
				Variables.isCollectionSelected(ObjectBundle.ContentType.COMPOSERS),
				Variables.isCollectionSelected(ObjectBundle.ContentType.FOLDERS),
				Variables.isCollectionSelected(ObjectBundle.ContentType.YEARS),
				Variables.isCollectionSelected(ObjectBundle.ContentType.PLAYLISTS)
				);
		
		// The chips are recreated in a fixed order, each starting in its saved state.
		filtersLayout.removeAllViews();
		
		filtersLayout.addView(buildFilter(getResources().getString(R.string.artist_plural), 		Variables.isCollectionSelected(ObjectBundle.ContentType.ARTISTS)));
		filtersLayout.addView(buildFilter(getResources().getString(R.string.album_plural), 			Variables.isCollectionSelected(ObjectBundle.ContentType.ALBUMS)));
		filtersLayout.addView(buildFilter(getResources().getString(R.string.song_plural), 			Variables.isCollectionSelected(ObjectBundle.ContentType.SONGS)));
		filtersLayout.addView(buildFilter(getResources().getString(R.string.genre_plural), 			Variables.isCollectionSelected(ObjectBundle.ContentType.GENRES)));
		filtersLayout.addView(buildFilter(getResources().getString(R.string.composer_plural),		Variables.isCollectionSelected(ObjectBundle.ContentType.COMPOSERS)));
		filtersLayout.addView(buildFilter(getResources().getString(R.string.folder_plural), 		Variables.isCollectionSelected(ObjectBundle.ContentType.FOLDERS)));
		filtersLayout.addView(buildFilter(getResources().getString(R.string.year_plural), 			Variables.isCollectionSelected(ObjectBundle.ContentType.YEARS)));
		filtersLayout.addView(buildFilter(getResources().getString(R.string.playlist_plural),		Variables.isCollectionSelected(ObjectBundle.ContentType.PLAYLISTS)));
	}
	
	//--------------------------------------------------------------------------------
	
	public void showSearch() {
		
		// Filters are reloaded on every show so they reflect the current saved selection.
		refreshFilters();
		
		// The menu's placeholder and this fragment's placeholder are swapped; hideSearch swaps
		// them back.
		bard.getMenu().getPlaceholder().setVisibility(View.GONE);
		getPlaceholder().setVisibility(View.VISIBLE);
		
		edit.requestFocus();
		openSoftKeyboard();
		
		if (showSearchAnimator != null && showSearchAnimator.isRunning())
			showSearchAnimator.cancel();
		
		// Slides the content layer from its current offset to 0, with an overshoot tension of 2 so
		// it briefly passes 0 before settling.
		showSearchAnimator = ObjectAnimator.ofFloat(contentLayer, "translationY", contentLayer.getTranslationY(), 0);
		showSearchAnimator.setDuration(250);
		showSearchAnimator.setInterpolator(new OvershootInterpolator(2));
		showSearchAnimator.start();
	}
	
	public void hideSearch() {
		
		// Clearing this lets the same sentence be searched again after the screen is reopened.
		lastSentenceSearched = null;
		
		closeSoftKeyboard();
		scrollView.scrollTo(0, 0);
		
		if (showSearchAnimator != null && showSearchAnimator.isRunning())
			showSearchAnimator.cancel();
		
		// The content layer jumps back to its starting offset without animation, ready for the
		// next showSearch.
		contentLayer.setTranslationY(getResources().getDimension(R.dimen.search_initial_translation_y));

		getPlaceholder().setVisibility(View.GONE);
		bard.getMenu().getPlaceholder().setVisibility(View.VISIBLE);
	}

	//--------------------------------------------------------------------------------
	
	private View buildHistoryComponent(final String text) {
		
		View parent = layoutInflater.inflate(R.layout.search_history_component, filtersLayout, false);
		
		((TextView)parent.findViewById(R.id.text)).setText(text);
		((ImageView)parent.findViewById(R.id.search)).setColorFilter(historySearchColorFilter);
		
		parent.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Setting the text fires the text watcher, which brightens the icons, before the
				// search runs with the history flag set.
				edit.setText(text);
				if (isSearchingSomething())
					search(edit.getText().toString(), true);
				
			}
		});
		
		return parent;
	}

	private View buildClearHistoryButton() {
		
		View parent = layoutInflater.inflate(R.layout.search_clear_history_button, filtersLayout, false);
		
		// The click listener is on the inner text view, not on the button's root view.
		parent.findViewById(R.id.text).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Acts only when entries exist, because the button itself is always one child.
				if (searchHistoryContainer.getChildCount() > 1) {
					
					// Removes from the front until only the button, the last child, remains.
					while (searchHistoryContainer.getChildCount() > 1)
						searchHistoryContainer.removeViewAt(0);
					
					searchHistory.clear();
					Variables.clearSearchHistory();
					
					// With no entries left, the button is restyled to its empty-history look and
					// label.
					searchHistoryContainer.getChildAt(searchHistoryContainer.getChildCount()-1).findViewById(R.id.text).setBackgroundResource(R.drawable.button_selector_clouds);
					((TextView)searchHistoryContainer.getChildAt(searchHistoryContainer.getChildCount()-1).findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.concrete));
					((TextView)searchHistoryContainer.getChildAt(searchHistoryContainer.getChildCount()-1).findViewById(R.id.text)).setText(getResources().getString(R.string.history_empty));
				}
			}
		});
		
		return parent;
	}
}
