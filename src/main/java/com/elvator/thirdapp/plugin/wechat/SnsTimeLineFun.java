package com.elvator.thirdapp.plugin.wechat;

/**
 * The ordinal is the MenuItem id. MMCommentTask clicks the 评论 label for every entry it does not
 * name, so comment stays the plain label entry.
 */
public enum SnsTimeLineFun {
    fabulous("点赞"),
    unFabulous("取消点赞"),
    comment("评论"),
    checkFabulous("查看点赞"),
    checkComment("查看评论"),
    releaseTime("发布时间");

    SnsTimeLineFun(String desc) {
        this.desc = desc;
    }

    private final String desc;

    public String getDesc() {
        return desc;
    }
}
