package com.googlecode.eyesfree.utils;

import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Stand-in for the node filter of the host's accessibility utilities, which can't be had here:
 * picks nodes in the host's searches.
 */
public interface NodeFilter {
    boolean accept(Context context, AccessibilityNodeInfoCompat node);
}
