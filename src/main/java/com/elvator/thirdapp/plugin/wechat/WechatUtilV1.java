package com.elvator.thirdapp.plugin.wechat;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;

import com.elvator.thirdapp.plugin.ISupport;

/**
 * Tells which of WeChat's windows is shown, for the menus' isMatch and the tasks' steps.
 */
public class WechatUtilV1 {
    private static final String PACKAGE_NAME = "com.tencent.mm";

    public static boolean isInApp(ISupport service) {
        AccessibilityNodeInfoCompat rootNode = service.getRoot();
        boolean isInApp = rootNode != null && TextUtils.equals(PACKAGE_NAME, rootNode.getPackageName());
        service.recycleNodes(rootNode);
        return isInApp;
    }

    /**
     * The chat window's top-bar button that opens the chat info. Its parent also holds the chat
     * title, so callers read the title from the same bar.
     */
    public static AccessibilityNodeInfoCompat getChatInfoNode(ISupport service) {
        String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageButton\",\"desc\":\"聊天信息\",\"index\":0,\"matcheWithEquals\":true,\"msTimeout\":0,\"needTryScroll\":false}";
        return service.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, false);
    }

    /**
     * A chat is shown in LauncherUI like the chat list, so the chat info button tells them apart.
     */
    public static boolean isInChatUI(ISupport service) {
        AccessibilityNodeInfoCompat chatInfoNode = getChatInfoNode(service);
        service.recycleNodes(chatInfoNode);
        return chatInfoNode != null;
    }

    public static boolean isInSnsTimeLineUI(ISupport service) {
        String screenName = service.getLastScreenName();
        return screenName != null && screenName.endsWith("SnsTimeLineUI");
    }
}
