/*
 * Shows a settings sub-screen that lists the languages in LocaleUtils.LANGUAGES, built only after
 * the bounce-in animation reports completion. onCreateView styles the header of the superclass
 * view and keeps its fragment container. onBounced inflates the languages layout into that
 * container and fills it with one entry per locale, placing separator lines between them. Tapping
 * an entry stores the locale, flags the Settings object, and restarts the app from Launcher in a
 * fresh task so the new locale takes effect. The Settings reference must be supplied through
 * getInstance or setSettings before any entry is tapped.
 */
package com.velsatra.bard.core.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Launcher;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.util.LocaleUtils;
import com.tsengvn.typekit.Typekit;

import java.util.Locale;

public class Languages extends BardBounceInFragment {

    /**
     * Settings fragment that opened this screen. It is assigned only through setSettings and is
     * flagged with setJumpUpdateOnDestroy(true) when a language is picked.
     */
    private Settings settings;
    private LinearLayout languagesBody;
    private FrameLayout fragmentContainer;


    {
        // Instance initializer, so every instance gets the id "Languages", whichever way it is
        // constructed.
        setFragmentId(getClass().getSimpleName());
    }


    public static Languages getInstance(Settings settings) {
        Languages languages = new Languages();
        languages.setSettings(settings);
        return languages;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the view. If it returns null, no header styling happens and
        // fragmentContainer stays null, which onBounced later depends on.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        if (root != null) {
            ((AutoResizeTextView) root.findViewById(R.id.title)).setText(getResources().getString(R.string.settings_view_languages_title));
            ((AutoResizeTextView) root.findViewById(R.id.title)).setTextColor(getBard().getResources().getColor(R.color.white));
            ((ImageView) root.findViewById(R.id.back)).setColorFilter(new PorterDuffColorFilter(getBard().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN));
            root.findViewById(R.id.layout_colored).setBackgroundColor(getBard().getResources().getColor(R.color.volluto));
            root.findViewById(R.id.more).setVisibility(View.GONE);
            fragmentContainer = ((FrameLayout) root.findViewById(R.id.fragment_container));
        }

        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list is built only inside onBounced, so nothing appears in the body until the
        // superclass fires this callback.
        setBouncedCallback(new BouncedCallback() {
            @Override
            public void onBounced() {
                // attachToRoot is true, so the languages layout is added to the container at once,
                // and languages_body can then be found from the fragment root.
                LayoutInflater.from(fragmentContainer.getContext()).inflate(R.layout.languages, fragmentContainer, true);
                languagesBody = (LinearLayout) getRoot().findViewById(R.id.languages_body);
                // Clears any children the inflated body already has before filling it.
                languagesBody.removeAllViews();
                for (int i = 0; i < LocaleUtils.LANGUAGES.length; i++) {
                    // createLocale can return null; those languages get no entry.
                    final Locale locale = LocaleUtils.createLocale(LocaleUtils.LANGUAGES[i]);
                    if (locale != null) {
                        languagesBody.addView(getLanguageEntry(locale, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Save the new locale
                                LocaleUtils.setLocale(locale, getActivity());
                                // The flag is set before the restart, while the Settings fragment
                                // still exists.
                                settings.setJumpUpdateOnDestroy(true);
                                // This code reboots the app so the changes can be applied
                                Intent i = new Intent(getActivity().getBaseContext(), Launcher.class);
                                // CLEAR_TASK only works together with NEW_TASK. The existing task
                                // is removed and Launcher becomes the root of a new one.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                                // Kill the current activity
                                getActivity().finish();
                            }
                        }));
                    }

                    // Separator placement depends only on the index, not on whether an entry was
                    // added. With 3 languages, the body becomes entry, line, entry, line, entry.
                    if (i < LocaleUtils.LANGUAGES.length - 1) {
                        languagesBody.addView(getSeparator());
                    }
                }
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Inflates one language row whose label is the locale's display name. The current default
     * language is highlighted in bold volluto, and every other language is shown in normal
     * asbestos.
     */
    private View getLanguageEntry(Locale locale, View.OnClickListener onClickListener) {
        // attachToRoot is false; the caller adds the returned row to languagesBody.
        View view = LayoutInflater.from(languagesBody.getContext()).inflate(R.layout.language_entry, languagesBody, false);
        ((AutoResizeTextView) view.findViewById(R.id.text)).setText(locale.getDisplayName());
        // Only language codes are compared, so for example both "en_US" and "en_GB" entries are
        // highlighted when the default locale is English.
        if (locale.getLanguage().equals(Locale.getDefault().getLanguage())) {
            ((AutoResizeTextView) view.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.volluto));
            ((AutoResizeTextView) view.findViewById(R.id.text)).setTypeface(Typekit.getInstance().get(Typekit.Style.Bold));
        }
        else {
            ((AutoResizeTextView) view.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.asbestos));
            ((AutoResizeTextView) view.findViewById(R.id.text)).setTypeface(Typekit.getInstance().get(Typekit.Style.Normal));
        }
        // With a null listener the row is shown but does nothing on tap.
        if (onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
        return view;
    }


    private View getSeparator() {
        // Requires languagesBody to be set, so this is only valid inside onBounced.
        return LayoutInflater.from(languagesBody.getContext()).inflate(R.layout.separator_line, languagesBody, false);
    }


    /**
     *  Setters
     */

    public void setSettings(Settings settings) {
        this.settings = settings;
    }


}
