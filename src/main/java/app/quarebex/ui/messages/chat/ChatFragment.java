/*
 * Shows one conversation, the activity-scoped MessagesViewModel's selected chat, in a RecyclerView
 * after marking it read, clearing its stored unread entry and refreshing the messages badge.
 * Sending calls the view model, then appends a local copy of the message to the chat and notifies
 * the adapter. Incoming messages arrive through a LiveData observer that notifies the adapter and
 * then resets the value to null so it is not handled twice. A global layout listener keeps the
 * list at its end until onDestroyView removes it, and onDestroy clears the selection unless the
 * activity is only changing configuration.
 */
package app.quarebex.ui.messages.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.DialogFactory;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.adapters.MessagesAdapter;
import app.quarebex.ui.MainActivity;
import app.quarebex.ui.messages.MessagesViewModel;

import java.util.Calendar;

public class ChatFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {
    private MessagesAdapter adapter;
    private MessagesViewModel viewModel;
    private RecyclerView messagesParent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so this is the same instance, with the same selected chat, that
        // any fragment of that activity gets from this call.
        viewModel = new ViewModelProvider(requireActivity()).get(MessagesViewModel.class);
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The selected chat is dereferenced here and below with no null check, so a chat must
        // already be selected before this screen is opened.
        viewModel.markRead();
        new PreferencesEditor(requireActivity().getApplicationContext()).clearChatByID(viewModel.getSelectedChat().getId());
        ((MainActivity)requireActivity()).badgeChange(R.id.messages);

        ImageButton backButton = view.findViewById(R.id.backButton);
        TextView meeterName = view.findViewById(R.id.chatMeeterName);
        messagesParent = view.findViewById(R.id.messagesParent);
        EditText newMessage = view.findViewById(R.id.newMessageText);
        final ImageButton sendButton = view.findViewById(R.id.sendButton);
        ImageView reportButton = view.findViewById(R.id.reportButton);

        // The insert notifications below use the last index of getParsedMessages(), so they match
        // the adapter only while it shows that same list with new messages at its end.
        adapter = new MessagesAdapter(viewModel.getSelectedChat().getParsedMessages(), requireContext());
        messagesParent.setAdapter(adapter);

        meeterName.setText(viewModel.getSelectedChat().getOtherMeeter().getName());

        // The 100 ms delay lets the list get its first layout before it scrolls toward the last
        // message.
        messagesParent.postDelayed(() ->
                messagesParent.smoothScrollToPosition(adapter.getItemCount()), 100);
        // From here on, each layout pass, such as a window resize, calls onGlobalLayout and
        // scrolls to the end again.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Disabled until there is text; the watcher below keeps it so.
        sendButton.setEnabled(false);
        newMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables sending, so a single space counts as a message.
                if (s.length() != 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        sendButton.setOnClickListener(v -> {
            // With no selected chat nothing is sent and only the error dialog is shown.
            if (viewModel.getSelectedChat() == null) {
                DialogFactory.getErrorDialogByResource(requireContext(), R.string.failed_to_send_message).show();
            } else {
                viewModel.sendMessage(viewModel.getSelectedChat().getId(), newMessage.getText().toString());
                Calendar calendar = Calendar.getInstance();
                // The local copy holds the sender (meeter one when the user is meeter one,
                // otherwise meeter two), the text and the current time in epoch milliseconds as a
                // string; the text is read before it is cleared below.
                String[] messageInfo = {viewModel.getSelectedChat().isUserMeeterOne()
                        ? viewModel.getSelectedChat().getMeeterOne() : viewModel.getSelectedChat().getMeeterTwo(),
                        newMessage.getText().toString(),
                        Long.toString(calendar.getTime().getTime())
                };
                viewModel.getSelectedChat().addMessage(messageInfo);
                // The added message is the last one, so with five messages after the add the
                // inserted position is 4.
                adapter.notifyItemInserted(viewModel.getSelectedChat().getParsedMessages().size() - 1);
                messagesParent.smoothScrollToPosition(adapter.getItemCount());
                // Clearing the field fires onTextChanged with length 0, which disables the send
                // button again.
                newMessage.setText("");
            }
        });

        backButton.setOnClickListener(v -> requireActivity().onBackPressed());

        viewModel.getNewMessage().observe(getViewLifecycleOwner(), message -> {
            if (message != null) {
                adapter.notifyItemInserted(viewModel.getSelectedChat().getParsedMessages().size() - 1);
                messagesParent.smoothScrollToPosition(adapter.getItemCount());
                // Read here, so it leaves the unread set that MessagingService added it to.
                viewModel.markRead();
                new PreferencesEditor(requireActivity().getApplicationContext()).clearChatByID(viewModel.getSelectedChat().getId());
                // LiveData hands its latest value to each new observer, so without this reset a
                // recreated view would insert the same message again.
                viewModel.getNewMessage().setValue(null);
            }
        });

        viewModel.getSendMessageError().observe(getViewLifecycleOwner(), hasError -> {
            if (hasError) {
                DialogFactory.getErrorDialogByResource(requireContext(), R.string.failed_to_send_message).show();
                // Resetting to false stops the dialog from reappearing when a new view starts
                // observing.
                viewModel.getSendMessageError().setValue(false);
            }
        });

        reportButton.setOnClickListener(v -> {
            if (viewModel.getSelectedChat() != null) {
                ((MainActivity) requireActivity()).reportAction(viewModel.getSelectedChat().getOtherMeeter().getUid());
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The layout listener goes with the view, so a left chat no longer scrolls its old list.
        // It joined the window's observer once the view was shown, so it is removed there.
        requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The selection lives in the activity-scoped ViewModel, so it is reset here rather than
        // left for the next chat screen; a turn keeps it for the chat screen made again.
        if (!requireActivity().isChangingConfigurations())
            viewModel.setSelectedChat(-1);
        super.onDestroy();
    }

    /*
        Scrolls to the last message whenever the layout changes
     */
    @Override
    public void onGlobalLayout() {
        // Called on every layout pass while registered, so the list stays at its last message as
        // the view changes size.
        messagesParent.smoothScrollToPosition(adapter.getItemCount());
    }
}
