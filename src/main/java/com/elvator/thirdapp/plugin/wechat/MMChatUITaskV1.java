/*
 * Performs one shortcut action in a chat screen by walking the accessibility node tree, with nodes
 * located through JSON node descriptions passed to ISupport. execute branches on curChatFun: some
 * functions click nodes at once, and others schedule runnables on mHandler that re-post themselves
 * after delays. mBrowseMsgRunnable reads, scrolls or searches the message ListView held in
 * mListViewNode. While the task is processing, onAccessibilityEvent re-posts mRunnable, and a
 * hover event stops browsing. mFriendName and nickName are static, so a group nickname read once
 * is reused by later tasks for the same friend name.
 */
package com.elvator.thirdapp.plugin.wechat;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.ShortcutTask;
import com.elvator.thirdapp.plugin.bean.MenuItem;
import com.googlecode.eyesfree.utils.NodeFilter;

import java.io.File;
import java.util.regex.Pattern;

public class MMChatUITaskV1 extends ShortcutTask {

    /**
     * The function chosen at construction; execute, mRunnable, mBrowseMsgRunnable and the node
     * filter all switch on it.
     */
    private final ChatFunV1 curChatFun;
    /**
     * Decides which call label is clicked first, whether own red packets count in a search, and
     * whether repeated sender names are dropped in getSpeakText.
     */
    private final boolean isGropChat;
    private final ChatMenuImplV1 chatMenuImpl;
    /**
     * Shared by all instances and compared on each construction, so changing it is what clears the
     * cached nickName.
     */
    private static String mFriendName;
    /**
     * Message list node. getListViewNode recycles the old node before each lookup, so the result
     * must always be stored back here.
     */
    private AccessibilityNodeInfoCompat mListViewNode;
    /**
     * Index of the next list child to speak. A value of -1 means a forward scroll just happened
     * and the position must be found again from lastSpeakNode.
     */
    private int browseNewMsgIndex;
    /**
     * True only while browseNewMsg is reading items. It is cleared when the list can't refresh,
     * when scrolling reaches the end, or on cancel.
     */
    private boolean isNewMsgBrowsing;
    /**
     * Set after a successful backward scroll, so that the first failed scroll gets one more try
     * after 2000 ms before the search reports nothing found.
     */
    private boolean scrollBackwardRetry = false;
    /**
     * Own nickname in the current group chat, read from the chat info screen. It stays null until
     * read and is reset when the friend name changes.
     */
    private static String nickName;

    public MMChatUITaskV1(ChatFunV1 curChatFun, ChatMenuImplV1 chatMenuImpl, String friendName,
                          boolean isGropChat, boolean isInVoiceMsg) {
        // TextUtils.equals treats two nulls as equal. For example, a task for friend A followed by
        // one for friend B resets nickName, so searchAMyMsg reads it again.
        if (!TextUtils.equals(mFriendName, friendName)) {
            mFriendName = friendName;
            nickName = null;
        }
        this.chatMenuImpl = chatMenuImpl;
        this.isGropChat = isGropChat;
        this.curChatFun = curChatFun;
    }

    @SuppressLint("NewApi")
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();
        if (isProccessing() && (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED
                || eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)) {
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 200);
        }
        if (eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
            cancelNewMsgBrowsing(false);
        }
    }

    /**
     * Runs after the screen settles. It acts only in the chat UI or when the last screen name
     * matches the pattern, then finishes the task.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The pattern accepts exactly one character after the package prefix, for example
            // android.support.design.widget.c, but not a longer class name.
            if (WechatUtilV1.isInChatUI(iSupport) || Pattern.matches(
                    "^android\\.support\\.design\\.widget\\..$", iSupport.getLastScreenName())) {
                final String cmdNodeJson;
                switch (curChatFun) {
                    case toTransferAccount: {
                        cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0," +
                                "\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"转账\"}";
                        iSupport.clickCmdNode(cmdNodeJson, true, -1);
                        break;
                    }
                    case toRedPacket: {
                        cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0," +
                                "\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"红包\"}";
                        iSupport.clickCmdNode(cmdNodeJson, true, -1);
                        break;
                    }
                    case initiateVoiceCall:
                    case initiateVideoCall: {
                        // In the chat UI the first click opens a chooser. Group chats click the
                        // voice-call label, and one-to-one chats click the video-call label. The
                        // early return skips onFinish, so the chooser's window event posts this
                        // runnable again. That run fails the chat UI check and clicks the label
                        // that matches curChatFun.
                        if (WechatUtilV1.isInChatUI(iSupport)) {
                            if (isGropChat) {
                                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"语音通话\"}";
                            } else {
                                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"视频通话\"}";
                            }
                            iSupport.clickCmdNode(cmdNodeJson, true, -1);
                            // Keep the task running until the call type selection appears
                            return;
                        } else {
                            if (curChatFun == ChatFunV1.initiateVoiceCall) {
                                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"语音通话\"}";
                            } else {
                                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"视频通话\"}";
                            }
                            iSupport.clickCmdNode(cmdNodeJson, true, -1);
                        }
                        break;
                    }
                    case shareLocation: {
                        Context context = iSupport.getContext();
                        // The SOP file name is built from the function description under the app's
                        // files directory. The MenuItem id is the enum ordinal.
                        File sopFile = new File(context.getFilesDir(), "plugin/com.tencent.mm/" + curChatFun.getDesc() + ".json");
                        MenuItem menuItem = new MenuItem(curChatFun.ordinal(), "");
                        iSupport.executeSOP(chatMenuImpl, menuItem, sopFile);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Reached on every path except the in-chat call step above, including when neither
            // screen check matches.
            onFinish();
        }
    };

    @Override
    public void execute(final ISupport iSupport) {
        // Stored for the runnables, which all run later on mHandler and use this field.
        this.iSupport = iSupport;
        String cmdNodeJson;
        AccessibilityNodeInfoCompat accessibilityNodeInfoCompat;
        switch (curChatFun) {
            case toVoiceMsg:
            case toWordsMsg: {
                // Toggles between voice and text input. 200 ms later the voice button is focused;
                // after switching to text that button is absent, and the runnable does nothing.
                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageButton\",\"desc\":\"切换到\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false}";
                iSupport.clickCmdNode(cmdNodeJson, false);
                mHandler.postDelayed(foucesVoiceButtonRunnable, 200);
                break;
            }
            case clearChatRecord: {
                // Opens the chat info screen and runs the SOP for this function 500 ms later. If
                // no chat info node is found, the task does nothing.
                AccessibilityNodeInfoCompat chatNode = WechatUtilV1.getChatInfoNode(iSupport);
                if (chatNode != null) {
                    chatNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Context context = iSupport.getContext();
                            File sopFile = new File(context.getFilesDir(), "plugin/com.tencent.mm/" + curChatFun.getDesc() + ".json");
                            MenuItem menuItem = new MenuItem(curChatFun.ordinal(), "");
                            iSupport.executeSOP(chatMenuImpl, menuItem, sopFile);
                        }
                    }, 500);
                }
                break;
            }
            case searchAMyMsg: {
                if (nickName == null) {
                    // Read the own group nickname from the chat info screen first
                    AccessibilityNodeInfoCompat chatNode = WechatUtilV1.getChatInfoNode(iSupport);
                    if (chatNode != null) {
                        chatNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        // Polls the chat info screen every 500 ms. The label's parent holds the
                        // nickname value as child 1, so that text is cached. Then the runnable
                        // goes back and starts the search 500 ms after returning.
                        mHandler.postDelayed(new Runnable() {
                            @SuppressLint({"InlinedApi", "NewApi"})
                            @Override
                            public void run() {
                                String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"我在群里的昵称\"}";
                                AccessibilityNodeInfoCompat node = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
                                if (node != null) {
                                    AccessibilityNodeInfoCompat pNode = node.getParent();
                                    AccessibilityNodeInfoCompat bNode = pNode.getChild(1);
                                    nickName = bNode.getText().toString();
                                    iSupport.getAccessibilityService().performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                                    iSupport.recycleNodes(pNode, bNode);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mListViewNode = getListViewNode();
                                            mHandler.postDelayed(mBrowseMsgRunnable, 500);
                                        }
                                    }, 500);
                                } else {
                                    // When the label isn't visible yet, the info list is scrolled
                                    // forward and the runnable re-posts itself. Once scrolling
                                    // fails it stops without speaking.
                                    cmdNodeJson = "{\"childCount\":2147483647,\"className\":\"android.widget.ListView\",\"index\":2,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
                                    node = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
                                    if (node != null) {
                                        if (node.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) {
                                            mHandler.postDelayed(this, 500);
                                        }
                                    }
                                }
                                iSupport.recycleNodes(node);
                            }
                        }, 500);
                        // Safe to recycle at once, because the click is already done and the
                        // delayed runnable looks up its own nodes.
                        iSupport.recycleNodes(chatNode);
                    }
                } else {
                    // isScrollingToEnd is not set in this branch, so a fresh task starts scanning
                    // backward from the messages now on screen.
                    mListViewNode = getListViewNode();
                    mHandler.postDelayed(mBrowseMsgRunnable, 500);
                }
                break;
            }

            case browseNewMsg: {
                mListViewNode = getListViewNode();
                if (mListViewNode != null) {
                    if (mListViewNode.getChildCount() == 0) {
                        iSupport.speakNow("当前会话界面没有聊天消息！");
                    } else {
                        browseNewMsgIndex = 0;
                        // Reading starts at the message that holds accessibility focus. The
                        // focused node can be a list child itself or sit one level inside one, so
                        // both are compared. For example, focus on text inside child 3 gives
                        // browseNewMsgIndex 3. With no match, reading starts at 0.
                        AccessibilityNodeInfoCompat focusNodeInfo = mListViewNode.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
                        if (focusNodeInfo != null) {
                            AccessibilityNodeInfoCompat listItemNode = focusNodeInfo.getParent();
                            for (int i = 0; i < mListViewNode.getChildCount(); i++) {
                                AccessibilityNodeInfoCompat nodeInfo = mListViewNode.getChild(i);
                                try {
                                    if (listItemNode.equals(nodeInfo) || focusNodeInfo.equals(nodeInfo)) {
                                        browseNewMsgIndex = i;
                                        break;
                                    }
                                } finally {
                                    iSupport.recycleNodes(nodeInfo);
                                }
                            }
                            iSupport.recycleNodes(listItemNode);
                            isNewMsgBrowsing = true;
                            mHandler.postDelayed(mBrowseMsgRunnable, 20);
                        } else {
                            // Focus lies outside the list, so the user is told to select a message
                            // first.
                            iSupport.speakNow(mListViewNode.getChildCount() == 0 ? "当前会话界面没有聊天消息！" : "请选中一个消息焦点后再试!");
                        }
                        iSupport.recycleNodes(focusNodeInfo);
                    }
                }
                break;
            }

            case toLastMsg:
            case searchRedPackage:
            case searchReceivables: {
                // isScrollingToEnd stays true until a forward scroll fails, so the first runs move
                // to the bottom of the chat.
                isScrollingToEnd = true;
                // With no list node, nothing is posted and the task ends silently.
                mListViewNode = getListViewNode();
                if (mListViewNode != null) {
                    mHandler.postDelayed(mBrowseMsgRunnable, 20);
                }
                break;
            }
            case toTransferAccount:
            case toRedPacket:
            case initiateVoiceCall:
            case initiateVideoCall:
            case openMoreFuns:
            case shareLocation: {
                // openMoreFuns only opens the panel. Every other function here calls taskStart and
                // later acts in mRunnable.
                if (curChatFun != ChatFunV1.openMoreFuns) {
                    taskStart(iSupport);
                }
                // This entry is visible only when the more-functions panel is already open, so
                // mRunnable can be posted directly. Otherwise the panel button is clicked, and its
                // events reach onAccessibilityEvent, which posts mRunnable.
                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"我的收藏\"}";
                accessibilityNodeInfoCompat = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, false);
                if (accessibilityNodeInfoCompat != null) {
                    iSupport.recycleNodes(accessibilityNodeInfoCompat);
                    if (curChatFun != ChatFunV1.openMoreFuns) {
                        mHandler.postDelayed(mRunnable, 200);
                    }
                } else {
                    cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageButton\",\"desc\":\"更多功能按钮\",\"index\":3,\"msTimeout\":0,\"needTryScroll\":false}";
                    accessibilityNodeInfoCompat = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, false);
                    if (accessibilityNodeInfoCompat != null) {
                        accessibilityNodeInfoCompat.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        iSupport.recycleNodes(accessibilityNodeInfoCompat);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns null outside the chat UI. mListViewNode is null after the call until the caller
     * assigns the result.
     */
    private AccessibilityNodeInfoCompat getListViewNode() {
        iSupport.recycleNodes(mListViewNode);
        mListViewNode = null;
        AccessibilityNodeInfoCompat listView = null;
        if (WechatUtilV1.isInChatUI(iSupport)) {
            String cmdNodeJson = "{\"childCount\":-1,\"className\":\"android.widget.ListView\",\"index\":3,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
            listView = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
        }
        return listView;
    }

    private Runnable foucesVoiceButtonRunnable = new Runnable() {
        @Override
        public void run() {
            // Gives accessibility focus to the hold-to-talk button once voice input is shown.
            final String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"按住说话\",\"index\":1,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
            AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
            if (accessibilityNodeInfoCompat != null) {
                accessibilityNodeInfoCompat.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                iSupport.recycleNodes(accessibilityNodeInfoCompat);
            }
        }
    };

    private Runnable mBrowseMsgRunnable = new Runnable() {
        @Override
        public void run() {
            // A failed refresh means the list is gone. A null mListViewNode throws inside the try
            // and also ends the run.
            AccessibilityNodeInfoCompat listViewNode = mListViewNode;
            try {
                if (!listViewNode.refresh()) {
                    isNewMsgBrowsing = false;
                    return;
                }
            } catch (Exception e) {
                isNewMsgBrowsing = false;
                return;
            }
            switch (curChatFun) {
                case browseNewMsg:
                    if (isNewMsgBrowsing) {
                        // Runs after a forward scroll: the old last item is found among the new
                        // children, and reading resumes just after it. For example, if it now sits
                        // at index 6, reading goes on at 7. If it isn't found, reading restarts at
                        // 0.
                        if (browseNewMsgIndex == -1) {
                            browseNewMsgIndex = 0;
                            for (int i = 0; i < listViewNode.getChildCount(); i++) {
                                AccessibilityNodeInfoCompat child = listViewNode.getChild(i);
                                try {
                                    if (lastSpeakNode.equals(child)) {
                                        browseNewMsgIndex = i + 1;
                                        break;
                                    }
                                } finally {
                                    iSupport.recycleNodes(child);
                                }
                            }
                        }
                        // Past the last child, that child is kept as lastSpeakNode and the list
                        // scrolls forward. After 1000 ms for the list to update, reading resumes.
                        // If the scroll fails, the end is reached and the last message is focused
                        // silently.
                        if (browseNewMsgIndex >= listViewNode.getChildCount()) {
                            lastSpeakNode = listViewNode.getChild(listViewNode.getChildCount() - 1);
                            boolean isScrolled = listViewNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                            if (isScrolled) {
                                browseNewMsgIndex = -1;
                                mHandler.postDelayed(this, 1000);
                            } else {
                                isNewMsgBrowsing = false;
                                focusMsgNode(lastSpeakNode, true);
                                iSupport.recycleNodes(lastSpeakNode);
                                lastSpeakNode = null;
                            }
                        } else {
                            AccessibilityNodeInfoCompat listItemNode = listViewNode.getChild(browseNewMsgIndex);
                            String speakText = getSpeakText(listItemNode);
                            iSupport.recycleNodes(listItemNode, lastSpeakNode);
                            lastSpeakNode = null;
                            // Passing this runnable along is how the loop reaches the next index
                            // after the item is spoken.
                            iSupport.speakNowWithRunnable(speakText, this);
                            ++browseNewMsgIndex;
                        }
                    }
                    break;
                case toLastMsg: {
                    // Scrolls forward every 200 ms until a scroll fails. Then the bottom message
                    // is spoken and focused, with the focus announcement suppressed so it isn't
                    // spoken twice.
                    if (isScrollingToEnd) {
                        isScrollingToEnd = listViewNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                        mHandler.postDelayed(this, 200);
                    } else {
                        if (listViewNode.getChildCount() == 0) {
                            iSupport.speakNow("当前会话界面没有聊天消息！");
                        } else {
                            AccessibilityNodeInfoCompat listItemNode = listViewNode.getChild(listViewNode.getChildCount() - 1);
                            String speakText = getSpeakText(listItemNode);
                            iSupport.speakNow(speakText);
                            focusMsgNode(listItemNode, true);
                            iSupport.recycleNodes(listItemNode);
                        }
                    }
                    break;
                }
                case searchRedPackage:
                case searchReceivables:
                case searchAMyMsg: {
                    if (isScrollingToEnd) {
                        isScrollingToEnd = listViewNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                        mHandler.postDelayed(this, 200);
                    } else {
                        AccessibilityNodeInfoCompat target = null;
                        // Scans from the newest visible message upward, so the match closest to
                        // the bottom wins.
                        for (int i = listViewNode.getChildCount() - 1; i >= 0; i--) {
                            AccessibilityNodeInfoCompat child = listViewNode.getChild(i);
                            if (child == null || child.getChildCount() <= 0) {
                                iSupport.recycleNodes(child);
                                continue;
                            }
                            boolean isMySended = false;
                            // An own message has a last child whose description ends with 头像,
                            // which getSpeakText also treats as the sender's own avatar.
                            AccessibilityNodeInfoCompat lastNode = child.getChild(child.getChildCount() - 1);
                            CharSequence desc = lastNode.getContentDescription();
                            if ((desc != null) && Pattern.matches("^.+头像$", desc)) {
                                isMySended = true;
                            }
                            iSupport.recycleNodes(lastNode);

                            // Own messages are skipped, except red packets in group chats
                            if (isMySended && (ChatFunV1.searchReceivables == curChatFun
                                    || (ChatFunV1.searchRedPackage == curChatFun && !isGropChat)
                                    || ChatFunV1.searchAMyMsg == curChatFun)) {
                                iSupport.recycleNodes(child);
                                continue;
                            }

                            target = iSupport.searchFromBfs(iSupport.getContext(), child, mLuckMoneyNodeFilter);
                            iSupport.recycleNodes(child);
                            if (target != null) {
                                break;
                            }
                        }

                        // For searchAMyMsg the text is spoken directly, and the focus announcement
                        // is suppressed to avoid saying it twice.
                        if (target != null) {
                            target.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                            if (curChatFun == ChatFunV1.searchAMyMsg) {
                                iSupport.ignoreAccessibilityFocusSpeak();
                                String speakText = getSpeakText(target);
                                iSupport.speakNow(speakText);
                            }
                            iSupport.recycleNodes(target);
                        } else {
                            // With no match on screen, the list scrolls backward and scanning
                            // repeats after 500 ms. A failed scroll right after a successful one
                            // gets one more try after 2000 ms. A second failure, or a failure with
                            // no earlier scroll, speaks the description with 搜索 replaced by 搜索不到.
                            boolean isScrolled = listViewNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
                            if (isScrolled) {
                                scrollBackwardRetry = true;
                                mHandler.postDelayed(this, 500);
                            } else {
                                if (scrollBackwardRetry) {
                                    scrollBackwardRetry = false;
                                    mHandler.postDelayed(this, 2000);
                                } else {
                                    iSupport.speakNowToEnd(curChatFun.getDesc().replaceAll("搜索", "搜索不到"));
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Builds a comma-separated text for a node by recursion: each child gives its description,
     * else its text, else its own children's text. An empty clickable FrameLayout is named as a
     * button.
     */
    private String getSpeakText(AccessibilityNodeInfoCompat listItem) {
        StringBuilder stringBuilder = new StringBuilder();
        // Local sender name; it shadows the static nickName field.
        CharSequence nickName = null;
        for (int i = 0; i < listItem.getChildCount(); i++) {
            AccessibilityNodeInfoCompat child = listItem.getChild(i);
            CharSequence text;
            if (!TextUtils.isEmpty(child.getContentDescription())) {
                text = child.getContentDescription();
            } else if (!TextUtils.isEmpty(child.getText())) {
                text = child.getText();
            } else {
                text = getSpeakText(child);
            }
            if (TextUtils.isEmpty(text)) {
                if (TextUtils.equals(child.getClassName(), "android.widget.FrameLayout")) {
                    if (child.isClickable()) {
                        text = "按钮";
                    }
                }
            }
            if (!TextUtils.isEmpty(text)) {
                boolean isNickName = false;
                // An avatar description in the last child marks an own message. Elsewhere its last
                // two characters are removed to leave the sender name.
                if (Pattern.matches("^.+头像$", text)) {
                    if (i == listItem.getChildCount() - 1) {
                        text = "我发送";
                    } else {
                        text = text.subSequence(0, text.length() - 2);
                        nickName = text;
                        isNickName = true;
                    }
                }
                // In group chats the name label that follows the avatar is dropped once. For
                // example, children "X头像", "X", "hi" give "X,hi,".
                if (isGropChat && !isNickName) {
                    if (TextUtils.equals(nickName, text)) {
                        nickName = null;
                        continue;
                    }
                }
                if (!TextUtils.isEmpty(text)) {
                    // Every piece ends with a comma, the last one included.
                    stringBuilder.append(text).append(",");
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Last list child seen before a forward scroll, used to find the resume point. This class
     * recycles it and sets it back to null.
     */
    private AccessibilityNodeInfoCompat lastSpeakNode;

    /**
     * Always removes pending runs of mBrowseMsgRunnable, which also stops scrolling and searching
     * for other functions. It returns whether browsing was active. With focus set, the last spoken
     * item gets focus: after item 4 is spoken the index is 5, so child 4 is focused, and Math.max
     * keeps the result at 0 or above.
     */
    public boolean cancelNewMsgBrowsing(boolean focus) {
        boolean isBrowsing = isNewMsgBrowsing;
        mHandler.removeCallbacks(mBrowseMsgRunnable);
        if (isBrowsing) {
            int childIndex = Math.max(0, browseNewMsgIndex - 1);
            isNewMsgBrowsing = false;
            iSupport.clearRemainSpeakItems();
            iSupport.recycleNodes(lastSpeakNode);
            lastSpeakNode = null;
            if (focus) {
                AccessibilityNodeInfoCompat listViewNode = mListViewNode;
                try {
                    if (listViewNode.refresh()) {
                        if (childIndex < listViewNode.getChildCount()) {
                            AccessibilityNodeInfoCompat listItemNode = listViewNode.getChild(childIndex);
                            focusMsgNode(listItemNode, false);
                            iSupport.recycleNodes(listItemNode);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return isBrowsing;
    }

    public boolean isNewMsgBrowsing() {
        return isNewMsgBrowsing;
    }

    /**
     * Tries children from last to first, skips avatars and nodes rejected by shouldFocusNode, and
     * focuses the first one left. The finally block recycles each child, including the one that
     * returns.
     */
    private void focusMsgNode(AccessibilityNodeInfoCompat listItemNode, boolean ignoreSpeak) {
        for (int i = listItemNode.getChildCount() - 1; i >= 0; i--) {
            AccessibilityNodeInfoCompat child = listItemNode.getChild(i);
            try {
                if (!TextUtils.isEmpty(child.getContentDescription()) && Pattern.matches("^.+头像$", child.getContentDescription())) {
                    continue;
                }

                if (!iSupport.shouldFocusNode(iSupport.getContext(), child)) {
                    continue;
                }

                boolean isFocus = child.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                if (isFocus && ignoreSpeak) {
                    iSupport.ignoreAccessibilityFocusSpeak();
                }
                return;
            } finally {
                iSupport.recycleNodes(child);
            }
        }
    }

    /**
     * True while the runner is still scrolling forward to the bottom. It turns false after the
     * first failed scroll.
     */
    private boolean isScrollingToEnd;

    /**
     * Accepts a Linear, Frame or Relative layout with children when one of its direct children
     * marks a match. That child can be a TextView with a red packet or transfer label, or, for
     * searchAMyMsg, a View whose description mentions the own nickname or everyone.
     */
    private NodeFilter mLuckMoneyNodeFilter = new NodeFilter() {

        @Override
        public boolean accept(Context context, AccessibilityNodeInfoCompat node) {
            if ((node == null) || (node.getChildCount() <= 0)
                    || (node.getClassName() == null)
                    || !Pattern
                    .matches(
                            "android\\.widget\\.(Linear|Frame|Relative)Layout",
                            node.getClassName())) {
                return false;
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfoCompat cNode = node.getChild(i);
                if (cNode == null) {
                    continue;
                }
                try {
                    if (TextUtils.equals("android.widget.TextView",
                            cNode.getClassName())) {
                        if (curChatFun == ChatFunV1.searchReceivables
                                || curChatFun == ChatFunV1.searchRedPackage) {
                            CharSequence text = cNode.getText();
                            if (text != null) {
                                // A status text met before an accepting label rejects the whole
                                // node, so claimed, expired or returned items are passed over.
                                String regex = "^(已领取|已被领取|已被领完|已收钱|已过期|已退还).*$";
                                if (Pattern.matches(regex, text)) {
                                    return false;
                                }
                                if (curChatFun == ChatFunV1.searchReceivables) {
                                    if ("微信转账".equals(text)) {
                                        return true;
                                    }
                                } else if ("领取红包".equals(text) || "查看红包".equals(text) || "微信红包".equals(text)) {
                                    return true;
                                }
                            }
                        }
                    } else if (TextUtils.equals("android.view.View", cNode.getClassName())
                            && curChatFun == ChatFunV1.searchAMyMsg) {
                        CharSequence text = cNode.getContentDescription();
                        if (text != null && (text.toString().contains("@" + nickName) || text.toString().contains("@所有人"))) {
                            // A message whose node already holds accessibility focus is rejected.
                            // A repeated search therefore moves on to the next older mention.
                            AccessibilityNodeInfoCompat focusNode = node.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
                            if (focusNode == null) {
                                return true;
                            }
                            iSupport.recycleNodes(focusNode);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    iSupport.recycleNodes(cNode);
                }
            }
            return false;
        }
    };
}
