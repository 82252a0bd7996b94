// Stand-in for the vendor framework's miui.v5.app.MiuiActionBar: tabbed pages of fragments on the
// framework ActionBar in tabs mode. Each page's fragment is created and added (hidden) when its tab
// is added, so getFragmentAt can hand it out at once; selecting a tab shows its page. The vendor's
// swipe paging is not rebuilt, and the last argument of addFragmentTab is not used.
package miui.v5.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MiuiActionBar {
    private final ActionBar mActionBar;
    private final List<Fragment> mFragments = new ArrayList<Fragment>();
    private Activity mActivity;
    private FragmentManager mFragmentManager;

    public MiuiActionBar(ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setFragmentViewPagerMode(Activity activity, FragmentManager fragmentManager) {
        mActivity = activity;
        mFragmentManager = fragmentManager;
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    public ActionBar.Tab newTab() {
        return mActionBar.newTab();
    }

    public void addFragmentTab(String tag, ActionBar.Tab tab, Class<? extends Fragment> fragmentClass,
            Bundle args, boolean hasActionMenu) {
        final Fragment fragment = Fragment.instantiate(mActivity, fragmentClass.getName(), args);
        mFragments.add(fragment);
        mFragmentManager.beginTransaction().add(android.R.id.content, fragment, tag).hide(fragment)
                .commitAllowingStateLoss();
        tab.setTabListener(new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab selected, FragmentTransaction ignored) {
                mFragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();
            }

            @Override
            public void onTabUnselected(ActionBar.Tab unselected, FragmentTransaction ignored) {
                mFragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss();
            }

            @Override
            public void onTabReselected(ActionBar.Tab reselected, FragmentTransaction ignored) {
            }
        });
        mActionBar.addTab(tab);
    }

    public Fragment getFragmentAt(int index) {
        return index < mFragments.size() ? mFragments.get(index) : null;
    }
}
