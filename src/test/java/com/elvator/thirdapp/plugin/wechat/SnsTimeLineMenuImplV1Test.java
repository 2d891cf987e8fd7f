package com.elvator.thirdapp.plugin.wechat;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elvator.phoneapp.bean.OcrResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import host.ScreenHost;

import static host.ExampleHost.load;
import static host.ExampleHost.menus;
import static host.ExampleHost.run;
import static host.ExampleHost.select;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SnsTimeLineMenuImplV1Test {
    private static final String MOMENTS = "src/test/resources/screens/moments.json";

    private static List<String> selectAndRun(ScreenHost host, String menu) {
        assertTrue(select(host, menu));
        run();
        return host.log;
    }

    @Test
    public void offersMomentsMenuInMomentsOnly() throws IOException {
        assertEquals("微信朋友圈快捷菜单: 点赞 | 取消点赞 | 评论 | 查看点赞 | 查看评论 | 发布时间", menus(load(MOMENTS)).get(1));
        assertEquals(2, menus(load(MOMENTS)).size());
        assertEquals(2, menus(load("example/group-chat.json")).size());
    }

    @Test
    public void likesCommentsAndUnlikesThroughTheCommentMenu() throws IOException {
        assertEquals(asList("click 评论", "window com.tencent.mm.plugin.sns.ui.SnsTimeLineUI", "click 赞", "speak 恭喜你，点赞成功！"),
                selectAndRun(load(MOMENTS), "点赞"));
        assertEquals("click 评论", selectAndRun(load(MOMENTS), "评论").get(2));
        // Not liked yet: no 取消 label, so the menu is closed again.
        assertEquals(asList("speak 你还未点赞", "click 评论"), selectAndRun(load(MOMENTS), "取消点赞").subList(2, 4));
    }

    @Test
    public void showsLikesAndCommentsReadBelowTheCommentButton() throws IOException {
        // A leading C (the heart icon) is dropped; likes end at the first line with a colon.
        assertEquals(asList("ocr [0,380][1080,700]", "speak 点赞列表界面", "show 李四 | 王五"), selectAndRun(load(MOMENTS), "查看点赞"));
        // A line without a colon belongs to the comment before it.
        assertEquals(asList("ocr [0,380][1080,700]", "speak 评论列表界面", "show 李四: 真不错下次一起去 | 王五: 羡慕"), selectAndRun(load(MOMENTS), "查看评论"));
    }

    @Test
    public void saysWhenLikesCannotBeRead() throws IOException {
        // The second post ends right below its comment button: nothing to read.
        ScreenHost host = load(MOMENTS);
        host.getAccessibilityNodeInfoCompatByCmdNode("{\"className\":\"android.widget.TextView\",\"text\":\"周末去爬山\"}", false)
                .performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
        run();
        host.log.clear();
        assertEquals(asList("speak 当前选中朋友圈暂无点赞！"), selectAndRun(host, "查看点赞"));

        host = load(MOMENTS);
        host.dimming = true;
        assertEquals(asList("speak 非常抱歉，黑屏省电模式下，暂不支持查看评论"), selectAndRun(host, "查看评论"));

        String screenJson = new String(Files.readAllBytes(Paths.get(MOMENTS)), StandardCharsets.UTF_8);
        host = new ScreenHost(RuntimeEnvironment.getApplication(), screenJson) {
            @Override
            public void screenshotAndOcr(Rect rect, OcrResultListener listener) {
                listener.onResult("timeout");
            }
        };
        host.plugins.add(new SnsTimeLineMenuImplV1());
        assertEquals(asList("speak 识别失败请检查网络"), selectAndRun(host, "查看点赞"));
    }

    @Test
    public void speaksTheReleaseTimeBesideTheCommentButton() throws IOException {
        assertEquals(asList("ocr [80,310][360,380]", "speak 1小时前"), selectAndRun(load(MOMENTS), "发布时间"));
    }
}
