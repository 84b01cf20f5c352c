/*
 * Holds the rows of a content list in a List and keeps a running count of the ad items in it. An
 * item counts as an ad when its type is LIST_AD_SMALL, LIST_AD_BIG or GRID_AD. setData recounts
 * from scratch, each insert adds one, removeItem subtracts one and cleanAll resets the count to
 * zero, so the count matches the list as long as the list is changed only through these methods.
 */
package com.velsatra.bard.core.fragments.contents;

import java.util.ArrayList;
import java.util.List;

public class DataProvider extends AbstractDataProvider {
    /**
     * The list given to setData is held as is rather than copied, so it is shared with the caller.
     */
    private List<Data> data;
    private int adsCount;

    public DataProvider() {
        this(new ArrayList<Data>());
    }

    public DataProvider(List<Data> dataSet) {
        setData(dataSet);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public int getAdsCount() { return adsCount; }

    @Override
    public List<Data> getData() {
        return data;
    }

    @Override
    public void setData(List<Data> dataSet) {
        this.data = dataSet;
        // The ads already in the new list are counted, so getAdsCount and removeItem stay in step.
        this.adsCount = 0;
        for (Data item : dataSet) {
            if (item.getType() == Type.LIST_AD_SMALL || item.getType() == Type.LIST_AD_BIG || item.getType() == Type.GRID_AD) adsCount++;
        }
    }

    @Override
    public Data getItem(int index) {
        // Bad positions are rejected here so the error message carries the index that was asked
        // for.
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("position = " + index);
        }
        return data.get(index);
    }

    @Override
    public void insertItem(Data data) {
        this.data.add(data);
        if (data.getType() == Type.LIST_AD_SMALL || data.getType() == Type.LIST_AD_BIG || data.getType() == Type.GRID_AD) adsCount++;
    }

    @Override
    public void insertItemAt(int position, Data data) {
        this.data.add(position, data);
        if (data.getType() == Type.LIST_AD_SMALL || data.getType() == Type.LIST_AD_BIG || data.getType() == Type.GRID_AD) adsCount++;
    }

    @Override
    public void removeItem(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("position = " + index);
        }
        boolean ad = false;
        // The type is read before removal, because the item is gone afterward.
        if (this.data.get(index).getType() == Type.LIST_AD_BIG || this.data.get(index).getType() == Type.LIST_AD_SMALL || this.data.get(index).getType() == Type.GRID_AD) ad = true;
        if (this.data.remove(index) != null) {
            if(ad) adsCount--;
        }
    }

    @Override
    public void cleanAll() {
        adsCount = 0;
        // This empties, in place, the same list object that was handed to setData.
        data.clear();
    }

    @Override
    public int getItemPosition(Data data) {
        if (this.data != null) {
            for (int i = 0; i < this.data.size(); i++) {
                // Items match by id alone; the first equal id wins, and -1 means no item was
                // found.
                if (this.data.get(i).getId() == data.getId()) return i;
            }
            return -1;
        }
        return -1;
    }
}
