package com.elvator.thirdapp.plugin.wechat;

import com.elvator.thirdapp.plugin.IPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import host.ScreenHost;

import static host.ExampleHost.load;
import static host.ExampleHost.menus;
import static host.ExampleHost.run;
import static host.ExampleHost.select;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppMenuImplV1Test {
    private static final String CHATS = "src/test/resources/screens/chats.json";

    @Test
    public void offersAppMenuInWeChatWindowsOnly() throws IOException {
        ScreenHost host = load(CHATS);
        assertEquals(asList("微信快捷菜单: 朋友圈 | 收付款 | 扫一扫 | 发起群聊 | 添加朋友 | 新的朋友 | 小程序 | 我的钱包 | 我的账单 | 我的二维码 | 查看未读消息"), menus(host));
        host.open("other");
        assertEquals(asList(), menus(host));
    }

    @Test
    public void handsTheItemsSopFileToTheHost() throws IOException {
        ScreenHost host = load(CHATS);
        assertTrue(select(host, "我的钱包"));
        assertEquals(asList("sop 微信快捷菜单 #7 plugin/com.tencent.mm/我的钱包.json"), host.log);
    }

    @Test
    public void focusesTheFirstUnreadConversation() throws IOException {
        ScreenHost host = load(CHATS);
        IPlugin appMenu = host.plugins.get(0);
        select(host, "查看未读消息");
        assertTrue(appMenu.isRunning());
        run();
        assertFalse(appMenu.isRunning());
        assertEquals(asList("scroll forward", "focus 99+ 李四", "speak 99+ 李四"), host.log);
    }

    @Test
    public void saysWhenNothingIsUnreadOrNoChatListIsShown() throws IOException {
        ScreenHost host = load(CHATS);
        host.open("read");
        host.log.clear();
        select(host, "查看未读消息");
        run();
        assertEquals(asList("speak 没有未读消息！"), host.log);

        host = load("example/group-chat.json");
        select(host, "查看未读消息");
        assertEquals(asList("speak 当前界面没有会话列表！"), host.log);
        assertFalse(host.plugins.get(0).isRunning());
    }
}
