/*
 * Skill-category picker with nine options and a fixed title, using its own dialog layout in place
 * of the base default.
 */
package com.example.caiyi.ui.anchor;

import com.example.caiyi.R;

public class SkillCategoryBottomSheet extends BaseSkillBottomSheet {
    @Override
    protected int layoutRes() {
        return R.layout.dialog_skill_category;
    }

    @Override
    protected String title() {
        return "选择擅长分类";
    }

    @Override
    protected String[] options() {
        return new String[]{"唱歌", "乐器演奏", "脱口秀", "魔术", "搞笑", "二次元", "传统文化", "手工", "其他"};
    }
}
