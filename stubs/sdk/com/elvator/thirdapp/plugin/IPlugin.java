package com.elvator.thirdapp.plugin;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.util.List;

/**
 * Stand-in for the host's plugin SDK, which can't be had here: what the host calls on a plugin.
 * The host asks isMatch on the shown window, lists the visible menu items, hands the selected one
 * to onMenuSelected and forwards gestures, keys and accessibility events to it.
 */
public interface IPlugin {
    int getType();

    String getName();

    boolean isMatch(ISupport service);

    String getPackageName();

    int getVesionCode();

    String getMenuOrderKey();

    List<MenuItem> getMenuItems();

    boolean isVisible(MenuItem menuItem);

    void onMenuSelected(ISupport service, MenuItem menuItem);

    boolean isRunning();

    /** Answers whether the gesture is consumed. */
    boolean onGesture(int gesture);

    void onAccessibilityEvent(AccessibilityEvent event);

    ExeResult executeTask(AutomationTask automationTask, String output);

    /** Answers whether the key event is consumed. */
    boolean onKeyEvent(KeyEvent event);
}
