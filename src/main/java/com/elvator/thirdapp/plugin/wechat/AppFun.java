/*
 * Lists the WeChat functions offered by the app shortcut menu, each with its Chinese label;
 * AppMenuImplV1 uses each constant's ordinal as the menu item id.
 */
package com.elvator.thirdapp.plugin.wechat;

public enum  AppFun {
    SnsTimeLineUI("朋友圈"),
    WalletOfflineCoinPurseUI("收付款"),
    BaseScanUI("扫一扫"),
    SelectContactUI("发起群聊"),
    AddMoreFriendsUI("添加朋友"),
    FMessageConversationUI("新的朋友"),
    AppBrandLauncherUI("小程序"),
    MallWalletUI("我的钱包"),
    MallBillUI("我的账单"),
    SelfQRCodeUI("我的二维码"),
    CheckUnreadMsg("查看未读消息");

    private final String desc;

    AppFun(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
