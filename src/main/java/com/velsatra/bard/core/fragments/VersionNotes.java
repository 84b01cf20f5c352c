/*
 * Shows the app's version history inside the bounce-in fragment frame. onCreateView styles the
 * shared header with a white title and back icon, tints the colored bar, hides the "more" button
 * and keeps the content container. onViewCreated registers a bounce callback. When the bounce
 * ends, that callback inflates the notes layout into the container and appends a title row and a
 * change list for each version, newest first. Each row renders base64-encoded HTML in its own
 * WebView.
 */
package com.velsatra.bard.core.fragments;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velsatra.bard.R;
import com.velsatra.bard.ui.AutoResizeTextView;

public class VersionNotes extends BardBounceInFragment {

    private FrameLayout
            fragmentContainer;
    private LinearLayout
            versionNotesBody;

    public VersionNotes() {
        super();
        // The id is the simple class name, "VersionNotes".
        setFragmentId(this.getClass().getSimpleName());
    }

    public static VersionNotes getInstance() {
        return new VersionNotes();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // The base class may return no view; in that case no header styling is done and
        // fragmentContainer stays unset.
        if (root != null) {
            ((AutoResizeTextView) root.findViewById(R.id.title)).setText(this.getResources().getString(R.string.settings_view_version_notes_title));
            ((AutoResizeTextView) root.findViewById(R.id.title)).setTextColor(
                    getBard().getResources().getColor(R.color.white));
            ((ImageView) root.findViewById(R.id.back)).setColorFilter(
                    new PorterDuffColorFilter(
                            getBard().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN));
            root.findViewById(R.id.layout_colored).setBackgroundColor(
                    getBard().getResources().getColor(R.color.volluto));
            root.findViewById(R.id.more).setVisibility(View.GONE);

            fragmentContainer = (FrameLayout) root.findViewById(R.id.fragment_container);
        }

        return root;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The callback is set before super.onViewCreated runs, so it is already in place when the
        // base class handles the view.
        this.setBouncedCallback(new BouncedCallback() {
            @Override
            public void onBounced() {
                // attachToRoot is true, so the notes layout is added straight into the container.
                // versionNotesBody is then found through the fragment root.
                LayoutInflater.from(fragmentContainer.getContext()).inflate(R.layout.version_notes, fragmentContainer, true);
                versionNotesBody = (LinearLayout) getRoot().findViewById(R.id.version_notes_body);

                // Rows appear in the order they are added here, so the newest version goes first.
                versionNotesBody.addView(
                        getVersionTitle("V 1.0.2"));
                versionNotesBody.addView(
                        getVersionChanges(
                                new String[]{
                                        "Added a Bass Booster (Equalizer Feature)",
                                        "Added a Virtualizer (Equalizer Feature)",
                                        "Added a \"Like\" Button!",
                                        "Added Music Library Collection Sizes. Check under \"Settings\" Page!",
                                        "Full Headphones Support. Now you can completely control your music from your Headphones.",
                                        "Full Support for Tablets!"
                                }));
                versionNotesBody.addView(
                        getVersionTitle("V 1.0.1"));
                versionNotesBody.addView(
                        getVersionChanges(
                                new String[]{
                                        "Minor Bug Fixing"
                                }));
                versionNotesBody.addView(
                        getVersionTitle("V 1.0"));
                versionNotesBody.addView(
                        getVersionChanges(
                                new String[]{
                                        "First version!"
                                }));
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds one heading row: the title in bold, color #373737, font size 4. It needs
     * versionNotesBody, which exists only after onBounced has inflated the notes layout. The row
     * is inflated unattached, so the caller adds it.
     */
    private View getVersionTitle(String title) {
        View view = LayoutInflater.from(versionNotesBody.getContext()).inflate(R.layout.version_notes_title, versionNotesBody, false);

        // The HTML is passed base64-encoded with the "base64" encoding, so WebView decodes the
        // bytes rather than parsing the markup as a URL-escaped string. getBytes uses the platform
        // default charset.
        String html = "<font color=\"#373737\" size=\"4\">" +
                "<b>" + title + "</b>" +
                "</font>";
        ((WebView) view.findViewById(R.id.web_view)).loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html", "base64");
        return view;
    }

    /**
     * Wraps each string in an li element inside one ul, in light grey at font size 2. The strings
     * go in as raw HTML, and an empty array gives an empty list.
     */
    private View getVersionChanges(String[] changes) {
        View view = LayoutInflater.from(versionNotesBody.getContext()).inflate(R.layout.version_notes_change, versionNotesBody, false);

        String html = "<font color=\"#bdc3c7\" size=\"2\">" +
                "<ul>";
        for (String change : changes) {
            html += "<li>" + change + "</li>";
        }
        html +=
                "</ul>" +
                        "</font>";
        ((WebView) view.findViewById(R.id.web_view)).loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html", "base64");
        return view;
    }
}
