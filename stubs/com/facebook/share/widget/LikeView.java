// Stand-in for the Facebook SDK's LikeView (the SDK is served by no registry).
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the word "Like" for the object it is given; it does not talk to Facebook.
 */
public class LikeView extends TextView {

    public enum ObjectType {
        PAGE
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Like");
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
    }
}
