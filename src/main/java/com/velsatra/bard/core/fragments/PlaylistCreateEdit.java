/*
 * Shows a screen that either builds a new personal playlist from a given list of song ids or edits
 * an existing one by renaming it and removing songs. getInstance picks the mode. onViewCreated
 * wires the name field, the apply button and a list with a sticky header. The bounce-in callback
 * then calls loadData. In creation mode loadData fills the list straight from the database through
 * onPreExecute and onPostExecute; in edit mode it runs a DataLoader with this fragment as its
 * callbacks. Tapping a song row toggles its selection, checkSelectedItems rebuilds newIds, and
 * checkIfChanged restyles the apply button, which on click writes to the database, posts
 * ExploreUpdate events and navigates back.
 */
package com.velsatra.bard.core.fragments;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.events.ExploreUpdate;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider;
import com.velsatra.bard.core.fragments.contents.Data;
import com.velsatra.bard.core.fragments.contents.DataAdapter;
import com.velsatra.bard.core.fragments.contents.DataEventListener;
import com.velsatra.bard.core.fragments.contents.DataLayoutManager;
import com.velsatra.bard.core.fragments.contents.DataLoader;
import com.velsatra.bard.core.fragments.contents.DataProvider;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.database.rawdata.Artist;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.ui.BernoulliView;
import com.velsatra.bard.ui.NoContentManager;
import com.velsatra.bard.ui.SuperRecyclerView;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Conversions;
import com.velsatra.bard.util.DatabaseUtils;
import com.velsatra.bard.util.MediaUtils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PlaylistCreateEdit extends BardBounceInFragment implements DataEventListener,
		SuperRecyclerView.MotionListener, DataLoader.DataLoaderCallbacks {
	private ObjectBundle objectBundle;
	private FrameLayout fragmentContainer;
	private FrameLayout placeHolder;
	private FrameLayout emptyView;
	private FrameLayout loadingView;
	private SuperRecyclerView superRecyclerView;
	private BernoulliView bernoulliView;
	/**
	 * Original name in edit mode and the baseline that checkIfChanged compares the typed text
	 * against; when null it is replaced by the hint string in onViewCreated.
	 */
	private String playlistName;
	private TextView apply;
	private EditText editText;
	private LinearLayout footerHolder;
	private DataLoader dataLoader;
	private DataProvider dataProvider;
	private DataAdapter dataAdapter;
	private InputMethodManager inputMethodManager;

	private int headerHeight;
	private int placeHolderHeight;
	private int stickyHolderHeight;
	private int noTextColor;
	private int iconsColor;
	/**
	 * Stays -1 in creation mode until apply looks up the id of the newly created playlist by its
	 * name.
	 */
	private int playlistId;

	/**
	 * In creation mode, the song ids to list; in edit mode, rebuilt after loading from every row's
	 * id, header row included.
	 */
	private ArrayList<Integer> playlistIds;
	/**
	 * Rebuilt by checkSelectedItems: in creation mode the songs to add on apply, in edit mode the
	 * songs to remove.
	 */
	private ArrayList<Integer> newIds;

	private int scrollState;
	/**
	 * Accumulated vertical scroll offset, clamped at 0, that drives how far the header is pushed
	 * up.
	 */
	private int scrollPosition;

	private int spanCount;
	private boolean creationMode;

	public PlaylistCreateEdit() {
		setFragmentId(this.getClass().getSimpleName());
	}

	/**
	 * A non-null idsForCreation selects creation mode and ignores playlistName and playlistId. No
	 * ObjectBundle is set then, since no loader runs in that mode. Otherwise the bundle asks for
	 * the songs of the single personal playlist with the given id.
	 */
	public static PlaylistCreateEdit getInstance(String playlistName, int playlistId,
			ArrayList<Integer> idsForCreation) {
		PlaylistCreateEdit playlistCreateEdit = new PlaylistCreateEdit();
		if (idsForCreation != null) {
			playlistCreateEdit.setPlaylistId(-1);
			playlistCreateEdit.setPlaylistName(null);
			playlistCreateEdit.setCreationMode(true);
			playlistCreateEdit.setPlaylistIds(idsForCreation);
		} else {
			playlistCreateEdit.setPlaylistId(playlistId);
			playlistCreateEdit.setPlaylistName(playlistName);
			playlistCreateEdit.setCreationMode(false);
			playlistCreateEdit.setPlaylistIds(null);
			playlistCreateEdit.setObjectBundle(new ObjectBundle(ObjectBundle.ContentType.SONGS,
					ObjectBundle.FilterType.PLAYLISTS, ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST,
					ObjectBundle.HeaderType.STICKY, ObjectBundle.ScrollBarType.NONE, playlistId));
		}
		return playlistCreateEdit;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class builds the frame; here its title is set for the mode and the playlist
		// layout is inflated into its fragment_container, so the lookups in onViewCreated search
		// the root.
		View root = super.onCreateView(inflater, container, savedInstanceState);
		if (root != null) {
			if (creationMode)
				((AutoResizeTextView) root.findViewById(R.id.title)).setText(getResources().getString(
						R.string.menu_create));
			else
				((AutoResizeTextView) root.findViewById(R.id.title)).setText(getResources().getString(
						R.string.menu_edit));
			root.findViewById(R.id.more).setVisibility(View.GONE);
			root.findViewById(R.id.layout_colored).setBackgroundColor(getResources().getColor(R.color.volluto));
			fragmentContainer = (FrameLayout) root.findViewById(R.id.fragment_container);
			LayoutInflater.from(fragmentContainer.getContext()).inflate(R.layout.playlist_create_edit,
					fragmentContainer, true);
		}
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		placeHolder = (FrameLayout) getRoot().findViewById(R.id.place_holder);
		footerHolder = (LinearLayout) getRoot().findViewById(R.id.footer_holder);
		apply = (TextView) getRoot().findViewById(R.id.apply);
		editText = (EditText) getRoot().findViewById(R.id.edit_text);
		emptyView = (FrameLayout) getRoot().findViewById(R.id.empty_view);
		loadingView = (FrameLayout) getRoot().findViewById(R.id.loading_view);
		superRecyclerView = (SuperRecyclerView) getRoot().findViewById(R.id.super_recycler_view);
		bernoulliView = (BernoulliView) getRoot().findViewById(R.id.bernoulli_view);

		// Header height is the default height, plus two sticky rows, plus the small and big
		// margins; it is reused as the adapter's header height.
		placeHolderHeight = getResources().getDimensionPixelSize(R.dimen.default_height)
				+ getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height) * 2
				+ getResources().getDimensionPixelSize(R.dimen.default_margin_small)
				+ getResources().getDimensionPixelSize(R.dimen.default_margin_big);
		stickyHolderHeight = getResources().getDimensionPixelSize(R.dimen.data_fragment_sticky_contents_height);
		noTextColor = getResources().getColor(R.color.concrete);
		iconsColor = getResources().getColor(R.color.volluto);
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

		emptyView.addView(NoContentManager.buildNoContentViewForDataFragment(getBard(), emptyView));
		// Without a name, the hint text becomes the baseline, so typing exactly the hint does not
		// count as a change in checkIfChanged.
		if (playlistName == null)
			playlistName = getResources().getString(R.string.playlist_create_type_a_name);
		if (creationMode)
			editText.setText("");
		else
			editText.setText(playlistName);
		editText.setHint(playlistName);
		// The Done key hides the keyboard and re-evaluates the apply button; any other action is
		// left to the default handling.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					closeSoftKeyboard();
					checkIfChanged();
					return true;
				}
				return false;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The cursor takes the accent colour while there is text and the grey colour when
				// the field is empty.
				if (s.toString().length() > 0)
					changeCursorColor(editText, iconsColor);
				else
					changeCursorColor(editText, noTextColor);
				checkIfChanged();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		if (creationMode)
			apply.setText(this.getResources().getString(R.string.playlist_create_and_add_songs));
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing unless checkIfChanged reports a change; in creation mode only
				// a new, non-empty name counts.
				if (checkIfChanged()) {
					if (creationMode) {
						DatabaseUtils.createPlaylist(getBard(), editText.getText().toString());
						// The new playlist's id is found by looking it up by name, and a failed
						// lookup is turned into an empty string before parsing.
						String pId = DatabaseUtils.getPlayListId(getBard(), editText.getText().toString());
						if (pId == null)
							pId = "";
						playlistId = Conversions.parseInt(pId);
						// In creation mode newIds holds the songs left unselected, so only those
						// are added to the new playlist.
						if (newIds != null && newIds.size() > 0)
							MediaUtils.addIdsToPlaylist(getBard(), playlistId, newIds);
					} else {
						// A rename happens only if the text is non-empty and differs from the
						// original name.
						if (!playlistName.equals(editText.getText().toString())
								&& !editText.getText().toString().equals(""))
							DatabaseUtils.renamePlaylist(getBard(), playlistName, editText.getText().toString());
						// In edit mode newIds holds the selected songs, each removed from the
						// playlist one call at a time.
						if (newIds != null && newIds.size() > 0)
							for (int i = 0; i < newIds.size(); i++)
								DatabaseUtils.removeSongFromPlaylist(getContext().getContentResolver(), playlistId,
										newIds.get(i));
					}
					// Both the playlist overview and the single-playlist view are told to refresh
					// before this screen closes.
					EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.PERSONAL_PLAYLISTS));
					EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST));
					getBard().onBackPressed();
				}
			}
		});
		bernoulliView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		bernoulliView.setBackgroundPaintColor(getResources().getColor(R.color.clouds));
		bernoulliView.setRunnerPaintColor(getResources().getColor(R.color.volluto));
		bernoulliView.setAntialiasEnabled(true);
		superRecyclerView.setSticky(true);
		scrollPosition = 0;
		scrollState = RecyclerView.SCROLL_STATE_IDLE;
		superRecyclerView.setHasFixedSize(true);
		superRecyclerView.setLongClickable(true);
		superRecyclerView.setMotionListener(this);
		// Starts with only the loading view shown; the list and the empty view stay hidden.
		onVisibilityChanged(View.GONE, View.VISIBLE, View.GONE);
		dataProvider = new DataProvider();
		// spanCount is assigned inline here so the layout manager and the adapter share the same
		// value of 2.
		superRecyclerView.setLayoutManager(new DataLayoutManager(getContext(), spanCount = 2, dataProvider));
		headerHeight = placeHolderHeight;
		dataAdapter = new DataAdapter(getBard(), dataProvider, this, objectBundle, headerHeight, 0, spanCount, false,
				false, true, false);
		superRecyclerView.setAdapter(dataAdapter);
		// Loading waits until the bounce-in animation has finished.
		setBouncedCallback(new BouncedCallback() {
			@Override
			public void onBounced() {
				loadData();
			}
		});
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// The adapter is detached first. If the loader is still running it is only cancelled and
		// the provider is left for onCancelled to clear; otherwise the provider is emptied and all
		// data references are dropped.
		if (superRecyclerView != null) {
			superRecyclerView.setItemAnimator(null);
			superRecyclerView.setAdapter(null);
			superRecyclerView = null;
		}
		if (dataLoader != null && dataLoader.getStatus() == AsyncTask.Status.RUNNING)
			dataLoader.cancel(true);
		else {
			dataProvider.cleanAll();
			dataAdapter.notifyDataSetChanged();
			dataProvider = null;
			dataAdapter = null;
			dataLoader = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onItemViewClicked(View v) {
	}

	@Override
	public void onItemViewLongClicked(View v) {
	}

	@Override
	public void onPopupViewClicked(AbstractDataProvider.Data data) {
		// Only song rows toggle. Every row whose id matches is flipped, so duplicates change
		// together; newIds is then rebuilt, and in edit mode the button is restyled as well.
		if (data != null && data.getType() == AbstractDataProvider.Type.LIST_SONG) {
			for (int i = 0; i < dataProvider.getCount(); i++)
				if (dataProvider.getItem(i).getId() == data.getId()) {
					dataProvider.getItem(i).setSelected(!dataProvider.getItem(i).isSelected());
					dataAdapter.notifyItemChanged(i);
				}
			checkSelectedItems();
			if (!creationMode)
				checkIfChanged();
		}
	}

	@Override
	public void onProgressUpdate(AbstractDataProvider.Data... values) {
		// Only the first value of each update is inserted; a null first value is skipped.
		if (values[0] != null) {
			dataProvider.insertItem(values[0]);
			dataAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPreExecute() {
		// Starts the loading animation, clears old rows and inserts a header row with a random id,
		// so the list always begins with the header slot.
		bernoulliView.postStart();
		superRecyclerView.setFinishedLoadingData(false);
		dataProvider.cleanAll();
		dataAdapter.notifyDataSetChanged();
		dataProvider.insertItem(new Data(dataAdapter.generateRandomId(), null, null, null, -1,
				AbstractDataProvider.Type.HEADER, false));
	}

	@Override
	public void onPostExecute(Boolean aBoolean) {
		// Each id is looked up, and songs missing from the database are skipped. The subtitle is
		// "artist" + MIDDLE_DOT + "album" when both are found, the one name found when only one
		// is, or empty; every row starts unselected.
		if (creationMode) {
			for (int i = 0; i < playlistIds.size(); i++) {
				Song song = Config.database.getSongById(playlistIds.get(i));
				if (song == null)
					continue;
				Artist tempArtist = Config.database.getArtistById(song.getArtist());
				Album tempAlbum = Config.database.getAlbumById(song.getAlbum());
				dataProvider.insertItem(new Data(song.getId(), song.getName(), (tempArtist != null && tempAlbum != null
						? tempArtist.getName() + Config.MIDDLE_DOT + tempAlbum.getName()
						: (tempArtist != null ? tempArtist.getName() : (tempAlbum != null ? tempAlbum.getName() : ""))),
						null, song.getDuration(), AbstractDataProvider.Type.LIST_SONG, false));
			}
			superRecyclerView.setFinishedLoadingData(true);
			if (dataProvider == null || dataAdapter == null)
				return;
			// loadData passes true in creation mode, so the rows are only cleared when a caller
			// reports failure.
			if (!aBoolean)
				dataProvider.cleanAll();
			dataAdapter.notifyDataSetChanged();
		} else {
			// In edit mode the loading animation is torn down and released once results arrive.
			bernoulliView.destroyBernoulliView();
			loadingView.removeAllViews();
			bernoulliView = null;
			superRecyclerView.setFinishedLoadingData(true);
			if (dataProvider == null || dataAdapter == null)
				return;
			if (!aBoolean)
				dataProvider.cleanAll();
			dataAdapter.notifyDataSetChanged();
			// playlistIds is rebuilt from every loaded row, the header row's random id included.
			playlistIds = new ArrayList<Integer>();
			for (int i = 0; i < dataProvider.getCount(); i++)
				playlistIds.add(dataProvider.getItem(i).getId());
		}
		checkSelectedItems();
	}

	@Override
	public void onCancelled() {
		// Cancellation without a result is treated the same as a cancellation with one: the list
		// is emptied.
		onCancelled(true);
	}

	@Override
	public void onCancelled(Boolean aBoolean) {
		dataProvider.cleanAll();
		dataAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDrawCalled() {
	}

	@Override
	public void onVisibilityChanged(int emptyVisible, int loadingVisible, int recyclerVisible) {
		// The empty view is always hidden, whatever emptyVisible is. Header and footer show when
		// either the empty view or the list is meant to be visible, and an empty result also hides
		// the separator and the bottom message.
		emptyView.setVisibility(View.GONE);
		loadingView.setVisibility(loadingVisible);
		superRecyclerView.setVisibility(recyclerVisible);
		if (emptyVisible == View.VISIBLE || recyclerVisible == View.VISIBLE) {
			placeHolder.setVisibility(View.VISIBLE);
			footerHolder.setVisibility(View.VISIBLE);
		} else {
			placeHolder.setVisibility(View.GONE);
			footerHolder.setVisibility(View.GONE);
		}
		if (emptyVisible == View.VISIBLE) {
			getRoot().findViewById(R.id.separator_thick).setVisibility(View.GONE);
			getRoot().findViewById(R.id.message_bottom).setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollStateChanged(int state) {
		// Only the three RecyclerView states are recorded; any other value leaves scrollState
		// unchanged.
		switch (state) {
			case RecyclerView.SCROLL_STATE_IDLE: {
				scrollState = RecyclerView.SCROLL_STATE_IDLE;
				break;
			}
			case RecyclerView.SCROLL_STATE_DRAGGING: {
				scrollState = RecyclerView.SCROLL_STATE_DRAGGING;
				break;
			}
			case RecyclerView.SCROLL_STATE_SETTLING: {
				scrollState = RecyclerView.SCROLL_STATE_SETTLING;
				break;
			}
		}
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		// The header follows the content up until only its sticky part remains. With a header 300
		// px tall and a sticky part of 60 px, an offset of 100 translates it by -100, while an
		// offset of 500 stops at -240.
		scrollPosition += dy;
		if (scrollPosition < 0)
			scrollPosition = 0;
		if (scrollPosition < placeHolderHeight - stickyHolderHeight)
			placeHolder.setTranslationY(-scrollPosition);
		else
			placeHolder.setTranslationY(-(placeHolderHeight - stickyHolderHeight));
	}

	/**
	 * Creation mode has no async source, so the loader callbacks are called directly with a
	 * successful result.
	 */
	public void loadData() {
		if (creationMode) {
			onPreExecute();
			onPostExecute(true);
		} else {
			dataLoader = new DataLoader(getContext(), objectBundle, this);
			dataLoader.execute();
		}
	}

	public void closeSoftKeyboard() {
		// Hides the keyboard using the window token of this fragment's root view.
		inputMethodManager.hideSoftInputFromWindow(getRoot().getApplicationWindowToken(), 0);
	}

	@SuppressWarnings("unused")
	public void openSoftKeyboard() {
		inputMethodManager.toggleSoftInputFromWindow(getRoot().getApplicationWindowToken(),
				InputMethodManager.SHOW_FORCED, 0);
	}

	public void setCreationMode(boolean creationMode) {
		this.creationMode = creationMode;
	}

	public void setPlaylistName(String playlistName) {
		this.playlistName = playlistName;
	}

	public void setPlaylistId(int playlistId) {
		this.playlistId = playlistId;
	}

	public void setPlaylistIds(ArrayList<Integer> playlistIds) {
		this.playlistIds = playlistIds;
	}

	public void setObjectBundle(ObjectBundle objectBundle) {
		this.objectBundle = objectBundle;
	}

	// In creation mode the unselected songs are collected, when editing the selected ones
	private void checkSelectedItems() {
		// The list is reused and cleared each call. Comparing isSelected() with !creationMode
		// picks unselected rows when creating and selected rows when editing; header rows are
		// always left out, and a null provider yields an empty list.
		if (newIds == null)
			newIds = new ArrayList<Integer>();
		newIds.clear();
		if (dataProvider != null)
			for (int i = 0; i < dataProvider.getCount(); i++)
				if (dataProvider.getItem(i).isSelected() == !creationMode
						&& dataProvider.getItem(i).getType() != AbstractDataProvider.Type.HEADER)
					newIds.add(dataProvider.getItem(i).getId());
	}

	@SuppressWarnings("deprecation")
	private boolean checkIfChanged() {
		boolean changed = false;
		if (!playlistName.equals(editText.getText().toString()) && !editText.getText().toString().equals(""))
			changed = true;
		if (!creationMode && (newIds != null && newIds.size() > 0))
			changed = true;
		if (changed) {
			apply.setBackgroundResource(R.drawable.button_selector_turquoise);
			apply.setTextColor(getResources().getColor(R.color.white));
		} else {
			apply.setBackgroundResource(R.drawable.button_selector_clouds);
			apply.setTextColor(getResources().getColor(R.color.concrete));
		}
		return changed;
	}

	// Tints the cursor drawable through reflection on the hidden editor fields
	@SuppressWarnings("deprecation")
	private void changeCursorColor(EditText editText, int color) {
		try {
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
		}
	}
}
