/*
 * Shows deal filters as action bar tabs, Category and Vendor, each swapping its fragment into the
 * activity's container. The intent extras go only to the category fragment and also decide,
 * through DealsHelper, whether the Vendor tab is added at all. Each tab's listener replaces the
 * container contents when the tab is selected and removes its fragment when it is unselected, so
 * only the selected tab's fragment is attached.
 */
package au.com.rallaNo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import au.com.rallaNo.util.DealsHelper;

import com.actionbarsherlock.app.ActionBar;

import org.holoeverywhere.app.Activity;

public class DealsListFilterActivity extends Activity {

    private ActionBar mActionBar;
    ActionBar.Tab tabCategory;
    ActionBar.Tab tabVendor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deals_list_filter);

        // May be null if the activity was started without extras; it is passed on unchanged.
        Bundle passedInfo = getIntent().getExtras();

        mActionBar = getSupportActionBar();
        mActionBar.setIcon(R.drawable.icon_custom);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mActionBar.setDisplayHomeAsUpEnabled(true);


        // Both fragments are created once here and reused every time their tab is selected.
        Fragment dealfilterFragment = new FilterVendorFragment();
        Fragment dealcategoryFragment = new FilterCategoryFragment();
        dealcategoryFragment.setArguments(passedInfo);


        tabCategory = mActionBar.newTab().setText("Category");
        tabVendor = mActionBar.newTab().setText("Vendor");


        tabVendor.setTabListener(new MenuActivityTabsListener(dealfilterFragment));
        tabCategory.setTabListener(new MenuActivityTabsListener(dealcategoryFragment));

        // Vendor is added only when the key is "categoryList", and then before Category, so it
        // becomes the first and initially selected tab; otherwise Category is the only tab.
        if (DealsHelper.GetDealCategoryTypeKey(passedInfo).equals("categoryList")) {
            mActionBar.addTab(tabVendor);
        }
        mActionBar.addTab(tabCategory);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hiding and then showing the action bar on each resume leaves it visible.
        ActionBar actionbar = getSupportActionBar();
        actionbar.hide();
        actionbar.show();
    }

    class MenuActivityTabsListener implements ActionBar.TabListener {
        public Fragment fragment;

        public MenuActivityTabsListener(Fragment fragment) {
            this.fragment = fragment;
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Replace on select and remove on unselect keep the container holding only the current
            // tab's fragment.
            ft.replace(R.id.fragment_container, fragment);
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.remove(fragment);
        }

        /**
         * Selecting the current tab again leaves its fragment as it is.
         */
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // nothing
        }
    }
}
