/*
 * Offers a WeChat chat-screen shortcut menu built from ChatFunV1, using each constant's ordinal as
 * the item id. isMatch reads the open chat screen and caches the title, whether it is a group chat
 * and the state of the input-mode button. isVisible filters items from that cache, and
 * onMenuSelected passes it to a new MMChatUITaskV1, so isMatch has to run before both.
 * Accessibility, gesture and key events go to the latest task so that new-message browsing can be
 * cancelled.
 */
package com.elvator.thirdapp.plugin.wechat;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatMenuImplV1 implements IPlugin {
    private final List<MenuItem> menuItems = new ArrayList<>();
    /**
     * Written by isMatch and read by isVisible and onMenuSelected; when no chat-info node is
     * found, these keep their values from the previous match.
     */
    private String mFriendName;
    private boolean isGropChat;
    private boolean isInVoiceMsg;
    /**
     * The most recently started task stays referenced after it finishes, so events keep being
     * forwarded to it.
     */
    private MMChatUITaskV1 shortcutTask;

    public ChatMenuImplV1() {
        ChatFunV1[] chatFuns = ChatFunV1.values();
        for (int i = 0; i < chatFuns.length; i++) {
            menuItems.add(new MenuItem(i, chatFuns[i].getDesc()));
        }
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getName() {
        return "微信会话快捷菜单";
    }

    @Override
    public boolean isMatch(ISupport service) {
        boolean isInChatUI = WechatUtilV1.isInChatUI(service);
        if (isInChatUI) {
            AccessibilityNodeInfoCompat rootNode = service.getRoot();
            AccessibilityNodeInfoCompat chatInfoNode = WechatUtilV1.getChatInfoNode(service);
            AccessibilityNodeInfoCompat friendNode = null;
            if (chatInfoNode != null) {
                AccessibilityNodeInfoCompat pNode = chatInfoNode.getParent();
                // The scan starts at the parent's second child and takes the first TextView as the
                // chat title. If no child is a TextView, mFriendName keeps its earlier value and
                // friendNode is left at the last child.
                for (int i = 1; i < pNode.getChildCount(); i++) {
                    friendNode = pNode.getChild(i);
                    if (TextUtils.equals(friendNode.getClassName(), "android.widget.TextView")) {
                        mFriendName = friendNode.getText().toString();
                        break;
                    }
                }
                // A group title ends in a member count, e.g. "家人(5)". That marks a group chat and
                // strips the title to "家人". A chat with no title yet is not a group chat.
                Pattern pattern = Pattern.compile("(.+)\\(\\d+\\)");
                Matcher matcher = pattern.matcher(mFriendName == null ? "" : mFriendName);
                isGropChat = matcher.matches();
                if (isGropChat) {
                    mFriendName = matcher.group(1);
                }
                String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageButton\",\"desc\":\"切换到\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false}";
                // Asks the service for an ImageButton node described by 切换到, the input-mode
                // toggle, with needTryScroll off.
                AccessibilityNodeInfoCompat toNode = service.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, false);
                if (toNode != null) {
                    // True when the button's description is exactly the toVoiceMsg label; if the
                    // button isn't found, the flag keeps its earlier value.
                    isInVoiceMsg = TextUtils.equals("切换到按住说话", toNode.getContentDescription());
                    service.recycleNodes(toNode);
                }
            }
            // Releases the nodes fetched above; chatInfoNode and friendNode may still be null at
            // this point.
            service.recycleNodes(rootNode, chatInfoNode, friendNode);
        }
        return isInChatUI;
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
        return "wechat.chat.menu.v1";
    }

    @Override
    public List<MenuItem> getMenuItems() {
        return menuItems;
    }

    @Override
    public boolean isVisible(MenuItem menuItem) {
        ChatFunV1 chatFun = getChatFun(menuItem);
        // Example: a group chat with isInVoiceMsg false hides toTransferAccount, initiateVideoCall
        // and toVoiceMsg, while a one-to-one chat with isInVoiceMsg true hides searchAMyMsg and
        // toWordsMsg.
        return (isGropChat ?
                !(chatFun == ChatFunV1.toTransferAccount || chatFun == ChatFunV1.initiateVideoCall)
                : !(chatFun == ChatFunV1.searchAMyMsg))
                &&
                (isInVoiceMsg ?
                        !(chatFun == ChatFunV1.toWordsMsg)
                        : !(chatFun == ChatFunV1.toVoiceMsg));
    }

    @Override
    public void onMenuSelected(ISupport service, MenuItem menuItem) {
        ChatFunV1 chatFun = getChatFun(menuItem);
        shortcutTask = new MMChatUITaskV1(chatFun, this, mFriendName, isGropChat, isInVoiceMsg);
        shortcutTask.execute(service);
    }

    @Override
    public boolean isRunning() {
        return shortcutTask != null && shortcutTask.isProccessing();
    }

    @Override
    public boolean onGesture(int gesture) {
        boolean isConsumed = false;
        // Any gesture during new-message browsing cancels it, but only gesture 3 is reported as
        // consumed; outside browsing, nothing is consumed.
        if (shortcutTask != null && shortcutTask.isNewMsgBrowsing()) {
            shortcutTask.cancelNewMsgBrowsing(true);
            isConsumed = gesture == 3;
        }
        return isConsumed;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (shortcutTask != null) {
            shortcutTask.onAccessibilityEvent(event);
        }
    }

    @Override
    public ExeResult executeTask(AutomationTask automationTask, String output) {
        return null;
    }

    /**
     * Maps an item id back to its constant by ordinal; an id past the last constant throws
     * ArrayIndexOutOfBoundsException.
     */
    private ChatFunV1 getChatFun(MenuItem menuItem) {
        return ChatFunV1.values()[menuItem.getId()];
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean isConsumed = false;
        int keyCode = event.getKeyCode();
        // During browsing, back and app-switch are reported consumed on both down and up, and
        // browsing is cancelled once, on the up event.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            if (shortcutTask != null && shortcutTask.isNewMsgBrowsing()) {
                isConsumed = true;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    shortcutTask.cancelNewMsgBrowsing(true);
                }
            }
        }
        return isConsumed;
    }
}
