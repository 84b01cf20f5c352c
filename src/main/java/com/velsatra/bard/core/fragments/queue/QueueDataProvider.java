/*
 * Keeps the queue in a caller-supplied list and edits that list in place. Only the single most
 * recent removal is remembered, so it can be undone.
 */
package com.velsatra.bard.core.fragments.queue;

import java.util.List;

public class QueueDataProvider extends AbstractQueueDataProvider {
    private List<QueueData> data;
    private QueueData mLastRemovedData;
    private int mLastRemovedPosition = -1;

    public QueueDataProvider(List<QueueData> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Data getItem(int index) {
        if (index < 0 || index >= getCount())
            throw new IndexOutOfBoundsException("index = " + index);
        return data.get(index);
    }

    @Override
    public int undoLastRemoval() {
        int newSelectedPosition;
        if (mLastRemovedData != null) {
            if (mLastRemovedPosition >= 0 && mLastRemovedPosition < data.size()) {
                newSelectedPosition = mLastRemovedPosition;
            } else {
                newSelectedPosition = data.size();
            }
            data.add(newSelectedPosition, mLastRemovedData);
            mLastRemovedData = null;
            mLastRemovedPosition = -1;
        } else {
            newSelectedPosition = -1;
        }
        return newSelectedPosition;
    }

    @Override
    public boolean insertItem(QueueData item) {
        // Rejects an entry whose object id is already present, keeping ids unique for the
        // adapter's stable ids; new entries are appended.
        for (QueueData dataItem : data) {
            if (dataItem.getObjectId() == item.getObjectId()) {
                return false;
            }
        }
        data.add(item);
        return true;
    }

    @Override
    public boolean moveItem(int fromPosition, int toPosition) {
        // toPosition counts after the removal: moving 1 to 3 in a,b,c,d,e gives a,c,d,b,e.
        data.add(toPosition, data.remove(fromPosition));
        return true;
    }

    @Override
    public boolean removeItem(int position) {
        //noinspection UnnecessaryLocalVariable
        boolean result;
        if (position >= 0 && position <= data.size()-1) {
            // This overwrites any earlier removal, so only one level of undo exists.
            mLastRemovedData = data.remove(position);
            mLastRemovedPosition = position;
            result = true;
        } else
            result = false;

        return result;
    }

    @Override
    public void cleanAll() {
        // Keeps the first entry and every header, removing the other entries from the end.
        for (int i = data.size() - 1; i > 0; i--) {
            if (data.get(i).getType()!=QueueData.TYPE_HEADER)
                data.remove(i);
        }
    }
}
