/*
 * Abstract base for one tour page: it keeps the page index and the phone and container frames it
 * is given, while subclasses supply the start, stop and isAnimating behaviour that SlideManager
 * drives.
 */
package com.velsatra.bard.core.fragments.tour;

import android.widget.FrameLayout;

public abstract class Slide {
    private int index;
    private FrameLayout telephoneView;
    private FrameLayout containerView;
    public Slide(int index, FrameLayout telephoneView, FrameLayout containerView) {
        this.index = index;
        this.telephoneView = telephoneView;
        this.containerView = containerView;
    }

    public int  getIndex() {
        return index;
    }

    public FrameLayout getTelephoneView() {
        return telephoneView;
    }

    public FrameLayout getContainerView() {
        return containerView;
    }

    public abstract boolean isAnimating();
    public abstract void startAnimate();
    public abstract void stopAnimate();
}
