/*
 * Feeds a ViewPager2 with the five walkthrough pages, creating a fresh fragment for each position
 * when the pager asks for it, while FragmentStateAdapter saves and restores their state through
 * the given manager and lifecycle.
 */
package app.quarebex.obj.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.quarebex.ui.walkthrough.WalkFifthFragment;
import app.quarebex.ui.walkthrough.WalkFirstFragment;
import app.quarebex.ui.walkthrough.WalkFourthFragment;
import app.quarebex.ui.walkthrough.WalkSecondFragment;
import app.quarebex.ui.walkthrough.WalkThirdFragment;

/**
 * The five walkthrough pages in order; page 4 (index 3) asks for location.
 */
public class WalkthroughPageAdapter extends FragmentStateAdapter
{
    public WalkthroughPageAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle)
    {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position)
    {
        switch (position)
        {
            case 0: return new WalkFirstFragment();
            case 1: return new WalkSecondFragment();
            case 2: return new WalkThirdFragment();
            case 3: return new WalkFourthFragment();
            // Position 4, and any other value outside 0 to 3, yields the fifth page; getItemCount
            // keeps the pager within 0 to 4.
            default: return new WalkFifthFragment();
        }
    }

    @Override
    public int getItemCount()
    {
        // Must match the number of distinct pages in createFragment; a larger count would only
        // repeat the fifth page.
        return 5;
    }
}
