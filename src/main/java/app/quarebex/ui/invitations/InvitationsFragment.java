/*
 * Lists the invitations held in the activity-scoped HomeViewModel and opens the detail screen for
 * the one tapped. When its view is created, it calls clearInvitations on a PreferencesEditor,
 * updates the activity's invitations badge, builds an InvitationsAdapter over the view model's
 * list and lets the tabs set the adapter's sort order. Loading-status and refresh LiveData from
 * the view model decide how much of the list is redrawn. Each handled value is reset so it acts
 * once. Refresh presses reload through the view model and put the adapter into its loading state
 * at once.
 */
package app.quarebex.ui.invitations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.adapters.InvitationsAdapter;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.obj.interfaces.OnItemSelected;
import app.quarebex.obj.interfaces.OnRefreshPressed;
import app.quarebex.ui.MainActivity;
import app.quarebex.ui.home.HomeViewModel;

import com.google.android.material.tabs.TabLayout;

public class InvitationsFragment extends Fragment implements OnItemSelected, OnRefreshPressed {
    private HomeViewModel viewModel;
    /**
     * Built in onViewCreated; the tab listener, the observers and onRefreshPressed all need that
     * to have run first.
     */
    private InvitationsAdapter adapter;
    private PreferencesEditor editor;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(HomeViewModel.class);
        return inflater.inflate(R.layout.fragment_invitations, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) requireActivity()).setTopBarVisibility(true);
        editor = new PreferencesEditor(requireContext());
        editor.clearInvitations();
        ((MainActivity) requireActivity()).badgeChange(R.id.invitations);
        final RecyclerView recycler = view.findViewById(R.id.quickInviteRecycler);
        final TabLayout sort = view.findViewById(R.id.sortTab);
        // This fragment is passed as both the item-selection callback and the refresh callback.
        adapter = new InvitationsAdapter(viewModel.getInvitations(), requireContext(), this, this);
        sort.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Sort order codes understood by the adapter, one per tab
                if (tab.getPosition() == 0) {
                    adapter.setSortOrder(InvitationsAdapter.SORT_ALL);
                } else if (tab.getPosition() == 1) {
                    adapter.setSortOrder(InvitationsAdapter.SORT_ACCEPTED);
                } else {
                    adapter.setSortOrder(InvitationsAdapter.SORT_SENT);
                }
                // A sort change can move every row, so the whole list is redrawn.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        viewModel.isTimeSort(false);
        // When invitations were already fetched, the adapter is marked completed at once instead
        // of showing loading.
        if (viewModel.isFetched()) {
            adapter.setLoadingStatus(LoadingStatus.COMPLETED);
        }
        recycler.setAdapter(adapter);
        viewModel.getLoadingInvitationsStatus().observe(getViewLifecycleOwner(), status -> {
            if (status != null) {
                adapter.setLoadingStatus(status);
                // COMPLETED redraws the whole list. Other statuses redraw only the first null
                // entry, for example entries [A, null, B] refresh position 1 and stop there.
                if (status == LoadingStatus.COMPLETED) {
                    adapter.notifyDataSetChanged();
                } else {
                    if (!viewModel.isAddingById()) {
                        for (int i = 0; i < viewModel.getInvitations().size(); i++) {
                            if (viewModel.getInvitations().get(i) == null) {
                                adapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    } else {
                        // While invitations are being added by id, the preferences and badge are
                        // cleared again and the whole list is redrawn.
                        editor.clearInvitations();
                        ((MainActivity) requireActivity()).badgeChange(R.id.invitations);
                        adapter.notifyDataSetChanged();
                    }
                }
                // Reset to null so a re-created view does not replay the last status.
                viewModel.getLoadingInvitationsStatus().setValue(null);
            }
        });
        viewModel.getRefreshOnResume().observe(getViewLifecycleOwner(), refresh -> {
            // Set back to false after use, so each refresh request redraws the list once.
            if (refresh) {
                adapter.notifyDataSetChanged();
                viewModel.getRefreshOnResume().setValue(false);
            }
        });
    }

    @Override
    public void onItemSelected(int id) {
        // The position is stored in the shared view model before navigating, since the detail
        // screen reads its invitation from there and not from arguments.
        viewModel.setSelectedPosition(id);
        final NavController navController = Navigation.findNavController(requireView());
        navController.navigate(R.id.action_invitations_to_invitationFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) requireActivity()).setTopBarVisibility(true);
    }

    @Override
    public void onRefreshPressed() {
        // Passes true to loadInvitations and shows the loading state right away, without waiting
        // for the status LiveData.
        viewModel.loadInvitations(true);
        adapter.setLoadingStatus(LoadingStatus.LOADING);
        adapter.notifyDataSetChanged();
    }
}
