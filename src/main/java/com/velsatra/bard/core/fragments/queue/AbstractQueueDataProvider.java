/*
 * Defines what a queue list reads from: a count, and indexed entries that each expose an id, an
 * image, four text fields and a type. It also declares operations to insert, move and remove
 * entries, undo the last removal and clear the queue.
 */
package com.velsatra.bard.core.fragments.queue;

public abstract class AbstractQueueDataProvider {

    public static abstract class Data {
        public abstract int getObjectId();

        public abstract String getImage();

        public abstract String getInfo1();

        public abstract String getInfo2();

        public abstract String getInfo3();

        public abstract String getInfo4();

        public abstract int getType();
    }

    public abstract int getCount();

    public abstract Data getItem(int index);

    public abstract int undoLastRemoval();

    public abstract boolean insertItem(QueueData item);

    public abstract boolean moveItem(int from, int to);

    public abstract boolean removeItem(int position);

    public abstract void cleanAll();
}
