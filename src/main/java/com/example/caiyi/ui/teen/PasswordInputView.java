/*
 * Wraps a single EditText, built in code and added as the only child at full width, which callers
 * read with getPassword and reset with clearPassword.
 */
package com.example.caiyi.ui.teen;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A 4-digit PIN field: one masked numeric EditText, capped at four digits.
 */
public class PasswordInputView extends LinearLayout {
    private static final int PASSWORD_LENGTH = 4;

    private final EditText input;

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new EditText(context);
        // The number class brings up a numeric keyboard, and the password variation masks the
        // typed digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The filter caps input at four characters but does not require four, so getPassword can
        // return fewer and callers must check the length.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        input.setGravity(Gravity.CENTER);
        input.setTextSize(20);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0xFF7D808C);
        input.setHint("请输入 4 位数字密码");
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getPassword() {
        return input.getText().toString();
    }

    public void clearPassword() {
        input.setText("");
    }
}
