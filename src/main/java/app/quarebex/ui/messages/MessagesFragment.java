package app.quarebex.ui.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.adapters.ChatAdapter;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.obj.interfaces.OnItemSelected;
import app.quarebex.ui.MainActivity;

/**
 * MessagesFragment fragment, Shows chat rooms. With OnItemSelected interface sets current
 * selected chat to data model MessagesViewModel class.
 * --Does:    gets data from and passes it information to ChatAdapter.
 * --Extends: Fragment.
 * --Uses:    MessagesViewModel getChats(), Chat class and the navigation graph
 */
public class MessagesFragment extends Fragment implements OnItemSelected {
    /**
     * Scoped to the activity (see onCreateView), so the chat list, the selection and the fetch
     * flags survive this fragment's view being recreated.
     */
    private MessagesViewModel viewModel;

    /**
     * Called when fragment is being created.
     * --Does: sets viewModel and returns inflate. Initialization.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //view model is shared with the activity
        viewModel = new ViewModelProvider(requireActivity()).get(MessagesViewModel.class);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    /**
     * Called when fragment's layout is ready.
     * --Does: Configure layout, assigns adapter and adds listeners.
     * --Uses: MessagesViewModel, specifically it operates on loading status and refresh last
     *         messages boolean - LiveData objects that abstract interaction with the firestore
     *         database. ChatAdapter class - works with RecyclerView which, in turn,
     *         is contained in FragmentMessages
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Get the activity, make it to Main Activity and then set the bar visibility state
        ((MainActivity) requireActivity()).setTopBarVisibility(true);
        //Call method in main activity which redraws the badges with the number of
        // not read messages
        ((MainActivity) requireActivity()).badgeChange(R.id.messages);
        //get integer resources (imageDimen and maxDownload size)
        int imageDimen = getResources().getInteger(R.integer.firebase_image_size);
        int maxDownload = getResources().getInteger(R.integer.firebase_max_download_size);
        // Must run before fetchChats below, because the picture path and the download limit are
        // read when each chat's other user is loaded.
        viewModel.setImageDimens(imageDimen, maxDownload);
        // get RecyclerView from the layout
        RecyclerView chatsParent = view.findViewById(R.id.chatsParent);
        // set linear layout Manager for RecyclerView - one after another
        chatsParent.setLayoutManager(new LinearLayoutManager(getContext()));
        //Setup Adapter for openChats RecyclerView
        ChatAdapter adapter = new ChatAdapter(viewModel.getChats(), requireContext(), this);
        //If there is no opened chats
        if (viewModel.getChats().size() == 0)
            //add a null placeholder item
            adapter.getChats().add(null);
        // Or if all chats are already loaded
        else if (viewModel.fetchCompleted())
            //Set Nothing to show. And hide the loading circle
            adapter.setLoadingStatus(LoadingStatus.NOTHING_TO_SHOW);
        else
            //or still loading = wait for the loading circle on screen of a fragment is set
            // in ChatAdapter
            adapter.setLoadingStatus(LoadingStatus.LOADING);
        //applying new Adapter to RecyclerView chatsParent
        chatsParent.setAdapter(adapter);
        // React to chat loading status changes.
        viewModel.getChatsLoadingStatus().observe(getViewLifecycleOwner(), s -> {
            // Null is the value this observer writes back after handling a status, so it is
            // skipped here.
            if (s != null) {
                // The adapter takes the status first so that the refresh below draws the status
                // row in its new state.
                adapter.setLoadingStatus(s);
                //if loading status is nothing to show
                if (s == LoadingStatus.NOTHING_TO_SHOW) {
                    //Goes through rooms
                    for (int i = 0; i < adapter.getChats().size(); i++) {
                        //Once the loop gets to item with null value, it removes it
                        if (adapter.getChats().get(i) == null) {
                            // The list keeps a single null slot for the status row. It is taken
                            // out here and appended again below, so it stays last after new chats
                            // arrive. The adapter's list is the same one, read without the sort
                            // that getChats adds a null slot with.
                            adapter.getChats().remove(i);
                            break;
                        }
                    }
                    //add null to the end of the list
                    adapter.getChats().add(null);
                    //refresh
                    adapter.notifyDataSetChanged();
                } else
                    adapter.notifyItemChanged(0);
                // LiveData replays its latest value to every new observer. Clearing it stops a
                // recreated view from handling the same status again.
                viewModel.getChatsLoadingStatus().setValue(null);
            }
        });
        //if last messages of chats changed
        viewModel.getRefreshLastMessages().observe(getViewLifecycleOwner(), s -> {
            //if it got true value -> update UI
            if (s) {
                // refresh adapter on fragment of chats
                adapter.notifyDataSetChanged();
                // Reset for the same reason as the loading status: a recreated view would
                // otherwise refresh again on the stale true.
                viewModel.getRefreshLastMessages().setValue(false);
            }
        });
        //start fetching chats (only done once)
        viewModel.fetchChats();
    }

    /**
     * On item selected sets current chat to viewModel and navigates to chat fragment.
     * --Uses: MessagesViewModel setSelectedChat() and current's fragment view Navigation navGraph reference
     * nav graph method to navigate (action_messages_to_chatFragment)
     * @param position selected chat's position in the chats list
     */
    @Override
    public void onItemSelected(int position) {
        //set selected chat from data model MessagesViewModel
        viewModel.setSelectedChat(position);
        //get the reference to the nav graph NavController
        Navigation.findNavController(requireView()).navigate(R.id.action_messages_to_chatFragment);
    }
}
