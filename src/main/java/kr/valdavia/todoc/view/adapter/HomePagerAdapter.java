/*
 * Supplies the four home tabs to a pager: one fragment of each tab type is built in the
 * constructor and held in a field, and getItem hands back that same instance for its position, so
 * the pager never gets a fresh fragment for a tab.
 */
package kr.valdavia.todoc.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import kr.valdavia.todoc.view.ui.HomeChatFragment;
import kr.valdavia.todoc.view.ui.HomeFeedFragment;
import kr.valdavia.todoc.view.ui.HomeMyPageFragment;
import kr.valdavia.todoc.view.ui.HomeSearchFragment;

public class HomePagerAdapter extends FragmentStatePagerAdapter {
    private HomeFeedFragment homeFeedFragment;
    private HomeSearchFragment homeSearchFragment;
    private HomeChatFragment homeChatFragment;
    private HomeMyPageFragment homeMyPageFragment;

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
        homeFeedFragment = new HomeFeedFragment();
        homeSearchFragment = new HomeSearchFragment();
        homeChatFragment = new HomeChatFragment();
        homeMyPageFragment = new HomeMyPageFragment();
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 3 fall through the switch and return null.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = homeFeedFragment;
                break;
            case 1:
                fragment = homeSearchFragment;
                break;
            case 2:
                fragment = homeChatFragment;
                break;
            case 3:
                fragment = homeMyPageFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return super.getPageTitle(position);
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }


    @Override
    public int getCount() {
        // Must stay equal to the number of switch cases in getItem; a larger count would make the
        // pager ask for a position that yields null.
        return 4;
    }
}
