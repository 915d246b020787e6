package com.jalroto.commonutil.widget;

import android.app.Activity;
import android.view.View;

/**
 * Looks up a child view by id.
 */
public class ViewFinder {

    public static View findView(View parent, int id) {
        return parent.findViewById(id);
    }

    public static View findView(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
