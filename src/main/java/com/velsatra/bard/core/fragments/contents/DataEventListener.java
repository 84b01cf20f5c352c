/*
 * Callbacks for item taps, long presses, and popup clicks on an item's Data.
 */
package com.velsatra.bard.core.fragments.contents;

import android.view.View;

public interface DataEventListener {
    void onItemViewClicked(View v);
    void onItemViewLongClicked(View v);
    void onPopupViewClicked(AbstractDataProvider.Data data);
}
