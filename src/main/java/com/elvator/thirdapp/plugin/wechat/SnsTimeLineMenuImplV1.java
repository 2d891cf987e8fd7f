package com.elvator.thirdapp.plugin.wechat;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The Moments menu. Each item acts on the focused post through MMCommentTask.
 */
public class SnsTimeLineMenuImplV1 implements IPlugin {
    private final List<MenuItem> menuItems = new ArrayList<>();
    private MMCommentTask shortcutTask;

    public SnsTimeLineMenuImplV1() {
        SnsTimeLineFun[] snsTimeLineFuns = SnsTimeLineFun.values();
        for (int i = 0; i < snsTimeLineFuns.length; i++) {
            menuItems.add(new MenuItem(i, snsTimeLineFuns[i].getDesc()));
        }
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getName() {
        return "微信朋友圈快捷菜单";
    }

    @Override
    public boolean isMatch(ISupport service) {
        return WechatUtilV1.isInSnsTimeLineUI(service);
    }

    @Override
    public String getPackageName() {
        return "com.tencent.mm";
    }

    @Override
    public int getVesionCode() {
        return 10000;
    }

    @Override
    public String getMenuOrderKey() {
        return "wechat.sns.menu.v1";
    }

    @Override
    public List<MenuItem> getMenuItems() {
        return menuItems;
    }

    @Override
    public boolean isVisible(MenuItem menuItem) {
        return true;
    }

    @Override
    public void onMenuSelected(ISupport service, MenuItem menuItem) {
        SnsTimeLineFun snsTimeLineFun = SnsTimeLineFun.values()[menuItem.getId()];
        shortcutTask = new MMCommentTask(snsTimeLineFun);
        shortcutTask.execute(service);
    }

    @Override
    public boolean isRunning() {
        return shortcutTask != null && shortcutTask.isProccessing();
    }

    @Override
    public boolean onGesture(int gesture) {
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // The task waits for the click on the comment button before it picks the label.
        if (shortcutTask != null) {
            shortcutTask.onAccessibilityEvent(event);
        }
    }

    @Override
    public ExeResult executeTask(AutomationTask automationTask, String output) {
        return null;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }
}
