package host;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.bean.MenuItem;
import com.elvator.thirdapp.plugin.wechat.AppMenuImplV1;
import com.elvator.thirdapp.plugin.wechat.ChatMenuImplV1;
import com.elvator.thirdapp.plugin.wechat.SnsTimeLineMenuImplV1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part for one run. It loads the plugins and a screen file into the
 * stand-ins, offers the menus of the plugins that match the shown window, selects an item by name,
 * forwards the windows' events to the plugins, runs the main looper and prints what the host was
 * asked to do.
 *
 * mvn -q test -Dtest=ExampleHost [-Dscreen=FILE] [-Dmenu=NAME] [-Ddimming=true] [-Dthen=STEP@MS]
 *
 * STEP is delivered MS milliseconds after the selection: a gesture id, back (BACK pressed and
 * released) or hover (touch exploration starts).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static ScreenHost load(String screenFile) throws IOException {
        String screenJson = new String(Files.readAllBytes(Paths.get(screenFile)), StandardCharsets.UTF_8);
        ScreenHost host = new ScreenHost(RuntimeEnvironment.getApplication(), screenJson);
        host.plugins.addAll(Arrays.asList(new AppMenuImplV1(), new ChatMenuImplV1(), new SnsTimeLineMenuImplV1()));
        return host;
    }

    /** The menus of the plugins that match the shown window: "name: item | item ...". */
    public static List<String> menus(ScreenHost host) {
        List<String> menus = new ArrayList<>();
        for (IPlugin plugin : host.plugins) {
            if (plugin.isMatch(host)) {
                List<String> names = new ArrayList<>();
                for (MenuItem menuItem : plugin.getMenuItems()) {
                    if (plugin.isVisible(menuItem)) {
                        names.add(menuItem.getName());
                    }
                }
                menus.add(plugin.getName() + ": " + String.join(" | ", names));
            }
        }
        return menus;
    }

    /** Selects the visible item of that name on a matching plugin's menu; false when none shows it. */
    public static boolean select(ScreenHost host, String name) {
        for (IPlugin plugin : host.plugins) {
            if (plugin.isMatch(host)) {
                for (MenuItem menuItem : plugin.getMenuItems()) {
                    if (plugin.isVisible(menuItem) && menuItem.getName().equals(name)) {
                        plugin.onMenuSelected(host, menuItem);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Hands a gesture id, back or hover to the plugins, as the host forwards them. */
    public static void deliver(ScreenHost host, String step) {
        if (step.equals("hover")) {
            host.event(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            return;
        }
        for (IPlugin plugin : host.plugins) {
            if (step.equals("back")) {
                plugin.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                plugin.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                plugin.onGesture(Integer.parseInt(step));
            }
        }
    }

    /** Runs the main looper by Robolectric's clock until nothing is left, a minute at most. */
    public static void run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    @Test
    public void example() throws IOException {
        ScreenHost host = load(System.getProperty("screen", "example/group-chat.json"));
        host.dimming = Boolean.getBoolean("dimming");
        menus(host).forEach(System.out::println);
        String name = System.getProperty("menu");
        if (name == null || !select(host, name)) {
            System.out.println(name == null ? "No item selected: name one with -Dmenu=NAME" : "No menu shown here has " + name);
            return;
        }
        String then = System.getProperty("then");
        if (then != null) {
            String[] step = then.split("@");
            new Handler(Looper.getMainLooper()).postDelayed(() -> deliver(host, step[0]), Long.parseLong(step[1]));
        }
        run();
        host.log.forEach(System.out::println);
    }
}
