/*
 * A DialogFragment confirm dialog whose title, content, button labels and action strings travel in
 * its arguments bundle, which newInstance fills. onCreateDialog inflates the layout and binds
 * those values, and onStart sizes the window. A click on either button reports that button's
 * action string to the listener and then dismisses; the close button dismisses without reporting.
 */
package com.example.caiyi.ui.common;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.example.caiyi.R;

public class CommonConfirmDialog extends DialogFragment {

    /**
     * Receives the action string of the pressed button, which is ACTION_NEGATIVE or
     * ACTION_POSITIVE unless the caller supplied its own.
     */
    public interface OnActionClickListener {
        void onActionClick(String action);
    }

    public static final String ACTION_NEGATIVE = "negative";
    public static final String ACTION_POSITIVE = "positive";

    private static final String ARG_TITLE = "title";
    private static final String ARG_CONTENT = "content";
    private static final String ARG_NEGATIVE_TEXT = "negative_text";
    private static final String ARG_POSITIVE_TEXT = "positive_text";
    private static final String ARG_NEGATIVE_ACTION = "negative_action";
    private static final String ARG_POSITIVE_ACTION = "positive_action";

    private OnActionClickListener actionClickListener;

    /**
     * Puts every value in the arguments so they survive the fragment being recreated; any may be
     * null, since null texts show as empty and null actions fall back to the defaults.
     */
    public static CommonConfirmDialog newInstance(
            String title,
            String content,
            String negativeText,
            String positiveText,
            String negativeAction,
            String positiveAction
    ) {
        CommonConfirmDialog dialog = new CommonConfirmDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, content);
        args.putString(ARG_NEGATIVE_TEXT, negativeText);
        args.putString(ARG_POSITIVE_TEXT, positiveText);
        args.putString(ARG_NEGATIVE_ACTION, negativeAction);
        args.putString(ARG_POSITIVE_ACTION, positiveAction);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The listener is kept only in a field, not in the arguments, and with no listener a button
     * click just dismisses.
     */
    public void setOnActionClickListener(OnActionClickListener listener) {
        actionClickListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View contentView = inflater.inflate(R.layout.dialog_common_confirm, null, false);
        Bundle args = requireArguments();
        ((TextView) contentView.findViewById(R.id.tv_dialog_title)).setText(args.getString(ARG_TITLE, ""));
        ((TextView) contentView.findViewById(R.id.tv_dialog_content)).setText(args.getString(ARG_CONTENT, ""));
        TextView negativeButton = contentView.findViewById(R.id.btn_negative);
        TextView positiveButton = contentView.findViewById(R.id.btn_positive);
        negativeButton.setText(args.getString(ARG_NEGATIVE_TEXT, ""));
        positiveButton.setText(args.getString(ARG_POSITIVE_TEXT, ""));
        contentView.findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());
        // The action is read at click time; a missing or null negative action reports "negative",
        // so newInstance(..., null, "delete") reports "negative" and "delete".
        negativeButton.setOnClickListener(v -> handleAction(args.getString(ARG_NEGATIVE_ACTION, ACTION_NEGATIVE)));
        positiveButton.setOnClickListener(v -> handleAction(args.getString(ARG_POSITIVE_ACTION, ACTION_POSITIVE)));
        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = requireDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is the screen width less 48dp. At density 3.0 on a 1080px screen dp(48) is
            // 144, giving 936px, and the height fits the content.
            int width = getResources().getDisplayMetrics().widthPixels - dp(48);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shared by both buttons, so each click reports exactly one action and then closes the dialog.
     */
    private void handleAction(@NonNull String action) {
        if (actionClickListener != null) {
            actionClickListener.onActionClick(action);
        }
        dismiss();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel by adding 0.5 before truncating; 48dp at density 2.625 is
        // 126.0, becomes 126.5 and is stored as 126.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
