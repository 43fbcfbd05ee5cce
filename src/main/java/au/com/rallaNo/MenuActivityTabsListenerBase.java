/*
 * Binds one action bar tab to one fragment. Selecting the tab puts the fragment into
 * fragment_container. Leaving the tab removes the fragment, records a cart flag in Globals and
 * pops the whole back stack through the stored fragment manager.
 */
package au.com.rallaNo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import au.com.rallaNo.entity.Globals;

import com.actionbarsherlock.app.ActionBar;

import java.util.List;

public class MenuActivityTabsListenerBase implements ActionBar.TabListener
{

    public Fragment fragment;
    public FragmentManager fragmentManager;
    public Globals myApp;

    public MenuActivityTabsListenerBase(Fragment fragment, FragmentManager fragmentManager,
            Globals myApp) {
        this.fragment = fragment;
        this.fragmentManager = fragmentManager;
        this.myApp = myApp;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        ft.replace(R.id.fragment_container, fragment);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        ft.remove(fragment);

        List<Fragment> fragments = fragmentManager.getFragments();

        // The flag is true only when a CartDetailFragment tab is left while the manager lists more
        // than one fragment; every other case resets it to false.
        if (this.fragment instanceof CartDetailFragment && fragments.size() > 1)
        {
            myApp.setCartFragmentFromPopup(true);
        }
        else
        {
            myApp.setCartFragmentFromPopup(false);
        }

        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }
}
