/*
 * Grid layout manager for mixed content. Its span lookup gives header, footer, list and ad rows
 * the full row width and gives grid items a single column. Each item's width comes from the
 * DataProvider's getItem(position).getType(). The span count is copied into a field so the lookup
 * always reads the current value.
 */
package com.velsatra.bard.core.fragments.contents;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class DataLayoutManager extends GridLayoutManager {

    private int
            spanCount;
    private DataProvider
            dataProvider;

    public DataLayoutManager(Context context, int spanCount, final DataProvider dataProvider) {
        super(context, spanCount);

        // The lookup reads this copy; setSpanCount keeps it in step with the superclass.
        this.spanCount = spanCount;
        this.dataProvider = dataProvider;

        // With spanCount 3, a LIST_SONG item spans 3 columns and a GRID_ALBUM item spans 1. A null
        // provider, or a position outside 0 to getCount() minus 1, returns 0.
        this.setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int count = 0;

                if (dataProvider != null && position >= 0 && position <= dataProvider.getCount() - 1) {
                    switch (dataProvider.getItem(position).getType()) {
                        case HEADER:
                        case FOOTER:
                        case LIST_SONG:
                        case LIST_ARTIST:
                        case LIST_GENRE:
                        case LIST_COMPOSER:
                        case LIST_FOLDER:
                        case LIST_YEAR:
                        case LIST_PLAYLIST:
                        case LIST_SECTION:
                        case LIST_TAGS:
                        case LIST_AD_SMALL:
                        case LIST_AD_BIG:
                            count = DataLayoutManager.this.spanCount;
                            break;
                        case GRID_ALBUM:
                        case GRID_MORE:
                        case GRID_AD:
                            count = 1;
                            break;
                    }
                }

                return count;
            }
        });
    }

    /**
     * Updates the copied count as well and requests a layout, so every span is looked up again
     * with the new width.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
        this.requestLayout();
    }

}
