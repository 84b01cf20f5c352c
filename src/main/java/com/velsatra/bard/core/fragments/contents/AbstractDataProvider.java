/*
 * Describes the list of items behind the content screens. It covers reading by index, replacing,
 * inserting, removing and clearing items, and finding an item's position. Each item carries
 * display fields, a selection flag and a Type. DataLayoutManager reads that Type to decide how
 * many grid columns an item spans.
 */
package com.velsatra.bard.core.fragments.contents;

import com.velsatra.bard.util.AvocarrotSingleton;

import java.util.List;

public abstract class AbstractDataProvider {
    public abstract int getCount();

    public abstract Data getItem(int index);

    public abstract List<Data> getData();

    public abstract void setData(List<Data> data);

    public abstract void insertItem(Data item);

    public abstract void insertItemAt(int position, Data item);

    public abstract void removeItem(int position);

    public abstract int getItemPosition(Data item);

    public abstract int getAdsCount();

    public abstract void cleanAll();

    /**
     * In DataLayoutManager, HEADER, FOOTER and every LIST_ value span the full row, while each
     * GRID_ value takes one column.
     */
    public enum Type {
        HEADER,
        FOOTER,
        LIST_SONG,
        LIST_ARTIST,
        LIST_GENRE,
        LIST_COMPOSER,
        LIST_FOLDER,
        LIST_YEAR,
        LIST_PLAYLIST,
        LIST_SECTION,
        LIST_TAGS,
        LIST_AD_SMALL,
        LIST_AD_BIG,
        GRID_ALBUM,
        GRID_MORE,
        GRID_AD
    }

    /**
     * Item contract. The Data class in this package implements it with plain fields.
     */
    public static abstract class Data {
        // Attributes
        public abstract int getId();

        public abstract String getName();

        public abstract String getInfo();

        public abstract String getImage();

        public abstract int getCounter();

        public abstract int getTrackNumber();

        public abstract AvocarrotSingleton getAvocarrotSingleton();

        public abstract Type getType();

        public abstract boolean isSelected();

        public abstract void setType(Type type);

        public abstract void setSelected(boolean selectd);

        public abstract void setTrackNumber(int trackNumber);

        public abstract void setAvocarrotSingleton(AvocarrotSingleton avocarrotSingleton);
    }
}
