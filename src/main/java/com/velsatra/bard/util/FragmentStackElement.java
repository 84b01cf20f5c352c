/*
 * Pairs a string id with a support-library Fragment.
 */
package com.velsatra.bard.util;

import android.support.v4.app.Fragment;

public class FragmentStackElement {

	private String id;
	private Fragment fragment;
}
