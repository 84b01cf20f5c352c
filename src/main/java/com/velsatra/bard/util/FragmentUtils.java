/*
 * Returns a fragment's host in whatever type the caller needs: its parent fragment when nested,
 * otherwise its activity, otherwise null.
 */
package com.velsatra.bard.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class FragmentUtils {
	
	@SuppressWarnings("unchecked")
	public static <T> T getParent(Fragment fragment) {
		// Erasure makes these casts unchecked, so a wrong T fails only where the caller uses the
		// result.
		T father = (T) fragment.getParentFragment();
		if (father == null) {
			FragmentActivity parentActivity = fragment.getActivity();
			if (parentActivity != null) {
				father = (T)parentActivity;
			} else {
				father = null;
			} // if - else
		} // if
		return father;
	} // getParent
}
