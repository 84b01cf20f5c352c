package com.velsatra.bard.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewParent;

public class AdapterUtils {

    //walks up the view hierarchy until the direct child of the RecyclerView (the item view) is found
    public static View findParentViewHolderItemView(View view){
        ViewParent parentView = view.getParent();
        if(parentView instanceof RecyclerView){
            return view;
        }
        else{
            if(parentView instanceof View){
                return findParentViewHolderItemView((View) parentView);
            }
        }
        return null;
    }

}
