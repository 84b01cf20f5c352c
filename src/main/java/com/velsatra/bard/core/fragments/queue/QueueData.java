/*
 * An immutable queue entry: the constructor sets an object id, an image string, four text fields
 * and a type, and the getters return them unchanged.
 */
package com.velsatra.bard.core.fragments.queue;

public class QueueData extends AbstractQueueDataProvider.Data {
    /**
     * Type values returned by getType. The adapter uses them as RecyclerView view types; headers
     * survive cleanAll and can never be dragged or swiped.
     */
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_HEADER = 2;

    private final int objectId;
    private final String image;
    private final String info1;
    private final String info2;
    private final String info3;
    private final String info4;
    private final int type;

    public QueueData(int id, String image, String info1, String info2, String info3, String info4, int type) {
        this.objectId = id;
        this.image = image;
        this.info1 = info1;
        this.info2 = info2;
        this.info3 = info3;
        this.info4 = info4;
        this.type = type;
    }

    @Override
    public int getObjectId() {
        return objectId;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public String getInfo1() {
        return info1;
    }

    @Override
    public String getInfo2() {
        return info2;
    }

    @Override
    public String getInfo3() {
        return info3;
    }

    @Override
    public String getInfo4() {
        return info4;
    }

    @Override
    public int getType() {
        return type;
    }
}
