/*
 * Hosts the walkthrough as a ViewPager2 with tab dots driven by WalkthroughPageAdapter. On
 * position 4 the skip text and dots are hidden. Skip jumps to position 3 while neither location
 * permission is granted. Once either is granted, skip saves the walkthrough-done flag and goes to
 * login as the final page's button does.
 */
package app.quarebex.ui.walkthrough;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.viewpager2.widget.ViewPager2;

import app.quarebex.R;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.adapters.WalkthroughPageAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class WalkthroughFragment extends Fragment {

    private TextView skipText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walkthrough, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager2 pager = view.findViewById(R.id.walkthroughPager);
        // A limit of five keeps up to five pages on each side of the current one alive, so pages
        // are not rebuilt while swiping.
        pager.setOffscreenPageLimit(5);

        TabLayout tabDots = view.findViewById(R.id.tabDots);
        skipText = view.findViewById(R.id.skipText);

        // The empty configurator leaves each tab without text or icon, so the tabs show only as
        // dots.
        TabLayoutMediator mediator = new TabLayoutMediator(tabDots, pager, (tab, position) -> {

        });

        pager.setAdapter(new WalkthroughPageAdapter(getChildFragmentManager(), getLifecycle()));
        // attach() must follow setAdapter, because TabLayoutMediator throws when the pager has no
        // adapter at attach time.
        mediator.attach();

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (position == 4) {
                    skipText.setVisibility(View.GONE);
                    tabDots.setVisibility(View.GONE);
                } else {
                    skipText.setVisibility(View.VISIBLE);
                    tabDots.setVisibility(View.VISIBLE);
                }
                super.onPageSelected(position);
            }
        });

        skipText.setOnClickListener(v -> {
            if (requireActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    requireActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Position 3 is the location page, so the walkthrough cannot be skipped while
                // neither location permission is granted.
                pager.setCurrentItem(3, true);
            } else {
                PreferencesEditor editor = new PreferencesEditor(requireContext());
                editor.setWalkthroughDone(true);

                Navigation.findNavController(view).navigate(R.id.action_walktroughFragment_to_loginFragment);
            }
        });

        // Runs after attach() so the tabs exist. Child 0 of the TabLayout is the strip holding the
        // tab views, and each gets a 10-pixel right margin to space the dots.
        for (int i = 0; i < tabDots.getTabCount(); i++) {
            View tabView = ((ViewGroup)tabDots.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
            p.setMargins(0, 0, 10, 0);
            tabView.requestLayout();
        }
    }
}
