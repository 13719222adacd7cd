/*
 * Home screen showing recent invitations, a quick-invite list of random users, and six reason
 * icons that open invitation creation. Its data lives in an activity-scoped HomeViewModel that
 * outlives this fragment's view. onViewCreated hands the view model image sizes and message
 * strings, builds both adapters over its lists, and registers three LiveData observers before
 * starting both loads. The refresh button stays disabled while a load runs and is re-enabled by
 * the loading-status observer. Selections navigate away, passing a position through the view model
 * or a Meeter or reason through a Bundle.
 */
package app.quarebex.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.DialogFactory;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.adapters.QuickInviteAdapter;
import app.quarebex.obj.adapters.RecentInvitationAdapter;
import app.quarebex.obj.enums.Gender;
import app.quarebex.obj.enums.InvitationReason;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.obj.interfaces.OnItemSelected;
import app.quarebex.ui.MainActivity;

import com.bumptech.glide.Glide;

public class HomeFragment extends Fragment implements OnItemSelected, QuickInviteAdapter.OnQuickSelected {
    PreferencesEditor editor;
    private HomeViewModel homeViewModel;
    private RecentInvitationAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        editor = new PreferencesEditor(requireContext());
        // Scoped to the activity, so the invitation lists and the selected position are shared
        // with other fragments of that activity instead of being rebuilt on each visit.
        homeViewModel = new ViewModelProvider(requireActivity()).get(HomeViewModel.class);
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) requireActivity()).badgeChange(R.id.home);
        int thumbSize = getResources().getInteger(R.integer.firebase_image_size);
        int maxDownloadSize = getResources().getInteger(R.integer.firebase_max_download_size);
        homeViewModel.setImageDimens(thumbSize,maxDownloadSize);
        homeViewModel.setStrings(getString(R.string.body_accepted),
                getString(R.string.body_rejected), getString(R.string.body_accepted_new_chat), getString(R.string.body_end_meeting));
        LinearLayout refresh = view.findViewById(R.id.refreshLayout);
        // Stays disabled until a load finishes, so a click cannot start a second load on top of a
        // running one. It is enabled at once when the view model already holds fetched data.
        refresh.setEnabled(false);
        RecyclerView randomUsers = view.findViewById(R.id.quickInviteRecycler);
        RecyclerView recentInvites = view.findViewById(R.id.recentInvitesRecycler);
        ImageView[] reasons = new ImageView[]{
                view.findViewById(R.id.anythingReason),
                view.findViewById(R.id.coffeeReason),
                view.findViewById(R.id.shopReason),
                view.findViewById(R.id.drinkReason),
                view.findViewById(R.id.mealReason),
                view.findViewById(R.id.sportReason)
        };
        initImages(reasons);
        homeViewModel.isTimeSort(true);
        // The adapter gets the view model's own list, so rows added there appear after the notify
        // calls below without rebuilding the adapter.
        adapter = new RecentInvitationAdapter(homeViewModel.getInvitations(), requireContext(), this);
        // Placeholder entry shown while invitations load
        if (homeViewModel.getInvitations().size() == 0)
            homeViewModel.getInvitations().add(null);
        if (homeViewModel.isFetched()) {
            adapter.setLoadingStatus(LoadingStatus.COMPLETED);
            refresh.setEnabled(true);
        }
        recentInvites.setAdapter(adapter);
        // This local hides the adapter field, which is why the listeners use this.adapter for
        // recent invitations and plain adapter for quick invites.
        QuickInviteAdapter adapter = new QuickInviteAdapter(requireContext(), homeViewModel.getRandomMeters(), this);
        randomUsers.setAdapter(adapter);
        refresh.setOnClickListener(v -> {
            refresh.setEnabled(false);
            // Passes true, unlike the first loads at the end of this method, which pass false.
            homeViewModel.loadInvitations(true);
            homeViewModel.getRandom(true);
            this.adapter.notifyDataSetChanged();
        });

        // The status is reset to null after handling, and null is ignored. This stops a handled
        // status from being replayed when LiveData redelivers its last value to a later view's
        // observer.
        homeViewModel.getLoadingInvitationsStatus().observe(getViewLifecycleOwner(), loadingStatus -> {
            if (loadingStatus != null) {
                this.adapter.setLoadingStatus(loadingStatus);
                if (loadingStatus == LoadingStatus.FAILED) {
                    refresh.setEnabled(true);
                }
                if (loadingStatus == LoadingStatus.COMPLETED) {
                    this.adapter.notifyDataSetChanged();
                    refresh.setEnabled(true);
                } else if (!homeViewModel.isAddingById()) {
                    for (int i = 0; i < homeViewModel.getInvitations().size(); i++) {
                        if (homeViewModel.getInvitations().get(i) == null) {
                            this.adapter.notifyItemChanged(i);
                            break;
                        }
                    }
                } else {
                    ((MainActivity) requireActivity()).badgeChange(R.id.invitations);
                    this.adapter.notifyDataSetChanged();
                }
                homeViewModel.getLoadingInvitationsStatus().setValue(null);
            }
        });

        homeViewModel.getRefreshOnResume().observe(getViewLifecycleOwner(), toRefresh -> {
            // A new chat shows a dialog and sends its id under CHATID in a local broadcast before
            // the info is cleared. Setting false afterwards keeps the same refresh from running
            // twice.
            if (toRefresh) {
                if (homeViewModel.isNewChat()) {
                    DialogFactory.getDialogByResource(requireContext(), R.string.new_chat,
                            R.string.new_chat_message).show();
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
                    Intent intent = new Intent();
                    intent.setAction(getString(R.string.new_chat_broadcast));
                    intent.putExtra("CHATID", homeViewModel.getNewChatId());
                    lbm.sendBroadcast(intent);
                    homeViewModel.clearNewChatInfo();
                }
                this.adapter.notifyDataSetChanged();
                homeViewModel.getRefreshOnResume().setValue(false);
            }
        });
        // Each status change replaces the meters list in the quick-invite adapter before redrawing
        // it.
        homeViewModel.getQuickInviteStatus().observe(getViewLifecycleOwner(), status -> {
            adapter.setStatus(status);
            adapter.setMeters(homeViewModel.getRandomMeters());
            adapter.notifyDataSetChanged();
        });
        // Both loads start only after every observer above is registered.
        homeViewModel.loadInvitations(false);
        homeViewModel.getRandom(false);
    }

    /**
     * Each icon's id picks its InvitationReason, and an id outside the six cases throws, so every
     * view in the array must be one of them. The reason is captured per iteration for that icon's
     * click listener.
     */
    private void initImages(ImageView[] imageViews) {
        for (ImageView im : imageViews) {
            InvitationReason invitationReason;
            switch (im.getId()) {
                case R.id.coffeeReason:
                    invitationReason = InvitationReason.COFFEE;
                    break;
                case R.id.drinkReason:
                    invitationReason = InvitationReason.DRINK;
                    break;
                case R.id.mealReason:
                    invitationReason = InvitationReason.MEAL;
                    break;
                case R.id.shopReason:
                    invitationReason = InvitationReason.SHOP;
                    break;
                case R.id.sportReason:
                    invitationReason = InvitationReason.SPORT;
                    break;
                case R.id.anythingReason:
                    invitationReason = InvitationReason.ANYTHING;
                    break;
                default:
                    throw new IllegalStateException("RESOURCE UNKNOWN");
            }
            Glide.with(requireContext()).load(invitationReason.getResourceId()).into(im);
            im.setOnClickListener(v -> selectReason(invitationReason));
        }
    }

    private void selectReason(InvitationReason invitationReason) {
        // Creating an invitation needs a gender preference and both age bounds stored, the values
        // the filter screen saves. Otherwise a dialog offers to open that screen.
        if (editor.getGenderPreference() != Gender.NOT_SET && !editor.getAgeFromPreference().equals("") &&
                !editor.getAgeToPreference().equals("")) {
            Bundle nav = new Bundle();
            // The reason travels as its toString under Offer. The top bar is hidden before
            // navigating, and onResume shows it again when this fragment returns.
            nav.putString("Offer", invitationReason.toString());
            ((MainActivity) requireActivity()).setTopBarVisibility(false);
            Navigation.findNavController(requireView()).navigate(R.id.action_home_to_createInvitationFragment, nav);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.profile_prefs_not_set);
            builder.setNeutralButton(R.string.close, (dialog, which) -> dialog.dismiss());
            builder.setPositiveButton(R.string.profile_prefs_goto_settings, (dialog, which) -> {
                dialog.dismiss();
                Navigation.findNavController(requireView()).navigate(R.id.action_global_filter);
            });
            builder.create().show();
        }

    }

    @Override
    public void onItemSelected(int position) {
        // The position is passed through the shared view model instead of the navigation
        // arguments.
        homeViewModel.setSelectedPosition(position);
        Navigation.findNavController(requireView()).navigate(R.id.action_home_to_invitationFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Announces the app as alive through a system-wide broadcast, not the local manager used
        // for new chats.
        Intent i = new Intent();
        i.setAction(getString(R.string.app_state_broadcast));
        i.putExtra(getString(R.string.app_state_key), getString(R.string.app_state_alive));
        requireActivity().sendBroadcast(i);
        ((MainActivity) requireActivity()).setTopBarVisibility(true);
    }

    @Override
    public void onQuickSelected(Meeter meeter) {
        Bundle bundle = new Bundle();
        // The Meeter is passed as a Serializable under the Meeter key.
        bundle.putSerializable("Meeter", meeter);
        Navigation.findNavController(requireView()).navigate(R.id.action_home_to_remoteProfileFragment, bundle);
    }
}
