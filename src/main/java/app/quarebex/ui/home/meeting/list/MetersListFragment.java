/*
 * Shows the second step of creating an invitation: a scrolling list of people found by the
 * activity-scoped MetersListViewModel, with a status row at the end of the list, a load-more
 * button and a back button. On creation it either clears the shared list and starts a new search
 * from the stored age and gender preferences, or, when the "Clear" argument is false, reuses what
 * the ViewModel already holds. Three LiveData streams drive the screen: the request status redraws
 * the last row, the finished flag refreshes the whole list, and a function error shows a dialog
 * that leaves the screen. Choosing a person passes them on to the invitation profile screen.
 */
package app.quarebex.ui.home.meeting.list;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.adapters.MetersAdapter;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.obj.interfaces.OnMeeterChosen;

public class MetersListFragment extends Fragment implements OnMeeterChosen {

    private MetersAdapter adapter;
    private MetersListViewModel metersListViewModel;
    private PreferencesEditor editor;
    private Bundle args;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoping to the activity keeps the loaded list, page counter and finished flag alive
        // across navigation, which is what lets the non-clearing branch below reuse them.
        metersListViewModel = new ViewModelProvider(requireActivity()).get(MetersListViewModel.class);

        return inflater.inflate(R.layout.fragment_meeters_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int imageDimensions = getResources().getInteger(R.integer.firebase_image_size);
        int maxDownloadSize = getResources().getInteger(R.integer.firebase_max_download_size);
        // Must run before any search, since the ViewModel uses these values to name and size each
        // profile picture download.
        metersListViewModel.setImageDimens(imageDimensions, maxDownloadSize);

        RecyclerView metersRecyclerView = view.findViewById(R.id.meetersParent);
        LinearLayoutManager llm = new LinearLayoutManager(requireContext());

        TextView header = view.findViewById(R.id.header);
        TextView backButton = view.findViewById(R.id.backButton);
        Button reloadButton = view.findViewById(R.id.loadMoreButton);
        reloadButton.setOnClickListener(v -> loadMore());
        header.setText(getString(R.string.create_invitations_step, 2));
        backButton.setOnClickListener(v -> requireActivity().onBackPressed());

        metersRecyclerView.setLayoutManager(llm);
        adapter = new MetersAdapter(
                metersListViewModel.getLoadedMeters(),
                requireActivity(),
                this
        );

        args = getArguments();
        editor = new PreferencesEditor(requireContext());

        // getBoolean returns false when "Clear" is absent, which is the case after onMeeterChosen
        // removes it.
        if (args.getBoolean("Clear")) {
            metersListViewModel.clear();
            metersListViewModel.findMeters(
                    editor.getAgeFromPreference(),
                    editor.getAgeToPreference(),
                    editor.getGenderPreference()
            );
        } else {
            // The list is already filled here, so the last-row status is rebuilt from the finished
            // flag, because the earlier status value was reset to null once shown.
            if (metersListViewModel.isFinished()) {
                adapter.setLoadingStatus(LoadingStatus.NOTHING_TO_SHOW);
                reloadButton.setVisibility(View.GONE);
            } else
                adapter.setLoadingStatus(LoadingStatus.COMPLETED);
        }
        // Keeps at least one entry so the status row can be drawn; the null placeholder is moved
        // back to the end by the ViewModel's sort after each page.
        if (metersListViewModel.getLoadedMeters().size() == 0)
            metersListViewModel.getLoadedMeters().add(null);
        metersRecyclerView.setAdapter(adapter);

        metersListViewModel.getRequestStatus().observe(getViewLifecycleOwner(), loadingStatus -> {
            if (loadingStatus != null) {
                if (loadingStatus == LoadingStatus.NOTHING_TO_SHOW)
                    reloadButton.setVisibility(View.GONE);
                adapter.setLoadingStatus(
                        loadingStatus
                );
                // The status is drawn by the last row, so only that row is redrawn.
                adapter.notifyItemChanged(adapter.getItemCount() - 1);
                // Resetting to null consumes the value, so an observer attached later, such as
                // after the view is rebuilt, does not replay an old status.
                metersListViewModel.getRequestStatus().setValue(null);
            }
        });

        // Fires after each completed page has been sorted; the value is never set back to false,
        // so a rebuilt view refreshes as soon as it starts observing.
        metersListViewModel.getMetersFinished().observe(getViewLifecycleOwner(), b -> {
            if (b) {
                adapter.notifyDataSetChanged();
            }
        });

        metersListViewModel.getFunctionError().observe(getViewLifecycleOwner(), b -> {
            if (b) {
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.error)
                        .setMessage(R.string.failed_to_contact_server)
                        .setNeutralButton(R.string.close, (dialog, which) -> {
                            requireActivity().onBackPressed();
                            dialog.dismiss();
                        }).create().show();
                // Cleared so the dialog is not shown again when the view is rebuilt.
                metersListViewModel.getFunctionError().setValue(false);
            }
        });
    }

    @Override
    public void onMeeterChosen(Meeter m) {
        // The Bundle from getArguments is reused, and dropping "Clear" means that if this view is
        // created again from these arguments the loaded list is kept rather than searched again.
        args.putSerializable("Meeter", m);
        args.remove("Clear");
        Navigation.findNavController(requireView()).navigate(R.id.action_list_to_invitationProfile, args);
    }

    public void loadMore() {
        metersListViewModel.getMore(
                editor.getAgeFromPreference(),
                editor.getAgeToPreference(),
                editor.getGenderPreference()
        );
        // The last row shows the searching state at once, before the ViewModel's request
        // completes.
        adapter.setLoadingStatus(LoadingStatus.SEARCHING);
        adapter.notifyItemChanged(adapter.getItemCount() - 1);
    }
}
