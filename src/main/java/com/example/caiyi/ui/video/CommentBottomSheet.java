/*
 * Bottom sheet that lists a video's comments and lets the user post a new one. The video id
 * travels in the fragment arguments. onCreateView wires up the list, the input and the buttons,
 * then starts loading comments through UiExecutor. onStart restyles the dialog window and sizes
 * the sheet to half the screen height. sendComment posts through the same repository and puts the
 * returned comment at the top of the list. Both async callbacks write to views captured when the
 * view was created.
 */
package com.example.caiyi.ui.video;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.adapter.CommentAdapter;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.VideoInteractionRepository;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CommentBottomSheet extends BottomSheetDialogFragment {
    private static final String ARG_VIDEO_ID = "video_id";

    private final VideoInteractionRepository repository = new VideoInteractionRepository();

    /**
     * The id goes into the arguments rather than a constructor, so it is still there when the
     * system recreates the fragment.
     */
    public static CommentBottomSheet newInstance(String videoId) {
        CommentBottomSheet sheet = new CommentBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_ID, videoId);
        sheet.setArguments(args);
        return sheet;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The custom style is applied when the dialog is built; onStart then clears the window and
        // sheet backgrounds as well.
        return new BottomSheetDialog(requireContext(), R.style.TransparentBottomSheetDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_comments, container, false);
        // With no arguments or no stored id, "1" is used as the video id.
        String videoId = getArguments() == null ? "1" : getArguments().getString(ARG_VIDEO_ID, "1");
        RecyclerView list = view.findViewById(R.id.comment_list);
        TextView empty = view.findViewById(R.id.comment_empty);
        EditText input = view.findViewById(R.id.comment_input);
        TextView send = view.findViewById(R.id.btn_send_comment);
        CommentAdapter adapter = new CommentAdapter();
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no item animator, the comment that sendComment adds at the top appears at once
        // instead of animating in.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        // Allowing state loss lets the close button dismiss the sheet even after the host has
        // saved its state.
        view.findViewById(R.id.btn_close).setOnClickListener(v -> dismissAllowingStateLoss());
        // Tapping any part of the sheet's root that no child handles hides the keyboard.
        view.setOnClickListener(v -> hideKeyboard(input));
        send.setOnClickListener(v -> sendComment(videoId, input, adapter, list));
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendComment(videoId, input, adapter, list);
                return true;
            }
            return false;
        });
        // A null result is ignored, which leaves the list and the empty view as they were
        // inflated. An empty list shows the empty view in place of the list.
        UiExecutor.run(() -> repository.getComments(videoId), comments -> {
            if (comments == null) {
                return;
            }
            adapter.submit(comments);
            bindEmpty(list, empty, comments.isEmpty());
        });
        return view;
    }

    /**
     * Exactly one of the list and the empty-state text is visible.
     */
    private void bindEmpty(RecyclerView list, TextView empty, boolean isEmpty) {
        list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The screen behind the sheet is only lightly dimmed. ADJUST_RESIZE shrinks the window
            // when the keyboard opens, so the input is not covered.
            window.setDimAmount(0.18f);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // If the dialog or the Material sheet container is not found, only the window settings
        // above are applied.
        FrameLayout sheet = dialog == null ? null : dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet == null) {
            return;
        }
        sheet.setBackgroundColor(Color.TRANSPARENT);
        sheet.setBackgroundResource(android.R.color.transparent);
        // Open the sheet fully expanded at half the screen height.
        int halfHeight = getResources().getDisplayMetrics().heightPixels / 2;
        ViewGroup.LayoutParams params = sheet.getLayoutParams();
        params.height = halfHeight;
        sheet.setLayoutParams(params);
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
        behavior.setPeekHeight(halfHeight);
        // Skipping the collapsed state means dragging the sheet down hides it instead of stopping
        // at the peek height.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void sendComment(String videoId, EditText input, CommentAdapter adapter, RecyclerView list) {
        // getText is null-checked before trimming, and whitespace-only text counts as empty.
        String content = input.getText() == null ? "" : input.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(requireContext(), "请输入评论内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabling the input stops edits and keyboard sends while the request runs; it is enabled
        // again once the result arrives.
        input.setEnabled(false);
        UiExecutor.run(() -> repository.addComment(videoId, content), comment -> {
            // The sheet may have been closed while the request ran; its views are gone then.
            if (getView() == null) {
                return;
            }
            input.setEnabled(true);
            // A null comment means the post failed; the typed text stays in the field so the user
            // can try again.
            if (comment == null) {
                Toast.makeText(requireContext(), "评论失败，请稍后再试", Toast.LENGTH_SHORT).show();
                return;
            }
            adapter.addFirst(comment);
            // The empty view is looked up again from the live view because it is not passed into
            // this method.
            bindEmpty(list, requireView().findViewById(R.id.comment_empty), false);
            list.scrollToPosition(0);
            input.setText("");
            hideKeyboard(input);
        });
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
