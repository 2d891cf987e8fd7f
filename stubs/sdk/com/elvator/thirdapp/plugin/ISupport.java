package com.elvator.thirdapp.plugin;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

import com.elvator.phoneapp.bean.OcrResultListener;
import com.elvator.thirdapp.plugin.bean.MenuItem;
import com.googlecode.eyesfree.utils.NodeFilter;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the host's plugin SDK, which can't be had here: the service that the host hands to
 * its plugins, with only the members that the plugin calls.
 *
 * A cmdNode is a JSON description of a node: className, text or desc, and matcheWithEquals (text
 * and desc match exactly when true, by prefix otherwise).
 */
public interface ISupport {
    Context getContext();

    AccessibilityService getAccessibilityService();

    /** The root of the active window. */
    AccessibilityNodeInfoCompat getRoot();

    /** The class name of the window shown last. */
    String getLastScreenName();

    /** The first node of the active window that the cmdNode describes, or null. */
    AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNode(String cmdNodeJson, boolean refresh);

    /** Adds every node under root that the cmdNode describes to nodes. */
    void findAllMatchesNodes(String cmdNodeJson, AccessibilityNodeInfoCompat root, List<AccessibilityNodeInfoCompat> nodes);

    /** Clicks the first node that the cmdNode describes; false when there is none. */
    boolean clickCmdNode(String cmdNodeJson, boolean refresh);

    boolean clickCmdNode(String cmdNodeJson, boolean refresh, int msTimeout);

    /** Breadth first from node itself: the first node that filter accepts, or null. */
    AccessibilityNodeInfoCompat searchFromBfs(Context context, AccessibilityNodeInfoCompat node, NodeFilter filter);

    /** node itself or its nearest ancestor that filter accepts, or null. */
    AccessibilityNodeInfoCompat getSelfOrMatchingAncestor(AccessibilityNodeInfoCompat node, NodeFilter filter);

    /** Whether a screen reader would put accessibility focus on node. */
    boolean shouldFocusNode(Context context, AccessibilityNodeInfoCompat node);

    /** Whether node is still on the screen. */
    boolean refresh(AccessibilityNodeInfoCompat node);

    void recycleNodes(AccessibilityNodeInfoCompat... nodes);

    void recycleNodes(List<AccessibilityNodeInfoCompat> nodes);

    void speakNow(String text);

    /** Speaks text to its end, not cut off by later focus changes. */
    void speakNowToEnd(String text);

    /** Speaks text, then runs runnable. */
    void speakNowWithRunnable(String text, Runnable runnable);

    /** Drops what is still queued to speak, and its runnable. */
    void clearRemainSpeakItems();

    /** The next accessibility focus is not spoken. */
    void ignoreAccessibilityFocusSpeak();

    /** Whether the screen is dimmed to save power, which leaves nothing to take a screenshot of. */
    boolean isDimmingEnabled();

    /** Recognises the text inside rect; the listener gets {"content":[{"word":...}]}. */
    void screenshotAndOcr(Rect rect, OcrResultListener listener);

    /** Shows the items as a list that the user browses. */
    void show(String[] items);

    void show(List<String> items);

    /** Runs the SOP file (the host's scripted steps) for the plugin's menu item. */
    void executeSOP(IPlugin plugin, MenuItem menuItem, File sopFile);
}
