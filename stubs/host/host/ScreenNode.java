package host;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a node of WeChat's windows, which can't be had here: a node of a screen file's
 * window (see ScreenHost). Its fields are className, text, desc, bounds [left, top, right, bottom],
 * clickable, focused (holds accessibility focus) and children; opens names the window that a click
 * shows, and page makes it a list that shows that many children at a time and scrolls by a page.
 *
 * Robolectric's node keeps children and parent but finds no focus and answers every action with
 * true, so this one answers from the screen: actions, also those on a copy made by obtain, go to
 * the host.
 */
public class ScreenNode extends AccessibilityNodeInfo {
    final ScreenHost host;
    final ScreenNode parent;
    final String opens;
    private final int page;
    private final List<ScreenNode> children = new ArrayList<>();
    /** The index of the first child shown, for a list with a page. */
    private int first;

    ScreenNode(ScreenHost host, ScreenNode parent, JSONObject json, String packageName) {
        this.host = host;
        this.parent = parent;
        opens = json.getString("opens");
        page = json.getIntValue("page");
        setClassName(json.getString("className"));
        setText(json.getString("text"));
        setContentDescription(json.getString("desc"));
        setClickable(json.getBooleanValue("clickable"));
        setPackageName(packageName);
        JSONArray bounds = json.getJSONArray("bounds");
        if (bounds != null) {
            setBoundsInScreen(new Rect(bounds.getIntValue(0), bounds.getIntValue(1), bounds.getIntValue(2), bounds.getIntValue(3)));
        }
        if (json.getBooleanValue("focused")) {
            host.focused = this;
        }
        JSONArray childrenJson = json.getJSONArray("children");
        for (int i = 0; childrenJson != null && i < childrenJson.size(); i++) {
            children.add(new ScreenNode(host, this, childrenJson.getJSONObject(i), packageName));
        }
        Shadows.shadowOf(this).setOnPerformActionListener((action, arguments) -> host.perform(this, action));
    }

    @Override
    public int getChildCount() {
        return page > 0 ? Math.min(page, children.size() - first) : children.size();
    }

    @Override
    public ScreenNode getChild(int index) {
        return index >= 0 && index < getChildCount() ? children.get(first + index) : null;
    }

    /**
     * The same parent object comes back on every call, where Android hands back a new node each
     * time.
     */
    @Override
    public ScreenNode getParent() {
        return parent;
    }

    /**
     * The focus type is ignored: either type answers the focused node at or below this one, unlike
     * Android, which looks for input or accessibility focus as asked.
     */
    @Override
    public AccessibilityNodeInfo findFocus(int focus) {
        for (ScreenNode node = host.focused; node != null; node = node.parent) {
            if (node == this) {
                return host.focused.refresh() ? host.focused : null;
            }
        }
        return null;
    }

    /** Whether the node is on the shown window, and on the shown page of each list above it. */
    @Override
    public boolean refresh() {
        if (parent == null) {
            return host.window() == this;
        }
        int index = parent.children.indexOf(this) - parent.first;
        return index >= 0 && index < parent.getChildCount() && parent.refresh();
    }

    /** Moves a list by a page; false at its end or when it has no page. */
    boolean scroll(boolean forward) {
        int to = forward ? Math.min(first + page, children.size() - page) : Math.max(first - page, 0);
        if (page == 0 || (forward ? to <= first : to >= first)) {
            return false;
        }
        first = to;
        return true;
    }

    /** What a screen reader says of the node: its description, its text or its children's. */
    String label() {
        if (getContentDescription() != null) {
            return getContentDescription().toString();
        }
        if (getText() != null) {
            return getText().toString();
        }
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            labels.add(getChild(i).label());
        }
        return String.join(" ", labels);
    }

    /** This node and those below it on the shown pages, in tree order. */
    List<ScreenNode> shownTree(List<ScreenNode> nodes) {
        nodes.add(this);
        for (int i = 0; i < getChildCount(); i++) {
            getChild(i).shownTree(nodes);
        }
        return nodes;
    }

    /**
     * Only the same object is equal here, where Android also counts nodes with the same source and
     * window as equal, so an obtain copy never equals its original.
     */
    @Override
    public boolean equals(Object object) {
        return object == this;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
