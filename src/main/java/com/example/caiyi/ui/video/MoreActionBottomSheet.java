/*
 * Bottom sheet with three fixed actions; tapping any of them only shows a toast with its label and
 * then dismisses the sheet. The fragment takes no arguments and keeps no state, so newInstance
 * just creates it.
 */
package com.example.caiyi.ui.video;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.caiyi.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class MoreActionBottomSheet extends BottomSheetDialogFragment {
    public static MoreActionBottomSheet newInstance() {
        return new MoreActionBottomSheet();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new BottomSheetDialog(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_more_action, container, false);
        bind(view, R.id.action_share, "分享");
        bind(view, R.id.action_report, "举报");
        bind(view, R.id.action_dislike, "不感兴趣");
        return view;
    }

    /**
     * Finds the child by id inside the inflated view and gives it a click listener that shows the
     * given text as a toast, then closes the sheet. dismissAllowingStateLoss lets the sheet close
     * even if the host's state has already been saved.
     */
    private void bind(View parent, int id, String text) {
        parent.findViewById(id).setOnClickListener(v -> {
            Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show();
            dismissAllowingStateLoss();
        });
    }
}
