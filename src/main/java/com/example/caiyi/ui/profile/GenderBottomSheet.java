package com.example.caiyi.ui.profile;

import com.example.caiyi.ui.anchor.BaseSkillBottomSheet;

/**
 * Reuses the option sheet; the value handed on is the label itself (男, 女 or 保密).
 */
public class GenderBottomSheet extends BaseSkillBottomSheet {

    public interface OnGenderSelectedListener {
        void onGenderSelected(String gender);
    }

    public void setOnGenderSelectedListener(OnGenderSelectedListener listener) {
        setCallback(listener::onGenderSelected);
    }

    @Override
    protected String title() {
        return "选择性别";
    }

    @Override
    protected String[] options() {
        return new String[]{"男", "女", "保密"};
    }
}
