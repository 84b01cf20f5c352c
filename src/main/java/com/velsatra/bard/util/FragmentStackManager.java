/*
 * Holds a platform FragmentManager given at construction, together with a list of
 * FragmentStackElement entries that starts empty.
 */
package com.velsatra.bard.util;

import android.app.FragmentManager;

import java.util.ArrayList;

public class FragmentStackManager {

	private ArrayList<FragmentStackElement> list;
	private FragmentManager manager;
	
	public FragmentStackManager(FragmentManager manager) {
		this.manager = manager;
		list = new ArrayList<FragmentStackElement>();
	}
}
