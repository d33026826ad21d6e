/*
 * Base for bottom sheets that show a title and a three-column grid of text options and report one
 * choice. Subclasses supply the title and option strings and may swap the layout, which must
 * contain sheet_title, option_grid, btn_close and btn_confirm. Tapping an option only records and
 * highlights it; the callback fires on confirm, and closing discards the choice.
 */
package com.example.caiyi.ui.anchor;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.caiyi.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public abstract class BaseSkillBottomSheet extends BottomSheetDialogFragment {
    public interface Callback {
        void onSelected(String value);
    }

    /**
     * Set by the host before show(); with no callback, confirm only dismisses.
     */
    private Callback callback;
    private String selected;

    protected int layoutRes() {
        return R.layout.dialog_skill_type;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Sizing happens in the show listener, once the dialog's design_bottom_sheet container can
        // be found.
        dialog.setOnShowListener(d -> {
            View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet == null) return;
            sheet.setBackgroundColor(Color.TRANSPARENT);
            // Fixed at one third of the screen height, so 2400 px gives 800 px. That value is both
            // the height and the peek height, so the sheet opens fully at that size.
            int height = getResources().getDisplayMetrics().heightPixels / 3;
            ViewGroup.LayoutParams params = sheet.getLayoutParams();
            params.height = height;
            sheet.setLayoutParams(params);
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
            behavior.setPeekHeight(height);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(layoutRes(), container, false);
        ((TextView) view.findViewById(R.id.sheet_title)).setText(title());
        GridLayout grid = view.findViewById(R.id.option_grid);
        addOptions(grid);
        view.findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // Confirm with no tapped option simply dismisses, leaving the host's previous value
            // unchanged.
            if (selected != null && callback != null) {
                callback.onSelected(selected);
            }
            dismiss();
        });
        return view;
    }

    protected abstract String title();
    protected abstract String[] options();

    private void addOptions(GridLayout grid) {
        grid.setColumnCount(3);
        // Rows are the option count divided by three, rounded up: nine options give 3 rows, twelve
        // give 4.
        grid.setRowCount((int) Math.ceil(options().length / 3f));
        grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        grid.setUseDefaultMargins(false);
        int index = 0;
        for (String option : options()) {
            TextView item = new TextView(requireContext());
            item.setText(option);
            item.setGravity(android.view.Gravity.CENTER);
            item.setTextColor(getResources().getColor(R.color.color_text_second));
            item.setTextSize(12);
            item.setBackgroundResource(R.drawable.bg_option_normal);
            // Resets every grid child, each a TextView added here, then highlights the tapped one,
            // so at most one option looks selected.
            item.setOnClickListener(v -> {
                selected = option;
                for (int i = 0; i < grid.getChildCount(); i++) {
                    TextView child = (TextView) grid.getChildAt(i);
                    child.setBackgroundResource(R.drawable.bg_option_normal);
                    child.setTextColor(getResources().getColor(R.color.color_text_second));
                }
                item.setBackgroundResource(R.drawable.bg_option_selected);
                item.setTextColor(Color.WHITE);
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Zero width with column weight 1 lets the three columns share the grid width equally.
            // Index 4, for example, lands in row 1, column 1.
            lp.width = 0;
            lp.height = dp(34);
            lp.rowSpec = GridLayout.spec(index / 3);
            lp.columnSpec = GridLayout.spec(index % 3, 1f);
            lp.setMargins(dp(4), dp(3), dp(4), dp(3));
            grid.addView(item, lp);
            index++;
        }
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: at density 2.75, 34 dp becomes 94 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
