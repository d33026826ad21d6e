/*
 * Builds a title-less coin-unlock dialog whose title, message and confirm label come from the
 * caller. The short constructor fills in default unlock text and passes no dismiss callback.
 * Confirm dismisses the dialog and calls the listener, while the cancel button and a system cancel
 * both run the optional dismiss callback.
 */
package com.example.caiyi.ui.anime;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.caiyi.R;

public class UnlockChapterDialog {

    /**
     * 确认解锁回调。
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    private final Dialog dialog;

    /**
     * 构造解锁弹窗。
     */
    public UnlockChapterDialog(Context context, int coinCost, OnConfirmListener listener) {
        // Delegates with a null dismiss callback, so cancelling this form only closes the dialog.
        this(
                context,
                "解锁下一章",
                "消耗 " + coinCost + " 金币后即可解锁并继续阅读下一章",
                coinCost,
                listener,
                null
        );
    }

    /**
     * 构造解锁弹窗（自定义标题和消息）
     */
    public UnlockChapterDialog(Context context, String title, String message, int coinCost, OnConfirmListener listener, Runnable onDismissListener) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_unlock_chapter, null, false));

        TextView titleView = dialog.findViewById(R.id.tv_unlock_title);
        TextView messageView = dialog.findViewById(R.id.tv_unlock_message);
        TextView confirmButton = dialog.findViewById(R.id.btn_confirm_unlock);
        
        titleView.setText(title);
        messageView.setText(message);
        confirmButton.setText("确认解锁 " + coinCost + " 金币");

        // dismiss() does not fire this cancel listener, so it covers system cancels such as the
        // back key; the cancel button below runs the callback itself, giving one call per close.
        dialog.setOnCancelListener(dialogInterface -> {
            if (onDismissListener != null) {
                onDismissListener.run();
            }
        });

        dialog.findViewById(R.id.btn_cancel_unlock).setOnClickListener(v -> {
            dialog.dismiss();
            if (onDismissListener != null) {
                onDismissListener.run();
            }
        });
        // The dialog closes before the listener runs, and the dismiss callback is not called on
        // this path.
        dialog.findViewById(R.id.btn_confirm_unlock).setOnClickListener(v -> {
            dialog.dismiss();
            listener.onConfirm();
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background lets the layout's own background show, with the screen
            // behind dimmed to 45%.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.45f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // Blur behind exists only from API 31; the radius of 90 is in pixels, and older
            // devices keep just the dim.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                WindowManager.LayoutParams params = window.getAttributes();
                params.setBlurBehindRadius(90);
                window.setAttributes(params);
            }
        }
    }

    public void show() {
        dialog.show();
    }
}
