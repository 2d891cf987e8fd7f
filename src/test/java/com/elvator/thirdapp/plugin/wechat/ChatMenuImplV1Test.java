package com.elvator.thirdapp.plugin.wechat;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import host.ScreenHost;

import static host.ExampleHost.deliver;
import static host.ExampleHost.load;
import static host.ExampleHost.menus;
import static host.ExampleHost.run;
import static host.ExampleHost.select;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatMenuImplV1Test {
    private static final String GROUP_CHAT = "example/group-chat.json";
    private static final String FRIEND_CHAT = "src/test/resources/screens/friend-chat.json";
    private static final String SPEAK_M1 = "speak 回来吃,我发送,";
    private static final String SPEAK_M2 = "speak 爸爸,恭喜发财，大吉大利,已领取,微信红包,,";

    private static List<String> selectAndRun(String screenFile, String menu) throws IOException {
        ScreenHost host = load(screenFile);
        assertTrue(select(host, menu));
        run();
        return host.log;
    }

    @Test
    public void offersChatMenuByChatTypeAndInputMode() throws IOException {
        // 家人(5) is a group in keyboard mode: no transfer, video call or keyboard toggle.
        assertEquals("微信会话快捷菜单: 自动朗读选中消息后的所有消息 | 自动定位到最后一条消息并朗读 | 进入红包界面 | 发起语音通话"
                + " | 切换到按住说话 | 打开更多功能 | 搜索未拆开红包 | 搜索未确认收款 | 搜索艾特我 | 清空聊天记录 | 发送位置", menus(load(GROUP_CHAT)).get(1));
        // 张三 is a one-to-one chat in voice mode: no @-me search or voice toggle.
        String friendMenu = "微信会话快捷菜单: 自动朗读选中消息后的所有消息 | 自动定位到最后一条消息并朗读 | 进入转账界面 | 进入红包界面 | 发起语音通话"
                + " | 发起视频通话 | 切换到键盘 | 打开更多功能 | 搜索未拆开红包 | 搜索未确认收款 | 清空聊天记录 | 发送位置";
        assertEquals(friendMenu, menus(load(FRIEND_CHAT)).get(1));
        // A chat whose title is not shown yet is taken as a one-to-one chat.
        ScreenHost untitled = new ScreenHost(RuntimeEnvironment.getApplication(), new String(Files.readAllBytes(Paths.get(FRIEND_CHAT)),
                StandardCharsets.UTF_8).replaceFirst("\\{\"className\": \"android.widget.TextView\", \"text\": \"张三\"},", ""));
        untitled.plugins.add(new ChatMenuImplV1());
        assertEquals(asList(friendMenu), menus(untitled));
        assertEquals(1, menus(load("src/test/resources/screens/chats.json")).size());
    }

    @Test
    public void browsesMessagesAfterTheFocusedOneAcrossPages() throws IOException {
        // The second page overlaps the first by two messages, so browsing goes on after 路上注意安全.
        assertEquals(asList(SPEAK_M1, SPEAK_M2, "speak 路上注意安全,微信红包,,我发送,", "scroll forward",
                "speak 妈妈,周末去爬山,", "speak 好的,我发送,", "focus 好的"), selectAndRun(GROUP_CHAT, "自动朗读选中消息后的所有消息"));
    }

    @Test
    public void cancellingBrowsingRefocusesTheMessageBeingSpoken() throws IOException {
        List<String> refocused = asList(SPEAK_M1, SPEAK_M2, "focus 恭喜发财，大吉大利 已领取 微信红包", "speak 恭喜发财，大吉大利 已领取 微信红包");
        for (String step : asList("3", "5", "back", "hover")) {
            ScreenHost host = load(GROUP_CHAT);
            select(host, "自动朗读选中消息后的所有消息");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            if (step.equals("3")) {
                assertTrue(host.plugins.get(1).onGesture(3));
            } else if (step.equals("5")) {
                assertFalse(host.plugins.get(1).onGesture(5));
            } else {
                deliver(host, step);
            }
            run();
            // Touch exploration stops browsing without moving the focus.
            assertEquals(step, step.equals("hover") ? refocused.subList(0, 2) : refocused, host.log);
        }
    }

    @Test
    public void speaksAndFocusesTheLastMessage() throws IOException {
        assertEquals(asList("scroll forward", "speak 好的,我发送,", "focus 好的"), selectAndRun(GROUP_CHAT, "自动定位到最后一条消息并朗读"));
        // A sender's name is said once; an empty clickable FrameLayout is a button.
        assertEquals("speak 张三,按钮,", selectAndRun(FRIEND_CHAT, "自动定位到最后一条消息并朗读").get(1));
    }

    @Test
    public void opensTransferAndRedPacket() throws IOException {
        assertEquals(asList("click 更多功能按钮", "window com.tencent.mm.ui.LauncherUI", "click 转账"), selectAndRun(FRIEND_CHAT, "进入转账界面"));
        // With the panel open already, 红包 is clicked at once.
        ScreenHost host = load(GROUP_CHAT);
        host.open("chat-more");
        host.log.clear();
        select(host, "进入红包界面");
        run();
        assertEquals(asList("click 红包"), host.log);
    }

    @Test
    public void startsCallsThroughTheEntryOfTheChatType() throws IOException {
        assertEquals(asList("click 更多功能按钮", "window com.tencent.mm.ui.LauncherUI", "click 语音通话", "window android.support.design.widget.c",
                "click 语音通话", "window com.tencent.mm.plugin.voip.ui.VideoActivity"), selectAndRun(GROUP_CHAT, "发起语音通话"));
        assertEquals(asList("click 视频通话", "window android.support.design.widget.c", "click 视频通话"),
                selectAndRun(FRIEND_CHAT, "发起视频通话").subList(2, 5));
    }

    @Test
    public void switchesToVoiceInputAndFocusesHoldToTalk() throws IOException {
        assertEquals(asList("click 切换到按住说话", "window com.tencent.mm.ui.LauncherUI", "focus 按住说话", "speak 按住说话"),
                selectAndRun(GROUP_CHAT, "切换到按住说话"));
    }

    @Test
    public void opensMoreFunctionsOnly() throws IOException {
        assertEquals(asList("click 更多功能按钮", "window com.tencent.mm.ui.LauncherUI"), selectAndRun(GROUP_CHAT, "打开更多功能"));
    }

    @Test
    public void searchesTheNewestUnclaimedRedPacketOrTransfer() throws IOException {
        // Own red packets count in groups.
        assertEquals(asList("scroll forward", "focus 路上注意安全 微信红包", "speak 路上注意安全 微信红包"), selectAndRun(GROUP_CHAT, "搜索未拆开红包"));
        // The own transfer and the confirmed one are skipped, so the search goes on a page up.
        assertEquals(asList("scroll forward", "scroll backward", "focus ¥88.00 微信转账", "speak ¥88.00 微信转账"),
                selectAndRun(FRIEND_CHAT, "搜索未确认收款"));
    }

    @Test
    public void saysWhenNoRedPacketIsFound() throws IOException {
        // In a one-to-one chat the own red packet doesn't count.
        assertEquals(asList("scroll forward", "scroll backward", "speak 搜索不到未拆开红包"), selectAndRun(FRIEND_CHAT, "搜索未拆开红包"));
    }

    @Test
    public void searchesTheNewestMentionOfMyGroupNickname() throws IOException {
        assertEquals(asList("click 聊天信息", "window com.tencent.mm.chatroom.ui.ChatroomInfoUI", "scroll forward", "back",
                "window com.tencent.mm.ui.LauncherUI", "focus 妈妈头像 妈妈 @小明 今晚回家吃饭吗", "speak 妈妈,@小明 今晚回家吃饭吗,"),
                selectAndRun(GROUP_CHAT, "搜索艾特我"));
    }

    @Test
    public void clearsChatRecordFromChatInfo() throws IOException {
        assertEquals(asList("click 聊天信息", "window com.tencent.mm.chatroom.ui.ChatroomInfoUI",
                "sop 微信会话快捷菜单 #12 plugin/com.tencent.mm/清空聊天记录.json"), selectAndRun(GROUP_CHAT, "清空聊天记录"));
    }

    @Test
    public void sendsLocationFromThePanel() throws IOException {
        assertEquals(asList("click 更多功能按钮", "window com.tencent.mm.ui.LauncherUI",
                "sop 微信会话快捷菜单 #13 plugin/com.tencent.mm/发送位置.json"), selectAndRun(GROUP_CHAT, "发送位置"));
    }
}
