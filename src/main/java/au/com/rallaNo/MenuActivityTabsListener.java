/*
 * Tab listener that adds nothing to MenuActivityTabsListenerBase, only passing its fragment,
 * fragment manager and globals through.
 */
package au.com.rallaNo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import au.com.rallaNo.entity.Globals;

public class MenuActivityTabsListener extends MenuActivityTabsListenerBase{

    public MenuActivityTabsListener(Fragment fragment, FragmentManager fragmentManager,
            Globals myApp) {
        super(fragment, fragmentManager, myApp);
    }

}
