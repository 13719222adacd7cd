/*
 * Walkthrough page that insists on location access. Any touch on the page checks the fine and
 * coarse location permissions, and does nothing if either is granted. Otherwise it either shows a
 * rationale dialog that sends the user to the app's system settings or requests both permissions.
 * The app finishes if both are denied, or if the user returns from settings without granting
 * either. openedDialog links the settings trip to the check in onResume.
 */
package app.quarebex.ui.walkthrough;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.quarebex.R;

import com.bumptech.glide.Glide;

public class WalkFourthFragment extends Fragment {

    /**
     * Passed to requestPermissions; onRequestPermissionsResult here does not compare it.
     */
    final static int REQUEST_CODE = 1000;
    /**
     * Set only when the settings screen is opened and never reset, so every later resume repeats
     * the permission check.
     */
    private boolean openedDialog = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walk_fourth, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView walkImage = view.findViewById(R.id.walkImage);

        Glide.with(requireContext()).load(requireActivity().getDrawable(R.drawable.ic_walk_fourth)).into(walkImage);

        view.setOnTouchListener((v, event) -> {
            // Either permission alone is enough; the prompts run only while both are missing.
            if (requireActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    requireActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Android reports a rationale after an earlier denial; the dialog cannot be
                // dismissed, and its cancel button closes the app.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                        || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    requireActivity().runOnUiThread(() -> new AlertDialog.Builder(requireContext())
                            .setTitle(R.string.dialog_location_title)
                            .setMessage(R.string.dialog_location_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_open_settings, (d, i) -> {
                                openedDialog = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A "package:" URI with this app's package name opens its details
                                // page in system settings.
                                intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                                startActivity(intent);
                            })
                            .setNegativeButton(R.string.dialog_cancel, (d, i) -> requireActivity().finish())
                            .create()
                            .show());
                } else {
                    // Both permissions are requested together so the user may grant either
                    // precision.
                    requestPermissions(
                            new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                            REQUEST_CODE);
                }
            }
            // performClick keeps click handling consistent for accessibility, and returning false
            // leaves the touch unconsumed.
            v.performClick();
            return false;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the settings screen: if neither location permission was granted there, the app
        // closes.
        if (openedDialog) {
            if (requireActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    requireActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(requireContext(), R.string.shutting_down, Toast.LENGTH_SHORT).show();

                requireActivity().finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Fine and coarse were asked for in that order; either one counts, so the app exits only
        // when both are denied.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_DENIED
                && grantResults[1] == PackageManager.PERMISSION_DENIED) {

            Toast.makeText(requireContext(), R.string.shutting_down, Toast.LENGTH_SHORT).show();

            requireActivity().finish();
        }
    }
}
