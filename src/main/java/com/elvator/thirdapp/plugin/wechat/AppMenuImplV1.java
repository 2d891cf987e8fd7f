/*
 * Offers a WeChat main-app shortcut menu built from AppFun, with one item per constant and the
 * constant's ordinal as the item id. When an item is picked, the unread-message entry runs an
 * MMToUnreadMessageTask directly. Every other entry passes the host's executeSOP a JSON file named
 * after the item.
 */
package com.elvator.thirdapp.plugin.wechat;

import android.content.Context;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.ShortcutTask;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppMenuImplV1 implements IPlugin {
    private final List<MenuItem> menuItems = new ArrayList<>();
    private ShortcutTask shortcutTask;

    /**
     * Ids follow enum order so that onMenuSelected can map an id back with AppFun.values()[id];
     * reordering AppFun changes which id means which function.
     */
    public AppMenuImplV1(){
        AppFun[] appFuns = AppFun.values();
        for (int i = 0; i < appFuns.length; i++) {
            menuItems.add(new MenuItem(i, appFuns[i].getDesc()));
        }
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getName() {
        return "微信快捷菜单";
    }

    @Override
    public boolean isMatch(ISupport service) {
        return WechatUtilV1.isInApp(service);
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
        return "wechat.app.menu.v1";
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
        int id = menuItem.getId();
        // An id outside 0 to AppFun.values().length - 1 throws ArrayIndexOutOfBoundsException
        // here.
        AppFun appFun = AppFun.values()[id];
        if (appFun == AppFun.CheckUnreadMsg) {
            shortcutTask = new MMToUnreadMessageTask();
            shortcutTask.execute(service);
        } else {
            Context context = service.getContext();
            // The script path comes from menuItem.getName(), so an item named 朋友圈 resolves to
            // plugin/com.tencent.mm/朋友圈.json under the app's files directory.
            File file = new File(context.getFilesDir(), "plugin/com.tencent.mm/" + menuItem.getName() + ".json");
            service.executeSOP(this, menuItem, file);
        }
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
