package com.example.caiyi.ui.teen;

import android.content.Intent;

import com.example.caiyi.ui.common.CommonConfirmDialog;

/**
 * Tells a guest about teen mode: the common confirm dialog, whose positive button opens the teen
 * mode screen and whose negative one only dismisses.
 */
public class TeenModeGuideDialog extends CommonConfirmDialog {

    public static TeenModeGuideDialog newInstance() {
        TeenModeGuideDialog dialog = new TeenModeGuideDialog();
        dialog.setArguments(CommonConfirmDialog.newInstance(
                "青少年模式",
                "为呵护未成年人健康成长，我们推出了青少年模式。开启时需设置 4 位密码，关闭时需输入该密码。你可以随时在「我的」-「青少年模式」中开启或关闭。",
                "我知道了",
                "进入青少年模式",
                null,
                null
        ).getArguments());
        dialog.setOnActionClickListener(action -> {
            if (ACTION_POSITIVE.equals(action)) {
                dialog.startActivity(new Intent(dialog.requireContext(), TeenModeActivity.class));
            }
        });
        return dialog;
    }
}
