/*
 * Skill-type picker with twelve options in four grid rows, using the base sheet's default layout.
 */
package com.example.caiyi.ui.anchor;

public class SkillTypeBottomSheet extends BaseSkillBottomSheet {
    @Override
    protected String title() {
        return "选择擅长类型";
    }

    @Override
    protected String[] options() {
        return new String[]{"才艺表演", "娱乐聊天", "颜值", "游戏", "音乐", "舞蹈", "户外", "情感", "生活", "知识教育", "二次元", "其他"};
    }
}
