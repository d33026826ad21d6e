/*
 * Shows the message list. onCreateView sets up the RecyclerView, the adapter and the contacts
 * button, then asks the repository for messages through UiExecutor. The callback hands the result
 * to showMessages, which fills the adapter and switches between the list and an empty layout. The
 * adapter and both views are fields assigned in onCreateView, so the load has to start after they
 * exist.
 */
package com.example.caiyi.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseFragment;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.MessageRepository;
import com.example.caiyi.utils.InsetsUtils;

import java.util.List;

public class MessageFragment extends BaseFragment {
    private final MessageRepository repository = new MessageRepository();
    private MessageAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message, container, false);
        InsetsUtils.applyTopInset(v.findViewById(R.id.message_top_bar));
        emptyLayout = v.findViewById(R.id.empty_layout);
        recyclerView = v.findViewById(R.id.message_recycler);
        adapter = new MessageAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        v.findViewById(R.id.btn_contacts).setOnClickListener(view ->
                startActivity(new Intent(requireContext(), ContactsActivity.class)));
        // Started last, because the callback uses adapter, recyclerView and emptyLayout, and all
        // three must already be assigned.
        requestMessages();
        return v;
    }

    private void requestMessages() {
        UiExecutor.run(repository::getMessages, messages -> {
            // The result can arrive after the fragment has been detached, so it is dropped rather
            // than bound into views of a fragment with no host.
            if (!isAdded()) {
                return;
            }
            showMessages(messages);
        });
    }

    private void showMessages(List<MessageItem> messages) {
        adapter.submitList(messages);
        // A null list counts as empty as well, so the empty layout shows instead of a blank list.
        boolean empty = messages == null || messages.isEmpty();
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
