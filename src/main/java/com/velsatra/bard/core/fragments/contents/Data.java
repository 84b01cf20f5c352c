/*
 * A mutable list or grid item holding plain fields behind the AbstractDataProvider.Data contract.
 * The constructor fills the display fields, the type and the selection. The track number and the
 * AvocarrotSingleton stay 0 and null until their setters are called.
 */
package com.velsatra.bard.core.fragments.contents;

import com.velsatra.bard.util.AvocarrotSingleton;

public class Data extends AbstractDataProvider.Data {
    private int
            id,
            counter,
            trackNumber;

    private String
            name,
            info,
            image;

    private AbstractDataProvider.Type
            type;

    private boolean
            selected;

    private AvocarrotSingleton
            avocarrotSingleton;

    /**
     * trackNumber and avocarrotSingleton are not set here; callers set them afterwards when the
     * item needs them.
     */
    public Data(int id, String name, String info, String image, int counter, AbstractDataProvider.Type type, boolean selected) {
        this.id = id;
        this.name = name;
        this.info = info;
        this.image = image;
        this.counter = counter;
        this.type = type;
        this.selected = selected;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public int getCounter() {
        return counter;
    }

    @Override
    public AbstractDataProvider.Type getType() {
        return type;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Changing the type after creation changes the item's span in DataLayoutManager the next time
     * spans are looked up.
     */
    @Override
    public void setType(AbstractDataProvider.Type type) {
        this.type = type;
    }

    /**
     * The parameter name is kept as it stands; it sets the selection flag.
     */
    @Override
    public void setSelected(boolean selectd) {
        this.selected = selectd;
    }

    @Override
    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    @Override
    public int getTrackNumber() {
        return trackNumber;
    }

    /**
     * Stored only for callers to read back; this class does nothing else with it.
     */
    @Override
    public void setAvocarrotSingleton(AvocarrotSingleton avocarrotSingleton) {
        this.avocarrotSingleton = avocarrotSingleton;
    }

    @Override
    public AvocarrotSingleton getAvocarrotSingleton() {
        return avocarrotSingleton;
    }
}
