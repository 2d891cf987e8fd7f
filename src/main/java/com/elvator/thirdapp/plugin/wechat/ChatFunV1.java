/*
 * Lists the chat-screen shortcut functions with their Chinese menu labels; ChatMenuImplV1 uses
 * each ordinal as a menu id, and compares toVoiceMsg's label with the input-mode button's
 * description.
 */
package com.elvator.thirdapp.plugin.wechat;

public enum ChatFunV1 {
    browseNewMsg("自动朗读选中消息后的所有消息"),
    toLastMsg("自动定位到最后一条消息并朗读"),
    toTransferAccount("进入转账界面"),
    toRedPacket("进入红包界面"),
    initiateVoiceCall("发起语音通话"),
    initiateVideoCall("发起视频通话"),
    toVoiceMsg("切换到按住说话"),
    toWordsMsg("切换到键盘"),
    openMoreFuns("打开更多功能"),
    searchRedPackage("搜索未拆开红包"),
    searchReceivables("搜索未确认收款") ,
    searchAMyMsg("搜索艾特我"),
    clearChatRecord("清空聊天记录"),
    shareLocation("发送位置");

    ChatFunV1(String desc) {
        this.desc = desc;
    }

    private final String desc;

    public String getDesc() {
        return desc;
    }
}
