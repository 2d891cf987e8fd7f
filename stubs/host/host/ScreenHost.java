package host;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.phoneapp.bean.OcrResultListener;
import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.MenuItem;
import com.googlecode.eyesfree.utils.NodeFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityService;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the screen-reader host's service and its OCR service, which can't be had here. It
 * shows WeChat's windows from a screen file, answers the plugins' look-ups on the shown window,
 * carries out their clicks, focus moves and scrolls, forwards the windows' events to the plugins
 * through the main looper, and writes all that the host is asked to do into one log, in order.
 *
 * A screen file: {"show": window, "windows": {window: {"screen": screen name, "package": package
 * (com.tencent.mm unless given), "root": node}}}; a node is described in ScreenNode.
 */
public class ScreenHost implements ISupport {
    /** Everything the host was asked to do, in order. */
    public final List<String> log = new ArrayList<>();
    /** The plugins that the windows' events are forwarded to. */
    public final List<IPlugin> plugins = new ArrayList<>();
    /** The screen is dimmed to save power; off unless a run sets it. */
    public boolean dimming;
    ScreenNode focused;
    private final Context context;
    private final Map<String, ScreenNode> windows = new HashMap<>();
    private final Map<ScreenNode, String> screenNames = new HashMap<>();
    /** The windows shown, the last on top; BACK shows the one below. */
    private final Deque<ScreenNode> shown = new ArrayDeque<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AccessibilityService service = new Service(this);
    private Runnable speechRunnable;
    private boolean ignoreFocusSpeak;

    public ScreenHost(Context context, String screenJson) {
        this.context = context;
        JSONObject screen = JSON.parseObject(screenJson);
        JSONObject windowsJson = screen.getJSONObject("windows");
        for (String name : windowsJson.keySet()) {
            JSONObject window = windowsJson.getJSONObject(name);
            String packageName = window.containsKey("package") ? window.getString("package") : "com.tencent.mm";
            ScreenNode root = new ScreenNode(this, null, window.getJSONObject("root"), packageName);
            windows.put(name, root);
            screenNames.put(root, window.getString("screen"));
        }
        shown.push(windows.get(screen.getString("show")));
    }

    ScreenNode window() {
        return shown.peek();
    }

    /** Shows the named window, as a click on a node that opens it does. */
    public void open(String name) {
        String screenName = getLastScreenName();
        shown.push(windows.get(name));
        windowChanged(screenName);
    }

    private boolean back() {
        if (shown.size() < 2) {
            return false;
        }
        String screenName = getLastScreenName();
        log.add("back");
        shown.pop();
        windowChanged(screenName);
        return true;
    }

    /** Another screen is a window state change; a panel or popup on the same screen is not. */
    private void windowChanged(String screenName) {
        log.add("window " + getLastScreenName());
        if (!screenName.equals(getLastScreenName())) {
            event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        }
    }

    /** Forwards an event of the shown window to the plugins through the main looper. */
    public void event(int eventType) {
        AccessibilityEvent event = new AccessibilityEvent(eventType);
        handler.post(() -> {
            for (IPlugin plugin : plugins) {
                plugin.onAccessibilityEvent(event);
            }
        });
    }

    boolean perform(ScreenNode node, int action) {
        switch (action) {
            case AccessibilityNodeInfo.ACTION_CLICK:
                log.add("click " + node.label());
                event(AccessibilityEvent.TYPE_VIEW_CLICKED);
                if (node.opens != null) {
                    open(node.opens);
                }
                return true;
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                focused = node;
                log.add("focus " + node.label());
                // A screen reader speaks the focus once its event arrives, unless it was asked
                // to skip it by then.
                handler.post(() -> {
                    if (ignoreFocusSpeak) {
                        ignoreFocusSpeak = false;
                    } else {
                        speakNow(node.label());
                    }
                });
                return true;
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
                boolean forward = action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
                if (!node.scroll(forward)) {
                    return false;
                }
                log.add(forward ? "scroll forward" : "scroll backward");
                return true;
            default:
                return false;
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public AccessibilityService getAccessibilityService() {
        return service;
    }

    @Override
    public AccessibilityNodeInfoCompat getRoot() {
        return AccessibilityNodeInfoCompat.wrap(window());
    }

    @Override
    public String getLastScreenName() {
        return screenNames.get(window());
    }

    private List<ScreenNode> findAll(String cmdNodeJson, AccessibilityNodeInfoCompat root) {
        JSONObject cmdNode = JSON.parseObject(cmdNodeJson);
        boolean equals = cmdNode.getBooleanValue("matcheWithEquals");
        List<ScreenNode> nodes = ((ScreenNode) root.unwrap()).shownTree(new ArrayList<>());
        nodes.removeIf(node -> !TextUtils.equals(cmdNode.getString("className"), node.getClassName())
                || !matches(cmdNode.getString("text"), node.getText(), equals)
                || !matches(cmdNode.getString("desc"), node.getContentDescription(), equals));
        return nodes;
    }

    private static boolean matches(String wanted, CharSequence value, boolean equals) {
        return wanted == null || value != null && (equals ? wanted.contentEquals(value) : value.toString().startsWith(wanted));
    }

    @Override
    public AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNode(String cmdNodeJson, boolean refresh) {
        List<ScreenNode> nodes = findAll(cmdNodeJson, getRoot());
        return nodes.isEmpty() ? null : AccessibilityNodeInfoCompat.wrap(nodes.get(0));
    }

    @Override
    public void findAllMatchesNodes(String cmdNodeJson, AccessibilityNodeInfoCompat root, List<AccessibilityNodeInfoCompat> nodes) {
        for (ScreenNode node : findAll(cmdNodeJson, root)) {
            nodes.add(AccessibilityNodeInfoCompat.wrap(node));
        }
    }

    @Override
    public boolean clickCmdNode(String cmdNodeJson, boolean refresh) {
        AccessibilityNodeInfoCompat node = getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, refresh);
        return node != null && node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Override
    public boolean clickCmdNode(String cmdNodeJson, boolean refresh, int msTimeout) {
        return clickCmdNode(cmdNodeJson, refresh);
    }

    @Override
    public AccessibilityNodeInfoCompat searchFromBfs(Context context, AccessibilityNodeInfoCompat node, NodeFilter filter) {
        Deque<AccessibilityNodeInfoCompat> queue = new ArrayDeque<>(Collections.singletonList(node));
        while (!queue.isEmpty()) {
            AccessibilityNodeInfoCompat next = queue.poll();
            if (filter.accept(context, next)) {
                return next;
            }
            for (int i = 0; i < next.getChildCount(); i++) {
                queue.add(next.getChild(i));
            }
        }
        return null;
    }

    @Override
    public AccessibilityNodeInfoCompat getSelfOrMatchingAncestor(AccessibilityNodeInfoCompat node, NodeFilter filter) {
        for (AccessibilityNodeInfoCompat next = node; next != null; next = next.getParent()) {
            if (filter.accept(context, next)) {
                return next;
            }
        }
        return null;
    }

    @Override
    public boolean shouldFocusNode(Context context, AccessibilityNodeInfoCompat node) {
        return !TextUtils.isEmpty(node.getText()) || !TextUtils.isEmpty(node.getContentDescription()) || node.isClickable();
    }

    @Override
    public boolean refresh(AccessibilityNodeInfoCompat node) {
        return node.refresh();
    }

    @Override
    public void recycleNodes(AccessibilityNodeInfoCompat... nodes) {
    }

    @Override
    public void recycleNodes(List<AccessibilityNodeInfoCompat> nodes) {
    }

    @Override
    public void speakNow(String text) {
        log.add("speak " + text);
    }

    @Override
    public void speakNowToEnd(String text) {
        speakNow(text);
    }

    /** A text takes a second of the main looper's clock to speak. */
    @Override
    public void speakNowWithRunnable(String text, Runnable runnable) {
        speakNow(text);
        speechRunnable = runnable;
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void clearRemainSpeakItems() {
        if (speechRunnable != null) {
            handler.removeCallbacks(speechRunnable);
            speechRunnable = null;
        }
    }

    @Override
    public void ignoreAccessibilityFocusSpeak() {
        ignoreFocusSpeak = true;
    }

    @Override
    public boolean isDimmingEnabled() {
        return dimming;
    }

    /** Recognises the texts of the shown window's nodes that lie inside rect, top to bottom. */
    @Override
    public void screenshotAndOcr(Rect rect, OcrResultListener listener) {
        log.add("ocr " + rect.toShortString());
        List<ScreenNode> nodes = window().shownTree(new ArrayList<>());
        nodes.removeIf(node -> node.getText() == null || !rect.contains(bounds(node)));
        nodes.sort(Comparator.comparingInt(node -> bounds(node).top));
        List<Map<String, String>> content = new ArrayList<>();
        for (ScreenNode node : nodes) {
            content.add(Collections.singletonMap("word", node.getText().toString()));
        }
        String result = JSON.toJSONString(Collections.singletonMap("content", content));
        handler.post(() -> listener.onResult(result));
    }

    private static Rect bounds(ScreenNode node) {
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        return rect;
    }

    @Override
    public void show(String[] items) {
        log.add("show " + String.join(" | ", items));
    }

    @Override
    public void show(List<String> items) {
        log.add("show " + String.join(" | ", items));
    }

    @Override
    public void executeSOP(IPlugin plugin, MenuItem menuItem, File sopFile) {
        log.add("sop " + plugin.getName() + " #" + menuItem.getId() + " " + context.getFilesDir().toPath().relativize(sopFile.toPath()));
    }

    /** The host's AccessibilityService, whose BACK shows the window shown before. */
    static class Service extends AccessibilityService {
        final ScreenHost host;

        Service(ScreenHost host) {
            this.host = host;
        }

        @Override
        public void onAccessibilityEvent(AccessibilityEvent event) {
        }

        @Override
        public void onInterrupt() {
        }
    }

    /** performGlobalAction is final, so BACK reaches the host through this shadow. */
    @Implements(AccessibilityService.class)
    public static class ServiceShadow extends ShadowAccessibilityService {
        @RealObject
        private AccessibilityService realService;

        @Implementation
        protected boolean performGlobalAction(int action) {
            return action == AccessibilityService.GLOBAL_ACTION_BACK && ((Service) realService).host.back();
        }
    }
}
