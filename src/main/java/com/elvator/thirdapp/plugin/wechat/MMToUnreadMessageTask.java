package com.elvator.thirdapp.plugin.wechat;

import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.ShortcutTask;
import com.googlecode.eyesfree.utils.NodeFilter;

import java.util.regex.Pattern;

/**
 * Moves accessibility focus to the first conversation on the chat list that has unread messages.
 */
public class MMToUnreadMessageTask extends ShortcutTask {

    private AccessibilityNodeInfoCompat mListViewNode;

    @Override
    public void execute(ISupport iSupport) {
        taskStart(iSupport);
        // A chat holds a ListView of messages too, so the chat list is looked up only outside it.
        if (!WechatUtilV1.isInChatUI(iSupport)) {
            String cmdNodeJson = "{\"childCount\":-1,\"className\":\"android.widget.ListView\",\"index\":0,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
            mListViewNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
        }
        if (mListViewNode == null) {
            iSupport.speakNow("当前界面没有会话列表！");
            onFinish();
        } else {
            mHandler.postDelayed(mSearchRunnable, 20);
        }
    }

    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            AccessibilityNodeInfoCompat target = null;
            // Conversations are checked from the top of the shown page, so the first unread one
            // is found first.
            for (int i = 0; i < mListViewNode.getChildCount(); i++) {
                AccessibilityNodeInfoCompat child = mListViewNode.getChild(i);
                if (child == null) {
                    continue;
                }
                AccessibilityNodeInfoCompat countNode = iSupport.searchFromBfs(iSupport.getContext(), child, mUnreadCountNodeFilter);
                if (countNode != null) {
                    target = child;
                    iSupport.recycleNodes(countNode);
                    break;
                }
                iSupport.recycleNodes(child);
            }

            if (target != null) {
                target.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                iSupport.recycleNodes(target);
                finish();
            } else if (mListViewNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) {
                // Nothing unread on this page, so look again once the next page is shown.
                mHandler.postDelayed(this, 500);
            } else {
                iSupport.speakNow("没有未读消息！");
                finish();
            }
        }
    };

    private void finish() {
        iSupport.recycleNodes(mListViewNode);
        mListViewNode = null;
        onFinish();
    }

    /**
     * The unread badge is a TextView whose whole text is the count, such as 3 or 99+.
     */
    private NodeFilter mUnreadCountNodeFilter = new NodeFilter() {
        @Override
        public boolean accept(Context context, AccessibilityNodeInfoCompat node) {
            return TextUtils.equals("android.widget.TextView", node.getClassName())
                    && node.getText() != null && Pattern.matches("^\\d+\\+?$", node.getText());
        }
    };
}
