package com.example.caiyi.ui.teen;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.example.caiyi.R;

/**
 * Tells a guest about teen mode; one button opens the teen mode screen, the other only dismisses.
 */
public class TeenModeGuideDialog extends DialogFragment {

    public static TeenModeGuideDialog newInstance() {
        return new TeenModeGuideDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        View contentView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_teen_mode_guide, null, false);
        contentView.findViewById(R.id.btn_open_teen_mode).setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), TeenModeActivity.class));
            dismiss();
        });
        contentView.findViewById(R.id.btn_know).setOnClickListener(v -> dismiss());
        dialog.setContentView(contentView);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = requireDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int width = getResources().getDisplayMetrics().widthPixels - dp(48);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
