/*
 * Shows a bottom-sheet grid of categories, three per row, where a tap only highlights a choice.
 * The caller must call setCategories and then setSelectedCode before the view is built, because
 * addOptions reads both. The choice reaches the Callback only when confirm is pressed. The close
 * button, or confirming with nothing selected, just dismisses the sheet.
 */
package com.example.caiyi.ui.publish;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.caiyi.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class VideoCategoryBottomSheet extends BottomSheetDialogFragment {

    public static class Category {
        public final String name;
        public final String code;

        public Category(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }

    public interface Callback {
        void onSelected(Category category);
    }

    private final List<Category> categories = new ArrayList<>();
    /**
     * The highlighted choice, which may not be confirmed yet. It starts as the category matching
     * setSelectedCode, or null if none matches.
     */
    private Category selected;
    private Callback callback;

    /**
     * Copies the given values into this sheet's own list, so later changes to the caller's list do
     * not change the grid; null gives an empty grid.
     */
    public void setCategories(List<Category> values) {
        categories.clear();
        if (values != null) {
            categories.addAll(values);
        }
    }

    /**
     * A null or empty code, or one that matches no category, leaves the current selection
     * unchanged; the first category with that code wins.
     */
    public void setSelectedCode(String code) {
        if (code == null || code.isEmpty()) {
            return;
        }
        for (Category category : categories) {
            if (code.equals(category.code)) {
                selected = category;
                return;
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Show the sheet fully expanded at a quarter of the screen height on a transparent background.
        dialog.setOnShowListener(d -> {
            // If the standard sheet container is not found, the dialog keeps the library's default
            // size and behavior.
            FrameLayout sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet == null) {
                return;
            }
            sheet.setBackgroundColor(Color.TRANSPARENT);
            // A 2400-pixel-tall screen gives a sheet height of 600 pixels.
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.25f);
            ViewGroup.LayoutParams params = sheet.getLayoutParams();
            params.height = height;
            sheet.setLayoutParams(params);
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
            // Peek height and layout height are the same, so the sheet shows fully whether it is
            // collapsed or expanded.
            behavior.setPeekHeight(height);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_video_category, container, false);
        GridLayout grid = view.findViewById(R.id.category_grid);
        addOptions(grid);
        view.findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            if (selected != null && callback != null) {
                callback.onSelected(selected);
            }
            dismiss();
        });
        return view;
    }

    private void addOptions(GridLayout grid) {
        grid.setColumnCount(3);
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            TextView item = new TextView(requireContext());
            item.setText(category.name);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(11f);
            item.setTextColor(getResources().getColor(R.color.color_text_second));
            item.setBackgroundResource(R.drawable.bg_category_chip);
            // A chip is marked as already selected when its code matches the preselected category.
            if (selected != null && selected.code.equals(category.code)) {
                item.setSelected(true);
                item.setTextColor(Color.WHITE);
            }
            item.setOnClickListener(v -> {
                selected = category;
                // Every chip is cleared before the tapped one is marked, so at most one chip stays
                // highlighted. The cast needs every grid child to be one of the TextViews added
                // here.
                for (int c = 0; c < grid.getChildCount(); c++) {
                    TextView child = (TextView) grid.getChildAt(c);
                    child.setSelected(false);
                    child.setTextColor(getResources().getColor(R.color.color_text_second));
                }
                item.setSelected(true);
                item.setTextColor(Color.WHITE);
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // A width of 0 together with column weight 1f shares the row width equally across the
            // three columns.
            lp.width = 0;
            lp.height = dp(26);
            // Index i goes to column i % 3 and row i / 3; for example, the fifth category (i = 4)
            // lands in column 1, row 1.
            lp.columnSpec = GridLayout.spec(i % 3, 1f);
            lp.rowSpec = GridLayout.spec(i / 3);
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            grid.addView(item, lp);
        }
    }

    private int dp(float value) {
        // Converts dp to pixels and rounds to the nearest whole pixel: at a density of 2.75, 26 dp
        // gives 71.5 + 0.5 = 72 pixels.
        return (int) (getResources().getDisplayMetrics().density * value + 0.5f);
    }
}
