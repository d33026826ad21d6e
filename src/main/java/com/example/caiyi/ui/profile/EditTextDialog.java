package com.example.caiyi.ui.profile;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.example.caiyi.R;

/**
 * One-line text editor. Texts live in the arguments; the listener is a plain field and is not
 * restored, so after recreation confirm only dismisses.
 */
public class EditTextDialog extends DialogFragment {

    public interface OnConfirmListener {
        void onConfirm(String text);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_HINT = "hint";
    private static final String ARG_TEXT = "text";
    private static final String ARG_MAX_LENGTH = "max_length";

    private OnConfirmListener confirmListener;

    public static EditTextDialog newInstance(String title, String hint, String text, int maxLength) {
        EditTextDialog dialog = new EditTextDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_HINT, hint);
        args.putString(ARG_TEXT, text);
        args.putInt(ARG_MAX_LENGTH, maxLength);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        confirmListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        View contentView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_edit_text, null, false);
        Bundle args = requireArguments();
        ((TextView) contentView.findViewById(R.id.tv_edit_title)).setText(args.getString(ARG_TITLE, ""));
        EditText input = contentView.findViewById(R.id.et_edit_text);
        input.setHint(args.getString(ARG_HINT, ""));
        // The filter is set before the text, so a longer starting text is cut to the limit.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(args.getInt(ARG_MAX_LENGTH))});
        input.setText(args.getString(ARG_TEXT, ""));
        input.setSelection(input.length());
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        // An empty text is handed on too; the caller decides whether it is allowed.
        contentView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            if (confirmListener != null) {
                confirmListener.onConfirm(input.getText().toString());
            }
            dismiss();
        });
        dialog.setContentView(contentView);
        return dialog;
    }

    /**
     * Screen width minus 48dp, set once the dialog window exists.
     */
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
