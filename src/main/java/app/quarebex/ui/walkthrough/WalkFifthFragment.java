/*
 * Last walkthrough page: its button saves the walkthrough-done flag, so later launches skip the
 * walkthrough and go to login, then navigates to the login screen.
 */
package app.quarebex.ui.walkthrough;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import app.quarebex.R;
import app.quarebex.obj.PreferencesEditor;

public class WalkFifthFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walk_fifth, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button button = view.findViewById(R.id.getStartedButton);

        // The flag is saved before navigating, so a launch after the login screen appears already
        // counts the walkthrough as finished.
        button.setOnClickListener(v -> {
            PreferencesEditor editor = new PreferencesEditor(requireContext());
            editor.setWalkthroughDone(true);

            Navigation.findNavController(view).navigate(R.id.action_walktroughFragment_to_loginFragment);
        });
    }
}
